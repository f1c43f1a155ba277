// Stands in for the workphone server (session validation, the keyboard's lookup context, product,
// customer and order lookups) and the SLH product server: HTTPS on loopback answering from
// BusinessData. Workphone requests carry ?sessionId= and X-Phone-Sn (validateSession only
// ?phoneSn=); paths under /slh/ are SLH requests carrying X-Session-Id. The route is the last path
// segment, so any base path works. Replies are {code, data} or {code, errorCode, message}.
package com.sylabex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusinessServer {
    private static final String PRODUCT = "PRODUCT_LOOKUP", CUSTOMER = "CUSTOMER_LOOKUP";

    /** A sign-in: a phone's workphone session (subject workphone:staff) or an SLH session (customer:guid). */
    private static final class Session {
        final String id, phone, subject, staff, customer, reg, device;
        final String[] sets;
        final List<String> capabilities;
        final boolean valid;
        // Context reads so far: a login being switched on the desktop answers its next account set each time.
        final AtomicInteger reads = new AtomicInteger();

        Session(String row) {
            String[] f = row.split(" ");
            for (int i = 0; i < f.length; i++) if (f[i].equals("-")) f[i] = "";
            id = f[0]; phone = f[1]; staff = f[2]; customer = f[3]; reg = f[4]; device = f[5];
            sets = f[6].split(",");
            capabilities = Arrays.asList(f[7].split(","));
            valid = f[8].equals("VALID");
            subject = phone.isEmpty() ? "customer:" + customer : "workphone:" + staff;
        }

        String set() {
            return sets[Math.floorMod(reads.get() - 1, sets.length)];
        }

        JSONObject scope() throws JSONException {
            return new JSONObject().put("providerType", "SLH").put("subject", subject)
                .put("enterpriseSn", BusinessData.ENTERPRISE).put("accountSetId", set());
        }
    }

    // sessionId phoneSn staff customer reg device accountSets capabilities status ("-" = none)
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    static {
        for (String row : new String[] {
            "wp-valid-1001 WP0001 1001 3001 4001 5001 20001 PRODUCT_LOOKUP,CUSTOMER_LOOKUP VALID",
            "wp-expired-1002 WP0002 1002 3001 4002 5002 20001 PRODUCT_LOOKUP,CUSTOMER_LOOKUP EXPIRED",
            "wp-product-1003 WP0003 1003 3001 4003 5003 20001 PRODUCT_LOOKUP VALID",
            "wp-large-1004 WP0004 1004 3001 4004 5004 20002 PRODUCT_LOOKUP,CUSTOMER_LOOKUP VALID",
            "wp-switching-1005 WP0005 1005 3001 4005 5005 20001,20003 PRODUCT_LOOKUP,CUSTOMER_LOOKUP VALID",
            "slh-valid-7001 - - 7001 - - 20001 PRODUCT_LOOKUP VALID",
            "slh-expired-7002 - - 7002 - - 20001 PRODUCT_LOOKUP EXPIRED",
        }) {
            Session session = new Session(row);
            SESSIONS.put(session.id, session);
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, int code, String errorCode) throws JSONException {
            super(errorCode);
            this.status = status;
            body = new JSONObject().put("code", code).put("errorCode", errorCode).put("message", errorCode);
        }
    }

    /** Serves on 127.0.0.1:port (0 = any free port) with the key pair made by certs.sh. */
    public static HttpsServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("businessServer.keyStore", "target/business-server/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BusinessServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    /** java com.sylabex.stubserver.BusinessServer [port], 443 by default as the workphone realms need. */
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("business server at https://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject reply;
        try {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String route = path.substring(path.lastIndexOf('/') + 1);
                reply = new JSONObject().put("code", 0).put("data", path.startsWith("/slh/")
                    ? slh(route, exchange.getRequestHeaders().getFirst("X-Session-Id"), body)
                    : workphone(route, query, exchange.getRequestHeaders().getFirst("X-Phone-Sn"), body));
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = refusal.body;
            } catch (JSONException | RuntimeException malformed) {
                reply = new Refusal(200, 1, "LOOKUP_REQUEST_INVALID").body;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static JSONObject workphone(String route, Map<String, String> query, String phone, String body) throws Exception {
        Session session = null;
        if (route.equals("validateSession")) {
            for (Session s : SESSIONS.values()) if (s.phone.equals(query.get("phoneSn"))) session = s;
        } else {
            session = SESSIONS.get(query.get("sessionId"));
            if (session != null && !session.phone.equals(phone)) session = null;
        }
        if (session == null || session.phone.isEmpty() || !session.valid) throw new Refusal(200, -9, "BUSINESS_SESSION_INVALID");
        if (route.equals("validateSession")) {
            return new JSONObject().put("businessContractVersion", 1).put("providerType", "SLH").put("providerName", "SLH")
                .put("capabilities", new JSONArray(session.capabilities)).put("businessSessionStatus", "VALID")
                .put("sessionId", session.id).put("staffIdText", session.staff).put("customerIdText", session.customer)
                .put("regIdText", session.reg).put("deviceIdText", session.device);
        }
        JSONObject params = new JSONObject(body);
        switch (route) {
            case "context":
                session.reads.incrementAndGet();
                return session.scope();
            case "search":
                return search(session, params);
            case "customerSearch":
                allow(session, CUSTOMER);
                return customers(session, params);
            case "customerOrders":
                allow(session, CUSTOMER);
                return orders(params);
            case "customerOrderDetail":
                allow(session, CUSTOMER);
                JSONObject detail = BusinessData.DETAILS.get(params.getString("pk"));
                if (detail == null) throw new Refusal(200, 1, "LOOKUP_REQUEST_INVALID");
                return detail;
            default:
                throw new Refusal(404, 404, "NOT_FOUND");
        }
    }

    /** SLH refuses a missing or expired session with 401 and LOOKUP_SESSION_INVALID. */
    private static JSONObject slh(String route, String sessionId, String body) throws Exception {
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null || !session.phone.isEmpty() || !session.valid) throw new Refusal(401, -9, "LOOKUP_SESSION_INVALID");
        JSONObject params = new JSONObject(body);
        if (route.equals("context")) {
            session.reads.incrementAndGet();
            return session.scope();
        }
        if (route.equals("search")) return search(session, params);
        throw new Refusal(404, 404, "NOT_FOUND");
    }

    private static void allow(Session session, String capability) throws JSONException, Refusal {
        if (!session.capabilities.contains(capability)) throw new Refusal(200, 1, "BUSINESS_CAPABILITY_UNSUPPORTED");
    }

    /** Styles whose code or name holds the keyword (all for an empty one), 15 a page, in the current account set's scope. */
    private static JSONObject search(Session session, JSONObject params) throws Exception {
        allow(session, PRODUCT);
        String keyword = params.getString("keyword").trim().toLowerCase();
        List<JSONObject> found = select(BusinessData.PRODUCTS, p -> p.optString("styleCode").toLowerCase().contains(keyword)
            || p.optString("styleName").toLowerCase().contains(keyword));
        int page = params.getInt("pageNo");
        JSONObject data = session.scope().put("requestId", params.getString("requestId"));
        return page(data, found, page, 15, "items").put("pageNo", page).put("total", found.size())
            .put("hasMore", page * 15 < found.size());
    }

    /** By ids (comma-separated), by searchToken (name, contact, VIP code or mobile), by exact mobiles, or all. */
    private static JSONObject customers(Session session, JSONObject params) throws Exception {
        List<String> ids = Arrays.asList(params.optString("ids").split(","));
        List<String> mobiles = Arrays.asList(params.optString("mobiles").split(","));
        String token = params.optString("searchToken");
        List<JSONObject> found = select(BusinessData.customers(session.set()), c -> params.has("ids") ? ids.contains(c.optString("customerIdText"))
            : params.has("searchToken") ? (c.optString("name") + " " + c.optString("contactName") + " " + c.optString("vipCode") + " "
                + c.optString("mobile")).contains(token)
            : !params.has("mobiles") || mobiles.contains(c.optString("mobile")));
        return page(new JSONObject().put("count", found.size()), found, params.getInt("pageNum"), Math.min(params.getInt("pageSize"), 200), "rows");
    }

    /** A customer's sales between startDate and endDate (inclusive days), newest first. */
    private static JSONObject orders(JSONObject params) throws Exception {
        String start = params.getString("startDate"), end = params.getString("endDate") + "~";
        boolean invalid = params.optBoolean("includeInvalid");
        List<JSONObject> found = select(BusinessData.ORDERS, o -> o.optString("customerId").equals(params.optString("customerId"))
            && o.optString("saleDate").compareTo(start) >= 0 && o.optString("saleDate").compareTo(end) <= 0
            && (invalid || !o.optBoolean("invalid")));
        int page = params.getInt("pageNo"), size = params.getInt("pageSize");
        return page(new JSONObject(), found, page, size, "rows").put("total", found.size()).put("pageNo", page)
            .put("pageSize", size).put("hasMore", (long) page * size < found.size());
    }

    private static List<JSONObject> select(List<JSONObject> rows, Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) if (test.test(row)) found.add(row);
        return found;
    }

    private static JSONObject page(JSONObject data, List<JSONObject> rows, int page, int size, String key) throws Exception {
        if (page < 1 || size < 1) throw new Refusal(200, 1, "LOOKUP_REQUEST_INVALID");
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min((long) page * size, rows.size()); i++) items.put(rows.get(i));
        return data.put(key, items);
    }
}
