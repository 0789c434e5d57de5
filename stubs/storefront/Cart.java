/*
 * Stand-in for the shop's server, cart and checkout part (a stand-in, not the real shop): the bag
 * and its totals, gift wrap, delivery address, vouchers, wishlist, addresses, payment options,
 * saved cards, and the payment pages (check-free, gateway result, cash on delivery) that place
 * the order and redirect to the thank-you page.
 */
package storefront;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static storefront.Storefront.err;
import static storefront.Storefront.esc;
import static storefront.Storefront.map;
import static storefront.Storefront.ok;

public final class Cart {
    public static final class Line { public int productId, ipa, qty; }

    public static final class Basket {
        public final List<Line> lines = new ArrayList<>();
        public boolean gift;
        public String giftMessage, voucher;
        public int addressId;
    }

    public static final class Address { public int id, stateId; public String name, address1, city, state, postcode, phone, type; }

    public static final class Card { public String token, icon, cardNumber; }

    static final class Totals { int products, discounts, wrapping, shipping, wallet, total, count; boolean freeShip; }

    private final Storefront sf;
    private int nextAddress = 1;

    Cart(Storefront sf) {
        this.sf = sf;
        for (Storefront.Customer c : sf.customers)
            for (Address a : c.addresses) save(c, a, a.name, a.address1, a.postcode, "", 0, a.phone, a.type);
        sf.route("GET /app/w/cart", r -> details(r, "true".equals(r.q("details")), new ArrayList<>()));
        sf.route("POST /app/w/cart", this::update);
        sf.route("POST /mobile/applyvoucher.php", this::voucher);
        sf.route("GET /app/w/wishlist", r -> {
            List<Object> products = new ArrayList<>();
            if (r.customer() != null) for (Integer id : r.customer().wishlist) products.add(sf.catalog.brief(sf.catalog.product(id)));
            return map("products", products);
        });
        sf.route("POST /app/w/wishlist", this::wishlist);
        sf.route("GET /app/w/addresses", r -> {
            List<Object> list = new ArrayList<>();
            int only = r.qi("id_address", 0);
            if (r.customer() != null) for (Address a : r.customer().addresses) if (only == 0 || a.id == only) list.add(json(a));
            return map("addresses", list);
        });
        sf.route("POST /app/w/addresses", this::address);
        sf.route("GET /app/w/payment-options", this::paymentOptions);
        sf.route("POST /app/w/payment-remove-card", r -> {
            Storefront.Customer c = r.customer();
            if (c == null) return err("Please login");
            boolean removed = r.f("razorpayCustomerId").equals(c.gatewayCustomerId) && c.cards.removeIf(k -> k.token.equals(r.f("token")));
            return removed ? ok("deleted", true) : err("This card was not found");
        });
        sf.route("POST /payment/check-free", r -> pay(r, "wallet"));
        sf.route("POST /payment/razorpay", r -> pay(r, "razorpay"));
        sf.route("POST /payment/cod", r -> pay(r, "cod"));
        sf.route("GET /thank-you", r -> r.html(Storefront.doc("Thank you", "<p>Your order #" + r.qi("id", 0) + " has been placed.</p>")));
        sf.route("GET /payment-failed", r -> r.html(Storefront.doc("Payment failed",
                "<p>" + esc(r.q.getOrDefault("reason", "Your payment did not go through.")) + "</p>")));
    }

    void merge(Basket from, Basket to) {
        for (Line l : from.lines) add(to, l.productId, l.ipa, l.qty);
    }

    private void add(Basket b, int productId, int ipa, int qty) {
        for (Line l : b.lines) if (l.productId == productId && l.ipa == ipa) { l.qty += qty; return; }
        Line l = new Line();
        l.productId = productId;
        l.ipa = ipa;
        l.qty = qty;
        b.lines.add(l);
    }

    private Line line(Basket b, int productId, int ipa) {
        for (Line l : b.lines) if (l.productId == productId && l.ipa == ipa) return l;
        return null;
    }

    Address address(Storefront.Customer c, Basket b) {
        if (c == null) return null;
        for (Address a : c.addresses) if (a.id == b.addressId) return a;
        return c.addresses.isEmpty() ? null : c.addresses.get(0);
    }

    Totals totals(Storefront.Customer c, Basket b) {
        Totals t = new Totals();
        for (Line l : b.lines) {
            t.products += sf.catalog.product(l.productId).price * l.qty;
            t.count += l.qty;
        }
        JsonObject v = b.voucher == null ? null : sf.seed.getAsJsonObject("vouchers").getAsJsonObject(b.voucher);
        if (v != null && t.products >= v.get("min").getAsInt()) t.discounts = Math.min(t.products, v.get("amount").getAsInt());
        t.wrapping = b.gift && !b.lines.isEmpty() ? sf.cfg("PS_GIFT_WRAPPING_PRICE") : 0;
        t.freeShip = t.products - t.discounts >= sf.cfg("PS_SHIPPING_FREE_PRICE");
        t.shipping = b.lines.isEmpty() || t.freeShip ? 0 : sf.cfg("PS_SHIPPING_FEE");
        int due = t.products - t.discounts + t.wrapping + t.shipping;
        t.wallet = c == null ? 0 : Math.max(0, Math.min(c.wallet, due));
        t.total = due - t.wallet;
        return t;
    }

    private Object details(Storefront.Req r, boolean full, List<String> errors) {
        Storefront.Customer c = r.customer();
        Basket b = r.s.basket();
        Totals t = totals(c, b);
        boolean repeat = c != null && sf.orders.of(c).stream().anyMatch(o -> !o.state.equals("Cancelled"));
        Map<String, Object> out = map("errors", errors, "count", t.count, "ctype", repeat ? 1 : 2);
        if (!full) return out;
        List<Object> products = new ArrayList<>();
        for (Line l : b.lines) {
            Catalog.Product p = sf.catalog.product(l.productId);
            int stock = sf.catalog.stock(p, l.ipa);
            products.add(map("id_product", p.id, "id_product_attribute", l.ipa, "name", p.name, "link_rewrite", p.link,
                    "category", sf.catalog.categoryName(p.cat), "attrs", sf.catalog.attrs(p, l.ipa), "id_image", sf.catalog.imageOf(p, l.ipa),
                    "price_wt", p.price, "quantity", l.qty, "cart_quantity", l.qty, "quantity_available", stock, "stock_quantity", stock,
                    "total_wt", p.price * l.qty, "total_without_specific_price", p.was * l.qty,
                    "discount_percent", Math.round((p.was - p.price) * 100f / p.was), "active", 1, "available_for_order", 1,
                    "allow_oosp", 0, "out_of_stock", 2, "prepaid_only", p.prepaid, "allowed_limit_exhausted", pending(c, p.id)));
        }
        out.put("summary", map("products", products, "total_products_wt", t.products, "total_discounts", t.discounts,
                "total_wrapping", t.wrapping, "total_shipping", t.shipping, "total_shipping_wexp", t.shipping,
                "total_wallet_adjustment", t.wallet, "total_price", t.total, "freeShip", t.freeShip,
                "freeShipPrice", sf.cfg("PS_SHIPPING_FREE_PRICE"), "freeShipWithExpress", false,
                "gift", b.gift, "gift_message", b.giftMessage == null ? "" : b.giftMessage));
        return out;
    }

    /** True when the customer has this product on an order not shipped yet: the shop takes no second one until then. */
    private boolean pending(Storefront.Customer c, int productId) {
        if (c == null) return false;
        for (Orders.Order o : sf.orders.of(c))
            if (o.state.equals("Processing") || o.state.equals("Payment accepted"))
                for (Orders.Row row : o.rows) if (row.productId == productId) return true;
        return false;
    }

    /** The RequestCartUpdate body: add (with op "down" to reduce), delete, wrap/gift, changeAddressDelivery. */
    private Object update(Storefront.Req r) {
        Basket b = r.s.basket();
        List<String> errors = new ArrayList<>();
        int productId = r.ji("id_product"), ipa = r.ji("ipa"), qty = r.ji("qty");
        Catalog.Product p = sf.catalog.product(productId);
        if (r.ji("changeAddressDelivery") == 1) {
            Address a = null;
            if (r.customer() != null) for (Address x : r.customer().addresses) if (x.id == r.ji("new_id_address_delivery")) a = x;
            if (r.customer() == null) errors.add("Please login to choose a delivery address");
            else if (a == null) errors.add("This address was not found");
            else b.addressId = a.id;
        } else if (r.ji("wrap") == 1) {
            if (r.ji("gift") == 1 && sf.cfg("PS_GIFT_WRAPPING") != 1) errors.add("Gift wrapping is not available");
            else {
                b.gift = r.ji("gift") == 1;
                b.giftMessage = b.gift ? r.js("gift_message") : "";
            }
        } else if (r.ji("delete") == 1) {
            if (!b.lines.remove(line(b, productId, ipa))) errors.add("This product is not in your bag");
        } else if (r.ji("add") == 1) {
            Line l = line(b, productId, ipa);
            if (p == null) errors.add("This product was not found");
            else if (qty < 1) errors.add("Please choose a quantity");
            else if (!p.combos.isEmpty() && sf.catalog.combo(p, ipa) == null) errors.add("Please select a size");
            else if ("down".equals(r.js("op"))) {
                if (l == null) errors.add("This product is not in your bag");
                else if ((l.qty -= qty) <= 0) b.lines.remove(l);
            } else {
                int stock = sf.catalog.stock(p, ipa), want = qty + (l == null ? 0 : l.qty);
                if (stock <= 0) errors.add("This product is out of stock");
                else if (want > stock) errors.add("Only " + stock + " left in stock");
                else add(b, productId, ipa, qty);
            }
        } else errors.add("Nothing to update");
        return details(r, true, errors);
    }

    private Object voucher(Storefront.Req r) {
        Basket b = r.s.basket();
        String code = r.f("voucher_code").toUpperCase();
        if ("remove".equals(r.f("action")) || "delete".equals(r.f("action"))) {
            b.voucher = null;
            return ok("message", "Voucher removed");
        }
        JsonObject v = sf.seed.getAsJsonObject("vouchers").getAsJsonObject(code);
        if (v == null) return err("This voucher code is not valid");
        if (totals(r.customer(), b).products < v.get("min").getAsInt()) return err("This voucher needs a bag of at least \u20b9" + v.get("min").getAsInt());
        b.voucher = code;
        return ok("message", "Voucher applied");
    }

    private Object wishlist(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        Integer id = r.ji("id_product");
        if (c == null) return err("Please login to add to wishlist");
        if (r.ji("delete") == 1) return c.wishlist.remove(id) ? ok("deleted", true) : err("This product is not in your wishlist");
        if (sf.catalog.product(id) == null) return err("This product was not found");
        if (!c.wishlist.contains(id)) c.wishlist.add(0, id);
        return ok();
    }


    static Map<String, Object> json(Address a) {
        return map("id_address", a.id, "fullname", a.name, "address1", a.address1, "city", a.city, "state", a.state,
                "id_state", a.stateId, "postcode", a.postcode, "phone", a.phone, "type", a.type);
    }

    private String save(Storefront.Customer c, Address a, String name, String address1, String postcode, String city, int stateId, String phone, String type) {
        Catalog.Pincode pin = sf.catalog.pincodes.get(postcode);
        if (name.isEmpty()) return "Please enter a name";
        if (address1.isEmpty()) return "Please enter your address";
        if (pin == null) return "Invalid pincode: we do not deliver to " + postcode + " yet";
        if (stateId != 0 && stateId != pin.stateId) return "Pincode " + postcode + " is not in the selected state";
        if (!phone.matches("[6-9][0-9]{9}")) return "Please enter a valid 10-digit phone number";
        if (a.id == 0) a.id = nextAddress++;
        if (!c.addresses.contains(a)) c.addresses.add(a);
        a.name = name;
        a.address1 = address1;
        a.postcode = postcode;
        a.city = city.isEmpty() ? pin.city : city;
        a.state = pin.state;
        a.stateId = pin.stateId;
        a.phone = phone;
        a.type = type.isEmpty() ? "Home" : type;
        return null;
    }

    /** {id_address (0 = new), delete, firstname, address1, postcode, city, id_state, phone, type, confirmed (1 = default)}. */
    private Object address(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        if (c == null) return err("Please login");
        Address a = new Address();
        if (r.ji("id_address") != 0) {
            a = null;
            for (Address x : c.addresses) if (x.id == r.ji("id_address")) a = x;
            if (a == null) return err("This address was not found");
        }
        if (r.ji("delete") == 1) {
            if (a.id == 0) return err("This address was not found");
            c.addresses.remove(a);
            return ok("deleted", true);
        }
        String problem = save(c, a, r.js("firstname"), r.js("address1"), r.js("postcode"), r.js("city"), r.ji("id_state"), r.js("phone"), r.js("type"));
        if (problem != null) return err(problem);
        if (r.ji("confirmed") == 1) {
            c.addresses.remove(a);
            c.addresses.add(0, a);
        }
        return ok("id_address", a.id);
    }


    private String stockProblem(Basket b) {
        for (Line l : b.lines) {
            Catalog.Product p = sf.catalog.product(l.productId);
            int stock = sf.catalog.stock(p, l.ipa);
            if (stock < l.qty) return stock <= 0 ? p.name + " is out of stock" : "Only " + stock + " left of " + p.name + ". Please reduce the quantity";
        }
        return null;
    }

    private String codProblem(Storefront.Customer c, Basket b, Totals t) {
        if (c == null) return "Please login to continue";
        if (b.lines.isEmpty()) return "Your bag is empty";
        Address a = address(c, b);
        if (a == null) return "Please add a delivery address";
        Catalog.Pincode pin = sf.catalog.pincodes.get(a.postcode);
        if (pin == null || !pin.cod) return "Cash on delivery is not available at pincode " + a.postcode;
        for (Line l : b.lines) if (sf.catalog.product(l.productId).prepaid) return "Some items in your bag can only be paid online";
        return t.total <= 0 ? "Nothing is left to pay on delivery" : null;
    }

    private Object paymentOptions(Storefront.Req r) {
        Storefront.Customer c = r.customer();
        Basket b = r.s.basket();
        Totals t = totals(c, b);
        String cod = codProblem(c, b, t), stock = stockProblem(b);
        int codFee = sf.cfg("COD_FEE");
        Map<String, Object> gatewayOrder = null;
        if (c != null && !b.lines.isEmpty() && t.total > 0) {
            r.s.gatewayOrder = "order_" + Storefront.token(14);
            r.s.gatewayAmount = t.total * 100;
            gatewayOrder = map("id", r.s.gatewayOrder, "amount", r.s.gatewayAmount);
            if (c.gatewayCustomerId == null) c.gatewayCustomerId = "cust_" + Storefront.token(14);
        }
        String form = "<html><body><p>Placing your order&hellip;</p><form action='" + r.base + "/payment/cod' method='post'>"
                + "<input type='hidden' name='amount' value='" + (t.total + codFee) + "'><input type='hidden' name='channel' value='3'></form></body></html>";
        List<Object> options = new ArrayList<>();
        options.add(map("name", "razorpay", "description", "Credit / Debit Card", "type", "CARD", "icon", "card.png"));
        options.add(map("name", "razorpaynb", "description", "Net Banking", "type", "NETBANKING", "icon", "netbanking.png"));
        options.add(map("name", "razorpayupi", "description", "UPI", "type", "UPI", "icon", "upi.png"));
        options.add(map("name", "cashondelivery", "description", "Cash on Delivery", "type", "COD", "icon", "cod.png", "form", form));
        return map("codFee", codFee, "isCODAvailable", cod == null, "warnMsg", stock != null ? stock : cod,
                "express", false, "newConf", true, "razorpayCustomerId", c == null ? null : c.gatewayCustomerId,
                "razorpayCb", r.base + "/payment/razorpay", "razorpayOrder", gatewayOrder,
                "razorpaySavedCards", c == null ? new ArrayList<>() : c.cards, "razorpaypaymentOptions", options, "paymentOptions", options);
    }

    /** The pages the payment web view posts to: place the order from the session's bag, then redirect. */
    private Object pay(Storefront.Req r, String method) {
        Storefront.Customer c = r.customer();
        Basket b = r.s.basket();
        Totals t = totals(c, b);
        Address a = address(c, b);
        int codFee = "cod".equals(method) ? sf.cfg("COD_FEE") : 0;
        String problem = c == null ? "Please login to place your order" : b.lines.isEmpty() ? "Your bag is empty"
                : a == null ? "Please add a delivery address" : stockProblem(b);
        if (problem == null && "cod".equals(method)) {
            problem = codProblem(c, b, t);
            if (problem == null && r.fi("amount") != t.total + codFee) problem = "Your bag has changed. Please review your order";
        } else if (problem == null && "wallet".equals(method) && t.total != 0) {
            problem = "Your wallet does not cover this order";
        } else if (problem == null && "razorpay".equals(method)) {
            if (!r.f("razorpay_order_id").equals(r.s.gatewayOrder) || r.f("razorpay_payment_id").isEmpty() || r.f("razorpay_signature").isEmpty())
                problem = "The payment could not be verified";
            else if (r.s.gatewayAmount != t.total * 100) problem = "Your bag changed after the payment was made";
        }
        if (problem != null) return r.redirect(r.base + "/payment-failed?reason=" + URLEncoder.encode(problem, StandardCharsets.UTF_8));
        Orders.Order o = sf.orders.place(c, b, a, t, method, codFee, r.f("razorpay_payment_id"), java.time.LocalDateTime.now());
        r.s.gatewayOrder = null;
        return r.redirect(r.base + "/thank-you?id=" + o.id);
    }
}
