/*
 * Stand-in for the app's server (not the real service): the MEDLINE lists under BASE + "medline/",
 * built from the sample citations in data/citations.json. Every call needs a known customer key.
 *
 * The lists (search results, the "for you" feed, a journal's feed) share one JSON format:
 *   {"status":1, "title":"<list title>", "total":<n>, "page":<p>, "pages":<n>,
 *    "citations":[{"PMID":<int>, "TITLE":"..", "AUTHORS":"A B, C D", "SOURCE":"<journal>. <year>",
 *                  "YEAR":<int>, "FREE":<bool>, "PDF":<bool>}, ...],
 *    "spelling":{"term":"<corrected query>", "text":"Did you mean: <corrected query>"}}   (optional)
 * and {"status":0, "message":"<text>"} for an unknown key. PAGE_SIZE citations a page (page=1..).
 *
 * - modmapi?ck=&st=M|C&keywords=|subject=&<limits>&page=  the search: every word of the query in the
 *   title, abstract, authors, journal or publication types; limits FT=t, FTFREE=t, language=english,
 *   mesh=human, pubtype=<type>, pubdate=<days>, njournals=on (journals named "Nurs..."), clinical
 *   category=Therapy|Diagnosis|Etiology|Prognosis|Clinical Prediction Guides with emphasis
 *   Precision (the category's words in the title, or its study types) or Completeness (also in the
 *   abstract, and more study types). Newest first. With no hit, a spelling suggestion from the
 *   words of the sample when one gives hits.
 * - foru?ck=&page=                the "for you" feed: the newest citations.
 *   These lists and a journal's feed take since=<ms>: only the citations newer than that (a citation's time is the start
 *   of its year), so their total is what is new since the user last saw the list.
 * - journals?ck=                  {"status":1, "journals":[{"id":"<slug>", "name":"..", "count":<n>, "latest":<year>}]}
 * - journalfeed?ck=&id=<slug>     the journal's citations.
 * - ecitformat?ck=&pmid=&format=citation|abstract|pdf&type=<app>
 *                                 share text in a format: {"status":1, "subject":"<title>", "text":".."}
 * - pdf/<pmid>.pdf                a one-page PDF of a citation that has one (application/pdf).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.json;
import static stubserver.StubServer.map;

class MedlineSearchApi
{
    static final int PAGE_SIZE = 10;
    private static final String BASE = MedlineApi.BASE;

    /** Clinical categories: their words, and the study types that answer them (narrow; broad adds the rest). */
    private static final Map<String, String[][]> CLINICAL = new LinkedHashMap<>();
    static
    {
        CLINICAL.put("therapy", new String[][]{{"trial", "treatment", "therapy", "randomized", "randomly"},
                {"randomizedcontrolledtrial", "metaanalysis"}, {"clinicaltrial", "controlledclinicaltrial", "systematicreview", "review"}});
        CLINICAL.put("diagnosis", new String[][]{{"diagnos", "sensitivity", "specificity", "accuracy", "test"}, {}, {}});
        CLINICAL.put("etiology", new String[][]{{"risk", "cause", "cohort", "exposure", "interaction"}, {}, {"casereports"}});
        CLINICAL.put("prognosis", new String[][]{{"prognos", "survival", "outcome", "recurrence", "followed"}, {}, {}});
        CLINICAL.put("clinicalpredictionguides", new String[][]{{"score", "predict", "prediction", "rule"}, {}, {}});
    }

    private final StubServer s;

    MedlineSearchApi(StubServer s)
    {
        this.s = s;
        s.route(BASE + "modmapi", this::search);
        s.route(BASE + "foru", this::foru);
        s.route(BASE + "journals", this::journals);
        s.route(BASE + "journalfeed", this::journalFeed);
        s.route(BASE + "ecitformat", this::shareFormat);
        s.routePrefix(BASE + "pdf/", this::pdf);
    }

    private List<JsonObject> all()
    {
        return new ArrayList<>(s.medline.citations().values());
    }

    private static Reply badKey()
    {
        return json(map("status", 0, "message", "This customer key is not valid."));
    }

    // ==========
    // | search |
    // ==========

    private Reply search(Req r)
    {
        if (s.account(r.p("ck")) == null)
            return badKey();
        boolean clinical = "C".equalsIgnoreCase(r.p("st", "M"));
        String query = r.p(clinical ? "subject" : "keywords", r.p("keywords", r.p("subject", "")));
        List<JsonObject> hits = find(r, query, clinical);
        Map<String, Object> spelling = null;
        if (hits.isEmpty())
        {
            String corrected = correct(query);
            if (corrected != null && !find(r, corrected, clinical).isEmpty())
                spelling = map("term", corrected, "text", "Did you mean: " + corrected);
        }
        Map<String, Object> reply = list(query, hits, page(r));
        if (spelling != null)
            reply.put("spelling", spelling);
        return json(reply);
    }

    private List<JsonObject> find(Req r, String query, boolean clinical)
    {
        List<String> words = words(query);
        List<JsonObject> hits = new ArrayList<>();
        if (words.isEmpty())
            return hits;
        for (JsonObject c : all())
        {
            String hay = haystack(c);
            boolean ok = true;
            for (String w : words)
                ok &= hay.contains(w);
            ok &= limits(r, c);
            if (clinical)
                ok &= clinical(c, norm(r.p("category", "Therapy")), "completeness".equals(norm(r.p("emphasis", ""))));
            if (ok)
                hits.add(c);
        }
        hits.sort(NEWEST_FIRST);
        return hits;
    }

    private static boolean limits(Req r, JsonObject c)
    {
        if (!newer(r, c))
            return false;
        if ("t".equals(r.p("FT")) && !c.get("ft").getAsBoolean())
            return false;
        if ("t".equals(r.p("FTFREE")) && !c.get("ftfree").getAsBoolean())
            return false;
        String lang = r.p("language", "");
        if (!lang.isEmpty() && !lang.equalsIgnoreCase(c.get("language").getAsString()))
            return false;
        if ("human".equalsIgnoreCase(r.p("mesh", "")) && !c.get("humans").getAsBoolean())
            return false;
        if ("on".equals(r.p("njournals")) && !c.get("journal").getAsString().toLowerCase(Locale.ROOT).contains("nurs"))
            return false;
        String type = norm(r.p("pubtype", ""));
        if (!type.isEmpty() && !pubtypes(c).contains(type))
            return false;
        String days = r.p("pubdate", "");
        if (!days.isEmpty())
        {
            try
            {
                // a citation of a year counts while any day of that year is within the window
                LocalDate cutoff = LocalDate.now().minusDays(Long.parseLong(days.trim()));
                if (LocalDate.of(c.get("year").getAsInt(), 12, 31).isBefore(cutoff))
                    return false;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return true;
    }

    private static boolean newer(Req r, JsonObject c)
    {
        try
        {
            long year = LocalDate.of(c.get("year").getAsInt(), 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            return year > Long.parseLong(r.p("since", "-1").trim());
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private static boolean clinical(JsonObject c, String category, boolean broad)
    {
        String[][] def = CLINICAL.get(category);
        if (def == null)
            return false;
        Set<String> types = pubtypes(c);
        for (String t : def[1])
            if (types.contains(t))
                return true;
        if (broad)
            for (String t : def[2])
                if (types.contains(t))
                    return true;
        String text = (c.get("title").getAsString() + (broad ? " " + c.get("abstract").getAsString() : "")).toLowerCase(Locale.ROOT);
        for (String w : def[0])
            if (text.contains(w))
                return true;
        return false;
    }

    /** The query with each unknown word replaced by the nearest word of the sample, or null. */
    private String correct(String query)
    {
        Set<String> vocabulary = new LinkedHashSet<>();
        for (JsonObject c : all())
            vocabulary.addAll(words(haystack(c)));
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String w : words(query))
        {
            String best = w;
            if (!vocabulary.contains(w) && w.length() >= 3)
            {
                int bestDistance = 3;
                for (String v : vocabulary)
                {
                    int d = distance(w, v);
                    if (d < bestDistance)
                    {
                        bestDistance = d;
                        best = v;
                    }
                }
            }
            changed |= !best.equals(w);
            out.add(best);
        }
        return changed ? String.join(" ", out) : null;
    }

    private static int distance(String a, String b)
    {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++)
        {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    // =========
    // | feeds |
    // =========

    private Reply foru(Req r)
    {
        if (s.account(r.p("ck")) == null)
            return badKey();
        List<JsonObject> newest = all();
        newest.removeIf(c -> !newer(r, c));
        newest.sort(NEWEST_FIRST);
        return json(list("For You", newest, page(r)));
    }

    private Reply journals(Req r)
    {
        if (s.account(r.p("ck")) == null)
            return badKey();
        Map<String, Map<String, Object>> byName = new TreeMap<>();
        for (JsonObject c : all())
        {
            String name = c.get("journal").getAsString();
            Map<String, Object> j = byName.computeIfAbsent(name, n -> map("id", slug(n), "name", n, "count", 0, "latest", 0));
            j.put("count", (Integer) j.get("count") + 1);
            j.put("latest", Math.max((Integer) j.get("latest"), c.get("year").getAsInt()));
        }
        return json(map("status", 1, "journals", new ArrayList<>(byName.values())));
    }

    private Reply journalFeed(Req r)
    {
        if (s.account(r.p("ck")) == null)
            return badKey();
        String id = r.p("id", "");
        String name = "";
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject c : all())
            if (slug(c.get("journal").getAsString()).equals(id) && newer(r, c))
            {
                name = c.get("journal").getAsString();
                hits.add(c);
            }
        hits.sort(NEWEST_FIRST);
        return json(list(name, hits, page(r)));
    }

    // ==================
    // | share and PDF |
    // ==================

    private Reply shareFormat(Req r)
    {
        JsonObject c = citation(r.p("pmid", ""));
        if (s.account(r.p("ck")) == null || c == null)
            return json(map("status", 0, "message", "No such citation."));
        String format = r.p("format", "citation");
        StringBuilder text = new StringBuilder(citationLine(c));
        if ("abstract".equals(format))
            text.append("\n\n").append(c.get("abstract").getAsString());
        else if ("pdf".equals(format) && c.get("pdf").getAsBoolean())
            text.append("\nPDF: ").append(s.baseUrl()).append(BASE).append("pdf/").append(c.get("pmid").getAsInt()).append(".pdf");
        return json(map("status", 1, "subject", c.get("title").getAsString(), "text", text.toString()));
    }

    private Reply pdf(Req r)
    {
        String last = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".pdf", "");
        JsonObject c = citation(last);
        if (c == null || !c.get("pdf").getAsBoolean())
            return StubServer.text(404, "Not found");
        return StubServer.bytes("application/pdf", onePagePdf(citationLine(c)));
    }

    /** A minimal PDF 1.4 file: one page with the text in Helvetica (ASCII only). */
    private static byte[] onePagePdf(String text)
    {
        String safe = text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 11 Tf 40 760 Td (" + (safe.length() > 95 ? safe.substring(0, 95) : safe) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets)
            sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ===========
    // | helpers |
    // ===========

    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparingInt((JsonObject c) -> c.get("year").getAsInt())
            .thenComparingInt(c -> c.get("pmid").getAsInt()).reversed();

    private JsonObject citation(String pmid)
    {
        try
        {
            return s.medline.citations().get(Integer.parseInt(pmid.trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static int page(Req r)
    {
        try
        {
            return Math.max(1, Integer.parseInt(r.p("page", "1").trim()));
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    private static Map<String, Object> list(String title, List<JsonObject> hits, int page)
    {
        int pages = Math.max(1, (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++)
        {
            JsonObject c = hits.get(i);
            items.add(map("PMID", c.get("pmid").getAsInt(), "TITLE", c.get("title").getAsString(),
                    "AUTHORS", join(c, "authors"), "SOURCE", c.get("journal").getAsString() + ". " + c.get("year").getAsInt(),
                    "YEAR", c.get("year").getAsInt(), "FREE", c.get("ftfree").getAsBoolean(), "PDF", c.get("pdf").getAsBoolean()));
        }
        return map("status", 1, "title", title, "total", hits.size(), "page", page, "pages", pages, "citations", items);
    }

    private static String citationLine(JsonObject c)
    {
        return c.get("title").getAsString() + ". " + join(c, "authors") + ". " + c.get("journal").getAsString() + ". "
                + c.get("year").getAsInt() + ". ID: " + c.get("pmid").getAsInt();
    }

    private static String haystack(JsonObject c)
    {
        return (c.get("title").getAsString() + " " + c.get("abstract").getAsString() + " " + join(c, "authors") + " "
                + c.get("journal").getAsString() + " " + String.join(" ", strings(c, "pubtypes"))).toLowerCase(Locale.ROOT);
    }

    private static Set<String> pubtypes(JsonObject c)
    {
        Set<String> types = new LinkedHashSet<>();
        for (String t : strings(c, "pubtypes"))
            types.add(norm(t));
        return types;
    }

    /** Lower case letters and digits only: "Meta+Analysis", "Meta-Analysis" and "meta analysis" are one. */
    private static String norm(String s)
    {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static List<String> words(String s)
    {
        List<String> words = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty())
                words.add(w);
        return words;
    }

    private static String slug(String name)
    {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static List<String> strings(JsonObject c, String field)
    {
        List<String> out = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray(field))
            out.add(e.getAsString());
        return out;
    }

    private static String join(JsonObject c, String field)
    {
        return String.join(", ", strings(c, field));
    }
}
