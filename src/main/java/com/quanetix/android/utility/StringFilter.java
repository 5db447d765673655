package com.quanetix.android.utility;

import java.util.regex.Pattern;

/**
 * String splitting for the delimited record texts.
 */
public class StringFilter {

    // splits on every occurrence of the separator, keeping empty fields
    public static String[] getStringArray(String text, String separator) {
        // Quoted so "|" or "." split literally. Limit -1 keeps trailing empties, so "a||" gives 3
        // fields.
        return text.split(Pattern.quote(separator), -1);
    }
}
