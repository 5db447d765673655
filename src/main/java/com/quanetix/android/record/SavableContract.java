package com.quanetix.android.record;

/**
 * The kinds of saved items and the type codes under which they are stored and synced.
 */
public final class SavableContract {

    private SavableContract() {
    }

    /** The kinds of saved items, in the order the saved-items list groups them. */
    public enum SavableType {
        /**
         * The order of the constants is the order of the groups in the saved-items list.
         */
        search("SEARCHES"),
        citation("CITATIONS"),
        record("RECORDS");

        private final String displayString;

        SavableType(String displayString) {
            this.displayString = displayString;
        }

        /** The heading of this kind's group in the saved-items list. */
        public String getDisplayString() {
            return displayString;
        }
    }

    /**
     * The type codes the server knows: FTD a record of a category, MLU a MEDLINE citation, MLS a
     * MEDLINE keyword search, MLC a MEDLINE clinical search.
     */
    public enum SavableTypeCode {
        /**
         * The constant names are the type codes themselves, so renaming a constant changes the
         * code that is stored and synced.
         */
        FTD,
        MLU,
        MLS,
        MLC
    }
}
