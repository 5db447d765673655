package com.quanetix.android.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static DatabaseRec rec(String text, String sort, int code) {
        DatabaseRec r = new DatabaseRec(text.getBytes());
        r.setSortString(sort);
        r.setCode(code);
        return r;
    }

    @Test
    public void writesSortedRecordsAndTheirIndex_andReadsThemBack() {
        String dir = tmp.getRoot().getAbsolutePath() + "/";
        DatabaseFile out = new DatabaseFile("z_Journals_ubnc", dir, "ubnc", true, 0, "pkg");
        out.add(rec("second record", "Beta", 22));
        out.add(rec("first", "alpha", 11));
        assertTrue(out.writeToFile());

        DatabaseFile in = new DatabaseFile("z_Journals_ubnc", dir, "ubnc", false, 0, "pkg");
        assertTrue(in.isOK());
        assertEquals(2, in.getNumberOfRecords());
        assertArrayEquals("first".getBytes(), in.get(0).getRecordBytes());
        assertArrayEquals("second record".getBytes(), in.get(1).getRecordBytes());
        assertEquals(13, in.get(1).getSize());

        // the "i_" companion holds the count and each record's code, after the header
        byte[] index = new byte[12];
        assertTrue(DatabaseFile.readFromFile(dir, "ubnc", "i_Journals", DatabaseHdrType.HEADER_SIZE + 8 + 2, index, 12));
        assertEquals(2, PalmHelper.syncHHToHostDWord(index, 0));
        assertEquals(11, PalmHelper.syncHHToHostDWord(index, 4));
        assertEquals(22, PalmHelper.syncHHToHostDWord(index, 8));

        DatabaseFile.deleteDB(dir, "ubnc", "z_Journals_ubnc");
        assertTrue(!DatabaseFile.checkDatabaseFile(dir, "z_Journals_ubnc"));
        assertTrue(!DatabaseFile.checkDatabaseFile(dir, "i_Journals_ubnc"));
    }

    @Test
    public void aMissingFileIsEmpty() {
        DatabaseFile in = new DatabaseFile("z_None_ubnc", tmp.getRoot().getAbsolutePath() + "/", "ubnc", false, 0, "pkg");
        assertEquals(0, in.getNumberOfRecords());
    }
}
