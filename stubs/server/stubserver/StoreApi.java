// Stand-in for the e-book store's browsing calls (Store/*, Bundle/*, Cache/*, MebPromotion/*, and MyBook/getBookThumbnailLink,
// userGetItemsInList, getMySubscriptionIssueLeft):
// a catalogue of its own (books, magazines, categories, publishers, series, banners, lists, promotions, bundles)
// and the per-user follow lists and bundles. ShelfApi, DetailApi and AccountApi read the catalogue through StoreApi.Catalog.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreApi {

    public static final String HOST = "http://www.ebook-market.example";
    public static final String THUMBS = "/store/thumbnails/";   // + "<bookId>_" + "small|middle" + ".gif"
    public static final String LOGOS = "/store/publishers/";    // + "<publisherId>.png"
    public static final String BANNERS = "/store/banners/";     // + "<n>.png"
    public static final String THEMES = "/store/themes/";       // + "<bundle>_<asset>.png"

    /** One book or magazine issue of the catalogue. */
    public static final class Book {
        public final int id;
        public final String title, author;
        public final int publisherId, categoryId;
        public final double price;        // baht; 0 = free
        public final boolean magazine;
        public final String fileType;     // "pdf" or "mpub"
        public final int subsId;          // magazine title id, 0 for books
        public final int seriesId;        // 0 = none
        public final int tagId;           // genre tag
        public final int day;             // release day number; bigger = newer
        public final int sales;
        public final double rating;
        public final boolean recommended;

        Book(int id, String title, String author, int publisherId, int categoryId, double price, boolean magazine, String fileType,
             int subsId, int seriesId, int tagId, int day, int sales, double rating, boolean recommended) {
            this.id = id; this.title = title; this.author = author; this.publisherId = publisherId; this.categoryId = categoryId;
            this.price = price; this.magazine = magazine; this.fileType = fileType; this.subsId = subsId; this.seriesId = seriesId;
            this.tagId = tagId; this.day = day; this.sales = sales; this.rating = rating; this.recommended = recommended;
        }

        public String publisherName() { return Catalog.publishers.get(publisherId).name; }
        public String categoryName() { return Catalog.categories.get(categoryId).name; }
        public String thumbnailPath() { return HOST + THUMBS + id + "_"; }

        /** The book record the store screens read. */
        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject()
                    .put("book_id", id).put("book_name", title).put("book_author", author)
                    .put("book_publisher", publisherName()).put("publisher_name", publisherName())
                    .put("user_id_publisher", publisherId).put("category_id", categoryId).put("category_name", categoryName())
                    .put("book_cover_price", price == 0 ? 0 : price + 50).put("book_baht_price", price)
                    .put("book_dollar_price", Math.round(price / 33.0 * 100) / 100.0).put("book_t1c_price", price * 4)
                    .put("book_ratings", rating).put("rating_count", sales / 10)
                    .put("book_thumbnail_path", thumbnailPath()).put("thumbnail_edition", 1)
                    .put("article_code", "ART" + id).put("file_type", fileType).put("has_struct", 0)
                    .put("hall_movie", 0).put("hall_award", recommended ? 1 : 0).put("hall_bestseller", sales > 800 ? 1 : 0)
                    .put("has_subs_package", magazine ? 1 : 0).put("subs_id", subsId)
                    .put("subs_name", magazine ? Catalog.magazineTitles.get(subsId) : "Magazine")
                    .put("release_date", Catalog.date(day));
            return o;
        }

        /** The same book as a list item (MyBook/userGetItemsInList, promotions). */
        JSONObject toItem() throws Exception {
            return new JSONObject().put("item_id", id).put("item_type", "book").put("item_publisher", publisherName())
                    .put("category_id", categoryId).put("category_name", categoryName()).put("item_name", title)
                    .put("item_author", author).put("item_cover_price", price == 0 ? 0 : price + 50).put("item_baht_price", price)
                    .put("item_dollar_price", Math.round(price / 33.0 * 100) / 100.0).put("item_ratings", rating)
                    .put("file_type", fileType).put("has_struct", false).put("not_sell_in_apple", false)
                    .put("user_id_publisher", publisherId).put("book_thumbnail_path", thumbnailPath())
                    .put("has_subs_package", magazine).put("subs_id", subsId).put("rating_count", sales / 10)
                    .put("cover_book_id", id).put("thumbnail_edition", 1).put("book_edition", 1);
        }
    }

    public static final class Category {
        public final int id, parentId, groupId;
        public final String name;
        Category(int id, String name, int parentId, int groupId) { this.id = id; this.name = name; this.parentId = parentId; this.groupId = groupId; }
    }

    public static final class Publisher {
        public final int id;
        public final String name, kind; // kind: company | personal
        Publisher(int id, String name, String kind) { this.id = id; this.name = name; this.kind = kind; }
    }

    public static final class Series {
        public final int id;
        public final String name;
        public final boolean completed;
        Series(int id, String name, boolean completed) { this.id = id; this.name = name; this.completed = completed; }
    }

    public static final class Bundle {
        public final int id;
        public final String name, description;
        public final double price;
        public final Predicate<Book> covers;
        Bundle(int id, String name, String description, double price, Predicate<Book> covers) {
            this.id = id; this.name = name; this.description = description; this.price = price; this.covers = covers;
        }
    }

    /** The store's data, read by tests and by ShelfApi, DetailApi and AccountApi (books by id, owners of books, ...). */
    public static final class Catalog {
        public static final Map<Integer, Book> books = new LinkedHashMap<>();
        public static final Map<Integer, Category> categories = new LinkedHashMap<>();
        public static final Map<Integer, String> categoryGroups = new LinkedHashMap<>();
        public static final Map<Integer, Publisher> publishers = new LinkedHashMap<>();
        public static final Map<Integer, Series> series = new LinkedHashMap<>();
        public static final Map<Integer, String> magazineTitles = new LinkedHashMap<>();
        public static final Map<Integer, String> tags = new LinkedHashMap<>();
        public static final Map<Integer, Bundle> bundles = new LinkedHashMap<>();
        /** list id -> name and book ids (MyBook/userGetItemsInList, banner "gotolist"). */
        public static final Map<Integer, String> listNames = new LinkedHashMap<>();
        public static final Map<Integer, List<Integer>> lists = new LinkedHashMap<>();
        /** Bundle codes: code -> bundle id; a code is used once (codeUsedBy). */
        public static final Map<String, Integer> bundleCodes = new LinkedHashMap<>();
        public static final Map<String, String> codeUsedBy = new ConcurrentHashMap<>();
        /** user name -> books the user owns (book id -> deleted flag). */
        public static final Map<String, Map<Integer, Boolean>> owned = new ConcurrentHashMap<>();
        /** user name -> bundle id -> expiry. */
        public static final Map<String, Map<Integer, Date>> userBundles = new ConcurrentHashMap<>();
        /** user name -> follow list: "category:<id>", "publisher:<id>", "author:<name>" in the order followed. */
        public static final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
        /** user name -> magazine title (subs_id) -> issues still to come on the user's subscription. */
        public static final Map<String, Map<Integer, Integer>> subscriptions = new ConcurrentHashMap<>();
        /** Promotion codes for a free subscription: code -> subs_package_id; each user uses a code once. */
        public static final Map<String, Integer> freeSubsCodes = new LinkedHashMap<>(Map.of("FREEMAG", 2011));
        /** Promotions {id, book to buy, free book (0 = half price instead), days left after today}, started a week ago. */
        public static final List<int[]> promotions = List.of(new int[]{1, 1007, 0, 0}, new int[]{2, 1004, 1005, 30}, new int[]{3, 1021, 0, 30});
        static final long OPENED = System.currentTimeMillis();
        public static final int FOLLOW_LIMIT = 20;
        /** Day 0 of the release days. */
        static final long DAY0 = 1735689600000L; // 2025-01-01

        static {
            // groups and categories share one id space: the app looks a tapped group up in the category tree
            categoryGroups.put(9, "Fiction");
            categoryGroups.put(10, "Non-fiction");
            categories.put(1, new Category(1, "Novels", 0, 9));
            categories.put(2, new Category(2, "Comics", 0, 9));
            categories.put(3, new Category(3, "Business", 0, 10));
            categories.put(4, new Category(4, "Travel", 0, 10));
            categories.put(5, new Category(5, "Cooking", 0, 10));
            categories.put(6, new Category(6, "Magazines", 0, 10));
            categories.put(7, new Category(7, "Romance", 1, 9));
            categories.put(8, new Category(8, "Mystery", 1, 9));
            publishers.put(101, new Publisher(101, "Riverside Press", "company"));
            publishers.put(102, new Publisher(102, "Lotus Books", "company"));
            publishers.put(103, new Publisher(103, "Somchai Writes", "personal"));
            publishers.put(104, new Publisher(104, "Blue Sky Media", "company"));
            series.put(1, new Series(1, "The Harbor Chronicles", true));
            series.put(2, new Series(2, "Kitchen Basics", false));
            series.put(3, new Series(3, "Road Trips", false));
            magazineTitles.put(201, "Weekend Living");
            magazineTitles.put(202, "Tech Monthly");
            tags.put(1, "adventure");
            tags.put(2, "family");
            tags.put(3, "money");
            // Named books the tests can search for.
            add(1001, "The Silent Harbor", "Anan Boonmee", 101, 8, 0, "pdf", 1, 1, 300, 950, 4.5, true);
            add(1002, "Harbor Lights", "Anan Boonmee", 101, 8, 129, "mpub", 1, 1, 290, 620, 4.0, false);
            add(1003, "Harbor of Stars", "Anan Boonmee", 101, 8, 149, "pdf", 1, 1, 280, 410, 3.5, false);
            add(1004, "Love in Bangkok", "Mali Srisuk", 102, 7, 99, "mpub", 0, 2, 299, 880, 4.5, true);
            add(1005, "Rice and Curry", "Chef Prasert", 103, 5, 0, "pdf", 2, 2, 298, 700, 5.0, true);
            add(1006, "Noodle Nights", "Chef Prasert", 103, 5, 89, "pdf", 2, 2, 297, 350, 4.0, false);
            add(1007, "Startup Money", "Krit Wong", 104, 3, 250, "pdf", 0, 3, 296, 820, 3.5, true);
            add(1008, "Island Hopping", "Dao Chan", 102, 4, 120, "mpub", 3, 1, 295, 300, 4.0, false);
            add(1009, "Mountain Roads", "Dao Chan", 102, 4, 0, "pdf", 3, 1, 294, 510, 3.0, false);
            add(1010, "Hero Cat Volume 1", "Ploy Art", 104, 2, 45, "pdf", 0, 1, 293, 990, 5.0, true);
            // Filler books so the long lists have more than one page of 80.
            String[] words = {"River", "Garden", "Shadow", "Morning", "Paper", "Golden", "Quiet", "Lantern", "Market", "Ocean"};
            String[] authors = {"Nok Saetang", "Jit Thong", "Fah Rungroj", "Bee Kanok"};
            for (int i = 11; i <= 100; i++) {
                int cat = new int[]{1, 2, 3, 4, 5, 7, 8}[i % 7];
                add(1000 + i, words[i % 10] + " Story " + i, authors[i % 4], 101 + i % 4, cat, i % 5 == 0 ? 0 : 39 + (i % 9) * 10,
                        i % 2 == 0 ? "pdf" : "mpub", 0, 1 + i % 3, 300 - i, (i * 37) % 1000, 2.5 + (i % 5) * 0.5, i % 6 == 0);
            }
            // Magazine issues.
            for (int i = 1; i <= 8; i++) {
                int subs = i <= 5 ? 201 : 202;
                Book m = new Book(2000 + i, magazineTitles.get(subs) + " Issue " + i, magazineTitles.get(subs), subs == 201 ? 102 : 104, 6,
                        i == 1 ? 0 : 59, true, "pdf", subs, 0, 2, 290 + i, 100 * i, 4.0, i % 2 == 0);
                books.put(m.id, m);
            }
            bundles.put(1, new Bundle(1, "Book Buffet", "All novels and comics", 199, b -> !b.magazine && (b.categoryId == 1 || b.categoryId == 2 || b.categoryId == 7 || b.categoryId == 8)));
            bundles.put(2, new Bundle(2, "Magazine Buffet", "All magazines", 99, b -> b.magazine));
            bundleCodes.put("AB123", 1);
            bundleCodes.put("MAG01", 2);
            bundleCodes.put("BK777", 1);
            listNames.put(1, "Staff Picks");
            lists.put(1, List.of(1001, 1004, 1005, 1007, 1010));
            listNames.put(2, "Free This Week");
            lists.put(2, List.of(1001, 1005, 1009, 2001));
        }

        static void add(int id, String title, String author, int pub, int cat, double price, String type, int series, int tag,
                        int day, int sales, double rating, boolean rec) {
            books.put(id, new Book(id, title, author, pub, cat, price, false, type, 0, series, tag, day, sales, rating, rec));
        }

        public static Book book(int id) { return books.get(id); }

        static String date(int day) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return f.format(new Date(DAY0 + day * 86400000L));
        }

        /** The books a user owns: id -> deleted (true = removed from the shelf, can be restored). */
        public static Map<Integer, Boolean> ownedBy(String user) {
            return owned.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        }

        public static Map<Integer, Date> bundlesOf(String user) {
            return userBundles.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        }

        public static Map<Integer, Integer> subscriptionsOf(String user) {
            return subscriptions.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        }

        public static Set<String> followsOf(String user) {
            return follows.computeIfAbsent(user, u -> Collections.synchronizedSet(new LinkedHashSet<>()));
        }

        /** The books of a bundle (all books when bundleType is 0 or unknown). */
        static List<Book> inBundle(int bundleType) {
            Bundle b = bundles.get(bundleType);
            List<Book> out = new ArrayList<>();
            for (Book k : books.values()) if (b == null || b.covers.test(k)) out.add(k);
            return out;
        }
    }

    private StoreApi() {}

    /** A book's record for DetailApi's book detail: the store record plus title, author, publisher, category, description, have_sample; null if none. */
    public static JSONObject book(int bookId) throws Exception {
        Book b = Catalog.book(bookId);
        if (b == null) return null;
        return b.toJson().put("title", b.title).put("author", b.author).put("publisher", b.publisherName())
                .put("category", b.categoryName())
                .put("description", b.title + " by " + b.author + ", published by " + b.publisherName() + ".")
                .put("have_sample", b.price > 0);
    }

    /** The whole catalogue as book() records, in id order. */
    public static List<JSONObject> books() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int id : Catalog.books.keySet()) out.add(book(id));
        return out;
    }

    public static void install(StubServer s) {
        for (String m : new String[]{"Store/userGetCacheBooks", "Bundle/userGetCacheBundleBooks", "Borrow/userGetCacheBorrowBook"})
            s.on(m, StoreApi::cacheBooks);
        s.on("Store/userGetCacheMagazine", StoreApi::cacheMagazine);
        s.on("Bundle/userGetCacheBundleMagazine", StoreApi::cacheMagazine);
        s.on("Store/getBookThumbnailPath", StoreApi::thumbnailPaths);
        s.on("MyBook/getBookThumbnailLink", (d, c) -> {
            Book b = Catalog.book(d.optInt("book_id"));
            if (b == null) return StubServer.fail("MyBooks_getBookThumbnailLink_NotFoundBook");
            return StubServer.ok(null).put("link", b.thumbnailPath() + d.optString("size", "small") + ".gif");
        });
        s.on("Store/downloadPublisherLogoLink", (d, c) -> {
            Publisher p = Catalog.publishers.get(d.optInt("user_id_publisher"));
            if (p == null) return StubServer.fail("Store_downloadPublisherLogoLink_NotFoundPublisher");
            return StubServer.ok(null).put("link", HOST + LOGOS + p.id + ".png");
        });
        s.on("Store/getMagazineSubsIssue", StoreApi::subsIssues);
        s.on("Store/userGetSeriesPage", StoreApi::seriesPage);
        s.on("Store/userSearchBookByGenreTag", (d, c) -> {
            JSONObject f = d.optJSONObject("filter");
            int tag = f == null ? 0 : f.optInt("value");
            List<Book> l = filter(Catalog.books.values(), b -> b.tagId == tag);
            l.sort(NEWEST);
            return page(l, d, "books");
        });
        s.on("MebPromotion/userGetCachePromotion", StoreApi::promotions);
        s.on("MyBook/userGetItemsInList", StoreApi::itemsInList);
        s.on("Store/getAdBanner", StoreApi::banners);
        s.on("Bundle/userSearchBundleType", StoreApi::bundleTypes);
        s.on("Bundle/userAssignBundleTypebyCode", StoreApi::assignBundle);
        s.on("Store/getCategoriesPageAll", StoreApi::categories);
        s.on("Bundle/userGetCategoriesPageAllBundle", StoreApi::categories);
        s.on("Borrow/userGetBorrowCategoriesPage", StoreApi::categories);
        s.on("Cache/getMainPublisherCache", StoreApi::publishers);
        s.on("Bundle/userGetMainPublisherCacheBundle", StoreApi::publishers);
        s.on("Store/userAddFollowList", StoreApi::addFollow);
        s.on("Store/userDeleteFollowList", StoreApi::deleteFollow);
        s.on("Store/userGetFollowList", StoreApi::followList);
        s.on("Store/userSearchBooks", StoreApi::search);
        s.on("Borrow/userSearchBorrowBooks", StoreApi::search);
        s.on("Bundle/userGetCacheBundleFeatureCategory", StoreApi::bundleFeature);
        s.on("Store/getSubscriptionDetailsApp", StoreApi::subscriptionDetails);
        s.on("MyBook/getMySubscriptionIssueLeft", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MyBooksGetMySubscriptionIssueLeftInvalidToken");
            JSONObject r = StubServer.ok(new JSONObject().put("issue_left", Catalog.subscriptionsOf(c.user()).getOrDefault(d.optInt("subs_id"), 0)));
            r.getJSONObject("status").put("message", "MyBooksGetMySubscriptionIssueLeftSuccess");
            return r;
        });
        s.on("Bundle/userRequestGetBundleBook", StoreApi::bundleBook);
        s.get(THUMBS, (path, q) -> {
            String n = path.substring(THUMBS.length());
            int id = Integer.parseInt(n.substring(0, n.indexOf('_')));
            return Catalog.book(id) == null ? null : png(id * 2654435761L, n.contains("middle") ? 120 : 60, n.contains("middle") ? 170 : 85);
        });
        s.get(LOGOS, (path, q) -> png(path.hashCode(), 64, 64));
        s.get(BANNERS, (path, q) -> png(path.hashCode() * 31L, 600, 280));
        s.get(THEMES, (path, q) -> png(path.hashCode() * 17L, 320, 80));
    }

    static final Comparator<Book> NEWEST = Comparator.comparingInt((Book b) -> -b.day).thenComparingInt(b -> b.id);
    static final Comparator<Book> POPULAR = Comparator.comparingInt((Book b) -> -b.sales).thenComparingInt(b -> b.id);

    static List<Book> filter(Iterable<Book> in, Predicate<Book> p) {
        List<Book> out = new ArrayList<>();
        for (Book b : in) if (p.test(b)) out.add(b);
        return out;
    }

    /** One page of a list: data.{key}[], count, result_per_page, page_count, page_no. */
    static JSONObject page(List<Book> all, JSONObject d, String key) throws Exception {
        int per = Math.max(1, Integer.parseInt(d.optString("result_per_page", "80")));
        int pageNo = Math.max(1, Integer.parseInt(d.optString("page_no", "1")));
        JSONArray arr = new JSONArray();
        for (int i = (pageNo - 1) * per; i < Math.min(all.size(), pageNo * per); i++) arr.put(all.get(i).toJson());
        return StubServer.ok(new JSONObject().put(key, arr).put("count", all.size()).put("result_per_page", per)
                .put("page_count", (all.size() + per - 1) / per).put("page_no", pageNo));
    }

    static int bundleOf(JSONObject d) {
        return d.has("bundle_type") ? d.optInt("bundle_type") : 0;
    }

    /** Store/userGetCacheBooks (+ bundle, borrow): the list named by pageCache and Option {value, condition}. */
    static Object cacheBooks(JSONObject d, StubServer.Call c) throws Exception {
        String cache = d.optString("pageCache", "newentry");
        JSONObject opt = d.optJSONObject("Option");
        if (opt == null) opt = new JSONObject();
        String value = opt.optString("value", "all");
        String cond = opt.optString("condition", "all");
        List<Book> base = filter(Catalog.inBundle(bundleOf(d)), b -> !b.magazine);
        Predicate<Book> p;
        Comparator<Book> order = NEWEST;
        switch (cache) {
            case "newentry": case "": p = b -> true; break;
            case "recommend": p = b -> b.recommended; break;
            case "halloffame": p = b -> b.recommended || b.sales > 800; order = POPULAR; break;
            case "bestseller": case "popular": p = b -> true; order = POPULAR; break;
            case "non_series": p = b -> b.seriesId == 0; break;
            case "series": { int id = num(value); p = b -> b.seriesId == id; break; }
            case "category": {
                int id = num(value);
                p = b -> b.categoryId == id || Catalog.categories.get(b.categoryId).parentId == id || Catalog.categories.get(b.categoryId).groupId == id;
                base = filter(Catalog.inBundle(bundleOf(d)), b -> true); // magazines have a category too
                break;
            }
            case "category_group": { int id = num(value); p = b -> Catalog.categories.get(b.categoryId).groupId == id; break; }
            case "publisher": case "publishers": { int id = num(value); p = b -> b.publisherId == id; base = Catalog.inBundle(bundleOf(d)); break; }
            default: return StubServer.fail("STOREUsGetCachDataErrorCache");
        }
        if (cond.equals("free")) { Predicate<Book> q = p; p = b -> q.test(b) && b.price == 0; }
        else if (cond.equals("paid")) { Predicate<Book> q = p; p = b -> q.test(b) && b.price > 0; order = POPULAR; }
        else if (cond.equals("pop") || cond.equals("hit")) order = POPULAR;
        List<Book> l = filter(base, p);
        if (l.isEmpty()) return StubServer.fail("STOREUsGetCachDataErrorCacheNotFoundCache");
        l.sort(order);
        return page(l, d, "books");
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
    }

    /** Magazines by condition newentry | recommend | free | bestseller. */
    static Object cacheMagazine(JSONObject d, StubServer.Call c) throws Exception {
        String cond = d.optString("condition", "newentry");
        List<Book> l = filter(Catalog.inBundle(bundleOf(d)), b -> b.magazine);
        if (cond.equals("free")) l = filter(l, b -> b.price == 0);
        if (cond.equals("recommend")) l = filter(l, b -> b.recommended);
        l.sort(cond.equals("bestseller") ? POPULAR : NEWEST);
        if (l.isEmpty()) return StubServer.fail("STOREUsGetCachDataErrorCacheNotFoundCache");
        return page(l, d, "books");
    }

    /** The thumbnail paths of the books asked for. */
    static Object thumbnailPaths(JSONObject d, StubServer.Call c) throws Exception {
        JSONArray ids = d.optJSONArray("book_id_list");
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Book b = Catalog.book(ids.optInt(i));
            if (b != null) out.put(new JSONObject().put("book_id", b.id).put("book_thumbnail_path", b.thumbnailPath()).put("thumbnail_edition", 1));
        }
        return StubServer.ok(new JSONObject().put("books", out).put("count", out.length()));
    }

    /** The issues of one magazine title (subs_id). */
    static Object subsIssues(JSONObject d, StubServer.Call c) throws Exception {
        int subs = d.optInt("subs_id");
        List<Book> l = filter(Catalog.books.values(), b -> b.magazine && b.subsId == subs);
        if (l.isEmpty()) return StubServer.fail("Store_getMagazineSubsIssue_NotFound");
        l.sort(NEWEST);
        return page(l, d, "news");
    }

    /** The series of a publisher (option.value; 0 = every publisher), condition all | uncompleted | completed, one page. */
    static Object seriesPage(JSONObject d, StubServer.Call c) throws Exception {
        JSONObject opt = d.optJSONObject("option");
        String cond = opt == null ? "all" : opt.optString("condition", "all");
        int publisher = opt == null ? 0 : Math.max(0, num(opt.optString("value", "0")));
        List<JSONObject> all = new ArrayList<>();
        for (Series s : Catalog.series.values()) {
            if (cond.equals("completed") && !s.completed || cond.equals("uncompleted") && s.completed) continue;
            List<Book> issues = filter(Catalog.books.values(), b -> b.seriesId == s.id);
            issues.sort(NEWEST);
            Book cover = issues.get(0);
            if (publisher != 0 && cover.publisherId != publisher) continue;
            all.add(new JSONObject().put("series_id", s.id).put("series_name", s.name).put("user_id_publisher", cover.publisherId)
                    .put("publisher_name", cover.publisherName()).put("group_in_store", 1).put("deleted", 0)
                    .put("book_thumbnail_path", cover.thumbnailPath()).put("cover_book_id", cover.id)
                    .put("is_completed", s.completed ? 1 : 0).put("issue_count", issues.size()));
        }
        int per = Math.max(1, d.optInt("result_per_page", 80)), pageNo = Math.max(1, d.optInt("page_no", 1));
        JSONArray arr = new JSONArray();
        for (int i = (pageNo - 1) * per; i < Math.min(all.size(), pageNo * per); i++) arr.put(all.get(i));
        return StubServer.ok(new JSONObject().put("series_list", arr).put("count", all.size()).put("page_count", (all.size() + per - 1) / per));
    }

    /** The catalogue's promotions, a page (page_no, result_per_page) at a time. */
    static Object promotions(JSONObject d, StubServer.Call c) throws Exception {
        JSONArray arr = new JSONArray();
        int per = Math.max(1, d.optInt("result_per_page", 80)), pageNo = Math.max(1, d.optInt("page_no", 1));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US), day = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);
        List<int[]> all = Catalog.promotions;
        for (int[] p : all.subList(Math.min(all.size(), (pageNo - 1) * per), Math.min(all.size(), pageNo * per))) {
            Book buy = Catalog.book(p[1]);
            JSONObject item = buy.toItem().put("item_id_to_buy", buy.id).put("item_type_to_buy", "book");
            JSONArray benefits = new JSONArray();
            if (p[2] == 0) {
                benefits.put(new JSONObject().put("promotion_benefit_type", 1).put("promotion_price_baht", buy.price / 2)
                        .put("promotion_price_dollar", Math.round(buy.price / 66.0 * 100) / 100.0)
                        .put("original_price_baht", buy.price).put("original_price_dollar", Math.round(buy.price / 33.0 * 100) / 100.0));
            } else {
                Book free = Catalog.book(p[2]);
                benefits.put(free.toItem().put("promotion_benefit_type", 2).put("item_id_to_get_free", free.id).put("item_type_to_get_free", "book"));
            }
            arr.put(new JSONObject().put("promotion_id", p[0]).put("promotion_name", p[2] == 0 ? "Half price: " + buy.title : "Buy one get one: " + buy.title)
                    .put("promotion_level", 1).put("app_id", d.optString("app_id")).put("sale_platform", "all")
                    .put("deleted", false).put("expired", false).put("started", true)
                    .put("promotion_start_date", day.format(new Date(Catalog.OPENED - 7 * 86400000L)))
                    .put("promotion_end_date", day.format(new Date(Catalog.OPENED + p[3] * 86400000L))) // the app counts the end day in
                    .put("promotion_item_to_buy_list", new JSONArray().put(item)).put("promotion_benefit_list", benefits));
        }
        return StubServer.ok(new JSONObject().put("promotion_list", arr).put("server_datetime", f.format(new Date()))
                .put("page_count", (all.size() + per - 1) / per).put("count", all.size()).put("result_per_page", per));
    }

    /** The items of a list. */
    static Object itemsInList(JSONObject d, StubServer.Call c) throws Exception {
        List<Integer> ids = Catalog.lists.get(d.optInt("list_id"));
        if (ids == null) return StubServer.fail("MyBook_userGetItemsInList_NotFoundList");
        JSONArray arr = new JSONArray();
        for (int id : ids) arr.put(Catalog.book(id).toItem());
        return StubServer.ok(new JSONObject().put("items", arr).put("count", arr.length()));
    }

    /**
     * The banners of a store page (top-level count and object[]): app_page and page_id pick the page's books (a category
     * or group, a publisher, a series, the magazines; any other page the whole catalogue); its newest book, that book's
     * top category and publisher, and the first list holding one of the page's books.
     */
    static Object banners(JSONObject d, StubServer.Call c) throws Exception {
        String page = d.optString("app_page", "");
        int id = d.optInt("page_id");
        Predicate<Book> p = page.startsWith("category") ? b -> b.categoryId == id || Catalog.categories.get(b.categoryId).parentId == id
                || Catalog.categories.get(b.categoryId).groupId == id
                : page.startsWith("publisher") ? b -> b.publisherId == id : page.startsWith("series") ? b -> b.seriesId == id
                : page.startsWith("magazine") ? b -> b.magazine && (id == 0 || b.subsId == id) : b -> true;
        List<Book> l = filter(Catalog.inBundle(bundleOf(d)), p);
        l.sort(NEWEST);
        JSONArray arr = new JSONArray();
        if (!l.isEmpty()) {
            Book top = l.get(0);
            Category cat = Catalog.categories.get(top.categoryId);
            if (cat.parentId != 0) cat = Catalog.categories.get(cat.parentId);
            arr.put(banner(top.id, "gotobook", String.valueOf(top.id), top.title, ""));
            arr.put(banner(cat.id, "gotocategory", String.valueOf(cat.id), cat.name, cat.name));
            for (Map.Entry<Integer, List<Integer>> e : Catalog.lists.entrySet()) {
                if (filter(l, b -> e.getValue().contains(b.id)).isEmpty()) continue;
                String name = Catalog.listNames.get(e.getKey());
                arr.put(banner(e.getKey(), "gotolist", String.valueOf(e.getKey()), name, name));
                break;
            }
            arr.put(banner(top.publisherId, "gotopublisher", String.valueOf(top.publisherId), top.publisherName(), top.publisherName()));
        }
        return StubServer.ok(new JSONObject()).put("count", arr.length()).put("object", arr);
    }

    static JSONObject banner(int n, String action, String desc, String name, String displayName) throws Exception {
        return new JSONObject().put("path", HOST + BANNERS + action + n + ".png").put("action", action).put("desc", desc)
                .put("name", name).put("display_name", displayName);
    }

    static JSONObject bundleJson(Bundle b, Date expire) throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject().put("bundle_type_item_id", b.id * 10 + 1)
                .put("bundle_type_item_name", "30 days").put("bundle_baht_price", b.price)
                .put("bundle_dollar_price", Math.round(b.price / 33.0 * 100) / 100.0).put("bundle_extend_period", 30)
                .put("bundle_t1c_price", b.price * 4));
        JSONObject o = new JSONObject().put("bundle_type", b.id).put("bundle_type_name", b.name)
                .put("bundle_type_description", b.description).put("is_show_in_store", 1).put("bundle_type_item_list", items)
                .put("store_background_img", HOST + THEMES + b.id + "_background.png")
                .put("store_logo_img", HOST + THEMES + b.id + "_logo.png")
                .put("store_mini_logo_img", HOST + THEMES + b.id + "_mini_logo.png");
        if (expire != null) o.put("expire_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(expire));
        return o;
    }

    /** Every bundle type; the ones the user holds carry their expire_date. */
    static Object bundleTypes(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        JSONArray arr = new JSONArray();
        for (Bundle b : Catalog.bundles.values())
            arr.put(bundleJson(b, user == null ? null : Catalog.bundlesOf(user).get(b.id)));
        return StubServer.ok(new JSONObject().put("bundle_type_list", arr).put("count", arr.length())
                .put("server_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
    }

    /** A code gives its bundle for 30 days, once. */
    static Object assignBundle(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("Bundle_userAssignBundleTypebyCode_InvalidInputToken");
        String code = d.optString("verify_code", "").trim().toUpperCase(Locale.ROOT);
        Integer bundle = Catalog.bundleCodes.get(code);
        if (bundle == null) return StubServer.fail("Bundle_userAssignBundleTypebyCode_InvalidVerifyCode");
        String usedBy = Catalog.codeUsedBy.get(code);
        if (usedBy != null && !usedBy.equals(user)) return StubServer.fail("Bundle_userAssignBundleTypebyCode_VerifyCodeWasUsed");
        Map<Integer, Date> mine = Catalog.bundlesOf(user);
        if (mine.containsKey(bundle) && mine.get(bundle).after(new Date())) return StubServer.fail("Bundle_userAssignBundleTypebyCode_AlreadyHaveBundleUser");
        Date expire = new Date(System.currentTimeMillis() + 30L * 86400000L);
        mine.put(bundle, expire);
        Catalog.codeUsedBy.put(code, user);
        return StubServer.ok(new JSONObject().put("bundle_type_list", new JSONArray().put(bundleJson(Catalog.bundles.get(bundle), expire)))
                .put("bundle_type_assign_by_code", bundle.intValue()));
    }

    static JSONObject categoryJson(Category cat, List<Book> pool) throws Exception {
        List<Book> in = filter(pool, b -> b.categoryId == cat.id || Catalog.categories.get(b.categoryId).parentId == cat.id);
        in.sort(POPULAR);
        JSONArray children = new JSONArray();
        for (Category ch : Catalog.categories.values())
            if (ch.parentId == cat.id && !filter(pool, b -> b.categoryId == ch.id).isEmpty()) children.put(categoryJson(ch, pool));
        JSONObject o = new JSONObject().put("category_id", cat.id).put("category_name", cat.name)
                .put("child", children.length() > 0 ? 1 : 0).put("child_data", children);
        if (!in.isEmpty()) o.put("book_id", in.get(0).id).put("book_thumbnail_path", in.get(0).thumbnailPath()).put("thumbnail_edition", 1);
        return o;
    }

    /**
     * Top-level data = the category tree the app looks tapped ids up in: each group a node (its id in the categories' id
     * space) holding its root categories. Every category is in a group, so category_group (groups outside the tree) is empty.
     */
    static Object categories(JSONObject d, StubServer.Call c) throws Exception {
        List<Book> pool = Catalog.inBundle(bundleOf(d));
        JSONArray roots = new JSONArray();
        for (Map.Entry<Integer, String> g : Catalog.categoryGroups.entrySet()) {
            List<Book> in = filter(pool, b -> Catalog.categories.get(b.categoryId).groupId == g.getKey());
            if (in.isEmpty()) continue;
            in.sort(POPULAR);
            JSONArray children = new JSONArray();
            for (Category cat : Catalog.categories.values())
                if (cat.groupId == g.getKey() && cat.parentId == 0 && !filter(in, b -> b.categoryId == cat.id || Catalog.categories.get(b.categoryId).parentId == cat.id).isEmpty())
                    children.put(categoryJson(cat, pool));
            roots.put(new JSONObject().put("category_id", g.getKey()).put("category_name", g.getValue())
                    .put("child", 1).put("child_data", children).put("book_id", in.get(0).id)
                    .put("book_thumbnail_path", in.get(0).thumbnailPath()).put("thumbnail_edition", 1));
        }
        if (roots.length() == 0) return StubServer.fail("STOREUsGetCachDataErrorCache");
        return StubServer.ok(roots).put("category_group", new JSONArray());
    }

    /** Top-level cache = publishers of the kind asked (all | company | personal). */
    static Object publishers(JSONObject d, StubServer.Call c) throws Exception {
        String kind = d.optString("publisher", "all");
        List<Book> pool = Catalog.inBundle(bundleOf(d));
        JSONArray arr = new JSONArray();
        for (Publisher p : Catalog.publishers.values()) {
            if (!kind.equals("all") && !kind.equals(p.kind)) continue;
            List<Book> in = filter(pool, b -> b.publisherId == p.id);
            if (in.isEmpty()) continue;
            arr.put(new JSONObject().put("user_id", p.id).put("publisher_name", p.name).put("child", 0).put("child_data", new JSONArray())
                    .put("book_id", in.get(0).id).put("publisher_thumbnail_small", HOST + LOGOS + p.id + ".png"));
        }
        return StubServer.ok(new JSONObject()).put("cache", arr);
    }

    static String followKey(String type, String id) {
        return (type.contains("publisher") ? "publisher" : type.contains("author") ? "author" : "category") + ":" + id;
    }

    /** Adds a category, publisher or author to the user's follow list. */
    static Object addFollow(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("Store_userAddFollowList_InvalidInputToken");
        String key = followKey(d.optString("type", "category"), d.optString("id", d.optString("name", "")));
        Set<String> f = Catalog.followsOf(user);
        if (f.contains(key)) return StubServer.fail("Store_userAddFollowList_AlreadyFollowList");
        if (f.size() >= Catalog.FOLLOW_LIMIT) return StubServer.fail("Store_userAddFollowList_OverFollowLimit");
        f.add(key);
        return StubServer.ok(null);
    }

    /** Takes one off the user's follow list. */
    static Object deleteFollow(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("Store_userDeleteFollowList_InvalidInputToken");
        if (!Catalog.followsOf(user).remove(followKey(d.optString("type", "category"), d.optString("id", ""))))
            return StubServer.fail("Store_userDeleteFollowList_NotFoundFollowList");
        return StubServer.ok(null);
    }

    /** The user's follow list with names. */
    static Object followList(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("Store_userGetFollowList_InvalidInputToken");
        JSONArray cats = new JSONArray(), pubs = new JSONArray(), authors = new JSONArray();
        for (String k : new ArrayList<>(Catalog.followsOf(user))) {
            String id = k.substring(k.indexOf(':') + 1);
            if (k.startsWith("category:")) {
                Category cat = Catalog.categories.get(num(id));
                cats.put(new JSONObject().put("category_id", id).put("category_name", cat != null ? cat.name : Catalog.categoryGroups.getOrDefault(num(id), id)));
            } else if (k.startsWith("publisher:")) {
                Publisher p = Catalog.publishers.get(num(id));
                pubs.put(new JSONObject().put("publisher_id", id).put("publisher_name", p == null ? id : p.name));
            } else {
                authors.put(new JSONObject().put("author_name", id));
            }
        }
        if (cats.length() + pubs.length() + authors.length() == 0) return StubServer.fail("Store_userGetFollowList_NotFoundFollowList");
        return StubServer.ok(new JSONObject().put("category_list", cats).put("publisher_list", pubs).put("author_list", authors)
                .put("count", cats.length() + pubs.length() + authors.length()));
    }

    /** Search: filter {type all|title|author|tag|isbn, value}, sort {type asc|desc, by date|sale_count|book_baht_price}, price all|free|paid. */
    static Object search(JSONObject d, StubServer.Call c) throws Exception {
        JSONObject f = d.optJSONObject("filter");
        String type = f == null ? "all" : f.optString("type", "all");
        String value = f == null ? "" : f.optString("value", "").trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return StubServer.fail("STOREUsSearchBkErrorData");
        Predicate<Book> p;
        switch (type) {
            case "title": p = b -> b.title.toLowerCase(Locale.ROOT).contains(value); break;
            case "author": p = b -> b.author.toLowerCase(Locale.ROOT).contains(value); break;
            case "tag": p = b -> Catalog.tags.getOrDefault(b.tagId, "").contains(value); break;
            case "isbn": p = b -> ("978" + b.id).equals(value); break;
            default: p = b -> b.title.toLowerCase(Locale.ROOT).contains(value) || b.author.toLowerCase(Locale.ROOT).contains(value)
                    || b.publisherName().toLowerCase(Locale.ROOT).contains(value);
        }
        String price = d.optString("price", "all");
        if (price.equals("free")) { Predicate<Book> q = p; p = b -> q.test(b) && b.price == 0; }
        if (price.equals("paid")) { Predicate<Book> q = p; p = b -> q.test(b) && b.price > 0; }
        List<Book> l = filter(Catalog.inBundle(bundleOf(d)), p);
        if (l.isEmpty()) return StubServer.fail("STOREUsSearchBkNotFoundBook");
        JSONObject sort = d.optJSONObject("sort");
        String by = sort == null ? "date" : sort.optString("by", "date");
        Comparator<Book> order = by.equals("sale_count") ? Comparator.comparingInt((Book b) -> b.sales)
                : by.equals("book_baht_price") ? Comparator.comparingDouble((Book b) -> b.price) : Comparator.comparingInt((Book b) -> b.day);
        order = order.thenComparingInt(b -> b.id);
        if (sort == null || !"asc".equals(sort.optString("type"))) order = order.reversed();
        l.sort(order);
        return page(l, d, "books");
    }

    /**
     * The bundle's feature page sections. The category sections come in the order of the app's category_id_list, then
     * by how many books of each category users of the asked gender ("male" 1, "female" 2, else anyone) own.
     */
    static Object bundleFeature(JSONObject d, StubServer.Call c) throws Exception {
        int per = d.optInt("result_per_page", 20);
        List<Book> pool = Catalog.inBundle(d.optInt("bundle_type"));
        boolean best = "bestseller".equals(d.optString("page_cache"));
        JSONObject data = new JSONObject();
        List<Book> mags = filter(pool, b -> b.magazine), bks = filter(pool, b -> !b.magazine);
        mags.sort(best ? POPULAR : NEWEST);
        bks.sort(best ? POPULAR : NEWEST);
        if (best) {
            data.put("bestpop_book_list", arr(bks, per));
            data.put("bestpop_magazine_list", arr(mags, per));
        } else {
            data.put("newentry_magazine_list", arr(mags, per));
        }
        JSONArray groups = new JSONArray(), cats = new JSONArray();
        for (Map.Entry<Integer, String> g : Catalog.categoryGroups.entrySet()) {
            List<Book> in = filter(bks, b -> Catalog.categories.get(b.categoryId).groupId == g.getKey());
            if (!in.isEmpty()) groups.put(new JSONObject().put("category_group_id", g.getKey()).put("category_group_name", g.getValue()).put("book_list", arr(in, per)));
        }
        String gender = "male".equals(d.optString("gender")) ? "1" : "female".equals(d.optString("gender")) ? "2" : null;
        Map<Integer, Integer> owners = new java.util.HashMap<>();
        for (Map.Entry<String, Map<Integer, Boolean>> e : Catalog.owned.entrySet()) {
            JSONObject u = StubServer.get() == null ? null : StubServer.get().users.get(e.getKey());
            if (gender != null && (u == null || !gender.equals(u.optString("gender")))) continue;
            for (int id : e.getValue().keySet()) if (Catalog.book(id) != null) owners.merge(Catalog.book(id).categoryId, 1, Integer::sum);
        }
        List<Integer> asked = new ArrayList<>();
        JSONArray ids = d.optJSONArray("category_id_list");
        for (int i = 0; ids != null && i < ids.length(); i++) asked.add(ids.optInt(i));
        List<Category> order = new ArrayList<>(Catalog.categories.values());
        order.sort(Comparator.comparingInt((Category k) -> asked.contains(k.id) ? asked.indexOf(k.id) : asked.size())
                .thenComparingInt(k -> -owners.getOrDefault(k.id, 0)).thenComparingInt(k -> k.id));
        for (Category cat : order) {
            List<Book> in = filter(bks, b -> b.categoryId == cat.id);
            if (!in.isEmpty()) cats.put(new JSONObject().put("category_id", cat.id).put("category_name", cat.name).put("book_list", arr(in, per)));
        }
        data.put("category_group_book_list", groups).put("category_book_list", cats);
        return StubServer.ok(data);
    }

    static JSONArray arr(List<Book> l, int max) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < Math.min(max, l.size()); i++) a.put(l.get(i).toJson());
        return a;
    }

    /** A magazine title's subscription packages (top-level subscription). */
    static Object subscriptionDetails(JSONObject d, StubServer.Call c) throws Exception {
        int subs = d.optInt("subs_id");
        String name = Catalog.magazineTitles.get(subs);
        if (name == null) return StubServer.fail("Store_getSubscriptionDetailsApp_NotFoundSubscription");
        JSONArray packages = new JSONArray();
        int[][] p = {{subs * 10 + 1, 3, 159}, {subs * 10 + 2, 12, 549}};
        for (int[] k : p)
            packages.put(new JSONObject().put("subs_package_id", k[0]).put("subs_issue_num", k[1]).put("subs_price_baht", k[2])
                    .put("subs_price_dollar", Math.round(k[2] / 33.0 * 100) / 100.0).put("subs_price_full", k[1] * 59)
                    .put("article_code", "SUB" + k[0]).put("subs_price_t1c", k[2] * 4).put("auto_renew", 0));
        Book any = filter(Catalog.books.values(), b -> b.subsId == subs).get(0);
        return StubServer.ok(null).put("subscription", new JSONObject().put("publisher", any.publisherName()).put("adult_only", 0)
                .put("packages", packages).put("subs_name", name).put("subs_id", subs));
    }

    /** A bundle's book: the book must be in one of the user's live bundles. */
    static Object bundleBook(JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("Bundle_userRequestGetBundleBook_InvalidInputToken");
        Book b = Catalog.book(d.optInt("book_id"));
        int bundle = d.optInt("bundle_type");
        Date exp = Catalog.bundlesOf(user).get(bundle);
        if (exp == null || exp.before(new Date())) return StubServer.fail("Bundle_userRequestGetBundleBook_YourBundleTypesDontMatchWithThisBook");
        if (b == null || !Catalog.bundles.get(bundle).covers.test(b)) return StubServer.fail("Bundle_userRequestGetBundleBook_ThisBookIsNotInYourBundleTypes");
        Map<Integer, Boolean> mine = Catalog.ownedBy(user);
        if (mine.containsKey(b.id)) return StubServer.fail("requestFreeBookViaWebHasBookAlready");
        mine.put(b.id, false);
        return StubServer.ok(new JSONObject().put("book_id", b.id));
    }

    /** A small PNG of one colour picked from the seed (covers, logos, banners). */
    static byte[] png(long seed, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((seed & 0xffff) / 65535f, 0.5f, 0.85f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, y < h / 6 ? 0xffffff : c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }


}
