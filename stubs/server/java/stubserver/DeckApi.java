/*
 * Stand-in for the app's server (not the real service): flashcard decks. The deck API
 * (POST apis/graspdecksapi with subcmd initsubs, syncsubs, get-question, create-profile,
 * create-deck, add-card, addsub, remsub, likedeck, unlikedeck) in the Gson shapes the app's
 * flashcards classes read, and the whole-deck SQLite file (syncdb/profile) with its readiness
 * check (syncdb/ready), and the page where decks are added or removed (app/decks, whose buttons call
 * addsub and remsub). Decks start from data/deck.json; subscriptions, likes, screen names and
 * new decks and cards are kept per customer key in memory.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.map;
import static stubserver.StubServer.text;

class DeckApi
{
    private static final class Card
    {
        int id, catcode;
        String title, question, answer, answerType = "text/plain", note;
    }

    private static final class Deck
    {
        int id, numCompartments, courseId, baseSubs, baseLikes;
        String key, name, description, creator, date, owner;
        long time;
        boolean publicDeck;
        final List<Card> cards = new ArrayList<>();
    }

    /** What one customer key has: subscriptions (and those ever held), likes, screen name, version. */
    private static final class User
    {
        final Set<String> subs = new LinkedHashSet<>(), everSubs = new LinkedHashSet<>(), likes = new LinkedHashSet<>();
        String screenname;
        int version = 1;
    }

    private final StubServer s;
    private final Map<String, Deck> decks = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> defaultSubs = new LinkedHashSet<>();
    private int nextDeckId = 9001, nextCardId = 90001;

    DeckApi(StubServer s)
    {
        this.s = s;
        for (JsonElement e : s.dataJson("deck.json").getAsJsonObject().getAsJsonArray("decks"))
        {
            JsonObject o = e.getAsJsonObject();
            Deck d = new Deck();
            d.id = o.get("id").getAsInt();
            d.key = o.get("deckKey").getAsString();
            d.name = o.get("name").getAsString();
            d.description = o.get("description").getAsString();
            d.creator = o.get("creator").getAsString();
            d.numCompartments = o.get("numCompartments").getAsInt();
            d.date = o.get("date").getAsString();
            d.time = o.get("time").getAsLong();
            d.courseId = o.get("courseId").getAsInt();
            d.publicDeck = o.get("publicDeck").getAsBoolean();
            d.baseSubs = o.get("subs").getAsInt();
            d.baseLikes = o.get("likes").getAsInt();
            for (JsonElement ce : o.getAsJsonArray("cards"))
            {
                JsonObject co = ce.getAsJsonObject();
                Card c = new Card();
                c.id = co.get("id").getAsInt();
                c.title = co.get("title").getAsString();
                c.catcode = co.get("catcode").getAsInt();
                c.question = co.get("question").getAsString();
                c.answer = co.get("answer").getAsString();
                if (co.has("answerType"))
                    c.answerType = co.get("answerType").getAsString();
                if (co.has("note"))
                    c.note = co.get("note").getAsString();
                d.cards.add(c);
            }
            decks.put(d.key, d);
            if (o.get("subscribed").getAsBoolean())
                defaultSubs.add(d.key);
        }
        s.route("apis/graspdecksapi", this::api);
        s.route("syncdb/ready", r -> s.account(r.p("key")) == null ? text("ERROR unknown key") : text("OK"));
        s.route("syncdb/profile", this::deckFile);
        s.route(StubServer.SERVLET + "/decks", this::decksPage);
    }

    private User user(String ck)
    {
        return users.computeIfAbsent(ck.toLowerCase(), k -> {
            User u = new User();
            u.subs.addAll(defaultSubs);
            u.everSubs.addAll(defaultSubs);
            u.screenname = s.account(ck).get("screenname").getAsString();
            return u;
        });
    }

    /** The deck data version of a key (features.grasp.version); it grows with each change. */
    synchronized int version(String ck) { return user(ck).version; }

    synchronized String screenname(String ck) { return user(ck).screenname; }

    // ===================
    // | the deck API    |
    // ===================

    private synchronized Reply api(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return json(map("success", false, "message", "Unknown customer key."));
        User u = user(ck);
        String cmd = r.p("subcmd", "");
        Deck d = decks.get(r.p("dk", ""));
        switch (cmd)
        {
            case "initsubs":
            case "syncsubs":
                return json(map("data", map("sync", subsModel(ck, u, "initsubs".equals(cmd)), "counts", counts(null),
                        "graspCategories", s.dataJson("deck.json").getAsJsonObject().get("categories"),
                        "graspCourses", s.dataJson("deck.json").getAsJsonObject().get("courses"),
                        "screenname", u.screenname)));
            case "get-question":
                return json(map("data", map("question", "Which statement about this topic (record " + r.p("code", "")
                        + (r.p("page", "").isEmpty() ? "" : ", section " + r.p("page")) + ") is correct?")));
            case "create-profile":
                String name = r.p("screenName", "").trim();
                if (!name.matches("[A-Za-z0-9._-]{3,32}"))
                    return json(map("success", false, "message", "A screen name has 3 to 32 letters, digits, dots, dashes or underscores."));
                u.screenname = name;
                return json(map("success", true, "data", map("screenname", name)));
            case "create-deck":
                String title = r.p("title", "").trim();
                if (title.isEmpty())
                    return json(map("success", false, "message", "A deck title is required."));
                d = new Deck();
                d.id = nextDeckId++;
                d.key = "dk" + d.id;
                d.name = title;
                d.description = r.p("description", "");
                d.creator = u.screenname;
                d.owner = ck;
                d.numCompartments = 5;
                d.time = System.currentTimeMillis();
                d.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(d.time));
                d.courseId = Integer.parseInt(r.p("courseId", "0"));
                decks.put(d.key, d);
                subscribe(u, d, true);
                return json(map("success", true, "data", map("sync", changed(ck, d), "deck", map("deckKey", d.key))));
            case "add-card":
                if (d == null || !ck.equals(d.owner))
                    return json(map("success", false, "message", "Cards can be added only to your own decks."));
                if (r.p("question", "").trim().isEmpty())
                    return json(map("success", false, "message", "A question is required."));
                Card c = new Card();
                c.id = nextCardId++;
                c.catcode = Integer.parseInt(r.p("catcode", "0"));
                c.title = r.p("question");
                c.question = r.p("question");
                c.answer = "ap:" + r.p("code", "0") + (r.p("page", "").isEmpty() ? "" : "-" + r.p("page"));
                c.answerType = "application/ub-link";
                c.note = r.p("note");
                d.cards.add(c);
                u.version++;
                return json(map("success", true, "data", map("sync", changed(ck, d))));
            case "addsub":
            case "remsub":
                if (d == null || (!d.publicDeck && !ck.equals(d.owner)))
                    return json(map("success", false, "message", "No such deck."));
                subscribe(u, d, cmd.equals("addsub"));
                return json(map("success", true, "data", map("sync", cmd.equals("addsub") ? changed(ck, d)
                        : map("subsList", new ArrayList<>(), "unsubsList", List.of(map("deckKey", d.key))))));
            case "likedeck":
            case "unlikedeck":
                if (d == null)
                    return json(map("success", false, "message", "No such deck."));
                if (cmd.equals("likedeck"))
                    u.likes.add(d.key);
                else
                    u.likes.remove(d.key);
                return json(map("success", true, "data", map("counts", counts(d))));
            default:
                return json(map("success", false, "message", "Unknown subcmd."));
        }
    }

    private void subscribe(User u, Deck d, boolean on)
    {
        if (on)
        {
            u.subs.add(d.key);
            u.everSubs.add(d.key);
        }
        else
            u.subs.remove(d.key);
        u.version++;
    }

    /** GraspDecksSyncSubsDataModel: subsList and unsubsList of {deckKey, deck}. */
    private Map<String, Object> subsModel(String ck, User u, boolean initial)
    {
        List<Object> subs = new ArrayList<>(), unsubs = new ArrayList<>();
        for (String k : u.everSubs)
        {
            if (u.subs.contains(k) && decks.containsKey(k))
                subs.add(map("deckKey", k, "deck", deckJson(decks.get(k), ck)));
            else if (!initial)
                unsubs.add(map("deckKey", k));
        }
        return map("subsList", subs, "unsubsList", unsubs);
    }

    private Map<String, Object> changed(String ck, Deck d)
    {
        return map("subsList", List.of(map("deckKey", d.key, "deck", deckJson(d, ck))), "unsubsList", new ArrayList<>());
    }

    /** Per-deck counts, [{deckKey, subs, likes}], for one deck or all. */
    private List<Object> counts(Deck only)
    {
        List<Object> out = new ArrayList<>();
        for (Deck d : decks.values())
        {
            if (only != null && only != d)
                continue;
            int subs = d.baseSubs, likes = d.baseLikes;
            for (User u : users.values())
            {
                subs += u.subs.contains(d.key) ? 1 : 0;
                likes += u.likes.contains(d.key) ? 1 : 0;
            }
            out.add(map("deckKey", d.key, "subs", subs, "likes", likes));
        }
        return out;
    }

    /** Deck in Gson form: Deck fields plus flashCards, a map from card id to FlashCard. */
    private Map<String, Object> deckJson(Deck d, String ck)
    {
        Map<String, Object> cards = new LinkedHashMap<>();
        for (Card c : d.cards)
        {
            Map<String, Object> card = map("id", c.id, "deckId", d.id, "title", c.title, "catcode", c.catcode,
                    "questionId", c.id * 10 + 1, "answerId", c.id * 10 + 2, "noteId", c.note == null ? -1 : c.id * 10 + 3,
                    "questionFcData", data(c.id * 10 + 1, c.id, "text/plain", c.question),
                    "answerFcData", data(c.id * 10 + 2, c.id, c.answerType, c.answer));
            if (c.note != null)
                card.put("noteFcData", data(c.id * 10 + 3, c.id, "application/ub-note", c.note));
            card.put("catName", catName(c.catcode));
            cards.put("" + c.id, card);
        }
        JsonElement course = s.dataJson("deck.json").getAsJsonObject().getAsJsonObject("courses").get("" + d.courseId);
        Map<?, ?> n = (Map<?, ?>) counts(d).get(0);
        return map("id", d.id, "deckKey", d.key, "name", d.name, "description", d.description,
                "numCompartments", d.numCompartments, "date", d.date, "time", d.time, "creator", d.creator,
                "createdByMe", ck.equals(d.owner), "subs", n.get("subs"), "likes", n.get("likes"), "publicDeck", d.publicDeck,
                "userLikes", user(ck).likes.contains(d.key), "courseId", d.courseId,
                "courseName", course == null ? "" : course.getAsString(), "flashCards", cards);
    }

    /** FlashcardData: id, flashcardId, type, data (byte[] as Gson writes it: an array of numbers). */
    private static Map<String, Object> data(int id, int cardId, String type, String text)
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        List<Integer> bytes = new ArrayList<>();
        for (byte x : b)
            bytes.add((int) x);
        return map("id", id, "flashcardId", cardId, "type", type, "data", bytes);
    }

    private String catName(int catcode)
    {
        for (JsonElement e : s.dataJson("account.json").getAsJsonObject().getAsJsonArray("categories"))
            if (e.getAsJsonObject().get("catcode").getAsInt() == catcode)
                return e.getAsJsonObject().get("source").getAsString();
        return "";
    }

    /** The decks a key may hold (public ones and its own), each with a button to add or remove it. */
    private synchronized Reply decksPage(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return text(403, "ERROR unknown key");
        StringBuilder items = new StringBuilder();
        for (Deck d : decks.values())
        {
            if (!d.publicDeck && !ck.equals(d.owner))
                continue;
            boolean on = user(ck).subs.contains(d.key);
            items.append("<li>").append(esc(d.name)).append(" (").append(d.cards.size()).append(" cards)")
                    .append("<button onclick=\"subscribe('").append(d.key).append("', ").append(!on).append(")\">")
                    .append(on ? "Remove" : "Add").append("</button></li>");
        }
        Map<String, String> v = new HashMap<>();
        v.put("items", items.toString());
        v.put("ck", esc(ck));
        return StubServer.html(200, s.page("decks.html", v));
    }

    // =====================================
    // | the whole-deck file (SQLite)     |
    // =====================================

    /** The key's subscribed decks as an SQLite file: decks(...) and cards(...), see the README. */
    private Reply deckFile(Req r) throws Exception
    {
        String ck = s.knownKey(r.p("key"));
        if (ck == null)
            return text(403, "ERROR unknown key");
        // the same call serves a whole Palm-style category's files (FastDB): type=i|z, id=<metaId>
        if ("i".equals(r.p("type")) || "z".equals(r.p("type")))
        {
            byte[] palm = PalmFiles.category(r.p("id", ""), r.p("type"));
            return palm == null ? text(404, "") : StubServer.bytes("application/octet-stream", palm);
        }
        // and a category's content file (UpdateService): type=cat, id=<catCode>
        if ("cat".equals(r.p("type")))
            return CategoryFiles.catCodes().contains(Integer.parseInt(r.p("id", "0")))
                    ? StubServer.bytes("application/octet-stream", CategoryFiles.bytes(Integer.parseInt(r.p("id"))))
                    : text(404, "");
        File f = File.createTempFile("decks", ".db");
        f.delete();
        synchronized (this)
        {
            // the driver is made directly: DriverManager may not see it from a test class loader
            Driver driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
            try (Connection db = driver.connect("jdbc:sqlite:" + f.getPath(), new Properties()))
            {
                try (Statement st = db.createStatement())
                {
                    st.execute("CREATE TABLE decks (id INTEGER PRIMARY KEY, deck_key TEXT, name TEXT, description TEXT,"
                            + " creator TEXT, num_compartments INTEGER, course TEXT, date TEXT)");
                    st.execute("CREATE TABLE cards (id INTEGER PRIMARY KEY, deck_id INTEGER, title TEXT, catcode INTEGER,"
                            + " question TEXT, answer TEXT, answer_type TEXT, note TEXT)");
                }
                JsonObject courses = s.dataJson("deck.json").getAsJsonObject().getAsJsonObject("courses");
                try (PreparedStatement pd = db.prepareStatement("INSERT INTO decks VALUES (?,?,?,?,?,?,?,?)");
                     PreparedStatement pc = db.prepareStatement("INSERT INTO cards VALUES (?,?,?,?,?,?,?,?)"))
                {
                    for (String k : user(ck).subs)
                    {
                        Deck d = decks.get(k);
                        JsonElement course = courses.get("" + d.courseId);
                        Object[] row = {d.id, d.key, d.name, d.description, d.creator, d.numCompartments,
                                course == null ? "" : course.getAsString(), d.date};
                        for (int i = 0; i < row.length; i++)
                            pd.setObject(i + 1, row[i]);
                        pd.executeUpdate();
                        for (Card c : d.cards)
                        {
                            Object[] crow = {c.id, d.id, c.title, c.catcode, c.question, c.answer, c.answerType, c.note};
                            for (int i = 0; i < crow.length; i++)
                                pc.setObject(i + 1, crow[i]);
                            pc.executeUpdate();
                        }
                    }
                }
            }
        }
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return StubServer.bytes("application/x-sqlite3", b);
    }
}
