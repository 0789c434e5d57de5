/*
 * Stand-in for the shop's server (the web service behind HttpService/CiloryServices); a stand-in,
 * not the real shop: a small in-memory HTTP server (JDK HttpServer + gson) seeded from
 * catalogue.json. This file: start/stop, routing, cookie sessions, OTP outbox, helpers, pages,
 * pictures (one plain placeholder for every image path).
 */
package storefront;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves the shop's HTTP endpoints from one in-process server that listens only on the loopback
 * address. All customers, carts, orders, sessions and OTPs are held in memory and rebuilt from
 * catalogue.json on every start, so nothing survives stop() and no other machine can reach the
 * server. What a real shop would send to phones or mailboxes, such as OTPs and captchas, is read
 * back through outbox(), lastOtp() and lastCaptcha() instead. Orders move on only when
 * setOrderState() is called.
 */
public final class Storefront {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Random RND = new SecureRandom();
    static final String COOKIE = "sfsid";
    private static final Map<Integer, Storefront> RUNNING = new HashMap<>();

    interface Handler { Object handle(Req r) throws Exception; }

    /** A message "sent" by the shop (an SMS to a mobile or a mail to an e-mail address). */
    public static final class Message {
        public final String to, text, otp;
        Message(String to, String text, String otp) { this.to = to; this.text = text; this.otp = otp; }
        @Override public String toString() { return "to " + to + ": " + text; }
    }

    /** A registered customer with everything the shop keeps for them (seeded from catalogue.json "customers"). */
    public static final class Customer {
        public int id, wallet;
        public String firstname, lastname, email, mobile, password, fbid, gatewayCustomerId;
        public boolean subscribed;
        public Cart.Basket cart = new Cart.Basket();
        public List<Integer> wishlist = new ArrayList<>();
        public List<Cart.Address> addresses = new ArrayList<>();
        public List<Cart.Card> cards = new ArrayList<>();
        public List<Wallet.Txn> transactions = new ArrayList<>();
        public List<Wallet.Account> accounts = new ArrayList<>();
        public List<Wallet.Transfer> transfers = new ArrayList<>();
        public String fullname() { return (firstname + " " + (lastname == null ? "" : lastname)).trim(); }
        void setName(String name) {
            String[] p = name.trim().split("\\s+", 2);
            firstname = p[0];
            lastname = p.length > 1 ? p[1] : "";
        }
    }

    /** One cookie session: a guest cart, or a logged-in customer, and the pending steps of its flows. */
    static final class Session {
        final String id;
        Customer customer;
        Cart.Basket guestCart = new Cart.Basket();
        String captcha, pendingMobile, verifiedMobile, fbId, forgotId, forgotToken, newMobile, gatewayOrder;
        Accounts.Legacy migrate;
        int transferAccount, gatewayAmount;
        Session(String id) { this.id = id; }
        Cart.Basket basket() { return customer != null ? customer.cart : guestCart; }
    }

    /** One request with its parsed parameters and the reply settings a handler may change. */
    static final class Req {
        final String path, base;
        final Map<String, String> q, f;
        final JsonObject json;
        final Session s;
        int status = 200;
        String type = "application/json; charset=utf-8", location;

        Req(String path, String base, Map<String, String> q, Map<String, String> f, JsonObject json, Session s) {
            this.path = path; this.base = base; this.q = q; this.f = f; this.json = json; this.s = s;
        }
        Customer customer() { return s.customer; }
        String q(String k) { return q.get(k); }
        int qi(String k, int dflt) { return toInt(q.get(k), dflt); }
        String f(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
        int fi(String k) { return toInt(f.get(k), 0); }
        String js(String k) {
            JsonElement e = json == null ? null : json.get(k);
            return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
        }
        int ji(String k) {
            JsonElement e = json == null ? null : json.get(k);
            if (e == null || e.isJsonNull()) return 0;
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
            return toInt(e.getAsString(), 0);
        }
        boolean jb(String k) { return ji(k) == 1 || "true".equalsIgnoreCase(js(k)); }
        Object html(String body) { type = "text/html; charset=utf-8"; return body; }
        Object redirect(String to) { status = 302; location = to; return ""; }
        Object notFound(Object body) { status = 404; return body; }
    }

    public final int port;
    final JsonObject seed;
    final Map<String, String> config = new LinkedHashMap<>();
    final Catalog catalog;
    final Accounts accounts;
    final Cart cart;
    final Orders orders;
    final Wallet wallet;
    final List<Customer> customers = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Message> outbox = new ArrayList<>();
    private final Map<String, String> otps = new HashMap<>();
    private String lastCaptcha;
    private final HttpServer server;

    private Storefront(int port) throws IOException {
        this.port = port;
        seed = loadSeed();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("config").entrySet())
            config.put(e.getKey(), e.getValue().getAsString());
        catalog = new Catalog(this);
        accounts = new Accounts(this);
        cart = new Cart(this);
        orders = new Orders(this);
        wallet = new Wallet(this);
        route("GET /content/*", r -> page(r, r.path.substring("/content/".length())));
        route("GET /contact-us", r -> r.html(doc("Contact us", "<p>Call us on " + config.get("PS_SHOP_PHONE")
                + " or write to <a href='mailto:" + config.get("PS_SHOP_EMAIL") + "'>" + config.get("PS_SHOP_EMAIL") + "</a>.</p>")));
        route("GET /chat", r -> r.html(doc("Chat with us", "<p>Our team answers chats from 9am to 9pm. "
                + (r.customer() != null ? "Hello " + esc(r.customer().firstname) + "!" : "Please log in so we can find your orders.") + "</p>")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "storefront-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the stand-in on the loopback port, or returns the one already running there. */
    public static synchronized Storefront start(int port) throws IOException {
        Storefront s = RUNNING.get(port);
        if (s == null) {
            s = new Storefront(port);
            RUNNING.put(port, s);
        }
        return s;
    }

    public void stop() {
        synchronized (Storefront.class) { RUNNING.remove(port); }
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Storefront stand-in on http://127.0.0.1:" + port + " (OTPs are printed here as [outbox] lines)");
    }


    public String baseUrl() { return "http://127.0.0.1:" + port; }

    public synchronized List<Message> outbox() { return new ArrayList<>(outbox); }

    /** The last OTP sent to a mobile number or e-mail address, or null. */
    public synchronized String lastOtp(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (outbox.get(i).to.equalsIgnoreCase(to) && outbox.get(i).otp != null) return outbox.get(i).otp;
        return null;
    }

    /** The text of the last captcha served. */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    /** The customer whose mobile number or e-mail address this is, or null. */
    public synchronized Customer customer(String login) { return findCustomer(login); }

    public synchronized List<Orders.Order> orders(String login) {
        Customer c = findCustomer(login);
        return c == null ? Collections.emptyList() : orders.of(c);
    }

    public synchronized Orders.Order order(int id) { return orders.byId(id); }

    /** Moves an order on, as the shop's back office would ("Shipped", "Delivered", ...). */
    public synchronized void setOrderState(int id, String state) { orders.setState(orders.byId(id), state); }

    /** Stock of a product's combination (ipa), or of the product itself when ipa is 0. */
    public synchronized int stock(int productId, int ipa) { return catalog.stock(catalog.product(productId), ipa); }

    public synchronized Map<String, Map<String, String>> devices() { return new LinkedHashMap<>(accounts.devices); }


    void route(String key, Handler h) { routes.put(key, h); }

    Customer findCustomer(String login) {
        if (login == null) return null;
        for (Customer c : customers)
            if (login.trim().equals(c.mobile) || login.trim().equalsIgnoreCase(c.email)) return c;
        return null;
    }

    int cfg(String key) { return toInt(config.get(key), 0); }

    /**
     * Nothing is delivered: each message only goes into the in-memory outbox and to standard
     * output, where a real shop would send the SMS or e-mail to the customer.
     */
    synchronized void send(String to, String text, String otp) {
        Message m = new Message(to, text, otp);
        outbox.add(m);
        System.out.println("[outbox] " + m);
    }

    /** Sends a fresh random 4-digit OTP to a mobile number or e-mail address. */
    String sendOtp(String to, String purpose) {
        String otp = String.valueOf(1000 + RND.nextInt(9000));
        otps.put(to.toLowerCase(), otp);
        send(to, otp + " is your OTP " + purpose + ". Do not share it with anyone.", otp);
        return otp;
    }

    /** True when the OTP is the last one sent to this address; it is then used up. */
    boolean checkOtp(String to, String otp) {
        String key = to == null ? "" : to.trim().toLowerCase();
        if (otp == null || otp.trim().isEmpty() || !otp.trim().equals(otps.get(key))) return false;
        otps.remove(key);
        return true;
    }

    void newCaptcha(Session s, String text) { s.captcha = text; lastCaptcha = text; }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A GenericResponse without errors, plus the given keys. */
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("errors", new ArrayList<String>());
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> err(String message) {
        List<String> errors = new ArrayList<>();
        errors.add(message);
        return map("errors", errors, "hasError", true, "message", message);
    }

    static int toInt(String s, int dflt) {
        try { return s == null ? dflt : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static String token(int n) {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** Any picture the app asks for (categories, banners, size charts, products): one solid grey square. */
    private static Object picture(Req r) throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xB0B0B0));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.type = "image/png";
        return png.toByteArray();
    }

    private Object page(Req r, String slug) {
        JsonElement text = seed.getAsJsonObject("pages").get(slug);
        if (text == null) return r.notFound(r.html(doc("Page not found", "<p>No page " + esc(slug) + ".</p>")));
        String title = slug.replaceFirst("^[0-9]+-", "").replace('-', ' ');
        return r.html(doc(title, "<p>" + text.getAsString().replace("{days}", config.get("PS_ORDER_RETURN_NB_DAYS")) + "</p>"));
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : decode(pair.substring(i + 1));
            m.put(k, v);
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private JsonObject loadSeed() throws IOException {
        InputStream in = Storefront.class.getResourceAsStream("catalogue.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs", "storefront", "catalogue.json"));
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }


    private void exchange(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = contentType.contains("form-urlencoded") ? parseParams(text) : new LinkedHashMap<>();
            JsonObject json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
            Object out;
            Req r;
            String newSession = null;
            synchronized (this) {
                Session s = sessions.get(sessionId(ex.getRequestHeaders().get("Cookie")));
                if (s == null) {
                    s = new Session(token(24));
                    sessions.put(s.id, s);
                    newSession = s.id;
                }
                r = new Req(path, base, parseParams(ex.getRequestURI().getRawQuery()), form, json, s);
                Handler h = routes.get(method + " " + path);
                if (h == null) h = routes.get(method + " " + path.substring(0, path.lastIndexOf('/') + 1) + "*");
                if (h == null && method.equals("GET") && path.matches(".*\\.(jpe?g|png|gif|webp)")) h = Storefront::picture;
                out = h != null ? h.handle(r) : r.notFound(r.html(doc("Not found", "<p>" + esc(path) + "</p>")));
            }
            byte[] bytes = out instanceof byte[] ? (byte[]) out
                    : (out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            if (newSession != null) ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + newSession + "; Path=/; HttpOnly");
            ex.sendResponseHeaders(r.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] bytes = GSON.toJson(err("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    /** The app replays each stored Set-Cookie line as its own Cookie header: take our name=value from any of them. */
    private static String sessionId(List<String> headers) {
        if (headers == null) return null;
        for (String header : headers)
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith(COOKIE + "=")) return part.substring(COOKIE.length() + 1);
            }
        return null;
    }
}
