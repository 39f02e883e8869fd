/*
 * Stand-in for the ThinkingData receiver (stubs/, see README): an HTTP server on 127.0.0.1 that
 * takes the SDK stand-in's batches. It answers 200 to a batch, plain or encrypted, keeps it and
 * prints each event (an encrypted body as it came), and 400 to any other body. It stores nothing
 * on disk and has no dashboard. On its own: main(port), then point serverUrl at the URL it prints.
 */
package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receiver {

    private final HttpServer server;
    /** Each plain event, tagged with its batch's app_id, and each encrypted body, in the order they came. */
    private final List<JSONObject> received = new ArrayList<>();

    /** Starts a receiver on the given port, 0 for a free one. */
    public static Receiver start(int port) throws IOException {
        return new Receiver(port);
    }

    private Receiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
    }

    public void stop() {
        server.stop(0);
    }

    /** Waits up to five seconds for at least n events or encrypted bodies, then returns all of them. */
    public synchronized List<JSONObject> await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < n && System.currentTimeMillis() < end) {
            wait(100);
        }
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        try {
            JSONObject batch = new JSONObject(body);
            JSONArray events = batch.optJSONArray("events");
            synchronized (this) {
                if (batch.has("payload") && batch.has("key")) {
                    System.out.println("receiver: encrypted " + body);
                    received.add(batch);
                    status = 200;
                } else if (events != null) {
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i).putOpt("app_id", batch.opt("app_id"));
                        System.out.println("receiver: " + event);
                        received.add(event);
                    }
                    status = 200;
                }
                notifyAll();
            }
        } catch (JSONException e) {
            // not JSON: refused below
        }
        if (status == 400) {
            System.out.println("receiver: refused " + body);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("receiver listening at " + start(Integer.parseInt(args[0])).url());
    }
}
