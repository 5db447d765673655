package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The saved items on a phone: notes and favorites kept while reading, listed from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    /**
     * Runs after every test, so state one test leaves in shared instances does not carry into the
     * next.
     */
    @After
    public void forget() throws Exception {
        AppHost.forgetInstances();
    }

    // a record of the handbook, through its index rows
    private static Activity record(AppHost host, Activity home, String... rows) throws Exception {
        AppHost.tap(home.findViewById(R.id.cats_lv), "Clinical Handbook");
        Activity index = host.startNext(home);
        for (String row : rows)
            AppHost.tap(index.findViewById(R.id.index_lv), row);
        return host.startNext(index);
    }

    private static WebView page(Activity record) {
        // The record's WebView has no id of its own; it is read as the first child of the frame.
        return (WebView) ((ViewGroup) record.findViewById(R.id.record_wv_fl)).getChildAt(0);
    }

    private static List<String> shown(RecyclerView list) {
        // Lays the list out first, so the RecyclerView has bound rows to read.
        AppHost.layout(list.getRootView());
        return AppHost.texts(list);
    }

    private static void longPress(RecyclerView list, String text) {
        AppHost.layout(list.getRootView());
        // Only laid-out children are searched. A row outside the visible rows is not found and
        // fails the test.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performLongClick();
                AppHost.idle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void notesOnTwoRecordsAreListedNarrowedByColourAndOneIsDeleted() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        AppHost.note(page(record(host, home, "Topics", "Respiratory", "Asthma")), "Inhaled corticosteroids",
                "Check inhaler technique", R.id.bt_notes_green);
        AppHost.note(page(record(host, home, "Drugs", "Warfarin")), "INR weekly", "INR target 2-3", R.id.bt_notes_pink);
        AppHost.tap(home.findViewById(R.id.cats_lv), "Notes");
        Activity saved = host.startNext(home);
        RecyclerView notes = saved.findViewById(R.id.recycler_notes);
        assertTrue(shown(notes).containsAll(Arrays.asList("Check inhaler technique", "INR target 2-3")));

        // The filter list is opened anew for each choice.
        saved.findViewById(R.id.notes_filter_b).performClick();
        AppHost.idle();
        AppHost.tap(saved.findViewById(R.id.filter_lv), "green notes");
        assertTrue(shown(notes).contains("Check inhaler technique"));
        assertFalse(shown(notes).contains("INR target 2-3"));

        saved.findViewById(R.id.notes_filter_b).performClick();
        AppHost.idle();
        // Go back to all notes before the long press, or the pink note is no row and longPress
        // fails.
        AppHost.tap(saved.findViewById(R.id.filter_lv), "All notes");
        longPress(notes, "INR target 2-3");
        // The positive button confirms the delete the long press offered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(shown(notes).contains("Check inhaler technique"));
        assertFalse(shown(notes).contains("INR target 2-3"));
    }

    @Test
    public void favoritesArePinnedTaggedAndFilteredByATag() throws Exception {
        AppHost host = new AppHost();
        Activity home = host.signedInHome();
        for (String[] rows : new String[][]{{"Topics", "Respiratory", "Asthma"}, {"Drugs", "Warfarin"}}) {
            record(host, home, rows).findViewById(R.id.favorite_b).performClick();
            AppHost.idle();
        }
        AppHost.tap(home.findViewById(R.id.cats_lv), "Favorites");
        Activity saved = host.startNext(home);
        RecyclerView favorites = saved.findViewById(R.id.recycler_favorites);
        longPress(favorites, "Warfarin");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // Pin favorite
        AppHost.idle();
        longPress(favorites, "Asthma");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);     // Tag favorite
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) tags.findViewById(R.id.new_tag_et)).setText("wheeze");
        // Add puts the typed tag into the dialog; OK then closes it with the tag.
        tags.findViewById(R.id.add_tag_b).performClick();
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Pinned favorites lead under a PINS header row, so the header and Warfarin come before
        // Asthma.
        assertEquals(Arrays.asList("PINS", "Warfarin"), shown(favorites).subList(0, 2));

        saved.findViewById(R.id.favorites_filter_b).performClick();
        AppHost.idle();
        RecyclerView filters = saved.findViewById(R.id.filter_rv);
        AppHost.layout(filters.getRootView());
        // Clicks every filter row that names the tag; with one tag set, that is a single click.
        for (int i = 0; i < filters.getChildCount(); i++)
            if (AppHost.texts(filters.getChildAt(i)).contains("wheeze"))
                filters.getChildAt(i).performClick();
        AppHost.idle();
        assertTrue(shown(favorites).contains("Asthma"));
        assertFalse(shown(favorites).contains("Warfarin"));
    }
}
