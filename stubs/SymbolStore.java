/*
 * Stand-in for the Embrace symbol store and for Sentry's ingestion (servers that can't be had here):
 * an HTTPS server on localhost, JDK classes only. Started by stubs/symbol-store.sh.
 * POST /v2/store/proguard and /v2/store/sourcemap (multipart fields app, token, id, file; header
 * X-EM-AID): keeps the file as DIR/<app>/<id>/<file name> and answers 200, or 403 for another token.
 * POST /api/<project>/envelope/: keeps the (gunzipped) body as DIR/sentry/<n>.envelope.
 * Usage: java SymbolStore.java PORT TOKEN DIR KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SymbolStore {
    private static final AtomicInteger envelopes = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        final String token = args[1];
        final Path dir = Paths.get(args[2]);
        final char[] password = args[4].toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[3]), password);
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/store/", exchange -> {
            final Map<String, byte[]> parts = new HashMap<>();
            final String name = parseMultipart(exchange, parts);
            final String app = new String(parts.get("app"), StandardCharsets.UTF_8);
            final boolean allowed = token.equals(new String(parts.get("token"), StandardCharsets.UTF_8))
                    && app.equals(exchange.getRequestHeaders().getFirst("X-EM-AID"));
            if (allowed) {
                final Path target = dir.resolve(app).resolve(new String(parts.get("id"), StandardCharsets.UTF_8));
                Files.createDirectories(target);
                Files.write(target.resolve(name), parts.get("file"));
            }
            System.out.printf("%s %s -> %d%n", exchange.getRequestMethod(), exchange.getRequestURI(), allowed ? 200 : 403);
            respond(exchange, allowed ? 200 : 403, "");
        });
        // Unlike Sentry, which refuses an envelope whose key does not match the project of its
        // DSN, this handler keeps every envelope under any project path and answers 200 whatever
        // auth the request carries.
        server.createContext("/api/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            Files.createDirectories(dir.resolve("sentry"));
            Files.write(dir.resolve("sentry").resolve(envelopes.incrementAndGet() + ".envelope"), body.readAllBytes());
            System.out.printf("%s %s -> 200%n", exchange.getRequestMethod(), exchange.getRequestURI());
            respond(exchange, 200, "{}");
        });
        server.start();
        System.out.printf("Symbol store on https://localhost:%s, keeping uploads in %s%n", args[0], dir);
    }

    /**
     * Reads a multipart/form-data body into its named parts and returns the file name of the "file" part.
     */
    private static String parseMultipart(HttpExchange exchange, Map<String, byte[]> parts) throws java.io.IOException {
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String fileName = null;
        for (String part : body.split(boundary)) {
            final int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            final String headers = part.substring(0, end);
            final String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            }
            parts.put(name, part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return fileName;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws java.io.IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
