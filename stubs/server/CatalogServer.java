/*
 * Stand-in for the app's catalog server, for runs and tests on this machine: it serves the files
 * of one folder (stubs/repo by default) over HTTP on 127.0.0.1, as the real server serves
 * index.json, APKs, icons and desktop builds. The query string is ignored; a missing file, or a
 * path that leaves the folder, is answered with 404.
 *
 * Run by hand: java stubs/server/CatalogServer.java stubs/repo 8080
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CatalogServer {
    private final HttpServer http;

    /** Serves root on the given loopback port (0 picks a free one) until stop(). */
    public CatalogServer(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", x -> {
            Path f = base.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = f.startsWith(base) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CatalogServer s = new CatalogServer(Paths.get(args.length > 0 ? args[0] : "stubs/repo"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving on http://127.0.0.1:" + s.port() + "/");
    }
}
