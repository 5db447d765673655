/*
 * Stand-in for the app's server (not the real service): the Palm database (.pdb) files it sends.
 * A .pdb file is a 78-byte header (zero-padded name, dates, creator, record count at bytes 76-77),
 * an 8-byte entry per record (big-endian offset, attribute byte, 3 zero bytes), a 2-byte pad,
 * then the records. Two kinds are built from the sample text in data/:
 * - an EXR resource container (data/exr/<name>.json): one "id|type|version|extra|" + blob record
 *   per resource, fetched with GET BASE + "cogniq/update/exr?id=<ck>&name=<name>";
 * - a whole Palm-style category (data/palm/<metaId>.json), sent as its z_ file (index lists, then
 *   one record per article) and its i_ file (the count and each z_ record's code), fetched with
 *   GET BASE + "syncdb/profile?key=<ck>&type=z|i&id=<metaId>".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.JsonParser;

public final class PalmFiles
{
    private PalmFiles()
    {
    }

    static void routes(StubServer s)
    {
        s.route("cogniq/update/exr", r -> {
            File f = new File(StubServer.findDataDir(), "exr/" + r.p("name", "") + ".json");
            if (s.knownKey(r.p("id")) == null || !f.isFile())
                return StubServer.text(404, "");
            return StubServer.bytes("application/octet-stream", exr(f));
        });
    }

    /** The z_ or i_ file of the whole-database category with this meta id, or null if there is none. */
    static byte[] category(String metaId, String type) throws IOException
    {
        File f = new File(StubServer.findDataDir(), "palm/" + metaId + ".json");
        if (!f.isFile())
            return null;
        JsonObject c = read(f);
        List<byte[]> z = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        for (JsonElement list : c.getAsJsonArray("lists"))
        {
            z.add(list(list.getAsJsonArray()));
            codes.add(0);
        }
        for (JsonElement e : c.getAsJsonArray("records"))
        {
            JsonObject rec = e.getAsJsonObject();
            z.add(article(rec));
            codes.add(rec.get("code").getAsInt());
        }
        String name = c.get("name").getAsString();
        if ("z".equals(type))
            return pdb("z_" + name, z);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        out.writeInt(codes.size());
        for (int code : codes)
            out.writeInt(code);
        List<byte[]> i = new ArrayList<>();
        i.add(index.toByteArray());
        return pdb("i_" + name, i);
    }

    /** Writes the i_ and z_ files of that category into dir, named as the app names them. */
    public static void writeCategory(String metaId, File dir, String creatorId) throws IOException
    {
        String name = read(new File(StubServer.findDataDir(), "palm/" + metaId + ".json")).get("name").getAsString();
        for (String type : new String[]{"i", "z"})
            Files.write(new File(dir, type + "_" + name + "_" + creatorId + ".pdb").toPath(), category(metaId, type));
    }

    private static byte[] exr(File f) throws IOException
    {
        List<byte[]> recs = new ArrayList<>();
        for (JsonElement e : read(f).getAsJsonArray("resources"))
        {
            JsonObject r = e.getAsJsonObject();
            String header = r.get("id").getAsInt() + "|" + r.get("type").getAsString() + "|" + r.get("version").getAsInt()
                    + "|" + r.get("extra").getAsString() + "|";
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(header.getBytes(StandardCharsets.ISO_8859_1));
            b.write(r.get("text").getAsString().getBytes(StandardCharsets.UTF_8));
            recs.add(b.toByteArray());
        }
        return pdb(f.getName().replace(".json", ""), recs);
    }

    /** An index list: a count, then per entry a 4-byte link, the name's length and the name. */
    private static byte[] list(JsonArray entries) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(entries.size());
        for (JsonElement e : entries)
        {
            JsonArray entry = e.getAsJsonArray();
            int target = entry.get(2).getAsInt();
            if ("list".equals(entry.get(1).getAsString()))
                out.write(new byte[]{(byte) 0x80, 0, (byte) (target >> 8), (byte) target});
            else
            {
                int page = entry.get(3).getAsInt();
                int flags = page > 0 ? (page << 1) | 1 : 0;
                out.write(new byte[]{(byte) flags, (byte) (target >> 16), (byte) (target >> 8), (byte) target});
            }
            byte[] name = entry.get(0).getAsString().getBytes(StandardCharsets.UTF_8);
            out.writeShort(name.length);
            out.write(name);
        }
        return b.toByteArray();
    }

    /**
     * A record of one article: code, article count 1, the article's length, then the article: its
     * section count N, N section offsets, the zlib header "A|code|title||t1-t2..", one zlib text
     * per section.
     */
    private static byte[] article(JsonObject rec) throws IOException
    {
        JsonArray sections = rec.getAsJsonArray("sections");
        int n = sections.size(), code = rec.get("code").getAsInt();
        StringBuilder titles = new StringBuilder();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++)
        {
            JsonArray s = sections.get(i).getAsJsonArray();
            titles.append(i > 0 ? "-" : "").append(s.get(0).getAsString());
            offsets[i] = texts.size();
            texts.write(zlib(s.get(1).getAsString()));
        }
        byte[] header = zlib("A|" + code + "|" + rec.get("title").getAsString() + "||" + titles);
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

    private static byte[] pdb(String name, List<byte[]> records) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        byte[] nameBytes = new byte[32];
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(n, 0, nameBytes, 0, Math.min(n.length, 31));
        out.write(nameBytes);
        out.write(new byte[76 - 32]);
        out.writeShort(records.size());
        int offset = 78 + 8 * records.size() + 2;
        for (byte[] r : records)
        {
            out.writeInt(offset);
            out.writeInt(0);
            offset += r.length;
        }
        out.writeShort(0);
        for (byte[] r : records)
            out.write(r);
        return b.toByteArray();
    }

    private static byte[] zlib(String s) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(b))
        {
            d.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static JsonObject read(File f) throws IOException
    {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
