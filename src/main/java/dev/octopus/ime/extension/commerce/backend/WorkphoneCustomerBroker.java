/*
 * Runs a paged customer lookup over a Transport, lets the caller select one customer, and then
 * pages that customer's order history for the past year. Every reply is checked. The account
 * context is read again around each fetch, so a change of subject, enterprise or account set fails
 * the request. A customerSearch call resets all state and starts a scope. customerMore,
 * customerSelect, customerOrders and customerOrdersMore must then echo the current scopeToken and
 * resultToken, and each customer page issues a new resultToken. Customer ids and sale ids already
 * returned are remembered so later pages cannot repeat them, and order pages need a prior
 * customerSelect and, for more, a prior customerOrders.
 */
package dev.octopus.ime.extension.commerce.backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkphoneCustomerBroker {
  private final WorkphoneLookupBroker.Transport transport;
  /**
   * Ids of every customer returned on any page of the current search; later pages must not repeat
   * them, and select and order actions accept only these.
   */
  private final Set<String> customers = new HashSet<>();
  /**
   * Sale ids already returned for the selected customer's order history, cleared whenever a new
   * customer page, selection or first order page starts.
   */
  private final Set<String> sales = new HashSet<>();
  /**
   * Null until the first current() call of a search; after that its subject, enterpriseSn and
   * accountSetId are pinned for comparison.
   */
  private JSONObject context;
  /**
   * scope is created once per search, result is replaced on every customer page, and selected
   * holds the id chosen by customerSelect.
   */
  private String scope, result, keyword, selected;
  /**
   * yyyy-MM-dd window bounds set by customerOrders and reused unchanged by customerOrdersMore.
   */
  private String start, end;
  /**
   * Filtered phone matches for an all-digit keyword, built once per search and then sliced into
   * pages of 15.
   */
  private List<JSONObject> phoneMatches;
  private int page, orderPage;
  private long total, orderTotal;
  private boolean more, orderMore;

  WorkphoneCustomerBroker(WorkphoneLookupBroker.Transport transport) {
    this.transport = transport;
  }

  private static void require(boolean condition, String code)
      throws WorkphoneLookupBroker.Failure {
    if (!condition) throw new WorkphoneLookupBroker.Failure(code);
  }

  /**
   * Requires providerType "SLH" and non-empty string values for the three keys; once a context is
   * pinned, they must equal it, and the new reply then replaces the pinned one.
   */
  private void current() throws Exception {
    JSONObject next = transport.call("context", new JSONObject());
    require("SLH".equals(next.getString("providerType")), "LOOKUP_ACCESS_DENIED");
    for (String key : Arrays.asList("subject", "enterpriseSn", "accountSetId")) {
      require(next.opt(key) instanceof String && !next.getString(key).isEmpty(),
          "LOOKUP_INVALID_RESPONSE");
      if (context != null) {
        require(next.get(key).equals(context.get(key)), "LOOKUP_SCOPE_CHANGED");
      }
    }
    context = next;
  }

  /**
   * Accepts only a decimal string of 1 to 19 digits with no leading zero. For customerIdText only,
   * a missing key falls back to an integral id field, so id 42 becomes "42"; a numeric
   * customerIdText itself fails.
   */
  private static String id(JSONObject source, String key) throws Exception {
    Object value = source.opt(key);
    if (value == null && "customerIdText".equals(key)) {
      Object fallback = source.opt("id");
      if (fallback instanceof Long || fallback instanceof Integer) {
        value = fallback.toString();
      }
    }
    require(value instanceof String && ((String) value).matches("[1-9][0-9]{0,18}"),
        "LOOKUP_INVALID_RESPONSE");
    return (String) value;
  }

  /**
   * Only Integer or Long values of zero or more pass; doubles and numeric strings fail.
   */
  private static long count(JSONObject source, String key) throws Exception {
    Object value = source.opt(key);
    require((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 0L,
        "LOOKUP_INVALID_RESPONSE");
    return ((Number) value).longValue();
  }

  /**
   * Copies a string of at most 2048 chars; an absent key or JSON null leaves target untouched, and
   * any other type fails.
   */
  private static void text(JSONObject source, JSONObject target, String sourceKey, String targetKey)
      throws Exception {
    Object value = source.opt(sourceKey);
    require(value == null || value == JSONObject.NULL || value instanceof String,
        "LOOKUP_INVALID_RESPONSE");
    if (value instanceof String) {
      require(((String) value).length() <= 2048, "LOOKUP_INVALID_RESPONSE");
      target.put(targetKey, value);
    }
  }

  /**
   * The result holds only a validated customerId plus those listed fields present as strings, so
   * unknown source fields never reach the caller.
   */
  private static JSONObject customer(JSONObject source) throws Exception {
    JSONObject value = new JSONObject().put("customerId", id(source, "customerIdText"));
    for (String key : Arrays.asList("name", "mobile", "vipCode", "address", "shopName", "sellerName",
        "contactName", "customerType", "region", "lastPurchaseDate")) {
      text(source, value, key, key);
    }
    // A JSON null purchase date means the customer never bought; it stays null for the panel.
    if (source.has("lastPurchaseDate") && source.isNull("lastPurchaseDate")) value.put("lastPurchaseDate", JSONObject.NULL);
    return value;
  }

  /**
   * Re-reads one customer by id and demands exactly one row with that same id, so select and order
   * requests fail once the customer no longer matches.
   */
  private JSONObject findCustomer(String customerId) throws Exception {
    JSONObject reply = transport.call("customerSearch", new JSONObject()
        .put("pageNum", 1).put("pageSize", 15).put("ids", customerId));
    JSONArray rows = reply.getJSONArray("rows");
    require(count(reply, "count") == 1L && rows.length() == 1, "LOOKUP_RESULTS_CHANGED");
    JSONObject value = customer(rows.getJSONObject(0));
    require(customerId.equals(value.getString("customerId")), "LOOKUP_RESULTS_CHANGED");
    return value;
  }

  /**
   * Scans customerSearch in pages of 200, at most 50 pages or 10,000 rows. An 11-digit keyword is
   * also sent as the mobiles filter and must equal the mobile; any other digit string matches
   * mobiles ending with it. Customers without a mobile get "" and never match. For example, a
   * total of 450 finishes after page 3, since 3 * 200 >= 450.
   */
  private List<JSONObject> phoneMatches() throws Exception {
    boolean exact = keyword.matches("[0-9]{11}");
    List<JSONObject> values = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    long expected = -1L;
    for (int pageNo = 1; pageNo <= 50; pageNo++) {
      JSONObject request = new JSONObject().put("pageNum", pageNo).put("pageSize", 200);
      if (exact) request.put("mobiles", keyword);
      JSONObject reply = transport.call("customerSearch", request);
      JSONArray rows = reply.getJSONArray("rows");
      long total = count(reply, "count");
      // Above 10,000 the scan could not finish within 50 pages, so it fails up front.
      require(total <= 10_000L, "LOOKUP_QUERY_TOO_BROAD");
      // The total must be the same on every page of the scan.
      require(expected == -1L || expected == total, "LOOKUP_RESULTS_CHANGED");
      expected = total;
      // An empty page is allowed only when earlier pages already cover the total, e.g. an empty
      // page 2 with a total of 200.
      require(rows.length() <= 200 && total >= rows.length()
              && (rows.length() > 0 || (long) (pageNo - 1) * 200L >= total),
          "LOOKUP_INVALID_RESPONSE");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject value = customer(rows.getJSONObject(i));
        // A repeated id across pages means rows shifted between calls.
        require(ids.add(value.getString("customerId")), "LOOKUP_RESULTS_CHANGED");
        String mobile = value.optString("mobile");
        if (exact ? mobile.equals(keyword) : mobile.endsWith(keyword)) values.add(value);
      }
      // Re-checking the context after each page makes an account switch during a long scan fail.
      current();
      if ((long) pageNo * 200L >= total) {
        // On the last page the distinct ids must equal the total, which catches pages that came
        // back short.
        require(ids.size() == total, "LOOKUP_INVALID_RESPONSE");
        return values;
      }
    }
    throw new WorkphoneLookupBroker.Failure("LOOKUP_QUERY_TOO_BROAD");
  }

  /**
   * scope and result must already be set, or the reply carries no tokens.
   */
  private JSONObject reply(JSONObject data) throws Exception {
    return new JSONObject().put("status", "OK")
        .put("scopeToken", scope).put("resultToken", result).put("data", data);
  }

  private JSONObject data() throws Exception {
    return new JSONObject().put("accountSetId", context.getString("accountSetId"));
  }

  /**
   * The customerSearch keyword must be non-blank and at most 128 code points before trimming, and
   * it is stored trimmed.
   */
  JSONObject request(String action, JSONObject source) throws Exception {
    if ("customerSearch".equals(action)) {
      Object value = source.opt("keyword");
      require(value instanceof String && !((String) value).trim().isEmpty()
          && ((String) value).codePointCount(0, ((String) value).length()) <= 128,
          "LOOKUP_REQUEST_INVALID");
      // A new search drops every token, id set and cursor, so tokens from an earlier search fail
      // the check below.
      context = null;
      scope = null;
      result = null;
      selected = null;
      customers.clear();
      sales.clear();
      page = 0;
      orderPage = 0;
      more = false;
      orderMore = false;
      keyword = ((String) value).trim();
      phoneMatches = null;
      current();
    } else {
      // Follow-up actions must echo both tokens from the latest customer page; customerSelect and
      // order replies keep the same resultToken.
      require(scope != null && result != null
              && scope.equals(source.optString("scopeToken"))
              && result.equals(source.optString("resultToken")),
          "LOOKUP_SCOPE_CHANGED");
      current();
    }

    if ("customerSearch".equals(action) || "customerMore".equals(action)) {
      // Allowed on the first page, or when the previous page reported more, with a cap of one
      // million pages.
      require(page == 0 || (more && page < 1_000_000), "LOOKUP_REQUEST_INVALID");
      int next = page + 1;
      JSONArray rows;
      long reportedTotal;
      // An all-digit keyword is paged locally from the cached matches; any other keyword is sent
      // to the backend as searchToken.
      if (keyword.matches("[0-9]+")) {
        if (phoneMatches == null) phoneMatches = phoneMatches();
        reportedTotal = phoneMatches.size();
        rows = new JSONArray();
        // With 32 matches, page 3 covers indexes 30 and 31.
        for (int index = (next - 1) * 15; index < Math.min(next * 15, reportedTotal); index++) {
          rows.put(phoneMatches.get(index));
        }
      } else {
        JSONObject request = new JSONObject().put("pageNum", next).put("pageSize", 15)
            .put("searchToken", keyword);
        JSONObject reply = transport.call("customerSearch", request);
        rows = reply.getJSONArray("rows");
        reportedTotal = count(reply, "count");
      }
      // With a total of 31, page 2 has more (30 < 31) but page 3 does not.
      boolean hasMore = (long) next * 15L < reportedTotal;
      require(rows.length() <= 15 && reportedTotal >= rows.length()
              && (rows.length() > 0 || !hasMore),
          "LOOKUP_INVALID_RESPONSE");
      require(page == 0 || total == reportedTotal, "LOOKUP_RESULTS_CHANGED");
      Set<String> ids = new HashSet<>();
      JSONArray items = new JSONArray();
      for (int i = 0; i < rows.length(); i++) {
        // Phone matches were already passed through customer(), so only backend rows are converted
        // here.
        JSONObject value = keyword.matches("[0-9]+") ? rows.getJSONObject(i)
            : customer(rows.getJSONObject(i));
        String id = value.getString("customerId");
        require(ids.add(id) && !customers.contains(id), "LOOKUP_RESULTS_CHANGED");
        items.put(value);
      }
      // State is committed only after this final context check, so a failing customerMore leaves
      // the earlier page's state in place.
      current();
      customers.addAll(ids);
      page = next;
      total = reportedTotal;
      more = hasMore;
      // Each customer page clears the selection and order history, so orders then need a fresh
      // customerSelect.
      selected = null;
      sales.clear();
      orderPage = 0;
      // The scope token lasts for the whole search, while the result token changes with every
      // page.
      if (scope == null) scope = UUID.randomUUID().toString();
      result = UUID.randomUUID().toString();
      return reply(data().put("items", items).put("pageNo", page).put("total", total)
          .put("hasMore", more));
    }

    // Every remaining action needs a customer that appeared on some page of this search; a missing
    // id becomes "" and fails.
    String customerId = source.optString("customerId");
    require(customers.contains(customerId), "LOOKUP_RESULTS_CHANGED");
    // Selecting re-reads the customer and resets order paging for it.
    if ("customerSelect".equals(action)) {
      JSONObject value = findCustomer(customerId);
      current();
      selected = customerId;
      orderPage = 0;
      sales.clear();
      orderMore = false;
      return reply(data().put("customer", value));
    }
    // Order actions need this same customer to be selected; unrecognized actions also fail here.
    require(customerId.equals(selected)
            && ("customerOrders".equals(action) || "customerOrdersMore".equals(action)),
        "LOOKUP_REQUEST_INVALID");
    // The re-read only confirms the customer still matches; its result is not used.
    findCustomer(customerId);
    if ("customerOrders".equals(action)) {
      orderPage = 0;
      sales.clear();
      orderMore = false;
      // The window runs from the same day one calendar year earlier up to today, both taken as
      // dates in the Asia/Shanghai zone.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setTimeZone(calendar.getTimeZone());
      end = format.format(calendar.getTime());
      calendar.add(Calendar.YEAR, -1);
      start = format.format(calendar.getTime());
    } else {
      // Further order pages need a previous page that reported more.
      require(orderMore && orderPage < 1_000_000, "LOOKUP_REQUEST_INVALID");
    }

    int next = orderPage + 1;
    JSONObject request = new JSONObject().put("customerId", customerId)
        .put("startDate", start).put("endDate", end).put("includeInvalid", false)
        .put("pageNo", next).put("pageSize", 5);
    JSONObject reply = transport.call("customerOrders", request);
    JSONArray rows = reply.getJSONArray("rows");
    long reportedTotal = count(reply, "total");
    // With page size 5 and a total of 12, pages 1 and 2 report more and page 3 does not.
    boolean hasMore = (long) next * 5L < reportedTotal;
    // The backend's own pageNo, pageSize and hasMore must agree with the request and the locally
    // computed flag.
    require(count(reply, "pageNo") == next && count(reply, "pageSize") == 5L
            && reply.opt("hasMore") instanceof Boolean
            && reply.getBoolean("hasMore") == hasMore,
        "LOOKUP_INVALID_RESPONSE");
    require(rows.length() <= 5 && reportedTotal >= rows.length()
            && (rows.length() > 0 || !hasMore),
        "LOOKUP_INVALID_RESPONSE");
    require(orderPage == 0 || orderTotal == reportedTotal, "LOOKUP_RESULTS_CHANGED");
    Set<String> ids = new HashSet<>();
    JSONArray items = new JSONArray();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject sale = rows.getJSONObject(i);
      String saleId = id(sale, "saleId");
      // Each sale must carry this customer's id and an invalid flag that is exactly Boolean false;
      // a missing flag fails.
      require(customerId.equals(sale.optString("customerId"))
          && Boolean.FALSE.equals(sale.opt("invalid")), "LOOKUP_INVALID_RESPONSE");
      require(ids.add(saleId) && !sales.contains(saleId), "LOOKUP_RESULTS_CHANGED");
      String date = sale.optString("saleDate");
      // The first ten chars must be a yyyy-MM-dd date within the window; string comparison works
      // because the format is fixed-width.
      require(date.length() >= 10 && date.substring(0, 10).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
              && date.substring(0, 10).compareTo(start) >= 0
              && date.substring(0, 10).compareTo(end) <= 0,
          "LOOKUP_INVALID_RESPONSE");
      JSONObject value = new JSONObject().put("saleId", saleId).put("customerId", customerId);
      for (String key : Arrays.asList("billNo", "saleDate", "documentType", "shopName")) {
        text(sale, value, key, key);
      }
      for (String key : Arrays.asList("quantity", "amount")) {
        Object amount = sale.opt(key);
        require(amount instanceof Number || amount instanceof String,
            "LOOKUP_INVALID_RESPONSE");
        // BigDecimal normalizes the value to a plain string, e.g. "1.5E+3" becomes "1500".
        value.put(key, new BigDecimal(amount.toString()).toPlainString());
      }
      // One detail call per sale, so a page of 5 sales makes up to 5 extra calls; the detail lines
      // are passed on as received, up to 1000.
      JSONObject detail = transport.call("customerOrderDetail", new JSONObject().put("pk", saleId));
      JSONArray lines = detail.getJSONArray("items");
      require(lines.length() <= 1000, "LOOKUP_INVALID_RESPONSE");
      value.put("lines", lines);
      JSONObject header = detail.optJSONObject("header");
      // A string shopName in the detail header overrides the one copied from the list row.
      if (header != null && header.opt("shopName") instanceof String) {
        value.put("shopName", header.getString("shopName"));
      }
      items.put(value);
    }
    // As with customer pages, order state is committed only after this last context check.
    current();
    sales.addAll(ids);
    orderPage = next;
    orderTotal = reportedTotal;
    orderMore = hasMore;
    return reply(data().put("items", items).put("customerId", customerId)
        .put("pageNo", orderPage).put("total", reportedTotal)
        .put("hasMore", orderMore).put("startDate", start).put("endDate", end));
  }
}
