package com.quanetix.android.utility;

import java.util.Comparator;

/**
 * Orders database records by their sort string, ignoring case.
 */
public class DatabaseRecComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        // Anything other than a DatabaseRec throws ClassCastException. Strings that differ only in
        // case compare equal.
        return ((DatabaseRec) a).getSortString().compareToIgnoreCase(((DatabaseRec) b).getSortString());
    }
}
