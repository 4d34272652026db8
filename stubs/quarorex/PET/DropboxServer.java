/*
 * Stand-in for Dropbox's upload server, which can't be had here: a small HTTP server on this
 * machine. For each POST to /2/files/upload it stores the body at the path named in the request's
 * Dropbox-API-Arg header, under the folder it is given, and answers the file's metadata as the SDK
 * reads it. route() sends the SDK's https requests for Dropbox's hosts to it.
 */
package quarorex.PET;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {
    private static final String PORT = "dropbox.stand-in.port";
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]+)\"");
    private final File folder;
    private final HttpServer server;
    public final List<String> authorizations = new CopyOnWriteArrayList<>();

    private DropboxServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/upload", this::upload);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    /** Starts the server on a free local port, storing uploads under folder, and routes to it. */
    public static DropboxServer start(File folder) throws IOException {
        route();
        return new DropboxServer(folder);
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher path = PATH.matcher(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 400;
        String reply = "{\"error_summary\": \"no path\"}";
        if (path.find()) {
            String name = path.group(1);
            File target = new File(folder, name);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), body);
            status = 200;
            reply = String.format("{\"name\": \"%s\", \"id\": \"id:%08x\", \"client_modified\": \"2024-01-02T03:04:05Z\","
                            + " \"server_modified\": \"2024-01-02T03:04:05Z\", \"rev\": \"%016x\", \"size\": %d,"
                            + " \"path_lower\": \"%s\", \"path_display\": \"%s\"}",
                    target.getName(), name.hashCode(), System.nanoTime(), body.length, name.toLowerCase(), name);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Once per process: https requests for Dropbox's hosts go to the local server instead. */
    private static void route() {
        if (System.getProperty("dropbox.stand-in.routed") != null) return;
        System.setProperty("dropbox.stand-in.routed", "yes");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                if (!url.getHost().endsWith("dropboxapi.com"))
                    throw new IOException("no network here: " + url);
                return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
            }
        });
    }
}
