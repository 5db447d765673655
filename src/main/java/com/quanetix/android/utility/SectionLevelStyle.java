package com.quanetix.android.utility;

/**
 * Colour rules for the levels of a record's section list.
 */
public class SectionLevelStyle {

    // a colour as RRGGBB or AARRGGBB, with or without a leading '#'
    public static boolean isHex(String color) {
        // For example, "#FF0000" and "80FF0000" match, while the short form "#F00" does not.
        return color != null && color.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
}
