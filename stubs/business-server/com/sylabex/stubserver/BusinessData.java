// Stands in for the business data behind the workphone and SLH servers: a small catalogue (styles
// with colours, sizes and stock at the points a login sees), the customers of each account set and
// their sales with order lines.
package com.sylabex.stubserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessData {
    static final String ENTERPRISE = "E100086";
    /** Account set whose customer base is too large for a scan by mobile digits. */
    static final String LARGE_SET = "20002";

    private static final String[] SERIES = {"春季", "夏季", "秋冬"};
    private static final String[] KINDS = {"连衣裙", "衬衫", "T恤", "卫衣", "牛仔裤", "半身裙", "风衣", "毛衣",
        "西装外套", "阔腿裤", "针织开衫", "羽绒服"};
    private static final String[] COLOURS = {"黑色", "白色", "藏青", "卡其", "红色", "灰色"};
    private static final String[] SIZES = {"S", "M", "L", "XL"};
    private static final Object[][] POINTS = {{"60001", "总仓", 10}, {"60002", "杭州湖滨店", 1}, {"60003", "上海南京路店", 1}};
    // name, mobile, vipCode, address, shopName, sellerName, contactName, customerType, region
    private static final String[][] CUSTOMERS = {
        {"王丽", "13812345678", "VIP0001", "杭州市西湖区文三路18号", "杭州湖滨店", "张敏", "王丽", "零售", "浙江杭州"},
        {"李娜服饰", "13912345678", "VIP0002", "上海市黄浦区南京东路100号", "上海南京路店", "刘洋", "李娜", "批发", "上海"},
        {"陈静", "13700001111", "VIP0003", "杭州市拱墅区湖墅南路5号", "杭州湖滨店", "张敏", "陈静", "零售", "浙江杭州"},
        {"赵雪", "13600002222", "VIP0004", "宁波市海曙区中山西路8号", "杭州湖滨店", "张敏", "赵雪", "零售", "浙江宁波"},
        {"周氏童装", "15800003333", "VIP0005", "苏州市姑苏区观前街12号", "上海南京路店", "刘洋", "周婷", "批发", "江苏苏州"},
        {"吴敏", "15900004444", "VIP0006", "上海市徐汇区漕溪北路66号", "上海南京路店", "刘洋", "吴敏", "零售", "上海"},
        {"郑爽", "18600005555", "VIP0007", "杭州市滨江区江南大道3号", "杭州湖滨店", "孙悦", "郑爽", "零售", "浙江杭州"},
        {"钱多多女装", "18700006666", "VIP0008", "温州市鹿城区五马街20号", "杭州湖滨店", "孙悦", "钱晓", "批发", "浙江温州"},
        {"孙倩", "18800007777", "VIP0009", "上海市浦东新区张杨路9号", "上海南京路店", "刘洋", "孙倩", "零售", "上海"},
        {"冯晓雨", "13512345678", "VIP0010", "嘉兴市南湖区中山路7号", "杭州湖滨店", "孙悦", "冯晓雨", "零售", "浙江嘉兴"},
        {"褚云", "13300008888", "VIP0011", "绍兴市越城区解放路15号", "杭州湖滨店", "张敏", "褚云", "零售", "浙江绍兴"},
        {"卫兰", "13200009999", "VIP0012", "上海市静安区南京西路1号", "上海南京路店", "刘洋", "卫兰", "零售", "上海"},
    };

    static final List<JSONObject> PRODUCTS = new ArrayList<>();
    static final List<JSONObject> ORDERS = new ArrayList<>();
    static final Map<String, JSONObject> DETAILS = new HashMap<>();
    private static final List<JSONObject> CUSTOMER_ROWS = new ArrayList<>();
    private static List<JSONObject> large;

    static {
        try {
            for (int i = 0; i < 36; i++) PRODUCTS.add(product(i));
            LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
            for (int c = 0; c < CUSTOMERS.length; c++) {
                String[] row = CUSTOMERS[c];
                JSONObject customer = new JSONObject().put("customerIdText", String.valueOf(910001 + c));
                String[] keys = {"name", "mobile", "vipCode", "address", "shopName", "sellerName", "contactName",
                    "customerType", "region"};
                for (int k = 0; k < keys.length; k++) customer.put(keys[k], row[k]);
                // The first customer has seven sales in the year, one cancelled and one older; the
                // last has none.
                int sales = c == 0 ? 9 : c == CUSTOMERS.length - 1 ? 0 : c % 3 + 1;
                for (int j = 0; j < sales; j++) {
                    int days = j == 8 ? 400 : 3 + c * 9 + j * 41;
                    order(customer, 500001 + c * 100 + j, today.minusDays(days) + String.format(" %02d:30:00", 9 + j), j == 7, c + j);
                }
                customer.put("lastPurchaseDate", sales == 0 ? JSONObject.NULL : ORDERS.get(ORDERS.size() - sales).get("saleDate"));
                CUSTOMER_ROWS.add(customer);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<JSONObject> customers(String accountSet) throws JSONException {
        if (!LARGE_SET.equals(accountSet)) return CUSTOMER_ROWS;
        if (large == null) {
            large = new ArrayList<>();
            for (int k = 1; k <= 12_000; k++) {
                large.add(new JSONObject().put("customerIdText", String.valueOf(920000 + k)).put("name", "批发客户" + k)
                    .put("mobile", String.format("139%08d", k)).put("shopName", "总仓"));
            }
        }
        return large;
    }

    private static int sizes(int style) {
        return style % 4 == 3 ? 1 : 4;
    }

    private static JSONObject sku(int style, int colour, int size) throws JSONException {
        boolean one = sizes(style) == 1;
        return new JSONObject().put("matId", (880001 + style) + "" + colour + size)
            .put("colorId", String.valueOf(11 + colour)).put("colorName", COLOURS[(style + colour) % COLOURS.length])
            .put("sizeId", one ? "20" : String.valueOf(21 + size)).put("sizeName", one ? "均码" : SIZES[size]);
    }

    /**
     * Most styles lie at all three points; every fifth only at the warehouse, the last at none (its
     * stock is unknown), and every seventh misses its last colour and size at the third point, so that
     * row's total is unknown.
     */
    private static JSONObject product(int i) throws JSONException {
        String id = String.valueOf(880001 + i);
        JSONObject item = new JSONObject().put("styleId", id).put("styleCode", "A" + (2401 + i))
            .put("styleName", SERIES[i % 3] + KINDS[i % KINDS.length]).put("salePrice", (99 + i * 37 % 400) + ".00")
            .put("priceKind", "GENERAL_SALE_PRICE").put("inventoryScope", "CURRENT_LOGIN_VISIBLE_POINTS");
        JSONArray images = new JSONArray();
        for (int n = 1; i % 6 != 5 && n <= 2; n++) {
            String url = "https://img.vendor.example/styles/" + id + "/" + n;
            images.put(new JSONObject().put("docId", id + "0" + n).put("thumbnailUrl", url + "-thumb.jpg").put("originUrl", url + ".jpg"));
        }
        item.put("images", images).put("imagesComplete", true);
        int colours = 1 + i % 3, sizes = sizes(i), count = i == 35 ? 0 : i % 5 == 4 ? 1 : 3;
        long[] totals = new long[colours * sizes];
        int[] seen = new int[colours * sizes];
        JSONArray points = new JSONArray();
        long total = 0;
        for (int p = 0; p < count; p++) {
            JSONArray skus = new JSONArray();
            long sum = 0;
            for (int m = 0; m < colours * sizes; m++) {
                if (p == 2 && i % 7 == 6 && m == colours * sizes - 1) continue;
                int qty = (i * 7 + m * 3 + p * 5) % 13;
                skus.put(sku(i, m / sizes, m % sizes).put("invnum", String.valueOf(qty)));
                sum += qty;
                totals[m] += qty;
                seen[m]++;
            }
            points.put(new JSONObject().put("inventoryId", POINTS[p][0]).put("inventoryName", POINTS[p][1])
                .put("inventoryType", POINTS[p][2]).put("totalInventory", String.valueOf(sum)).put("skus", skus));
            total += sum;
        }
        JSONArray skus = new JSONArray();
        for (int m = 0; count > 0 && m < colours * sizes; m++) {
            boolean complete = seen[m] == count;
            skus.put(sku(i, m / sizes, m % sizes).put("invnum", complete ? String.valueOf(totals[m]) : JSONObject.NULL)
                .put("inventoryCoverageComplete", complete));
        }
        return item.put("inventoryScopeVerified", count > 0).put("inventoryCoverageComplete", count > 0)
            .put("totalInvnum", count > 0 ? String.valueOf(total) : JSONObject.NULL).put("inventoryPoints", points)
            .put("inventoryPointCount", count).put("multiInventorySupported", count > 1).put("skus", skus);
    }

    /** One sale of one to three styles, with its detail lines (a size matrix, or flat for one size). */
    private static void order(JSONObject customer, int saleId, String date, boolean invalid, int seed) throws JSONException {
        JSONArray lines = new JSONArray();
        long quantity = 0;
        BigDecimal amount = BigDecimal.ZERO;
        for (int l = 0; l <= seed % 3; l++) {
            int style = (seed * 5 + l * 11) % PRODUCTS.size();
            JSONObject product = PRODUCTS.get(style);
            String url = "https://img.vendor.example/styles/" + product.getString("styleId") + "/1";
            JSONObject line = new JSONObject().put("code", product.get("styleCode")).put("name", product.get("styleName"))
                .put("imgUrl", url + "-thumb.jpg").put("imgUrlBig", url + ".jpg");
            long count = 0;
            if (sizes(style) == 1) {
                count = 1 + (seed + l) % 4;
                line.put("displayMode", "flat").put("flat", new JSONObject().put("num", count));
            } else {
                JSONArray sizes = new JSONArray(), rows = new JSONArray();
                for (int s = 0; s < 4; s++) sizes.put(new JSONObject().put("sizeIdText", String.valueOf(21 + s)).put("sizeName", SIZES[s]));
                for (int c = 0; c <= style % 3; c++) {
                    JSONObject qty = new JSONObject();
                    for (int s = 1; s < 3; s++) {
                        qty.put(String.valueOf(21 + s), 1 + (seed + c + s) % 3);
                        count += 1 + (seed + c + s) % 3;
                    }
                    rows.put(new JSONObject().put("color", COLOURS[(style + c) % COLOURS.length]).put("qtyBySize", qty));
                }
                line.put("displayMode", "matrix").put("matrix", new JSONObject().put("sizes", sizes).put("rows", rows));
            }
            lines.put(line);
            quantity += count;
            amount = amount.add(new BigDecimal(product.getString("salePrice")).multiply(BigDecimal.valueOf(count)));
        }
        String id = String.valueOf(saleId);
        ORDERS.add(new JSONObject().put("saleId", id).put("customerId", customer.get("customerIdText")).put("invalid", invalid)
            .put("saleDate", date).put("billNo", "XS" + id).put("documentType", "销售单")
            .put("shopName", customer.get("shopName")).put("quantity", quantity).put("amount", amount.toPlainString()));
        DETAILS.put(id, new JSONObject().put("header", new JSONObject().put("shopName", customer.get("shopName")).put("billNo", "XS" + id))
            .put("items", lines));
    }
}
