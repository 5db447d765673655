package com.quanetix.android.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanetix.android.R;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.CardBox;
import com.quanetix.android.flashcards.DeckOld;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.sync.SQLiteDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The flashcard decks list: the decks of the account's decks file (sync.SQLiteDB), each with how
 * much of it the user has learned, in one of three orders that grasp_db keeps. On tablets the
 * deck being studied stays marked.
 */
public class GraspDecksModel extends BaseAdapter {

    private static final String TAG = "UB_GraspDecksModel";

    // the ordinal is what grasp_db's sort_order table stores: keep the order
    public enum SortOrderType { deck_title, creator, progress }

    private final Activity activity;
    private final GraspCategory category;
    private SortOrderType sortOrder;
    private final ArrayList<DeckOld> decks = new ArrayList<DeckOld>();
    private int curSelectedItem = -1;

    public GraspDecksModel(Activity activity, GraspCategory category, SortOrderType sortOrder) {
        this.activity = activity;
        this.category = category;
        // A null order falls back to deck title.
        this.sortOrder = sortOrder == null ? SortOrderType.deck_title : sortOrder;
        init();
    }

    /** Reads the decks again from the decks file and sorts them; the marked deck stays marked. */
    public void init() {
        // The marked deck is remembered by id, since reading and sorting can move it. If the deck
        // is gone after the re-read, no deck stays marked (-1).
        int selectedId = curSelectedItem >= 0 && curSelectedItem < decks.size() ? decks.get(curSelectedItem).getID() : -1;
        decks.clear();
        String path = SQLiteDB.getFlashcardsDBPath(activity);
        // A missing file has length 0, so both a missing and an empty file leave the list empty
        // and nothing is created.
        if (path != null && new File(path).length() > 0) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                // NO_LOCALIZED_COLLATORS skips the locale setup, which would need a metadata table
                // that a read-only open cannot create.
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // The LEFT JOIN keeps decks without cards. COUNT(c.id) counts only matched cards,
                // so such a deck gets 0.
                c = db.rawQuery("SELECT d.id, d.deck_key, d.name, d.description, d.creator, d.num_compartments, d.course, d.date,"
                        + " COUNT(c.id) FROM decks d LEFT JOIN cards c ON c.deck_id = d.id GROUP BY d.id", null);
                while (c.moveToNext()) {
                    DeckOld deck = new DeckOld(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getInt(5), c.getString(6), c.getString(7), c.getInt(8));
                    decks.add(deck);
                }
            } catch (SQLiteException e) {
                // On a read error the decks read so far stay listed.
                Log.e(TAG, "init " + path + ": " + e);
            } finally {
                if (c != null)
                    c.close();
                if (db != null)
                    db.close();
            }
        }
        CardBox cardBox = CardBox.getInstance(activity);
        // Progress comes from CardBox, not from the decks file, and is set before sorting so the
        // progress order can use it.
        for (DeckOld deck : decks)
            deck.setProgress(cardBox.getProgress(deck));
        sort();
        curSelectedItem = indexOf(selectedId);
    }

    private void sort() {
        final Comparator<DeckOld> byTitle = new Comparator<DeckOld>() {
            @Override
            public int compare(DeckOld a, DeckOld b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        // Ties on creator or progress fall back to the title, ignoring case, so repeated reads
        // give the same order.
        Collections.sort(decks, new Comparator<DeckOld>() {
            @Override
            public int compare(DeckOld a, DeckOld b) {
                int r = 0;
                if (sortOrder == SortOrderType.creator)
                    r = a.getCreator().compareToIgnoreCase(b.getCreator());
                else if (sortOrder == SortOrderType.progress)
                    r = Integer.compare(b.getProgress(), a.getProgress()); // most learned first
                return r != 0 ? r : byTitle.compare(a, b);
            }
        });
    }

    private int indexOf(int deckId) {
        for (int i = 0; i < decks.size(); i++)
            if (decks.get(i).getID() == deckId)
                return i;
        return -1;
    }

    public int getNumDecks() {
        return decks.size();
    }

    public GraspCategory getCategory() {
        return category;
    }

    public int getCurSelectedItem() {
        return curSelectedItem;
    }

    /**
     * The position is not checked; one outside the list just marks no row.
     */
    public void setCurSelectedItem(int position) {
        curSelectedItem = position;
        notifyDataSetChanged();
    }

    public SortOrderType getSortOrder() {
        return sortOrder;
    }

    /** Takes the order and keeps it in grasp_db; init() applies it. */
    public void setSortOrder(SortOrderType sortOrder) {
        // The list is not re-sorted here; the new order shows after the next init().
        this.sortOrder = sortOrder;
        GraspDatabaseHelper.getInstance(activity).storeCurSortOrder(activity, sortOrder);
    }

    /** Reads one deck's progress again, after it was studied. */
    public void updateDeck(int deckId) {
        int i = indexOf(deckId);
        if (i < 0)
            return;
        // The marked deck is remembered by id because a progress sort can move it.
        int selectedId = curSelectedItem >= 0 && curSelectedItem < decks.size() ? decks.get(curSelectedItem).getID() : -1;
        decks.get(i).setProgress(CardBox.getInstance(activity).getProgress(decks.get(i)));
        // Only the progress order depends on progress, so the other orders keep their positions.
        if (sortOrder == SortOrderType.progress) {
            sort();
            curSelectedItem = indexOf(selectedId);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return decks.size();
    }

    @Override
    public Object getItem(int position) {
        return decks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the deck id, which stays with the deck across sorts.
        return decks.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = activity.getLayoutInflater().inflate(R.layout.grasp_deck_row, parent, false);
        DeckOld deck = decks.get(position);
        ((TextView) row.findViewById(R.id.grasp_deck_title_tv)).setText(deck.getName());
        String by = activity.getString(R.string.grasp_deck_by, deck.getCreator());
        if (deck.getCourse().length() > 0)
            by += " · " + deck.getCourse();
        ((TextView) row.findViewById(R.id.grasp_deck_creator_tv)).setText(by);
        ((TextView) row.findViewById(R.id.grasp_deck_info_tv)).setText(
                activity.getString(R.string.grasp_deck_info, deck.getNumCards(), deck.getProgress()));
        ((ProgressBar) row.findViewById(R.id.grasp_deck_pb)).setProgress(deck.getProgress());
        // A color of 0 is transparent; it clears the mark left on a recycled row.
        row.setBackgroundColor(position == curSelectedItem
                ? ContextCompat.getColor(activity, R.color.grasp_deck_selected_bg) : 0);
        return row;
    }
}
