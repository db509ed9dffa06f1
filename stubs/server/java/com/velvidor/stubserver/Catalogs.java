// Stand-in for the app's backend (com.service.ServiceURL), which can't be had here: catalogs, categories, products, images, lookup by address.
package com.velvidor.stubserver;

import static com.velvidor.stubserver.Store.*;

import com.google.gson.*;
import com.velvidor.stubserver.StubServer.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Catalogs and their categories, products with images and a pay-for download, the CSV import, lookup by address, and /Images/. */
class Catalogs {
    static final String[] PRODUCT_FIELDS = {"Name", "Description", "SKU", "VideoLink", "SoundCloud", "DocFileName", "DocFilePath", "Details",
            "InStock", "StockOnlyOne", "IsEscrowAvailable", "IsStockAvailable", "StockQuantity"};
    static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif");

    private final Store st;

    Catalogs(StubServer srv) {
        st = srv.st;
        // Catalogs (the legacy form posts answer with the owning seller)
        srv.on("GET", "catalog/*/*/*/*", r -> {
            int id = i(st.find("catalog", r.arg(0)), "ID");
            List<JsonObject> l = st.where("product", p -> i(p, "CatalogId") == id && (r.arg(3).equalsIgnoreCase("true") || b(p, "InStock")));
            l.sort(Comparator.comparingInt((JsonObject p) -> i(p, "SortNumber")).thenComparingInt(p -> i(p, "ID")));
            return Reply.ok(map(page(l, r.intArg(1), r.intArg(2)), p -> st.productJson(p, false)));
        });
        srv.on("POST", "catalog", r -> saveCatalog(r, obj("SellerId", i(r.mySeller(), "ID"), "Categories", new JsonArray()), 201));
        srv.on("POST", "catalog/*", r -> saveCatalog(r, mine(r, "catalog", r.arg(0)), 200));
        srv.on("DELETE", "catalog/*", r -> {
            JsonObject c = mine(r, "catalog", r.arg(0));
            int sellerId = i(c, "SellerId");
            for (JsonObject p : st.where("product", "CatalogId", i(c, "ID"))) st.remove("product", i(p, "ID"));
            st.remove("catalog", i(c, "ID"));
            List<JsonObject> left = st.where("catalog", "SellerId", sellerId);
            if (b(c, "IsDefault") && !left.isEmpty()) left.get(0).addProperty("IsDefault", true);
            return Reply.ok(st.sellerJson(st.need("seller", sellerId), 2));
        });
        srv.on("POST", "Catalog/Import/*", r -> {
            JsonObject sel = r.mySeller();
            String[] lines = new String((byte[]) r.file()[1], StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n");
            List<String> head = csv(lines[0]);
            if (head.stream().noneMatch("Name"::equalsIgnoreCase)) throw Fail.bad("The first line names the columns, one of them Name");
            int n = 0;
            for (int k = 1; k < lines.length; k++) {
                List<String> cells = csv(lines[k]);
                JsonObject b = new JsonObject();
                for (int c = 0; c < head.size() && c < cells.size(); c++) b.addProperty(head.get(c), cells.get(c));
                if (s(b, "Name").isEmpty()) continue;
                b.add("Price", obj("Amount", s(b, "Price")));
                b.add("Category", obj("Name", s(b, "Category")));
                saveProduct(sel, newProduct(sel), b);
                n++;
            }
            return Reply.ok(obj("Success", 1, "Imported", n));
        });
        srv.on("PUT", "catalogcategory/*", r -> {
            for (JsonObject c : st.all("catalog")) {
                List<JsonObject> cats = objs(a(c, "Categories"));
                cats.sort(Comparator.comparingInt(x -> i(x, "SortNumber")));
                for (int k = 0; k < cats.size(); k++) {
                    if (i(cats.get(k), "ID") != r.intArg(0)) continue;
                    r.owns(i(c, "SellerId"));
                    int other = "up".equalsIgnoreCase(s(r.obj(), "Sorting")) ? k - 1 : k + 1;
                    if (other >= 0 && other < cats.size()) {
                        JsonElement sort = cats.get(k).get("SortNumber");
                        cats.get(k).add("SortNumber", cats.get(other).get("SortNumber"));
                        cats.get(other).add("SortNumber", sort);
                    }
                    return Reply.ok();
                }
            }
            throw Fail.notFound("category " + r.arg(0));
        });

        // Products
        srv.on("GET", "seller/*/Products/Light", r ->
                Reply.ok(map(st.where("product", "SellerId", i(st.find("seller", r.arg(0)), "ID")), p -> obj("Address", s(p, "Address"), "Name", s(p, "Name")))));
        srv.on("POST", "product", r -> Reply.json(201, st.productJson(saveProduct(r.mySeller(), newProduct(r.mySeller()), r.obj()), false)));
        srv.on("PUT", "product/*", r -> {
            JsonObject p = mine(r, "product", r.arg(0));
            return Reply.ok(st.productJson(saveProduct(st.need("seller", i(p, "SellerId")), p, r.obj()), false));
        });
        srv.on("DELETE", "product/*", r -> {
            st.remove("product", i(mine(r, "product", r.arg(0)), "ID"));
            return Reply.text(200, "");
        });
        srv.on("POST", "product/*/UploadImage", r -> {
            JsonObject p = mine(r, "product", r.arg(0));
            JsonArray imgs = a(p, "Images");
            p.add("Images", add(imgs, obj("Id", st.nextId("image"), "Name", st.saveFile("ProductIcons", "product" + i(p, "ID"), r.file()), "IsDefault", imgs.size() == 0)));
            return Reply.ok(st.productJson(p, false));
        });
        srv.on("POST", "product/*/UploadFile/Download", r -> {
            JsonObject p = mine(r, "product", r.arg(0));
            Object[] f = r.file();
            st.files.put("ProductDownloads/" + i(p, "ID"), (byte[]) f[1]);
            p.addProperty("DownloadFileName", (String) f[0]);
            p.addProperty("DownloadFileSize", ((byte[]) f[1]).length);
            return Reply.ok(st.productJson(p, false));
        });
        srv.on("DELETE", "product/*/DeleteFile/Download", r -> {
            JsonObject p = mine(r, "product", r.arg(0));
            st.files.remove("ProductDownloads/" + i(p, "ID"));
            p.addProperty("DownloadFileName", "");
            p.addProperty("DownloadFileSize", 0);
            return Reply.ok(st.productJson(p, false));
        });
        // Images (model.Image): PUT Image/{id}/ makes it the product's default; DELETE Image/ with the image as the body removes it
        srv.on("PUT", "Image/*", r -> image(r, r.intArg(0), true));
        srv.on("DELETE", "Image", r -> image(r, i(r.obj(), "id"), false));

        // What an address (or a SKU) names: sellers, catalogs and products, with their seller
        srv.on("GET", "Entity/*", r -> {
            String key = r.arg(0);
            JsonArray a = new JsonArray();
            for (JsonObject sel : st.where("seller", o -> key.equalsIgnoreCase(s(o, "Address")))) a.add(st.sellerJson(sel, 1));
            for (JsonObject c : st.where("catalog", o -> key.equalsIgnoreCase(s(o, "Address")))) {
                JsonObject j = st.catalogJson(c);
                j.add("Seller", st.sellerJson(st.need("seller", i(c, "SellerId")), 1));
                a.add(j);
            }
            for (JsonObject p : st.where("product", o -> key.equalsIgnoreCase(s(o, "Address")) || key.equalsIgnoreCase(s(o, "SKU")))) a.add(st.productJson(p, true));
            return Reply.json(a.size() == 0 ? 404 : 200, a);
        });

        // Files: /Images/{folder}/[{size}/]{name} (the size is ignored), /Images/ProductDownloads/{productId}
        srv.on("GET", "Images/**", r -> {
            String[] p = r.arg(0).split("/");
            byte[] f = st.files.get(p[0] + "/" + p[p.length - 1]);
            String ext = p[p.length - 1].replaceAll(".*\\.", "").toLowerCase();
            return f == null ? Reply.err(404, 3, "No file " + r.arg(0)) : new Reply(200, TYPES.getOrDefault(ext, "application/octet-stream"), f);
        });
    }

    /** A catalog or product of the caller's seller, by Address or ID. */
    private JsonObject mine(Req r, String kind, String key) {
        JsonObject o = st.find(kind, key);
        r.owns(i(o, "SellerId"));
        return o;
    }

    /** Form fields name, isDefault, CatalogCategories (the full list of category names). */
    private Reply saveCatalog(Req r, JsonObject c, int status) {
        JsonObject b = r.obj();
        int sellerId = i(c, "SellerId");
        List<JsonObject> others = st.where("catalog", o -> i(o, "SellerId") == sellerId && o != c);
        if (s(b, "name").isEmpty()) throw Fail.bad("A name is required");
        if (others.stream().anyMatch(o -> s(o, "Name").equalsIgnoreCase(s(b, "name")))) throw Fail.bad("A catalog named " + s(b, "name") + " exists");
        c.addProperty("Name", s(b, "name"));
        c.addProperty("IsDefault", b(b, "isDefault") || others.isEmpty() || b(c, "IsDefault"));
        if (b(b, "isDefault")) others.forEach(o -> o.addProperty("IsDefault", false));
        JsonElement given = get(b, "CatalogCategories");
        JsonArray cats = new JsonArray();
        for (JsonElement n : given == null ? new JsonArray() : given.isJsonArray() ? given.getAsJsonArray() : arr(given)) cats.add(category(c, n.getAsString()));
        c.add("Categories", cats);
        st.put("catalog", c);
        for (JsonObject p : st.where("product", "CatalogId", i(c, "ID")))
            if (objs(cats).stream().noneMatch(cc -> i(cc, "ID") == i(p, "CategoryId"))) p.addProperty("CategoryId", 0);
        return Reply.json(status, st.sellerJson(st.need("seller", sellerId), 2));
    }

    /** The catalog's category of that name, or a new one placed last. */
    private JsonObject category(JsonObject c, String name) {
        List<JsonObject> cats = objs(a(c, "Categories"));
        for (JsonObject cc : cats) if (s(cc, "Name").equalsIgnoreCase(name)) return cc;
        JsonObject cc = obj("ID", st.nextId("category"), "Name", name, "SortNumber", cats.stream().mapToInt(x -> i(x, "SortNumber")).max().orElse(0) + 1);
        c.add("Categories", add(a(c, "Categories"), cc));
        return cc;
    }

    private static JsonObject newProduct(JsonObject sel) {
        return obj("SellerId", i(sel, "ID"), "Name", "", "Description", "", "SKU", "", "Price", obj("Amount", "0"), "VideoLink", "", "SoundCloud", "",
                "DocFileName", "", "DocFilePath", "", "DownloadFileName", "", "DownloadFileSize", 0, "InStock", true, "Details", "", "SortNumber", 0,
                "StockOnlyOne", false, "IsEscrowAvailable", false, "IsStockAvailable", false, "StockQuantity", 0, "RatingVotes", 0, "Rating", 0.0,
                "Attributes", new JsonArray(), "Images", new JsonArray(), "CatalogId", 0, "CategoryId", 0);
    }

    /** A gson Product onto the record: its catalog comes by name (made when new), its category by name; sortNumber swaps places. */
    private JsonObject saveProduct(JsonObject sel, JsonObject p, JsonObject b) {
        copy(b, p, PRODUCT_FIELDS);
        if (o(b, "Price") != null) p.add("Price", obj("Amount", dec(o(b, "Price"), "Amount")));
        JsonElement given = get(b, "Catalog");
        String name = given != null && given.isJsonPrimitive() ? given.getAsString() : "";
        List<JsonObject> cats = st.where("catalog", "SellerId", i(sel, "ID"));
        JsonObject cat = name.isEmpty() ? st.get("catalog", i(p, "CatalogId")) : null;
        for (JsonObject c : cats) if (cat == null && (name.isEmpty() ? b(c, "IsDefault") : name.equalsIgnoreCase(s(c, "Name")))) cat = c;
        if (cat == null && name.isEmpty() && !cats.isEmpty()) cat = cats.get(0);
        if (cat == null) cat = st.put("catalog", obj("Name", name.isEmpty() ? "Main" : name, "IsDefault", cats.isEmpty(), "SellerId", i(sel, "ID"), "Categories", new JsonArray()));
        int catId = i(cat, "ID"), sort = i(b, "sortNumber");
        List<JsonObject> siblings = st.where("product", x -> i(x, "CatalogId") == catId && x != p);
        if (catId != i(p, "CatalogId")) {
            p.addProperty("CatalogId", catId);
            p.addProperty("SortNumber", siblings.stream().mapToInt(x -> i(x, "SortNumber")).max().orElse(0) + 1);
        } else if (get(b, "sortNumber") != null && sort != i(p, "SortNumber")) {
            for (JsonObject x : siblings) if (i(x, "SortNumber") == sort) x.addProperty("SortNumber", i(p, "SortNumber"));
            p.addProperty("SortNumber", sort);
        }
        p.addProperty("CategoryId", s(o(b, "Category"), "Name").isEmpty() ? 0 : i(category(cat, s(o(b, "Category"), "Name")), "ID"));
        if (get(b, "attributes") != null) {
            JsonArray attrs = new JsonArray();
            for (JsonObject at : objs(a(b, "attributes"))) {
                JsonArray vals = new JsonArray();
                for (JsonObject v : objs(a(at, "values")))
                    vals.add(obj("Id", i(v, "id") > 0 ? i(v, "id") : st.nextId("value"), "AttributeValue", s(v, "attributeValue"), "AdditionalPrice", dec(v, "additionalPrice")));
                attrs.add(obj("Id", i(at, "id") > 0 ? i(at, "id") : st.nextId("attribute"), "Name", s(at, "name"), "IsMultiple", b(at, "isMultiple"),
                        "IsRequired", b(at, "isRequired"), "Values", vals));
            }
            p.add("Attributes", attrs);
        }
        return st.put("product", p);
    }

    private Reply image(Req r, int id, boolean makeDefault) {
        for (JsonObject p : st.all("product")) {
            List<JsonObject> imgs = objs(a(p, "Images"));
            for (JsonObject img : imgs) {
                if (i(img, "Id") != id) continue;
                r.owns(i(p, "SellerId"));
                if (makeDefault) for (JsonObject x : imgs) x.addProperty("IsDefault", x == img);
                else {
                    imgs.remove(img);
                    st.files.remove("ProductIcons/" + s(img, "Name"));
                    if (b(img, "IsDefault") && !imgs.isEmpty()) imgs.get(0).addProperty("IsDefault", true);
                }
                p.add("Images", arr(imgs.toArray()));
                return Reply.ok(st.productJson(p, false));
            }
        }
        throw Fail.notFound("image " + id);
    }

    static List<String> csv(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char ch : (line + ",").toCharArray()) {
            if (ch == '"') quoted = !quoted;
            else if ((ch == ',' || ch == ';') && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else cur.append(ch);
        }
        return out;
    }
}
