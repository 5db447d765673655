package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PalmRecordTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void readsAPalmIndexDownToARecordAndItsSections() throws Exception {
        writeFieldGuide();
        CategoriesDB.resetInstance();
        IndexManager im = new IndexManager();
        assertTrue(im.read(ctx, "Field Guide", false, PropsLoader.getCreatorId(ctx)));
        assertEquals("Emergencies", im.getIndexNode(0).getName());
        Index tab = im.getIndex(0);
        assertEquals(2, tab.getSize());
        IndexEntry fractures = tab.getItem(ctx, null, 1);
        assertTrue(fractures.isSubindex());
        IndexEntry wrist = tab.getSubIndex(fractures, 0).getItem(ctx, null, 0);
        assertFalse(wrist.isSubindex());
        assertEquals("7002-0-1", wrist.getUrl());

        ContentCategory guide = (ContentCategory) Category.createCategory(ctx, "Field Guide", 1, 0, 0, 0);
        IndexRecord rec = new IndexRecord(new RecordUrl(wrist.getUrl()), guide);
        assertEquals(Record.LoadResult.load_success, rec.processHTML(ctx));
        assertTrue(rec.getHTML().contains("<div class=\"title\"><div>Wrist fracture</div></div>"));
        assertTrue(rec.getHTML().contains("<a name=\"page1\" id=\"page1\"></a><h2 class=\"h\"><div class=\"d\">Splinting</div>"));
        assertTrue(rec.getHTML().contains("Support the forearm"));
        assertEquals("Non-displaced", rec.getSections(ctx).getSection(2).title);

        rec.processHTMLForSection(ctx, null);
        assertFalse(rec.getHTML().contains("Look for swelling"));
        assertTrue(rec.getHTML().contains("Support the forearm"));
    }

    /** The Palm files of "Field Guide": index lists in z_ records 0 to 2, records 7001 and 7002. */
    private void writeFieldGuide() throws IOException {
        String creator = PropsLoader.getCreatorId(ctx);
        DatabaseFile z = new DatabaseFile("z_Field Guide_" + creator, UBActivity.getDataDir(ctx), creator, false, 0, "test");
        z.add(rec(0, list("Emergencies", link(0x80, 0, 1))));
        z.add(rec(0, list("Burns", link(0, 0, 7001), "Fractures", link(0x80, 0, 2))));
        z.add(rec(0, list("Wrist fracture", link((1 << 1) | 1, 0, 7002))));
        z.add(rec(7001, record(7001, "Burns", new String[]{"First aid", "Cool the burn under running water for twenty minutes."})));
        z.add(rec(7002, record(7002, "Wrist fracture", new String[]{"Assessment", "Look for swelling and tenderness over the radius.",
                "Splinting", "Support the forearm in a padded splint.", "Non^displaced", "Review in clinic within a week."})));
        assertTrue(z.writeToFile());
    }

    private static DatabaseRec rec(int code, byte[] bytes) {
        DatabaseRec r = new DatabaseRec(bytes);
        r.setCode(code);
        return r;
    }

    /** A 4-byte index link: flags byte, then the file byte and a short, or (flags & 0x80 == 0) a 3-byte id. */
    private static byte[] link(int flags, int file, int target) {
        return (flags & 0x80) != 0 ? new byte[]{(byte) flags, (byte) file, (byte) (target >> 8), (byte) target}
                : new byte[]{(byte) flags, (byte) (target >> 16), (byte) (target >> 8), (byte) target};
    }

    private static byte[] list(Object... nameAndLink) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(nameAndLink.length / 2);
        for (int i = 0; i < nameAndLink.length; i += 2) {
            byte[] name = ((String) nameAndLink[i]).getBytes(StandardCharsets.UTF_8);
            out.write((byte[]) nameAndLink[i + 1]);
            out.writeShort(name.length);
            out.write(name);
        }
        return b.toByteArray();
    }

    /** A record of one article: header "A|ui|title|keep|t1-t2..", then one zlib text per section. */
    private static byte[] record(int code, String title, String[] titlesAndTexts) throws IOException {
        int n = titlesAndTexts.length / 2;
        StringBuilder titles = new StringBuilder();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            titles.append(i > 0 ? "-" : "").append(titlesAndTexts[2 * i]);
            offsets[i] = texts.size();
            texts.write(zlib(titlesAndTexts[2 * i + 1]));
        }
        byte[] header = zlib("A|" + code + "|" + title + "||" + titles);
        ByteArrayOutputStream article = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(article);
        a.writeInt(n);
        for (int off : offsets)
            a.writeInt(4 + 4 * n + header.length + off);
        a.write(header);
        a.write(texts.toByteArray());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(code);
        out.writeInt(1);
        out.writeInt(article.size());
        out.write(article.toByteArray());
        return b.toByteArray();
    }

    private static byte[] zlib(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(b)) {
            d.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }
}
