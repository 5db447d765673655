/*
 * Stand-in for the app's server (not the real service): favorites and notes cloud sync, both a
 * form POST to BASE + "app" (cmd=favapi / cmd=notesapi). It keeps per customer key what clients
 * send; a later sync of any client of the same key gets the changes made since that client's
 * last sync (an initial sync gets everything), and deletions propagate as unfavorites / unnotes.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.json;
import static stubserver.StubServer.map;

class SyncApi
{
    /** One saved item (favorite or note) with the server time of its last change. */
    private static final class Item
    {
        final Map<String, Object> fields = new LinkedHashMap<>();
        long changed;
        boolean deleted;
    }

    /** The favorites or the notes of one customer key, and each client's last sync time. */
    private static final class Store
    {
        final Map<String, Item> items = new LinkedHashMap<>();
        final Map<String, Long> lastSync = new HashMap<>();
    }

    private final StubServer s;
    private final Map<String, Store> favorites = new HashMap<>(), notes = new HashMap<>();
    private long clock = 0;

    SyncApi(StubServer s)
    {
        this.s = s;
        s.route(StubServer.SERVLET, this::post);
    }

    private Reply post(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return json(map("status", 0, "message", "Unknown customer key."));
        if ("favapi".equals(r.p("cmd")))
            return json(map("status", 1, "favorites_sync", sync(favorites, ck, r, "fav", "unfav", "favorites", "unfavorites", "favorite")));
        if ("notesapi".equals(r.p("cmd")))
            return json(map("status", 1, "notes_sync", sync(notes, ck, r, "note", "unnote", "notes", "unnotes", "note")));
        return json(map("status", 0, "message", "Unknown command."));
    }

    /** Applies what the client sent, then answers the changes since its last sync. */
    private synchronized Map<String, Object> sync(Map<String, Store> stores, String ck, Req r, String add, String del,
                                                  String addList, String delList, String element)
    {
        Store st = stores.computeIfAbsent(ck, k -> new Store());
        boolean fav = stores == favorites;
        long now = ++clock;
        String sent = r.p(del);
        if (sent != null && !sent.isEmpty())
        {
            Item it = fav ? parseFavorite(sent) : parseNote(sent, ck);
            if (it != null)
            {
                Item old = st.items.get(key(it, fav));
                if (old != null)
                    it = old;
                it.deleted = true;
                it.changed = now;
                st.items.put(key(it, fav), it);
            }
        }
        sent = r.p(add);
        if (sent != null && !sent.isEmpty())
        {
            Item it = fav ? parseFavorite(sent) : parseNote(sent, ck);
            if (it != null)
            {
                it.changed = now;
                st.items.put(key(it, fav), it);
            }
        }

        boolean initial = "true".equals(r.p("initial"));
        String client = r.p("clid", "");
        long since = initial ? -1 : st.lastSync.getOrDefault(client, -1L);
        st.lastSync.put(client, now);
        List<Object> added = new ArrayList<>(), removed = new ArrayList<>();
        for (Item it : st.items.values())
        {
            if (!it.deleted && (initial || it.changed > since))
                added.add(it.fields);
            else if (it.deleted && !initial && it.changed > since)
                removed.add(fav ? unfavorite(it) : it.fields);
        }
        return map(delList, map(element, removed), addList, map(element, added));
    }

    private static String key(Item it, boolean fav)
    {
        Map<String, Object> f = it.fields;
        return fav ? (String) f.get("id")
                : f.get("type") + "^" + f.get("catcode") + "^" + f.get("code") + "^" + f.get("startLocation") + "^" + f.get("length");
    }

    // =============
    // | favorites |
    // =============

    /**
     * A favorite as sent: "<id>|<yyyy-MM-dd HH:mm:ss>|<title>|<tag,tag>" (an unfav may be the id
     * alone). Ids: "FTD-<catcode>-<code>", "MLU-364-<pmid>", "MLS-364-<query>", "MLC-364-<query>".
     */
    private static Item parseFavorite(String sent)
    {
        String[] parts = sent.split("\\|", -1);
        String id = parts[0].trim();
        String date = parts.length > 1 ? parts[1] : "";
        String title = parts.length > 3 ? String.join("|", Arrays.copyOfRange(parts, 2, parts.length - 1)) : "";
        String tags = parts.length > 3 ? parts[parts.length - 1] : "";
        Item it = new Item();
        Map<String, Object> f = it.fields;
        try
        {
            if (id.matches("(MLU|MLS|MLC)-.*"))
            {
                String[] t = id.split("-", 3);
                String type = t[0], rest = t.length > 2 ? t[2] : "";
                f.put("type", type);
                f.put("date", date);
                f.put("id", type + "-364-" + rest);
                if (type.equals("MLU"))
                    f.put("code", Integer.parseInt(rest));
                else
                    f.put("querymobile", rest);
                f.put("title", title);
            }
            else
            {
                String[] t = id.replaceFirst("^FTD-", "").split("-");
                int code = Integer.parseInt(t[t.length - 1]);
                int catcode = t.length > 1 ? Integer.parseInt(t[t.length - 2]) : 0;
                f.put("type", "FTD");
                f.put("date", date);
                f.put("id", "FTD-" + catcode + "-" + code);
                f.put("code", code);
                f.put("title", title);
                f.put("catcode", catcode);
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        List<String> tagList = new ArrayList<>();
        for (String t : tags.split(","))
            if (!t.trim().isEmpty())
                tagList.add(t.trim());
        if (!tagList.isEmpty())
            f.put("tags", map("tag", tagList));
        return it;
    }

    /** An unfavorite in the form SyncFavorites.unfavorites reads for its type. */
    private static Map<String, Object> unfavorite(Item it)
    {
        Map<String, Object> f = it.fields;
        String type = (String) f.get("type");
        if (type.equals("FTD"))
            return map("type", type, "code", f.get("code"), "catcode", f.get("catcode"), "id", f.get("id"));
        if (type.equals("MLU"))
            return map("type", type, "code", f.get("code"), "id", f.get("id"), "PMID", "" + f.get("code"), "TITLE", f.get("title"));
        return map("type", type, "id", f.get("id"));
    }

    // =========
    // | notes |
    // =========

    /** A note as sent (Note.getID): "TYPE^catcode^code^startLocation^length^color^noteText|date". */
    private Item parseNote(String sent, String ck)
    {
        int bar = sent.lastIndexOf('|');
        String head = bar < 0 ? sent : sent.substring(0, bar);
        String date = bar < 0 ? "" : sent.substring(bar + 1);
        String[] p = head.split("\\^", 7);
        if (p.length < 7)
            return null;
        Item it = new Item();
        try
        {
            it.fields.putAll(map("type", p[0], "code", Integer.parseInt(p[2]), "catcode", Integer.parseInt(p[1]),
                    "startLocation", p[3], "length", Integer.parseInt(p[4]), "highlightColor", p[5],
                    "date", date, "note", p[6], "screenName", s.decks.screenname(ck)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return it;
    }
}
