/*
 * Process-wide static state and helper routines that the app's screens share: session caches (user
 * profile, book maps, shelf and library bundles, cart, follow filters and a one-hour JSON cache),
 * plus utilities for bitmaps, MD5, dates, files, screen metrics and colours. loadUserProfile opens
 * the database through initDatabase and fills userProfile from the users table, and getDeviceUuid
 * reads and writes the keychain table through the same dbHelper, so the database must be opened
 * before either runs. File renames and deletes can be queued onto the main Handler, which performs
 * one per posted message. resetSession and clearCartAndBooks drop the caches so that the lazy
 * getters rebuild them on their next call.
 */
package com.belroto.meb;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat21;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.twmacinta.util.MD5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Book2;
import unnamed.CategoryItem;
import unnamed.Crypto;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import unnamed.FileEntry;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import unnamed.FollowItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.ItemCache;
import unnamed.ItemStateCache;
import unnamed.PageStruct;
import unnamed.ShoppingCart;
import unnamed.StoreBundle;
import unnamed.Theme;
import unnamed.UserAccount;
import unnamed.UserDatabaseHelper;

/**
 * Every field and method is static, so state lives for the whole process rather than with the
 * Application instance; each caller sees and changes the same values.
 */
public class GlobalVariables extends Application {
    /**
     * Set by setAppContext; until it is set, initFromAppContext returns false and
     * ensureInitialized cannot open the database.
     */
    private static Context appContext = null;
    /**
     * The Handler to which queueRename and queueDelete post their runnables; getMainHandler
     * creates a new one if this is ever null.
     */
    private static Handler mainHandler = new Handler();
    /**
     * FIFO of pending renames; null when idle, and reset to null by the draining task once it is
     * empty.
     */
    protected static ArrayList<FileEntry> pendingRenames = null;
    protected static ArrayList<File> pendingDeletes = null;
    /**
     * Non-null while a drain runnable is posted, so that a second queueRename call only appends to
     * the list instead of starting a second chain.
     */
    protected static Runnable renameTask = null;
    protected static Runnable deleteTask = null;
    /**
     * Cached tablet decision from isTablet: -1 means not yet computed, 1 means tablet and 0 means
     * not a tablet; it is worked out once per process.
     */
    private static int tabletModeCache = -1;
    /**
     * Null means the setting has not been read yet; isStoreAsList fills it on first use and
     * setStoreAsList overrides it.
     */
    private static Boolean useStoreAsList = null;
    /**
     * Guards initStoreListOnce so that its load call runs at most once per process.
     */
    private static boolean listLoaded = false;
    public static PageStruct syncState = null;
    public static UserDatabaseHelper dbHelper = null;
    public static boolean isMebUser = false;
    /**
     * Counter bumped by incrementUpdateCount, which wraps it back to 0 instead of overflowing.
     */
    private static int updateCount = 0;
    private static int viewMode = 0;
    private static int languageMode = 0;
    public static UserAccount userProfile = null;
    private static ShoppingCart myCart = null;
    public static ItemCache bookCollection = null;
    /**
     * Books keyed by id; this map is the source for getPopularityOrderIds,
     * getAlphabeticalOrderIds, isInShelfSample and isBookDownloading.
     */
    public static HashMap<Integer, Book2> bookMap = null;
    public static ItemStateCache filterIndex = null;
    /**
     * Book id to a flag: false after addMyBookId (read as pending by isBookPending), true when the
     * book is confirmed (read by isBookConfirmed); a missing key means the book is not in my
     * books.
     */
    public static HashMap<Integer, Boolean> myBookIdMap = null;
    public static int displayCount = 0;
    public static String defaultShelfName = "My Shelf";
    public static boolean isDownloading = false;
    public static boolean showAsListDefault = true;
    public static boolean isAutoSync = true;
    public static boolean isDebugMode = false;
    public static String themeColor = "#b9d849";
    public static UUID deviceUuid = null;
    public static MainTabViewActivity mainTabActivity;

    /**
     * Reads the stored setting only on the first call and returns the cached Boolean afterwards,
     * so later changes to the store go unseen unless setStoreAsList is called.
     */
    public static boolean isStoreAsList() {
        if (useStoreAsList == null) {
            useStoreAsList = ActivityCompat21.a.e("3.01_usestoreaslist");
        }
        return useStoreAsList;
    }

    /**
     * Triggers the list load only when the store is not shown as a list, and only the first time;
     * later calls return at once because listLoaded stays true.
     */
    public static void initStoreListOnce() {
        if (!isStoreAsList()) {
            if (!listLoaded) {
                listLoaded = true;
                ActivityCompat21.a.c();
            }
        }
    }

    public static boolean isListLoaded() {
        return listLoaded;
    }

    /**
     * True only when the multi-category buffet feature is on and shelfBooks holds a non-expired
     * bundle under currentBook's bundleType; a null currentBook, which resetSession leaves behind,
     * or a null or empty map gives false.
     */
    public static boolean isCurrentBookAvailable() {
        if (!AppConfig.hasMultiCatBuffet) {
            return false;
        }
        if (currentBook == null || shelfBooks == null || shelfBooks.isEmpty() || !shelfBooks.containsKey(currentBook.bundleType)) {
            return false;
        }
        StoreBundle book = shelfBooks.get(currentBook.bundleType);
        return book != null && !book.isExpired();
    }


    /**
     * Starts as an empty list; clearShelfSampleIds empties it rather than dropping it.
     */
    private static ArrayList<Integer> shelfSampleIds = new ArrayList<>();
    private static ArrayList<Integer> dummyBorrowIds = new ArrayList<>();
    /**
     * Both ordering lists are built lazily from bookMap and cached; resetSession sets them to null
     * so that the next getter call rebuilds them from the current bookMap.
     */
    private static ArrayList<Integer> popularityOrderIds = null;
    private static ArrayList<Integer> alphabeticalOrderIds = null;
    private static CategoryItem selectedCategory = null;
    private static JSONObject cachedJson = null;
    /**
     * Milliseconds at which cachedJson was stored; 0 after clearCachedJson.
     */
    private static long cacheTimestamp = 0;
    public static int lastOpenedId = -1;
    public static int visibleShelfCount = 3;
    /**
     * Starts as a sample bundle; resetSession sets it to null.
     */
    public static StoreBundle currentBook = StoreBundle.createSample();
    public static TreeMap<Integer, StoreBundle> shelfBooks;
    public static TreeMap<Integer, Theme> bookDetailMap = new TreeMap<>();
    public static Theme bookDetail = null;
    public static TreeMap<Integer, StoreBundle> libraryBooks;
    public static int activeDownloads = 0;
    public static boolean isSyncing = false;

    /**
     * Whole hours since the cache was stored, truncated: stored 59 minutes ago gives 0 and the
     * JSON is kept, stored 61 minutes ago gives 1 and it is dropped. The timestamp is not reset on
     * expiry, so getCachedJson keeps returning null until setCachedJson stores new data.
     */
    public static JSONObject getCachedJson() {
        long now = new Date().getTime();
        long diffHours = (now - cacheTimestamp) / (1000 * 60 * 60);
        if (diffHours > 0) {
            cachedJson = null;
        }
        return cachedJson;
    }

    public static void clearCachedJson() {
        cachedJson = null;
        cacheTimestamp = 0;
    }

    public static void clearBookMap() {
        if (bookMap != null) {
            bookMap.clear();
            bookMap = null;
        }
    }

    /**
     * Drops bookMap and shelfBooks entirely but keeps the cart object, only emptying it, so
     * references that callers already hold from getMyCart stay valid.
     */
    public static void clearCartAndBooks() {
        clearBookMap();
        if (shelfBooks != null) {
            shelfBooks.clear();
            shelfBooks = null;
        }
        if (myCart != null) {
            myCart.clearCart();
        }
        activeDownloads = 0;
    }

    /**
     * Clears the per-user lookups so that the lazy getters rebuild them. bookMap, shelfBooks and
     * the cart are left alone (clearCartAndBooks handles those), and libraryBooks is dropped only
     * when the multi-category buffet feature is on.
     */
    public static void resetSession() {
        selectedCategory = null;
        clearCachedJson();
        if (filterIndex != null) {
            filterIndex.clearAll();
            filterIndex = null;
        }
        if (myBookIdMap != null) {
            myBookIdMap.clear();
            myBookIdMap = null;
        }
        if (bookCollection != null) {
            bookCollection.items.clear();
            bookCollection = null;
        }
        if (AppConfig.hasMultiCatBuffet && libraryBooks != null) {
            libraryBooks.clear();
            libraryBooks = null;
        }
        // With currentBook null, isCurrentBookAvailable returns false until a bundle is assigned
        // again.
        currentBook = null;
        if (popularityOrderIds != null) {
            popularityOrderIds.clear();
            popularityOrderIds = null;
        }
        if (alphabeticalOrderIds != null) {
            alphabeticalOrderIds.clear();
            alphabeticalOrderIds = null;
        }
    }

    /**
     * Lazily creates an empty cart, so this never returns null.
     */
    public static ShoppingCart getMyCart() {
        if (myCart == null) {
            myCart = new ShoppingCart();
        }
        return myCart;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives 480 / 160 * 10 = 30
     * px.
     */
    public static float dpToPx(float dp, Context context) {
        return (float) context.getResources().getDisplayMetrics().densityDpi / 160.0F * dp;
    }

    /**
     * Size in pixels of the shorter side of the default display, whatever the current orientation.
     */
    public static float getMinScreenPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Free bytes on the data partition as block size times available blocks, for example 4096 ×
     * 1000 = 4,096,000; both values are widened to long before the multiply.
     */
    public static long getFreeStorageBytes() {
        StatFs mStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long dBlockSize = (long) mStatFs.getBlockSize();
        long dAvailBlocks = (long) mStatFs.getAvailableBlocks();
        return dBlockSize * dAvailBlocks;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmapWithMode(path, reqWidth, reqHeight, false);
    }

    /**
     * Decodes in two passes: first only the bounds to choose a power-of-scale sample size, then
     * the pixels. preferWidth chooses the larger ratio, which gives a smaller bitmap; otherwise
     * the smaller ratio is used. The result is never null.
     */
    public static Bitmap decodeSampledBitmapWithMode(String path, int reqWidth, int reqHeight, boolean preferWidth) {
        StringBuilder logText = new StringBuilder();
        logText.append("decodeSampledBitmapFromResource ");
        logText.append(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so the full
        // image is not loaded just to measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;

        // limit the requested area to 1440 x 1440 pixels
        int maxHeight;
        int maxWidth;
        // The requested area is capped at 1440 × 1440 = 2,073,600 pixels while the aspect ratio is
        // kept: a 2000 × 2000 request has 4,000,000 pixels, scale = sqrt(2,073,600 / 4,000,000) =
        // 0.72, so the limits become 1440 × 1440.
        if (reqHeight * reqWidth > Math.pow(1440.0D, 2.0D)) {
            Log.d("", "over size pixel " + reqHeight * reqWidth);
            double scale = Math.sqrt(Math.pow(1440.0D, 2.0D) / ((double) reqHeight * reqWidth));
            maxHeight = (int) (reqHeight * scale);
            maxWidth = (int) (scale * reqWidth);
        } else {
            maxHeight = reqHeight;
            maxWidth = reqWidth;
        }

        int sampleSize = 1;
        if (outHeight > maxHeight || outWidth > maxWidth) {
            logText = new StringBuilder();
            logText.append("     calculateInSampleSize height");
            logText.append(outHeight);
            logText.append("/");
            logText.append(maxHeight);
            logText.append(", width");
            logText.append(outWidth);
            logText.append("/");
            logText.append(maxWidth);
            // Ratios are rounded, not floored: a 3000-high by 2000-wide source against 1000 × 1000
            // limits gives heightRatio 3 and widthRatio 2, so the default picks 2 and preferWidth
            // picks 3. A source up to 1.49 times over its limit rounds to 1 and is not subsampled.
            int heightRatio = Math.round((float) outHeight / (float) maxHeight);
            int widthRatio = Math.round((float) outWidth / (float) maxWidth);
            sampleSize = widthRatio;
            if (preferWidth) {
                if (heightRatio > widthRatio) {
                    sampleSize = heightRatio;
                }
            } else {
                if (heightRatio < widthRatio) {
                    sampleSize = heightRatio;
                }
            }
        }

        options.inSampleSize = sampleSize;
        logText = new StringBuilder();
        logText.append("          inSampleSize: ");
        logText.append(options.inSampleSize);
        logText.append(" reqWidth");
        logText.append(reqWidth);
        logText.append(" reqHeight");
        logText.append(reqHeight);
        // Must be reset before the second decode, or decodeFile would again return no pixels.
        options.inJustDecodeBounds = false;
        File file = new File(path);
        Bitmap bitmap;
        // A missing file or a failed decode yields a 1 × 1 ALPHA_8 placeholder, so callers never
        // receive null.
        if (!file.exists()) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        } else {
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            } else {
                // keep the bitmap within the maximum texture size
                int[] maxSize = new int[1];
                // Queries the GL maximum texture size; if the query leaves maxSize at its initial
                // 0, the guard below skips all scaling.
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                if (bitmapHeight > 0 && bitmapWidth > 0 && maxSize[0] > 0) {
                    // Shrinks to fit the texture limit while keeping the aspect ratio, width first
                    // and then height: a 4096 × 2048 bitmap with a 2048 limit becomes 2048 × 1024.
                    // Integer division drops fractions. createScaledBitmap runs whenever all sizes
                    // are positive, even when neither side changed.
                    if (bitmapWidth > maxSize[0]) {
                        bitmapHeight = bitmapHeight * maxSize[0] / bitmapWidth;
                        bitmapWidth = maxSize[0];
                    }
                    if (bitmapHeight > maxSize[0]) {
                        bitmapWidth = bitmapWidth * maxSize[0] / bitmapHeight;
                        bitmapHeight = maxSize[0];
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns the MD5 of the text's bytes in the platform default charset as 32 lowercase hex
     * digits. The MD5 class is used only when MessageDigest has no MD5 implementation.
     */
    public static final String md5Hex(String text) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            int length = bytes.length;

            for (int index = 0; index < length; ++index) {
                // Masking with 255 turns the signed byte into 0..255, and the loop pads to two
                // digits: byte -1 gives "ff", byte 10 gives "a", which becomes "0a".
                String hex = Integer.toHexString(bytes[index] & 255);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            hash = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = null;
        }

        if (hash == null) {
            MD5 md5 = new MD5();

            try {
                md5.a(text, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            hash = md5.b();
        }

        return hash;
    }

    /**
     * A null date gives an empty string; other dates use the default locale and time zone.
     */
    public static String formatDate(Date date) {
        String text;
        if (date == null) {
            text = "";
        } else {
            text = (new SimpleDateFormat("yyyy-MM-dd")).format(date);
        }

        return text;
    }

    public static String formatDateInLocale(Date date, Locale locale) {
        String text;
        if (date == null) {
            text = "";
        } else {
            text = (new SimpleDateFormat("yyyy-MM-dd", locale)).format(date);
        }

        return text;
    }

    /**
     * Lists only the plain files directly inside dir, keyed by absolute path; mode "all" disables
     * the name filter.
     */
    public static SortedMap<String, File> listAllFiles(File dir) {
        return listFilesFiltered(dir, "", "all", false, false);
    }

    public static SortedMap<String, File> listFilesMatching(File dir, String filter, String mode) {
        return listFilesFiltered(dir, filter, mode, false, false);
    }

    /**
     * Returns files keyed by absolute path, so the TreeMap iterates in path order; a dir that is
     * not a directory, or unreadable, yields an empty map. Directories are included only with
     * includeDirs, and recursion adds the entries of every subdirectory.
     */
    public static SortedMap<String, File> listFilesFiltered(File dir, String filter, String mode, boolean includeDirs, boolean recursive) {
        long startTime = System.currentTimeMillis();
        TreeMap<String, File> result = new TreeMap<>();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    File file = files[index];
                    // Modes are tested with the keyword's contains(mode), so an empty mode counts
                    // as "all"; a null or empty filter also means no filtering. Name matching
                    // lowercases both sides, so ".PDF" and ".pdf" are equal.
                    if (filter != null && !"".equals(filter) && !"all".contains(mode)) {
                        if ("contain".contains(mode) && file.getName().toLowerCase().contains(filter.toLowerCase())) {
                            if (!file.isDirectory() || includeDirs) {
                                result.put(file.getAbsolutePath(), file);
                            }
                        } else if ("start".contains(mode) && file.getName().toLowerCase().startsWith(filter.toLowerCase())) {
                            if (!file.isDirectory() || includeDirs) {
                                result.put(file.getAbsolutePath(), file);
                            }
                        } else if ("end".contains(mode) && file.getName().toLowerCase().endsWith(filter.toLowerCase())) {
                            if (!file.isDirectory() || includeDirs) {
                                result.put(file.getAbsolutePath(), file);
                            }
                        } else if ("equal".contains(mode) && file.getName().toLowerCase().equals(filter.toLowerCase()) && (!file.isDirectory() || includeDirs)) {
                            result.put(file.getAbsolutePath(), file);
                        }
                    } else if (!file.isDirectory() || includeDirs) {
                        result.put(file.getAbsolutePath(), file);
                    }

                    // Recursion happens whether or not the directory itself matched the filter, so
                    // matching files in a non-matching folder are still found.
                    if (recursive && file.isDirectory()) {
                        result.putAll(listFilesFiltered(file, filter, mode, includeDirs, true));
                    }
                }

                StringBuilder logText = new StringBuilder();
                logText.append("getListFiles time ");
                logText.append(System.currentTimeMillis() - startTime);
            }
        }

        return result;
    }

    /**
     * Configures the process-wide ImageLoader singleton with three worker threads, hashCode-based
     * cache file names and an unlimited disk cache under AppConfig.bannerAdDir, then returns that
     * same singleton.
     */
    public static ImageLoader createImageLoader(Context context) {
        ImageLoaderConfiguration.Builder imageBuilder = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3);
        ImageLoaderConfiguration.Builder configBuilder = imageBuilder.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());

        UnlimitedDiskCache diskCache = new UnlimitedDiskCache(new File(AppConfig.bannerAdDir));
        configBuilder.diskCache(diskCache);
        configBuilder = configBuilder.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
        configBuilder.writeDebugLogs();
        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader instance = ImageLoader.getInstance();
        instance.init(config);
        return instance;
    }

    public static void setViewMode(int mode) {
        viewMode = mode;
    }

    /**
     * Does nothing for a null colour or below API 11, where getActionBar is not available; the
     * colour string goes through parseHexColor.
     */
    public static void setActionBarColor(Activity activity, String color) {
        if (color != null && Build.VERSION.SDK_INT >= 11) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(parseHexColor(color)));
            }
        }

    }

    /**
     * Normalises loose hex input before Color.parseColor: "abc" becomes "#abc", then "#aabbcc";
     * "#12345" is padded to "#123450"; "#1234567" is cut to "#123456" and longer strings to nine
     * characters. A null colour throws at startsWith, and non-hex digits make Color.parseColor
     * throw IllegalArgumentException.
     */
    public static int parseHexColor(String color) {
        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        if (color.length() != 9 && color.length() != 7 && color.length() != 4) {
            if (color.length() > 9) {
                color = color.substring(0, 9);
            } else if (color.length() > 7 && color.length() < 9) {
                color = color.substring(0, 7);
            } else if (color.length() < 7) {
                color = (color + "000000").substring(0, 7);
            }
        }

        if (color.length() == 4) {
            color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
        }

        return Color.parseColor(color);
    }

    /**
     * Shows a fixed alert text through the activity's showAlertMessage, passing 1 as the second
     * argument.
     */
    public static void showFileMissingAlert(ASKActivity activity) {
        activity.showAlertMessage("\u0e25\u0e1a\u0e44\u0e1f\u0e25\u0e4c\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08,\n\n\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e23\u0e30\u0e2b\u0e27\u0e48\u0e32\u0e07\u0e25\u0e1a\u0e44\u0e1f\u0e25\u0e4c \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07", 1);
    }

    public static void setSelectedCategory(CategoryItem category) {
        selectedCategory = category;
    }

    /**
     * Creates the follow index on first use and files the item by its type: "category",
     * "publisher" or "author". A null item changes nothing, while an item of any other type only
     * moves lastUpdated on.
     */
    public static void addFilter(FollowItem item) {
        if (filterIndex == null) {
            filterIndex = new ItemStateCache();
        }

        ItemStateCache cache = filterIndex;
        if (item != null) {
            if ("category".equals(item.type)) {
                cache.shelfItems.put(item.key, item);
            } else if ("publisher".equals(item.type)) {
                cache.storeItems.put(item.key, item);
            } else if ("author".equals(item.type)) {
                cache.issueItems.put(item.key, item);
            }
            cache.lastUpdated = new Date().getTime();
        }
    }

    /**
     * Keeps whichever cart changed last. When both carts have a lastUpdate, the current cart
     * survives only if it is strictly newer, so a tie goes to the incoming cart. When only the
     * current cart has one, it wins. With no current cart, the incoming cart is taken as it is.
     */
    public static void setMyCart(ShoppingCart cart) {
        if (myCart != null) {
            ShoppingCart current = myCart;
            if (current == null && cart == null) {
                cart = new ShoppingCart();
            } else if (current.lastUpdate != null && cart.lastUpdate != null) {
                if (current.lastUpdate.after(cart.lastUpdate)) {
                    cart = current;
                }
            } else if (current.lastUpdate != null) {
                cart = current;
            }
        }

        myCart = cart;
        StringBuilder logText = new StringBuilder();
        logText.append("setMyCart myCart ");
        logText.append(myCart.items.size());
    }

    /**
     * Sorts oldest first by lastModified and queues all but the newest keepCount files for
     * deletion, for example 10 files with keepCount 3 queue the 7 oldest. A keepCount at or above
     * the file count queues nothing. Deletion happens later, on the main Handler.
     */
    public static void deleteOldFiles(File dir, int keepCount) {
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public final int compare(File first, File second) {
                return Long.valueOf(first.lastModified()).compareTo(second.lastModified());
            }
        });

        for (int index = 0; index < files.length - keepCount; ++index) {
            StringBuilder logText = new StringBuilder();
            logText.append("deleteOldFile ");
            logText.append(files[index].getName());
            logText.append(" : ");
            logText.append(files[index].lastModified());
            queueDelete(files[index]);
        }

    }

    /**
     * Each rename is deferred to its own main-thread message, in FIFO order. renameFile keeps the
     * file in its parent directory, so newName must be a bare file name.
     */
    public static void queueRename(File file, String newName) {
        if (pendingRenames == null) {
            pendingRenames = new ArrayList<>();
        }

        pendingRenames.add(new FileEntry(file, newName));
        if (renameTask == null) {
            renameTask = new Runnable() {
                @Override
                public final void run() {
                    // Performs one rename per run and re-posts itself until the list is empty; it
                    // then clears both the list and the task so that the next queueRename starts a
                    // fresh chain.
                    if (pendingRenames != null && !pendingRenames.isEmpty()) {
                        renameFile(pendingRenames.get(0).file, pendingRenames.get(0).name);
                        pendingRenames.remove(0);
                        getMainHandler().post(this);
                    } else {
                        pendingRenames = null;
                        renameTask = null;
                    }

                }
            };
            getMainHandler().post(renameTask);
        }

    }

    /**
     * Overwrites the file with the text. An IOException is swallowed apart from a console print,
     * so callers cannot tell that the write failed.
     */
    public static void writeStringToFile(StringBuilder content, String path) {
        StringBuilder logText = new StringBuilder();
        logText.append("try to write file into ");
        logText.append(path);

        try {
            String text = content.toString();
            // FileWriter truncates any existing file and uses the platform default charset; the
            // finally block closes the writer even if write throws.
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            try {
                writer.write(text);
                writer.flush();
            } finally {
                writer.close();
            }
            logText = new StringBuilder();
            logText.append("write file ");
            logText.append(path);
            logText.append(" success.");
        } catch (IOException e) {
            System.out.println("Exception ");
        }

    }

    /**
     * Restarts the one-hour lifetime checked by getCachedJson.
     */
    public static void setCachedJson(JSONObject json) {
        cachedJson = json;
        cacheTimestamp = (new Date()).getTime();
    }

    public static void setStoreAsList(boolean storeAsList) {
        useStoreAsList = storeAsList;
    }

    /**
     * A missing source counts as success only if the target already exists, which treats the move
     * as already done. Identical absolute paths return true without touching the disk. Otherwise
     * any existing target is removed first so that renameTo can take its place.
     */
    public static boolean renameFileTo(File source, File target) {
        boolean success = false;

        if (!source.exists()) {
            success = target.exists();

        } else {

            if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
                success = true;
            } else {

                // delete an existing target first
                if (target.exists()) {
                    deleteFileSafely(target);
                }

                success = source.renameTo(target);
                Log.e("SecureAction", source + " renameFileTo " + target + " success: " + success + " target exists " + source.exists());

                // A source that is still present after a successful renameTo is deleted. A failed
                // rename keeps the source and returns false.
                if (success && source.exists()) {
                    boolean deleted_source = deleteFileSafely(source);
                    if (!deleted_source) {
                        Log.e("SecureAction", "renameFileTo **** " + source + " cannot delete after renameTo");
                    }
                }
            }

        }

        return success;

    }

    /**
     * The third parameter is ignored; this deletes every file in dir ending with the extension,
     * without entering subdirectories.
     */
    public static boolean deleteFilesByExtension(File dir, String extension, boolean unusedFlag) {
        return deleteFilesInDirectory(dir, "all", "", extension, false);
    }

    public static boolean deleteFilesByExtensionRecursive(File dir, String extension) {
        return deleteFilesInDirectory(dir, "all", "", extension, true);
    }

    /**
     * Deletes the files in dir whose path ends with the extension and whose base name passes the
     * filter; in recursive mode it descends into subdirectories but does not remove them. It
     * returns false once any deletion fails. After that, the allDeleted && short-circuit stops
     * further deletion attempts and later entries stay in place.
     */
    public static boolean deleteFilesInDirectory(File dir, String mode, String filter, String extension, boolean recursive) {
        StringBuilder logText = new StringBuilder();
        logText.append("deleteAllFilesinDirectory ");
        logText.append(dir);
        logText.append(" filter mode ");
        logText.append(mode);
        logText.append(":'");
        logText.append(filter);
        logText.append("' extension:'");
        logText.append(extension);
        logText.append("' recursive:");
        logText.append(recursive);

        boolean allDeleted = true;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return allDeleted;
            }

            String suffix;
            // Normalises the extension: "pdf" and ".pdf" both become ".pdf", and a null or empty
            // extension becomes "", which matches every file.
            if (extension != null && !extension.isEmpty()) {
                suffix = extension;
                if (!extension.startsWith(".")) {
                    suffix = "." + extension;
                }
            } else {
                suffix = "";
            }

            for (int index = 0; index < files.length; ++index) {
                logText = new StringBuilder();
                logText.append("deleteAllFilesinDirectory file :");
                logText.append(files[index].getAbsolutePath());
                if (recursive && files[index].isDirectory()) {
                    // Recursion passes the already-normalised suffix, so a nested call does not
                    // prefix a second dot.
                    if (allDeleted && deleteFilesInDirectory(files[index], mode, filter, suffix, true)) {
                        allDeleted = true;
                    } else {
                        allDeleted = false;
                    }
                } else if ("".equals(suffix) || files[index].getAbsolutePath().toLowerCase().endsWith(suffix.toLowerCase()) || files[index].getAbsolutePath().toLowerCase().endsWith(suffix.toLowerCase() + File.separator)) {
                    logText = new StringBuilder();
                    logText.append("delete file :");
                    logText.append(files[index].getAbsolutePath());

                    String name = files[index].getName();
                    String baseName;
                    // The base name is what the filter is tested against. With no suffix it is the
                    // name up to its last dot, in its own case. With a suffix it is the name minus
                    // the suffix, lowercased: "Cover.JPG" with ".jpg" gives "cover".
                    if ("".equals(suffix)) {
                        int dotIndex = name.lastIndexOf(".");
                        baseName = dotIndex >= 0 ? name.substring(0, dotIndex) : name;
                    } else {
                        baseName = name.substring(0, name.length() - suffix.length()).toLowerCase();
                    }

                    // Uses the same mode keywords as listFilesFiltered. A file whose base name
                    // fails the filter is skipped and does not count as a failure.
                    if (filter != null && !"".equals(filter) && !"all".contains(mode)) {
                        if ("contain".contains(mode) && baseName.contains(filter.toLowerCase())) {
                            if (allDeleted && deleteFileSafely(files[index])) {
                                allDeleted = true;
                            } else {
                                allDeleted = false;
                            }
                        } else if ("start".contains(mode) && baseName.startsWith(filter.toLowerCase())) {
                            if (allDeleted && deleteFileSafely(files[index])) {
                                allDeleted = true;
                            } else {
                                allDeleted = false;
                            }
                        } else if ("end".contains(mode) && baseName.endsWith(filter.toLowerCase())) {
                            if (allDeleted && deleteFileSafely(files[index])) {
                                allDeleted = true;
                            } else {
                                allDeleted = false;
                            }
                        } else if ("equal".contains(mode) && baseName.equals(filter.toLowerCase())) {
                            if (allDeleted && deleteFileSafely(files[index])) {
                                allDeleted = true;
                            } else {
                                allDeleted = false;
                            }
                        }
                    } else if (allDeleted && deleteFileSafely(files[index])) {
                        allDeleted = true;
                    } else {
                        allDeleted = false;
                    }
                } else {
                    logText = new StringBuilder();
                    logText.append("deleteAllFilesinDirectory extension ");
                    logText.append(suffix);
                    logText.append(" ");
                    logText.append(files[index].getAbsolutePath().toLowerCase().endsWith(suffix.toLowerCase()));
                    logText.append(" ");
                    logText.append(files[index].getAbsolutePath().toLowerCase().endsWith(suffix.toLowerCase() + File.separator));
                }
            }
        }

        return allDeleted;
    }

    /**
     * Inverse of dpToPx: 30 px at 480 dpi gives 30 / 3 = 10 dp.
     */
    public static float pxToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / ((float) metrics.densityDpi / 160.0F);
    }

    /**
     * Size in pixels of the longer side of the default display.
     */
    public static float getMaxScreenPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getViewMode() {
        return viewMode;
    }

    /**
     * Twenty-four-hour time in the default locale and time zone; a null date gives an empty
     * string.
     */
    public static String formatDateTime(Date date) {
        String text;
        if (date == null) {
            text = "";
        } else {
            text = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
        }

        return text;
    }

    /**
     * Builds a stable device UUID. It starts from the telephony id, falling back to the Wi-Fi MAC
     * address, and stores that id in the keychain table under "uuid", or reads it back from the
     * keychain when neither source gives one. The final UUID combines the hashCodes of the Android
     * id and the chosen id. dbHelper must already be set.
     */
    public static UUID getDeviceUuid(Context ctx) {
        UUID result = null;

        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // try to get the device id from the phone first
        String tmDevice = telephonyManager.getDeviceId();

        // without a phone device id (or on old SDKs) use the wifi MAC address
        if (tmDevice == null || AppConfig.isOldSdk) {
            // On devices without a phone id, or when AppConfig.isOldSdk is set, the MAC address
            // from the current Wi-Fi connection becomes the candidate id.
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                tmDevice = wm.getConnectionInfo().getMacAddress();
            }

            StringBuilder logText = new StringBuilder();
            logText.append("getMacAddress deviceId = ");
            logText.append(tmDevice);
        }

        if (tmDevice != null) {
            // store the encoded device id in the keychain
            String encoded;
            // The stored value is what ActivityCompat21.a.a returns for md5Hex("mebdeviceid") and
            // the id. If that throws, encoded stays null.
            try {
                encoded = ActivityCompat21.a.a(md5Hex("mebdeviceid"), tmDevice);
            } catch (Exception e) {
                e.printStackTrace();
                encoded = null;
            }

            // The read connection and its cursor are closed before a write connection is opened;
            // the query only decides between UPDATE and INSERT, so there is at most one "uuid"
            // row.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM keychain WHERE name = ?", new String[]{"uuid"});
            if (cursor.moveToFirst()) {
                cursor.close();
                db.close();
                db = dbHelper.getWritableDatabase();
                db.execSQL("UPDATE keychain SET value = \"" + encoded + "\" WHERE name = \"uuid\";");
                db.close();
            } else {
                cursor.close();
                db.close();
                db = dbHelper.getWritableDatabase();
                db.execSQL("INSERT INTO keychain (name,value) VALUES (\"uuid\",\"" + encoded + "\")");
                db.close();
            }
        } else {
            // restore the device id from the keychain
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only reached when no hardware id was found; the stored value is turned back into the
            // id with the same md5Hex("mebdeviceid") key. A failure leaves tmDevice null, which
            // the next step handles.
            Cursor cursor = db.rawQuery("SELECT * FROM keychain WHERE name = ?", new String[]{"uuid"});
            if (cursor.moveToFirst()) {
                String encoded = cursor.getString(cursor.getColumnIndex("value"));
                if (encoded != null && encoded.length() > 0) {
                    try {
                        tmDevice = ActivityCompat21.a.b(md5Hex("mebdeviceid"), encoded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
            db.close();
        }

        // from API 20 on, or without any id, the android id is used
        if (tmDevice == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // From API level 20 (KITKAT_WATCH) upward this branch always runs, so the hardware or
            // keychain id is only stored and both UUID halves come from the Android id alone. For
            // example, an Android id X gives the second half from ("X" + "meb").hashCode().
            tmDevice = android_id + "meb";
            StringBuilder logText = new StringBuilder();
            logText.append("ANDROID_ID deviceId = ");
            logText.append(tmDevice);
        }

        assert tmDevice != null;

        if (android_id != null || tmDevice == null) {
            // String.hashCode is defined by the language, so the same two strings give the same
            // UUID on every run and install, as long as the Android id itself does not change.
            result = new UUID(android_id.hashCode(), tmDevice.hashCode());

            StringBuilder logText = new StringBuilder();
            logText.append("deviceUuid = ");
            logText.append(result);
        }

        return result;
    }

    /**
     * Stores the mode and passes 0 to ActivityCompat21.a.a for mode 0 and 1 for any other value;
     * getEffectiveLanguageMode may still override the stored mode.
     */
    public static void setLanguageMode(int mode) {
        languageMode = mode;
        if (mode == 0) {
            ActivityCompat21.a.a(0);
        } else {
            ActivityCompat21.a.a(1);
        }

    }

    /**
     * Removes the item from the map chosen by its type if the key is present. lastUpdated moves on
     * whenever filterIndex exists and the item is non-null, even if nothing was removed.
     */
    public static void removeFilter(FollowItem item) {
        if (filterIndex != null) {
            ItemStateCache cache = filterIndex;
            if (item != null) {
                if ("category".equals(item.type) && cache.shelfItems.containsKey(item.key)) {
                    cache.shelfItems.remove(item.key);
                } else if ("publisher".equals(item.type) && cache.storeItems.containsKey(item.key)) {
                    cache.storeItems.remove(item.key);
                } else if ("author".equals(item.type) && cache.issueItems.containsKey(item.key)) {
                    cache.issueItems.remove(item.key);
                }
                cache.lastUpdated = new Date().getTime();
            }
        }

    }

    public static void renameFile(File file, String newName) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        StringBuilder logText = new StringBuilder();
        logText.append("renameFile ");
        logText.append(file.getName());
        logText.append(" to ");
        logText.append(newName);
        // Only the last segment of the absolute path is swapped for the new name.
        String newPath = new File(file.getAbsoluteFile().getParentFile(), newName).getAbsolutePath();
        // The boolean from renameTo is dropped, so a failed rename leaves the file under its old
        // name and reports nothing to the caller.
        file.renameTo(new File(newPath));
    }

    /**
     * Deletes depth-first: files and subdirectories go first, then dir itself, each through
     * deleteFileSafely. A missing dir counts as deleted and returns true. After the first failure,
     * later siblings are not attempted and the result is false.
     */
    public static boolean deleteDirectoryRecursive(File dir) {
        boolean result = true;
        boolean childrenDeleted;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return result;
            }

            childrenDeleted = true;

            for (int index = 0; index < files.length; ++index) {
                if (files[index].isDirectory()) {
                    if (childrenDeleted && deleteDirectoryRecursive(files[index])) {
                        childrenDeleted = true;
                    } else {
                        childrenDeleted = false;
                    }
                } else if (childrenDeleted && deleteFileSafely(files[index])) {
                    childrenDeleted = true;
                } else {
                    childrenDeleted = false;
                }
            }
        } else {
            childrenDeleted = true;
        }

        if (!childrenDeleted || !deleteFileSafely(dir)) {
            result = false;
        }

        return result;
    }

    /**
     * Raw 16-byte MD5 of the text's default-charset bytes; the MD5 class is used only when
     * MessageDigest lacks the algorithm.
     */
    public static final byte[] md5Bytes(String text) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = null;
        }

        if (hash == null) {
            MD5 md5 = new MD5();

            try {
                md5.a(text, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            hash = md5.a();
        }

        return hash;
    }

    /**
     * Shorter side in dp, pixels divided by density: 1080 px at density 3.0 gives 360 dp. isTablet
     * compares this with 600.
     */
    public static float getMinScreenDp(Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    public static float getMaxScreenDp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    /**
     * Vendor codes CUB and BS7 always get mode 1; every other vendor gets the mode last set or
     * loaded.
     */
    public static int getEffectiveLanguageMode() {
        return !"CUB".equals(AppConfig.vendorCode) && !"BS7".equals(AppConfig.vendorCode) ? languageMode : 1;
    }

    /**
     * Runs only while userProfile is null. It creates a fresh profile, reopens the database, and
     * copies the first users row whose enc_token is non-empty into the profile. When a stored
     * token exists it then computes deviceUuid and sets up the auto sign-in token. Exceptions
     * inside the try are printed and swallowed, so a partly filled profile can remain. A second
     * call does nothing until userProfile is set back to null.
     */
    public static void loadUserProfile(Context context) {
        String encrypted_token = null;
        Cursor userCursor = null;
        StringBuilder logText = new StringBuilder();
        logText.append("          loadUserProfile ");
        logText.append(context.getClass());

        if (userProfile == null) {
            userProfile = new UserAccount();
            initDatabase(context);

            try {
                SQLiteDatabase db;
                try {
                    // If the database cannot be opened, the method returns early, leaving an empty
                    // profile; the user-name default and isMebUser at the end are then skipped.
                    db = dbHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    return;
                }

                try {
                    userCursor = db.rawQuery("SELECT * FROM users", null);
                    if (userCursor.moveToFirst()) {
                        logText = new StringBuilder();
                        logText.append("rows = ");
                        logText.append(userCursor.getCount());

                        int rowIndex = 0;
                        String rowToken = null;
                        // Walks rows until one has a non-empty enc_token. If none has,
                        // encrypted_token ends up holding the last row's null or empty token, so
                        // the auto sign-in step below is skipped.
                        while (true) {
                            if (rowIndex >= userCursor.getCount()) {
                                encrypted_token = rowToken;
                                break;
                            }

                            rowToken = userCursor.getString(userCursor.getColumnIndex("enc_token"));
                            if (rowToken != null && rowToken.length() != 0) {
                                String encodedUserId = userCursor.getString(userCursor.getColumnIndex("enc_user_id"));
                                logText = new StringBuilder();
                                logText.append("encoded userIdStr = ");
                                logText.append(encodedUserId);
                                // A row that has a token but no encoded user id has its token
                                // blanked and the scan stops. The cursor is reopened only so that
                                // the finally block has one to close, and encrypted_token stays
                                // null.
                                if (encodedUserId == null) {
                                    String rowUserName = userCursor.getString(userCursor.getColumnIndex("user_name"));
                                    db.close();
                                    userCursor.close();
                                    db = dbHelper.getWritableDatabase();
                                    db.execSQL("UPDATE users SET enc_token = \"\" WHERE user_name = ?;", new Object[]{rowUserName});
                                    db.close();
                                    db = dbHelper.getReadableDatabase();
                                    userCursor = db.rawQuery("SELECT * FROM users", null);
                                    break;
                                }

                                byte[] userIdBytes;
                                // On old SDKs the id is decoded with Crypto, and a failure there
                                // yields an empty user id; otherwise android.util.Base64 with flag
                                // 0 (DEFAULT) is used. The bytes become a String in the default
                                // charset.
                                if (AppConfig.isOldSdk) {
                                    try {
                                        userIdBytes = Crypto.decode(encodedUserId, 0);
                                    } catch (IOException e) {
                                        userIdBytes = new byte[0];
                                        e.printStackTrace();
                                    }
                                } else {
                                    userIdBytes = Base64.decode(encodedUserId, 0);
                                }

                                String decodedUserId = new String(userIdBytes);
                                logText = new StringBuilder();
                                logText.append("decoded userIdStr = ");
                                logText.append(decodedUserId);
                                userProfile.userId = decodedUserId;
                                // Columns are copied into profile fields whose names do not match
                                // them (firstname into coverPath, gender into category, and so
                                // on), so go by the column name when changing any of them.
                                userProfile.setUserName(userCursor.getString(userCursor.getColumnIndex("user_name")));
                                userProfile.coverPath = userCursor.getString(userCursor.getColumnIndex("firstname"));
                                userProfile.description = userCursor.getString(userCursor.getColumnIndex("lastname"));
                                userProfile.displayName = userCursor.getString(userCursor.getColumnIndex("display_name"));
                                userProfile.category = userCursor.getInt(userCursor.getColumnIndex("gender"));
                                userProfile.thumbnail = userCursor.getString(userCursor.getColumnIndex("birthday"));
                                userProfile.rank = userCursor.getInt(userCursor.getColumnIndex("mybooks_version"));
                                userProfile.sku = userCursor.getString(userCursor.getColumnIndex("email"));
                                userProfile.order = userCursor.getInt(userCursor.getColumnIndex("userType"));

                                // only 0 and 1 are valid; anything else falls back to 1
                                int rightHand;
                                // Stored values other than 0 and 1 fall back to 1 before landing
                                // in pageCount: a stored 7 gives 1.
                                if (userCursor.getInt(userCursor.getColumnIndex("useRightHand")) != 0 && userCursor.getInt(userCursor.getColumnIndex("useRightHand")) != 1) {
                                    rightHand = 1;
                                } else {
                                    rightHand = userCursor.getInt(userCursor.getColumnIndex("useRightHand"));
                                }
                                userProfile.pageCount = rightHand;

                                // only 0 and 1 are valid; anything else falls back to 0
                                int doublePage;
                                // Stored values other than 0 and 1 fall back to 0 before landing
                                // in downloadState.
                                if (userCursor.getInt(userCursor.getColumnIndex("doublePageMode")) != 0 && userCursor.getInt(userCursor.getColumnIndex("doublePageMode")) != 1) {
                                    doublePage = 0;
                                } else {
                                    doublePage = userCursor.getInt(userCursor.getColumnIndex("doublePageMode"));
                                }
                                userProfile.downloadState = doublePage;

                                if (userCursor.getInt(userCursor.getColumnIndex("orientLock")) == 0 || userCursor.getInt(userCursor.getColumnIndex("orientLock")) == 1) {
                                    userCursor.getInt(userCursor.getColumnIndex("orientLock"));
                                }

                                int orientation;
                                // Values 0 to 2 are kept and anything else becomes 0; the result
                                // is stored in updateCount.
                                if (userCursor.getInt(userCursor.getColumnIndex("orientation")) >= 0 && userCursor.getInt(userCursor.getColumnIndex("orientation")) <= 2) {
                                    orientation = userCursor.getInt(userCursor.getColumnIndex("orientation"));
                                } else {
                                    orientation = 0;
                                }
                                userProfile.updateCount = orientation;

                                if (userCursor.getInt(userCursor.getColumnIndex("epubAlignment")) >= 0) {
                                    userCursor.getInt(userCursor.getColumnIndex("epubAlignment"));
                                }

                                String colorMode;
                                // Accepted when the text contains "normal", "night" or "sepia"
                                // anywhere, so a value such as "night2" is kept as it is; anything
                                // else becomes "normal".
                                if (userCursor.getString(userCursor.getColumnIndex("colorMode")).contains("normal") || userCursor.getString(userCursor.getColumnIndex("colorMode")).contains("night") || userCursor.getString(userCursor.getColumnIndex("colorMode")).contains("sepia")) {
                                    colorMode = userCursor.getString(userCursor.getColumnIndex("colorMode"));
                                } else {
                                    colorMode = "normal";
                                }
                                userProfile.mode = colorMode;

                                // Only a stored 1 counts as shown; every other value gives 0.
                                userProfile.rateAppTime = userCursor.getInt(userCursor.getColumnIndex("rate_app_shown")) == 1 ? 1 : 0;
                                userProfile.position = userCursor.getInt(userCursor.getColumnIndex("bundleType"));

                                logText = new StringBuilder();
                                logText.append("bundleType: ");
                                logText.append(userProfile.position);

                                int showAsList = userCursor.getInt(userCursor.getColumnIndex("show_as_list"));
                                logText = new StringBuilder();
                                logText.append("loaduserprofile show_as_list: '");
                                logText.append(showAsList);
                                logText.append("'");
                                // show_as_list 1 or 0 sets showPrice directly. Any other stored
                                // value falls back to false for vendor NIP or e-ink readers and to
                                // true for everything else.
                                if (showAsList == 1) {
                                    userProfile.showPrice = true;
                                } else if (showAsList == 0) {
                                    userProfile.showPrice = false;
                                } else if ("NIP".equals(AppConfig.vendorCode) || AppConfig.isEinkReader) {
                                    userProfile.showPrice = false;
                                } else {
                                    userProfile.showPrice = true;
                                }

                                userProfile.bookmarkCount = userCursor.getInt(userCursor.getColumnIndex("mobile_network_ignored")) == 1 ? 1 : 0;
                                userProfile.setNote(userCursor.getString(userCursor.getColumnIndex("device_token")));

                                // With the library feature or the multi-category buffet on, each
                                // time blob is passed through ActivityCompat21.a.b with a key
                                // built from the user name and that column's name. If that throws,
                                // the stored bytes go to applyTimeDiff unchanged.
                                if (AppConfig.storeFeatures.contains("library") || AppConfig.hasMultiCatBuffet) {
                                    userProfile.loadTimeDiffFromDb();
                                    byte[] timestamp = userCursor.getBlob(userCursor.getColumnIndex("time_stamp"));
                                    byte[] timeDiff = userCursor.getBlob(userCursor.getColumnIndex("time_diff"));
                                    if (timestamp != null) {
                                        try {
                                            timestamp = ActivityCompat21.a.b(UserDatabaseHelper.generateAesKey(UserDatabaseHelper.buildSeedBytes(userProfile.getUserName(), "time_stamp")), timestamp);
                                        } catch (Exception e) {
                                            logText = new StringBuilder();
                                            logText.append("error: ");
                                            logText.append(e.toString());
                                            e.printStackTrace();
                                        }
                                    }

                                    try {
                                        if (timeDiff != null) {
                                            timeDiff = ActivityCompat21.a.b(UserDatabaseHelper.generateAesKey(UserDatabaseHelper.buildSeedBytes(userProfile.getUserName(), "time_diff")), timeDiff);
                                        }
                                    } catch (Exception e) {
                                        logText = new StringBuilder();
                                        logText.append("error: ");
                                        logText.append(e.toString());
                                        e.printStackTrace();
                                    }

                                    userProfile.applyTimeDiff(timestamp, timeDiff);
                                }

                                userProfile.purchased = userCursor.getInt(userCursor.getColumnIndex("isFacebookMatched")) == 1;
                                userCursor.getInt(userCursor.getColumnIndex("is_line_match"));
                                userProfile.visible = userCursor.getInt(userCursor.getColumnIndex("allowFacebookShow")) == 1;
                                userProfile.enabled = userCursor.getInt(userCursor.getColumnIndex("isAllowFacebookToPost")) == 1;
                                // The two extra account columns are read only when
                                // AppConfig.appCode is "ONE".
                                if ("ONE".equals(AppConfig.appCode)) {
                                    userProfile.author = userCursor.getString(userCursor.getColumnIndex("the_one_email"));
                                    logText = new StringBuilder();
                                    logText.append("loadUserProfile setTheOneEmail '");
                                    logText.append(userProfile.author);
                                    logText.append("'");
                                    userProfile.url = userCursor.getString(userCursor.getColumnIndex("the_one_customer_mobile_id"));
                                }

                                userProfile.shortName = userCursor.getString(userCursor.getColumnIndex("public_ip_address"));
                                userProfile.longName = userCursor.getString(userCursor.getColumnIndex("public_ip_capture_datetime"));
                                encrypted_token = rowToken;
                                break;
                            }

                            userCursor.moveToNext();
                            ++rowIndex;
                        }
                    }
                } finally {
                    // Closes whichever cursor and connection are current, including the ones
                    // reopened in the missing-user-id branch.
                    if (userCursor != null) {
                        userCursor.close();
                    }

                    db.close();
                }

                // With a stored token, the device UUID is computed first (it needs the database)
                // and the token is turned into the sign-in token by ActivityCompat21.a.d. A null
                // result blanks the stored enc_token so that the same token is not tried again
                // next launch.
                if (encrypted_token != null && encrypted_token.length() > 0) {
                    deviceUuid = getDeviceUuid(context);
                    String token = ActivityCompat21.a.d(encrypted_token);
                    if (token != null) {
                        logText = new StringBuilder();
                        logText.append("token for auto-sign in = ");
                        logText.append(token);
                        userProfile.filePath = token;
                    } else {
                        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
                        writableDb.execSQL("UPDATE users SET enc_token = \"\" WHERE user_name = ?;", new Object[]{userProfile.getUserName()});
                        writableDb.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Guarantees a non-null user name after a normal load, so the startsWith test below
            // cannot throw.
            if (userProfile.getUserName() == null) {
                userProfile.setUserName("");
            }

            // Accounts whose name starts with "mebuser-" are flagged through isMebUser.
            isMebUser = userProfile.getUserName().startsWith("mebuser-");

        }

    }

    /**
     * Queues the file for deletion on the main Handler, one file per message in FIFO order; as
     * with queueRename, only the first call while idle posts the runnable.
     */
    public static void queueDelete(File file) {
        if (pendingDeletes == null) {
            pendingDeletes = new ArrayList<>();
        }

        pendingDeletes.add(file);
        if (deleteTask == null) {
            deleteTask = new Runnable() {
                @Override
                public final void run() {
                    // An empty list ends the chain: the list and the task are both reset, so the
                    // next queueDelete posts a new runnable.
                    if (pendingDeletes.isEmpty()) {
                        pendingDeletes = null;
                    }

                    if (pendingDeletes == null) {
                        deleteTask = null;
                    } else {
                        deleteFileSafely(pendingDeletes.get(0));
                        pendingDeletes.remove(0);
                        getMainHandler().post(this);
                    }

                }
            };
            getMainHandler().post(deleteTask);
        }

    }

    /**
     * True only for a book present in myBookIdMap with the value false, that is, added by
     * addMyBookId but not yet confirmed; a missing map or id gives false.
     */
    public static boolean isBookPending(int bookId) {
        StringBuilder logText = new StringBuilder();
        logText.append("myBookIdMap = ");
        logText.append(myBookIdMap);
        logText.append(" bookId = ");
        logText.append(bookId);
        logText.append(" result = ");
        logText.append(myBookIdMap != null && myBookIdMap.containsKey(bookId) && !myBookIdMap.get(bookId));
        return myBookIdMap != null && myBookIdMap.containsKey(bookId) && !myBookIdMap.get(bookId);
    }

    public static boolean isBookConfirmed(int bookId) {
        return myBookIdMap != null && myBookIdMap.containsKey(bookId) && myBookIdMap.get(bookId);
    }

    /**
     * Makes sure a profile exists, then reads language_mode for the current user name. If no row
     * matches, the previous languageMode is kept. The result is passed on to ActivityCompat21.a.a
     * in the same 0/1 form as setLanguageMode.
     */
    public static void loadLanguageMode() {
        if (userProfile == null) {
            initFromAppContext();
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{userProfile.getUserName()});
                if (cursor.moveToFirst()) {
                    languageMode = cursor.getInt(cursor.getColumnIndex("language_mode"));
                }
                cursor.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            db.close();
        }

        if (languageMode == 0) {
            ActivityCompat21.a.a(0);
        } else {
            ActivityCompat21.a.a(1);
        }
    }

    /**
     * Replaces dbHelper on every call. An IOException from upgradeDatabase becomes an Error, which
     * the catch (Exception) blocks elsewhere in this class do not catch.
     */
    public static void initDatabase(Context context) {
        UserDatabaseHelper helper = new UserDatabaseHelper(context);
        dbHelper = helper;
        try {
            helper.upgradeDatabase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
        helper.openDatabase();
    }

    // renames the file to a unique name before deleting it
    public static boolean deleteFileSafely(File file) {
        // A missing file counts as deleted and returns true. Otherwise the file is first renamed
        // to its path followed by the current millisecond count, and that renamed file is deleted.
        // If the rename fails, the delete targets a path that does not exist, the original stays,
        // and false is returned.
        boolean deleted = true;
        if (file.exists()) {
            File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
            boolean renamed = file.renameTo(renamedFile);
            boolean removed = renamedFile.delete();
            if (!renamed || !removed) {
                deleted = false;
            }
            Log.e("SecureAction", "Deleting " + file + " delete(): " + deleted);
        }

        return deleted;
    }

    /**
     * Uses Double.parseDouble, so "1e3", "NaN", "Infinity", surrounding whitespace and a trailing
     * d or f all count as numeric. A null text throws NullPointerException, which is not caught
     * here.
     */
    public static boolean isNumeric(String text) {
        boolean numeric;
        try {
            Double.parseDouble(text);
            numeric = true;
        } catch (NumberFormatException e) {
            numeric = false;
        }

        return numeric;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        return mainHandler;
    }

    /**
     * Null gives an empty string. Each run of exactly four spaces becomes one, so eight spaces
     * become two. Every U+FEFF byte-order mark is removed, and the text is then trimmed.
     */
    public static String cleanText(String text) {
        if (text == null) {
            return "";
        } else {
            text = text.replace("    ", " ");
            text = text.replace("\ufeff", "");
            return text.trim();
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * True for ids in the shelf sample list, and also for any bookMap entry already marked opened.
     */
    public static boolean isInShelfSample(int id) {
        StringBuilder logText = new StringBuilder();
        logText.append("shelfSampleIDList.size ");
        logText.append(shelfSampleIds.size());
        boolean res = shelfSampleIds != null && shelfSampleIds.contains(id) ? true : false;
        if (!res && bookMap != null && bookMap.containsKey(id) && bookMap.get(id).opened) {
            res = true;
        }
        return res;
    }

    /**
     * The decision is made once and cached. API 11 and 12 count as tablet and earlier levels as
     * not. Newer levels need both a diagonal of at least 6.5 inches and a shorter side of at least
     * 600 dp. For example, 1200 × 1920 px at 240 dpi is 5 × 8 inches with a diagonal of about 9.4
     * inches and 800 dp, so it counts as a tablet.
     */
    public static boolean isTablet(Activity activity) {
        boolean result = false;
        if (tabletModeCache == -1) {
            if (Build.VERSION.SDK_INT >= 11) {
                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 13) {
                    tabletModeCache = 1;
                } else if (activity instanceof Activity) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // screen diagonal in inches
                    float widthInches = (float) metrics.widthPixels / (float) metrics.densityDpi;
                    float heightInches = (float) metrics.heightPixels / (float) metrics.densityDpi;
                    double diagonal = Math.sqrt(heightInches * heightInches + widthInches * widthInches);
                    if (diagonal >= 6.5D && getMinScreenDp(activity) >= 600.0F) {
                        tabletModeCache = 1;
                    } else {
                        tabletModeCache = 0;
                    }
                } else {
                    boolean xlarge = (activity.getResources().getConfiguration().screenLayout & 15) == 4;
                    boolean large = (activity.getResources().getConfiguration().screenLayout & 15) == 3;
                    if (xlarge || large) {
                        tabletModeCache = 1;
                    } else {
                        tabletModeCache = 0;
                    }
                }
            } else {
                tabletModeCache = 0;
            }
        }

        if (tabletModeCache == 1) {
            result = true;
        }

        return result;
    }

    /**
     * A null path or a file that cannot be opened gives null. Every line, including the last, gets
     * the platform line separator appended, so a file without a final newline comes back with one.
     */
    public static StringBuilder readFileToString(String path) {
        StringBuilder content;
        if (path == null) {
            content = null;
        } else {
            String filePath = path;
            if (path.startsWith("file:///")) {
                filePath = path.replace("file:///", "");
            }

            content = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            Scanner scanner;

            try {
                scanner = new Scanner(new FileInputStream(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                StringBuilder logText = new StringBuilder();
                logText.append("readFileToString error: cannot open file ");
                logText.append(path);
                return null;
            }

            try {
                while (scanner.hasNextLine()) {
                    content.append(scanner.nextLine() + lineSeparator);
                }
            } finally {
                scanner.close();
            }
        }

        return content;
    }

    /**
     * Loads the profile from the stored context and returns true; with no context it does nothing
     * and returns false.
     */
    public static boolean initFromAppContext() {
        boolean initialized = false;
        if (appContext != null) {
            loadUserProfile(appContext);
            initialized = true;
        }

        return initialized;
    }

    public static boolean isDummyBorrow(int id) {
        StringBuilder logText = new StringBuilder();
        logText.append("dummyBorrowIDList.size ");
        logText.append(dummyBorrowIds.size());
        return dummyBorrowIds != null && dummyBorrowIds.contains(id);
    }

    /**
     * Null or the text "null" gives null. The format is chosen by the first of the three layouts
     * found anywhere in the text, flag 32 being Pattern.DOTALL. The whole text is parsed from its
     * start, not just the match, so leading characters make parsing fail. A failed parse yields
     * new Date(0), and text with no layout is tried as "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseDate(String text) {
        Date parsedDate;
        if (text != null && !"null".equals(text)) {
            String pattern;
            Matcher matcher;
            SimpleDateFormat format;
            pattern = "yyyy-MM-dd HH:mm:ss";

            matcher = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d", 32).matcher(text);

            // Find the pattern in datetime is "2009-03-19 14:32:56.123"
            if (matcher.find()) {
                text.substring(matcher.start(), matcher.end());
                pattern = "yyyy-MM-dd HH:mm:ss.SSS";
            } else {
                // Find the format like "2009-03-19 14:32:56"
                matcher = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", 32).matcher(text);
                if (matcher.find()) {
                    text.substring(matcher.start(), matcher.end());
                    pattern = "yyyy-MM-dd HH:mm:ss";
                } else {
                    // Find the format like "2009-03-19"
                    matcher = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d", 32).matcher(text);
                    if (matcher.find()) {
                        text.substring(matcher.start(), matcher.end());
                        pattern = "yyyy-MM-dd";
                    }
                }
            }

            // No locale is given, so parsing uses the default locale and time zone;
            // SimpleDateFormat.parse ignores text after the parsed date.
            format = new SimpleDateFormat(pattern);

            try {
                parsedDate = format.parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
                parsedDate = null;
            }

            if (parsedDate == null) {
                parsedDate = new Date(0L);
            }
        } else {
            parsedDate = null;
        }

        return parsedDate;
    }

    /**
     * Only guarantees a non-null profile; unlike loadUserProfile it reads nothing from the
     * database.
     */
    public static void ensureUserProfile() {
        if (userProfile == null) {
            userProfile = new UserAccount();
        }

    }

    public static void addShelfSampleId(int id) {
        if (shelfSampleIds == null) {
            shelfSampleIds = new ArrayList<>();
        }

        shelfSampleIds.add(id);
    }

    /**
     * Ids of 0 or below are ignored. Re-adding an id already in the map sets it back to pending
     * (false).
     */
    public static void addMyBookId(int bookId) {
        if (myBookIdMap == null) {
            myBookIdMap = new HashMap<Integer, Boolean>();
        }
        if (myBookIdMap != null && bookId > 0) {
            myBookIdMap.put(bookId, false);
        }
    }

    public static int getUpdateCount() {
        return updateCount;
    }

    /**
     * Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative value.
     */
    public static void incrementUpdateCount() {
        if (updateCount < Integer.MAX_VALUE) {
            ++updateCount;
        } else {
            updateCount = 0;
        }

    }

    /**
     * Groups bookMap by ranking and counts the books in each group, then lists ranking values, not
     * book ids: larger groups come first, and ties are sorted by search key. For example, keys b
     * and c with ranking 5 and key a with ranking 7 give counts 5→2 and 7→1, so the result is [5,
     * 7]. Each ranking keeps the last key seen for it.
     */
    public static ArrayList<Integer> getPopularityOrderIds() {
        if (popularityOrderIds == null) {
            popularityOrderIds = new ArrayList<>();
            HashMap<Integer, String> keyByRanking = new HashMap<>();
            HashMap<String, Integer> rankingByKey = new HashMap<>();
            HashMap<Integer, Integer> countByRanking = new HashMap<>();
            if (bookMap != null) {
                for (Book2 book : bookMap.values()) {
                    rankingByKey.put(book.getSearchKey(), book.ranking);
                    keyByRanking.put(book.ranking, book.getSearchKey());
                    if (countByRanking.containsKey(book.ranking)) {
                        countByRanking.put(book.ranking, countByRanking.get(book.ranking) + 1);
                        continue;
                    }
                    countByRanking.put(book.ranking, 1);
                }
            }

            ArrayList<Integer> counts = new ArrayList<>();
            for (Integer count : countByRanking.values()) {
                if (!counts.contains(count)) {
                    counts.add(count);
                }
            }

            // Sorting and then reversing gives the distinct group sizes in descending order.
            Collections.sort(counts);
            Collections.reverse(counts);

            for (Integer count : counts) {
                ArrayList<String> keys = new ArrayList<>();
                for (Integer ranking : countByRanking.keySet()) {
                    if (countByRanking.get(ranking).intValue() == count.intValue()) {
                        keys.add(keyByRanking.get(ranking));
                    }
                }

                Collections.sort(keys);
                for (String key : keys) {
                    popularityOrderIds.add(rankingByKey.get(key));
                }
            }
        }

        return popularityOrderIds;
    }

    /**
     * The same grouping as getPopularityOrderIds, but by displayOrder, with ties sorted by
     * publisher name; it returns displayOrder values and caches them until resetSession.
     */
    public static ArrayList<Integer> getAlphabeticalOrderIds() {
        if (alphabeticalOrderIds == null) {
            alphabeticalOrderIds = new ArrayList<>();
            HashMap<Integer, String> publisherByOrder = new HashMap<>();
            HashMap<String, Integer> orderByPublisher = new HashMap<>();
            HashMap<Integer, Integer> countByOrder = new HashMap<>();
            if (bookMap != null) {
                for (Book2 book : bookMap.values()) {
                    orderByPublisher.put(book.getPublisher(), book.displayOrder);
                    publisherByOrder.put(book.displayOrder, book.getPublisher());
                    if (countByOrder.containsKey(book.displayOrder)) {
                        countByOrder.put(book.displayOrder, countByOrder.get(book.displayOrder) + 1);
                        continue;
                    }
                    countByOrder.put(book.displayOrder, 1);
                }
            }

            ArrayList<Integer> counts = new ArrayList<>();
            for (Integer count : countByOrder.values()) {
                if (!counts.contains(count)) {
                    counts.add(count);
                }
            }

            Collections.sort(counts);
            Collections.reverse(counts);

            for (Integer count : counts) {
                ArrayList<String> publishers = new ArrayList<>();
                for (Integer order : countByOrder.keySet()) {
                    if (countByOrder.get(order).intValue() == count.intValue()) {
                        publishers.add(publisherByOrder.get(order));
                    }
                }

                Collections.sort(publishers);
                for (String publisher : publishers) {
                    alphabeticalOrderIds.add(orderByPublisher.get(publisher));
                }
            }
        }

        return alphabeticalOrderIds;
    }

    /**
     * With nothing selected, it creates and keeps a category with id 0 named "All Categories", so
     * callers never get null.
     */
    public static CategoryItem getSelectedCategory() {
        if (selectedCategory == null) {
            selectedCategory = new CategoryItem(0);
            selectedCategory.setName("All Categories");
        }

        return selectedCategory;
    }

    // Function to get today's date in int format
    public static int getTodayDateKey() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);  // Month is zero-indexed (January is 0)
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calculate today's date key as day + month * 100 + year * 10000
        int todayDateKey = day + (month * 100) + (year * 10000);
        // Day stays below 100 and month × 100 below 10000, so the key grows with the calendar date
        // and can be compared as a plain integer.
        return todayDateKey;
    }

    /**
     * Keeps the list non-null so that isInShelfSample and addShelfSampleId can use it directly.
     */
    public static void clearShelfSampleIds() {
        if (shelfSampleIds == null) {
            shelfSampleIds = new ArrayList<>();
        } else {
            shelfSampleIds.clear();
        }

    }

    /**
     * Empty bodies: calling these hooks has no effect.
     */
    public static void stubHookH() {
    }

    public static void stubHookI() {
    }

    public static void stubHookJ() {
    }

    public static void stubHookK() {
    }

    public static void stubHookL() {
    }

    public static void stubHookM() {
    }

    public static void stubHookN() {
    }

    public static void stubHookO() {
    }

    public static void stubHookP() {
    }

    public static void stubHookQ() {
    }

    public static void stubHookR() {
    }

    // Log and trace hooks: the callers build their message text and call these; nothing is logged.
    public static void debugFB() {}
    public static void debugFB1() {}
    public static void debugHook() {}
    public static void debugLog() {}
    public static void debugTrace() {}
    public static void logAction() {}
    public static void logAdapter() {}
    public static void logAdapterCreated() {}
    public static void logAddBookRow() {}
    public static void logAddBookStep() {}
    public static void logAddResult() {}
    public static void logAnchor() {}
    public static void logAssert() {}
    public static void logBookAdded() {}
    public static void logBookInfo() {}
    public static void logBookRow() {}
    public static void logBorrowState() {}
    public static void logBundle() {}
    public static void logCacheHit() {}
    public static void logCallHook() {}
    public static void logCamera() {}
    public static void logCommentRow() {}
    public static void logCreate() {}
    public static void logData() {}
    public static void logDatabaseEvent() {}
    public static void logDebug() {}
    public static void logDetail() {}
    public static void logDialogHidden() {}
    public static void logDownload() {}
    public static void logDownloadEvent() {}
    public static void logDownloadInfo() {}
    public static void logDownloadNotice() {}
    public static void logDownloadProgress() {}
    public static void logDownloadState() {}
    public static void logEmptyRows() {}
    public static void logError() {}
    public static void logEvent() {}
    public static void logFeatureAdapter() {}
    public static void logFileInfo() {}
    public static void logFirstRow() {}
    public static void logImageRequest() {}
    public static void logInfo() {}
    public static void logInput() {}
    public static void logInvalidRegion() {}
    public static void logJSON() {}
    public static void logJson() {}
    public static void logLayout() {}
    public static void logListEvent() {}
    public static void logMarker() {}
    public static void logMemory() {}
    public static void logMessage() {}
    public static void logMissingBundle() {}
    public static void logMissingView() {}
    public static void logNetwork() {}
    public static void logNewList() {}
    public static void logNotice() {}
    public static void logNullValue() {}
    public static void logP() {}
    public static void logPageParseError() {}
    public static void logPaging() {}
    public static void logPaused() {}
    public static void logProgress() {}
    public static void logQueryResult() {}
    public static void logQueueHook() {}
    public static void logReject() {}
    public static void logRequest() {}
    public static void logResult() {}
    public static void logResultMessage() {}
    public static void logReturnAttempt() {}
    public static void logRowUpdate() {}
    public static void logSchemaChange() {}
    public static void logSearch() {}
    public static void logServerRequest() {}
    public static void logServerResponse() {}
    public static void logSize() {}
    public static void logSql() {}
    public static void logState() {}
    public static void logStats() {}
    public static void logStatus() {}
    public static void logStoreFeature() {}
    public static void logSubscribePackages() {}
    public static void logSyncState() {}
    public static void logTaskTrace() {}
    public static void logTiming() {}
    public static void logTrace() {}
    public static void logUpgradeStart() {}
    public static void logUrl() {}
    public static void logVerbose() {}
    public static void logWarn() {}
    public static void logWarning() {}
    public static void traceAdapterRefresh() {}
    public static void traceAttribute() {}
    public static void traceConnection() {}
    public static void traceContent() {}
    public static void traceConversion() {}
    public static void traceConversionEdit() {}
    public static void traceDatabase() {}
    public static void traceDebug() {}
    public static void traceDownload() {}
    public static void traceError() {}
    public static void traceFileCleanup() {}
    public static void traceFlow() {}
    public static void traceGalleryWidth() {}
    public static void traceHook() {}
    public static void traceImageScale() {}
    public static void traceInfo() {}
    public static void traceIntent() {}
    public static void traceJson() {}
    public static void traceLayout() {}
    public static void traceLog() {}
    public static void traceLogout() {}
    public static void traceMissingBook() {}
    public static void traceNetwork() {}
    public static void traceNoChange() {}
    public static void traceRequest() {}
    public static void traceResponse() {}
    public static void traceState() {}
    public static void traceTagReplace() {}
    public static void traceThemes() {}
    public static void traceThumbnailTime() {}
    public static void traceWarning() {}
    public static void traceWishlistInsert() {}
    public static void beforeOpenBook() {}
    public static void onBooksLoaded() {}
    public static void onDatabaseError() {}
    public static void onDocumentMissing() {}
    public static void onKeyboardHidden() {}
    public static void onNoPendingBooks() {}
    public static void onPageMoved() {}
    public static void onPageTap() {}
    public static void onSearchAction() {}
    public static void markTiming() {}
    public static void getDebugTag() {}
    public static void getInfoTag() {}
    public static void infoLog() {}
    public static void errorLog() {}
    public static void collectionTrace() {}
    public static void removalTrace() {}
    public static void syncTrace() {}
    public static void verboseLog() {}
    public static void hookI() {}
    public static void hookQ() {}
    public static void onUserAction() {}
    public static void checkNetworkState() {}
    public static void isDebugMode() {}
    public static void onThumbnailsDeleted() {}
    public static void prepareFacebookShare() {}
    public static void syncUserSession() {}
    public static void prepareRequest() {}
    public static void refreshState() {}
    public static void prepareBookLoad() {}
    public static void onUserInfoUpdated() {}
    public static void i() {}
    public static void k() {}
    public static void l() {}
    public static void n() {}
    public static void o() {}
    public static void p() {}
    public static void i(String message) {}
    public static void j(String message) {}
    public static void k(String message) {}
    public static void l(String message) {}
    public static void n(String message) {}
    public static void o(String message) {}
    public static void p(String message) {}
    public static void q(String message) {}

    /**
     * Colour text in the form parseHexColor accepts.
     */
    public static String dialogBackgroundColor = "#FFFFFF";
    // path key of the downloaded image rows in table items
    public static String imgsPath = "imgs";
    /**
     * Set by setLastDownloadTimestamp; nothing else in this class reads it.
     */
    public static int lastDownloadTimestamp = 0;
    public static boolean readingBlocked = false;
    public static boolean t1cPointLoaded = false;

    /** True when the book is in my books, whether or not it was deleted from the shelf. */
    public static boolean isBookInMyBooks(int bookId) {
        return myBookIdMap != null && myBookIdMap.containsKey(bookId);
    }

    /** A book of the book map whose file is not down yet. */
    public static boolean isBookDownloading(int bookId) {
        // Also false when the id is missing from bookMap or mapped to null.
        return bookMap != null && bookMap.containsKey(bookId) && bookMap.get(bookId) != null && !bookMap.get(bookId).downloaded;
    }

    /**
     * Reads the current configuration on every call, so the answer follows rotation, unlike the
     * cached isTablet.
     */
    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setLastDownloadTimestamp(int timestamp) {
        lastDownloadTimestamp = timestamp;
    }

    /** The follow list changed on the server: its time stamp moves on. */
    public static void markFollowListChanged() {
        if (filterIndex != null) {
            filterIndex.lastUpdated = new Date().getTime();
        }
    }

    /** Opens the database and loads the profile when the process was started past the launcher. */
    public static void ensureInitialized() {
        // The database is opened only when no helper exists yet. When the profile is also missing,
        // loadUserProfile calls initDatabase itself, so the helper is then created a second time.
        if (dbHelper == null && appContext != null) {
            initDatabase(appContext);
        }
        if (userProfile == null) {
            initFromAppContext();
        }
    }

    /** The store was shown as a grid once more. */
    public static void updateListLayout() {
        ActivityCompat21.a.d();
    }
}
