/*
 * An HTTP server bound to an ephemeral loopback port reads its seed data once per start. It routes
 * every request through one synchronized handler that dispatches on the path. Login puts each
 * issued token into a map, and pedido checks that same map.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the delivery API server, which can't be had here: a small working server on this
 * machine's loopback (JDK HttpServer + Gson) that the start and the tests run in-process. It serves
 * its seed data (apistub/seed.json: users, categories, products and formas de pago) and does the
 * real work of each request with the JSON keys of the app's model classes: login checks the stored
 * users and hands out a new token, registering stores a user, the catalog is filtered by company
 * (and category), and a pedido is stored only with a known usuario.token and at least one item.
 */
public final class ApiStubServer {

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<JsonObject> pedidos = new ArrayList<>();

    private ApiStubServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts on a free loopback port.
     */
    public static ApiStubServer start() throws IOException {
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(
                ApiStubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ApiStubServer stub = new ApiStubServer(http, data);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    /**
     * The base URL for the app's API setting.
     */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The pedidos accepted so far, as posted.
     */
    public synchronized List<JsonObject> pedidos() {
        return new ArrayList<>(pedidos);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(ex.getRequestMethod())
                ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                : null;
        switch (path) {
            case "/login":
                send(ex, 200, login(body));
                break;
            case "/usuarios":
                send(ex, 200, register(body));
                break;
            case "/categorias":
                send(ex, 200, filter("categorias", query.get("empresa"), null, null));
                break;
            case "/productos":
                send(ex, 200, filter("productos", query.get("empresa"), "codigo_categoria", query.get("categoria")));
                break;
            case "/formas-pago":
                send(ex, 200, filter("formas_pago", query.get("empresa"), null, null));
                break;
            case "/pedidos":
                pedido(ex, body);
                break;
            default:
                send(ex, 404, result(false, "No encontrado: " + path));
        }
    }

    private JsonObject login(JsonObject body) {
        String username = text(body, "username");
        for (JsonElement e : data.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            boolean sameUser = username.equalsIgnoreCase(text(u, "usuario")) || username.equalsIgnoreCase(text(u, "email"));
            if (sameUser && text(u, "password").equals(text(body, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                JsonObject usuario = u.deepCopy();
                usuario.remove("password");
                JsonObject out = result(true, "Bienvenido");
                out.addProperty("token", token);
                out.add("usuario", usuario);
                return out;
            }
        }
        return result(false, "Usuario o contraseña incorrectos");
    }

    private JsonObject register(JsonObject body) {
        String nombre = text(body, "nombre");
        String email = text(body, "email");
        String password = text(body, "password");
        if (nombre.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return result(false, "Faltan datos: nombre, email y contraseña son obligatorios");
        }
        JsonArray usuarios = data.getAsJsonArray("usuarios");
        int maxCodigo = 0;
        for (JsonElement e : usuarios) {
            JsonObject u = e.getAsJsonObject();
            if (email.equalsIgnoreCase(text(u, "email"))) {
                return result(false, "El email ya está registrado");
            }
            maxCodigo = Math.max(maxCodigo, u.get("codigo").getAsInt());
        }
        JsonObject u = new JsonObject();
        u.addProperty("codigo", maxCodigo + 1);
        u.addProperty("nombre_completo", nombre);
        u.addProperty("usuario", email);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("codigo_empresa", 1);
        usuarios.add(u);
        return result(true, "Usuario registrado");
    }

    private JsonArray filter(String list, String empresa, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            boolean sameEmpresa = empresa == null || o.get("codigo_empresa").getAsString().equals(empresa);
            boolean sameKey = value == null || o.get(key).getAsString().equals(value);
            if (sameEmpresa && sameKey) out.add(o);
        }
        return out;
    }

    private void pedido(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject usuario = body.has("usuario") && body.get("usuario").isJsonObject() ? body.getAsJsonObject("usuario") : null;
        if (usuario == null || !tokens.containsKey(text(usuario, "token"))) {
            send(ex, 401, result(false, "Token inválido"));
            return;
        }
        if (!body.has("items") || !body.get("items").isJsonArray() || body.getAsJsonArray("items").size() == 0) {
            send(ex, 400, result(false, "El pedido no tiene items"));
            return;
        }
        pedidos.add(body);
        send(ex, 200, result(true, "Pedido #" + pedidos.size() + " recibido"));
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    private static String text(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
