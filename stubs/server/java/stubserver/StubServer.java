/*
 * Stand-in for the app's server (not the real service). It serves the app's calls on loopback over
 * HTTP and HTTPS from the sample text in stubs/server/data, and keeps what clients send in memory.
 * This class: start and stop, the self-signed certificate that this JVM trusts, request routing,
 * and the small helpers (parameters, replies, data files, JSON, PNG) the API classes share.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class StubServer
{
    static final String SERVLET = "app";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String PROP_HTTPS = "stubserver.baseUrl", PROP_HTTP = "stubserver.httpBaseUrl";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer instance;

    /** One request: method, path without the leading '/', and query plus form parameters. */
    static final class Req
    {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        String body = "";
        Req(String method, String path) { this.method = method; this.path = path; }
        String p(String name) { return params.get(name); }
        String p(String name, String def) { String v = params.get(name); return v == null ? def : v; }
    }

    /** One reply: status, content type and body. */
    static final class Reply
    {
        final int code;
        final String type;
        final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    interface Route { Reply answer(Req r) throws Exception; }

    private final Map<String, Route> exact = new HashMap<>();
    private final Map<String, Route> prefixes = new LinkedHashMap<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private String baseUrl, httpBaseUrl;
    private File dataDir;
    AccountApi accounts;
    SyncApi sync;
    MedlineApi medline;
    DeckApi decks;
    JournalApi journals;

    // ===================
    // | start and stop  |
    // ===================

    /** Starts the stand-in (once per JVM), or returns the running one. */
    public static synchronized StubServer start() throws Exception
    {
        if (instance != null)
            return instance;
        // A server started from another class loader in this JVM is shared through its URLs.
        String running = System.getProperty(PROP_HTTPS);
        if (running != null && isListening(running))
            return instance = new StubServer(running, System.getProperty(PROP_HTTP));
        StubServer s = new StubServer(null, null);
        s.startServers();
        return instance = s;
    }

    public static void main(String[] args) throws Exception
    {
        StubServer s = start();
        System.out.println("HTTPS base URL: " + s.baseUrl());
        System.out.println("HTTP base URL:  " + s.httpBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    private StubServer(String baseUrl, String httpBaseUrl)
    {
        this.baseUrl = baseUrl;
        this.httpBaseUrl = httpBaseUrl;
    }

    public String baseUrl() { return baseUrl; }

    public String httpBaseUrl() { return httpBaseUrl; }

    /** The push registration tokens a key has registered (empty on a server shared from another class loader). */
    public List<String> pushTokens(String ck) { return accounts == null ? new ArrayList<>() : accounts.pushTokens(ck); }

    /** The usage statistics posted for a key, each "srs:<co>" or "ms:<co>" (empty on a shared server). */
    public List<String> statistics(String ck) { return accounts == null ? new ArrayList<>() : accounts.statistics(ck); }

    public synchronized void stop()
    {
        if (http != null)
        {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
            System.clearProperty(PROP_HTTPS);
            System.clearProperty(PROP_HTTP);
            http = null;
        }
        synchronized (StubServer.class)
        {
            if (instance == this)
                instance = null;
        }
    }

    private void startServers() throws Exception
    {
        dataDir = findDataDir();
        SSLContext ssl = makeTrustedContext();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        baseUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        httpBaseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        accounts = new AccountApi(this);
        sync = new SyncApi(this);
        medline = new MedlineApi(this);
        decks = new DeckApi(this);
        new UserSettingsApi(this);
        new KeepApi(this);
        journals = new JournalApi(this);
        new MedlineSearchApi(this);
        PalmFiles.routes(this);
        for (HttpServer server : Arrays.asList(http, https))
        {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
        System.setProperty(PROP_HTTPS, baseUrl);
        System.setProperty(PROP_HTTP, httpBaseUrl);
    }

    private static boolean isListening(String url)
    {
        try (Socket s = new Socket())
        {
            s.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(url.replaceAll(".*:(\\d+)/$", "$1"))), 500);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static File findDataDir()
    {
        String prop = System.getProperty("stubserver.data");
        if (prop != null)
            return new File(prop);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile())
        {
            File candidate = new File(d, "stubs/server/data");
            if (candidate.isDirectory())
                return candidate;
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }

    // =========================================
    // | certificate and this JVM's trust     |
    // =========================================

    /** Makes a short-lived self-signed certificate with keytool and trusts it beside the JDK's CAs. */
    private static SSLContext makeTrustedContext() throws Exception
    {
        File dir = Files.createTempDirectory("stubserver").toFile();
        File store = new File(dir, "stub.p12");
        String pass = Long.toHexString(RANDOM.nextLong());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException("keytool failed: " + out);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            ks.load(in, pass.toCharArray());
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());

        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setCertificateEntry("stub", ks.getCertificate("stub"));
        final X509TrustManager ownTm = trustManager(own), jdkTm = trustManager(null);
        X509TrustManager both = new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException
            {
                jdkTm.checkClientTrusted(chain, auth);
            }

            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException
            {
                try
                {
                    ownTm.checkServerTrusted(chain, auth);
                }
                catch (CertificateException e)
                {
                    jdkTm.checkServerTrusted(chain, auth);
                }
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                List<X509Certificate> all = new ArrayList<>(Arrays.asList(jdkTm.getAcceptedIssuers()));
                all.addAll(Arrays.asList(ownTm.getAcceptedIssuers()));
                return all.toArray(new X509Certificate[0]);
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{both}, RANDOM);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        throw new IllegalStateException("no X509TrustManager");
    }

    // ===========
    // | routing |
    // ===========

    void route(String path, Route r) { exact.put(path, r); }

    void routePrefix(String prefix, Route r) { prefixes.put(prefix, r); }

    private void handle(HttpExchange ex)
    {
        Reply reply;
        try
        {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Req r = new Req(ex.getRequestMethod(), path);
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            if (!"GET".equals(r.method) && !"HEAD".equals(r.method))
            {
                r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                parseForm(r.body, r.params);
            }
            Route route = exact.get(path);
            for (Map.Entry<String, Route> e : prefixes.entrySet())
                if (route == null && path.startsWith(e.getKey()))
                    route = e.getValue();
            reply = route == null ? text(404, "Not found: " + path) : route.answer(r);
        }
        catch (Throwable e)
        {
            reply = text(500, "Error: " + e);
        }
        try
        {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.code, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
            if (!head && reply.body.length > 0)
                ex.getResponseBody().write(reply.body);
        }
        catch (Exception e)
        {
            // the client went away
        }
        finally
        {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into)
    {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s; // a raw '%' that is no escape
        }
    }

    // ===========
    // | replies |
    // ===========

    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", utf8(s)); }

    static Reply text(String s) { return text(200, s); }

    static Reply html(int code, String s) { return new Reply(code, "text/html; charset=utf-8", utf8(s)); }

    static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", utf8(GSON.toJson(o))); }

    static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** An insertion-ordered map from name, value pairs: map("a", 1, "b", 2). */
    static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String hex(int bytes)
    {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ==============
    // | data files |
    // ==============

    /** A data file's text with ${base} replaced by the https base URL. */
    String data(String name)
    {
        String raw = texts.computeIfAbsent(name, n -> {
            try
            {
                return new String(Files.readAllBytes(new File(dataDir, n).toPath()), StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("cannot read data file " + n, e);
            }
        });
        return raw.replace("${base}", baseUrl);
    }

    JsonElement dataJson(String name) { return JsonParser.parseString(data(name)); }

    /** A page from data/pages with each ${name} replaced by its value. */
    String page(String name, Map<String, String> vars)
    {
        String s = data("pages/" + name);
        for (Map.Entry<String, String> e : vars.entrySet())
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        return s;
    }

    /** The account with this customer key, or null. */
    JsonObject account(String ck)
    {
        for (JsonElement a : dataJson("account.json").getAsJsonObject().getAsJsonArray("accounts"))
            if (ck != null && a.getAsJsonObject().get("customer_key").getAsString().equalsIgnoreCase(ck))
                return a.getAsJsonObject();
        return null;
    }

    /** The account whose user name or e-mail is this text, or null. */
    JsonObject accountByUser(String user)
    {
        for (JsonElement a : dataJson("account.json").getAsJsonObject().getAsJsonArray("accounts"))
        {
            JsonObject o = a.getAsJsonObject();
            if (user != null && (user.equalsIgnoreCase(o.get("user").getAsString()) || user.equalsIgnoreCase(o.get("email").getAsString())))
                return o;
        }
        return null;
    }

    /** The customer key of a known account (as stored), or null. */
    String knownKey(String ck)
    {
        JsonObject a = account(ck);
        return a == null ? null : a.get("customer_key").getAsString();
    }

    // =======
    // | PNG |
    // =======

    /** A small RGB PNG: a disc of white on the colour rrggbb. */
    static byte[] png(String rrggbb, int size) throws Exception
    {
        int rgb = Integer.parseInt(rrggbb, 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double c = (size - 1) / 2.0, r2 = size * size / 9.0;
        for (int y = 0; y < size; y++)
        {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++)
            {
                int px = (x - c) * (x - c) + (y - c) * (y - c) < r2 ? 0xffffff : rgb;
                raw.write(px >> 16);
                raw.write(px >> 8 & 0xff);
                raw.write(px & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z))
        {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception
    {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }
}
