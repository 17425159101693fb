/*
 * Holds one subscription package: its id, issue number, four prices, an article code and the Book2
 * it belongs to. Packages are built either from a single JSON object by the constructor, or from
 * an array by the static parsers. The static parsers keep only packages whose auto_renew is 0 and
 * attach a book to each package kept. parsePackagesForBook also puts a package built from the
 * book's own prices first in the list, with packageId -1.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscribePackage {
    public int packageId;
    public int issueNum;
    public double priceBaht;
    public double priceDollar;
    public double priceFull;
    public double priceT1c;
    public String articleCode;
    public Book2 book;

    public SubscribePackage() {
    }

    /**
     * Prices without a fallback become NaN when missing, while priceT1c falls back to 0.
     * articleCode is read only for the NIP vendor code and stays null otherwise.
     */
    public SubscribePackage(JSONObject jsonObject) {
        this.packageId = jsonObject.optInt("subs_package_id");
        this.issueNum = jsonObject.optInt("subs_issue_num");
        this.priceBaht = jsonObject.optDouble("subs_price_baht");
        this.priceDollar = jsonObject.optDouble("subs_price_dollar");
        this.priceFull = jsonObject.optDouble("subs_price_full");
        this.priceT1c = jsonObject.optDouble("subs_price_t1c", 0);

        if ("NIP".equals(AppConfig.vendorCode)) {
            this.articleCode = jsonObject.optString("article_code", null);
        }
    }

    /**
     * Shared by both public parsers. An element that is not a JSON object makes getJSONObject
     * throw, and that element is printed and skipped. Unlike the constructor, this reads
     * article_code for every vendor, giving "" when it is missing.
     */
    private static ArrayList<SubscribePackage> parsePackages(JSONArray packagesJsonArray) {
        JSONObject packageJsonObject;
        ArrayList<SubscribePackage> packages = new ArrayList<>();

        for (int packageIndex = 0; packageIndex < packagesJsonArray.length(); packageIndex++) {
            try {
                packageJsonObject = packagesJsonArray.getJSONObject(packageIndex);

                new StringBuilder("createSubscribePackagesArrayFromJSONArray packagesJsonArray ")
                        .append(packageIndex).append(" ")
                        .append(packagesJsonArray.toString(2));
                GlobalVariables.logSubscribePackages();

                // Only packages without auto renewal are kept; a missing value counts as 0.
                int autoRenew = packageJsonObject.optInt("auto_renew", 0);
                if (0 == autoRenew) {
                    // create package object based on parsed JSON data
                    SubscribePackage aPackage = new SubscribePackage();
                    aPackage.packageId =
                            packageJsonObject.optInt("subs_package_id");
                    aPackage.issueNum =
                            packageJsonObject.optInt("subs_issue_num");
                    aPackage.priceBaht =
                            packageJsonObject.optDouble("subs_price_baht");
                    aPackage.priceDollar =
                            packageJsonObject.optDouble("subs_price_dollar");
                    aPackage.priceFull =
                            packageJsonObject.optDouble("subs_price_full");
                    aPackage.articleCode =
                            packageJsonObject.optString("article_code");
                    aPackage.priceT1c =
                            packageJsonObject.optDouble("subs_price_t1c", 0);

                    // add to package array
                    packages.add(aPackage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return packages;
    }

    /**
     * Returns null rather than an empty array when no package is kept. Each package gets its own
     * new Book2 with the given id.
     */
    public static SubscribePackage[] parsePackagesForBookId(JSONArray packagesJsonArray, int bookId) {
        ArrayList<SubscribePackage> packages = parsePackages(packagesJsonArray);

        SubscribePackage[] packagesArray = null;

        if (!packages.isEmpty()) {
            packagesArray = new SubscribePackage[packages.size()];
            for (int i = 0; i < packages.size(); i++) {
                new StringBuilder("packages ").append(i).append(" added. >> ").append(packages.get(i));
                GlobalVariables.logSubscribePackages();
                packagesArray[i] = packages.get(i);
                packagesArray[i].book = new Book2(bookId);
            }
        }

        return packagesArray;
    }

    /**
     * A null book falls back to the id-based parser with id 0, so no cover entry is added in that
     * case.
     */
    public static SubscribePackage[] parsePackagesForBook(JSONArray packagesJsonArray, Book2 book) {
        if (book == null) {
            return parsePackagesForBookId(packagesJsonArray, 0);
        }

        ArrayList<SubscribePackage> packages = parsePackages(packagesJsonArray);

        // Cover book is the first choice
        SubscribePackage coverBookPackage = new SubscribePackage();
        // The id -1 marks the entry built from the book itself rather than from the JSON; it
        // counts as issue 1 and copies the book's prices.
        coverBookPackage.packageId = -1;
        coverBookPackage.issueNum = 1;
        coverBookPackage.priceBaht = book.priceBaht;
        coverBookPackage.priceDollar = book.priceDollar;
        coverBookPackage.priceFull = book.coverPrice;
        coverBookPackage.articleCode = book.articleCode;
        coverBookPackage.priceT1c = book.t1cPrice;
        coverBookPackage.book = book;
        // Inserted at index 0 so that the cover entry is always the first choice.
        packages.add(0, coverBookPackage);

        SubscribePackage[] packagesArray = null;

        // The list always holds the cover entry, so on this path the array is never null. For
        // example, two JSON packages with auto_renew 0 and 1 give an array of two: the cover
        // entry, then the package that was kept.
        if (!packages.isEmpty()) {
            packagesArray = new SubscribePackage[packages.size()];
            for (int i = 0; i < packages.size(); i++) {
                new StringBuilder("packages ").append(i).append(" added. >> ").append(packages.get(i));
                GlobalVariables.logSubscribePackages();
                packagesArray[i] = packages.get(i);
                // Every entry, including the cover entry, points to the same Book2 instance.
                packagesArray[i].book = book;
            }
        }

        return packagesArray;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("subs_package_id ").append(packageId)
                .append(", subs_issue_num ").append(issueNum)
                .append(", subs_price_baht ").append(priceBaht)
                .append(", subs_price_dollar ").append(priceDollar)
                .append(", subs_price_full ").append(priceFull)
                .append(", subs_article_code ").append(articleCode);
        return builder.toString();
    }
}
