/*
 * Stand-in for the shop's server, catalogue part (a stand-in, not the real shop): home page,
 * categories XML, product lists with layered filters and sort, search and suggestions, product
 * details, related products, reviews and ratings, size charts, pincodes and delivery dates.
 */
package storefront;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static storefront.Storefront.GSON;
import static storefront.Storefront.err;
import static storefront.Storefront.esc;
import static storefront.Storefront.map;
import static storefront.Storefront.ok;
import static storefront.Storefront.toInt;

final class Catalog {
    static final class Category { int id, parent; String name; boolean inactive, hidden, noreturns; transient int position; }
    static final class Combo { int id, qty, image; final List<Integer> attrs = new ArrayList<>(); }
    static final class Review { int customerId, rating; String author, title = "", text = ""; final List<Integer> images = new ArrayList<>(); }
    static final class Pincode { String city, state; int stateId, days; boolean cod; }

    /** Seed keys as in catalogue.json; stock is a [size][colour] matrix, a [size] list, or qty without options. */
    static final class Product {
        int id, cat, price, was, brand, sales, isNew, qty;
        String name, desc, chart, model, date;
        boolean prepaid, noReturns;
        List<Integer> cats = new ArrayList<>(), sizes = new ArrayList<>(), colors = new ArrayList<>(), images = new ArrayList<>(), acc = new ArrayList<>();
        Map<String, String> features = new LinkedHashMap<>();
        JsonArray stock = new JsonArray();
        transient int position;
        transient String link;
        transient List<Combo> combos = new ArrayList<>();
    }

    private static final int[][] PRICE_BANDS = {{0, 499}, {500, 999}, {1000, 1999}, {2000, 4999}};
    private final Storefront sf;
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, String[]> attributes = new HashMap<>();
    private final Map<Integer, Integer> attributeGroup = new HashMap<>();
    final List<Product> products = new ArrayList<>();
    final Map<Integer, List<Review>> reviews = new HashMap<>();
    final Map<String, Pincode> pincodes = new LinkedHashMap<>();
    private int nextImage = 900001;

    Catalog(Storefront sf) {
        this.sf = sf;
        JsonObject seed = sf.seed;
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            Category c = GSON.fromJson(e, Category.class);
            c.position = categories.size();
            categories.put(c.id, c);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("attributes").entrySet())
            attributes.put(Integer.valueOf(e.getKey()), e.getValue().getAsString().split("#"));
        JsonArray list = seed.getAsJsonArray("products");
        for (JsonElement e : list) {
            Product p = GSON.fromJson(e, Product.class);
            p.link = p.name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            p.cats.add(0, p.cat);
            p.was = Math.max(p.was, p.price);
            p.position = list.size() - products.size();
            for (int s = 0; s < p.sizes.size(); s++) {
                attributeGroup.put(p.sizes.get(s), 1);
                JsonElement row = p.stock.get(s);
                if (p.colors.isEmpty()) addCombo(p, row.getAsInt(), 0, p.sizes.get(s));
                else for (int c = 0; c < p.colors.size(); c++) {
                    attributeGroup.put(p.colors.get(c), 2);
                    addCombo(p, row.getAsJsonArray().get(c).getAsInt(), Math.min(c, p.images.size() - 1), p.sizes.get(s), p.colors.get(c));
                }
            }
            products.add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            JsonArray a = e.getAsJsonArray();
            Review v = new Review();
            v.author = a.get(1).getAsString();
            v.rating = a.get(2).getAsInt();
            v.title = a.get(3).getAsString();
            v.text = a.get(4).getAsString();
            reviews.computeIfAbsent(a.get(0).getAsInt(), k -> new ArrayList<>()).add(v);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pincodes").entrySet())
            pincodes.put(e.getKey(), GSON.fromJson(e.getValue(), Pincode.class));

        sf.route("GET /app/m/home", this::home);
        sf.route("GET /api/categories", this::categoriesXml);
        sf.route("GET /app/w/product-list", r -> list(r, true));
        sf.route("GET /app/w/product-list-only-products", r -> list(r, false));
        sf.route("GET /app/w/search", this::search);
        sf.route("GET /app/w/suggestions", this::suggestions);
        sf.route("GET /app/w/product-details", r -> {
            Product p = product(r.qi("id_product", 0));
            return p == null ? r.notFound(err("Product not found")) : map("product", full(p), "showAnim", false);
        });
        sf.route("GET /app/w/similar", r -> map("similar_products", related(r, "similar")));
        sf.route("GET /app/w/similar-color", r -> map("similar_color_products", related(r, "color")));
        sf.route("GET /app/w/accessories", r -> map("accessories", related(r, "acc")));
        sf.route("GET /app/w/product-reviews", this::productReviews);
        sf.route("GET /app/w/customer-product-review", this::customerReview);
        sf.route("POST /app/w/submit-rating", this::submitRating);
        sf.route("POST /app/w/submit-review", this::submitReview);
        sf.route("GET /app/w/sizeChart", r -> sizeChart(r, product(r.qi("id_product", 0))));
        sf.route("GET /extras/SizeChart.html", this::sizeChartPage);
        sf.route("GET /app/w/pincode-details", r -> {
            Pincode p = pincodes.get(r.q.getOrDefault("pincode", "").trim());
            return p == null ? err("Invalid pincode") : ok("details", pincodeDetails(p));
        });
        sf.route("GET /app/w/edd", this::edd);
    }

    private void addCombo(Product p, int qty, int image, Integer... attrs) {
        Combo c = new Combo();
        c.id = p.id * 100 + p.combos.size() + 1;
        c.qty = qty;
        c.image = p.images.get(image);
        for (Integer a : attrs) c.attrs.add(a);
        p.combos.add(c);
    }


    Product product(int id) {
        for (Product p : products) if (p.id == id) return p;
        return null;
    }

    Combo combo(Product p, int ipa) {
        for (Combo c : p.combos) if (c.id == ipa) return c;
        return null;
    }

    int stock(Product p, int ipa) {
        if (p == null) return 0;
        if (ipa == 0) return p.combos.isEmpty() ? p.qty : p.combos.stream().mapToInt(c -> c.qty).sum();
        Combo c = combo(p, ipa);
        return c == null ? 0 : c.qty;
    }

    void addStock(Product p, int ipa, int delta) {
        Combo c = combo(p, ipa);
        if (c != null) c.qty += delta;
        else p.qty += delta;
    }

    /** "Size : M, Color : White" for a combination. */
    String attrs(Product p, int ipa) {
        Combo c = combo(p, ipa);
        if (c == null) return "";
        List<String> parts = new ArrayList<>();
        for (Integer a : c.attrs) parts.add((attributeGroup.get(a) == 1 ? "Size" : "Color") + " : " + attributes.get(a)[0]);
        return String.join(", ", parts);
    }

    int imageOf(Product p, int ipa) {
        Combo c = combo(p, ipa);
        return c != null ? c.image : p.images.get(0);
    }

    String categoryName(int id) { return categories.containsKey(id) ? categories.get(id).name : ""; }

    boolean noreturns(int category) {
        for (Category c = categories.get(category); c != null; c = categories.get(c.parent))
            if (c.noreturns) return true;
        return false;
    }

    boolean returnable(Product p) { return !p.noReturns && !noreturns(p.cat); }

    Map<String, Object> pincodeDetails(Pincode p) { return map("city", p.city, "state", p.state, "id_state", p.stateId); }

    Review review(int productId, Storefront.Customer c) {
        for (Review v : reviews.getOrDefault(productId, new ArrayList<>())) if (v.customerId == c.id) return v;
        return null;
    }

    private Set<Integer> under(int category) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(category);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Category c : categories.values()) if (!c.inactive && ids.contains(c.parent) && ids.add(c.id)) grew = true;
        }
        return ids;
    }

    private Map<Integer, Integer> ranks() {
        List<Product> sorted = new ArrayList<>(products);
        sorted.sort(Comparator.comparingInt((Product p) -> -p.sales));
        Map<Integer, Integer> ranks = new HashMap<>();
        for (int i = 0; i < sorted.size(); i++) ranks.put(sorted.get(i).id, sorted.get(i).sales > 0 ? i + 1 : 0);
        return ranks;
    }


    Map<String, Object> brief(Product p) {
        List<Object> images = new ArrayList<>();
        for (Integer i : p.images) images.add(map("id_image", i));
        int rank = ranks().get(p.id);
        return map("id_product", p.id, "name", p.name, "link_rewrite", p.link, "price", p.price,
                "price_without_reduction", p.was, "reduction", (float) (p.was - p.price), "id_image", p.images.get(0),
                "images", images, "quantity", stock(p, 0), "allow_oosp", 0, "out_of_stock", 2, "new", p.isNew,
                "bestseller_rank", rank, "showBig", rank == 1, "id_category_default", p.cat,
                "category", categoryName(p.cat), "category_name", categoryName(p.cat),
                "manufacturer_name", brand(p.brand, 0));
    }

    /** The brand's name (0) or the manufacturer's details (1). */
    private String brand(int id, int field) { return sf.seed.getAsJsonObject("brands").getAsJsonArray(String.valueOf(id)).get(field).getAsString(); }

    private Map<String, Object> full(Product p) {
        Map<String, Object> m = brief(p);
        Map<Integer, Object> groups = new LinkedHashMap<>(), combos = new LinkedHashMap<>(), colors = new LinkedHashMap<>();
        if (!p.sizes.isEmpty()) groups.put(1, group(p, 1, p.sizes));
        if (!p.colors.isEmpty()) groups.put(2, group(p, 2, p.colors));
        int defaultCombo = 0;
        for (Combo c : p.combos) {
            combos.put(c.id, map("attributes", c.attrs, "id_image", c.image, "productPrice", p.price,
                    "productPriceWithoutReduction", p.was, "quantity", c.qty));
            if (defaultCombo == 0 && c.qty > 0) defaultCombo = c.id;
        }
        for (Integer a : p.colors) if (attributes.get(a).length > 1) colors.put(a, map("value", "#" + attributes.get(a)[1]));
        List<Object> features = new ArrayList<>();
        for (Map.Entry<String, String> f : p.features.entrySet()) features.add(map("name", f.getKey(), "value", f.getValue()));
        features.add(map("name", "Manufacturer", "value", brand(p.brand, 1)));
        m.putAll(map("description", "<p>" + esc(p.desc) + "</p>", "description_short", p.desc, "groups", groups,
                "combinations", combos, "colors", colors, "features", features, "reference", "SF-" + p.id,
                "shipping_free_price", sf.cfg("PS_SHIPPING_FREE_PRICE"), "additional_shipping_cost", 0f,
                "moneyback", returnable(p), "size_chart", p.chart != null, "id_product_attribute", defaultCombo));
        return m;
    }

    private Map<String, Object> group(Product p, int groupId, List<Integer> ids) {
        List<Object> attrs = new ArrayList<>();
        Map<Integer, Boolean> enabled = new LinkedHashMap<>(), selection = new LinkedHashMap<>();
        for (Integer a : ids) {
            attrs.add(map("id", a, "value", attributes.get(a)[0]));
            enabled.put(a, p.combos.stream().anyMatch(c -> c.attrs.contains(a) && c.qty > 0));
            selection.put(a, false);
        }
        JsonObject g = sf.seed.getAsJsonObject("groups").getAsJsonObject(String.valueOf(groupId));
        return map("name", g.get("name").getAsString(), "group_type", g.get("type").getAsString(),
                "attributes", attrs, "enabled", enabled, "selection", selection);
    }


    private Object home(Storefront.Req r) {
        JsonObject h = sf.seed.getAsJsonObject("home");
        List<Object> tabs = new ArrayList<>(), departments = new ArrayList<>();
        for (JsonElement e : h.getAsJsonArray("tabs")) departments.add(tile(r, e.getAsJsonObject().get("id").getAsInt(), "tile"));
        tabs.add(map("title", "Home", "banner_slides", tiles(r, h.getAsJsonArray("banners"), "banner"), "categories", departments));
        for (JsonElement e : h.getAsJsonArray("tabs")) {
            JsonObject t = e.getAsJsonObject();
            tabs.add(map("title", t.get("title").getAsString(), "banner_slides", tiles(r, t.getAsJsonArray("banners"), "banner"),
                    "categories", tiles(r, t.getAsJsonArray("tiles"), "tile")));
        }
        List<Object> best = new ArrayList<>(), fresh = new ArrayList<>();
        List<Product> sorted = new ArrayList<>(products);
        sorted.sort(Comparator.comparingInt((Product p) -> -p.sales));
        for (Product p : sorted) if (p.sales > 0 && best.size() < 10) best.add(brief(p));
        sorted.sort(Comparator.comparing((Product p) -> p.date).reversed());
        for (Product p : sorted) if (p.isNew == 1) fresh.add(brief(p));
        return map("banner_slides", tiles(r, h.getAsJsonArray("banners"), "banner"), "tabs", tabs, "bestsellers", best,
                "new_products", fresh, "drawer_ad", tile(r, h.get("drawer_ad").getAsInt(), "drawer"));
    }

    private List<Object> tiles(Storefront.Req r, JsonArray ids, String kind) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : ids) out.add(tile(r, e.getAsInt(), kind));
        return out;
    }

    private Map<String, Object> tile(Storefront.Req r, int id, String kind) {
        return map("id_category", id, "name", categoryName(id), "imgUrl", r.base + "/img/c/" + id + "-" + kind + ".jpg");
    }

    /** PrestaShop-style webservice XML honouring filter[active], filter[show_on_mobile] and sort=[name_ASC|name_DESC]. */
    private Object categoriesXml(Storefront.Req r) {
        List<Category> list = new ArrayList<>();
        for (Category c : categories.values())
            if ((!"1".equals(r.q("filter[active]")) || !c.inactive) && (!"1".equals(r.q("filter[show_on_mobile]")) || !c.hidden)) list.add(c);
        Comparator<Category> byName = Comparator.comparing(c -> c.name.toLowerCase());
        list.sort(r.q.getOrDefault("sort", "").contains("name_DESC") ? byName.reversed() : byName);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<prestashop><categories>");
        for (Category c : list)
            b.append("<category><id>").append(c.id).append("</id><name>").append(esc(c.name)).append("</name><id_parent>")
                    .append(c.parent).append("</id_parent><position>").append(c.position).append("</position></category>");
        r.type = "text/xml; charset=utf-8";
        return b.append("</categories></prestashop>\n").toString();
    }


    private Object list(Storefront.Req r, boolean withHeader) {
        int id = r.qi("id_category", r.qi("id_category_layered", 1));
        Category category = categories.get(id);
        Set<Integer> cats = under(id);
        List<Product> base = new ArrayList<>();
        for (Product p : products) if (p.cats.stream().anyMatch(cats::contains)) base.add(p);
        Set<Integer> selAttrs = new TreeSet<>(), selBrands = new TreeSet<>();
        List<int[]> ranges = new ArrayList<>();
        List<Integer> loose = new ArrayList<>();
        for (Map.Entry<String, String> e : r.q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.startsWith("layered_price_slider_")) {
                if (v.contains("_")) ranges.add(new int[]{toInt(v.split("_")[0], 0), toInt(v.split("_")[1], 0)});
                else loose.add(toInt(v, 0));
            } else if (k.startsWith("layered_id_attribute_group_")) selAttrs.add(toInt(k.substring(27), 0));
            else if (k.startsWith("layered_manufacturer_")) selBrands.add(toInt(k.substring(21), 0));
        }
        if (loose.size() >= 2) ranges.add(new int[]{loose.stream().min(Integer::compare).get(), loose.stream().max(Integer::compare).get()});
        List<Product> found = new ArrayList<>();
        for (Product p : base)
            if (matches(p.sizes, selAttrs, 1) && matches(p.colors, selAttrs, 2) && (selBrands.isEmpty() || selBrands.contains(p.brand))
                    && (ranges.isEmpty() || ranges.stream().anyMatch(x -> p.price >= x[0] && p.price <= x[1]))) found.add(p);
        sort(found, r.q("orderby"), r.q("orderway"));
        List<Object> children = new ArrayList<>();
        for (Category c : categories.values())
            if (c.parent == id && !c.inactive && !c.hidden) children.add(map("id_category", c.id, "link_rewrite", c.name.toLowerCase(), "name", c.name));
        return map("name", category == null ? null : category.name, "noreturns", noreturns(id),
                "categories", withHeader ? children : new ArrayList<>(),
                "filters", withHeader ? filters(base, selAttrs, selBrands, ranges) : new ArrayList<>(),
                "products", page(found, r.qi("n", 60), r.qi("p", 1)));
    }

    private boolean matches(List<Integer> own, Set<Integer> selected, int group) {
        Set<Integer> wanted = new TreeSet<>();
        for (Integer a : selected) if (Integer.valueOf(group).equals(attributeGroup.get(a))) wanted.add(a);
        return wanted.isEmpty() || own.stream().anyMatch(wanted::contains);
    }

    private List<Object> filters(List<Product> base, Set<Integer> selAttrs, Set<Integer> selBrands, List<int[]> ranges) {
        List<Object> filters = new ArrayList<>();
        for (int g = 1; g <= 2; g++) {
            Set<Integer> ids = new TreeSet<>();
            for (Product p : base) ids.addAll(g == 1 ? p.sizes : p.colors);
            List<Object> values = new ArrayList<>();
            for (Integer a : ids)
                values.add(map("name", attributes.get(a)[0], "id_value", a, "selected", selAttrs.contains(a),
                        "color", attributes.get(a).length > 1 ? "#" + attributes.get(a)[1] : null));
            if (!values.isEmpty())
                filters.add(map("name", g == 1 ? "Size" : "Color", "type", "id_attribute_group", "id_key", g,
                        "is_color_group", g == 2, "slider", false, "min", 0, "max", 0, "values", values));
        }
        Set<Integer> brands = new TreeSet<>();
        for (Product p : base) brands.add(p.brand);
        List<Object> values = new ArrayList<>();
        for (Integer b : brands)
            values.add(map("name", brand(b, 0), "id_value", b, "selected", selBrands.contains(b)));
        if (!values.isEmpty())
            filters.add(map("name", "manufacturer", "type", "manufacturer", "id_key", 0, "is_color_group", false,
                    "slider", false, "min", 0, "max", 0, "values", values));
        if (!base.isEmpty()) {
            int min = base.stream().mapToInt(p -> p.price).min().getAsInt(), max = base.stream().mapToInt(p -> p.price).max().getAsInt();
            List<Object> bands = new ArrayList<>();
            for (int[] b : PRICE_BANDS)
                if (max >= b[0] && min <= b[1])
                    bands.add(map("name", "\u20b9" + b[0] + " - \u20b9" + b[1], "id_value", b[0], "min", b[0], "max", b[1],
                            "selected", ranges.stream().anyMatch(x -> x[0] == b[0] && x[1] == b[1])));
            filters.add(map("name", "Price", "type", "price", "id_key", 0, "is_color_group", false, "slider", true,
                    "min", min, "max", max, "values", bands));
        }
        return filters;
    }

    /** orderby: position (catalogue order), position_repeat_visitor (new arrivals first), price, name, date_add, sales; orderway asc|desc. */
    private void sort(List<Product> list, String orderby, String orderway) {
        Comparator<Product> cmp;
        if ("price".equals(orderby)) cmp = Comparator.comparingInt(p -> p.price);
        else if ("name".equals(orderby)) cmp = Comparator.comparing(p -> p.name);
        else if ("date_add".equals(orderby)) cmp = Comparator.comparing(p -> p.date);
        else if ("sales".equals(orderby)) cmp = Comparator.comparingInt(p -> p.sales);
        else if ("position_repeat_visitor".equals(orderby)) cmp = Comparator.comparingInt(p -> p.isNew * 1000 + p.position);
        else cmp = Comparator.comparingInt(p -> p.position);
        boolean desc = orderway == null ? orderby == null || orderby.startsWith("position") : "desc".equalsIgnoreCase(orderway);
        list.sort(desc ? cmp.reversed() : cmp);
    }

    private List<Object> page(List<Product> list, int n, int p) {
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, (p - 1) * n); i < list.size() && i < p * n; i++) out.add(brief(list.get(i)));
        return out;
    }

    private String text(Product p) {
        StringBuilder b = new StringBuilder(p.name).append(' ').append(brand(p.brand, 0));
        for (Integer c : p.cats) b.append(' ').append(categoryName(c)).append(' ').append(categoryName(categories.get(c).parent));
        for (Integer a : p.colors) b.append(' ').append(attributes.get(a)[0]);
        return b.toString().toLowerCase();
    }

    private Object search(Storefront.Req r) {
        String q = r.q.getOrDefault("q", "").trim(), type = r.q.getOrDefault("type", ""), value = r.q.getOrDefault("value", "");
        Set<Integer> inCategories = new TreeSet<>();
        for (Category k : categories.values()) if (!k.inactive && k.name.equalsIgnoreCase(value)) inCategories.addAll(under(k.id));
        List<Product> found = new ArrayList<>();
        for (Product p : products) {
            boolean hit;
            if ("category".equals(type)) hit = p.cats.stream().anyMatch(inCategories::contains);
            else if ("brand".equals(type)) hit = brand(p.brand, 0).equalsIgnoreCase(value);
            else {
                hit = !q.isEmpty();
                for (String term : q.toLowerCase().split("\\s+"))
                    if (!text(p).contains(term.length() > 3 && term.endsWith("s") ? term.substring(0, term.length() - 1) : term)) hit = false;
            }
            if (hit) found.add(p);
        }
        sort(found, r.q("orderby"), r.q("orderway"));
        return map("name", "Search results for \"" + (type.isEmpty() ? q : value) + "\"", "categories", new ArrayList<>(),
                "filters", new ArrayList<>(), "products", page(found, 60, r.qi("p", 1)));
    }

    /** {"items":[{"type":"category"|"brand"|absent,"label":...}]} for the typed text. */
    private Object suggestions(Storefront.Req r) {
        String q = r.q.getOrDefault("q", "").trim().toLowerCase();
        List<Object> items = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Category c : categories.values())
                if (!c.inactive && !c.hidden && c.parent > 0 && c.name.toLowerCase().contains(q)) items.add(map("type", "category", "label", c.name));
            Set<String> brands = new LinkedHashSet<>();
            for (Product p : products) if (brand(p.brand, 0).toLowerCase().contains(q)) brands.add(brand(p.brand, 0));
            for (String b : brands) items.add(map("type", "brand", "label", b));
            for (Product p : products) if (p.name.toLowerCase().contains(q) && items.size() < 10) items.add(map("label", p.name));
        }
        return map("items", items);
    }

    private List<Object> related(Storefront.Req r, String kind) {
        Product p = product(r.qi("id_product", 0));
        List<Object> out = new ArrayList<>();
        if (p == null) return out;
        for (Product o : products) {
            if (o == p) continue;
            boolean hit = "acc".equals(kind) ? p.acc.contains(o.id)
                    : "color".equals(kind) ? p.model != null && p.model.equals(o.model)
                    : o.cat == p.cat && stock(o, 0) > 0;
            if (hit && out.size() < 10) out.add(brief(o));
        }
        return out;
    }


    private Object productReviews(Storefront.Req r) {
        List<Review> all = reviews.getOrDefault(r.qi("id_product", 0), new ArrayList<>());
        List<Review> written = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) if (!all.get(i).text.isEmpty()) written.add(all.get(i));
        float overall = all.isEmpty() ? 0 : Math.round(all.stream().mapToInt(v -> v.rating).average().getAsDouble() * 10) / 10f;
        List<Object> page = new ArrayList<>();
        int p = r.qi("p", 1);
        for (int i = (p - 1) * 10; i >= 0 && i < written.size() && i < p * 10; i++) page.add(reviewJson(written.get(i)));
        return map("count", written.size(), "overall_rating", overall, "reviews", page);
    }

    private static Map<String, Object> reviewJson(Review v) {
        return map("author", v.author, "rating", v.rating, "title", v.title, "review", v.text, "images", v.images);
    }

    private Object customerReview(Storefront.Req r) {
        Review v = r.customer() == null ? null : review(r.qi("id_product", 0), r.customer());
        Map<String, Object> m = r.customer() == null ? err("Please login to post a review") : ok();
        m.put("review", reviewJson(v != null ? v : new Review()));
        return m;
    }

    private Review ownReview(Storefront.Customer c, Product p) {
        Review v = review(p.id, c);
        if (v == null) {
            v = new Review();
            v.customerId = c.id;
            reviews.computeIfAbsent(p.id, k -> new ArrayList<>()).add(v);
        }
        v.author = c.fullname();
        return v;
    }

    private Object submitRating(Storefront.Req r) {
        Product p = product(r.fi("id_product"));
        int rating = r.fi("rating");
        if (r.customer() == null) return err("Please login to rate this product");
        if (p == null) return err("Product not found");
        if (rating < 1 || rating > 5) return err("Please choose a rating from 1 to 5");
        ownReview(r.customer(), p).rating = rating;
        return ok();
    }

    private Object submitReview(Storefront.Req r) {
        Product p = product(r.fi("id_product"));
        if (r.customer() == null) return err("Please login to post a review");
        if (p == null) return err("Product not found");
        if (r.f("review").isEmpty()) return err("Please write your review");
        Review v = ownReview(r.customer(), p);
        v.text = r.f("review");
        v.title = r.f("title");
        if (r.f("reviewImage").startsWith("data:image")) {
            v.images.clear();
            v.images.add(nextImage++);
        }
        return ok();
    }


    private Object sizeChart(Storefront.Req r, Product p) {
        ArrayList<Object> rows = new ArrayList<>(), measurements = new ArrayList<>();
        JsonObject chart = p == null || p.chart == null ? null : sf.seed.getAsJsonObject("sizeCharts").getAsJsonObject(p.chart);
        if (chart != null) {
            JsonArray ms = chart.getAsJsonArray("measurements");
            for (JsonElement m : ms) {
                JsonArray a = m.getAsJsonArray();
                measurements.add(map("measurement_name", a.get(0).getAsString(), "value_col_name", a.get(1).getAsString(),
                        "base_unit", a.get(2).getAsString(), "is_convertible", "in".equals(a.get(2).getAsString()) ? 1 : 0));
            }
            for (JsonElement e : chart.getAsJsonArray("rows")) {
                JsonArray a = e.getAsJsonArray();
                Map<String, Object> row = map("size_name", a.get(0).getAsString());
                for (int i = 0; i < ms.size(); i++) row.put(ms.get(i).getAsJsonArray().get(1).getAsString(), a.get(i + 1).getAsString());
                rows.add(row);
            }
        }
        return map("imagePrefix", r.base + "/img/sizechart/", "sizeChartDataAll", map("chartValues", rows, "measurements", measurements));
    }

    /** One table per product with a chart; the app opens it at #<id_product>. */
    private Object sizeChartPage(Storefront.Req r) {
        StringBuilder b = new StringBuilder();
        for (Product p : products) {
            if (p.chart == null) continue;
            JsonObject chart = sf.seed.getAsJsonObject("sizeCharts").getAsJsonObject(p.chart);
            b.append("<section id='").append(p.id).append("'><h2>").append(esc(p.name)).append("</h2><table border='1'><tr><th>Size</th>");
            for (JsonElement m : chart.getAsJsonArray("measurements")) b.append("<th>").append(m.getAsJsonArray().get(0).getAsString()).append("</th>");
            for (JsonElement row : chart.getAsJsonArray("rows")) {
                b.append("</tr><tr>");
                for (JsonElement cell : row.getAsJsonArray()) b.append("<td>").append(esc(cell.getAsString())).append("</td>");
            }
            b.append("</tr></table></section>");
        }
        return r.html(Storefront.doc("Size chart", b.toString()));
    }

    /** Expected delivery date: today plus the pincode's transit days, skipping Sundays. */
    String eddFor(Pincode p) {
        LocalDate d = LocalDate.now();
        for (int left = p.days; left > 0; ) {
            d = d.plusDays(1);
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) left--;
        }
        return d.format(DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.ENGLISH));
    }

    private Object edd(Storefront.Req r) {
        String code = r.q.getOrDefault("pincode", "").trim();
        Pincode p = pincodes.get(code);
        return map("pincode", code, "edd", p == null ? "not available (we do not deliver to this pincode yet)" : eddFor(p),
                "details", p == null ? null : pincodeDetails(p));
    }
}
