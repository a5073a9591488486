/*
 * Stand-in for NOAA's sounding server (https://rucsoundings.noaa.gov), which
 * computes soundings from weather models (Op40, GFS, ...) or serves radiosonde
 * observations, in GSD text format. Here the soundings are plain files in
 * DATA_DIR: a request for data_source=D and airport=A returns DATA_DIR/D_A.txt
 * (e.g. Op40_KBDU.txt, or Op40_40.0391,-105.2255.txt for a "lat,long" airport).
 *
 * Not part of the app's build. Run with the JDK alone (17+):
 *     java stubs/server/SoundingServer.java PORT DATA_DIR
 * PORT 0 picks a free port. Once listening, prints exactly one line to stdout:
 *     SoundingServer listening on 127.0.0.1:<port>
 * Requests are logged to stderr.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SoundingServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java SoundingServer.java PORT DATA_DIR");
            System.exit(2);
        }
        Path dataDir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        System.out.println("SoundingServer listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = null;
        if (exchange.getRequestMethod().equals("GET")
                && (path.equals("/get_soundings.cgi") || path.equals("/get_raobs.cgi"))) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String source = query.get("data_source");
            String airport = query.get("airport");
            if (isSafe(source) && isSafe(airport)) {
                Path candidate = dataDir.resolve(source + "_" + airport + ".txt").normalize();
                if (candidate.getParent().equals(dataDir) && Files.isRegularFile(candidate)) {
                    file = candidate;
                }
            }
        }
        byte[] body = file != null ? Files.readAllBytes(file)
                : "404 no such sounding\n".getBytes(StandardCharsets.UTF_8);
        int status = file != null ? 200 : 404;
        System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + (file != null ? " " + file.getFileName() : ""));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The app separates the first fields with ';' and the last ones with '&'.
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String field : rawQuery.split("[;&]")) {
            int eq = field.indexOf('=');
            if (eq <= 0) continue;
            try {
                result.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // malformed %-escape: ignore the field
            }
        }
        return result;
    }

    static boolean isSafe(String value) {
        return value != null && !value.isEmpty() && !value.contains("/") && !value.contains("\\")
                && !value.contains("..") && value.indexOf('\0') < 0;
    }
}
