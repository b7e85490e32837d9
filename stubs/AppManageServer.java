// Stand-in for the app-manage service (outside code): serves the service list from a JSON apps file.
// Start: java stubs/AppManageServer.java <port> <apps file>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppManageServer {

    public static void main(String[] args) throws IOException {
        File apps = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        // the apps file is read anew for each request, and its last-modified time is the update time
        server.createContext("/app-manage/v1/marathon/selfapp", exchange -> answer(exchange, Files.readAllBytes(apps.toPath())));
        server.createContext("/app-manage/v1/marathon/selfapp/updatetime", exchange ->
                answer(exchange, ("{\"time\": " + apps.lastModified() / 1000 + "}").getBytes(StandardCharsets.UTF_8)));
        server.start();
        System.out.println("app-manage stand-in listening on port " + args[0] + ", serving " + apps);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
