/*
 * Stand-in for the app's server (not the real service): builds a category's content file,
 * "<catCode>.db", an SQLite file, from the sample text data/categories/<catCode>.json. Layout (what
 * the app's ContentCategory, SQLiteIndex, SQLStyleRecord and FTSearch read):
 *   catind(rowid INTEGER PRIMARY KEY, parent_id, sort_index, text, code, page, order_alpha, image, a, type)
 *       the index tree: tabs have parent_id -1; sort_index counts from 1 within a parent; code > 0
 *       opens that record (at section page, anchor a), code 0 is a sub-index
 *   sections(parent_id, sort_index, label)  jump points in an index list (sort_index from 1)
 *   ct(name, title, content)  records: name is the code as text, content is JSON
 *       {"h":[{"t":title,"p":page,"b":body HTML,"h":[subsections]}]}, pages numbered from 0
 *   docs  FTS4 (content, title, wordcount), docid = record code, content = the record's plain text
 *   props(name TEXT, value BLOB)  the category's properties; {"png":"rrggbb"} becomes a PNG
 *   ts(id, utid, questions)  exams categories: each exam record (one with a "utid"), its unique id
 *       and its number of questions (its sections); its index entries have type 2
 *   id(drugid, name) and interactions(druga, drugb, signif, severity, code)  interaction categories:
 *       the tabs (also in catind) and the drug pairs (drug codes, level 1 most severe, the
 *       interaction's record)
 *   generics(drugid, generic_name, class_name, generic_name_dupe) and effects(drugid, effect)
 *       interaction categories: each drug code's generic name, drug class and duplicate group (two
 *       selected drugs in one group are a duplicate), and its additive effects (an effect that two
 *       selected drugs share is reported)
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class CategoryFiles
{
    private CategoryFiles() { }

    /** The catcodes that have sample text, in ascending order. */
    public static List<Integer> catCodes()
    {
        List<Integer> codes = new ArrayList<>();
        File[] files = new File(StubServer.findDataDir(), "categories").listFiles((d, n) -> n.matches("\\d+\\.json"));
        if (files != null)
            for (File f : files)
                codes.add(Integer.parseInt(f.getName().replace(".json", "")));
        codes.sort(null);
        return codes;
    }

    /** The sample's category name and version: {"name": ..., "version": ...}. */
    public static JsonObject describe(int catCode) throws Exception
    {
        JsonObject s = sample(catCode);
        JsonObject o = new JsonObject();
        o.addProperty("name", s.get("name").getAsString());
        o.addProperty("version", s.get("version").getAsInt());
        return o;
    }

    /** Writes dir/<catCode>.db from the sample and returns it (an older file is replaced). */
    public static synchronized File write(int catCode, File dir) throws Exception
    {
        JsonObject s = sample(catCode);
        dir.mkdirs();
        File f = new File(dir, catCode + ".db");
        f.delete();
        // the driver is made directly: DriverManager may not see it from a test class loader
        Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
        try (Connection db = driver.connect("jdbc:sqlite:" + f.getPath(), new Properties()))
        {
            db.setAutoCommit(false);
            try (Statement st = db.createStatement())
            {
                st.execute("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, sort_index INTEGER, text TEXT,"
                        + " code INTEGER, page INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER)");
                st.execute("CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT)");
                st.execute("CREATE TABLE ct (name TEXT, title TEXT, content TEXT)");
                st.execute("CREATE TABLE props (name TEXT, value BLOB)");
                if (s.has("interactions"))
                {
                    st.execute("CREATE TABLE id (drugid INTEGER, name TEXT)");
                    st.execute("CREATE TABLE interactions (druga INTEGER, drugb INTEGER, signif INTEGER, severity TEXT, code INTEGER)");
                    st.execute("CREATE TABLE generics (drugid INTEGER, generic_name TEXT, class_name TEXT, generic_name_dupe TEXT)");
                    st.execute("CREATE TABLE effects (drugid INTEGER, effect TEXT)");
                }
                else
                    st.execute("CREATE VIRTUAL TABLE docs USING fts4(content, title, wordcount)");
                if (hasExams(s))
                    st.execute("CREATE TABLE ts (id INTEGER, utid TEXT, questions INTEGER)");
            }
            writeIndex(db, s);
            writeRecords(db, s);
            writeProps(db, s.getAsJsonObject("properties"));
            if (s.has("interactions"))
                writeInteractions(db, s.getAsJsonArray("interactions"));
            if (s.has("drugs"))
                writeDrugs(db, s.getAsJsonArray("drugs"));
            db.commit();
        }
        return f;
    }

    /** The bytes of the category's file, built in a temporary folder. */
    public static byte[] bytes(int catCode) throws Exception
    {
        File dir = Files.createTempDirectory("category").toFile();
        File f = write(catCode, dir);
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        dir.delete();
        return b;
    }

    // ===========
    // | writing |
    // ===========

    private static void writeIndex(Connection db, JsonObject s) throws Exception
    {
        boolean interactions = s.has("interactions");
        try (PreparedStatement ci = db.prepareStatement("INSERT INTO catind VALUES (?,?,?,?,?,?,?,?,?,?)");
             PreparedStatement sec = db.prepareStatement("INSERT INTO sections VALUES (?,?,?)");
             PreparedStatement tab = interactions ? db.prepareStatement("INSERT INTO id VALUES (?,?)") : null)
        {
            int[] nextRowid = {1};
            JsonArray tabs = s.getAsJsonArray("index");
            for (int i = 0; i < tabs.size(); i++)
            {
                JsonObject t = tabs.get(i).getAsJsonObject();
                int rowid = writeEntry(ci, sec, t, -1, i + 1, nextRowid);
                if (tab != null)
                {
                    tab.setInt(1, rowid);
                    tab.setString(2, t.get("text").getAsString());
                    tab.executeUpdate();
                }
            }
        }
    }

    /** Writes entry e (and its children) under parent; returns its rowid. */
    private static int writeEntry(PreparedStatement ci, PreparedStatement sec, JsonObject e, int parent, int sortIndex,
                                  int[] nextRowid) throws Exception
    {
        int rowid = nextRowid[0]++;
        Object[] row = {rowid, parent, sortIndex, e.get("text").getAsString(), intOf(e, "code", 0), intOf(e, "page", 0),
                e.has("alpha") && !e.get("alpha").getAsBoolean() ? 0 : 1, e.has("image") ? e.get("image").getAsString() : "",
                e.has("a") ? e.get("a").getAsString() : "", intOf(e, "type", 1)};
        for (int i = 0; i < row.length; i++)
            ci.setObject(i + 1, row[i]);
        ci.executeUpdate();
        if (e.has("sections"))
            for (JsonElement x : e.getAsJsonArray("sections"))
            {
                sec.setInt(1, rowid);
                sec.setInt(2, x.getAsJsonObject().get("at").getAsInt() + 1);
                sec.setString(3, x.getAsJsonObject().get("label").getAsString());
                sec.executeUpdate();
            }
        if (e.has("children"))
        {
            JsonArray children = e.getAsJsonArray("children");
            for (int i = 0; i < children.size(); i++)
                writeEntry(ci, sec, children.get(i).getAsJsonObject(), rowid, i + 1, nextRowid);
        }
        return rowid;
    }

    private static void writeRecords(Connection db, JsonObject s) throws Exception
    {
        boolean fullText = !s.has("interactions");
        try (PreparedStatement ct = db.prepareStatement("INSERT INTO ct VALUES (?,?,?)");
             PreparedStatement docs = fullText ? db.prepareStatement("INSERT INTO docs (docid, content, title, wordcount) VALUES (?,?,?,?)") : null;
             PreparedStatement ts = hasExams(s) ? db.prepareStatement("INSERT INTO ts VALUES (?,?,?)") : null)
        {
            for (JsonElement x : s.getAsJsonArray("records"))
            {
                JsonObject r = x.getAsJsonObject();
                int code = r.get("code").getAsInt();
                String title = r.get("title").getAsString();
                StringBuilder text = new StringBuilder(title);
                JsonObject content = new JsonObject();
                content.add("h", sections(r.getAsJsonArray("sections"), new int[]{0}, text));
                ct.setString(1, "" + code);
                ct.setString(2, title);
                ct.setString(3, content.toString());
                ct.executeUpdate();
                if (r.has("utid"))
                {
                    ts.setInt(1, code);
                    ts.setString(2, r.get("utid").getAsString());
                    ts.setInt(3, r.getAsJsonArray("sections").size());
                    ts.executeUpdate();
                }
                if (docs != null)
                {
                    String plain = text.toString().replaceAll("\\s+", " ").trim();
                    docs.setInt(1, code);
                    docs.setString(2, plain);
                    docs.setString(3, title);
                    docs.setString(4, "" + plain.split(" ").length);
                    docs.executeUpdate();
                }
            }
        }
    }

    /** The sections as the record's JSON, pages numbered in reading order; text gets their plain text. */
    private static JsonArray sections(JsonArray in, int[] page, StringBuilder text)
    {
        JsonArray out = new JsonArray();
        if (in == null)
            return out;
        for (JsonElement x : in)
        {
            JsonObject sIn = x.getAsJsonObject();
            JsonObject sOut = new JsonObject();
            sOut.addProperty("t", sIn.get("t").getAsString());
            sOut.addProperty("p", "" + page[0]++);
            sOut.addProperty("b", sIn.has("b") ? sIn.get("b").getAsString() : "");
            text.append(' ').append(sIn.get("t").getAsString()).append(' ')
                    .append(sOut.get("b").getAsString().replaceAll("<[^>]*>", " "));
            if (sIn.has("h"))
                sOut.add("h", sections(sIn.getAsJsonArray("h"), page, text));
            out.add(sOut);
        }
        return out;
    }

    private static void writeProps(Connection db, JsonObject props) throws Exception
    {
        if (props == null)
            return;
        try (PreparedStatement p = db.prepareStatement("INSERT INTO props VALUES (?,?)"))
        {
            for (Map.Entry<String, JsonElement> e : props.entrySet())
            {
                JsonElement v = e.getValue();
                byte[] value = v.isJsonObject() && v.getAsJsonObject().has("png")
                        ? StubServer.png(v.getAsJsonObject().get("png").getAsString(), 72)
                        : v.getAsString().getBytes(StandardCharsets.UTF_8);
                p.setString(1, e.getKey());
                p.setBytes(2, value);
                p.executeUpdate();
            }
        }
    }

    private static void writeInteractions(Connection db, JsonArray pairs) throws Exception
    {
        try (PreparedStatement p = db.prepareStatement("INSERT INTO interactions VALUES (?,?,?,?,?)"))
        {
            for (JsonElement x : pairs)
            {
                JsonObject o = x.getAsJsonObject();
                p.setInt(1, o.get("druga").getAsInt());
                p.setInt(2, o.get("drugb").getAsInt());
                p.setInt(3, o.get("signif").getAsInt());
                p.setString(4, o.get("severity").getAsString());
                p.setInt(5, o.get("code").getAsInt());
                p.executeUpdate();
            }
        }
    }

    private static void writeDrugs(Connection db, JsonArray drugs) throws Exception
    {
        try (PreparedStatement g = db.prepareStatement("INSERT INTO generics VALUES (?,?,?,?)");
             PreparedStatement e = db.prepareStatement("INSERT INTO effects VALUES (?,?)"))
        {
            for (JsonElement x : drugs)
            {
                JsonObject o = x.getAsJsonObject();
                int drugid = o.get("drugid").getAsInt();
                g.setInt(1, drugid);
                g.setString(2, o.get("generic").getAsString());
                g.setString(3, o.get("class").getAsString());
                g.setString(4, o.get("dupe").getAsString());
                g.executeUpdate();
                for (JsonElement effect : o.getAsJsonArray("effects"))
                {
                    e.setInt(1, drugid);
                    e.setString(2, effect.getAsString());
                    e.executeUpdate();
                }
            }
        }
    }

    // ===========
    // | samples |
    // ===========

    private static boolean hasExams(JsonObject s)
    {
        for (JsonElement x : s.getAsJsonArray("records"))
            if (x.getAsJsonObject().has("utid"))
                return true;
        return false;
    }

    private static int intOf(JsonObject o, String name, int def)
    {
        return o.has(name) ? o.get(name).getAsInt() : def;
    }

    private static JsonObject sample(int catCode) throws Exception
    {
        File f = new File(new File(StubServer.findDataDir(), "categories"), catCode + ".json");
        if (!f.isFile())
            throw new IllegalArgumentException("no sample category " + catCode);
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

}
