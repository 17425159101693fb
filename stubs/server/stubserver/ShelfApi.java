// Stand-in for the store server's shelf calls (my books, sync, cloud, borrow queue, book files, thumbnails, the book's TOC and struct,
// the user's bundles and themes): per-user data of its own that changes when the app asks (delete, restore, borrow, return, queue, cancel).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ShelfApi {
    public static final String HOST = "http://www.ebook-market.example";
    static final String APP_CODE = "NWE";

    /** The catalogue the shelf knows: book id -> record (name, author, file type, pages, price ...). */
    public static final Map<Integer, JSONObject> CATALOGUE = new LinkedHashMap<>();

    /** What one user has: owned books (shelf), deleted books (cloud), borrow queue, sync version. */
    public static final class Shelf {
        public final LinkedHashSet<Integer> owned = new LinkedHashSet<>();
        public final LinkedHashSet<Integer> deleted = new LinkedHashSet<>();
        /** Books moved from the cloud to the archive ("delete forever"): neither on the shelf nor in the cloud. */
        public final LinkedHashSet<Integer> archived = new LinkedHashSet<>();
        public final LinkedHashMap<Integer, Integer> queue = new LinkedHashMap<>(); // queue_id -> book_id
        public final Map<Integer, String> borrowExpiry = new ConcurrentHashMap<>();
        public final Map<Integer, Integer> lastPage = new ConcurrentHashMap<>();
        public int version = 1;
        void changed() { version++; }
    }

    static final Map<String, Shelf> SHELVES = new ConcurrentHashMap<>();
    static int nextQueueId = 1;

    static {
        book(101, "Stub PDF Book", "Anna Writer", 11, "Stub Press", 1, "Novel", "meb", 6, 3, 0, 0.0);
        book(102, "Stub EPUB Book", "Ben Author", 12, "Paper House", 2, "Magazine", "mpub", 1, 1, 0, 0.0);
        book(103, "Deleted Paid Book", "Anna Writer", 11, "Stub Press", 1, "Novel", "meb", 3, 3, 0, 120.0);
        book(104, "Deleted Free Book", "Cara Pen", 12, "Paper House", 1, "Novel", "meb", 3, 3, 0, 0.0);
        book(105, "Library Book", "Dan Lender", 11, "Stub Press", 1, "Novel", "meb", 3, 3, 0, 0.0);
    }

    static void book(int id, String name, String author, int pubId, String pub, int catId, String cat, String type,
            int pages, int packSize, int sample, double price) {
        try {
            CATALOGUE.put(id, new JSONObject().put("book_id", id).put("book_name", name).put("book_author", author)
                    .put("publisher_id", pubId).put("publisher_name", pub).put("category_id", catId).put("category_name", cat)
                    .put("file_type", type).put("page_count", pages).put("pack_size", packSize).put("is_sample", sample)
                    .put("book_baht_price", price));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject record(int id) throws Exception {
        JSONObject b = CATALOGUE.get(id);
        StoreApi.Book sb = b == null ? StoreApi.Catalog.book(id) : null;
        if (sb != null) { // a store book (StoreApi's catalogue)
            book(id, sb.title, sb.author, sb.publisherId, sb.publisherName(), sb.categoryId, sb.categoryName(),
                    "mpub".equals(sb.fileType) ? "mpub" : "meb", 3, 3, 0, sb.price);
            b = CATALOGUE.get(id);
        } else if (b == null) { // a granted book that no catalogue lists
            book(id, "Book " + id, "Unknown Author", 1, "Stub Press", 1, "Novel", "meb", 3, 3, 0, 0.0);
            b = CATALOGUE.get(id);
        }
        return b;
    }

    /** The user's shelf: empty for a new user; it holds the books the user bought, took free or borrowed, and those a test granted. */
    public static Shelf shelf(String user) {
        Shelf sh = SHELVES.computeIfAbsent(user, u -> new Shelf());
        // books the store gave (StoreApi.Catalog.ownedBy: id -> deleted) join this shelf
        for (Map.Entry<Integer, Boolean> e : StoreApi.Catalog.ownedBy(user).entrySet()) {
            int id = e.getKey();
            if (sh.archived.contains(id)) continue;
            if (Boolean.TRUE.equals(e.getValue())) { if (sh.owned.remove(id) | sh.deleted.add(id)) sh.changed(); }
            else if (!sh.deleted.contains(id) && sh.owned.add(id)) sh.changed();
        }
        return sh;
    }

    /** Writes the user's shelf back to the store's owned map (deleted flag per book); loans stay out: a returned loan is gone. */
    static void publish(String user, Shelf sh) {
        Map<Integer, Boolean> m = StoreApi.Catalog.ownedBy(user);
        for (int id : sh.owned) if (!sh.borrowExpiry.containsKey(id)) m.put(id, false);
        for (int id : sh.deleted) if (!sh.borrowExpiry.containsKey(id)) m.put(id, true);
    }

    // ---- the shelf as DetailApi, ReaderApi and tests' own calls read and change it ----
    public static void grant(String user, int bookId) { Shelf s = shelf(user); s.deleted.remove(bookId); s.archived.remove(bookId); if (s.owned.add(bookId)) s.changed(); publish(user, s); }
    public static void queue(String user, int bookId) { synchronized (ShelfApi.class) { shelf(user).queue.put(nextQueueId++, bookId); } }
    public static boolean owns(String user, int bookId) { return shelf(user).owned.contains(bookId); }
    public static boolean isDeleted(String user, int bookId) { return shelf(user).deleted.contains(bookId); }
    public static void restore(String user, int bookId) {
        Shelf s = shelf(user);
        if (bookId == -1) { s.owned.addAll(s.deleted); s.deleted.clear(); } else if (s.deleted.remove(bookId)) s.owned.add(bookId);
        s.changed();
        publish(user, s);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static int[] ids(JSONObject d, String key) {
        JSONArray a = d.optJSONArray(key);
        if (a == null) return new int[0];
        int[] r = new int[a.length()];
        for (int i = 0; i < a.length(); i++) r[i] = Integer.parseInt(a.opt(i).toString().trim());
        return r;
    }

    static String thumbPath(int id) { return HOST + "/shelfthumb/" + id + "/"; }

    static String bookPath(int id) { return HOST + "/shelfbooks/" + id + "/files/"; }

    public static void install(StubServer s) {
        s.on("MyBook/isMyBooksValid", (d, c) -> c.user() == null ? "mebvalidinvalidtoken" : "mebvalid" + shelf(c.user()).version);

        s.on("MyBook/syncMyBooks", (d, c) -> {
            String user = c.user();
            if (user == null) return StubServer.fail("MYBOOKInvalidToken");
            Shelf sh = shelf(user);
            JSONArray books = new JSONArray();
            StringBuilder expiry = new StringBuilder();
            for (int id : new ArrayList<>(sh.owned)) {
                JSONObject r = record(id);
                int pages = r.optInt("page_count", 3);
                JSONObject b = new JSONObject().put("book_id", id).put("book_name", r.getString("book_name"))
                        .put("book_author", r.getString("book_author")).put("publisher_id", r.optInt("publisher_id"))
                        .put("publisher_name", r.optString("publisher_name")).put("category_id", r.optInt("category_id"))
                        .put("category_name", r.optString("category_name")).put("is_sample", r.optInt("is_sample"))
                        .put("book_file_size", fileSize(id)).put("book_file_count", pages).put("sample_file_size", 0).put("sample_file_count", 0)
                        .put("book_edition", 1).put("buy_date", "2024-01-0" + (1 + id % 9) + " 10:00:00").put("pdf_start", 1).put("pdf_end", pages)
                        .put("book_cover_price", r.optDouble("book_baht_price")).put("book_baht_price", r.optDouble("book_baht_price"))
                        .put("book_dollar_price", 0).put("book_ratings", 0).put("file_type", r.getString("file_type")).put("has_struct", 0)
                        .put("pack_size", r.optInt("pack_size", pages)).put("book_thumbnail_path", thumbPath(id))
                        .put("book_related", "").put("book_related_score", "").put("subs_id", 0).put("subs_name", "")
                        .put("book_id_offset", 0).put("invert_read_direction", 0).put("parent_package_book_id", 0)
                        .put("expire_type", "").put("alter_is_available", 0).put("toc_ver", toc(id).length() > 0 ? 1 : 0).put("series_id", 0)
                        .put("series_name", "").put("series_issue_id", 0).put("allow_capture", 0)
                        .put("borrow_expired_date", sh.borrowExpiry.getOrDefault(id, ""));
                expiry.append(sh.borrowExpiry.getOrDefault(id, ""));
                books.put(b);
            }
            String dt = now();
            String userId = s.users.containsKey(user) ? s.users.get(user).optString("user_id", "") : "";
            JSONObject out = StubServer.ok(new JSONObject().put("version", "" + sh.version).put("count", books.length()).put("books", books));
            out.put("server_datetime", dt).put("bundle_type", 0).put("update", 1)
                    .put("server_verifycode", md5(userId + APP_CODE + dt + "VERIFY_SALT_PLACEHOLDER" + expiry));
            return out;
        });
        // the user's bundles (StoreApi's catalogue), each with its expiry; a live bundle's store look is one of the user's themes
        s.on("Bundle/userGetBundleInformation", (d, c) -> {
            if (c.user() == null) return StubServer.fail("Bundle_userGetBundleInformation_InvalidInputToken");
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, Date> e : StoreApi.Catalog.bundlesOf(c.user()).entrySet())
                list.put(StoreApi.bundleJson(StoreApi.Catalog.bundles.get(e.getKey()), e.getValue()));
            return StubServer.ok(new JSONObject().put("server_datetime", now()).put("bundle_show_type", 0)
                    .put("bundle_type_default", list.length() > 0 ? list.getJSONObject(0).getInt("bundle_type") : -1).put("bundle_type_list", list));
        });
        s.on("Theme/userGetMyThemes", (d, c) -> {
            if (c.user() == null) return StubServer.fail("Theme_userGetMyThemes_InvalidInputToken");
            JSONArray list = new JSONArray();
            for (int id : liveBundles(c.user())) list.put(new JSONObject().put("theme_id", id).put("theme_edition", 1));
            return StubServer.ok(new JSONObject().put("default_theme", new JSONObject().put("theme_id", "0")).put("available_theme_list", list));
        });
        s.on("Theme/userGetThemeInfo", (d, c) -> {
            JSONArray list = new JSONArray();
            for (int id : ids(d, "theme_id_list")) {
                StoreApi.Bundle b = StoreApi.Catalog.bundles.get(id);
                if (b == null) continue;
                JSONObject t = new JSONObject().put("theme_id", id).put("theme_name", b.name);
                for (String img : new String[]{"main_logo_img", "mini_logo_img", "shelf_overlay_img", "shelf_background_img", "shelf_banner_img"})
                    t.put(img, new JSONObject().put("value", HOST + StoreApi.THEMES + id + "_" + img + ".png").put("modable", 0).put("edition", 1));
                String colour = String.format("#%06x", java.awt.Color.getHSBColor(id / 7f, 0.5f, 0.6f).getRGB() & 0xffffff);
                t.put("main_color", new JSONObject().put("value", colour).put("modable", 0).put("edition", 1))
                        .put("shelf_color", new JSONObject().put("value", colour).put("modable", 0).put("edition", 1));
                list.put(t);
            }
            return StubServer.ok(new JSONObject().put("theme_list", list));
        });
        s.on("Bundle/userAddActionHistory", (d, c) -> c.user() == null ? StubServer.fail("InvalidToken") : StubServer.ok(null));

        s.on("MyBook/confirmBooksDeleted", (d, c) -> {
            Shelf sh = shelf(c.user() == null ? "" : c.user());
            JSONArray out = new JSONArray();
            for (int id : ids(d, "book_id_list")) out.put(new JSONObject().put("book_id", id).put("confirm", sh.owned.contains(id) ? 0 : 1));
            return StubServer.ok(new JSONObject().put("books", out));
        });
        s.on("MyBook/userGetMultipleOptkey", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            JSONArray out = new JSONArray();
            for (int id : ids(d, "book_id")) {
                if (!owns(c.user(), id)) continue;
                JSONObject r = record(id);
                out.put(new JSONObject().put("book_id", id).put("opt_key", "optkey" + id).put("page_count", r.optInt("page_count"))
                        .put("book_path", bookPath(id)).put("alter_opt_key", "").put("alter_page_count", -1).put("alter_book_path", "")
                        .put("pdf_start", 1).put("pdf_end", r.optInt("page_count")));
            }
            return StubServer.ok(new JSONObject().put("book", out));
        });
        s.on("MyBook/bookDownloadStartMeb", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MYBOOKInvalidToken");
            int id = d.optInt("book_id");
            if (!owns(c.user(), id)) return StubServer.fail("MyBook_bookDownloadStartMeb_BookNotFound");
            JSONObject r = record(id);
            return StubServer.ok(null).put("page_count", r.optInt("page_count")).put("opt_key", "optkey" + id)
                    .put("book_path", bookPath(id)).put("alter_page_count", -1).put("alter_opt_key", "").put("alter_book_path", "")
                    .put("book_path_spare", bookPath(id)).put("alter_book_path_spare", "").put("pdf_start", 1)
                    .put("pdf_end", r.optInt("page_count")).put("server_datetime", now()).put("public_ip_address", "127.0.0.1");
        });
        // the book's pages as the struct file lists them: a PDF's page sizes, an EPUB's chapters; no media objects on them
        s.on("MyBook/bookStructDownload", (d, c) -> {
            int id = d.optInt("book_id");
            JSONArray pages = new JSONArray();
            if (record(id).getString("file_type").equals("mpub")) {
                JSONArray toc = new JSONArray(toc(id).isEmpty() ? "[]" : toc(id));
                for (int i = 0; i < toc.length(); i++) pages.put(new JSONObject().put("page_no", i + 1).put("page_obj", new JSONArray()));
            } else {
                try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(bookFile(id))) {
                    for (int i = 0; i < doc.getNumberOfPages(); i++) {
                        org.apache.pdfbox.pdmodel.common.PDRectangle box = doc.getPage(i).getMediaBox();
                        pages.put(new JSONObject().put("page_no", i + 1).put("page_width", (int) box.getWidth())
                                .put("page_height", (int) box.getHeight()).put("page_obj", new JSONArray()));
                    }
                }
            }
            return new JSONObject().put("media_path", HOST + "/shelfmedia/" + id + "/").put("media_struct", pages).toString();
        });
        s.on("Store/userGetBookToc", (d, c) -> {
            String toc = toc(d.optInt("book_id"));
            return StubServer.ok(new JSONObject().put("toc", toc).put("toc_ver", toc.isEmpty() ? 0 : 1));
        });
        s.on("MyBook/deleteFromMyBook", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MYBOOKInvalidToken");
            Shelf sh = shelf(c.user());
            for (int id : ids(d, "book_id_list")) if (sh.owned.remove(id)) sh.deleted.add(id);
            sh.changed();
            publish(c.user(), sh);
            return StubServer.ok(null);
        });
        s.on("MyBook/userSearchMyDeleteBooks", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MyBooks_userSearchMyDeleteBooks_InvalidToken");
            JSONObject f = d.optJSONObject("filter");
            String q = f == null ? "" : f.optString("value", "").toLowerCase();
            int per = d.optInt("result_per_page", 60), from = d.optInt("item_no", 0);
            List<JSONObject> hits = new ArrayList<>();
            for (int id : shelf(c.user()).deleted) {
                JSONObject r = record(id);
                if (q.isEmpty() || r.getString("book_name").toLowerCase().contains(q) || r.getString("book_author").toLowerCase().contains(q)) hits.add(r);
            }
            JSONArray out = new JSONArray();
            for (int i = from; i < hits.size() && i < from + per; i++) {
                JSONObject r = hits.get(i);
                int id = r.getInt("book_id");
                out.put(new JSONObject().put("book_id", id).put("publisher_id", r.optInt("publisher_id")).put("publisher_name", r.optString("publisher_name"))
                        .put("category_id", r.optInt("category_id")).put("category_name", r.optString("category_name")).put("book_name", r.getString("book_name"))
                        .put("book_author", r.getString("book_author")).put("is_sample", r.optInt("is_sample")).put("book_thumbnail_path", thumbPath(id))
                        .put("subs_id", 0).put("subs_name", "").put("thumbnail_edition", 1).put("book_baht_price", r.optDouble("book_baht_price")));
            }
            return StubServer.ok(new JSONObject().put("count", hits.size()).put("books", out));
        });
        s.on("MyBook/userMoveBookFromMyCloudToArchive", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MyBooks_userMoveBookFromMyCloudToArchive_InvalidToken");
            int[] list = ids(d, "book_id_list");
            if (list.length == 0) return StubServer.fail("MyBooks_userMoveBookFromMyCloudToArchive_InvalidInputBookIdList");
            Shelf sh = shelf(c.user());
            for (int id : list) if (sh.deleted.remove(id)) sh.archived.add(id);
            sh.changed();
            return StubServer.ok(null);
        });
        s.on("MyBook/userMoveAllFreeBookFromMyCloudToArchive", (d, c) -> {
            if (c.user() == null) return StubServer.fail("MyBooks_userMoveAllFreeBookFromMyCloudToArchive_InvalidToken");
            Shelf sh = shelf(c.user());
            boolean any = false;
            for (int id : new ArrayList<>(sh.deleted)) if (record(id).optDouble("book_baht_price", 0) == 0) { sh.deleted.remove(id); sh.archived.add(id); any = true; }
            if (any) sh.changed();
            return any ? StubServer.ok(null) : StubServer.fail("MyBooks_userMoveAllFreeBookFromMyCloudToArchive_NoBookReadyToMove");
        });
        s.on("Users/userRestoreDeletedBook", (d, c) -> {
            if (c.user() == null) return StubServer.fail("Users_userRestoreDeletedBook_InvalidInputToken");
            int id = d.optInt("book_id", 0);
            if (id != -1 && !isDeleted(c.user(), id)) return StubServer.fail("Users_userRestoreDeletedBook_InvalidInputBookId");
            restore(c.user(), id);
            return StubServer.ok(null);
        });

        s.on("Borrow/userRequestBorrowBooks", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            Shelf sh = shelf(c.user());
            int id = d.optInt("book_id");
            if (!CATALOGUE.containsKey(id) && StoreApi.Catalog.book(id) == null) return StubServer.fail("Borrow_userRequestBorrowBooks_NotFoundBook");
            if (sh.owned.contains(id)) return StubServer.fail("Borrow_userRequestBorrowBooks_AlreadyHaveBook");
            // the book's copies on loan (the detail's borrow_current_borrow_amount) have reached its quota
            if (DetailApi.borrowers(id) >= DetailApi.BORROW_QUOTA) return StubServer.fail("Borrow_userRequestBorrowBooks_OverLimitBookQuota");
            sh.owned.add(id);
            sh.borrowExpiry.put(id, new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 14L * 86400000L)));
            sh.queue.values().remove(id);
            sh.changed();
            return StubServer.ok(null);
        });
        s.on("Borrow/userReturnedBorrowBooks", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            Shelf sh = shelf(c.user());
            int id = d.optInt("book_id");
            if (sh.borrowExpiry.remove(id) == null) return StubServer.fail("Borrow_userReturnedBorrowBooks_NotBorrowed");
            sh.owned.remove(id);
            sh.changed();
            return StubServer.ok(null);
        });
        s.on("Borrow/userRequestQueueBorrowBook", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            Shelf sh = shelf(c.user());
            int id = d.optInt("book_id");
            if (sh.owned.contains(id)) return StubServer.fail("Borrow_userRequestQueueBorrowBook_AlreadyHaveBook");
            if (sh.queue.containsValue(id)) return StubServer.fail("Borrow_userRequestQueueBorrowBook_AlreadyInQueue");
            synchronized (ShelfApi.class) { sh.queue.put(nextQueueId++, id); }
            return StubServer.ok(null);
        });
        s.on("Borrow/userSearchBorrowBookQueue", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            Shelf sh = shelf(c.user());
            int per = d.optInt("result_per_page", 80), page = Math.max(1, d.optInt("page_no", 1));
            List<Map.Entry<Integer, Integer>> all = new ArrayList<>(sh.queue.entrySet());
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * per; i < all.size() && i < page * per; i++) {
                int qid = all.get(i).getKey(), id = all.get(i).getValue();
                JSONObject r = record(id);
                out.put(new JSONObject().put("queue_id", qid).put("book_id", id).put("book_name", r.getString("book_name"))
                        .put("author", r.getString("book_author")).put("user_id_publisher", r.optInt("publisher_id"))
                        .put("book_publisher", r.optString("publisher_name")).put("category_id", r.optInt("category_id"))
                        .put("category_name", r.optString("category_name")).put("file_type", r.optString("file_type"))
                        .put("book_thumbnail_path", thumbPath(id)).put("thumbnail_edition", 1));
            }
            return StubServer.ok(new JSONObject().put("count", all.size()).put("queue_list", out));
        });
        s.on("Borrow/userCancelBorrowQueue", (d, c) -> {
            if (c.user() == null) return StubServer.fail("InvalidToken");
            return shelf(c.user()).queue.remove(d.optInt("queue_id")) != null ? StubServer.ok(null) : StubServer.fail("Borrow_userCancelBorrowQueue_InvalidQueueId");
        });

        // plain GETs: thumbnails <thumbPath>small.gif / middle.gif, book files <bookPath>0000000101_0.meb / 0000000102.mpub
        s.get("/shelfthumb/", (path, q) -> {
            String[] p = path.split("/"); // "", shelfthumb, id, small.gif | middle.gif
            if (p.length < 4) return null;
            boolean middle = p[3].startsWith("middle");
            return StoreApi.png(Integer.parseInt(p[2]) * 2654435761L, middle ? 120 : 60, middle ? 170 : 85);
        });
        s.get("/shelfbooks/", (path, q) -> {
            String[] p = path.split("/"); // "", shelfbooks, id, files, name
            if (p.length < 5) return null;
            int id = Integer.parseInt(p[2]);
            JSONObject r = record(id);
            String name = p[4];
            if (name.endsWith(".mpub")) return bookFile(id);
            if (name.endsWith(".meb")) {
                int pack = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.length() - 4));
                int pages = r.optInt("page_count", 3), size = Math.max(1, r.optInt("pack_size", pages));
                int first = pack * size + 1, last = Math.min(pages, first + size - 1);
                if (first > pages) return null;
                return ReaderApi.pdf(r.getString("book_name"), first, last);
            }
            return null;
        });
    }

    /** The bundles the user holds now (StoreApi's catalogue). */
    static List<Integer> liveBundles(String user) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Date> e : StoreApi.Catalog.bundlesOf(user).entrySet()) if (e.getValue().after(new Date())) out.add(e.getKey());
        return out;
    }

    /** The whole book file as served: the EPUB, or the PDF of all its pages (the .meb packs split it). */
    static byte[] bookFile(int id) throws Exception {
        JSONObject r = record(id);
        if (r.getString("file_type").equals("mpub")) return ReaderApi.epub(id, r.getString("book_name"), r.getString("book_author"), id == 102 ? 3 : 1);
        return ReaderApi.pdf(r.getString("book_name"), 1, r.optInt("page_count", 3));
    }

    /** The bytes of the files served for the book (its .meb packs, or its .mpub). */
    static int fileSize(int id) throws Exception {
        JSONObject r = record(id);
        if (r.getString("file_type").equals("mpub")) return bookFile(id).length;
        int pages = r.optInt("page_count", 3), size = Math.max(1, r.optInt("pack_size", pages)), n = 0;
        for (int first = 1; first <= pages; first += size) n += ReaderApi.pdf(r.getString("book_name"), first, Math.min(pages, first + size - 1)).length;
        return n;
    }

    /**
     * mybooks.toc for a book, from the book itself: its PDF's outline or its EPUB's NCX, as [{seq_id, title, level,
     * page_no}] (an EPUB's page_no is its chapter); "" when the book has none.
     */
    static String toc(int id) throws Exception {
        JSONArray a = new JSONArray();
        byte[] file = bookFile(id);
        if (record(id).getString("file_type").equals("mpub")) {
            try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file))) {
                for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (!e.getName().endsWith(".ncx")) continue;
                    org.w3c.dom.NodeList nav = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new java.io.ByteArrayInputStream(z.readAllBytes())).getElementsByTagName("navPoint");
                    for (int i = 0; i < nav.getLength(); i++) {
                        org.w3c.dom.Element p = (org.w3c.dom.Element) nav.item(i);
                        int level = 1;
                        for (org.w3c.dom.Node up = p.getParentNode(); "navPoint".equals(up.getNodeName()); up = up.getParentNode()) level++;
                        a.put(new JSONObject().put("seq_id", i + 1).put("title", p.getElementsByTagName("text").item(0).getTextContent())
                                .put("level", level).put("page_no", i + 1));
                    }
                }
            }
        } else {
            try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(file)) {
                org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline o = doc.getDocumentCatalog().getDocumentOutline();
                for (org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem it : o == null ? List.<org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem>of() : o.children())
                    a.put(new JSONObject().put("seq_id", a.length() + 1).put("title", it.getTitle()).put("level", 1)
                            .put("page_no", doc.getPages().indexOf(it.findDestinationPage(doc)) + 1));
            }
        }
        return a.length() == 0 ? "" : a.toString();
    }

    private ShelfApi() {
    }
}
