// Stand-in for the app's backend (com.service.ServiceURL: /Web/api/... and /Images/...), which can't be had here.
package com.velvidor.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/** A small in-memory backend on 127.0.0.1: a router over the handlers in Accounts, Catalogs and Orders. */
public class StubServer {
    interface Handler { Reply handle(Req r); }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
    private final List<Object[]> routes = new ArrayList<>();
    final Store st = new Store(System.getProperty("velvidor.server.data", "stubs/server/data.json"));

    /** port 0 = any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        new Accounts(this);
        new Catalogs(this);
        new Orders(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** The code the password reset would have mailed to this login (user name or email), or null. */
    public String lastResetCode(String login) {
        synchronized (st) { return st.resetCode(login); }
    }

    /** What the chain would show: a payment of amountBtc (null = the order's total) to the order's address. */
    public void receivePayment(int orderId, String txId, String amountBtc, int confirmations) {
        synchronized (st) { st.receivePayment(orderId, txId, amountBtc, confirmations); }
    }

    /** pattern: the segments after /Web/api/ (or from Images on); "*" is one segment, "**" the rest. */
    void on(String method, String pattern, Handler h) {
        routes.add(new Object[]{method, (pattern.startsWith("Images") ? pattern : "web/api/" + pattern).split("/"), h});
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply rep;
        try {
            Req r = new Req(ex, this);
            synchronized (st) { rep = dispatch(r); }
        } catch (Fail f) {
            rep = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            rep = Reply.err(500, 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(rep.body);
        }
    }

    private Reply dispatch(Req r) {
        int status = 404;
        for (Object[] route : routes) {
            List<String> args = match((String[]) route[1], r.segs);
            if (args == null) continue;
            status = 405;
            if (!((String) route[0]).equalsIgnoreCase(r.method)) continue;
            r.args = args;
            return ((Handler) route[2]).handle(r);
        }
        return Reply.err(status, 404, "No such call: " + r.method + " " + String.join("/", r.segs));
    }

    private static List<String> match(String[] p, List<String> segs) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("**")) {
                args.add(String.join("/", segs.subList(Math.min(i, segs.size()), segs.size())));
                return args;
            }
            if (i >= segs.size() || !p[i].equals("*") && !p[i].equalsIgnoreCase(segs.get(i))) return null;
            if (p[i].equals("*")) args.add(segs.get(i));
        }
        return p.length == segs.size() ? args : null;
    }

    /** One request: path segments (decoded; empty ones dropped, so "//" and a trailing "/" don't matter), query, body, caller. */
    static class Req {
        final String method, contentType, auth;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final Store st;
        List<String> args;

        Req(HttpExchange ex, StubServer srv) throws IOException {
            st = srv.st;
            method = ex.getRequestMethod();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            auth = ex.getRequestHeaders().getFirst("Authorization");
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            parseQuery(ex.getRequestURI().getRawQuery(), query);
            body = ex.getRequestBody().readAllBytes();
        }

        static void parseQuery(String q, Map<String, String> into) {
            for (String kv : q == null ? new String[0] : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) into.put(kv.substring(0, i).toLowerCase(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        String arg(int i) { return args.get(i); }

        int intArg(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw Fail.notFound(args.get(i));
            }
        }

        /** The body as JSON; a form-urlencoded body becomes an object (a repeated key gives an array). */
        JsonElement json() {
            String t = new String(body, StandardCharsets.UTF_8).trim();
            if (!contentType.contains("x-www-form-urlencoded")) return t.isEmpty() ? new JsonObject() : new JsonParser().parse(t);
            JsonObject o = new JsonObject();
            for (String kv : t.split("&")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                String k = URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8);
                JsonElement v = Store.el(URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)), old = o.get(k);
                if (old != null) v = old.isJsonArray() ? Store.add(old.getAsJsonArray(), v) : Store.arr(old, v);
                o.add(k, v);
            }
            return o;
        }

        JsonObject obj() {
            JsonElement e = json();
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        JsonArray array() {
            JsonElement e = json();
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        /** The first multipart part that carries a file: {file name, bytes}. */
        Object[] file() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : m.find() ? all.split(Pattern.quote("--" + m.group(1))) : new String[0]) {
                int h = part.indexOf("\r\n\r\n");
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (fn.find()) return new Object[]{fn.group(1), part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1)};
            }
            throw Fail.bad("A multipart body with a file is expected");
        }

        /** The caller from Basic auth; a Global_Admin's password opens any account (the admin's impersonation). */
        JsonObject user() {
            String dec;
            try {
                dec = new String(Base64.getMimeDecoder().decode(auth == null ? "" : auth.trim().replaceFirst("(?i)^Basic ", "")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int c = dec.indexOf(':');
            JsonObject u = c < 0 ? null : st.userByLogin(dec.substring(0, c));
            if (u == null) return null;
            for (JsonObject a : st.all("user"))
                if ((a == u || "Global_Admin".equals(Store.s(a, "Role"))) && dec.substring(c + 1).equals(Store.s(a, "Password"))) return u;
            return null;
        }

        JsonObject me() {
            JsonObject u = user();
            if (u == null) throw new Fail(Reply.err(401, 12, "Wrong login or password"));
            return u;
        }

        boolean isAdmin() { return "Global_Admin".equals(Store.s(me(), "Role")); }

        void admin() {
            if (!isAdmin()) throw new Fail(Reply.err(401, 12, "For the Global_Admin only"));
        }

        JsonObject mySeller() { return st.need("seller", Store.i(me(), "SellerId")); }

        /** A Global_Admin may act on any seller, other users on their own. */
        void owns(int sellerId) {
            if (!isAdmin() && Store.i(me(), "SellerId") != sellerId) throw new Fail(Reply.err(401, 12, "Not your seller"));
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JsonElement e) { return json(200, e); }

        static Reply ok() { return json(200, Store.obj("Success", 1)); }

        static Reply text(int status, String t) { return new Reply(status, "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8)); }

        /** The error shape the app reads (ResponseInfo): {Success, Error, ErrorMsg}. */
        static Reply err(int status, int code, String msg) { return json(status, Store.obj("Success", 0, "Error", code, "ErrorMsg", msg)); }
    }

    /** Thrown to answer at once with an error reply. */
    static class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }

        static Fail notFound(String what) { return new Fail(Reply.err(404, 3, what + " not found")); }

        static Fail bad(String msg) { return new Fail(Reply.err(400, 100, msg)); }
    }
}
