package com.sylabex.keyboardidentity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RnBusinessIdentity {

    public enum Realm {
        WK("https://wk.vendor.example/workphone/"),
        WPTEST("https://wptest.vendor.example/workphone/");

        private final String server;

        Realm(String server) {
            this.server = server;
        }

        public String server() {
            return server;
        }

        static Realm from(String server) {
            if (server == null) return null;
            int end = server.length();
            while (end > 0 && server.charAt(end - 1) == '/') {
                --end;
            }
            String base = server.substring(0, end);
            for (Realm value : values()) {
                if ((base + "/").equals(value.server)) return value;
            }
            return null;
        }
    }

    public static final class QueryBinding {
        private final Realm realm;
        private final String session;
        private final String phone;
        private final String staff;
        private final String customer;
        private final String reg;
        private final String device;
        private final String digest;

        private QueryBinding(RnBusinessIdentity identity, Realm realm) {
            this.realm = realm;
            session = identity.sessionId();
            phone = identity.phoneSn();
            staff = identity.staffIdText();
            customer = identity.customerIdText();
            reg = identity.regIdText();
            device = identity.deviceIdText();
            digest = identity.digest();
        }

        public Realm realm() {
            return realm;
        }

        public String server() {
            return realm.server();
        }

        public String sessionId() {
            return session;
        }

        public String phoneSn() {
            return phone;
        }

        public String staffIdText() {
            return staff;
        }

        public String customerIdText() {
            return customer;
        }

        public String regIdText() {
            return reg;
        }

        public String deviceIdText() {
            return device;
        }

        public String identityDigest() {
            return digest;
        }

        @Override
        public String toString() {
            return "RnQueryBinding(redacted)";
        }

    }

    private static final List<String> IDS = Arrays.asList("staffId", "customerId", "regId", "deviceId");
    private static final List<String> V1 = Arrays.asList(
            "businessContractVersion", "providerType", "providerName", "capabilities",
            "businessSessionStatus", "staffIdText", "customerIdText", "regIdText", "deviceIdText");

    private final String raw;
    private final String server;
    private final String phone;
    private final boolean demo;
    private final JSONObject data;
    private final String normalized;
    private final String digest;
    private final QueryBinding query;

    private RnBusinessIdentity(String userJson, String serverBaseUrl, String phoneSn, boolean demo) {
        require(userJson != null && userJson.getBytes(StandardCharsets.UTF_8).length <= RnBusinessIdentityJson.MAX_CHARACTERS);
        JSONObject parsed = RnBusinessIdentityJson.object(userJson);
        require(nonempty(parsed.opt("sessionId")));
        raw = userJson;
        server = serverBaseUrl;
        phone = phoneSn;
        this.demo = demo;
        data = demo ? parsed : normalize(parsed);
        normalized = data.toString();
        digest = digest(userJson, serverBaseUrl, phoneSn, demo ? "DEMO" : "BUSINESS");
        Realm validatedRealm = Realm.from(serverBaseUrl);
        boolean eligible = !demo && "V1".equals(contractMode()) && "SLH".equals(providerType()) &&
                "VALID".equals(businessSessionStatus()) && validatedRealm != null &&
                phoneSn != null && phoneSn.matches("[A-Za-z0-9_-]{1,128}") &&
                sessionId().length() <= 4096 && sessionId().chars().noneMatch(Character::isISOControl);
        for (String name : IDS) eligible &= decimal(text(data, name + "Text"), name.equals("staffId"));
        query = eligible ? new QueryBinding(this, validatedRealm) : null;
    }

    public static RnBusinessIdentity parse(String userJson, String serverBaseUrl, String phoneSn) {
        return parse(userJson, serverBaseUrl, phoneSn, false);
    }

    public static RnBusinessIdentity parse(String userJson, String serverBaseUrl, String phoneSn, boolean demo) {
        try {
            return new RnBusinessIdentity(userJson, serverBaseUrl, phoneSn, demo);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("RN_BUSINESS_IDENTITY_INVALID");
        }
    }

    public String userJson() {
        return raw;
    }

    public String normalizedUserJson() {
        return normalized;
    }

    public String server() {
        return server;
    }

    public String phoneSn() {
        return phone;
    }

    public boolean demo() {
        return demo;
    }

    public String digest() {
        return digest;
    }

    public String sessionId() {
        return text(data, "sessionId");
    }

    public String staffIdText() {
        return text(data, "staffIdText");
    }

    public String customerIdText() {
        return text(data, "customerIdText");
    }

    public String regIdText() {
        return text(data, "regIdText");
    }

    public String deviceIdText() {
        return text(data, "deviceIdText");
    }

    public String providerType() {
        return text(data, "providerType");
    }

    public String businessSessionStatus() {
        return text(data, "businessSessionStatus");
    }

    public String contractMode() {
        return text(data, "contractMode");
    }

    public boolean queryEligible() {
        return query != null;
    }

    public QueryBinding queryBinding() {
        return query;
    }


    static JSONObject normalize(JSONObject json) {
        String mode = text(json, "contractMode");
        if ("V1".equals(mode)) return v1(json);
        if ("LEGACY_SLH".equals(mode)) {
            for (String name : IDS) require(nonempty(json.opt(name + "Text")));
            put(json, "providerType", "SLH");
            if (!nonempty(json.opt("providerName"))) put(json, "providerName", "示例服务");
            put(json, "capabilities", new JSONArray());
            put(json, "businessSessionStatus", "UNKNOWN");
            return json;
        }
        require(!json.has("contractMode"));
        for (String name : V1.subList(0, 5)) require(!json.has(name));
        boolean allText = true;
        boolean mixedText = false;
        for (String name : IDS) {
            allText &= nonempty(json.opt(name + "Text"));
            mixedText |= json.has(name + "Text");
        }
        if (!allText) {
            require(!mixedText);
            for (String name : IDS) {
                Object value = json.opt(name);
                require(value instanceof Number);
                double number = ((Number) value).doubleValue();
                require(Double.isFinite(number) && Math.rint(number) == number &&
                        Math.abs(number) <= 9007199254740991D);
                put(json, name + "Text", Long.toString((long) number));
            }
        }
        put(json, "contractMode", "LEGACY_SLH");
        put(json, "providerType", "SLH");
        put(json, "providerName", "示例服务");
        put(json, "capabilities", new JSONArray());
        put(json, "businessSessionStatus", "UNKNOWN");
        return json;
    }

    static JSONObject v1(JSONObject json) {
        for (String name : V1) require(json.has(name));
        Object version = json.opt("businessContractVersion");
        require(version instanceof Number && ((Number) version).doubleValue() == 1D);
        require(Arrays.asList("SLH", "SSPD").contains(text(json, "providerType")) &&
                nonempty(json.opt("providerName")));
        require(Arrays.asList("VALID", "INVALID", "UNKNOWN").contains(text(json, "businessSessionStatus")));
        Object items = json.opt("capabilities");
        require(items instanceof JSONArray);
        for (int i = 0; i < ((JSONArray) items).length(); ++i) {
            require(nonempty(((JSONArray) items).opt(i)));
        }
        for (String name : IDS) require(nonempty(json.opt(name + "Text")));
        put(json, "contractMode", "V1");
        return json;
    }

    static boolean decimal(String value, boolean positive) {
        if (value == null || !value.matches("0|[1-9][0-9]{0,18}")) {
            return false;
        }
        try {
            long parsed = Long.parseLong(value);
            return positive ? parsed > 0L : parsed >= 0L;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    static String text(JSONObject json, String name) {
        Object value = json.opt(name);
        return value instanceof String ? (String) value : null;
    }

    private static boolean nonempty(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = (String) value;
        for (int index = 0; index < text.length(); ++index) {
            char character = text.charAt(index);
            if (!(character == '\t' || character == '\n' || character == '\u000B' || character == '\f'
                    || character == '\r' || character == ' ' || character == '\u00A0'
                    || character == '\uFEFF' || character == '\u1680'
                    || (character >= '\u2000' && character <= '\u200A')
                    || character == '\u2028' || character == '\u2029'
                    || character == '\u202F' || character == '\u205F' || character == '\u3000')) {
                return true;
            }
        }
        return false;
    }

    static void put(JSONObject json, String name, Object value) {
        try { json.put(name, value); } catch (JSONException exception) { throw new IllegalArgumentException("RN_BUSINESS_IDENTITY_INVALID"); }
    }

    private static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("RN_BUSINESS_IDENTITY_INVALID");
        }
    }

    private static String digest(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("RN-BUSINESS-IDENTITY-V1\u0000".getBytes(StandardCharsets.UTF_8));
            // Each part is prefixed with its big-endian length, -1 for null.
            for (String part : parts) {
                byte[] bytes = part == null ? new byte[0] : part.getBytes(StandardCharsets.UTF_8);
                int length = part == null ? -1 : bytes.length;
                for (int shift = 24; shift >= 0; shift -= 8) digest.update((byte) (length >>> shift));
                digest.update(bytes);
            }
            StringBuilder value = new StringBuilder();
            for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("RN_IDENTITY_DIGEST_UNAVAILABLE");
        }
    }

    @Override
    public String toString() {
        return "RnBusinessIdentity(redacted)";
    }
}
