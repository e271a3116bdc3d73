// Stand-in for the ad service at ads.example: not the real service, just enough of it for AdView
// to run whole. The app's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT). /s/l/ answers the next ad of the requested slot from an inventory file
// (one ad a line, tab-separated: slot, type, image_url, link_url, text; \n in the text is a line
// break); any other path is served from the file of that path under stubs/.
// Run: java stubs/AdServer.java [port] [inventory]   (defaults: 8089, stubs/ads.txt)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private static final Path ROOT = Path.of("stubs");
    private static final Map<String, List<String[]>> ADS = new HashMap<>();
    private static final Map<String, Integer> NEXT = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path inventory = args.length > 1 ? Path.of(args[1]) : ROOT.resolve("ads.txt");
        for (String line : Files.readAllLines(inventory, StandardCharsets.UTF_8)) {
            String[] ad = line.split("\t", 5);
            if (ad.length == 5) {
                ADS.computeIfAbsent(ad[0], k -> new ArrayList<>()).add(ad);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("ad service stand-in on 127.0.0.1:" + port + ", inventory " + inventory);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/s/l/")) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            System.out.printf("ad request: id=%s slot=%s uid=%s url=%s ip=%s%n", query.get("id"),
                    query.get("slot"), query.get("uid"), query.get("url"), query.get("ip"));
            List<String[]> ads = ADS.get(query.get("slot"));
            if (ads != null) {
                int next = NEXT.merge(query.get("slot"), 1, Integer::sum) - 1;
                String[] ad = ads.get(next % ads.size());
                body = String.format("{\"type\": %s, \"image_url\": \"%s\", \"link_url\": \"%s\", \"text\": \"%s\"}\n",
                        ad[1], ad[2], ad[3], escape(ad[4].replace("\\n", "\n"))).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            Path file = ROOT.resolve(path.substring(1)).normalize();
            if (file.startsWith(ROOT) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            System.out.println("file request: " + path + (body == null ? " (not found)" : ""));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
