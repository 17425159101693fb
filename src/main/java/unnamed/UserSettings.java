/*
 * Keeps the current user's settings, read from that user's row in the users table, in one shared
 * instance. Loading also pushes the language mode, the view mode (the sort type's ordinal) and the
 * analytics flag into other global state. Getters reload while the last load has not succeeded,
 * and each setter updates its field, then writes one column through updateUserSetting.
 * deleteThumbnails clears several cache directories on a background task.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat21;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;

import java.io.File;

/**
 * Per-user settings kept in the users table, loaded once into a singleton.
 */
public final class UserSettings {
    /**
     * Replaced with a new provider each time the constructor runs, which only happens when
     * getInstance creates the instance.
     */
    public static SettingMenuProvider settingMenuProvider;
    public static SettingMenu[] menuItems;
    public static SettingMenu[] advancedItems;
    public static SettingMenu[] accountItems;
    public static SettingMenu[] myShelfItems;
    private static UserSettings instance;
    private int languageMode = 0;
    /**
     * Analytics starts off on e-ink builds and on for all others, both here and in resetDefaults.
     */
    private boolean allowGoogleAnalytics = !AppConfig.isEinkReader;
    private boolean syncReadingPageEnabled = true;
    private BookSortType sortBy = BookSortType.SORT_BY_RECENT_ACTIVITY;
    public int refreshPdfPage = 10;
    public int refreshEpubPage = 20;
    public int showAsList = 0;
    private int pdfInvertBackground = 0;
    private int showHintDrawerEnable = 1;
    /**
     * Becomes true after the query runs without error, even when no row matched; it stays false
     * after any failure, so getters retry.
     */
    private boolean loaded = false;
    /**
     * Makes a nested loadDataFromDB call return at once instead of starting a second load.
     */
    private boolean loading = false;

    private UserSettings() {
        settingMenuProvider = new SettingMenuProvider();
        loadDataFromDB();
    }

    /**
     * Because of the loaded check, each call touches the database again for as long as loading
     * keeps failing, for example while no user profile exists.
     */
    public static UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
        }
        if (!instance.loaded) {
            instance.loadDataFromDB();
        }
        return instance;
    }

    public static void setAccountType(AccountType accountType) {
        SettingMenuProvider.accountType = accountType;
    }

    /**
     * Makes the option the shelf's current sort (ShelfOptions.getDefaultSortOption()) and keeps the
     * view mode (the sort index the book rows read) in step.
     */
    public static void setDelegate(SortOption option) {
        // A null option leaves the current sort and view mode unchanged.
        if (option == null) {
            return;
        }
        ShelfOptions.defaultSortOption = option;
        // The view mode is the ordinal of the option's sort type, the same convention
        // loadDataFromDB uses.
        GlobalVariables.setViewMode(option.type.ordinal());
    }

    /**
     * Writes one integer column of the current user's row.
     */
    public static void updateUserSetting(String column, int value) {
        // Writes only when a profile already exists or initFromAppContext() reports success.
        if (GlobalVariables.userProfile != null || GlobalVariables.initFromAppContext()) {
            SQLiteDatabase database = null;
            try {
                database = GlobalVariables.dbHelper.getWritableDatabase();
            } catch (Exception e) {
                new StringBuilder("setCurrentLanguageMode getWritableDatabase ").append(e);
                GlobalVariables.debugFB();
            }
            if (database != null) {
                try {
                    // The column and value are written into the SQL text and only the user name is
                    // bound, e.g. ("pdf_invert_background", 1) runs UPDATE users SET
                    // pdf_invert_background = 1 WHERE user_name = ?.
                    database.execSQL("UPDATE users SET " + column + " = " + value + " WHERE user_name = ?;",
                            new Object[]{GlobalVariables.userProfile.getUserName()});
                } catch (SQLiteException e) {
                    new StringBuilder("setCurrentLanguageMode getWritableDatabase ").append(e);
                    GlobalVariables.debugFB();
                } finally {
                    // The database is closed after every write, so each setter call opens it
                    // again.
                    database.close();
                }
            }
        }
    }

    /**
     * Only 0 and 1 are kept; any other value, e.g. 5, is stored as 0.
     */
    private void setLanguageMode(int languageMode) {
        switch (languageMode) {
            case 0:
            case 1:
                break;
            default:
                languageMode = 0;
                break;
        }
        // Applies the mode in memory and to global state before writing it, so the app follows the
        // change even if the database write fails.
        this.languageMode = languageMode;
        ActivityCompat21.a.a(this.languageMode);
        GlobalVariables.setLanguageMode(this.languageMode);
        updateUserSetting("language_mode", this.languageMode);
    }

    private void loadDataFromDB() {
        if (!loading) {
            loading = true;
            // Cleared first so that any failure below leaves the instance marked as not loaded.
            loaded = false;
            SQLiteDatabase database = null;
            try {
                database = GlobalVariables.dbHelper.getReadableDatabase();
            } catch (Exception e) {
                new StringBuilder("loadDataFromDB ").append(e);
                GlobalVariables.debugFB();
            }
            // The database is opened before the profile is set up; with no profile afterwards,
            // defaults are used and nothing is read.
            if (GlobalVariables.userProfile == null) {
                GlobalVariables.initFromAppContext();
            }
            if (database != null && GlobalVariables.userProfile != null) {
                try {
                    Cursor cursor = database.rawQuery("SELECT * FROM users WHERE user_name = ?",
                            new String[]{GlobalVariables.userProfile.getUserName()});
                    // With no row for the user, all fields keep their current values.
                    if (cursor.moveToFirst()) {
                        allowGoogleAnalytics = cursor.getInt(cursor.getColumnIndex("allow_google_analytics")) > 0;
                        syncReadingPageEnabled = cursor.getInt(cursor.getColumnIndex("is_sync_reading_page_enabled")) > 0;
                        // Stored as read; only 1 selects the second language when applied below,
                        // and any other value acts as 0.
                        languageMode = cursor.getInt(cursor.getColumnIndex("language_mode"));
                        refreshPdfPage = cursor.getInt(cursor.getColumnIndex("refresh_pdf_page"));
                        refreshEpubPage = cursor.getInt(cursor.getColumnIndex("refresh_epub_page"));
                        showAsList = cursor.getInt(cursor.getColumnIndex("show_as_list"));
                        pdfInvertBackground = cursor.getInt(cursor.getColumnIndex("pdf_invert_background"));
                        showHintDrawerEnable = cursor.getInt(cursor.getColumnIndex("show_hint_drawer_enable"));
                        String sortBookBy = cursor.getString(cursor.getColumnIndex("sort_book_by"));
                        // The prefix match ignores case, e.g. "Title ASC" gives SORT_BY_TITLE; a
                        // value matching no prefix keeps the previous sortBy.
                        if (sortBookBy.toLowerCase().startsWith("recent")) {
                            sortBy = BookSortType.SORT_BY_RECENT_ACTIVITY;
                        } else if (sortBookBy.toLowerCase().startsWith("title")) {
                            sortBy = BookSortType.SORT_BY_TITLE;
                        } else if (sortBookBy.toLowerCase().startsWith("author")) {
                            sortBy = BookSortType.SORT_BY_AUTHOR;
                        } else if (sortBookBy.toLowerCase().startsWith("publisher")) {
                            sortBy = BookSortType.SORT_BY_PUBLISHER;
                        } else if (sortBookBy.toLowerCase().startsWith("category")) {
                            sortBy = BookSortType.SORT_BY_CATEGORY;
                        }
                    }
                    cursor.close();
                    loaded = true;
                } catch (SQLiteException e) {
                    // A query error restores defaults and leaves loaded false, so the next getter
                    // tries again.
                    resetDefaults();
                    loaded = false;
                } finally {
                    database.close();
                }
            } else {
                resetDefaults();
                loaded = false;
            }
            // Applied on every load attempt, whether the values came from the row or from
            // defaults.
            if (languageMode == 1) {
                ActivityCompat21.a.a(1);
                GlobalVariables.setLanguageMode(1);
            } else {
                ActivityCompat21.a.a(0);
                GlobalVariables.setLanguageMode(0);
            }
            GlobalVariables.setViewMode(sortBy.ordinal());
            AnalyticsTracker.getInstance().enabled = allowGoogleAnalytics;
            loading = false;
        }
    }

    /**
     * These match the field initializers, so a failed load looks the same as a fresh instance.
     */
    private void resetDefaults() {
        languageMode = 0;
        allowGoogleAnalytics = !AppConfig.isEinkReader;
        syncReadingPageEnabled = true;
        sortBy = BookSortType.SORT_BY_RECENT_ACTIVITY;
        refreshPdfPage = 10;
        refreshEpubPage = 20;
        showAsList = 0;
        pdfInvertBackground = 0;
        showHintDrawerEnable = 1;
    }

    public final void setPdfInvertBackground(int pdfInvertBackground) {
        this.pdfInvertBackground = pdfInvertBackground;
        updateUserSetting("pdf_invert_background", this.pdfInvertBackground);
    }

    /**
     * The loading dialog is shown here on the calling thread and closed in onPostExecute after the
     * deletions finish.
     */
    public final void deleteThumbnails(final ASKActivity activity) {
        activity.showLoadingDialog("Delete Thumbnails", "Deleting...", true, false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                File thumbnailDir = new File(AppConfig.getThumbnailDir());
                // Directories that do not exist are skipped, so a second call does no harm.
                if (thumbnailDir.isDirectory()) {
                    GlobalVariables.deleteDirectoryRecursive(thumbnailDir);
                }
                File pageThumbnailDir = new File(AppConfig.publisherThumbnailDir);
                if (pageThumbnailDir.isDirectory()) {
                    GlobalVariables.deleteDirectoryRecursive(pageThumbnailDir);
                }
                File thumbnailCacheDir = new File(AppConfig.storeThumbnailDir);
                if (thumbnailCacheDir.isDirectory()) {
                    GlobalVariables.deleteDirectoryRecursive(thumbnailCacheDir);
                }
                File imageCacheDir = new File(AppConfig.bannerAdDir);
                if (imageCacheDir.isDirectory()) {
                    GlobalVariables.deleteDirectoryRecursive(imageCacheDir);
                }
                File coverDir = new File(AppConfig.storeAppThemeDir);
                if (coverDir.isDirectory()) {
                    GlobalVariables.deleteDirectoryRecursive(coverDir);
                }
                GlobalVariables.incrementUpdateCount();
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                // Only a MyBookActivity reloads its book list, and it does so before the dialog
                // closes.
                if (activity instanceof com.belroto.meb.MyBookActivity) ((com.belroto.meb.MyBookActivity) activity).reloadBookList(false);
                activity.dismissLoadingDialog();
                GlobalVariables.debugFB();
            }
        }.execute();
    }

    /**
     * A null argument throws NullPointerException when it is unboxed.
     */
    public final void setSecondLanguage(Boolean enabled) {
        if (enabled) {
            setLanguageMode(1);
        } else {
            setLanguageMode(0);
        }
    }

    public final void setShowHintDrawerEnable(boolean enabled) {
        // Stored as 1 or 0 to match the integer column.
        showHintDrawerEnable = enabled ? 1 : 0;
        updateUserSetting("show_hint_drawer_enable", showHintDrawerEnable);
    }

    public final int getRefreshPdfPage() {
        if (!loaded) {
            loadDataFromDB();
        }
        return refreshPdfPage;
    }

    public final void setSyncReadingPageEnabled(boolean syncReadingPageEnabled) {
        this.syncReadingPageEnabled = syncReadingPageEnabled;
        updateUserSetting("is_sync_reading_page_enabled", this.syncReadingPageEnabled ? 1 : 0);
    }

    public final int getRefreshEpubPage() {
        if (!loaded) {
            loadDataFromDB();
        }
        return refreshEpubPage;
    }

    public final boolean isShowAsList() {
        if (!loaded) {
            loadDataFromDB();
        }
        // Only exactly 1 means list view; 0 or any other value, e.g. 2, gives false.
        return showAsList == 1;
    }

    public final boolean isSyncReadingPageEnabled() {
        if (!loaded) {
            loadDataFromDB();
        }
        return syncReadingPageEnabled;
    }

    public final int getPdfInvertBackground() {
        if (!loaded) {
            loadDataFromDB();
        }
        return pdfInvertBackground;
    }

    public final int getShowHintDrawerEnable() {
        if (!loaded) {
            loadDataFromDB();
        }
        return showHintDrawerEnable;
    }
}
