/*
 * Stand-in for the shop's server, orders part (a stand-in, not the real shop): placing orders,
 * order list and details, cancellation with refunds, return requests, delivery probability,
 * the products of past orders to review, and a tracking page for shipments and return pickups.
 */
package storefront;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static storefront.Storefront.err;
import static storefront.Storefront.map;
import static storefront.Storefront.ok;

/**
 * Keeps orders in memory and registers routes on the Storefront to list a customer's orders ten
 * per page (newest first), show one order with the seeded return reasons, cancel it, request a
 * return, estimate delivery probability, list ordered products to review with the customer's
 * rating, and serve a plain tracking page. Orders are created by place, which copies the totals
 * and address, takes stock, counts sales, debits any wallet share and empties the basket. The
 * constructor also replays the seeded orders through place, dated back and moved to their seeded
 * state, so the Storefront's seed, customers, catalog and cart must already be set up. Every route
 * except the tracking page works only on orders whose customer matches the request's customer.
 * Cancelling puts the stock back and credits the wallet as far as the payment method and the
 * chosen refund option allow. A return request only records quantities per row, capped by what
 * earlier returns left, and changes neither stock nor wallet.
 */
public final class Orders {
    public static final class Row { public int id, productId, ipa, image, qty, returned, unitPrice; public String name, link; }

    public static final class Return {
        public int id, reason;
        public String state = "Return requested", details, refundOption;
        public final Map<Integer, Integer> rows = new LinkedHashMap<>();
    }

    public static final class Order {
        public int id, customerId, products, discounts, wrapping, shipping, codFee, walletPaid, totalPaid;
        public String state, payment, method, paymentRef, refund, giftMessage;
        public boolean gift;
        public LocalDateTime placed, shipped, delivered, modified;
        public Cart.Address address;
        public final List<Row> rows = new ArrayList<>();
        public final List<Return> returns = new ArrayList<>();
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH),
            STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private final Storefront sf;
    private final List<Order> all = new ArrayList<>();
    private int nextOrder = 1001, nextRow = 1, nextReturn = 1;

    Orders(Storefront sf) {
        this.sf = sf;
        sf.route("GET /app/w/orders", r -> {
            List<Object> page = new ArrayList<>();
            List<Order> mine = r.customer() == null ? new ArrayList<>() : of(r.customer());
            int p = r.qi("p", 1);
            for (int i = (p - 1) * 10; i >= 0 && i < mine.size() && i < p * 10; i++) page.add(json(r, mine.get(i)));
            return map("orders", page);
        });
        sf.route("GET /app/w/order-details", r -> {
            Order o = own(r, r.qi("id_order", 0));
            if (o == null) return r.notFound(err("Order not found"));
            List<Object> reasons = new ArrayList<>();
            for (JsonElement e : sf.seed.getAsJsonArray("returnReasons")) reasons.add(map("id", reasons.size() + 1, "value", e.getAsString()));
            return map("order", json(r, o), "reasons", reasons);
        });
        sf.route("POST /app/w/cancel-order", this::cancel);
        sf.route("POST /app/w/request-order-return", this::requestReturn);
        sf.route("GET /app/w/order-dp", r -> {
            Order o = own(r, r.qi("id", 0));
            if (o == null) return map("dp", 0f);
            Catalog.Pincode pin = sf.catalog.pincodes.get(o.address.postcode);
            float dp = ("cod".equals(o.method) ? 0.8f : 0.95f) - 0.05f * Math.max(0, (pin == null ? 7 : pin.days) - 2);
            return map("dp", Math.round(dp * 100) / 100f);
        });
        sf.route("GET /app/w/order-reviews", this::toReview);
        sf.route("GET /track", r -> {
            Order o = byId(r.qi("order", 0));
            Return ret = null;
            if (o != null) for (Return x : o.returns) if (x.id == r.qi("return", 0)) ret = x;
            if (ret != null) return r.html(Storefront.doc("Return #" + ret.id + " of order #" + o.id, "<p>" + ret.state + "</p>"));
            return o == null ? r.notFound(r.html(Storefront.doc("Not found", ""))) : r.html(Storefront.doc("Order #" + o.id,
                    "<p>" + o.state + (o.shipped != null ? ", shipped on " + o.shipped.format(DAY) : "") + "</p>"));
        });
        for (JsonElement e : sf.seed.getAsJsonArray("orders")) seedOrder(e.getAsJsonObject());
    }

    /** Seeded orders are placed like any other, back in time, then moved to their state. */
    private void seedOrder(JsonObject o) {
        Storefront.Customer c = null;
        for (Storefront.Customer k : sf.customers) if (k.id == o.get("customer").getAsInt()) c = k;
        Cart.Basket b = new Cart.Basket();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            Cart.Line l = new Cart.Line();
            l.productId = e.getAsJsonArray().get(0).getAsInt();
            List<Integer> attrs = new ArrayList<>();
            for (JsonElement a : e.getAsJsonArray().get(1).getAsJsonArray()) attrs.add(a.getAsInt());
            for (Catalog.Combo k : sf.catalog.product(l.productId).combos) if (k.attrs.equals(attrs)) l.ipa = k.id;
            l.qty = e.getAsJsonArray().get(2).getAsInt();
            b.lines.add(l);
        }
        String method = o.get("payment").getAsString();
        LocalDateTime when = LocalDateTime.now().minusDays(o.get("daysAgo").getAsInt());
        Order order = place(c, b, c.addresses.get(0), sf.cart.totals(null, b), method, "cod".equals(method) ? sf.cfg("COD_FEE") : 0, "seed", when);
        String state = o.get("state").getAsString();
        if (!state.equals(order.state)) {
            order.shipped = when.plusDays(1);
            if (state.equals("Delivered")) order.delivered = when.plusDays(3);
            order.state = state;
            order.modified = order.delivered != null ? order.delivered : order.shipped;
        }
    }

    List<Order> of(Storefront.Customer c) {
        List<Order> mine = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).customerId == c.id) mine.add(all.get(i));
        return mine;
    }

    Order byId(int id) {
        for (Order o : all) if (o.id == id) return o;
        return null;
    }

    private Order own(Storefront.Req r, int id) {
        Order o = byId(id);
        return o != null && r.customer() != null && o.customerId == r.customer().id ? o : null;
    }

    Order place(Storefront.Customer c, Cart.Basket b, Cart.Address a, Cart.Totals t, String method, int codFee, String ref, LocalDateTime when) {
        Order o = new Order();
        o.id = nextOrder++;
        o.customerId = c.id;
        o.method = method;
        o.paymentRef = ref;
        o.payment = "cod".equals(method) ? "Cash on delivery (COD)" : "wallet".equals(method) ? "Wallet" : "Razorpay (online payment)";
        o.state = "cod".equals(method) ? "Processing" : "Payment accepted";
        o.products = t.products;
        o.discounts = t.discounts;
        o.wrapping = t.wrapping;
        o.codFee = codFee;
        o.shipping = t.shipping + codFee;
        o.walletPaid = t.wallet;
        o.totalPaid = t.products - t.discounts + t.wrapping + t.shipping + codFee;
        o.gift = b.gift;
        o.giftMessage = b.giftMessage;
        o.address = Storefront.GSON.fromJson(Storefront.GSON.toJson(a), Cart.Address.class);
        o.placed = o.modified = when;
        for (Cart.Line l : b.lines) {
            Catalog.Product p = sf.catalog.product(l.productId);
            Row row = new Row();
            row.id = nextRow++;
            row.productId = p.id;
            row.ipa = l.ipa;
            row.image = sf.catalog.imageOf(p, l.ipa);
            row.qty = l.qty;
            row.unitPrice = p.price;
            row.name = p.name + (l.ipa == 0 ? "" : " (" + sf.catalog.attrs(p, l.ipa) + ")");
            row.link = p.link;
            o.rows.add(row);
            sf.catalog.addStock(p, l.ipa, -l.qty);
            p.sales += l.qty;
        }
        if (t.wallet > 0) sf.wallet.add(c, -t.wallet, "Paid for order #" + o.id);
        b.lines.clear();
        b.gift = false;
        b.giftMessage = null;
        b.voucher = null;
        all.add(o);
        return o;
    }

    void setState(Order o, String state) {
        LocalDateTime now = LocalDateTime.now();
        if (("Shipped".equals(state) || "Delivered".equals(state)) && o.shipped == null) o.shipped = now;
        if ("Delivered".equals(state)) o.delivered = now;
        o.state = state;
        o.modified = now;
    }

    private boolean cancelable(Order o) { return o.state.equals("Processing") || o.state.equals("Payment accepted"); }

    private boolean returnable(Order o) {
        return "Delivered".equals(o.state) && !LocalDateTime.now().isAfter(o.delivered.plusDays(sf.cfg("PS_ORDER_RETURN_NB_DAYS")));
    }

    private boolean walletOnly(Order o) { return !"razorpay".equals(o.method) || o.walletPaid > 0; }

    private int remaining(Order o, Row row) {
        int left = row.qty - row.returned;
        for (Return ret : o.returns) left -= ret.rows.getOrDefault(row.id, 0);
        return left;
    }

    private static String day(LocalDateTime t) { return t == null ? null : t.format(DAY); }

    private Map<String, Object> json(Storefront.Req r, Order o) {
        List<Object> rows = new ArrayList<>(), returns = new ArrayList<>();
        List<Integer> images = new ArrayList<>();
        int count = 0;
        for (Row row : o.rows) {
            String pickup = null;
            for (Return ret : o.returns) if (ret.rows.containsKey(row.id)) pickup = r.base + "/track?order=" + o.id + "&return=" + ret.id;
            rows.add(map("id", row.id, "product_id", row.productId, "product_attribute_id", row.ipa, "id_product_image", row.image,
                    "product_name", row.name, "link_rewrite", row.link, "product_quantity", row.qty, "product_quantity_return", row.returned,
                    "returnable", sf.catalog.returnable(sf.catalog.product(row.productId)) && remaining(o, row) > 0,
                    "unit_price_tax_incl", row.unitPrice, "total_price_tax_incl", row.unitPrice * row.qty, "pickupTrackingUrl", pickup));
            images.add(row.image);
            count += row.qty;
        }
        for (Return ret : o.returns) {
            List<Object> details = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : ret.rows.entrySet()) details.add(map("id_order_detail", e.getKey(), "product_quantity", e.getValue()));
            returns.add(map("id_order_return", String.valueOf(ret.id), "state_name", ret.state, "return_details", details));
        }
        String color = o.state.equals("Cancelled") ? "#e53935" : o.state.equals("Delivered") ? "#2e7d32"
                : o.state.equals("Shipped") ? "#1e88e5" : "#fb8c00";
        return map("id_order", o.id, "date", day(o.placed), "date_add", o.placed.format(STAMP), "order_state", o.state, "color", color,
                "payment", o.payment, "wallet_payment", o.walletPaid > 0 || "wallet".equals(o.method), "cancelable", cancelable(o),
                "returnable", returnable(o), "returnCloseDate", o.delivered == null ? null : day(o.delivered.plusDays(sf.cfg("PS_ORDER_RETURN_NB_DAYS"))),
                "shipped_on", day(o.shipped), "delivered_on", day(o.delivered), "modified_on", day(o.modified),
                "nb_products", count, "product_images", images, "total_products_wt", o.products, "total_discounts", o.discounts,
                "total_wrapping", o.wrapping, "total_shipping", o.shipping, "total_paid", o.totalPaid,
                "trackingUrl", o.shipped == null ? null : r.base + "/track?order=" + o.id,
                "deliveryAddress", Cart.json(o.address), "order_returns", returns, "orderRows", rows);
    }

    /** Cash on delivery: only a wallet part comes back; online payments go back to the wallet or to the source. */
    private Object cancel(Storefront.Req r) {
        Order o = own(r, r.fi("id_order"));
        if (o == null) return err("Order not found");
        if (!cancelable(o)) return err("This order can no longer be cancelled");
        String option = r.f("return_option");
        int toWallet;
        if (!"razorpay".equals(o.method)) toWallet = "wallet".equals(o.method) ? o.totalPaid : o.walletPaid;
        else if ("wallet".equals(option)) toWallet = o.totalPaid;
        else if ("source".equals(option) && o.walletPaid == 0) toWallet = 0;
        else return err(o.walletPaid > 0 ? "This order can only be refunded to your wallet" : "Please select a refund option");
        o.refund = "razorpay".equals(o.method) ? option : toWallet > 0 ? "wallet" : "none";
        if (toWallet > 0) sf.wallet.add(r.customer(), toWallet, "Refund for cancelled order #" + o.id);
        for (Row row : o.rows) sf.catalog.addStock(sf.catalog.product(row.productId), row.ipa, row.qty);
        setState(o, "Cancelled");
        return ok();
    }

    private Object requestReturn(Storefront.Req r) {
        Order o = own(r, r.ji("id_order"));
        if (o == null) return err("Order not found");
        if (!returnable(o)) return err("This order can no longer be returned");
        int reasons = sf.seed.getAsJsonArray("returnReasons").size();
        if (r.ji("reason") < 1 || r.ji("reason") > reasons) return err("Please select a reason for your return");
        if (r.js("details").isEmpty()) return err("Please provide details about your return");
        String option = r.js("refund_option");
        if (!option.equals("wallet") && !option.equals("source")) return err("Please select a refund option");
        if (option.equals("source") && walletOnly(o)) return err("This order can only be refunded to your wallet");
        Return ret = new Return();
        for (JsonElement e : r.json.has("rows") ? r.json.getAsJsonArray("rows") : new com.google.gson.JsonArray()) {
            JsonObject j = e.getAsJsonObject();
            Row row = null;
            for (Row x : o.rows) if (x.id == j.get("id").getAsInt()) row = x;
            if (row == null) return err("This item is not in the order");
            int qty = j.has("qty_return") ? j.get("qty_return").getAsInt() : 0;
            if (!sf.catalog.returnable(sf.catalog.product(row.productId))) return err(row.name + " cannot be returned");
            if (qty < 1 || qty > remaining(o, row)) return err("You can return at most " + remaining(o, row) + " of " + row.name);
            ret.rows.merge(row.id, qty, Integer::sum);
        }
        if (ret.rows.isEmpty()) return err("Please select an item to return");
        ret.id = nextReturn++;
        ret.reason = r.ji("reason");
        ret.details = r.js("details");
        ret.refundOption = option;
        o.returns.add(ret);
        return ok();
    }

    /** The products of the customer's orders (newest first, cancelled ones left out) with the rating given. */
    private Object toReview(Storefront.Req r) {
        List<Object> page = new ArrayList<>();
        if (r.customer() != null) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (Order o : of(r.customer())) if (!o.state.equals("Cancelled")) for (Row row : o.rows) ids.add(row.productId);
            List<Integer> list = new ArrayList<>(ids);
            int p = r.qi("p", 1);
            for (int i = (p - 1) * 10; i >= 0 && i < list.size() && i < p * 10; i++) {
                Catalog.Product pr = sf.catalog.product(list.get(i));
                Catalog.Review v = sf.catalog.review(pr.id, r.customer());
                page.add(map("name", pr.name, "product_id", pr.id, "id_image", pr.images.get(0), "link_rewrite", pr.link,
                        "url", r.base + "/" + pr.id + "-" + pr.link + ".html", "rating", v == null ? 0 : v.rating));
            }
        }
        return map("orderReviews", page);
    }
}
