/*
 * Stand-in for the app's server (not the real service): the MEDLINE calls under BASE + "medline/".
 * The citation page (ncapi), the title look-up (tapi), PDF availability and share text (ecittext),
 * the citation graph (pmidgvo, SVG) and the tips pages, all built from the invented sample
 * citations in data/citations.json. Every call needs a known customer key (ck).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.map;
import static stubserver.StubServer.text;

class MedlineApi
{
    static final String BASE = "medline/";
    private final StubServer s;

    MedlineApi(StubServer s)
    {
        this.s = s;
        s.routePrefix(BASE + "ncapi/", this::citationPage);
        s.routePrefix(BASE + "tapi/", this::title);
        s.route(BASE + "ecittext", this::ecittext);
        s.routePrefix(BASE + "pmidgvo/", this::graph);
        for (String page : new String[]{"medl_searchtips", "citationkey", "graph-help"})
            s.route(BASE + page, r -> StubServer.html(200, s.data("pages/" + page + ".html")));
    }

    /** The sample citations by PMID, in file order. */
    Map<Integer, JsonObject> citations()
    {
        Map<Integer, JsonObject> all = new LinkedHashMap<>();
        for (JsonElement e : s.dataJson("citations.json").getAsJsonArray())
            all.put(e.getAsJsonObject().get("pmid").getAsInt(), e.getAsJsonObject());
        return all;
    }

    /** The citation named by the last path segment (digits before any ".svg"), or null. */
    private JsonObject citationOf(Req r)
    {
        String last = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".svg", "");
        try
        {
            return citations().get(Integer.parseInt(last));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private Reply citationPage(Req r)
    {
        if (s.account(r.p("ck")) == null)
            return StubServer.html(403, "<html><body><p>This customer key is not valid.</p></body></html>");
        JsonObject c = citationOf(r);
        if (c == null)
            return StubServer.html(404, "<html><body><p>Citation not found.</p></body></html>");
        Map<Integer, JsonObject> all = citations();
        StringBuilder related = new StringBuilder();
        for (JsonElement e : c.getAsJsonArray("related"))
        {
            JsonObject o = all.get(e.getAsInt());
            if (o != null)
                related.append("<li><a href=\"searchdb://medline?id=").append(o.get("pmid").getAsInt()).append("\">")
                        .append(esc(o.get("title").getAsString())).append("</a></li>");
        }
        List<String> flags = new ArrayList<>();
        if (c.get("ft").getAsBoolean())
            flags.add(c.get("ftfree").getAsBoolean() ? "Free full text" : "Full text");
        if (c.get("pdf").getAsBoolean())
            flags.add("PDF");
        if (!c.get("humans").getAsBoolean())
            flags.add("Animal study");
        flags.add("Language: " + c.get("language").getAsString());
        Map<String, String> v = new HashMap<>();
        v.put("title", esc(c.get("title").getAsString()));
        v.put("authors", esc(join(c, "authors", ", ")));
        v.put("journal", esc(c.get("journal").getAsString()));
        v.put("year", c.get("year").getAsString());
        v.put("pmid", c.get("pmid").getAsString());
        v.put("pubtypes", esc(join(c, "pubtypes", "; ")));
        v.put("abstract", esc(c.get("abstract").getAsString()));
        v.put("flags", esc(String.join(" | ", flags)));
        v.put("related", related.toString());
        return StubServer.html(200, s.page("citation.html", v));
    }

    private Reply title(Req r)
    {
        JsonObject c = citationOf(r);
        if (s.account(r.p("ck")) == null || c == null)
            return json(map("status", "error"));
        return json(map("TITLE", c.get("title").getAsString()));
    }

    /** format=pdfinfo&mode=json: {"pmcids":{"status":bool}}; mode=text&type=<app>: share text. */
    private Reply ecittext(Req r)
    {
        JsonObject c = null;
        try
        {
            c = citations().get(Integer.parseInt(r.p("pmid", "")));
        }
        catch (NumberFormatException e)
        {
            // no such citation
        }
        boolean known = s.account(r.p("ck")) != null && c != null;
        if ("pdfinfo".equals(r.p("format")))
            return known ? json(map("pmcids", map("status", c.get("pdf").getAsBoolean()))) : json(map("status", "error"));
        if (!known)
            return text("");
        String type = r.p("type", "messaging").toLowerCase();
        String title = c.get("title").getAsString();
        String pmid = "ID: " + c.get("pmid").getAsInt();
        if (type.contains("twitter") || type.contains("tweet"))
            return text((title.length() > 100 ? title.substring(0, 97) + "..." : title) + " " + pmid);
        return text(title + ". " + join(c, "authors", ", ") + ". " + c.get("journal").getAsString() + ". "
                + c.get("year").getAsInt() + ". " + pmid);
    }

    /** The graph: the citation in the middle, related ones around it (or by year with t=d). */
    private Reply graph(Req r)
    {
        JsonObject c = citationOf(r);
        if (s.account(r.p("ck")) == null || c == null)
            return text(404, "Not found");
        Map<Integer, JsonObject> all = citations();
        List<JsonObject> nodes = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("related"))
            if (all.containsKey(e.getAsInt()))
                nodes.add(all.get(e.getAsInt()));
        boolean timeline = "d".equals(r.p("t"));
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " width=\"600\" height=\"400\" viewBox=\"0 0 600 400\">\n<!-- Stand-in for the app's server: citation graph. -->\n");
        int minYear = c.get("year").getAsInt(), maxYear = minYear;
        for (JsonObject n : nodes)
        {
            minYear = Math.min(minYear, n.get("year").getAsInt());
            maxYear = Math.max(maxYear, n.get("year").getAsInt());
        }
        double cx = timeline ? xForYear(minYear, maxYear, c.get("year").getAsInt()) : 300, cy = 200;
        for (int i = 0; i < nodes.size(); i++)
        {
            JsonObject n = nodes.get(i);
            double a = 2 * Math.PI * i / nodes.size();
            double x = timeline ? xForYear(minYear, maxYear, n.get("year").getAsInt()) : 300 + 200 * Math.cos(a);
            double y = timeline ? 80 + 240.0 * (i + 1) / (nodes.size() + 1) : 200 + 140 * Math.sin(a);
            svg.append(String.format("<line x1=\"%.0f\" y1=\"%.0f\" x2=\"%.0f\" y2=\"%.0f\" stroke=\"#999\"/>\n", cx, cy, x, y));
            node(svg, n, x, y, 22, "#6b8fb5");
        }
        node(svg, c, cx, cy, 30, "#c0603a");
        return StubServer.bytes("image/svg+xml; charset=utf-8", StubServer.utf8(svg.append("</svg>\n").toString()));
    }

    private static double xForYear(int min, int max, int year)
    {
        return max == min ? 300 : 60 + 480.0 * (year - min) / (max - min);
    }

    private static void node(StringBuilder svg, JsonObject c, double x, double y, int radius, String colour)
    {
        // a node opens its citation: the app reads "pmid=" in the graph's links (MedlineCategory.PMID_PREFIX_2)
        String link = "viewdb://grapherence?pmid=" + c.get("pmid").getAsInt();
        svg.append(String.format("<a href=\"%s\" xlink:href=\"%s\"><title>%s</title>"
                + "<circle cx=\"%.0f\" cy=\"%.0f\" r=\"%d\" fill=\"%s\"/>"
                + "<text x=\"%.0f\" y=\"%.0f\" font-size=\"11\" text-anchor=\"middle\">%d, %d</text></a>\n",
                link, link, esc(c.get("title").getAsString()), x, y, radius, colour, x, y + radius + 14,
                c.get("pmid").getAsInt(), c.get("year").getAsInt()));
    }

    private static String join(JsonObject c, String field, String sep)
    {
        List<String> parts = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray(field))
            parts.add(e.getAsString());
        return String.join(sep, parts);
    }
}
