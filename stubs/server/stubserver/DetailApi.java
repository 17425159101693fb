// Stand-in for the store server's book-detail, review, wish list, follow, borrow, subscription, free-book,
// points (T1C) and order calls. Books come from StoreApi's catalogue; what a user owns is ShelfApi's.
// Payment: the checkout page keeps the posted cart as an unpaid order; only a test's own call (markOrderPaid) marks an order
// paid, and only a test's own call (addPoints) gives a The 1 Card member points.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailApi {
    private DetailApi() {
    }

    /** Book id -> reviews, newest first. */
    public static final Map<Integer, List<JSONObject>> reviews = new ConcurrentHashMap<>();
    /** User -> wished book ids. */
    public static final Map<String, Set<Integer>> wishes = new ConcurrentHashMap<>();
    /** Book id -> how many reviews it had when its first page was last given: later pages page through those alone. */
    static final Map<Integer, Integer> reviewsAtFirstPage = new ConcurrentHashMap<>();
    /** The 1 Card member (customer_mobile_id) -> point balance: 0 until a test's call (addPoints) adds some. */
    static final Map<String, Integer> points = new ConcurrentHashMap<>();
    /** Order number -> {user, items [{item_type book|subs|bundle, item_id}], amount, discount, paid, method (the call that made it)}. */
    public static final Map<String, JSONObject> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** User -> book ids whose sample was asked for. */
    public static final Map<String, Set<Integer>> samples = new ConcurrentHashMap<>();
    static final int PAGE_SIZE = 5;
    private static int nextOrder = 5000;
    private static int nextReview = 1;

    public static void install(StubServer s) {
        s.on("Store/getBookDetailsApp", (d, c) -> {
            JSONObject b = book(d.optInt("book_id"));
            if (b == null) return StubServer.fail("Store_getBookDetailsApp_NotFoundBook");
            return StubServer.ok(null).put("books", detail(b));
        });
        s.on("MyBook/getBookReview", (d, c) -> {
            List<JSONObject> all = new ArrayList<>(reviews.getOrDefault(d.optInt("book_id"), Collections.emptyList()));
            int page = Math.max(1, d.optInt("page", 1));
            // newest first; reviews added since page 1 was given wait for the next page 1, so no later page repeats a review
            if (page == 1) reviewsAtFirstPage.put(d.optInt("book_id"), all.size());
            else all = all.subList(Math.max(0, all.size() - reviewsAtFirstPage.getOrDefault(d.optInt("book_id"), all.size())), all.size());
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) out.put(all.get(i));
            return StubServer.ok(out).put("page_count", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        });
        s.on("MyBook/addBookReview", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("MYBOOKInvalidToken");
            int id = d.optInt("book_id");
            String text = d.optString("review_detail", "").trim();
            int rating = d.optInt("rating", -1);
            if ((text.isEmpty() && rating <= 0) || rating < 0 || rating > 5) return StubServer.fail("MYBOOKInvalidInput");
            if (book(id) == null) return StubServer.fail("MYBOOKNotFoundBook");
            JSONObject u = s.users.getOrDefault(user, new JSONObject());
            JSONObject r = new JSONObject().put("row_id", nextReview++).put("user_id", u.optInt("user_id"))
                    .put("firstname", u.optString("display_name", user)).put("rating", String.valueOf(rating))
                    .put("review_detail", text).put("review_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()))
                    .put("is_spoiled", d.optInt("is_spoiled", 0));
            reviews.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<>())).add(0, r);
            return StubServer.ok(new JSONObject().put("row_id", r.getInt("row_id")));
        });
        s.on("Store/getSampleBook", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("STOREGetSamBkErrorToken");
            JSONObject b = book(d.optInt("book_id"));
            if (b == null || !b.optBoolean("have_sample")) return StubServer.fail("STOREGetSamBkNotFoundSample");
            if (owns(user, b.optInt("book_id"))) return StubServer.fail("STOREGetSamBkAlreadyHaveThisBookInMyBook");
            samples.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(b.optInt("book_id"));
            return StubServer.ok(new JSONObject().put("book_id", b.optInt("book_id")));
        });
        // wish list
        s.on("Users/userAddItemToWishList", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("Users_userAddItemToWishList_InvalidToken");
            int id = d.optInt("item_id");
            if (book(id) == null) return StubServer.fail("Users_userAddItemToWishList_NotFoundItem");
            if (ShelfApi.isDeleted(user, id)) return StubServer.fail("Users_userAddItemToWishList_ThisBookAlreadyInYourDeletedBook");
            if (owns(user, id)) return StubServer.fail("Users_userAddItemToWishList_ThisBookAlreadyInYourMyBook");
            if (!wishes.computeIfAbsent(user, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(id))
                return StubServer.fail("Users_userAddItemToWishList_DuplicateItemInWishList");
            return StubServer.ok(null);
        });
        s.on("Users/userRemoveItemFromWishList", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("Users_userRemoveItemFromWishList_InvalidToken");
            if (!wishes.getOrDefault(user, Collections.emptySet()).remove(d.optInt("item_id")))
                return StubServer.fail("Users_userRemoveItemFromWishList_NotFoundItem");
            return StubServer.ok(null);
        });
        s.on("Users/userSearchItemsInWishList", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("Users_userSearchItemsInWishList_InvalidToken");
            List<Integer> ids = new ArrayList<>(wishes.getOrDefault(user, Collections.emptySet()));
            if (ids.isEmpty()) return StubServer.fail("Users_userSearchItemsInWishList_NotFound");
            int per = Math.max(1, d.optInt("result_per_page", 80)), page = Math.max(1, d.optInt("page_no", 1));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * per; i < Math.min(ids.size(), page * per); i++) list.put(wishItem(book(ids.get(i))));
            return StubServer.ok(new JSONObject().put("count", ids.size()).put("item_list", list));
        });
        s.on("Users/userGetItemIdinWishList", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("Users_userGetItemIdinWishList_InvalidToken");
            JSONArray list = new JSONArray();
            for (int id : new ArrayList<>(wishes.getOrDefault(user, Collections.emptySet())))
                list.put(new JSONObject().put("item_id", String.valueOf(id)).put("item_type", "book"));
            return StubServer.ok(new JSONObject().put("count", list.length()).put("item_id_list", list));
        });
        // the user's book ids (del 1 = deleted from the shelf, can be restored): ShelfApi's shelf
        s.on("MyBook/userGetMyBookID", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("MyBooks_userGetMyBookID_InvalidToken");
            JSONArray list = new JSONArray();
            ShelfApi.Shelf sh = ShelfApi.shelf(user);
            synchronized (sh) {
                for (int id : sh.owned) list.put(new JSONObject().put("id", id).put("del", 0));
                for (int id : sh.deleted) list.put(new JSONObject().put("id", id).put("del", 1));
            }
            if (list.length() == 0) return StubServer.fail("MyBooks_userGetMyBookID_NotFoundBook");
            return StubServer.ok(new JSONObject().put("count", list.length()).put("books", list));
        });
        // follow list
        s.on("Store/userGetFollowBooks", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("Store_userGetFollowBooks_InvalidToken");
            List<JSONObject> f = followsOf(s, d.optString("token"));
            if (f.isEmpty()) return StubServer.fail("Store_userGetFollowBooks_NotFoundFollowList");
            List<JSONObject> hit = new ArrayList<>();
            for (JSONObject b : books()) {
                synchronized (f) {
                    for (JSONObject o : f) {
                        String t = o.getString("type"), id = o.getString("id");
                        if (("author".equals(t) && id.equals(b.optString("author")))
                                || ("publisher".equals(t) && id.equals(String.valueOf(b.optInt("user_id_publisher", -1))))
                                || ("category".equals(t) && id.equals(String.valueOf(b.optInt("category_id", -1))))) {
                            hit.add(b);
                            break;
                        }
                    }
                }
            }
            int from = Math.max(0, d.optInt("item_no", 0));
            JSONArray out = new JSONArray();
            for (int i = from; i < Math.min(hit.size(), from + 100); i++) out.put(followBook(hit.get(i)));
            return StubServer.ok(new JSONObject().put("count", hit.size()).put("books", out));
        });
        // free books, bundles, subscriptions
        s.on("Store/requestFreeBookViaWeb", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("requestFreeBookViaWebInvalidToken");
            JSONObject b = book(d.optInt("book_id"));
            if (b == null) return StubServer.fail("requestFreeBookViaWebNotFoundBook");
            if (owns(user, b.optInt("book_id"))) return StubServer.fail("requestFreeBookViaWebHasBookAlready");
            if (b.optDouble("book_baht_price", 0) > 0) return StubServer.fail("requestFreeBookViaWebNotFreeBook");
            grant(user, b.optInt("book_id"));
            return StubServer.ok(null);
        });
        s.on("Store/requestFreeSubscriptionViaWeb", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("requestFreeSubscriptionViaWebInvalidToken");
            int pkg = d.optInt("subs_package_id");
            JSONObject found = subsPackage(pkg);
            if (found == null) return StubServer.fail("requestFreeSubscriptionViaWebInvalidSubsPackageID");
            String code = d.optString("promo_code", "").trim().toUpperCase(java.util.Locale.ROOT);
            if (!Integer.valueOf(pkg).equals(StoreApi.Catalog.freeSubsCodes.get(code))) return StubServer.fail("requestFreeSubscriptionViaWebNoFreeSubs");
            if (StoreApi.Catalog.codeUsedBy.putIfAbsent(code + "/" + user, user) != null)
                return StubServer.fail("requestFreeSubscriptionViaWebYouAlreadyUsedThisPromoCode");
            return StubServer.ok(new JSONObject().put("subs_id", pkg / 10).put("book_id", subscribe(user, found)));
        });
        // points (T1C)
        s.on("T1C/userGetCustomerInfoT1C", (d, c) -> c.user() == null ? StubServer.fail("T1C_userGetCustomerInfoT1C_InvalidToken")
                : StubServer.ok(new JSONObject().put("total_balance_point", balance(s, c.user()))));
        s.on("Store/requestBuyBookAndSubscriptionViaT1C", (d, c) -> order(c.user(), d, "requestBuyBookAndSubscriptionViaT1C"));
        s.on("Store/saveT1CBackReceivedData", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("saveT1CBackReceivedDataInvalidToken");
            JSONObject o = orders.get(d.optString("order_no"));
            if (o == null || !user.equals(o.optString("user")) || !d.optString("ext_order_id").equals(o.optString("ext_order_id")))
                return StubServer.fail("saveT1CBackReceivedDataNotFoundOrder");
            if (o.optBoolean("paid")) return StubServer.fail("saveT1CBackReceivedDataHasBookAlready", 16);
            int bal = balance(s, user), cost = (int) o.optDouble("amount");
            if (cost > bal) {
                JSONObject r = StubServer.fail("saveT1CBackReceivedDataNotEnoughPoint");
                r.getJSONObject("status").put("description", "Not enough The 1 Card points: " + bal + " of " + cost + ".");
                return r;
            }
            points.put(s.users.get(user).optString("customer_mobile_id"), bal - cost);
            pay(o);
            return StubServer.ok(new JSONObject().put("total_balance_point", bal - cost));
        });
        // orders paid elsewhere: the page answers unpaid, a test marks them paid
        s.on("Store/requestBuyBookAndSubscriptionViaWeb", (d, c) -> order(c.user(), d, "requestBuyBookAndSubscriptionViaWeb"));
        s.on("Store/requestBuyBookAndSubscriptionViaPayPal", (d, c) -> order(c.user(), d, "requestBuyBookAndSubscriptionViaPayPal"));
        s.on("Store/requestBuyBookAndSubscriptionViaPayAtAll", (d, c) -> order(c.user(), d, "requestBuyBookAndSubscriptionViaPayAtAll"));
        s.on("Store/sendPaySbuyDataToServer", (d, c) -> {
            JSONObject o = orders.get(d.optString("order_no"));
            if (o == null) return StubServer.fail("sendPaySbuyDataToServerNotFoundOrder");
            return StubServer.ok(null).put("redirect", "https://www.ebook-market.example/Page.php?action=Pay&order_no=" + d.optString("order_no"));
        });
        // bank transfer: the books and subscription packages become one order; sale_amount is its discount
        s.on("Store/requestBuyBookViaOwnPay", (d, c) -> {
            JSONArray ids = d.optJSONArray("book_id_list"), pkgs = d.optJSONArray("subs_package_id_list"), req = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) req.put(new JSONObject().put("book_id", ids.optInt(i)));
            for (int i = 0; pkgs != null && i < pkgs.length(); i++) req.put(new JSONObject().put("subs_package_id", pkgs.optInt(i)));
            JSONObject r = order(c.user(), new JSONObject().put("order", req), "requestBuyBookViaOwnPay");
            if (!r.getJSONObject("status").getBoolean("success")) return r;
            JSONObject o = orders.get(r.getJSONObject("order").getString("order_no"));
            return StubServer.ok(new JSONObject().put("transfer_amount", o.getDouble("amount")).put("sale_amount", o.getDouble("discount"))
                    .put("expire_date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L))));
        });
        s.get("/Page.php", (path, q) -> {
            // the account screens' own /Page.php actions are AccountApi's (null = not one of them)
            byte[] page = AccountApi.page(path, q);
            if (page != null) return page;
            if (q.contains("action=Checkout")) return checkoutPage(s, q);
            // payment page stand-in: it never takes money, so every order shown here stays unpaid
            return ("<html><head><title>unpaid</title></head><body>Order " + StubServer.form(new byte[0], q).getOrDefault("order_no", "") + " not paid</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        });
    }

    // ---- test calls -------------------------------------------------------------------------------------------------

    /** Marks one order paid (a test's call only): what it bought becomes the user's (books shown by the next shelf sync). */
    public static boolean markOrderPaid(String orderNo) throws Exception {
        JSONObject o = orders.get(orderNo);
        if (o == null || o.optBoolean("paid")) return false;
        pay(o);
        return true;
    }

    /** Gives the user's linked The 1 Card member points (a test's call only); false when the user has no linked member. */
    public static boolean addPoints(String user, int add) {
        JSONObject u = StubServer.get().users.get(user);
        String member = u == null ? "" : u.optString("customer_mobile_id", "");
        if (member.isEmpty()) return false;
        points.merge(member, add, Integer::sum);
        return true;
    }

    /** Order numbers in the order they were made (for a test to pick the one to mark paid). */
    public static List<String> orderNumbers() {
        synchronized (orders) {
            return new ArrayList<>(orders.keySet());
        }
    }

    // ---- helpers ----------------------------------------------------------------------------------------------------

    /** The user's point balance: the linked The 1 Card member's (0 with none linked). */
    static int balance(StubServer s, String user) {
        JSONObject u = s.users.get(user);
        String member = u == null ? "" : u.optString("customer_mobile_id", "");
        return member.isEmpty() ? 0 : points.getOrDefault(member, 0);
    }

    /**
     * The web checkout page (/Page.php?action=Checkout, the web view posts data_json {token, item_list [{item_type, item_id}]}):
     * the cart becomes an unpaid order of the token's user, shown with its number; the page takes no money.
     */
    static byte[] checkoutPage(StubServer s, String q) throws Exception {
        String json = StubServer.form(new byte[0], q).get("data_json");
        JSONObject d = json == null ? new JSONObject() : new JSONObject(json);
        JSONArray in = d.optJSONArray("item_list"), order = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject it = in.getJSONObject(i);
            String type = it.optString("item_type");
            order.put(new JSONObject().put("book".equals(type) ? "book_id" : "bundle".equals(type) ? "bundle_type_item_id" : "subs_package_id", it.optInt("item_id")));
        }
        JSONObject r = order(s.tokenUser(d.optString("token", null)), new JSONObject().put("order", order), "requestBuyBookAndSubscriptionViaWeb");
        String text = r.getJSONObject("status").getBoolean("success")
                ? "Order " + r.getJSONObject("order").getString("order_no") + " not paid: " + r.getJSONObject("order").getDouble("amount") + " THB"
                : "No order: " + r.getJSONObject("status").getString("message");
        return ("<html><head><title>unpaid</title></head><body><h1>Checkout</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An unpaid order of the user's items: books, subscription packages and bundle items at the catalogue's prices (points
     * prices for the T1C call); items the catalogue lacks are left out. Its discount is what the items save on their cover
     * (full) prices. Failures carry the name the app checks for the call made (the web checkout's callers check the free-book
     * call's name for a book the user has).
     */
    private static JSONObject order(String user, JSONObject d, String call) throws Exception {
        if (user == null) return StubServer.fail(call + "InvalidToken");
        boolean t1c = call.endsWith("T1C");
        JSONArray in = d.optJSONArray("order");
        JSONArray items = new JSONArray();
        double amount = 0, discount = 0;
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject it = in.getJSONObject(i);
            JSONObject b = it.has("book_id") ? book(it.optInt("book_id")) : null, p = it.has("subs_package_id") ? subsPackage(it.optInt("subs_package_id")) : null,
                    u = it.has("bundle_type_item_id") ? bundleItem(it.optInt("bundle_type_item_id")) : null;
            if (b != null) {
                if (owns(user, b.optInt("book_id")))
                    return StubServer.fail(call.endsWith("ViaWeb") ? "requestFreeBookViaWebHasBookAlready" : call + "HasBookAlready", 11);
                amount += b.optDouble(t1c ? "book_t1c_price" : "book_baht_price");
                discount += b.optDouble("book_cover_price") - b.optDouble("book_baht_price");
                items.put(new JSONObject().put("item_type", "book").put("item_id", b.optInt("book_id")));
            } else if (p != null) {
                amount += p.getDouble(t1c ? "subs_price_t1c" : "subs_price_baht");
                discount += p.getDouble("subs_price_full") - p.getDouble("subs_price_baht");
                items.put(new JSONObject().put("item_type", "subs").put("item_id", p.getInt("subs_package_id")));
            } else if (u != null) {
                amount += u.getDouble(t1c ? "bundle_t1c_price" : "bundle_baht_price");
                items.put(new JSONObject().put("item_type", "bundle").put("item_id", u.getInt("bundle_type_item_id")));
            }
        }
        if (items.length() == 0) return StubServer.fail(call + "NoBookAndSubscriptionToBuy");
        String no;
        synchronized (DetailApi.class) {
            no = String.valueOf(nextOrder++);
        }
        JSONObject o = new JSONObject().put("order_no", no).put("number", no).put("ext_order_id", "EXT" + no).put("amount", amount)
                .put("discount", discount).put("user", user).put("items", items).put("method", call).put("paid", false);
        orders.put(no, o);
        return StubServer.ok(null).put("order", new JSONObject().put("order_no", no).put("number", no)
                .put("ext_order_id", "EXT" + no).put("amount", amount));
    }

    /** A paid order: its books go to the shelf, its packages' issues to the user's subscriptions, its bundles join the user's for their period. */
    private static void pay(JSONObject o) throws Exception {
        o.put("paid", true);
        String user = o.getString("user");
        JSONArray items = o.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            int id = items.getJSONObject(i).getInt("item_id");
            String type = items.getJSONObject(i).getString("item_type");
            if (type.equals("book")) grant(user, id);
            else if (type.equals("subs")) subscribe(user, subsPackage(id));
            else {
                // a bundle already held runs on from its expiry
                JSONObject u = bundleItem(id);
                Map<Integer, java.util.Date> mine = StoreApi.Catalog.bundlesOf(user);
                long from = Math.max(System.currentTimeMillis(), mine.getOrDefault(u.getInt("bundle_type"), new java.util.Date(0)).getTime());
                mine.put(u.getInt("bundle_type"), new java.util.Date(from + u.getInt("bundle_extend_period") * 86400000L));
            }
        }
    }

    /** The subscription package (of StoreApi's packages of its title, id / 10); null if none. */
    static JSONObject subsPackage(int id) throws Exception {
        JSONObject sub = ((JSONObject) StoreApi.subscriptionDetails(new JSONObject().put("subs_id", id / 10), null)).optJSONObject("subscription");
        for (int i = 0; sub != null && i < sub.getJSONArray("packages").length(); i++)
            if (sub.getJSONArray("packages").getJSONObject(i).getInt("subs_package_id") == id) return sub.getJSONArray("packages").getJSONObject(i);
        return null;
    }

    /** The bundle price item (StoreApi's bundle_type_item_list) with its bundle_type; null if none. */
    static JSONObject bundleItem(int id) throws Exception {
        for (StoreApi.Bundle b : StoreApi.Catalog.bundles.values()) {
            JSONArray l = StoreApi.bundleJson(b, null).getJSONArray("bundle_type_item_list");
            for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getInt("bundle_type_item_id") == id) return l.getJSONObject(i).put("bundle_type", b.id);
        }
        return null;
    }

    /** A package's issues come to the user: the title's latest issue goes to the shelf (its id is returned), the rest are still to come. */
    static int subscribe(String user, JSONObject pkg) throws Exception {
        int subs = pkg.getInt("subs_package_id") / 10;
        List<StoreApi.Book> issues = StoreApi.filter(StoreApi.Catalog.books.values(), b -> b.subsId == subs);
        issues.sort(StoreApi.NEWEST);
        grant(user, issues.get(0).id);
        StoreApi.Catalog.subscriptionsOf(user).merge(subs, pkg.getInt("subs_issue_num") - 1, Integer::sum);
        return issues.get(0).id;
    }

    /** How many users may have a book on loan at once. */
    static final int BORROW_QUOTA = 2;

    /** How many users have the book on loan now (ShelfApi's shelves). */
    static int borrowers(int id) {
        int n = 0;
        for (ShelfApi.Shelf s : ShelfApi.SHELVES.values()) if (s.borrowExpiry.containsKey(id)) n++;
        return n;
    }

    /** The user's follow list as {type, id, name}: StoreApi's answer to Store/userGetFollowList. */
    static List<JSONObject> followsOf(StubServer s, String token) throws Exception {
        Object r = s.call("Store", "userGetFollowList", new JSONObject().put("token", token).put("is_detail", 1));
        if (!(r instanceof JSONObject) || !((JSONObject) r).getJSONObject("status").optBoolean("success"))
            return Collections.emptyList();
        JSONObject d = ((JSONObject) r).getJSONObject("data");
        List<JSONObject> out = Collections.synchronizedList(new ArrayList<>());
        JSONArray a = d.optJSONArray("category_list");
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(new JSONObject().put("type", "category").put("id", a.getJSONObject(i).optString("category_id")).put("name", a.getJSONObject(i).optString("category_name")));
        a = d.optJSONArray("publisher_list");
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(new JSONObject().put("type", "publisher").put("id", a.getJSONObject(i).optString("publisher_id")).put("name", a.getJSONObject(i).optString("publisher_name")));
        a = d.optJSONArray("author_list");
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(new JSONObject().put("type", "author").put("id", a.getJSONObject(i).optString("author_name")).put("name", a.getJSONObject(i).optString("author_name")));
        return out;
    }

    static String thumbPath(JSONObject b) {
        return b.optString("book_thumbnail_path", "http://www.ebook-market.example/thumbnail/" + b.optInt("book_id") + "_");
    }

    /** The detail record of getBookDetailsApp: every field the screen requires, from the catalogue record. */
    static JSONObject detail(JSONObject b) throws Exception {
        int id = b.optInt("book_id");
        JSONObject o = new JSONObject(b.toString());
        o.put("book_id", String.valueOf(id));
        o.put("author", b.optString("author", b.optString("book_author", "")));
        o.put("publisher", b.optString("publisher", b.optString("book_publisher", "")));
        o.put("user_id_publisher", String.valueOf(b.optInt("user_id_publisher", 0)));
        o.put("category", b.optString("category", ""));
        o.put("category_id", String.valueOf(b.optInt("category_id", 0)));
        o.put("description", b.optString("description", ""));
        o.put("file_type", appFileType(b));
        o.put("youtube_url", b.optString("youtube_url", ""));
        o.put("book_baht_price", b.optDouble("book_baht_price", 0));
        o.put("book_cover_price", b.optDouble("book_cover_price", b.optDouble("book_baht_price", 0)));
        o.put("book_dollar_price", b.optDouble("book_dollar_price", 0));
        o.put("thumbnail_edition", b.optInt("thumbnail_edition", 1));
        o.put("book_thumbnail_path", thumbPath(b));
        o.put("has_struct", b.optInt("has_struct", 0));
        o.put("book_file_count", ShelfApi.record(id).optInt("page_count")); // the pages of the file served, as the shelf sync says
        o.put("book_file_size", ShelfApi.fileSize(id));
        List<JSONObject> rv = reviews.getOrDefault(id, Collections.emptyList());
        double sum = 0;
        for (JSONObject r : rv) sum += Double.parseDouble(r.optString("rating", "0"));
        o.put("rating", rv.isEmpty() ? 0.0 : sum / rv.size());
        o.put("rating_count", rv.size());
        StoreApi.Book cb = StoreApi.Catalog.book(id);
        if (cb != null && !o.has("genre_tag") && StoreApi.Catalog.tags.containsKey(cb.tagId))
            o.put("genre_tag", new JSONArray().put(new JSONObject().put("tag_id", cb.tagId).put("tag_name", StoreApi.Catalog.tags.get(cb.tagId)).put("tag_level", 1)));
        if (cb != null && cb.seriesId > 0 && StoreApi.Catalog.series.containsKey(cb.seriesId)) {
            JSONArray issues = new JSONArray();
            for (StoreApi.Book x : StoreApi.Catalog.books.values())
                if (x.seriesId == cb.seriesId) issues.put(new JSONObject().put("book_id", x.id).put("issue_id", issues.length() + 1).put("is_final", 0));
            o.put("series_id", cb.seriesId).put("series_name", StoreApi.Catalog.series.get(cb.seriesId).name).put("series_issue_list", issues);
        }
        if (cb != null && cb.magazine) {
            // a magazine issue: its title's subscription packages (StoreApi's) and the title's other issues as back issues
            JSONObject sub = ((JSONObject) StoreApi.subscriptionDetails(new JSONObject().put("subs_id", cb.subsId), null)).optJSONObject("subscription");
            if (sub != null) o.put("packages", sub.getJSONArray("packages"));
            StringBuilder back = new StringBuilder();
            for (StoreApi.Book x : StoreApi.Catalog.books.values())
                if (x.subsId == cb.subsId && x.id != id) back.append(back.length() > 0 ? "," : "").append(x.id);
            o.put("mag_id", cb.subsId).put("subs_issue_list", back.toString());
        }
        // the store's running promotion on this book, if any (StoreApi's promotion list)
        JSONArray promos = ((JSONObject) StoreApi.promotions(new JSONObject(), null)).getJSONObject("data").getJSONArray("promotion_list");
        for (int i = 0; i < promos.length(); i++)
            if (promos.getJSONObject(i).getJSONArray("promotion_item_to_buy_list").getJSONObject(0).optInt("item_id_to_buy") == id)
                o.put("promotion", promos.getJSONObject(i));
        if (!o.has("tags")) o.put("tags", new JSONArray());
        if (!o.has("genre_tag")) o.put("genre_tag", new JSONArray());
        if (!o.has("book_related")) {
            StringBuilder rel = new StringBuilder();
            for (JSONObject x : books()) {
                if (x.optInt("book_id") == id || x.optInt("category_id", -1) != b.optInt("category_id", -2)) continue;
                if (rel.length() > 0) rel.append(',');
                rel.append(x.optInt("book_id"));
            }
            o.put("book_related", rel.toString());
        }
        o.put("borrow_current_borrow_amount", borrowers(id));
        o.put("borrow_max_borrow_quota", BORROW_QUOTA);
        o.put("borrow_max_borrow_day", 14);
        return o;
    }

    /** The app's name of the book's format: the catalogue's "pdf" books are the app's "meb" (PDF) books. */
    static String appFileType(JSONObject b) {
        String t = b.optString("file_type", "pdf");
        return "pdf".equals(t) ? "meb" : t;
    }

    static JSONObject wishItem(JSONObject b) throws Exception {
        return new JSONObject().put("item_id", b.optInt("book_id")).put("item_type", "book").put("item_name", b.optString("title", b.optString("book_name")))
                .put("item_author", b.optString("author")).put("item_publisher", b.optString("publisher"))
                .put("category_id", b.optInt("category_id")).put("category_name", b.optString("category"))
                .put("item_cover_price", String.valueOf(b.optDouble("book_cover_price", b.optDouble("book_baht_price", 0))))
                .put("item_baht_price", String.valueOf(b.optDouble("book_baht_price", 0)))
                .put("item_dollar_price", String.valueOf(b.optDouble("book_dollar_price", 0)))
                .put("item_ratings", 0).put("rating_count", 0).put("file_type", appFileType(b)).put("has_struct", b.optInt("has_struct", 0))
                .put("hall_movie", 0).put("hall_award", 0).put("hall_bestseller", 0).put("thumbnail_edition", b.optInt("thumbnail_edition", 1))
                .put("book_thumbnail_path", thumbPath(b)).put("has_subs_package", 0).put("subs_id", b.optInt("subs_id")).put("subs_name", b.optString("subs_name", ""));
    }

    static JSONObject followBook(JSONObject b) throws Exception {
        return new JSONObject().put("book_id", b.optInt("book_id")).put("book_name", b.optString("title", b.optString("book_name")))
                .put("book_author", b.optString("author")).put("book_publisher", b.optString("publisher"))
                .put("book_cover_price", b.optDouble("book_cover_price", b.optDouble("book_baht_price", 0)))
                .put("book_baht_price", b.optDouble("book_baht_price", 0)).put("book_dollar_price", b.optDouble("book_dollar_price", 0))
                .put("book_ratings", 0).put("rating_count", 0).put("book_thumbnail_path", thumbPath(b)).put("article_code", "")
                .put("has_struct", b.optInt("has_struct", 0)).put("file_type", b.optString("file_type", "pdf")).put("hall_movie", 0).put("hall_award", 0)
                .put("hall_bestseller", 0).put("thumbnail_edition", b.optInt("thumbnail_edition", 1)).put("has_subs_package", 0)
                .put("subs_id", b.optInt("subs_id")).put("subs_name", b.optString("subs_name", "")).put("book_t1c_price", b.optDouble("book_t1c_price"));
    }

    // ---- catalogue (StoreApi) and ownership (ShelfApi) ----------------------------------------------------------------

    static JSONObject book(int id) throws Exception {
        return StoreApi.book(id);
    }

    static List<JSONObject> books() throws Exception {
        return StoreApi.books();
    }

    static boolean owns(String user, int id) {
        return StoreApi.Catalog.ownedBy(user).containsKey(id) || ShelfApi.owns(user, id);
    }

    /** The book goes to the user's shelf (ShelfApi.grant also marks it owned in StoreApi's store lists). */
    static void grant(String user, int id) {
        ShelfApi.grant(user, id);
    }
}
