/*
 * Runs a paged product search over a Transport at 15 items per page. Each response must echo the
 * request id and the pinned account context, and each item must carry a unique positive styleId
 * along with fixed inventory-scope and price-kind labels. A search call resets state, pins the
 * context and returns page 1. A more call must present the latest scopeToken and resultToken and
 * fetches the next page, which must keep the same total and bring no styleId already seen. Only a
 * fixed subset of response fields is forwarded.
 */
package dev.octopus.ime.extension.commerce.backend;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkphoneLookupBroker {
  /**
   * Exceptions it throws are not caught here and pass straight out of request.
   */
  interface Transport {
    JSONObject call(String action, JSONObject request) throws Exception;
  }

  /**
   * Holds only a code such as LOOKUP_SCOPE_CHANGED; no message is set.
   */
  static final class Failure extends Exception {
    final String code;

    Failure(String code) {
      this.code = code;
    }
  }

  private final Transport transport;
  /**
   * Items seen in this search, keyed by styleId in arrival order; pages records the page each
   * styleId came from.
   */
  private final Map<String, JSONObject> products = new LinkedHashMap<>();
  private final Map<String, Integer> pages = new HashMap<>();
  private JSONObject context;
  private String scope;
  private String result;
  private String keyword;
  private int page;
  private long total;
  private boolean more;

  WorkphoneLookupBroker(Transport transport) {
    this.transport = transport;
  }

  private static void require(boolean condition, String code) throws Failure {
    if (!condition) throw new Failure(code);
  }

  /**
   * Uses get, so a missing key throws a JSONException instead of failing with a code.
   */
  private void same(JSONObject first, JSONObject second) throws Exception {
    for (String key : Arrays.asList("providerType", "subject", "enterpriseSn", "accountSetId")) {
      require(first.get(key).equals(second.get(key)), "LOOKUP_SCOPE_CHANGED");
    }
  }

  /**
   * Unlike the customer broker's version, this returns the reply and leaves pinning to the caller;
   * only a search stores it.
   */
  private JSONObject current() throws Exception {
    JSONObject next = transport.call("context", new JSONObject());
    require("SLH".equals(next.getString("providerType")), "LOOKUP_ACCESS_DENIED");
    for (String key : Arrays.asList("subject", "enterpriseSn", "accountSetId")) {
      require(next.get(key) instanceof String && !next.getString(key).isEmpty(),
          "LOOKUP_INVALID_RESPONSE");
    }
    if (context != null) {
      same(context, next);
    }
    return next;
  }

  /**
   * The request carries the pinned context and a fresh requestId, and the response must repeat
   * both.
   */
  private JSONObject fetch(int pageNo) throws Exception {
    JSONObject request = new JSONObject()
        .put("keyword", keyword)
        .put("pageNo", pageNo)
        .put("requestId", UUID.randomUUID().toString());
    for (String key : Arrays.asList("subject", "enterpriseSn", "accountSetId")) {
      request.put(key, context.get(key));
    }
    JSONObject response = transport.call("search", request);
    same(context, response);
    require(request.getString("requestId").equals(response.getString("requestId")),
        "LOOKUP_INVALID_RESPONSE");
    require((response.opt("pageNo") instanceof Integer || response.opt("pageNo") instanceof Long)
            && response.getLong("pageNo") == pageNo, "LOOKUP_INVALID_RESPONSE");
    require((response.opt("total") instanceof Integer || response.opt("total") instanceof Long)
            && response.getLong("total") >= 0L && response.opt("hasMore") instanceof Boolean,
        "LOOKUP_INVALID_RESPONSE");

    JSONArray items = response.getJSONArray("items");
    long reportedTotal = response.getLong("total");
    // With a total of 16, page 1 must say hasMore and page 2 must not; an empty page can never
    // claim more.
    require(items.length() <= 15 && reportedTotal >= items.length()
            && response.getBoolean("hasMore") == ((long) pageNo * 15L < reportedTotal)
            && (items.length() > 0 || !response.getBoolean("hasMore")),
        "LOOKUP_INVALID_RESPONSE");
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      Object id = item.get("styleId");
      require(id instanceof String && ((String) id).matches("[1-9][0-9]{0,18}")
              && ids.add((String) id), "LOOKUP_INVALID_RESPONSE");
      require("CURRENT_LOGIN_VISIBLE_POINTS".equals(item.getString("inventoryScope"))
              && "GENERAL_SALE_PRICE".equals(item.getString("priceKind")),
          "LOOKUP_INVALID_RESPONSE");
    }
    return response;
  }

  /**
   * Unlike customer search, the keyword is neither trimmed nor required to be non-blank.
   */
  JSONObject request(String action, JSONObject source) throws Exception {
    if ("search".equals(action)) {
      Object value = source.opt("keyword");
      require(value instanceof String
              && ((String) value).codePointCount(0, ((String) value).length()) <= 128,
          "LOOKUP_REQUEST_INVALID");
      context = null;
      scope = null;
      result = null;
      products.clear();
      pages.clear();
      page = 0;
      more = false;
      keyword = (String) value;
      // context is null here, so no comparison happens, and the fresh reply becomes the pinned
      // context.
      context = current();
    } else {
      require(scope != null && result != null
              && scope.equals(source.optString("scopeToken"))
              && result.equals(source.optString("resultToken")),
          "LOOKUP_SCOPE_CHANGED");
      current();
    }
    // && binds tighter than ||, so only search, or more while the last page reported more and
    // fewer than a million pages were read, gets past this line.
    require("search".equals(action) || "more".equals(action)
        && more && page < 1_000_000, "LOOKUP_REQUEST_INVALID");

    int next = page + 1;
    JSONObject response = fetch(next);
    JSONArray items = response.getJSONArray("items");
    if (page > 0) {
      // The total must stay the same across the pages of one search.
      require(total == response.getLong("total"), "LOOKUP_RESULTS_CHANGED");
    }
    for (int i = 0; i < items.length(); i++) {
      require(!products.containsKey(items.getJSONObject(i).getString("styleId")),
          "LOOKUP_RESULTS_CHANGED");
    }
    // Nothing is committed until this context re-check passes, so a failing more call keeps the
    // earlier tokens valid.
    current();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String id = item.getString("styleId");
      products.put(id, item);
      pages.put(id, next);
    }
    page = next;
    total = response.getLong("total");
    more = response.getBoolean("hasMore");
    // The scope token lasts for the whole search; a new result token invalidates the previous one.
    if (scope == null) scope = UUID.randomUUID().toString();
    result = UUID.randomUUID().toString();

    // Only these six fields are forwarded, with items exactly as received.
    JSONObject data = new JSONObject();
    for (String key : Arrays.asList(
        "providerType", "accountSetId", "pageNo", "total", "hasMore", "items")) {
      data.put(key, response.get(key));
    }
    return new JSONObject()
        .put("status", "OK")
        .put("scopeToken", scope)
        .put("resultToken", result)
        .put("data", data);
  }
}
