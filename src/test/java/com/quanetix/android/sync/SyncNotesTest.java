package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncNotesTest {

    private static Note find(NotesDB notes, Context ctx, String text) {
        for (Note n : notes.getAllNotes(ctx, false))
            if (n.getNote().equals(text))
                return n;
        return null;
    }

    @Test
    public void notesReachAnotherInstallAndRemovalsFollow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Installs installs = new Installs(ctx);
        NotesDB notes = NotesDB.getInstance(ctx);

        installs.use("a");
        notes.addNote(new Note(Note.Type.MLU, MedlineCategory.MEDLINE_CATCODE, 30100001, 8, "anticoag", Note.Color.yellow, 0, "check dosing", "", ""));
        notes.addNote(new Note(Note.Type.FTD, 101, 12, 5, "start", Note.Color.green, 0, "see table 2", "", ""));
        // a forced sync that the server refuses keeps what is noted here
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "nobody");
        Installs.await(h -> SyncNotes.getSyncNotes(ctx).sync(true, h));
        assertNotNull(find(notes, ctx, "check dosing"));
        PropsLoader.getProperties(ctx).setProperty(PropsLoader.Property.customer_key, "sample1");
        // the MEDLINE app's start forces an initial notes sync
        Installs.await(h -> SyncNotes.getSyncNotes(ctx).sync(true, h));

        installs.use("b");
        Installs.await(h -> notes.syncOrCreateAndSync(ctx, h));
        Note onB = find(notes, ctx, "check dosing");
        assertNotNull(onB);
        assertEquals(Note.Color.yellow, onB.getColor());
        assertEquals("Timing of anticoagulation after minor ischemic stroke with atrial fibrillation: a cohort analysis",
                onB.getTitle());
        assertNotNull(find(notes, ctx, "see table 2"));

        notes.removeNote(onB);
        Installs.await(h -> notes.syncOrCreateAndSync(ctx, h));

        installs.use("a");
        Installs.await(h -> notes.syncOrCreateAndSync(ctx, h));
        assertNull(find(notes, ctx, "check dosing"));
        assertNotNull(find(notes, ctx, "see table 2"));
    }
}
