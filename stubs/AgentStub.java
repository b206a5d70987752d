/*
 * Stand-in for a host's agent, the server that zr-agent commands; the agent itself is not rebuilt.
 * A POST on any path under /zr gets 200 and {"path": <the path>, "command": <the body as it came>}.
 * A command holding "delaySec": N is answered after N seconds, as a long agent operation would be.
 * Start: java stubs/AgentStub.java [port]   (listens on 127.0.0.1, port 7070 unless given)
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class AgentStub {

    private static final Pattern DELAY = Pattern.compile("\"delaySec\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/zr", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher delay = DELAY.matcher(command);
            if (delay.find()) {
                try {
                    Thread.sleep(Long.parseLong(delay.group(1)) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String reply = "{\"path\":\"" + exchange.getRequestURI().getRawPath() + "\",\"command\":" + command + "}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("agent stand-in listening on 127.0.0.1:" + port);
    }
}
