package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.spi.ToolProvider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the probe-configuration server. HTTPS on localhost with the self-signed certificate
 * in stubs/localhost.p12 (password "changeit"), HTTP Basic credentials on every path. /probe answers
 * {"bootjar": "<jar URL>"}, and /probe.jar serves the started jar with Last-Modified, answering 304 to
 * an If-Modified-Since that is not older than the jar. At start it builds the started jar from
 * stubs/probe/StartedProbe.java into target/probe-jar/probe.jar.
 *
 * Usage: stub.ProbeServer port user password (port 0 takes a free one)
 */
public class ProbeServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final Path jar;
    private final String user;
    private final String password;

    public static void main(String[] args) throws Exception {
        ProbeServer probeServer = new ProbeServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Probe URL: " + probeServer.probeUrl());
    }

    public ProbeServer(int port, final String user, final String password) throws Exception {
        this.user = user;
        this.password = password;
        Path classes = Paths.get(ProbeServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path project = classes.getParent().getParent();
        jar = buildJar(project, classes);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(project.resolve("stubs/localhost.p12"))));
        BasicAuthenticator auth = new BasicAuthenticator("probe") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        };
        server.createContext("/probe", this::serveJson).setAuthenticator(auth);
        server.createContext("/probe.jar", this::serveJar).setAuthenticator(auth);
        server.start();
    }

    public String probeUrl() {
        return url("/probe");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The jar that /probe.jar serves. */
    public Path jar() {
        return jar;
    }

    private String url(String path) {
        return "https://" + user + ":" + password + "@localhost:" + port() + path;
    }

    private void serveJson(HttpExchange exchange) throws IOException {
        byte[] body = new JSONObject().put("bootjar", url("/probe.jar")).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, body);
    }

    private void serveJar(HttpExchange exchange) throws IOException {
        long modified = Files.getLastModifiedTime(jar).toMillis() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                .toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        send(exchange, Files.readAllBytes(jar));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Compiles the started jar against the launcher's classes, with StartedProbe as its Main-Class. */
    private static Path buildJar(Path project, Path launcherClasses) {
        Path out = project.resolve("target/probe-jar");
        Path jarFile = out.resolve("probe.jar");
        run("javac", "-cp", launcherClasses.toString(), "-d", out.resolve("classes").toString(),
                project.resolve("stubs/probe/StartedProbe.java").toString());
        run("jar", "--create", "--file", jarFile.toString(), "--main-class", "StartedProbe",
                "-C", out.resolve("classes").toString(), ".");
        return jarFile;
    }

    private static void run(String tool, String... args) {
        if (ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args) != 0) {
            throw new IllegalStateException(tool + " failed");
        }
    }
}
