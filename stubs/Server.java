/*
 * Stand-in for the two servers the radio needs and that can't be had here: the catalog page
 * https://catalog.example/live and the broadcaster's channel API
 * https://player-api.smotrim.ru/api/v1/channel/ID. It listens on this machine's port 443 over
 * HTTPS; stubs/run starts it, and the hosts file and trust store it makes point the app's JVM here.
 *
 * Usage: java stubs/Server.java STUBS_FOLDER KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[1])) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // The catalog page carries the catalog JSON HTML-escaped in its data-live-catalog attribute.
        server.createContext("/live", exchange -> {
            String json = Files.readString(folder.resolve("catalog.json"));
            send(exchange, 200, "text/html", "<!doctype html><html><body><main data-live-catalog=\""
                    + escape(json) + "\"></main></body></html>");
        });
        // The channel API answers auth code 0, the id and its streams, or 404 for an unknown id.
        server.createContext("/api/v1/channel/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/api/v1/channel/".length());
            Properties streams = new Properties();
            try (Reader reader = Files.newBufferedReader(folder.resolve("channels.properties"))) { streams.load(reader); }
            StringJoiner found = new StringJoiner(",", "{", "}");
            for (String name : streams.stringPropertyNames()) {
                if (name.startsWith(id + ".")) found.add("\"" + name.substring(id.length() + 1) + "\":\"" + streams.getProperty(name) + "\"");
            }
            if (found.length() == 2) send(exchange, 404, "application/json", "{\"auth\":{\"code\":0},\"error\":\"not found\"}");
            else send(exchange, 200, "application/json", "{\"auth\":{\"code\":0},\"data\":{\"id\":\"" + id + "\",\"streams\":" + found + "}}");
        });
        server.start();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
