package com.quanetix.android.medline;

import android.os.Parcelable;

import com.quanetix.android.record.Savable;
import com.quanetix.android.record.SavableContract;

/**
 * A MEDLINE item the user can keep as a favorite or in the history: a citation or a search. It
 * travels between screens as a Parcelable.
 */
public abstract class MedlineDBSavable implements Savable, Parcelable {

    /** When the item was saved (ms since 1970). */
    protected long date;

    /** The text that names the item in the saved-items lists. */
    public abstract String getDisplayString();

    public abstract SavableContract.SavableType getSavableType();

    /** MLU for a citation, MLS or MLC for a search. */
    public abstract SavableContract.SavableTypeCode getSavableTypeCode();

    public abstract String getKeyString();

    /** A search's parameters ("a=1&b=2"); other items have none and give "". */
    public String getParamsString() {
        // Items without parameters give "" and not null, so callers can join or test the string
        // without a null check.
        return "";
    }

    /**
     * This is 0 until a subclass sets date.
     */
    public long getSaveDate() {
        return date;
    }
}
