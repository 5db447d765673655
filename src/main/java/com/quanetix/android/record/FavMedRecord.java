package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.Category;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.savables.SavedItem;

/**
 * One saved item as the favorites and history lists show it: a record of a category, or a MEDLINE
 * citation or search. Two are equal when they stand for the same item (the same sync id).
 */
public class FavMedRecord extends SavedItem implements Comparable<FavMedRecord> {

    private final Context context;
    private final Record record;
    private final MedlineDBSavable medlineSavable;

    public FavMedRecord(Context context, Record record) {
        this.context = context;
        this.record = record;
        this.medlineSavable = null;
    }

    public FavMedRecord(Context context, MedlineDBSavable medlineSavable) {
        this.context = context;
        this.record = null;
        this.medlineSavable = medlineSavable;
    }

    /** The record, or null for a MEDLINE item. */
    public Record getRecord() {
        return record;
    }

    /** The MEDLINE citation or search, or null for a record. */
    public MedlineDBSavable getMedlineSavable() {
        return medlineSavable;
    }

    public Savable getSavable() {
        return record != null ? record : medlineSavable;
    }

    public SavableContract.SavableType getSavableType() {
        // Each constructor sets exactly one of record and medlineSavable. These methods assume the
        // one set is not null.
        return record != null ? SavableContract.SavableType.record : medlineSavable.getSavableType();
    }

    public String getTitle() {
        String title = record != null ? record.getTitle(context) : medlineSavable.getDisplayString();
        // A null title becomes "", so compareTo never compares against null.
        return title == null ? "" : title;
    }

    /** When the item was saved or viewed (ms). */
    public long getDate() {
        return record != null ? record.getTime() : medlineSavable.getSaveDate();
    }

    /** New results in a saved search's feed since it was last opened (ForuProfile); 0 for other items. */
    public int getUpdatedCount() {
        // Only saved searches have a count. Citations and records give 0.
        return medlineSavable instanceof SearchData ? ForuProfile.getInstance(context).getUpdatedCount((SearchData) medlineSavable) : 0;
    }

    /** A record's category; null for a MEDLINE item. */
    public Category getCategory(Context context) {
        return record != null ? record.getCategory(context) : null;
    }

    /** Where the item opens: a record's or citation's anchor, such as "note-12". */
    public void setAnchor(String anchor) {
        if (record != null)
            record.setAnchor(anchor);
        else if (medlineSavable instanceof Citation)
            ((Citation) medlineSavable).setAnchor(anchor);
    }

    /** Sorts newer items first. */
    public int compareDateTo(FavMedRecord other) {
        // Arguments are reversed so newer sorts first. Long.compare avoids the overflow a
        // subtraction of two times could give.
        return Long.compare(other.getDate(), getDate());
    }

    /** Sorts by title, ignoring case. */
    public int compareTo(FavMedRecord other) {
        int c = getTitle().compareToIgnoreCase(other.getTitle());
        // Equal titles fall back to the sync id, so different items never compare as 0. This keeps
        // the order consistent with equals.
        return c != 0 ? c : toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by sync id alone, and hashCode uses the same string, so equal items hash
        // alike.
        return o instanceof FavMedRecord && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** The item's sync id, e.g. "MLU-364-30100001". */
    @Override
    public String toString() {
        return RecordDB.getKey(record, medlineSavable);
    }
}
