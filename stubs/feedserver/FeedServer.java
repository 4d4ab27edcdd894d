// Stand-in for every remote server the app talks to: its feed API (api.feedapp.example and the other
// api.* hosts the services name), its image host (res.feedapp.example) and the Sina / Sohu (http) and
// QQ (https) OAuth 1.0a sign-in endpoints. It runs in-process: start() points the JVM's proxy settings
// at a raw proxy front on 127.0.0.1, so every java.net.HttpURLConnection, whatever its host, lands here
// and is answered by path. Plain proxy requests are piped to a local HttpServer; "CONNECT host:443" is
// answered "200 Connection established" and tunnelled to a local HttpsServer whose certificate is made
// at start with the JDK's keytool and trusted by the JVM's default SSL settings.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.*;

import feedserver.Http.Req;
import feedserver.Http.Res;

import org.json.JSONObject;

public final class FeedServer {

    private static final String[] PROXY_PROPS = {
            "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"};
    private static final String PASS = "feedserver";
    private static FeedServer running;
    private static SSLContext serverTls;
    private static X509Certificate serverCert;

    private final Store store;
    private final OAuthStandIn oauth = new OAuthStandIn();
    private final FeedApi api;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "feedserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> savedProps = new HashMap<>();
    private ServerSocket front;
    private HttpServer http;
    private HttpsServer https;

    private FeedServer() throws IOException {
        store = Store.load(FeedServer.class.getResourceAsStream("seed.json"));
        api = new FeedApi(store, oauth);
    }

    /**
     * Starts a server with freshly seeded data (stopping the one started before, if any) and sends
     * every HttpURLConnection of the JVM through it.
     */
    public static synchronized FeedServer start() {
        if (running != null) running.stop();
        try {
            FeedServer s = new FeedServer();
            s.open();
            running = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("feedserver did not start", e);
        }
    }

    /** The data it holds, for tests to look at or add to. */
    public Store store() {
        return store;
    }

    /** Closes the servers and puts the proxy properties back as they were (the SSL defaults stay). */
    public void stop() {
        synchronized (FeedServer.class) {
            if (running == this) running = null;
            if (front == null || front.isClosed()) return;
            for (String k : PROXY_PROPS) {
                String v = savedProps.get(k);
                if (v == null) System.clearProperty(k); else System.setProperty(k, v);
            }
        }
        try { front.close(); } catch (IOException ignored) { }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private void open() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::exchange);
            s.setExecutor(pool);
        }
        // the servers' dispatcher threads inherit daemon status from the thread that starts them
        Thread starter = new Thread(() -> { http.start(); https.start(); });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        front = new ServerSocket(0, 50, lo);
        Thread acceptor = new Thread(this::acceptLoop, "feedserver-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        synchronized (FeedServer.class) {
            for (String k : PROXY_PROPS) savedProps.put(k, System.getProperty(k));
            String port = String.valueOf(front.getLocalPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.nonProxyHosts", ""); // empty, not unset: unset means "localhost|127.*|..."
        }
    }

    // ---- proxy front ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> proxy(client));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    /** CONNECT: "200 Connection established", then a tunnel to the HttpsServer; else a pipe to the HttpServer. */
    private void proxy(Socket client) {
        try (client; Socket up = new Socket()) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            byte[] head = readHead(in);
            if (head == null) return;
            boolean connect = new String(head, StandardCharsets.ISO_8859_1).regionMatches(true, 0, "CONNECT ", 0, 8);
            // A real proxy connects to the host and port the request names. This one ignores them
            // and sends every CONNECT to the local HttpsServer and every other request to the
            // local HttpServer.
            up.connect((connect ? https : http).getAddress());
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                up.getOutputStream().write(head); // HttpServer takes absolute-URI request lines
            }
            Future<?> back = pool.submit(() -> {
                try (client) {
                    return up.getInputStream().transferTo(client.getOutputStream());
                }
            });
            try {
                in.transferTo(up.getOutputStream());
                up.shutdownOutput();
            } catch (IOException clientGone) { }
            back.get();
        } catch (Exception ignored) {
            // the client or the inner server went away
        }
    }

    /** Request line and headers up to the blank line, or null at end of stream. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0, b;
        while (state < 4 && (b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : (b == '\r' ? 1 : 0);
            if (head.size() > 65536) throw new IOException("request head too long");
        }
        return state == 4 ? head.toByteArray() : null;
    }

    // ---- TLS: a keytool-made certificate for the https stand-ins, trusted by this JVM ----

    private static synchronized SSLContext tls() throws Exception {
        if (serverTls != null) return serverTls;
        File ks = File.createTempFile("feedserver", ".p12");
        ks.delete();
        ks.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "feedserver", "-keyalg", "EC",
                "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=open.t.qq.com",
                "-ext", "SAN=dns:open.t.qq.com,dns:api.t.sina.com.cn,dns:api.t.sohu.com,dns:api.feedapp.example,"
                        + "dns:res.feedapp.example,dns:localhost,ip:127.0.0.1",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, PASS.toCharArray());
        }
        serverCert = (X509Certificate) keys.getCertificate("feedserver");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        // the client side trusts the usual anchors plus this certificate
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        TrustManagerFactory usual = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        usual.init((KeyStore) null);
        for (TrustManager t : usual.getTrustManagers()) {
            if (t instanceof X509TrustManager) {
                for (X509Certificate c : ((X509TrustManager) t).getAcceptedIssuers()) {
                    trusted.setCertificateEntry(c.getSubjectX500Principal().getName() + c.getSerialNumber(), c);
                }
            }
        }
        trusted.setCertificateEntry("feedserver", serverCert);
        TrustManagerFactory both = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        both.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, both.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        // The default verifier matches the host name against the certificate's names. This one
        // accepts any host whose peer presents the generated certificate, and leaves every other
        // connection to the verifier that was set before.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                if (serverCert.equals(session.getPeerCertificates()[0])) return true; // any host tunnelled here
            } catch (Exception ignored) { }
            return previous.verify(host, session);
        });
        serverTls = server;
        return server;
    }

    // ---- HTTP exchanges ----

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = Req.of(ex);
            if (req.path.startsWith("/img/") || req.path.equals("/getSmartThumbImg.php")) {
                res = Images.serve(req, store);
            } else if (req.path.startsWith("/oauth/") || req.path.startsWith("/cgi-bin/")) {
                res = oauth.handle(req, store);
            } else {
                res = api.handle(req);
            }
            if (res == null) res = Res.json(404, new JSONObject().put("error", "not found: " + req.path));
        } catch (Exception e) {
            res = Res.text(500, "text/plain; charset=utf-8", "feedserver: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", res.type());
        ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body());
        }
    }
}
