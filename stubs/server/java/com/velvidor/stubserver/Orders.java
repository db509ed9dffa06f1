// Stand-in for the app's backend (com.service.ServiceURL), which can't be had here: orders, payments, tracking, feedback, messages, admin dashboard.
package com.velvidor.stubserver;

import static com.velvidor.stubserver.Store.*;

import com.google.gson.*;
import com.velvidor.stubserver.StubServer.*;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;

/** Checkout and the order's life (statuses, payments, tracking), feedback, order and admin messages, the admin dashboard. */
class Orders {
    static final String[][] LOCATION = {{"names", "BuyerNames"}, {"buyeraddress1", "BuyerAddress"}, {"buyeraddress2", "BuyerAddress2"}, {"buyercity", "BuyerCity"},
            {"buyercountry", "BuyerCountry"}, {"buyerzip", "BuyerZip"}, {"buyerstate", "BuyerState"}, {"buyertel", "BuyerTel"}, {"buyeremail", "BuyerEmail"},
            {"buyerotherinfo", "BuyerOtherInfo"}};
    static final Map<String, String> TRACKING = Map.of("not_shipped", "notshipped", "part_shipped", "shipped_partial");
    static final int ALL = Integer.MAX_VALUE;

    private final Store st;

    Orders(StubServer srv) {
        st = srv.st;
        // Orders and payments
        srv.on("POST", "Order", r -> Reply.json(201, st.orderJson(create(r.obj()), true)));
        srv.on("GET", "Order/*", r -> Reply.ok(st.orderJson(st.need("order", r.intArg(0)), true)));
        srv.on("POST", "Order/*", r -> Reply.ok(st.orderJson(changeStatus(markItems(mine(r, r.intArg(0)), r.obj()), r.obj(), "By the seller"), false)));
        srv.on("DELETE", "Order/*", r -> {
            st.remove("order", i(buyersOrder(r.intArg(0), r.query.getOrDefault("deviceid", "")), "ID"));
            return Reply.ok();
        });
        srv.on("POST", "Order/*/ChangeStatus/*", r -> Reply.ok(st.orderJson(changeStatus(buyersOrder(r.intArg(0), r.arg(1)), r.obj(), "By the buyer"), false)));
        srv.on("GET", "Order/*/Payments", r -> {
            JsonArray pays = a(st.need("order", r.intArg(0)), "Payments");
            return pays.size() == 0 ? Reply.err(404, 3, "No payment yet") : Reply.ok(pays.get(pays.size() - 1));
        });
        srv.on("GET", "Order/*/Payments/Transaction/*", r -> {
            for (JsonObject p : objs(a(st.need("order", r.intArg(0)), "Payments"))) if (s(p, "TransactionId").equals(r.arg(1))) return Reply.ok(p);
            return Reply.err(201, 3, "Transaction not seen");
        });
        srv.on("GET", "Order/*/ResetPaymentTime", r -> {
            JsonObject order = st.need("order", r.intArg(0));
            String code = s(st.need("seller", i(order, "SellerId")), "CurrencyCode"), ticker = st.ticker(s(order, "CheckoutCurrency"));
            for (JsonObject it : objs(a(order, "OrderItems"))) it.add("Price", st.price(dec(o(it, "Price"), "Amount"), code, ticker));
            for (JsonObject f : objs(a(order, "Fees"))) f.add("AmountBTC", el(st.toCoin(dec(f, "Amount"), code, ticker)));
            order.addProperty("OrderCreated", now());
            st.touch(order);
            return Reply.ok(st.orderJson(order, true));
        });
        srv.on("GET", "Order/Address/*", r -> {
            JsonObject order = st.find("order", r.arg(0));
            r.owns(i(order, "SellerId"));
            return Reply.ok(st.orderJson(order, true));
        });
        srv.on("GET", "Order/GetOrdersByDevice/*/*/*", r -> list(st.where("order", o -> s(o, "DeviceId").equals(r.arg(0))), r.intArg(1), r.intArg(2), true));
        // seller/{address}/{status}/{offset}/{pageSize}, the date filter either as a query or glued to the page size
        srv.on("GET", "seller/*/*/*/*", r -> {
            int seller = i(st.find("seller", r.arg(0)), "ID");
            r.owns(seller);
            Matcher m = Pattern.compile("(\\d+)\\??(.*)").matcher(r.arg(3));
            if (!m.matches()) throw Fail.notFound(r.arg(3));
            Req.parseQuery(m.group(2), r.query);
            String status = statusName(r.arg(1));
            Predicate<JsonObject> p = dates(r.query);
            return list(st.where("order", o -> i(o, "SellerId") == seller && ("All".equals(status) || currentStatus(o).equals(status)) && p.test(o)),
                    r.intArg(2), Integer.parseInt(m.group(1)), false);
        });
        srv.on("GET", "OrderList/UpdatedOrders/After/*", r -> {
            int after = r.intArg(0), seller = i(r.mySeller(), "ID");
            return list(st.where("order", o -> i(o, "SellerId") == seller && i(o, "ID") > after), 0, ALL, false);
        });
        srv.on("POST", "OrderList/UpdatedOrders", r -> {
            int seller = i(r.mySeller(), "ID");
            JsonArray ids = a(r.obj(), "orderIds"), times = a(r.obj(), "updateTimes");
            Map<Integer, Long> was = new HashMap<>();
            for (int k = 0; k < ids.size() && k < times.size(); k++) was.put(ids.get(k).getAsInt(), times.get(k).getAsLong());
            return list(st.where("order", o -> i(o, "SellerId") == seller && was.containsKey(i(o, "ID"))
                    && was.get(i(o, "ID")) != o.get("UpdateTime").getAsLong()), 0, ALL, false);
        });

        // Tracking
        srv.on("POST", "OrderItemTracking", r -> {
            for (JsonObject t : objs(r.array())) {
                JsonObject order = orderOfItem(i(t, "orderItemId")), info = o(t, "shippingInfo"), company = o(info, "company"), known = null;
                r.owns(i(order, "SellerId"));
                for (JsonObject c : objs(a(st.data, "shippingCompanies"))) if (i(c, "Id") == i(company, "Id")) known = c;
                if (known == null && company != null) known = obj("Id", 0, "CompanyName", s(company, "CompanyName"), "TrackingUrl", s(company, "TrackingUrl"));
                track(order, t, info == null ? null : obj("Id", i(info, "id") > 0 ? i(info, "id") : st.nextId("shipping"), "Created", now(),
                        "Notes", s(info, "note"), "TrackingNumber", s(info, "trackingNumber"), "Company", known));
            }
            return Reply.ok();
        });
        srv.on("POST", "OrderItemTracking/ItemReceiveConfirmation/*", r -> {
            for (JsonObject t : objs(r.array())) track(checkDevice(orderOfItem(i(t, "orderItemId")), r.arg(0)), t, null);
            return Reply.ok();
        });

        // Feedback: on the order (for the seller) or on an item (for its product), from the device that ordered
        srv.on("POST", "Feedback", r -> {
            JsonObject b = r.obj(), order, f;
            int itemId = i(b, "orderItemId");
            if (itemId > 0) {
                JsonObject item = item(order = orderOfItem(itemId), itemId);
                f = obj("ProductName", s(item, "ProductName"), "FeedbackType", "product", "OrderItemId", itemId, "ItemOrderId", i(order, "ID"), "ProductId", i(item, "ProductID"));
            } else {
                f = obj("ProductName", "", "FeedbackType", "seller", "OrderId", i(order = st.need("order", i(b, "orderId")), "ID"));
            }
            checkDevice(order, s(b, "deviceId"));
            if (!st.where("feedback", o -> i(o, "OrderId") == i(f, "OrderId") && i(o, "OrderItemId") == itemId).isEmpty()) throw Fail.bad("Feedback was given already");
            f.addProperty("Rating", i(b, "rating"));
            f.add("Comments", arr(obj("Created", now(), "Comment", s(b, "comment"), "IsSeller", false)));
            f.addProperty("SellerId", i(order, "SellerId"));
            st.put("feedback", f);
            rate(st.get("product", i(f, "ProductId")), "ProductId");
            rate(st.get("seller", i(f, "SellerId")), "SellerId");
            st.touch(order);
            return Reply.json(201, st.feedbackJson(f));
        });
        srv.on("GET", "Feedback/*", r -> Reply.ok(st.feedbackJson(st.need("feedback", r.intArg(0)))));
        srv.on("PUT", "Feedback/*", r -> {
            JsonObject f = st.need("feedback", r.intArg(0));
            r.owns(i(f, "SellerId"));
            JsonArray comments = new JsonArray();
            for (JsonObject c : objs(a(f, "Comments"))) if (!b(c, "IsSeller")) comments.add(c);
            f.add("Comments", add(comments, obj("Created", now(), "Comment", s(r.obj(), "comment"), "IsSeller", true)));
            return Reply.ok(st.feedbackJson(f));
        });
        srv.on("GET", "feedback/product/*", r -> feedbacks(st.where("feedback", "ProductId", r.intArg(0)), 0, ALL));
        srv.on("GET", "feedback/seller/*", r -> feedbacks(st.where("feedback", o -> i(o, "SellerId") == r.intArg(0) && i(o, "OrderId") > 0), 0, ALL));
        srv.on("GET", "Feedback/All/*/*/*", r -> feedbacks(st.where("feedback", "SellerId", r.intArg(0)), r.intArg(1), r.intArg(2)));

        // Messages
        srv.on("GET", "OrderMessage/*", r -> messages(st.where("message", "OrderId", r.intArg(0))));
        srv.on("POST", "OrderMessage/PostMessage", r -> {
            JsonObject order = st.need("order", i(r.obj(), "orderId"));
            return Reply.json(201, msgJson(message(i(order, "ID"), i(order, "SellerId"), s(r.obj(), "message"), false, false)));
        });
        srv.on("POST", "OrderMessage/PostMessage/*", r -> {
            JsonObject order = mine(r, i(r.obj(), "orderId"));
            message(i(order, "ID"), i(order, "SellerId"), s(r.obj(), "message"), !r.isAdmin(), r.isAdmin());
            return messages(st.where("message", "OrderId", i(order, "ID")));
        });
        srv.on("GET", "AdminMessage", r -> {
            Map<Integer, JsonArray> groups = new TreeMap<>();
            for (JsonObject m : st.where("message", "SellerId", i(r.mySeller(), "ID"))) groups.computeIfAbsent(i(m, "OrderId"), k -> new JsonArray()).add(msgJson(m));
            JsonArray a = new JsonArray();
            groups.forEach((k, v) -> a.add(obj("Key", k, "Value", v)));
            return Reply.ok(a);
        });
        srv.on("POST", "AdminMessage", r -> adminChat(i(message(0, i(r.mySeller(), "ID"), s(r.obj(), "message"), true, false), "SellerId")));
        srv.on("POST", "AdminMessage/Admin/*", r -> {
            r.admin();
            return adminChat(i(message(0, i(st.need("seller", i(r.obj(), "sellerId")), "ID"), s(r.obj(), "message"), false, true), "SellerId"));
        });
        srv.on("GET", "AdminMessage/Seller/*", r -> {
            r.admin();
            return adminChat(r.intArg(0));
        });
        // A seller opened a conversation (entityId = the order, 0 = the admin chat): its messages are read
        srv.on("POST", "SellerActivity", r -> {
            JsonObject me = r.me(), b = r.obj(), sel = st.get("seller", i(me, "SellerId"));
            if (sel != null) sel.addProperty("LastUserActivity", now());
            if (sel != null && "Message".equalsIgnoreCase(s(b, "activityType")))
                for (JsonObject m : st.where("message", o -> i(o, "SellerId") == i(sel, "ID") && i(o, "OrderId") == i(b, "entityId") && !b(o, "IsFromSeller")))
                    m.addProperty("IsUnread", false);
            return Reply.ok();
        });

        // Admin dashboard
        srv.on("GET", "AdminDashboard", r -> {
            r.admin();
            List<JsonObject> sellers = st.all("seller");
            JsonObject last = sellers.isEmpty() ? null : sellers.get(sellers.size() - 1);
            return Reply.ok(obj("AllSellers", "" + sellers.size(), "LastAddedSeller", s(last, "Name"), "LastAddedSellerDate", s(last, "Created"),
                    "AllEscrowOrders", "" + st.where("order", o -> b(o, "IsEscrowOrder")).size(), "AllOrders", "" + st.all("order").size()));
        });
        srv.on("GET", "AdminDashboard/GetOrdersByFilters/*/*", r -> {
            r.admin();
            String status = statusName(r.query.getOrDefault("status", "All")), seller = r.query.get("seller");
            boolean escrow = "true".equalsIgnoreCase(r.query.get("escrow"));
            Predicate<JsonObject> p = dates(r.query);
            return list(st.where("order", o -> ("All".equals(status) || currentStatus(o).equals(status)) && (!escrow || b(o, "IsEscrowOrder")) && p.test(o)
                    && (seller == null || seller.equalsIgnoreCase(s(st.get("seller", i(o, "SellerId")), "Name")))), r.intArg(0), r.intArg(1), true);
        });
        srv.on("POST", "AdminDashboard/ChangeStatus/*", r -> {
            r.admin();
            JsonObject order = st.need("order", r.intArg(0));
            copy(r.obj(), order, "EscrowTX");
            return Reply.ok(st.orderJson(changeStatus(order, r.obj(), "By the admin"), false));
        });
    }

    /**
     * Items priced from their products (plus the chosen options) in the seller's currency, and in the coin the order is
     * paid in; fees as sent; the payment address made here.
     */
    private JsonObject create(JsonObject b) {
        List<JsonObject> items = objs(a(b, "items"));
        if (items.isEmpty()) throw Fail.bad("An order needs items");
        JsonObject sel = st.need("seller", i(b, "sellerID") > 0 ? i(b, "sellerID") : i(st.need("product", i(items.get(0), "ProductId")), "SellerId"));
        String code = s(sel, "CurrencyCode"), coin = s(b, "checkoutCurrency").isEmpty() ? "Bitcoin" : s(b, "checkoutCurrency").replace("_", " "), ticker = st.ticker(coin);
        JsonArray lines = new JsonArray(), fees = new JsonArray();
        for (JsonObject it : items) {
            JsonObject p = st.need("product", i(it, "ProductId")), pj = st.productJson(p, false);
            List<Integer> chosen = new ArrayList<>();
            for (JsonElement v : a(it, "attributeValueIds")) chosen.add(v.getAsInt());
            BigDecimal amount = dec(o(p, "Price"), "Amount");
            JsonArray attrs = new JsonArray();
            for (JsonObject at : objs(a(pj, "Attributes"))) {
                JsonArray vals = new JsonArray();
                for (JsonObject v : objs(a(at, "Values"))) {
                    if (!chosen.contains(i(v, "Id"))) continue;
                    vals.add(v);
                    amount = amount.add(dec(v, "AdditionalPrice"));
                }
                at.add("Values", vals);
                if (vals.size() > 0) attrs.add(at);
            }
            String image = "";
            for (JsonObject img : objs(a(p, "Images"))) if (image.isEmpty() || b(img, "IsDefault")) image = s(img, "Name");
            lines.add(obj("ID", st.nextId("orderitem"), "Qty", Math.max(1, i(it, "Qty")), "Price", st.price(amount, code, ticker), "ProductID", i(p, "ID"),
                    "DownloadFileName", s(p, "DownloadFileName"), "DownloadFileSize", i(p, "DownloadFileSize"), "ProductAddress", s(p, "Address"),
                    "ProductName", s(p, "Name"), "ProductDescription", s(p, "Description"), "ProductSKU", s(p, "SKU"), "ImageName", image, "Attributes", attrs,
                    "Trackings", new JsonArray(), "OrderItemStatus", obj("ID", st.nextId("status"), "StatusCreated", now(), "Reason", "", "IsCurrent", true, "StatusName", "Created")));
        }
        for (JsonObject f : objs(a(b, "Fees")))
            fees.add(obj("Id", st.nextId("fee"), "Type", s(f, "Type").toLowerCase(), "Amount", dec(f, "Amount"), "AmountBTC", st.toCoin(dec(f, "Amount"), code, ticker)));
        JsonObject location = new JsonObject();
        for (String[] k : LOCATION) location.addProperty(k[1], s(b, k[0]));
        if (!s(b, "sellerlocationid").isEmpty()) location.add("SellerLocation", st.locationJson(st.need("location", i(b, "sellerlocationid"))));
        List<JsonObject> device = st.where("device", o -> s(o, "deviceID").equals(s(b, "deviceID")));
        int id = st.nextId("order");
        JsonObject order = obj("ID", id, "OrderCreated", now(), "Comment", s(b, "comment"), "TempPaymentAddress", paymentAddress(id),
                "RefundAddress", device.isEmpty() ? "" : s(device.get(0), "refundAddress"), "SharedOrder", b(b, "sharedOrder"), "IsEscrowOrder", b(b, "escrowCheckoutMode"),
                "EscrowTX", s(b, "escrowTx"), "CheckoutCurrency", coin,
                "Confirmations", 0, "SellerId", i(sel, "ID"), "DeviceId", s(b, "deviceID"), "Location", location, "Payments", new JsonArray(), "Fees", fees, "OrderItems", lines);
        st.setStatus(order, statusName(s(b, "orderstatus")) == null ? "Incomplete" : statusName(s(b, "orderstatus")), "Created");
        return st.put("order", order);
    }

    /** A new status (from orderstatus) goes on the order's history. */
    private JsonObject changeStatus(JsonObject order, JsonObject b, String reason) {
        String status = statusName(s(b, "orderstatus"));
        if (status == null || status.equals("All")) throw Fail.bad("Unknown status: " + s(b, "orderstatus"));
        if (!status.equals(currentStatus(order))) st.setStatus(order, status, reason);
        return order;
    }

    /** The seller's item marks: items[].Status (Highlight or Created) onto each item's OrderItemStatus. */
    private JsonObject markItems(JsonObject order, JsonObject b) {
        for (JsonObject sent : objs(a(b, "items"))) {
            JsonObject it = item(order, i(sent, "ID"));
            if (it == null || s(sent, "Status").isEmpty() || s(sent, "Status").equalsIgnoreCase(s(o(it, "OrderItemStatus"), "StatusName"))) continue;
            it.add("OrderItemStatus", obj("ID", st.nextId("status"), "StatusCreated", now(), "Reason", "By the seller", "IsCurrent", true, "StatusName", s(sent, "Status")));
            st.touch(order);
        }
        return order;
    }

    private JsonObject mine(Req r, int id) {
        JsonObject order = st.need("order", id);
        r.owns(i(order, "SellerId"));
        return order;
    }

    /** The buyer's order: the device must be the one that made it (a shared order goes to the device that takes it). */
    private JsonObject buyersOrder(int id, String deviceId) {
        JsonObject order = st.need("order", id);
        if (b(order, "SharedOrder") && !deviceId.isEmpty()) order.addProperty("DeviceId", deviceId);
        return checkDevice(order, deviceId);
    }

    private static JsonObject checkDevice(JsonObject order, String deviceId) {
        if (!s(order, "DeviceId").equals(deviceId)) throw Fail.bad("Not this device's order");
        return order;
    }

    private JsonObject orderOfItem(int itemId) {
        for (JsonObject o : st.where("order", o -> item(o, itemId) != null)) return o;
        throw Fail.notFound("order item " + itemId);
    }

    private static JsonObject item(JsonObject order, int itemId) {
        for (JsonObject it : objs(a(order, "OrderItems"))) if (i(it, "ID") == itemId) return it;
        return null;
    }

    /** Adds a tracking entry to the item, or updates the one with the given id; status as the app reads it (shipped, received, ...). */
    private void track(JsonObject order, JsonObject t, JsonObject shipping) {
        JsonObject it = item(order, i(t, "orderItemId")), entry = null;
        for (JsonObject x : objs(a(it, "Trackings"))) if (i(x, "Id") == i(t, "id")) entry = x;
        if (entry == null) it.add("Trackings", add(a(it, "Trackings"), entry = obj("Id", st.nextId("tracking"), "Created", now())));
        entry.addProperty("Status", TRACKING.getOrDefault(s(t, "status").toLowerCase(), s(t, "status").toLowerCase()));
        if (shipping != null) entry.add("ShippingInfo", shipping);
        st.touch(order);
    }

    /** Rating and RatingVotes of a product (its item feedback) or a seller (its order feedback). */
    private void rate(JsonObject target, String key) {
        if (target == null) return;
        List<JsonObject> fs = st.where("feedback", o -> i(o, key) == i(target, "ID") && (key.equals("ProductId") || i(o, "OrderId") > 0));
        target.addProperty("RatingVotes", fs.size());
        target.addProperty("Rating", fs.stream().mapToInt(f -> i(f, "Rating")).average().orElse(0));
    }

    private JsonObject message(int orderId, int sellerId, String text, boolean fromSeller, boolean fromAdmin) {
        if (text.isEmpty()) throw Fail.bad("An empty message");
        if (orderId > 0) st.touch(st.need("order", orderId));
        return st.put("message", obj("OrderId", orderId, "SellerId", sellerId, "Message", text, "Created", now(), "IsFromSeller", fromSeller,
                "IsAdminMessage", fromAdmin, "IsUnread", true));
    }

    private Reply adminChat(int sellerId) { return messages(st.where("message", o -> i(o, "SellerId") == sellerId && i(o, "OrderId") == 0)); }

    private static Reply messages(List<JsonObject> l) {
        return Reply.ok(map(l, Store::msgJson));
    }

    private Reply feedbacks(List<JsonObject> l, int offset, int size) {
        Collections.reverse(l);
        return Reply.ok(map(page(l, offset, size), st::feedbackJson));
    }

    /** Newest first, one page. */
    private Reply list(List<JsonObject> orders, int offset, int size, boolean withSeller) {
        Collections.reverse(orders);
        return Reply.ok(map(page(orders, offset, size), o -> st.orderJson(o, withSeller)));
    }

    /** startDate / endDate (yyyy-MM-dd, both days included) on OrderCreated. */
    private static Predicate<JsonObject> dates(Map<String, String> q) {
        LocalDate from = day(q.get("startdate")), to = day(q.get("enddate"));
        return o -> {
            LocalDate d = LocalDate.parse(s(o, "OrderCreated").substring(0, 10));
            return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
        };
    }

    private static LocalDate day(String s) {
        try {
            return LocalDate.parse(s.substring(0, Math.min(10, s.length())));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
