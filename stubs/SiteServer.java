// Stand-in for the app's web site, which can't be had here. It serves each file of a folder at its path,
// and answers /home/tool/checkUpdate from that folder: the version on the first line of update.txt, the
// message on the lines after it, and each file of the subfolder files/ with its URL on this server.
// Run: java stubs/SiteServer.java <folder> <port>; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class SiteServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("site at http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            byte[] body = null;
            if (path.equals("/home/tool/checkUpdate") && Files.isRegularFile(root.resolve("update.txt"))) {
                body = checkUpdate(root, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            send(exchange, body);
        });
        server.start();
        return server;
    }

    private static byte[] checkUpdate(Path root, String site) throws IOException {
        List<String> lines = Files.readAllLines(root.resolve("update.txt"), StandardCharsets.UTF_8);
        StringBuilder json = new StringBuilder("{\"version\":").append(Integer.parseInt(lines.get(0).trim()));
        json.append(",\"msg\":").append(quote(String.join("\n", lines.subList(1, lines.size()))));
        json.append(",\"files\":[");
        File[] files = root.resolve("files").toFile().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String url = site + "files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(name)).append(",\"url\":").append(quote(url)).append("}");
            }
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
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
}
