// Stand-in for the app's backend (com.service.ServiceURL), which can't be had here: its in-memory data and the JSON it answers with.
package com.velvidor.stubserver;

import com.google.gson.*;
import com.velvidor.stubserver.StubServer.Fail;
import java.io.*;
import java.math.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;

/** Tables of JSON records by ID (one per kind; records use the app's key casing plus link keys such as SellerId), files, and the views the app parses. */
public class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Map<String, String> PREFIX = Map.of("seller", "SE", "catalog", "CA", "product", "PR", "location", "LO", "order", "OR", "user", "US");
    static final List<String> STATUSES = List.of("Incomplete", "All", "Unpaid", "Paid", "Confirmed", "Completed", "Escrow_Paid", "Outstanding");

    final JsonObject data;
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, TreeMap<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private long lastUpdate;

    /** The data file holds what only the server makes: the Global_Admin, rates, altcoins, shipping companies, settings, coin nodes. */
    Store(String dataFile) {
        try {
            data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("stub server data file: " + dataFile, e);
        }
        for (JsonObject u : objs(a(data, "users"))) put("user", dup(u));
        put("settings", obj("Settings", dup(data.get("settings"))));
    }

    int nextId(String kind) {
        ids.merge(kind, 1, Integer::sum);
        return ids.get(kind);
    }

    /** Stores the record, giving it an ID (and an Address) when it has none. */
    JsonObject put(String kind, JsonObject o) {
        if (i(o, "ID") <= 0) o.addProperty("ID", nextId(kind));
        if (PREFIX.containsKey(kind) && s(o, "Address").isEmpty()) o.addProperty("Address", PREFIX.get(kind) + (100000 + i(o, "ID")));
        tables.computeIfAbsent(kind, k -> new TreeMap<>()).put(i(o, "ID"), o);
        return o;
    }

    JsonObject get(String kind, int id) { return tables.getOrDefault(kind, new TreeMap<>()).get(id); }

    JsonObject need(String kind, int id) {
        JsonObject o = get(kind, id);
        if (o == null) throw Fail.notFound(kind + " " + id);
        return o;
    }

    /** By Address, or by ID. */
    JsonObject find(String kind, String key) {
        for (JsonObject o : where(kind, o -> key.equalsIgnoreCase(s(o, "Address")) || key.equals(s(o, "ID")))) return o;
        throw Fail.notFound(kind + " " + key);
    }

    List<JsonObject> all(String kind) { return where(kind, o -> true); }

    List<JsonObject> where(String kind, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : tables.getOrDefault(kind, new TreeMap<>()).values()) if (p.test(o)) l.add(o);
        return l;
    }

    List<JsonObject> where(String kind, String key, int id) { return where(kind, o -> i(o, key) == id); }

    void remove(String kind, int id) { tables.getOrDefault(kind, new TreeMap<>()).remove(id); }

    JsonObject userByLogin(String login) {
        for (JsonObject u : where("user", u -> login.equalsIgnoreCase(s(u, "UserName")) || login.equalsIgnoreCase(s(u, "Email")))) return u;
        return null;
    }

    String resetCode(String login) {
        JsonObject u = userByLogin(login);
        return u == null || !u.has("ResetCode") ? null : s(u, "ResetCode");
    }

    /** Keeps an upload to be served under /Images/{folder}/ and returns its file name. */
    String saveFile(String folder, String prefix, Object[] file) {
        String fn = (String) file[0], name = prefix + "_" + nextId("file") + (fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : ".jpg");
        files.put(folder + "/" + name, (byte[]) file[1]);
        return name;
    }

    // ---- JSON helpers; requests are read without regard to key case (gson writes Java field names)

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], el(kv[k + 1]));
        return o;
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(el(x));
        return a;
    }

    static JsonArray map(List<JsonObject> l, Function<JsonObject, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(f.apply(o));
        return a;
    }

    static JsonArray add(JsonArray a, JsonElement e) {
        a.add(e);
        return a;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof BigDecimal) return new JsonPrimitive(((BigDecimal) v).toPlainString());
        return v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString());
    }

    @SuppressWarnings("unchecked")
    static <T extends JsonElement> T dup(T e) { return e == null ? null : (T) new JsonParser().parse(e.toString()); }

    static JsonElement get(JsonObject o, String key) {
        for (Map.Entry<String, JsonElement> e : o == null ? Set.<Map.Entry<String, JsonElement>>of() : o.entrySet())
            if (e.getKey().equalsIgnoreCase(key) && !e.getValue().isJsonNull()) return e.getValue();
        return null;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static BigDecimal dec(JsonObject o, String key) {
        try {
            return new BigDecimal(s(o, key));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static int i(JsonObject o, String key) { return dec(o, key).intValue(); }

    static boolean b(JsonObject o, String key) { return s(o, key).equalsIgnoreCase("true"); }

    static JsonObject o(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray a(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    /** Copies the given keys from a request body (any casing; nulls skipped) under the app's casing. */
    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (get(from, k) != null) to.add(k, dup(get(from, k)));
    }

    static String now() { return LocalDateTime.now(ZoneOffset.UTC).format(DATE); }

    /** Bumps UpdateTime (ms, strictly rising) so that pollers see the change. */
    void touch(JsonObject o) {
        lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
        o.addProperty("UpdateTime", lastUpdate);
    }

    static <T> List<T> page(List<T> l, int offset, int size) {
        return new ArrayList<>(l.subList(Math.min(offset, l.size()), (int) Math.min(l.size(), (long) offset + Math.max(size, 0))));
    }

    // ---- money

    /** Fiat price of one coin (ticker btc, ltc, bch or pot), or null. */
    BigDecimal rate(String ticker, String currency) {
        String v = s(o(o(data, "rates"), ticker), currency);
        return v.isEmpty() ? null : new BigDecimal(v);
    }

    /** The rates' ticker of the coin an order is paid in: an altcoin's code, else btc. */
    String ticker(String coin) {
        for (JsonObject c : objs(a(data, "altcoins"))) if (s(c, "Name").equalsIgnoreCase(coin)) return s(c, "Code").toLowerCase();
        return "btc";
    }

    /** The amount in coins of the ticker (an order's amounts keep the app's AmountBTC names whatever the coin). */
    BigDecimal toCoin(BigDecimal amount, String currency, String ticker) {
        BigDecimal r = rate(ticker, currency);
        return r == null ? BigDecimal.ZERO : amount.divide(r, 8, RoundingMode.HALF_UP);
    }

    JsonObject price(BigDecimal amount, String code, String ticker) {
        BigDecimal r = rate(ticker, code);
        String sym = s(o(data, "symbols"), code);
        return obj("Amount", amount, "AmountBTC", toCoin(amount, code, ticker), "Rate", r == null ? "0" : r, "Symbol", sym.isEmpty() ? code : sym, "Code", code);
    }

    /** A deterministic base58 string shaped like a bitcoin address, made from the order id. */
    static String paymentAddress(int orderId) {
        try {
            BigInteger n = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(("order-" + orderId).getBytes(StandardCharsets.UTF_8)));
            StringBuilder sb = new StringBuilder("1");
            for (; sb.length() < 34; n = n.divide(BigInteger.valueOf(58)))
                sb.append("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".charAt(n.mod(BigInteger.valueOf(58)).intValue()));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- orders

    /** The status's enum name (Escrow_Paid), whatever its case, spaces or underscores; null when unknown. */
    static String statusName(String s) {
        for (String st : STATUSES) if (st.replace("_", "").equalsIgnoreCase(s.replace(" ", "").replace("_", ""))) return st;
        return null;
    }

    static String currentStatus(JsonObject order) {
        JsonArray h = a(order, "Statuses");
        return h.size() == 0 ? "" : s(h.get(h.size() - 1).getAsJsonObject(), "StatusName");
    }

    void setStatus(JsonObject order, String name, String reason) {
        JsonArray h = a(order, "Statuses");
        for (JsonObject st : objs(h)) st.addProperty("IsCurrent", false);
        order.add("Statuses", add(h, obj("ID", nextId("status"), "StatusCreated", now(), "Reason", reason, "IsCurrent", true, "StatusName", name)));
        touch(order);
    }

    BigDecimal totalBtc(JsonObject order) {
        BigDecimal t = BigDecimal.ZERO;
        for (JsonObject it : objs(a(order, "OrderItems"))) t = t.add(dec(o(it, "Price"), "AmountBTC").multiply(BigDecimal.valueOf(i(it, "Qty"))));
        for (JsonObject f : objs(a(order, "Fees"))) t = t.add(dec(f, "AmountBTC"));
        return t;
    }

    /** A payment seen on the order's address: Unpaid becomes Paid, and Confirmed past one confirmation. */
    void receivePayment(int orderId, String txId, String amountBtc, int confirmations) {
        JsonObject order = need("order", orderId), p = null;
        for (JsonObject x : objs(a(order, "Payments"))) if (s(x, "TransactionId").equals(txId)) p = x;
        if (p == null) order.add("Payments", add(a(order, "Payments"), p = obj("ID", nextId("payment"), "TransactionId", txId,
                "Amount", amountBtc != null ? new BigDecimal(amountBtc) : totalBtc(order))));
        p.addProperty("Confirmations", confirmations);
        order.addProperty("Confirmations", confirmations);
        String cur = currentStatus(order);
        if (cur.equals("Unpaid") || cur.equals("Incomplete")) setStatus(order, cur = "Paid", "Payment " + txId);
        if (confirmations > 1 && cur.equals("Paid")) setStatus(order, "Confirmed", "Payment " + txId + " confirmed");
        touch(order);
    }

    // ---- views

    JsonObject userJson(JsonObject u, boolean withSellers) {
        JsonObject j = obj("Success", "1", "EType", "selleruser");
        copy(u, j, "ID", "Address", "UserName", "Email", "Role");
        if (withSellers) {
            j.add("Sellers", map("Global_Admin".equals(s(u, "Role")) ? all("seller") : where("seller", "ID", i(u, "SellerId")), sel -> sellerJson(sel, 2)));
        }
        return j;
    }

    /** level 0: the seller alone; 1: with its Catalogs and Locations; 2: also with its Users. */
    JsonObject sellerJson(JsonObject sel, int level) {
        JsonObject j = dup(sel);
        int id = i(sel, "ID");
        j.addProperty("EType", "seller");
        j.add("ProductNames", map(where("product", "SellerId", id), p -> el(s(p, "Name"))));
        if (level > 0) j.add("Catalogs", map(where("catalog", "SellerId", id), this::catalogJson));
        if (level > 0) j.add("Locations", map(where("location", "SellerId", id), this::locationJson));
        if (level > 1) j.add("Users", map(where("user", "SellerId", id), u -> userJson(u, false)));
        return j;
    }

    JsonObject catalogJson(JsonObject c) {
        JsonObject j = dup(c);
        j.addProperty("Success", "1");
        j.addProperty("EType", "catalog");
        j.addProperty("ProductCount", String.valueOf(where("product", "CatalogId", i(c, "ID")).size()));
        return j;
    }

    JsonObject locationJson(JsonObject l) {
        JsonObject j = obj("Success", "1", "EType", "location");
        copy(l, j, "ID", "Address", "Name");
        return j;
    }

    /** Prices are shown in the seller's currency at the current rate. */
    JsonObject productJson(JsonObject p, boolean withSeller) {
        JsonObject j = dup(p), sel = need("seller", i(p, "SellerId")), cat = get("catalog", i(p, "CatalogId"));
        String code = s(sel, "CurrencyCode");
        j.addProperty("Success", "1");
        j.addProperty("EType", "product");
        j.add("Price", price(dec(o(p, "Price"), "Amount"), code, "btc"));
        for (JsonObject at : objs(a(j, "Attributes")))
            for (JsonObject v : objs(a(at, "Values"))) v.add("AdditionalPriceBTC", el(toCoin(dec(v, "AdditionalPrice"), code, "btc")));
        if (cat != null) {
            j.add("Catalog", obj("ID", i(cat, "ID"), "Name", s(cat, "Name"), "Address", s(cat, "Address")));
            for (JsonObject cc : objs(a(cat, "Categories"))) if (i(cc, "ID") == i(p, "CategoryId")) j.add("CatalogCategory", cc);
        }
        if (withSeller) j.add("Seller", sellerJson(sel, 1));
        return j;
    }

    /** The current status as Status; feedback attached to the order and its items. */
    JsonObject orderJson(JsonObject order, boolean withSeller) {
        JsonObject j = dup(order), sel = get("seller", i(order, "SellerId"));
        JsonArray h = a(j, "Statuses");
        j.remove("Statuses");
        j.addProperty("Success", "1");
        j.addProperty("EType", "order");
        if (h.size() > 0) j.add("Status", h.get(h.size() - 1));
        for (JsonObject f : where("feedback", "OrderId", i(order, "ID"))) j.add("Feedback", dup(f));
        for (JsonObject it : objs(a(j, "OrderItems")))
            for (JsonObject f : where("feedback", "OrderItemId", i(it, "ID"))) it.add("Feedback", dup(f));
        if (withSeller && sel != null) j.add("Seller", sellerJson(sel, 1));
        return j;
    }

    JsonObject feedbackJson(JsonObject f) {
        JsonObject j = dup(f), order = get("order", i(f, "OrderId") + i(f, "ItemOrderId"));
        if (order != null) j.add("Order", orderJson(order, false));
        return j;
    }

    /** A message's Id is its order's id (0 in the admin chat): the app reads it as the order id. */
    static JsonObject msgJson(JsonObject m) {
        return obj("Id", i(m, "OrderId"), "Message", s(m, "Message"), "Created", s(m, "Created"), "IsFromSeller", b(m, "IsFromSeller"),
                "IsAdminMessage", b(m, "IsAdminMessage"), "IsUnread", b(m, "IsUnread"), "sellerId", i(m, "SellerId"));
    }

    JsonObject bookmarkJson(JsonObject bm) { return obj("Id", i(bm, "ID"), "Seller", sellerJson(need("seller", i(bm, "SellerId")), 1)); }
}
