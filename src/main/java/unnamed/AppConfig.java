/*
 * Holds the app's per-build configuration as static fields, filled once when the class loads. A
 * static initializer picks one branch by a build key and assigns that build's codes, feature list,
 * labels, hosts and storage folder. It then derives a salt, web page URLs, storage subfolders and
 * a set of feature booleans from those values. Internal data paths start at a fixed location under
 * the system data directory. initPaths can replace them using a Context, and should run before
 * getDataRoot, getDatabaseDir or getThumbnailDir are relied on.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat21;

import java.io.File;

/**
 * Only static members. The initializer runs once on first use of the class, and apart from
 * initPaths nothing here changes a field afterwards.
 */
public final class AppConfig {
    /**
     * True on devices below API level 8, read from Build.VERSION.SDK_INT at class load. It forces
     * isLegacyReader to false whatever the feature list says.
     */
    public static final boolean isOldSdk = Build.VERSION.SDK_INT < 8;
    /**
     * External storage root, read first in the initializer because most build branches append
     * their own folder name to it when setting storageDir.
     */
    public static final File sdCardDir;
    /**
     * Built as "SALT_" + appCode + "_" + vendorCode after the build branch runs. The default key
     * gives "SALT_NWE_ASK", and two builds that share both codes get the same salt.
     */
    public static final String encryptionSalt;
    /**
     * Store page URLs built from serverHost after the branch. checkoutUrl and customerInfoUrl use
     * https, while payAllBackUrl and paypalCheckoutUrl use http.
     */
    public static final String checkoutUrl;
    public static final String payAllBackUrl;
    public static final String paypalCheckoutUrl;
    public static final String customerInfoUrl;
    /**
     * Account pages built as https Page.php requests on webHost. They differ only in the action
     * parameter.
     */
    public static final String deviceListUrl;
    public static final String orderHistoryUrl;
    public static final String checkoutPageUrl;
    /**
     * Not final because a second check of the build key picks their values after the host URLs are
     * built. One build gets fixed partner pages and the rest derive them from webHost. The
     * subscription and privilege URLs end in an open "token=" parameter.
     */
    public static String contactUrl;
    public static String contactTabletUrl;
    public static String subscriptionUrl;
    public static String subscriptionTabletUrl;
    public static String privilegeUrl;
    /**
     * Subfolders of storageDir, each ending in "/". Because storageDir ends with a separator in
     * the sdCardDir-based builds, the plain string join puts them inside it.
     */
    public static final String storeThumbnailDir;
    public static final String publisherThumbnailDir;
    public static final String bannerAdDir;
    public static final String appThemeDir;
    public static final String storeAppThemeDir;
    /**
     * Feature flags computed once from the build values. Most test storeFeatures with
     * String.contains, which is a case-sensitive substring match, not a lookup in the
     * comma-separated list. For example, "nostore" also contains "store".
     */
    public static final boolean isEinkReader;
    public static final boolean hasDetailUrl;
    public static final boolean isAskBrand;
    /**
     * Not final, but this class assigns it only once, in the initializer.
     */
    public static boolean isAskOrOneBrand;
    public static final boolean hasSearchBrand;
    public static final boolean hasCatalogBrand;
    public static final boolean hasCategoryBrand;
    public static final boolean hasNoLibrary;
    public static final boolean isSpecialStore;
    public static final boolean hasOneBookstore;
    public static final boolean isPlainBookstore;
    public static final boolean hasBookstoreFeature;
    public static final boolean hasStore;
    public static final boolean hasMultiCatBuffet;
    public static final boolean hasMagazine;
    public static final boolean isOneLegacy;
    public static final boolean isAskOrOneCode;
    public static final boolean isCubNipAsk;
    public static final boolean isAskOrOne;
    public static final boolean hasNoEink;
    /**
     * Assigned false in the initializer whatever the build.
     */
    public static final boolean isFlagOff;
    public static final boolean isLegacyReader;
    public static final boolean isEinkMode;
    /**
     * Per-build settings assigned inside the chosen branch. Since they are not final, the compiler
     * does not check that a branch sets each one. A branch that skips one leaves Java's default of
     * null, 0 or false. A null serverHost or webHost would become the text "null" inside every
     * derived URL.
     */
    public static String appCode;
    public static String vendorCode;
    public static String storeFeatures;
    public static int storeType;
    public static String brandCode;
    public static int layoutMode;
    public static int menuMode;
    public static boolean enableNews;
    public static boolean enableSearch;
    public static boolean showCatalog;
    public static boolean showPromo;
    public static boolean showRating;
    public static boolean enableBuffet;
    public static boolean enableBanner;
    public static boolean enableSync;
    /**
     * Zero in several builds. It is nonzero in every build whose storeFeatures contain
     * "publisher", and also in one nostore build. Several builds share the value 28.
     */
    public static int publisherId;
    public static String appName;
    public static String storeName;
    public static String mainSectionName;
    public static String mainSectionTitle;
    public static String bookstoreLabel;
    public static String bookstoreTitle;
    public static String serverHost;
    /**
     * In the builds based on sdCardDir it ends with File.separator, so appended subfolder names
     * land inside it. Four builds take it from ActivityCompat21.a.a() instead.
     */
    public static String storageDir;
    public static String newsfeedMobileUrl;
    public static String newsfeedUrl;
    /**
     * Used to build the fixed data path under the system data directory, both in the initializer
     * and in initPaths. Every branch sets it, and the class always loads before initPaths can run,
     * so it is present there.
     */
    public static String appPackage;
    /**
     * Every branch sets a non-empty prefix, so hasDetailUrl comes out true for each build.
     */
    public static String bookDetailUrlPrefix;
    /**
     * True in every branch but one.
     */
    public static boolean enableLogin;
    public static String webHost;
    // GCM push needs a sender id this build does not have, so the login skips registering.
    public static boolean enablePushNotification = false;
    /**
     * Not touched by any build branch, so every build starts with these two values.
     */
    public static boolean showNewMagazinePanel = false;
    public static boolean allowMultiSelect = true;
    /**
     * These three start as the fixed path set in the initializer, and initPaths overwrites all
     * three together so they always point at the same root. Each ends in "/".
     */
    private static String dataRoot;
    private static String databaseDir;
    private static String thumbnailDir;
    /**
     * Assigned true at the end of the initializer whatever the build.
     */
    public static final boolean isFlagOn;

    /**
     * Returns the provisional root from the initializer until initPaths runs, and whichever root
     * initPaths chose after that.
     */
    public static String getDataRoot() { return dataRoot; }

    /**
     * Chooses between the fixed data path and the locations the Context reports, depending on
     * whether the user database file already exists at the fixed path. An install with a database
     * there keeps using that root. context is only dereferenced when the file is absent, so it
     * must be non-null in that case. A later call repeats the check and may switch roots if the
     * file has appeared or gone.
     */
    public static void initPaths(Context context) {
        // Recomputes the same fixed root as the initializer. Concatenating the File from
        // Environment.getDataDirectory() uses its path string.
        String androidDataRoot = Environment.getDataDirectory() + "/data/" + appPackage + "/";
        String androidDbDir = androidDataRoot + "databases/";
        // The existence check is the only signal that selects the fixed layout. An empty or fresh
        // install falls to the Context branch.
        if (new File(androidDbDir + "UserDatabaseAndroid.sql").exists()) {
            dataRoot = androidDataRoot;
            databaseDir = androidDbDir;
            // Thumbnails sit under whichever root was chosen, so they follow the database between
            // the two layouts.
            thumbnailDir = androidDataRoot + "mybook_thumbnails/";
        } else {
            // getFilesDir() is the app's files folder, so its parent is the app's data folder. The
            // trailing "/" lets later code append names directly.
            dataRoot = context.getFilesDir().getParent() + "/";
            // getDatabasePath returns the full path a database of that name would have, whether or
            // not it exists, and its parent is the databases folder.
            databaseDir = context.getDatabasePath("UserDatabaseAndroid.sql").getParent() + "/";
            thumbnailDir = dataRoot + "mybook_thumbnails/";
        }
    }

    /**
     * Provisional until initPaths runs, like getDataRoot. The trailing slash allows
     * getDatabaseDir() + "UserDatabaseAndroid.sql" with no extra separator.
     */
    public static String getDatabaseDir() { return databaseDir; }
    public static String getThumbnailDir() { return thumbnailDir; }

    static {
        // Must run before the branches, because most of them read it to build storageDir.
        sdCardDir = Environment.getExternalStorageDirectory();
        // Build key fixed at compile time; selects the per-build settings below.
        String appBuild = "nwe";
        // Each test compares a literal with appBuild, and a key matching no branch falls to the
        // final else, which holds the default build's settings. Field order inside a branch does
        // not matter: besides constants, the only value a branch reads is sdCardDir.
        if ("cub".equals(appBuild)) {
            appCode = "CUB";
            vendorCode = "CUB";
            storeFeatures = "bookstore,multicatbuffetstore";
            storeType = 1;
            brandCode = "CUB";
            layoutMode = 8;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = true;
            showPromo = false;
            showRating = true;
            enableBuffet = false;
            enableBanner = false;
            publisherId = 0;
            appName = "Campus Reader";
            storeName = "Campus Reader";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            serverHost = "www.campus-store.example";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "chulabook" + File.separator;
            newsfeedMobileUrl = "http://www.campus-books.example/home.asp";
            newsfeedUrl = "http://www.campus-books.example/home.asp";
            appPackage = "com.belroto.chulabook";
            bookDetailUrlPrefix = "http://www.campus-store.example/BookDetails_";
            enableLogin = true;
            enableSync = false;
            webHost = "campus-store.example";
        } else if ("one".equals(appBuild)) {
            appCode = "ONE";
            vendorCode = "ASK";
            brandCode = "ONE";
            storeFeatures = "bookstore,multicatbuffetstore";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = true;
            enableSync = false;
            publisherId = 0;
            appName = "Prime Reader";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = ActivityCompat21.a.a();
            appPackage = "com.belroto.one";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.prime-reader.example";
            newsfeedMobileUrl = "http://prime-reader.example/newsfeed_mobile.php";
            newsfeedUrl = "http://prime-reader.example/newsfeed.php";
            bookDetailUrlPrefix = "http://prime-reader.example/BookDetails_";
        } else if ("onelibrary".equals(appBuild)) {
            appCode = "OLB";
            vendorCode = "ASK";
            brandCode = "ONE";
            storeFeatures = "nostore,multicatbuffetstore,showcategories";
            storeType = 2;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = false;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = true;
            enableSync = false;
            publisherId = 0;
            appName = "Prime Archive";
            storeName = "eBookStore";
            mainSectionName = "eLibrary";
            mainSectionTitle = "eLibrary";
            bookstoreLabel = "ห้องสมุด";
            bookstoreTitle = "ห้องสมุด";
            storageDir = ActivityCompat21.a.a();
            appPackage = "com.belroto.onelibrary";
            enableLogin = true;
            serverHost = "alpha.ebook-market.example";
            webHost = "alpha.ebook-market.example/private/core/web/prime";
            newsfeedMobileUrl = "http://prime-reader.example/newsfeed_mobile.php";
            newsfeedUrl = "http://prime-reader.example/newsfeed.php";
            bookDetailUrlPrefix = "http://prime-reader.example/BookDetails_";
        } else if ("nip".equals(appBuild)) {
            appCode = "NIP";
            vendorCode = "NIP";
            brandCode = "NIP";
            storeFeatures = "bookstore,multicatbuffetstore";
            storeType = 1;
            layoutMode = 8;
            menuMode = 8;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableSync = false;
            enableBuffet = false;
            enableBanner = false;
            publisherId = 0;
            appName = "Reader Point";
            storeName = "eBookStore";
            mainSectionName = "eLibrary";
            mainSectionTitle = "eLibrary";
            bookstoreLabel = "ห้องสมุด";
            bookstoreTitle = "ห้องสมุด";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "naiinpann" + File.separator;
            appPackage = "com.belroto.naiinpann";
            bookDetailUrlPrefix = "http://reader-point.example/redirect.php?bookid=";
            enableLogin = true;
            serverHost = "www.reader-point.example/storecore777";
            webHost = "www.reader-point.example/storecore777";
            newsfeedMobileUrl = "https://m.facebook.com/readerpointfans?ref=ts&fref=ts";
            newsfeedUrl = "https://m.facebook.com/readerpointfans?ref=ts&fref=ts";
        } else if ("stp".equals(appBuild)) {
            appCode = "STP";
            vendorCode = "NIP";
            brandCode = "NIP";
            storeFeatures = "publisher";
            storeType = 1;
            layoutMode = 8;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = false;
            enableBanner = false;
            enableSync = false;
            publisherId = 37;
            appName = "Sampleworks";
            storeName = "Book Store";
            mainSectionName = "eLibrary";
            mainSectionTitle = "eLibrary";
            bookstoreLabel = "ห้องสมุด";
            bookstoreTitle = "ห้องสมุด";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "naiinpann" + File.separator + "sataporn" + File.separator;
            newsfeedMobileUrl = "https://www.facebook.com/sampleworksfans";
            newsfeedUrl = "https://www.facebook.com/sampleworksfans";
            serverHost = "www.reader-point.example/storecore777";
            webHost = "www.reader-point.example/storecore777";
            appPackage = "com.belroto.naiinpann.sataporn";
            bookDetailUrlPrefix = "http://reader-point.example/redirect.php?bookid=";
            enableLogin = true;
        } else if ("bs7".equals(appBuild)) {
            appCode = "BS7";
            vendorCode = "BS7";
            brandCode = "CUB";
            storeFeatures = "bookstore";
            storeType = 1;
            layoutMode = 8;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = true;
            showPromo = true;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 0;
            appName = "Happy Pages";
            storeName = "Happy Pages Store";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "booksmile" + File.separator;
            appPackage = "com.belroto.booksmile";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.happy-pages-store.example/storecore888";
            webHost = "www.happy-pages-store.example/storecore888";
            newsfeedMobileUrl = "https://www.facebook.com/HappyPagesClub";
            newsfeedUrl = "https://www.facebook.com/HappyPagesClub";
        } else if ("bkh".equals(appBuild)) {
            appCode = "BK2";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showcategory";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableSync = false;
            enableBanner = false;
            publisherId = 310235;
            appName = "Comic House";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "bongkoch2" + File.separator;
            appPackage = "com.belroto.bongkoch2";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "https://www.facebook.com/comichousefans";
            newsfeedUrl = "https://www.facebook.com/comichousefans";
        } else if ("dmr".equals(appBuild)) {
            appCode = "DMR";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showcategory";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 28;
            appName = "SAMPLE PRESS";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "dmr" + File.separator;
            appPackage = "com.belroto.dmr";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "https://www.facebook.com/samplepressfans";
            newsfeedUrl = "https://www.facebook.com/samplepressfans";
        } else if ("ppm".equals(appBuild)) {
            appCode = "PPM";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showcategory";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 28;
            appName = "Crowd Press";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "ppm" + File.separator;
            appPackage = "com.belroto.ppm";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "http://www.crowd-press.example";
            newsfeedUrl = "http://www.crowd-press.example";
        } else if ("puc".equals(appBuild)) {
            appCode = "PUC";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showpublisher";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 530158;
            appName = "Red Leaf";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "puc" + File.separator;
            appPackage = "com.belroto.puc";
            bookDetailUrlPrefix = "http://www.ebook-market.example/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "http://red-leaf.example";
            newsfeedUrl = "http://red-leaf.example";
        } else if ("sof".equals(appBuild)) {
            appCode = "SOF";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showcategory";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 28;
            appName = "Lounge Titles";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "sof" + File.separator;
            appPackage = "com.belroto.sof";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "https://www.facebook.com/loungetitles";
            newsfeedUrl = "https://www.facebook.com/loungetitles";
        } else if ("amc".equals(appBuild)) {
            appCode = "AMC";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "nostore,multicatbuffetstore,showcategories,hidenewentry";
            storeType = 2;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 28;
            appName = "Justice Archive";
            storeName = "eBookStore";
            mainSectionName = "eLibrary";
            mainSectionTitle = "eLibrary";
            bookstoreLabel = "ห้องสมุด";
            bookstoreTitle = "ห้องสมุด";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "amc" + File.separator;
            appPackage = "com.belroto.amc";
            bookDetailUrlPrefix = "http://ebook.happy-pages.example/web/index.php?action=BookDetails&book_id=";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "www.justice-archive.example";
            newsfeedUrl = "www.justice-archive.example";
        } else if ("nnh".equals(appBuild)) {
            appCode = "NNH";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher,showcategory,showpublisher";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            enableBanner = false;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableSync = false;
            publisherId = 145380;
            appName = "DIGIT READS";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "oneonesixeight" + File.separator;
            appPackage = "com.belroto.oneonesixeight";
            bookDetailUrlPrefix = "http://www.ebook-market.example/index.php?action=BookDetails&book_id=";
            enableLogin = false;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "https://www.facebook.com/digitreadsgroup";
            newsfeedUrl = "https://www.facebook.com/digitreadsgroup";
        } else if ("eink".equals(appBuild)) {
            appCode = "ASK";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "nostore,einkreader";
            storeType = 1;
            layoutMode = 8;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = true;
            enableSync = false;
            publisherId = 0;
            appName = "Reado";
            storeName = "eBookStore";
            mainSectionName = "ReadoExtra";
            mainSectionTitle = "ReadoExtra";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = ActivityCompat21.a.a();
            newsfeedMobileUrl = "http://www.ebook-market.example/newsfeed_mobile.php";
            newsfeedUrl = "http://www.ebook-market.example/newsfeed.php";
            appPackage = "com.belroto.mebeink";
            bookDetailUrlPrefix = "http://www.ebook-market.example/BookDetails_";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
        } else if ("oneeink".equals(appBuild)) {
            appCode = "ONE";
            vendorCode = "ASK";
            brandCode = "ONE";
            storeFeatures = "nostore,einkreader";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = true;
            enableSync = false;
            publisherId = 0;
            appName = "Prime Reader";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = ActivityCompat21.a.a();
            appPackage = "com.belroto.oneeink";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.prime-reader.example";
            newsfeedMobileUrl = "http://prime-reader.example/newsfeed_mobile.php";
            newsfeedUrl = "http://prime-reader.example/newsfeed.php";
            bookDetailUrlPrefix = "http://prime-reader.example/BookDetails_";
        } else if ("vbk".equals(appBuild)) {
            appCode = "VBK";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = true;
            publisherId = 422037;
            appName = "TEXTHAUS";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "vibulkij" + File.separator;
            appPackage = "com.belroto.vibulkij";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "https://www.facebook.com/texthaus.fans";
            newsfeedUrl = "https://www.facebook.com/texthaus.fans";
            bookDetailUrlPrefix = "http://www.ebook-market.example/index.php?action=BookDetails&book_id=";
        } else if ("set".equals(appBuild)) {
            appCode = "SET";
            vendorCode = "ASK";
            brandCode = "ASK";
            storeFeatures = "publisher";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = false;
            showPromo = false;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 103199;
            appName = "FINANCE READS";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "set" + File.separator;
            appPackage = "com.belroto.set";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "http://www.finance-reads.example";
            newsfeedUrl = "http://www.finance-reads.example";
            bookDetailUrlPrefix = "http://www.ebook-market.example/index.php?action=BookDetails&book_id=";
        } else {
            // Default build
            appCode = "NWE";
            vendorCode = "ASK";
            brandCode = "ASK";
            // With "singletab,magazine", this build gets hasStore true and hasBookstoreFeature
            // false. isPlainBookstore and hasMagazine are both false.
            storeFeatures = "singletab,magazine";
            storeType = 1;
            layoutMode = 0;
            menuMode = 0;
            enableNews = true;
            enableSearch = true;
            showCatalog = true;
            showPromo = true;
            showRating = false;
            enableBuffet = true;
            enableBanner = false;
            enableSync = false;
            publisherId = 0;
            appName = "Sunday Digest";
            storeName = "eBookStore";
            mainSectionName = "Buffet";
            mainSectionTitle = "Buffet Store";
            bookstoreLabel = "ร้านบุฟเฟ่ต์";
            bookstoreTitle = "ร้านบุฟเฟ่ต์";
            storageDir = sdCardDir.getAbsolutePath() + File.separator + "nationweekend" + File.separator;
            appPackage = "com.belroto.nationweekend";
            enableLogin = true;
            serverHost = "www.ebook-market.example";
            webHost = "www.ebook-market.example";
            newsfeedMobileUrl = "http://www.sunday-digest.example/home/";
            newsfeedUrl = "http://www.sunday-digest.example/home/";
            bookDetailUrlPrefix = "http://www.ebook-market.example/index.php?action=BookDetails&book_id=";
        }
        // The "one" and "oneeink" keys both give "SALT_ONE_ASK", and the "eink" key gives
        // "SALT_ASK_ASK".
        encryptionSalt = "SALT_" + appCode + "_" + vendorCode;
        // Provisional paths so the getters return something before initPaths runs. initPaths may
        // replace them with the Context-based locations. With the usual "/data" data directory,
        // the default build gives "/data/data/com.belroto.nationweekend/".
        dataRoot = Environment.getDataDirectory() + "/data/" + appPackage + "/";
        databaseDir = dataRoot + "databases/";
        thumbnailDir = dataRoot + "mybook_thumbnails/";
        // Built only after the branch, so the serverHost and webHost set there decide every page
        // URL. For hosts that carry a path, the page name is appended after that path.
        checkoutUrl = "https://" + serverHost + "/form_checkout_payatall.php";
        payAllBackUrl = "http://" + serverHost + "/form_payatall_url_back.php";
        paypalCheckoutUrl = "http://" + serverHost + "/form_checkout_paypal.php";
        customerInfoUrl = "https://" + serverHost + "/page_show_customer_info_t1c.php";
        deviceListUrl = "https://" + webHost + "/Page.php?action=list_my_device";
        orderHistoryUrl = "https://" + webHost + "/Page.php?action=list_my_order_history";
        checkoutPageUrl = "https://" + webHost + "/Page.php?action=Checkout";
        // Tests the build key, not vendorCode. The stp build shares nip's hosts but still takes
        // the general branch.
        if ("nip".equals(appBuild)) {
            contactUrl = "https://www.reader-point.example/storecore777/form_contact_partner.php";
            contactTabletUrl = "https://www.reader-point.example/storecore777/form_contact_partner.php";
            subscriptionUrl = "https://www.reader-point.example/storecore777/Page.php?action=list_my_subscription_partner&istablet=FALSE&token=";
            subscriptionTabletUrl = "https://www.reader-point.example/storecore777/Page.php?action=list_my_subscription_partner&istablet=TRUE&token=";
            privilegeUrl = "https://www.reader-point.example/storecore777/Page.php?action=list_my_privilege_partner&token=";
        } else {
            // For the default key these become webHost followed by form_contact.php and
            // form_contact_tablet.php. The list pages use action list_my_subscription or
            // list_my_privilege_meb.
            contactUrl = "https://" + webHost + "/form_contact.php";
            contactTabletUrl = "https://" + webHost + "/form_contact_tablet.php";
            subscriptionUrl = "https://" + webHost + "/Page.php?action=list_my_subscription&istablet=FALSE&token=";
            subscriptionTabletUrl = "https://" + webHost + "/Page.php?action=list_my_subscription&istablet=TRUE&token=";
            privilegeUrl = "https://" + webHost + "/Page.php?action=list_my_privilege_meb&token=";
        }
        storeThumbnailDir = storageDir + "store_thumbnails/";
        publisherThumbnailDir = storageDir + "publisher_thumbnail/";
        bannerAdDir = storageDir + "banner_ad/";
        appThemeDir = storageDir + "app_theme/";
        storeAppThemeDir = storageDir + "store_app_theme/";
        // "einkreader" appears only in the eink and oneeink branches, so only those two builds get
        // true.
        isEinkReader = storeFeatures.contains("einkreader");
        hasDetailUrl = !"".equals(bookDetailUrlPrefix);
        // True for every build whose vendorCode is "ASK", whatever its appCode. The default key
        // passes.
        isAskBrand = "ASK".equals(vendorCode);
        // The one, oneeink and onelibrary branches all set vendorCode "ASK", so each of them
        // passes on the first test alone.
        isAskOrOneBrand = "ASK".equals(vendorCode) || "ONE".equals(appCode) || "OLB".equals(appCode);
        // The last test compares the build key, not appCode, ignoring case. The "one" key passes
        // there, while oneeink (appCode "ONE") is not matched by any test. Worked: default "NWE"
        // gives false, and eink with appCode "ASK" gives true.
        hasSearchBrand = "ASK".equalsIgnoreCase(appCode) || "CUB".equalsIgnoreCase(appCode) || "MLB".equalsIgnoreCase(appCode) || "NIP".equalsIgnoreCase(appCode) || "BS7".equalsIgnoreCase(appCode) || "ONE".equalsIgnoreCase(appBuild);
        // Tests appCode only. The cub, one, oneeink and eink builds pass; the default "NWE" does
        // not.
        hasCatalogBrand = "ASK".equalsIgnoreCase(appCode) || "CUB".equalsIgnoreCase(appCode) || "MLB".equalsIgnoreCase(appCode) || "ONE".equalsIgnoreCase(appCode);
        // Passes on vendorCode "NIP" as well as the listed app codes, or when storeFeatures
        // contains the plural "showcategories". The singular "showcategory" used by several
        // publisher builds does not match.
        hasCategoryBrand = "ASK".equalsIgnoreCase(appCode) || "CUB".equalsIgnoreCase(appCode) || "NIP".equalsIgnoreCase(vendorCode) || "MLB".equalsIgnoreCase(appCode) || "ONE".equalsIgnoreCase(appCode) || storeFeatures.contains("showcategories");
        // No branch puts "library" in storeFeatures (the onelibrary name is only the build key),
        // so this is true for every build.
        hasNoLibrary = !storeFeatures.contains("library");
        // Tests build keys. The sic and ned keys have no branch in the chain above.
        isSpecialStore = "vbk".equals(appBuild) || "sic".equals(appBuild) || "ned".equals(appBuild) || "bkh".equals(appBuild) || "puc".equals(appBuild);
        // "multicatbuffetstore" does not contain "bookstore", so only an explicit bookstore entry
        // counts. The one build passes. cub has bookstore, but its appCode "CUB" fails the first
        // part.
        hasOneBookstore = ("ASK".equalsIgnoreCase(appCode) || "ONE".equalsIgnoreCase(appCode)) && storeFeatures.contains("bookstore");
        // Worked: eink (ASK, "nostore,einkreader") and one (ONE, "bookstore,multicatbuffetstore")
        // give true. The default "NWE" fails the appCode test.
        isPlainBookstore = ("ASK".equals(appCode) || "ONE".equals(appCode)) && !storeFeatures.contains("magazine") && !storeFeatures.contains("publisher") && !storeFeatures.contains("singletab");
        hasBookstoreFeature = storeFeatures.contains("bookstore");
        // Substring test for "nostore". It is false for the onelibrary, amc, eink and oneeink
        // builds.
        hasStore = !storeFeatures.contains("nostore");
        // Either buffet entry counts. The cub, one, onelibrary, nip and amc builds list
        // multicatbuffetstore.
        hasMultiCatBuffet = storeFeatures.contains("multicatbuffetstore") || storeFeatures.contains("singlecatbuffetstore");
        // True only when storeFeatures holds neither "magazine" nor "library". The default build
        // lists magazine and gets false; every other build gets true.
        hasMagazine = !storeFeatures.contains("magazine") && !storeFeatures.contains("library");
        // Tests the build key, so only the one branch can pass, and its feature list has no
        // einkreader entry.
        isOneLegacy = "one".equals(appBuild) && !isEinkReader;
        // Unlike isAskOrOneBrand it does not test "OLB". That build still passes here through
        // vendorCode "ASK".
        isAskOrOneCode = "ASK".equals(vendorCode) || "ONE".equals(appCode);
        // Tests appCode, so stp with vendorCode "NIP" fails. The eink build has appCode "ASK" but
        // is excluded by its einkreader feature.
        isCubNipAsk = ("CUB".equals(appCode) || "NIP".equals(appCode) || "ASK".equals(appCode)) && !isEinkReader;
        // Tests appCode only. The default build, with vendorCode "ASK" but appCode "NWE", is true
        // in isAskOrOneCode and false here.
        isAskOrOne = "ASK".equals(appCode) || "ONE".equals(appCode);
        // Always the negation of isEinkReader, since both test the same substring.
        hasNoEink = !storeFeatures.contains("einkreader");
        isFlagOff = false;
        // False on old devices and in the two e-ink builds; true for every other build on API
        // level 8 or above.
        isLegacyReader = !isOldSdk && !storeFeatures.contains("einkreader");
        // Copies isEinkReader, so the two always agree.
        isEinkMode = isEinkReader;
        if (!hasMultiCatBuffet) storeFeatures.contains("library");
        isFlagOn = true;
        if (!"one".equals(appBuild)) {
            if (!"cub".equals(appBuild)) {
                "bs7".equals(appBuild);
            }
        }
    }
}
