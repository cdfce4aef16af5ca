/*
 * Stand-in for the publisher's login and payment server (YENMXBSHost.HOST), which can't be had
 * here. It runs on the JDK's own HTTP server, on this machine's loopback address, and computes
 * each answer from the posted form. It serves no page: the publisher's web login and checkout
 * pages are not rebuilt, so the returnUrl addresses it gives lead nowhere.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {

    /** The items on sale, with their price in USD. */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("gold_60", "0.99");
        PRICES.put("gold_300", "4.99");
        PRICES.put("gold_980", "14.99");
    }

    private final HttpServer server;
    private final Map<String, String> orderItems = new ConcurrentHashMap<>();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

    /** Starts the server on the given port of the loopback address; 0 takes a free one. */
    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give YENMXBSHost.HOST. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/taoner/odc/initVersion.do":
                    answer = initVersion(form).toString();
                    break;
                case "/taones/login/v3/first":
                    answer = login(form).toString();
                    break;
                case "/taoneg/iapGc/v5/init":
                    answer = order(form).toString();
                    break;
                case "/taoneg/iapGc/v5/notify":
                    answer = notify(form).toString();
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException e) {
            answer = "{\"code\":\"1009\",\"msg\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject initVersion(Map<String, String> form) throws JSONException {
        if (form.get("gc").isEmpty() || form.get("pck").isEmpty()) {
            return error("1001", "unknown game or package");
        }
        return answer("1000").put("tag", "1");
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        String gc = form.get("gc");
        if (gc.isEmpty()) {
            return error("1002", "unknown game");
        }
        String uid = form.get("uid");
        String token = form.get("token");
        if (uid.isEmpty() || token.isEmpty()) {
            return answer("1000").put("returnUrl", getAddress() + "web/login?gc=" + gc);
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject ggi = new JSONObject().put("uid", uid).put("t", now).put("scd", form.get("scd"))
                .put("ck", UUID.randomUUID().toString());
        JSONObject cci = new JSONObject().put("uid", uid).put("token", token).put("time", now);
        return answer("1000").put("ggi", ggi).put("cci", cci);
    }

    private JSONObject order(Map<String, String> form) throws JSONException {
        String item = form.get("icd");
        if (!PRICES.containsKey(item)) {
            return error("1003", "unknown item " + item);
        }
        String orderId = UUID.randomUUID().toString();
        orderItems.put(orderId, item);
        if ("web".equals(form.get("tag"))) {
            return answer("9").put("orderId", orderId).put("productId", item);
        }
        return answer("1000").put("returnUrl", getAddress() + "web/checkout?orderId=" + orderId);
    }

    private JSONObject notify(Map<String, String> form) throws JSONException {
        String orderId = new JSONObject(form.get("psdata")).optString("obfuscatedAccountId");
        String item = orderItems.get(orderId);
        if (item == null || form.get("sign").isEmpty() || !paidOrders.add(orderId)) {
            return error("1004", "unknown or already paid order " + orderId);
        }
        return answer("1").put("amount", PRICES.get(item));
    }

    private static JSONObject answer(String code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return answer(code).put("msg", msg);
    }

    /** Decodes a form body; a field that wasn't posted reads as "". */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
