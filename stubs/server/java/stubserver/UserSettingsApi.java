/*
 * Stand-in for the app's server (not the real service): user settings (sync.UBUserSettingSync).
 * POST app/susr/<new|key|add|del>?ck=&pl=&cid= with form fields "add" ("type^name^value") and
 * "del" ("type^name"), each repeated once per setting. Each known customer key's settings are kept
 * in memory, with a version key that changes whenever they change. Every reply is
 * {"key":"us-<version>","result":"true","settings":[{"type","name","value"},...]}; an unknown key
 * gets 403.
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
import static stubserver.StubServer.text;

class UserSettingsApi
{
    /** One key's settings: "type^name" to {type, name, value}, and the version. */
    private static final class Settings
    {
        final Map<String, String[]> byTypeName = new LinkedHashMap<>();
        int version = 1;
    }

    private final StubServer s;
    private final Map<String, Settings> users = new HashMap<>();

    UserSettingsApi(StubServer s)
    {
        this.s = s;
        s.routePrefix(StubServer.SERVLET + "/susr/", this::userSettings);
    }

    private Reply userSettings(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return text(403, "");
        synchronized (users)
        {
            Settings st = users.computeIfAbsent(ck, k -> new Settings());
            boolean changed = false;
            // repeated fields, so the body is read here rather than from r.params
            for (String pair : r.body.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq < 0)
                    continue;
                String field = pair.substring(0, eq);
                String[] v = StubServer.decode(pair.substring(eq + 1)).split("\\^", 3);
                if (v.length < 2)
                    continue;
                String id = v[0] + "^" + v[1];
                if (field.equals("add"))
                {
                    String[] t = {v[0], v[1], v.length > 2 ? v[2] : ""};
                    changed |= !Arrays.equals(t, st.byTypeName.put(id, t));
                }
                else if (field.equals("del"))
                    changed |= st.byTypeName.remove(id) != null;
            }
            if (changed)
                st.version++;
            List<Object> settings = new ArrayList<>();
            for (String[] t : st.byTypeName.values())
                settings.add(map("type", Integer.parseInt(t[0]), "name", t[1], "value", t[2]));
            return json(map("key", "us-" + st.version, "result", "true", "settings", settings));
        }
    }
}
