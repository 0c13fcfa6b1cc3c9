// Stand-in for the BrameNo API server, which cannot be had here: a small working server on the
// JDK's HTTP server, for tests and the example. It issues vouchers from the campaign codes that
// the SDK sends and commits them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BramenoApiServer {
    private static final List<String> PATHS = Arrays.asList("/deeplink/", "/instref/", "/adjust/", "/appsflyer/", "/kochava_client/");
    private static final List<String> ID_KEYS = Arrays.asList("andid", "gaid", "android_id", "gps_adid", "advertising_id");
    private static final Pattern CAMPAIGN = Pattern.compile("brameno_cmp_([0-9]+)");

    /** Each request seen: "path", the query's parameters and "body". */
    public final List<JSONObject> seen = new CopyOnWriteArrayList<JSONObject>();

    /** Voucher code to "pending" or "redeemed". */
    private final Map<String, String> vouchers = new ConcurrentHashMap<String, String>();
    private final HttpServer server;
    private final String auth;

    public BramenoApiServer(int port, String key, String secret) throws IOException {
        auth = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!PATHS.contains(ex.getRequestURI().getPath())) {
                status = 404;
                answer = "";
            } else if (!"POST".equals(ex.getRequestMethod()) || !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = "";
            } else {
                answer = answer(ex).toString();
            }
        } catch (JSONException e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange ex) throws IOException, JSONException {
        JSONObject request = new JSONObject().put("path", ex.getRequestURI().getPath());
        List<String> values = new ArrayList<String>();
        List<String> commits = new ArrayList<String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], "UTF-8");
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            request.put(k, v);
            values.add(v);
            if (k.equals("redeem") || k.equals("redeem[]"))
                commits.add(v);
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body = text;
        try {
            body = new JSONObject(text);
            collect(body, request, values);
        } catch (JSONException e) {
            values.add(text);
        }
        request.put("body", body);
        seen.add(request);

        JSONObject result = new JSONObject();
        if (!commits.isEmpty()) {
            for (String code : commits) {
                String state = vouchers.get(code);
                if ("pending".equals(state))
                    vouchers.put(code, "redeemed");
                result.put(code, state == null ? "unknown" : "pending".equals(state) ? "OK" : "used");
            }
            return new JSONObject().put("result", result);
        }
        boolean quick = request.has("quick_redeem");
        if (!quick && !request.has("begin"))
            return error("No redeem method given");

        JSONObject device = new JSONObject();
        String deviceId = "";
        for (String key : ID_KEYS)
            if (request.has(key)) {
                device.put(key, request.get(key));
                deviceId = deviceId.isEmpty() ? request.getString(key) : deviceId;
            }
        if (request.has("$userId"))
            device.put("$userId", request.get("$userId"));

        JSONObject issued = new JSONObject();
        boolean found = false;
        for (String value : values) {
            Matcher m = CAMPAIGN.matcher(value);
            while (m.find()) {
                found = true;
                String code = "BN" + m.group(1) + "-" + deviceId;
                if (vouchers.putIfAbsent(code, quick ? "redeemed" : "pending") == null)
                    issued.put(code, new JSONObject().put("campaign", m.group(1)));
            }
        }
        if (!found)
            return error("No BrameNo reference code found");
        return new JSONObject().put("result", result.put("app", new JSONObject().put("vouchers", issued)).put("device", device));
    }

    /** Copies id keys and "$userId" found at any depth of the body to the request, and every text value to values. */
    private static void collect(Object node, JSONObject request, List<String> values) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                if ((ID_KEYS.contains(key) || key.equals("$userId")) && !request.has(key))
                    request.put(key, o.get(key).toString());
                collect(o.get(key), request, values);
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++)
                collect(((JSONArray) node).get(i), request, values);
        } else {
            values.add(node.toString());
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }
}
