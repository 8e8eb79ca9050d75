package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in of the shop server, for tests and local runs.
 * API on 127.0.0.1:9394, images (stubs/upload/...) on 127.0.0.1:80; data from stubs/shop-data.json,
 * customers, orders and tokens in memory.
 */
public class ShopServer {

    private static final int API_PORT = 9394;
    private static final int IMAGE_PORT = 80;
    private static final int PAGE_SIZE = 10;
    private static final long EXPIRES_IN = 3600;

    private static boolean started;
    // shops by user id: appPassword, userInfo, ads, genres, products, delivery, aboutUs, customers
    private static JsonObject shops;
    private static final JsonArray orders = new JsonArray();
    private static final JsonArray feedbacks = new JsonArray();
    private static final Map<String, Long> tokens = new HashMap<String, Long>();
    private static int nextCustomerId = 3001;
    private static int nextOrderId = 1001;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Shop stand-in: API on http://127.0.0.1:" + API_PORT + "/, images on http://127.0.0.1/upload/");
    }

    /** Starts both listeners once; a port already bound (another class loader's copy) counts as running. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(new File("stubs/shop-data.json").toPath(), StandardCharsets.UTF_8)) {
            shops = new JsonParser().parse(reader).getAsJsonObject();
        }
        try {
            HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
            api.createContext("/token", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    token(ex);
                }
            });
            api.createContext("/api/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    api(ex);
                }
            });
            api.start();
        } catch (BindException e) {
            // already running
        }
        try {
            HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", IMAGE_PORT), 0);
            images.createContext("/upload/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    image(ex);
                }
            });
            images.start();
        } catch (BindException e) {
            // already running
        }
        started = true;
    }

    // POST token: password grant with the shop's user code and app password (Base64)
    private static synchronized void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(body(ex));
        String userCode = fromBase64(form.get("username"));
        String password = fromBase64(form.get("password"));
        for (Map.Entry<String, JsonElement> e : shops.entrySet()) {
            JsonObject shop = e.getValue().getAsJsonObject();
            if ("password".equals(form.get("grant_type"))
                    && userCode.equals(str(shop.getAsJsonObject("userInfo"), "userCode"))
                    && password.equals(str(shop, "appPassword"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000);
                JsonObject reply = new JsonObject();
                reply.addProperty("access_token", token);
                reply.addProperty("token_type", "bearer");
                reply.addProperty("expires_in", EXPIRES_IN);
                send(ex, 200, reply);
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_grant");
        send(ex, 400, error);
    }

    private static synchronized void api(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_token");
            send(ex, 401, error);
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = post ? body(ex) : "";
        Map<String, String> q = params(post ? body : ex.getRequestURI().getRawQuery());
        JsonObject shop = shops.getAsJsonObject(fromBase64(q.get("user_id")));
        switch ((post ? "POST " : "GET ") + path) {
            case "GET UserInfo":
                send(ex, 200, shop.get("userInfo"));
                break;
            case "GET Ad/All":
                send(ex, 200, shop.get("ads"));
                break;
            case "GET Product/All":
                send(ex, 200, page(shop.getAsJsonArray("products"), q.get("pageNum")));
                break;
            case "GET Product/Search": {
                String search = fromBase64(q.get("search")).toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                for (JsonElement p : shop.getAsJsonArray("products")) {
                    if (str(p.getAsJsonObject(), "title").toLowerCase(Locale.ROOT).contains(search)) {
                        found.add(p);
                    }
                }
                send(ex, 200, found);
                break;
            }
            case "GET Product/Genre":
                send(ex, 200, shop.get("genres"));
                break;
            case "GET Product/GenreProduct": {
                String genre = fromBase64(q.get("genre"));
                JsonArray found = new JsonArray();
                for (JsonElement p : shop.getAsJsonArray("products")) {
                    if (str(p.getAsJsonObject(), "genre").equals(genre)) {
                        found.add(p);
                    }
                }
                send(ex, 200, page(found, q.get("pageNum")));
                break;
            }
            case "GET AboutUs":
                send(ex, 200, shop.get("aboutUs"));
                break;
            case "GET Delivery":
                send(ex, 200, shop.get("delivery"));
                break;
            case "GET Order/Summary": {
                String userId = fromBase64(q.get("user_id"));
                String customerId = fromBase64(q.get("customer_id"));
                JsonArray found = new JsonArray();
                for (int i = orders.size() - 1; i >= 0; i--) {
                    JsonObject o = orders.get(i).getAsJsonObject();
                    if (str(o, "user_id").equals(userId) && str(o, "customer_id").equals(customerId)) {
                        found.add(o);
                    }
                }
                send(ex, 200, found);
                break;
            }
            case "POST Customer/Create": {
                String email = q.get("customerEmail");
                String result = "SUCCESS";
                if (shop == null || email == null || email.isEmpty() || str(q, "customerPassword").isEmpty()) {
                    result = "FAILED";
                } else if (customer(shop, email) != null) {
                    result = "USERNAME_EXIST";
                } else {
                    JsonObject c = new JsonObject();
                    c.addProperty("customer_id", String.valueOf(nextCustomerId++));
                    c.addProperty("customerEmail", email);
                    c.addProperty("customerPassword", q.get("customerPassword"));
                    c.addProperty("status", "E");
                    shop.getAsJsonArray("customers").add(c);
                }
                sendResult(ex, result);
                break;
            }
            case "POST Customer/Login": {
                JsonObject c = shop == null ? null : customer(shop, q.get("customerEmail"));
                JsonObject reply = new JsonObject();
                if (c == null) {
                    reply.addProperty("customerEmail", toBase64("USERNAME_INVALID"));
                    reply.addProperty("status", "");
                } else if (!str(c, "customerPassword").equals(q.get("customerPassword"))) {
                    reply.addProperty("customerEmail", toBase64("PASSWORD_INVALID"));
                    reply.addProperty("status", "");
                } else {
                    for (String key : new String[]{"customerEmail", "status", "customer_id", "customerPassword"}) {
                        reply.addProperty(key, toBase64(str(c, key)));
                    }
                }
                send(ex, 200, reply);
                break;
            }
            case "POST Customer/Password": {
                // all plain; the customer is found by id and email in any shop
                JsonObject c = null;
                for (Map.Entry<String, JsonElement> e : shops.entrySet()) {
                    JsonObject found = customer(e.getValue().getAsJsonObject(), q.get("customerEmail"));
                    if (found != null && str(found, "customer_id").equals(q.get("customer_id"))) {
                        c = found;
                    }
                }
                JsonObject reply = new JsonObject();
                if (c == null || !str(c, "customerPassword").equals(q.get("customerPassword"))) {
                    reply.addProperty("customerEmail", toBase64("PASSWORD_INVALID"));
                    reply.addProperty("customerPassword", "");
                } else {
                    c.addProperty("customerPassword", q.get("customerNewPassword"));
                    reply.addProperty("customerEmail", toBase64(str(c, "customerEmail")));
                    reply.addProperty("customerPassword", toBase64(str(c, "customerPassword")));
                }
                send(ex, 200, reply);
                break;
            }
            case "POST Customer/Forgot": {
                String result = "USERNAME_INVALID";
                for (Map.Entry<String, JsonElement> e : shops.entrySet()) {
                    if (customer(e.getValue().getAsJsonObject(), q.get("customerEmail")) != null) {
                        result = "SUCCESS";
                    }
                }
                sendResult(ex, result);
                break;
            }
            case "POST Order/Create": {
                JsonObject order = new JsonParser().parse(body).getAsJsonObject();
                for (String key : new String[]{"userCode", "user_id", "customer_id", "customerEmail", "buyerName",
                        "buyerMobile", "isPickup", "amount", "deliveryFee", "recipientName", "recipientMobile",
                        "recipientAddr", "recipientPostal", "message"}) {
                    order.addProperty(key, str(order, key));
                }
                if (!order.has("orders")) {
                    order.add("orders", new JsonArray());
                }
                for (JsonElement line : order.getAsJsonArray("orders")) {
                    for (String key : new String[]{"product_id", "productTitle", "price", "qty", "attrVal1",
                            "attrVal2", "attrVal3", "user_id", "imgPath", "imgUrl"}) {
                        line.getAsJsonObject().addProperty(key, str(line.getAsJsonObject(), key));
                    }
                }
                // the app sends amount = goods + fee (a locale may write a decimal comma); keep the goods part
                double amount = number(str(order, "amount")) - number(str(order, "deliveryFee"));
                order.addProperty("amount", String.format(Locale.ROOT, "%.2f", amount));
                order.addProperty("order_id", String.valueOf(nextOrderId++));
                order.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
                order.addProperty("status", "P");
                orders.add(order);
                JsonObject reply = new JsonObject();
                reply.addProperty("order_id", toBase64(str(order, "order_id")));
                reply.addProperty("date", toBase64(str(order, "date")));
                send(ex, 200, reply);
                break;
            }
            case "POST Feedback/Create": {
                String result = "FAILED";
                if (shop != null && !str(q, "content").isEmpty()) {
                    JsonObject f = new JsonObject();
                    for (String key : new String[]{"customer_id", "customerEmail", "content"}) {
                        f.addProperty(key, str(q, key));
                    }
                    f.addProperty("user_id", fromBase64(q.get("user_id")));
                    feedbacks.add(f);
                    result = "SUCCESS";
                }
                sendResult(ex, result);
                break;
            }
            default:
                send(ex, 404, new JsonObject());
        }
    }

    // GET upload/<user id>/...: the placeholder images
    private static void image(HttpExchange ex) throws IOException {
        File file = new File("stubs" + ex.getRequestURI().getPath());
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, file.length());
        OutputStream out = ex.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    private static JsonObject page(JsonArray products, String pageNum) {
        int page = Integer.parseInt(pageNum);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, products.size()); i++) {
            list.add(products.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("pageCount", String.valueOf((products.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        result.add("products", list);
        return result;
    }

    private static JsonObject customer(JsonObject shop, String email) {
        for (JsonElement c : shop.getAsJsonArray("customers")) {
            if (str(c.getAsJsonObject(), "customerEmail").equalsIgnoreCase(email)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String str(Map<String, String> m, String key) {
        return m.get(key) == null ? "" : m.get(key);
    }

    private static double number(String s) {
        return s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
    }

    // query or form: a=b&c=d, percent-decoded ('+' becomes a space)
    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s != null) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    // Base64 as the app sends it: a space stands for '+', newlines and padding may be missing
    private static String fromBase64(String s) {
        if (s == null) {
            return "";
        }
        s = s.replace(' ', '+').replaceAll("[^A-Za-z0-9+/]", "");
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String toBase64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendResult(HttpExchange ex, String result) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", toBase64(result));
        send(ex, 200, reply);
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
