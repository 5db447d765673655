package com.quanetix.android.record;

/**
 * Something the user can keep as a favorite or find again in the history: a record of a
 * category, a MEDLINE citation or a saved MEDLINE search.
 */
public interface Savable {

    /**
     * The text that names this item among the saved items of its kind: a record's key, a
     * citation's PMID, a search's sorted parameters ("a=1&b=2").
     */
    String getKeyString();
}
