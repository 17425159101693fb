/*
 * Reads one store item from a JSON object into public fields, and converts it into a Book2 for the
 * rest of the app. The opt getters never throw on a missing key: ints give 0, strings give "",
 * booleans give false, and doubles give the fallback given or NaN. toBook copies the fields into a
 * Book2 once and caches it. The two price helpers supply the Book2's t1cPrice and extraValue.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreItem {
    /**
     * Compared with itemType in toBook to decide whether the book is bought as a subscription.
     */
    private static String SUBS_TYPE = "subs";
    public String author;
    public int categoryId;
    public String categoryName;
    public double coverPrice;
    public double bahtPrice;
    public double dollarPrice;
    public double t1cPrice;
    public String fileType;
    public boolean hallMovie;
    public boolean hallAward;
    public boolean hallBestseller;
    public int itemId;
    public String itemName;
    public String itemType; // definition of item type in store
    public String publisher;
    public int publisherUserId;
    public double ratings;
    public int ratingCount;
    public String thumbnailPath;
    public int thumbnailEdition;
    private int bookEdition;
    public boolean hasStruct;
    public boolean hasSubsPackage;
    public String subsName;
    public int subsId;
    public int coverBookId;

    private ArrayList<SubscribePackage> subscribePackages;

    private Book2 cachedBook;

    public StoreItem() {
    }

    /**
     * itemId must be a decimal integer string, or parseInt throws NumberFormatException.
     */
    public StoreItem(String itemId, String type) {
        this.itemId = Integer.parseInt(itemId);
        itemType = type;
    }

    public StoreItem(JSONObject jsonObject) {
        itemId = jsonObject.optInt("item_id");
        itemType = jsonObject.optString("item_type");
        publisher = jsonObject.optString("item_publisher");
        categoryId = jsonObject.optInt("category_id");
        categoryName = jsonObject.optString("category_name");
        itemName = jsonObject.optString("item_name");
        author = jsonObject.optString("item_author");
        // The four prices fall back to 0.0, but ratings has no fallback and becomes NaN when the
        // key is missing.
        coverPrice = jsonObject.optDouble("item_cover_price", 0.0);
        bahtPrice = jsonObject.optDouble("item_baht_price", 0.0);
        dollarPrice = jsonObject.optDouble("item_dollar_price", 0.0);
        t1cPrice = jsonObject.optDouble("item_t1c_price", 0.0);
        ratings = jsonObject.optDouble("item_ratings");
        fileType = jsonObject.optString("file_type");
        hasStruct = jsonObject.optBoolean("has_struct");
        jsonObject.optBoolean("not_sell_in_apple");
        publisherUserId = jsonObject.optInt("user_id_publisher");
        thumbnailPath = jsonObject.optString("book_thumbnail_path");
        hasSubsPackage = jsonObject.optBoolean("has_subs_package");
        jsonObject.optInt("subs_issue_num");
        subsId = jsonObject.optInt("subs_id");
        ratingCount = jsonObject.optInt("rating_count");
        subsName = jsonObject.optString("subs_name");
        coverBookId = jsonObject.optInt("cover_book_id");

        if ("NIP".equals(AppConfig.vendorCode)) {
            jsonObject.optString("article_code");
            jsonObject.optString("category_code");
            jsonObject.optString("publisher_code");
            jsonObject.optString("author_code");
        }

        // The movie and award flags are ints where only 1 means true; any other value, or a
        // missing key, gives false.
        hallMovie = jsonObject.optInt("hall_movie", 0) == 1;
        hallAward = jsonObject.optInt("hall_award", 0) == 1;
        hallBestseller = jsonObject.optBoolean("hall_bestseller");
        thumbnailEdition = jsonObject.optInt("thumbnail_edition");

        JSONArray packageArray = jsonObject.optJSONArray("packages");
        bookEdition = jsonObject.optInt("book_edition");
        // subscribePackages stays null when the array is missing or empty, so the Book2 built by
        // toBook can get null chapters.
        if (packageArray != null && packageArray.length() > 0) {
            subscribePackages = new ArrayList<>();
            for (int i = 0; i < packageArray.length(); i++) {
                try {
                    // An element that fails with JSONException is printed and skipped, so the list
                    // can be shorter than the array.
                    subscribePackages.add(new SubscribePackage((JSONObject) packageArray.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public double getScaledCoverPrice() {
        // For example, a coverPrice of 12.5 gives 100.0.
        return coverPrice * 8;
    }

    public double getDisplayPrice() {
        // When coverPrice is 0 this returns 0 * 8 = 0; for any other cover price it returns
        // t1cPrice, for example 40.0 with a coverPrice of 5.
        return coverPrice == 0 ? coverPrice * 8 : t1cPrice;
    }

    public Book2 toBook() {
        // Built only on the first call; later changes to this item's fields are not copied into
        // the cached Book2.
        if (cachedBook == null) {
            cachedBook = new Book2(coverBookId);
            cachedBook.bookId = coverBookId;
            cachedBook.publisher = publisher;
            cachedBook.displayOrder = publisherUserId;
            cachedBook.searchKey = categoryName;
            cachedBook.ranking = categoryId;
            cachedBook.author = author;
            cachedBook.coverPrice = coverPrice;
            cachedBook.priceBaht = bahtPrice;
            cachedBook.priceDollar = dollarPrice;
            cachedBook.rating = ratings;
            cachedBook.fileType = fileType;
            cachedBook.hasStruct = hasStruct;
            cachedBook.thumbnailPath = thumbnailPath;
            cachedBook.hasSubsPackage = hasSubsPackage;
            cachedBook.subsId = subsId;
            cachedBook.ratingCount = ratingCount;
            cachedBook.subsName = subsName;
            cachedBook.chapters = subscribePackages;
            cachedBook.hallMovie = hallMovie;
            cachedBook.hallAward = hallAward;
            cachedBook.hallBestseller = hallBestseller;
            cachedBook.thumbnailEdition = thumbnailEdition;
            cachedBook.createdDate = null;
            cachedBook.updateCount = bookEdition;
            cachedBook.title = itemName;
            // The store item id is carried in pendingCount, and also in subsBookId, but only for
            // subscription items.
            cachedBook.pendingCount = itemId;
            cachedBook.buyAsSubs = SUBS_TYPE.equals(itemType);
            if (cachedBook.buyAsSubs) {
                cachedBook.subsBookId = itemId;
            }
            cachedBook.t1cPrice = getDisplayPrice();
            cachedBook.extraValue = getScaledCoverPrice();
        }

        return cachedBook;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StoreItem id: ").append(itemId).append(" name: ").append(itemName);
        return builder.toString();
    }
}
