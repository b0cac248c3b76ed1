// Stand-in for the app's `send-push` edge function (POST <SB_URL>/functions/v1/send-push), a server that
// can't be had here. It takes `register` calls, keeps each user's latest token, and answers in JSON.
// Run on its own: java -cp <class path> sendpush.SendPushServer [port]
package sendpush;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SendPushServer {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SendPushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/functions/v1/send-push", this::handle);
        server.start();
    }

    /** The base URL to give the app as its SB_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The token registered for each user id. */
    public Map<String, String> tokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer = "{\"success\":true}";
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = body.optString("userId");
            String token = body.optString("fcmToken");
            if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("apikey") == null) {
                code = 401;
                answer = "{\"error\":\"unauthorized\"}";
            } else if (!"register".equals(body.optString("action")) || userId.isEmpty() || token.isEmpty()) {
                code = 400;
                answer = "{\"error\":\"expected action register with userId and fcmToken\"}";
            } else {
                tokens.put(userId, token);
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"error\":\"invalid JSON\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        SendPushServer server = new SendPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 54321);
        System.out.println("send-push stand-in at " + server.url() + "/functions/v1/send-push");
    }
}
