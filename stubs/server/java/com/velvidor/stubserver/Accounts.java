// Stand-in for the app's backend (com.service.ServiceURL), which can't be had here: users, sellers, locations, shipping, devices, settings.
package com.velvidor.stubserver;

import static com.velvidor.stubserver.Store.*;

import com.google.gson.*;
import com.velvidor.stubserver.StubServer.*;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.*;

/** Login, users, password reset; registration and seller settings; locations, delivery, abuse reports; devices, bookmarks; settings, home page, rates. */
class Accounts {
    static final String[] SELLER_FIELDS = {"Name", "Description", "IsAd", "PaymentAddress", "RequireBuyerLocation", "StoreIsClosed", "PrivacySwitchOff",
            "NewOrderNotification", "CurrencyCode", "Street1", "City", "Country", "Email", "Phone", "Website", "OtherInfo", "Latitude", "Longitude", "State", "Zip",
            "YoutubeVideoLink"};
    static final List<String> FLAGS = List.of("IsAd", "RequireBuyerLocation", "StoreIsClosed", "PrivacySwitchOff", "NewOrderNotification");
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    static final long RESET_MS = 30 * 60000;

    private final Store st;
    private final SecureRandom random = new SecureRandom();

    Accounts(StubServer srv) {
        st = srv.st;
        // Users
        srv.on("POST", "login", r -> {
            JsonObject u = r.user(), sel = u == null ? null : st.get("seller", i(u, "SellerId"));
            if (u == null) return Reply.err(401, 16, "Wrong login or password");
            saveDevice(r.obj());
            if (sel != null) sel.addProperty("LastUserActivity", now());
            return Reply.ok(st.userJson(u, true));
        });
        srv.on("GET", "selleruser", r -> Reply.ok(st.userJson(r.me(), true)));
        srv.on("POST", "selleruser", r -> {
            JsonObject u = obj("SellerId", i(manager(r), "SellerId"), "Role", role(s(r.obj(), "role")));
            setUser(u, r.obj());
            if (s(u, "Password").isEmpty()) throw Fail.bad("A password is required");
            return Reply.json(201, st.userJson(st.put("user", u), false));
        });
        srv.on("PUT", "selleruser/*", r -> {
            JsonObject u = user(r);
            if (!s(r.obj(), "role").isEmpty() && !"Global_Admin".equals(s(u, "Role"))) u.addProperty("Role", role(s(r.obj(), "role")));
            setUser(u, r.obj());
            return Reply.ok(st.userJson(u, false));
        });
        srv.on("DELETE", "selleruser/*", r -> {
            st.remove("user", i(user(r), "ID"));
            return Reply.ok();
        });
        srv.on("POST", "selleruser/*/ResetPassword", r -> {
            JsonObject u = st.userByLogin(r.arg(0));
            if (u == null) throw Fail.notFound("User");
            u.addProperty("ResetCode", String.format("%06d", random.nextInt(1000000)));
            u.addProperty("ResetTime", System.currentTimeMillis());
            u.remove("ResetToken");
            return Reply.ok();
        });
        srv.on("POST", "selleruser/*/CheckCode/*", r -> {
            JsonObject u = st.userByLogin(r.arg(0));
            String bad = resetProblem(u, "ResetCode", r.arg(1));
            if (bad != null) return Reply.text(400, bad);
            u.addProperty("ResetToken", UUID.randomUUID().toString().replace("-", ""));
            return Reply.ok(u.get("ResetToken"));
        });
        srv.on("POST", "selleruser/*/ChangePassword/*/NewPassword/*", r -> {
            JsonObject u = st.userByLogin(r.arg(0));
            String bad = resetProblem(u, "ResetToken", r.arg(1));
            if (bad != null) return Reply.text(400, bad);
            u.addProperty("Password", r.arg(2));
            u.remove("ResetCode");
            u.remove("ResetToken");
            return Reply.ok(el("OK"));
        });

        // Sellers
        srv.on("POST", "seller", r -> {
            List<JsonObject> users = objs(a(r.obj(), "SellerUsers"));
            JsonObject u = obj("Role", "Admin"), sel = newSeller();
            if (!users.isEmpty()) setUser(u, users.get(0));
            if (s(u, "UserName").isEmpty() || s(u, "Password").isEmpty()) throw Fail.bad("A login and a password are required");
            copySeller(r.obj(), st.put("seller", sel));
            st.put("user", u).addProperty("SellerId", i(sel, "ID"));
            st.put("catalog", obj("Name", "Main", "IsDefault", true, "SellerId", i(sel, "ID"), "Categories", new JsonArray()));
            return Reply.json(201, st.sellerJson(sel, 2));
        });
        srv.on("GET", "seller/list/search", r -> Reply.ok(map(st.all("seller"), sel -> st.sellerJson(sel, 1))));
        srv.on("GET", "seller/*", r -> Reply.ok(st.sellerJson(st.find("seller", r.arg(0)), 1)));
        srv.on("POST", "seller/*", r -> {
            JsonObject sel = mine(r, r.arg(0)), wh = o(r.obj(), "WorkingHours"), oh = new JsonObject();
            copySeller(r.obj(), sel);
            for (String d : DAYS) {
                JsonObject day = o(wh, d);
                if (day != null) oh.add(d, obj("OpenHours", s(day, "openHours"), "ClosedHours", s(day, "closedHours"), "IsClosed", b(day, "isClosed")));
            }
            if (wh != null) sel.add("OpeningHours", oh);
            else sel.remove("OpeningHours");
            return Reply.ok(st.sellerJson(sel, 2));
        });
        srv.on("DELETE", "seller/*", r -> {
            int id = i(mine(r, r.arg(0)), "ID");
            for (String kind : new String[]{"user", "catalog", "product", "location", "order", "bookmark"})
                for (JsonObject o : st.where(kind, "SellerId", id)) st.remove(kind, i(o, "ID"));
            st.remove("seller", id);
            return new Reply(204, "application/json; charset=utf-8", new byte[0]);
        });
        srv.on("POST", "seller/*/UploadImage", r -> {
            JsonObject sel = mine(r, r.arg(0));
            sel.addProperty("ImageName", st.saveFile("SellerIcons", "seller" + i(sel, "ID"), r.file()));
            return Reply.ok(st.sellerJson(sel, 2));
        });
        srv.on("GET", "seller/*/location/*", r -> {
            JsonObject sel = st.find("seller", r.arg(0)), l = st.find("location", r.arg(1));
            if (i(l, "SellerId") != i(sel, "ID")) throw Fail.notFound("location");
            return Reply.ok(st.locationJson(l));
        });

        // Locations (legacy form posts that answer with the seller) and delivery
        srv.on("POST", "location", r -> saveLocation(r, obj("SellerId", i(r.mySeller(), "ID"))));
        srv.on("POST", "location/*", r -> saveLocation(r, location(r)));
        srv.on("DELETE", "location/*", r -> {
            st.remove("location", i(location(r), "ID"));
            return Reply.ok();
        });
        srv.on("POST", "Delivery", r -> {
            JsonObject b = r.obj();
            r.mySeller().add("Deliveries", obj("DeliveryFixedRate", obj("Rate", dec(b, "rate"), "RateForItem", dec(b, "rateForItem"),
                    "InternationalRate", dec(b, "internationalRate"), "InternationalRateForItem", dec(b, "internationalRateForItem"),
                    "Country", s(b, "country"), "HasIntenationalDelivery", b(b, "hasIntenationalDelivery"))));
            return Reply.ok();
        });
        srv.on("DELETE", "Delivery/*", r -> {
            mine(r, r.arg(0)).remove("Deliveries");
            return Reply.ok();
        });

        // Abuse reports
        srv.on("POST", "ReportAbuse", r -> {
            JsonObject sel = st.need("seller", i(r.obj(), "sellerId"));
            sel.add("ReportAbuses", add(a(sel, "ReportAbuses"), obj("Id", st.nextId("report"), "Reason", s(r.obj(), "reason"))));
            return Reply.ok();
        });
        srv.on("PUT", "ReportAbuse/*", r -> {
            r.admin();
            st.need("seller", r.intArg(0)).add("ReportAbuses", new JsonArray());
            return Reply.text(200, "OK");
        });

        // Devices and bookmarks
        srv.on("POST", "Device", r -> Reply.ok(saveDevice(r.obj())));
        srv.on("GET", "Device/*/Bookmarks", r -> Reply.ok(map(st.where("bookmark", o -> s(o, "DeviceId").equals(r.arg(0))), st::bookmarkJson)));
        srv.on("GET", "Device/*/Seller/*", r -> {
            JsonObject bm = bookmark(r.arg(0), r.intArg(1));
            return bm == null ? Reply.json(404, new JsonObject()) : Reply.ok(st.bookmarkJson(bm));
        });
        srv.on("POST", "Bookmark", r -> {
            JsonObject b = r.obj(), bm = bookmark(s(b, "deviceId"), i(st.need("seller", i(b, "sellerId")), "ID"));
            return Reply.ok(st.bookmarkJson(bm != null ? bm : st.put("bookmark", obj("DeviceId", s(b, "deviceId"), "SellerId", i(b, "sellerId")))));
        });
        srv.on("DELETE", "Bookmark/*", r -> {
            st.remove("bookmark", i(st.need("bookmark", r.intArg(0)), "ID"));
            return Reply.text(200, "");
        });

        // Settings, home page, and what the server keeps from its data file
        srv.on("GET", "AppSettings", r -> Reply.ok(obj("Settings", st.get("settings", 1).get("Settings"))));
        srv.on("POST", "AppSettings", r -> {
            r.admin();
            if (o(r.obj(), "settings") != null) st.get("settings", 1).add("Settings", o(r.obj(), "settings"));
            return Reply.ok();
        });
        srv.on("GET", "AdminSeller", r -> {
            r.admin();
            return Reply.ok(map(st.all("seller"), sel -> el(s(sel, "Name"))));
        });
        srv.on("GET", "HomePage", r -> {
            return Reply.ok(obj("Slides", map(st.where("seller", o -> b(o, "IsAd") && !s(o, "ImageName").isEmpty()),
                    sel -> obj("ImageName", s(sel, "ImageName"), "SellerAddress", s(sel, "Address")))));
        });
        srv.on("GET", "AltCoins", r -> Reply.ok(st.data.get("altcoins")));
        srv.on("GET", "ShippingCompany", r -> Reply.ok(st.data.get("shippingCompanies")));
        srv.on("GET", "Rate/*/*", r -> {
            BigDecimal rate = st.rate(r.arg(0).toLowerCase(), r.arg(1).toUpperCase());
            return rate == null ? Reply.err(404, 3, "No rate") : Reply.text(200, rate.toPlainString());
        });
        srv.on("GET", "Checkout/Nodes", r -> Reply.ok(st.data.get("coinNodes")));
        srv.on("GET", "Checkout/Available", r -> b(st.data, "checkoutAvailable") ? Reply.text(200, "true") : Reply.text(503, "false"));
    }

    private JsonObject manager(Req r) {
        if (!List.of("Admin", "Global_Admin").contains(s(r.me(), "Role"))) throw new Fail(Reply.err(401, 12, "For admins only"));
        return r.me();
    }

    /** A user of the caller's seller, for its admin. */
    private JsonObject user(Req r) {
        manager(r);
        JsonObject u = st.need("user", r.intArg(0));
        r.owns(i(u, "SellerId"));
        return u;
    }

    private JsonObject mine(Req r, String seller) {
        JsonObject sel = st.find("seller", seller);
        r.owns(i(sel, "ID"));
        return sel;
    }

    private JsonObject location(Req r) {
        JsonObject l = st.need("location", r.intArg(0));
        r.owns(i(l, "SellerId"));
        return l;
    }

    private static String role(String r) {
        for (String x : new String[]{"Admin", "Orders_Only", "Products_Only"}) if (x.equalsIgnoreCase(r.replace(" ", "_"))) return x;
        throw Fail.bad("Unknown role: " + r);
    }

    /** userName, email and password (when given) of a gson SellerUser; a taken login or email is refused. */
    private void setUser(JsonObject u, JsonObject b) {
        for (String k : new String[]{"UserName", "Email"}) {
            JsonObject other = s(b, k).isEmpty() ? null : st.userByLogin(s(b, k));
            if (other != null && other != u) throw Fail.bad("The " + (k.equals("Email") ? "email " : "login ") + s(b, k) + " is already taken");
            if (!s(b, k).isEmpty() || !u.has(k)) u.addProperty(k, s(b, k));
        }
        if (!s(b, "password").isEmpty()) u.addProperty("Password", s(b, "password"));
    }

    private static String resetProblem(JsonObject u, String key, String given) {
        if (u == null || !u.has("ResetCode")) return "NotFound";
        if (System.currentTimeMillis() - u.get("ResetTime").getAsLong() > RESET_MS) return "Expired";
        return s(u, key).equals(given) ? null : "Wrong";
    }

    private static JsonObject newSeller() {
        JsonObject sel = obj("Created", now(), "LastUserActivity", now(), "RatingVotes", 0, "Rating", 0.0, "ReportAbuses", new JsonArray(),
                "CheckoutAltcoins", new JsonArray(), "ImageName", "");
        for (String k : SELLER_FIELDS) sel.add(k, el(FLAGS.contains(k) ? (Object) false : k.startsWith("L") ? "0.0" : k.equals("CurrencyCode") ? "USD" : ""));
        return sel;
    }

    /** The fields of a gson Seller (any casing); checkoutAltcoins' names as the app reads them ("Bitcoin Cash"). */
    private static void copySeller(JsonObject b, JsonObject sel) {
        copy(b, sel, SELLER_FIELDS);
        if (get(b, "checkoutAltcoins") == null) return;
        sel.add("CheckoutAltcoins", map(objs(a(b, "checkoutAltcoins")),
                c -> obj("Name", s(c, "name").replace("_", " "), "PaymentAddress", s(c, "paymentAddress"), "CheckoutAvailable", b(c, "checkoutAvailable"))));
    }

    private Reply saveLocation(Req r, JsonObject l) {
        if (s(r.obj(), "name").isEmpty()) throw Fail.bad("A name is required");
        l.addProperty("Name", s(r.obj(), "name"));
        return Reply.ok(st.sellerJson(st.need("seller", i(st.put("location", l), "SellerId")), 2));
    }

    private JsonObject saveDevice(JsonObject b) {
        String id = s(b, "deviceID");
        if (id.isEmpty()) return new JsonObject();
        List<JsonObject> known = st.where("device", o -> s(o, "deviceID").equals(id));
        JsonObject d = known.isEmpty() ? st.put("device", new JsonObject()) : known.get(0);
        copy(b, d, "deviceID", "googleID", "imei", "uid", "refundAddress");
        return d;
    }

    private JsonObject bookmark(String deviceId, int sellerId) {
        for (JsonObject bm : st.where("bookmark", o -> s(o, "DeviceId").equals(deviceId) && i(o, "SellerId") == sellerId)) return bm;
        return null;
    }
}
