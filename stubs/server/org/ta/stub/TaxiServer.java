/*
 * Replacement for the outside servers the app calls (the service directory, a taxi service's
 * client API and the map providers), for the tests and the start command. It keeps its state
 * in memory and answers on a loopback port; the app reaches it through the host setting
 * (system property "taxi.hosts", read by org.ta.easy.utils.net.ClientConfig).
 *
 * Each area adds its handlers in its own <Area>Commands class with a static
 * register(TaxiServer) method, listed in AREAS below:
 *   server.command("login", (q, body) -> json)    for .../get_taxi_light.php?command=login
 *   server.path("/maps/api/geocode/json", (q, body) -> json)   for any other path (prefix match)
 */
package org.ta.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class TaxiServer {

    /** The classes whose static register(TaxiServer) adds handlers. */
    private static final String[] AREAS = {
            "org.ta.stub.StartCommands",
            "org.ta.stub.MapCommands",
            "org.ta.stub.OrderCommands",
            "org.ta.stub.PaymentCommands",
            "org.ta.stub.MenuCommands",
            "org.ta.stub.PushCommands",
    };

    public static final String API_PATH = "/taxi/client_app/get_taxi_light.php";
    /** An answer starting with this is sent as the PNG image whose base64 text follows. */
    public static final String PNG = "data:image/png;base64,";
    private static final ThreadLocal<String> REQUEST_PATH = new ThreadLocal<>();

    /** Answers one request: the query parameters and the request body (or ""). */
    public interface Handler {
        String answer(Map<String, String> query, String body) throws Exception;
    }

    private final Map<String, Handler> mCommands = new ConcurrentHashMap<>();
    private final Map<String, Handler> mPaths = new TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
    /** Shared in-memory state of every area: customers, orders, cards..., by name. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public TaxiServer() {
        for (String area : AREAS) {
            try {
                Method register = Class.forName(area).getMethod("register", TaxiServer.class);
                register.invoke(null, this);
            } catch (ClassNotFoundException e) {
                // that area has no commands yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(area, e);
            }
        }
    }

    public void command(String name, Handler handler) {
        mCommands.put(name, handler);
    }

    public synchronized void path(String prefix, Handler handler) {
        mPaths.put(prefix, handler);
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the base URL. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return baseUrl();
    }

    /** The path of the request a handler is answering. */
    public static String requestPath() {
        return REQUEST_PATH.get();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** host:port of this server, as the directory hands it out as a service's ip. */
    public String authority() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            REQUEST_PATH.set(exchange.getRequestURI().getPath());
            if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                query.putAll(parse(body));
            }
            // some commands travel inside a JSON body ({"command": ..., "phone": ...})
            if (!query.containsKey("command") && body.startsWith("{")) {
                query.put("command", new org.json.JSONObject(body).optString("command"));
            }
            Handler handler = find(exchange.getRequestURI().getPath(), query);
            if (handler == null) {
                code = 404;
                answer = "{\"error\":\"unknown request\"}";
            } else {
                answer = handler.answer(query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = "{\"error\":\"" + e + "\"}";
        }
        boolean png = answer.startsWith(PNG);
        byte[] bytes = png ? Base64.getDecoder().decode(answer.substring(PNG.length())) : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" :
                answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Handler find(String path, Map<String, String> query) {
        if (path.equals(API_PATH)) {
            return mCommands.get(query.get("command"));
        }
        for (Map.Entry<String, Handler> entry : mPaths.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // a repeated key (point[]=..&point[]=..) keeps all its values, one a line
            map.merge(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8), (a, b) -> a + "\n" + b);
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the server alone: java org.ta.stub.TaxiServer [port] */
    public static void main(String[] args) throws IOException {
        TaxiServer server = new TaxiServer();
        System.out.println("taxi server at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
