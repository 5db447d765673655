package com.quanetix.android.medline;

import android.content.Context;

import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;

/**
 * The tag editor of a saved item. For now only the look-up of an item's tags; the dialog itself
 * comes with the MEDLINE screens.
 */
public class TagDialogView {

    /** The item's tags, sorted ignoring case. */
    public static ArrayList<String> getTagsForFavMedRec(Context context, FavMedRecord fmr) {
        return new ArrayList<>(FavoritesDB.getInstance(context).getTagsForSavable(fmr.getSavable()));
    }
}
