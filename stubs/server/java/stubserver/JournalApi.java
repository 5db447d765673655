/*
 * Stand-in for the app's server (not the real service): the journals of journal categories.
 * GET BASE + "cogniq/update/journals?id=<ck>&cc=<catCode>" lists the category's journals that the
 * key has chosen as a JSON array (empty for other categories); BASE + "app/journals?ck=<ck>&cc=
 * <catCode>" is the page where a key chooses them (a form of checkboxes "j<journalId>", sent with
 * save=1; until then a journal is chosen unless its "chosen" is false);
 * GET BASE + "cogniq/update/data/<journalId>/<issue>.edm?id=<ck>"
 * sends an issue's citations: a 4-byte big-endian count, then for each record a 4-byte length and
 * the record. A record holds its page count N, N page offsets (big-endian ints, from the record's
 * start), a zlib stream of the header "type|ui|title|keep|headings", and one zlib stream per page,
 * as the app's CitationRecord and DeCompressor read them. Built from data/journals.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

class JournalApi
{
    private final StubServer s;
    /** Per customer key, journal id to whether the key chose it on the selection page. */
    private final Map<String, Map<String, Boolean>> chosen = new HashMap<>();

    JournalApi(StubServer s)
    {
        this.s = s;
        s.route("cogniq/update/journals", this::list);
        s.route(StubServer.SERVLET + "/journals", this::selection);
        s.routePrefix("cogniq/update/data/", this::issue);
    }

    private JsonArray journals(String catCode) throws IOException
    {
        JsonElement list = s.dataJson("journals.json").getAsJsonObject().get(catCode);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    private Reply list(Req r) throws Exception
    {
        if (s.knownKey(r.p("id")) == null)
            return StubServer.text(403, "");
        JsonArray out = new JsonArray();
        for (JsonElement e : journals(r.p("cc", "")))
        {
            JsonObject j = e.getAsJsonObject().deepCopy();
            if (!isChosen(r.p("id"), j))
                continue;
            j.remove("citations");
            j.remove("chosen");
            out.add(j);
        }
        return StubServer.bytes("application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized boolean isChosen(String ck, JsonObject j)
    {
        Boolean c = chosen.getOrDefault(s.knownKey(ck), new HashMap<>()).get(j.get("id").getAsString());
        return c != null ? c : !j.has("chosen") || j.get("chosen").getAsBoolean();
    }

    /** The names of the journals a key has chosen, in all categories (the profile lists them). */
    List<String> chosenNames(String ck) throws IOException
    {
        List<String> names = new ArrayList<>();
        for (String cat : s.dataJson("journals.json").getAsJsonObject().keySet())
            for (JsonElement e : journals(cat))
                if (isChosen(ck, e.getAsJsonObject()))
                    names.add(e.getAsJsonObject().get("name").getAsString());
        return names;
    }

    /** The selection page: keeps what a key sends, then shows each journal of the category with its choice. */
    private Reply selection(Req r) throws Exception
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return StubServer.text(403, "");
        String cc = r.p("cc", "");
        StringBuilder items = new StringBuilder();
        for (JsonElement e : journals(cc))
        {
            JsonObject j = e.getAsJsonObject();
            String id = j.get("id").getAsString();
            if (r.p("save") != null)
                synchronized (this)
                {
                    chosen.computeIfAbsent(ck, k -> new HashMap<>()).put(id, r.p("j" + id) != null);
                }
            items.append("<li><label><input type=\"checkbox\" name=\"j").append(id).append("\"")
                    .append(isChosen(ck, j) ? " checked" : "").append("> ")
                    .append(StubServer.esc(j.get("name").getAsString())).append("</label></li>");
        }
        Map<String, String> v = new HashMap<>();
        v.put("ck", StubServer.esc(ck));
        v.put("cc", StubServer.esc(cc));
        v.put("items", items.toString());
        v.put("message", r.p("save") != null ? "Your journals are saved. They arrive with your next update." : "");
        return StubServer.html(200, s.page("journals.html", v));
    }

    private Reply issue(Req r) throws Exception
    {
        if (s.knownKey(r.p("id")) == null)
            return StubServer.text(403, "");
        String[] parts = r.path.split("/");
        String journalId = parts[parts.length - 2];
        String issue = parts[parts.length - 1].replace(".edm", "");
        for (String cat : s.dataJson("journals.json").getAsJsonObject().keySet())
            for (JsonElement e : journals(cat))
            {
                JsonObject j = e.getAsJsonObject();
                if (j.get("id").getAsString().equals(journalId) && j.get("issue").getAsString().equals(issue))
                    return StubServer.bytes("application/octet-stream", issueBytes(j.getAsJsonArray("citations")));
            }
        return StubServer.text(404, "");
    }

    private static byte[] issueBytes(JsonArray citations) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(citations.size());
        for (JsonElement e : citations)
        {
            byte[] rec = record(e.getAsJsonObject());
            out.writeInt(rec.length);
            out.write(rec);
        }
        return bytes.toByteArray();
    }

    static byte[] record(JsonObject c) throws IOException
    {
        byte[] header = deflate(c.get("type").getAsString() + "|" + c.get("ui").getAsString() + "|"
                + c.get("title").getAsString() + "|" + c.get("keep").getAsString() + "|" + c.get("headings").getAsString());
        List<byte[]> pages = new ArrayList<>();
        for (JsonElement p : c.getAsJsonArray("pages"))
            pages.add(deflate(p.getAsString()));
        int n = pages.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(n);
        int offset = 4 + 4 * n + header.length;
        for (byte[] page : pages)
        {
            out.writeInt(offset);
            offset += page.length;
        }
        out.write(header);
        for (byte[] page : pages)
            out.write(page);
        return bytes.toByteArray();
    }

    private static byte[] deflate(String text)
    {
        Deflater d = new Deflater();
        d.setInput(text.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished())
            out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }
}
