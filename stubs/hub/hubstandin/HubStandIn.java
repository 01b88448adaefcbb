/*
 * Stand-in for the home hub, which cannot be had here: a plain server that answers the app's calls
 * on this machine only (loopback). It answers the app's UDP discovery broadcast, takes logins and
 * device-token logins over HTTP and HTTPS, keeps the push tokens that the app registers, and serves
 * a plain page to a valid token. Settings are system properties (see the README):
 * hub.httpPort, hub.httpsPort, hub.name, hub.hostname, hub.address, hub.accounts (user:password,...).
 * Start it with: java stubs/hub/hubstandin/HubStandIn.java
 */
package hubstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HubStandIn {

    /** The port that the app broadcasts its discovery message to. */
    public static final int DISCOVERY_PORT = 41234;
    private static final String DISCOVERY_MESSAGE = "DALRILIX_DISCOVERY";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final int httpPort;
    private final int httpsPort;
    private final String name;
    private final String hostname;
    private final String address;
    private final Map<String, String> accounts = new HashMap<>();

    private final Map<String, String> loginTokens = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> pushRegistrations = new CopyOnWriteArrayList<>();

    private DatagramSocket udp;
    private HttpServer http;
    private HttpsServer https;
    private KeyStore keyStore;

    public HubStandIn(Properties settings) {
        httpPort = Integer.parseInt(settings.getProperty("hub.httpPort", "8080"));
        httpsPort = Integer.parseInt(settings.getProperty("hub.httpsPort", "8443"));
        name = settings.getProperty("hub.name", "Hub");
        hostname = settings.getProperty("hub.hostname", "");
        address = settings.getProperty("hub.address", "127.0.0.1:" + httpPort);
        for (String account : settings.getProperty("hub.accounts", "admin:admin").split(",")) {
            int colon = account.indexOf(':');
            accounts.put(account.substring(0, colon), account.substring(colon + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        HubStandIn hub = new HubStandIn(System.getProperties());
        hub.start();
        System.out.println("Hub stand-in: http://127.0.0.1:" + hub.httpPort
                + ", https://localhost:" + hub.httpsPort + ", UDP " + DISCOVERY_PORT);
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // The app broadcasts to its Wi-Fi's broadcast address, so the socket listens on all
        // addresses; it answers loopback senders only.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setBroadcast(true);
        udp.bind(new InetSocketAddress(DISCOVERY_PORT));
        Thread discovery = new Thread(this::answerDiscovery, "hub-discovery");
        discovery.setDaemon(true);
        discovery.start();

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        routes(http);
        http.start();

        keyStore = makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        routes(https);
        https.start();
    }

    public void stop() {
        udp.close();
        http.stop(0);
        https.stop(0);
    }

    public int httpPort() {
        return httpPort;
    }

    public int httpsPort() {
        return httpsPort;
    }

    /** Trust for the certificate that this run made, as a phone's owner would install it. */
    public SSLContext clientTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** The push registrations (device, token, platform) sent to /api/fcm/token, oldest first. */
    public List<Map<String, String>> pushRegistrations() {
        return pushRegistrations;
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!packet.getAddress().isLoopbackAddress() || !DISCOVERY_MESSAGE.equals(message.trim())) {
                    continue;
                }
                byte[] reply = ("{\"type\":\"DALRILIX Server\",\"name\":\"" + name
                        + "\",\"hostname\":\"" + hostname
                        + "\",\"ipAddress\":\"" + address + "\"}").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void routes(HttpServer server) {
        server.createContext("/status/", exchange -> send(exchange, 200, "text/plain", "ok"));

        server.createContext("/fapi/android/", post(exchange -> {
            Map<String, String> form = parseForm(read(exchange));
            String login = form.get("login");
            String password = accounts.get(login);
            if (password == null || !password.equals(form.get("password"))) {
                send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            String token = newToken(login);
            String deviceToken = UUID.randomUUID().toString();
            deviceTokens.put(deviceToken, login);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            send(exchange, 200, "application/json", "{\"value\":{\"token\":\"" + token
                    + "\",\"device_token\":\"" + deviceToken + "\",\"user\":\"" + login + "\"}}");
        }));

        server.createContext("/fapi/android_token/", post(exchange -> {
            String login = deviceTokens.get(String.valueOf(parseForm(read(exchange)).get("device_token")));
            if (login == null) {
                send(exchange, 401, "application/json", "{\"error\":\"unknown device\"}");
                return;
            }
            send(exchange, 200, "application/json", "{\"value\":{\"token\":\"" + newToken(login) + "\"}}");
        }));

        server.createContext("/api/fcm/token", post(exchange -> {
            Map<String, String> fields = new HashMap<>();
            Matcher m = JSON_FIELD.matcher(read(exchange));
            while (m.find()) fields.put(m.group(1), m.group(2));
            if (fields.get("device") == null || fields.get("token") == null) {
                send(exchange, 400, "application/json", "{\"error\":\"device and token needed\"}");
                return;
            }
            pushRegistrations.add(fields);
            send(exchange, 200, "application/json", "{\"ok\":true}");
        }));

        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String login = loginTokens.get(String.valueOf(parseForm(query == null ? "" : query).get("android_token")));
            if (!"/".equals(exchange.getRequestURI().getPath()) || login == null) {
                send(exchange, login == null ? 401 : 404, "text/plain", "unauthorized");
                return;
            }
            send(exchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><body><h1>" + name + "</h1><p>" + login + "</p></body></html>");
        });
    }

    private String newToken(String login) {
        String token = UUID.randomUUID().toString();
        loginTokens.put(token, login);
        return token;
    }

    private static HttpHandler post(HttpHandler handler) {
        return exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            handler.handle(exchange);
        };
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A certificate for localhost, made for this run with the JDK's keytool. */
    private static KeyStore makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("hub-tls").toFile();
        File file = new File(dir, "hub.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "hub", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, STORE_PASSWORD);
        }
        file.delete();
        dir.delete();
        return ks;
    }
}
