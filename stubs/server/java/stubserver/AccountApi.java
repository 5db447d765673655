/*
 * Stand-in for the app's server (not the real service): account and content calls. Profile and
 * resource blobs, registration (Blowfish-encrypted key issue), the sign-in pages and their JSON
 * end point, group settings with the alert image, push registration, usage statistics, the
 * latest-app check and the in-app store. The purchase record service always refuses.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.map;
import static stubserver.StubServer.text;

class AccountApi
{
    private static final String KEY_PAD = "Northwind Health develops next-generation knowledge management systems for healthcare. The company's handheld and Web-based technology platform and information architecture services provide the infrastructure and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.";

    private final StubServer s;
    /** Registration tokens issued by the first register/gks call: token to device id. */
    private final Map<String, String> regTokens = new HashMap<>();
    /** Per customer key: push tokens, and statistics posts. */
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<String, List<String>> stats = new HashMap<>();

    AccountApi(StubServer s)
    {
        this.s = s;
        s.route("cogniq/update/profilej", this::profile);
        s.route("cogniq/update/resource", this::resource);
        s.route("cogniq/update/srs", r -> statistics(r, "srs"));
        s.route("cogniq/update/ms", r -> statistics(r, "ms"));
        s.route("register/gks", this::register);
        String app = StubServer.SERVLET + "/";
        s.route(app + "apponboard", this::onboard);
        s.route(app + "appinit", r -> json(map("status", "1")));
        s.route(app + "account", this::accountPage);
        s.route(app + "signin", this::signIn);
        s.route(app + "medlsignin", r -> signInPage("Sign in", "Sign in with your account to search the citations.",
                "window.DATAOUT.processHTML", ""));
        s.routePrefix(app + "sgsh/", this::groupSettings);
        s.routePrefix(app + "alertimg/", this::alertImage);
        s.route(app + "gcmnotificationregistration", this::push);
        s.route(app + "latest-app-check-api", r -> json(map("status", 1, "has_latest_version", true)));
        s.route(app + "inappstore", r -> json(s.dataJson("store.json").getAsJsonObject().get("actions")));
        s.route(app + "inappcatalog", this::catalog);
        s.route(app + "google_in_app_purchase_service", this::purchase);
    }

    // ===========================
    // | profile and resources   |
    // ===========================

    private Reply profile(Req r) throws Exception
    {
        JsonObject acct = s.account(r.p("id"));
        if (acct == null)
            return json(map("status", "error"));
        String ck = acct.get("customer_key").getAsString();
        JsonObject data = s.dataJson("account.json").getAsJsonObject();

        Map<String, Object> cats = new LinkedHashMap<>();
        int i = 1;
        for (JsonElement e : data.getAsJsonArray("categories"))
        {
            JsonObject c = e.getAsJsonObject();
            cats.put("" + i++, map("source", c.get("source").getAsString(), "version", c.get("version").getAsInt(),
                    "catcode", c.get("catcode").getAsInt(), "meta_id", c.get("meta_id").getAsInt(),
                    "newVersionExists", false, "showNewVersionExists", false));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        i = 1;
        for (JsonElement e : data.getAsJsonArray("resources"))
        {
            JsonObject o = e.getAsJsonObject();
            res.put("" + i++, map("id", o.get("id").getAsInt(), "type", o.get("type").getAsString(),
                    "version", o.get("version").getAsInt(), "extra", o.get("extra").getAsString()));
        }
        Map<String, Object> grasp = map("version", "" + s.decks.version(ck), "screenname", s.decks.screenname(ck));
        return json(map("status", "ok",
                "subscriptions", map("current", cats),
                "resources", map("current", res),
                "journals", s.journals.chosenNames(ck),
                "features", map("grasp", grasp)));
    }

    private Reply resource(Req r) throws Exception
    {
        String ck = s.knownKey(r.p("id"));
        if (ck == null)
            return text(403, "");
        String su = r.p("su", "");
        String deviceId = su.contains("|") ? su.substring(su.indexOf('|') + 1) : "";
        for (JsonElement e : s.dataJson("account.json").getAsJsonObject().getAsJsonArray("resources"))
        {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("id").getAsInt();
            if (!("" + id).equals(r.p("rid")))
                continue;
            // a text's ${ck} is the customer key (the flashcards' add/remove-decks page address)
            byte[] blob = o.has("png") ? StubServer.png(o.get("png").getAsString(), 48)
                    : o.has("zip") ? bundle(o.getAsJsonObject("zip"))
                    : o.get("text").getAsString().replace("${ck}", ck).getBytes(StandardCharsets.UTF_8);
            if (id > 20000 && id < 30000)
                blob = encodeProtectedBlob(blob, deviceId, ck);
            return StubServer.bytes(o.has("png") ? "image/png" : "application/octet-stream", blob);
        }
        return text(404, "");
    }

    /** A resource bundle: a zip archive of the named images, each a PNG of its colour. */
    private static byte[] bundle(JsonObject files) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (String name : files.keySet())
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(StubServer.png(files.get(name).getAsString(), 200));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Resources with ids between 20000 and 30000 are decrypted by the app (ResourceRec.setBlob,
     * DanFish) with the device id and customer key: Blowfish in counter mode, keyed by the UTF-8
     * of deviceId + customerKey cut to 56 bytes, with a zero IV.
     */
    static byte[] encodeProtectedBlob(byte[] clear, String deviceId, String customerKey) throws Exception
    {
        byte[] key = (deviceId + customerKey).getBytes(StandardCharsets.UTF_8);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("Blowfish/CTR/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(key, Math.min(key.length, 56)), "Blowfish"),
                new javax.crypto.spec.IvParameterSpec(new byte[8]));
        return c.doFinal(clear);
    }

    // ==================================
    // | registration (register/gks)    |
    // ==================================

    /** First call (no itid) issues a token; the second (itid = token) issues the sample account's key. */
    private Reply register(Req r) throws Exception
    {
        String deviceId = r.p("iuid", ""), inventoryId = r.p("ivid", ""), token = r.p("itid");
        String clear;
        synchronized (regTokens)
        {
            if (token == null)
            {
                clear = StubServer.hex(6);
                regTokens.put(clear, deviceId);
            }
            else if (deviceId.equals(regTokens.remove(token)))
            {
                clear = s.dataJson("account.json").getAsJsonObject().getAsJsonArray("accounts").get(0)
                        .getAsJsonObject().get("customer_key").getAsString();
            }
            else
            {
                clear = ""; // unknown token: an empty key, which the app refuses
            }
        }
        return StubServer.bytes("application/octet-stream", encryptForDevice(clear, deviceId, inventoryId));
    }

    /** The reverse of Authentication.decrypt: 200 bytes, Blowfish CBC, zero-terminated clear text. */
    static byte[] encryptForDevice(String clear, String deviceId, String inventoryId) throws Exception
    {
        String key = deviceId + inventoryId;
        key = key.length() >= 56 ? key.substring(0, 56) : key + KEY_PAD.substring(0, 56 - key.length());
        byte[] plain = new byte[200];
        byte[] c = clear.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(c, 0, plain, 0, Math.min(c.length, 199));
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"),
                new IvParameterSpec("catinhat".getBytes(StandardCharsets.US_ASCII)));
        return cipher.doFinal(plain);
    }

    // ========================
    // | sign-in pages        |
    // ========================

    private Reply signIn(Req r)
    {
        JsonObject a = s.accountByUser(r.p("user"));
        if (a == null || !a.get("password").getAsString().equals(r.p("password")))
            return json(map("status", 0, "message", "The user name or password is not correct."));
        return json(map("status", 1, "customer_key", a.get("customer_key").getAsString()));
    }

    private Reply onboard(Req r)
    {
        String page = r.p("page", "");
        String intro = page.isEmpty() ? "Sign in with your account to install your content."
                : "Continue with " + esc(page) + ": sign in with your account.";
        return signInPage("Welcome", intro, "window.appInterface.accountSignin",
                " <a href=\"inappcatalog?pid=" + esc(r.p("pid", "")) + "\">See subscriptions</a>");
    }

    private Reply accountPage(Req r)
    {
        JsonObject a = s.account(r.p("ck"));
        String intro = a == null ? "This key is not known. Sign in to activate your account on this device."
                : "Account of " + esc(a.get("first_name").getAsString() + " " + a.get("last_name").getAsString())
                  + " (" + esc(a.get("email").getAsString()) + "). Sign in to activate it on this device.";
        return signInPage("Your account", intro, "window.appInterface.processHTML",
                " <button type=\"button\" onclick=\"window.appInterface.accountSetupSkipped()\">Not now</button>");
    }

    private Reply signInPage(String title, String intro, String callback, String buttons)
    {
        Map<String, String> v = new HashMap<>();
        v.put("title", title);
        v.put("intro", intro);
        v.put("callback", callback);
        v.put("buttons", buttons);
        return StubServer.html(200, s.page("signin.html", v));
    }

    // ===========================================
    // | group settings, alert image, push, stats |
    // ===========================================

    private Reply groupSettings(Req r)
    {
        JsonObject data = s.dataJson("settings.json").getAsJsonObject();
        if (s.account(r.p("ck")) == null)
            return json(map("key", "", "result", "false"));
        if (!r.path.endsWith("/new"))
            return json(map("key", data.get("key").getAsString(), "result", "true"));
        List<Object> settings = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("settings"))
        {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.get("value");
            settings.add(map("type", o.get("type").getAsInt(), "name", o.get("name").getAsString(),
                    "value", v.isJsonPrimitive() ? v.getAsString() : StubServer.GSON.toJson(v)));
        }
        return json(map("key", data.get("key").getAsString(), "result", "true", "settings", settings));
    }

    private Reply alertImage(Req r) throws Exception
    {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".png", "");
        JsonObject images = s.dataJson("settings.json").getAsJsonObject().getAsJsonObject("images");
        return images.has(name) ? StubServer.bytes("image/png", StubServer.png(images.get(name).getAsString(), 96))
                : text(404, "");
    }

    private Reply push(Req r)
    {
        String ck = s.knownKey(r.p("ck"));
        if (ck == null)
            return text(403, "ERROR unknown key");
        synchronized (pushTokens)
        {
            Set<String> tokens = pushTokens.computeIfAbsent(ck, k -> new LinkedHashSet<>());
            if ("unregister".equals(r.p("subcmd")))
                tokens.remove(r.p("registrationID"));
            else
                tokens.add(r.p("registrationID"));
        }
        return text("OK");
    }

    List<String> pushTokens(String ck)
    {
        synchronized (pushTokens)
        {
            return new ArrayList<>(pushTokens.getOrDefault(ck, new LinkedHashSet<>()));
        }
    }

    private Reply statistics(Req r, String kind)
    {
        String ck = s.knownKey(r.p("id"));
        if (ck == null)
            return text("ERROR unknown key");
        synchronized (stats)
        {
            stats.computeIfAbsent(ck, k -> new ArrayList<>()).add(kind + ":" + r.p("co", ""));
        }
        return text("OK");
    }

    List<String> statistics(String ck)
    {
        synchronized (stats)
        {
            return new ArrayList<>(stats.getOrDefault(ck, new ArrayList<>()));
        }
    }

    // =============
    // | the store |
    // =============

    private Reply catalog(Req r)
    {
        JsonObject products = s.dataJson("store.json").getAsJsonObject().getAsJsonObject("products");
        StringBuilder items = new StringBuilder();
        for (String id : products.keySet())
            items.append("<li><a href=\"iap://db?").append(esc(id)).append("\">")
                    .append(esc(products.get(id).getAsString())).append("</a></li>");
        return StubServer.html(200, s.page("catalog.html", Collections.singletonMap("items", items.toString())));
    }

    /** gn=true gives a nonce; a purchase record (POST) is always refused: no key is ever issued. */
    private Reply purchase(Req r)
    {
        if ("true".equals(r.p("gn")))
            return text(StubServer.hex(4));
        return json(map("status", "error", "message", "The purchase could not be verified."));
    }
}
