package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag editor of a saved item: every tag of the user with a check box (checked where the item
 * has it) and a field to make a new tag. Saving puts the item under the checked tags and takes it
 * off the others; the tag "pin" (pinning) is not shown and stays as it was. The changed favorite
 * is sent with the next sync.
 */
public class TagDialogView extends LinearLayout {

    /**
     * "pin" is kept out of the list so pinning cannot be changed here, and save never removes it.
     */
    private static final String PIN_TAG = "pin";

    private final FavMedRecord fmr;
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<String> itemTags;
    private final ListView tagsLV;
    private final EditText newTagET;
    private final ArrayAdapter<String> adapter;

    public TagDialogView(Activity activity, FavMedRecord fmr) {
        super(activity);
        this.fmr = fmr;
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.tag_dialog_ll, this, true);
        tagsLV = findViewById(R.id.tags_lv);
        newTagET = findViewById(R.id.new_tag_et);
        Button addB = findViewById(R.id.add_tag_b);

        // This is read once, and save compares the checked tags against this snapshot.
        itemTags = getTagsForFavMedRec(activity, fmr);
        for (String t : FavoritesDB.getInstance(activity).getAllTags())
            if (!PIN_TAG.equals(t))
                tags.add(t);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, tags);
        tagsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tagsLV.setAdapter(adapter);
        // Check positions follow the tags list: getAllTags order without "pin", with new tags
        // appended at the end.
        for (int i = 0; i < tags.size(); i++)
            tagsLV.setItemChecked(i, itemTags.contains(tags.get(i)));

        addB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTag();
            }
        });
    }

    /** The item's tags, sorted ignoring case. */
    public static ArrayList<String> getTagsForFavMedRec(Context context, FavMedRecord fmr) {
        return new ArrayList<>(FavoritesDB.getInstance(context).getTagsForSavable(fmr.getSavable()));
    }

    /** Adds the typed tag to the list, checked (or checks it when the user has it already). */
    private void addNewTag() {
        String tag = newTagET.getText().toString().trim();
        // Empty text is ignored, and so is "pin" in any letter case. Elsewhere "pin" is matched
        // exactly.
        if (tag.length() == 0 || PIN_TAG.equalsIgnoreCase(tag))
            return;
        // indexOf is case-sensitive, so "Cardio" and "cardio" become two tags.
        int at = tags.indexOf(tag);
        if (at < 0) {
            tags.add(tag);
            adapter.notifyDataSetChanged();
            at = tags.size() - 1;
        }
        tagsLV.setItemChecked(at, true);
        newTagET.setText("");
    }

    /** The tags checked now (with a tag still typed in the field). */
    public ArrayList<String> getCheckedTags() {
        // A tag typed but not yet added with the button is saved too. The field is cleared, so a
        // second call adds nothing more.
        addNewTag();
        ArrayList<String> checked = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++)
            if (tagsLV.isItemChecked(i))
                checked.add(tags.get(i));
        return checked;
    }

    /** Stores the checked tags of the item. */
    public void save(Context context) {
        List<String> checked = getCheckedTags();
        ArrayList<String> add = new ArrayList<>(), remove = new ArrayList<>();
        for (String t : checked)
            if (!itemTags.contains(t))
                add.add(t);
        // Every tag of the item that is no longer checked is removed, except "pin".
        for (String t : itemTags)
            if (!PIN_TAG.equals(t) && !checked.contains(t))
                remove.add(t);
        FavoritesDB fdb = FavoritesDB.getInstance(context);
        if (!add.isEmpty())
            fdb.addTagsToDB(fmr.getSavable(), add, true);
        if (!remove.isEmpty())
            fdb.removeRecFromSpecificTags(fmr.getSavable(), remove, true);
    }

    /** Shows the editor in a dialog; after a save, done (may be null) gets message 0. */
    public void show(final Activity activity, final Handler done) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tag_dialog_title)
                .setView(this)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(activity);
                        // done is told only after a save, never on cancel.
                        if (done != null)
                            done.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
