/*
 * Stand-in for the app's server (not the real service): forms submitted inside records, which the
 * app keeps and sends on sync (sync/KeepDB) as a form POST to BASE + "app/keepapi" with ck, pid,
 * url, catcode, rec, res and date. It keeps them per customer key and answers {"status":1}.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.json;
import static stubserver.StubServer.map;

class KeepApi
{
    private final StubServer s;
    private final Map<String, List<Map<String, String>>> kept = new HashMap<>();

    KeepApi(StubServer s)
    {
        this.s = s;
        s.route(StubServer.SERVLET + "/keepapi", this::keep);
    }

    private synchronized Reply keep(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return json(map("status", 0, "message", "Unknown customer key."));
        if (r.p("url", "").isEmpty())
            return json(map("status", 0, "message", "No form data."));
        Map<String, String> form = new HashMap<>();
        for (String name : new String[]{"pid", "url", "catcode", "rec", "res", "date"})
            form.put(name, r.p(name, ""));
        kept.computeIfAbsent(ck, k -> new ArrayList<>()).add(form);
        return json(map("status", 1));
    }
}
