package android.support.v4.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AppConfig;

/**
 * The app's own helper (it only lives in the support library's package). Its nested class
 * {@code a} gathers static helpers: language mode and localized strings, the one-time flags of
 * table {@code checkupdate}, the ciphers for stored tokens, keys and time blobs, push registration
 * state, an internet check, toasts and alerts, and a transition target helper.
 */
public final class ActivityCompat21 {

    private ActivityCompat21() {
    }

    public static final class a {

        private static final String TAG = "ActivityCompat21";

        /** Current language mode: 0 Thai, any other value English. */
        public static int d = 0;

        /** Resources of the current language mode, made again when the mode changes. */
        private static Resources localized;
        private static int localizedMode = -1;

        private a() {
        }

        // ---- language ----

        /** Sets the language mode (0 Thai, 1 English) that b(int) answers in. */
        public static void a(int mode) {
            synchronized (a.class) {
                d = mode;
                localized = null;
            }
        }

        /** The string resource in the current language mode's locale ("th" for 0, "en" otherwise). */
        public static String b(int resId) {
            Context context = GlobalVariables.getAppContext();
            if (context == null) {
                return "";
            }
            Resources res;
            synchronized (a.class) {
                if (localized == null || localizedMode != d) {
                    Configuration config = new Configuration(context.getResources().getConfiguration());
                    config.setLocale(new Locale(d == 0 ? "th" : "en"));
                    localized = context.createConfigurationContext(config).getResources();
                    localizedMode = d;
                }
                res = localized;
            }
            return res.getString(resId);
        }

        /** Storage folder of the builds that keep their books in the external storage root. */
        public static String a() {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        }

        // ---- one-time flags (table checkupdate, one row per flag) ----

        /** True when the flag row {@code key} is in table checkupdate. */
        public static boolean e(String key) {
            if (GlobalVariables.dbHelper == null) {
                return false;
            }
            try {
                SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT patch FROM checkupdate WHERE patch = ?", new String[]{key});
                try {
                    return cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "checkupdate read failed: " + e);
                return false;
            }
        }

        /** Sets the flag row {@code key} in table checkupdate. */
        public static void f(String key) {
            if (GlobalVariables.dbHelper == null) {
                return;
            }
            try {
                SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                db.execSQL("INSERT OR IGNORE INTO checkupdate (patch) VALUES (?)", new Object[]{key});
            } catch (Exception e) {
                Log.w(TAG, "checkupdate write failed: " + e);
            }
        }

        private static void clearFlag(String key) {
            if (GlobalVariables.dbHelper == null) {
                return;
            }
            try {
                SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                db.execSQL("DELETE FROM checkupdate WHERE patch = ?", new Object[]{key});
            } catch (Exception e) {
                Log.w(TAG, "checkupdate delete failed: " + e);
            }
        }

        /** True when the user still has to ask for the multiple opt keys (flag set by the uuid update). */
        public static boolean g(String userName) {
            return e("6.84_requestmultipleoptkey_" + userName);
        }

        /** Store shown as a list from now on. */
        public static void b() {
            clearFlag("3.01_storeasgrid");
            clearFlag("3.01_storeasgridtr1");
            clearFlag("3.01_storeasgridtr2");
            clearFlag("3.01_storeasgridtr3");
            f("3.01_usestoreaslist");
            com.belroto.meb.GlobalVariables.setStoreAsList(true);
        }

        /** Store shown as a grid from now on; the grid tries start again. */
        public static void c() {
            clearFlag("3.01_usestoreaslist");
            clearFlag("3.01_storeasgridtr1");
            clearFlag("3.01_storeasgridtr2");
            clearFlag("3.01_storeasgridtr3");
            f("3.01_storeasgrid");
            com.belroto.meb.GlobalVariables.setStoreAsList(false);
        }

        /** Counts one try of the grid store (up to three). */
        public static void d() {
            if (!e("3.01_storeasgridtr1")) {
                f("3.01_storeasgridtr1");
            } else if (!e("3.01_storeasgridtr2")) {
                f("3.01_storeasgridtr2");
            } else {
                f("3.01_storeasgridtr3");
            }
        }

        private static String userFlag(String prefix) {
            String user = GlobalVariables.userProfile != null ? GlobalVariables.userProfile.getUserName() : null;
            return prefix + (user != null ? user : "");
        }

        /** Marks the shelf's store hint as shown for the signed-in user. */
        public static void e() {
            f(userFlag("3.21_isshowmarkethinttext"));
        }

        /** True when the The 1 Card sign-in was already offered to the signed-in user. */
        public static boolean f() {
            return e(userFlag("6.84_askt1clogin"));
        }

        /** Marks the The 1 Card sign-in as offered to the signed-in user. */
        public static void g() {
            f(userFlag("6.84_askt1clogin"));
        }

        // ---- ciphers ----

        private static byte[] keyBytes(String key) throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] k = new byte[16];
            System.arraycopy(digest, 0, k, 0, 16);
            return k;
        }

        private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        }

        /** AES encryption of {@code data} with the raw key bytes (time_stamp / time_diff blobs). */
        public static byte[] a(byte[] key, byte[] data) {
            try {
                return aes(Cipher.ENCRYPT_MODE, key, data);
            } catch (Exception e) {
                throw new IllegalStateException("encrypt failed", e);
            }
        }

        /** Inverse of a(byte[], byte[]). */
        public static byte[] b(byte[] key, byte[] data) {
            try {
                return aes(Cipher.DECRYPT_MODE, key, data);
            } catch (Exception e) {
                throw new IllegalStateException("decrypt failed", e);
            }
        }

        /** Encrypts {@code plain} with a key made from {@code key}; Base64 text. */
        public static String a(String key, String plain) {
            try {
                return Base64.getEncoder().encodeToString(
                        aes(Cipher.ENCRYPT_MODE, keyBytes(key), plain.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("encrypt failed", e);
            }
        }

        /** Inverse of a(String, String). */
        public static String b(String key, String enc) {
            try {
                return new String(aes(Cipher.DECRYPT_MODE, keyBytes(key), Base64.getDecoder().decode(enc)),
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException("decrypt failed", e);
            }
        }

        private static String tokenKey() {
            return "token" + AppConfig.appCode + AppConfig.encryptionSalt;
        }

        /** Encrypts a sign-in token for users.enc_token. */
        public static String c(String plain) {
            if (plain == null) {
                return null;
            }
            return a(tokenKey(), plain);
        }

        /** Decrypts users.enc_token; null when it can't be read. */
        public static String d(String enc) {
            if (enc == null || enc.length() == 0) {
                return null;
            }
            try {
                return b(tokenKey(), enc);
            } catch (Exception e) {
                return null;
            }
        }

        /** Debug log. */
        public static void a(String message) {
            Log.d(TAG, String.valueOf(message));
        }

        // ---- push registration state: a stand-in for the push service's registrar (GCM's client library; no push service
        // here, so registration never completes). README lists it with the other stand-ins. ----

        private static final String GCM_PREFS = "com.google.android.gcm";

        /** Checks the device can register for push (API 8 and above). */
        public static void b(Context context) {
            if (Build.VERSION.SDK_INT < 8) {
                throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
            }
        }

        /** Checks the manifest for the push receiver; nothing to check here. */
        public static void c(Context context) {
        }

        /** Push registration id stored locally, "" when none. */
        public static String f(Context context) {
            return l(context).getString("regId", "");
        }

        /** Resets the registration retry back-off. */
        public static void j(Context context) {
            l(context).edit().putInt("backoff_ms", 3000).commit();
        }

        /** Asks for a push registration for the given senders; with no push service nothing answers. */
        public static void a(Context context, String[] senderIds) {
            Log.v(TAG, "push registration asked; no push service available");
        }

        /** Preferences holding the push registration state. */
        public static SharedPreferences l(Context context) {
            return context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        }

        /** Records whether the registration id is known to the server (valid one week). */
        public static void a(Context context, boolean registered) {
            l(context).edit().putBoolean("onServer", registered)
                    .putLong("onServerExpirationTime", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
                    .commit();
        }

        // ---- UI helpers ----

        /** True when a network connection is up. */
        public static boolean a(Context context) {
            if (context == null) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /** Shows {@code message} as a toast. */
        public static void a(String message, Context context) {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        /** Shows an alert with a title, a message and an OK button. */
        public static void a(String title, String message, Context context) {
            if (context != null) {
                new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        }

        /** Makes the views targets of the transition (each member of a set), when it has none yet. */
        public static void a(Transition transition, ArrayList<View> views) {
            if (transition == null || views == null) {
                return;
            }
            if (transition instanceof TransitionSet) {
                TransitionSet set = (TransitionSet) transition;
                for (int i = 0; i < set.getTransitionCount(); i++) {
                    a(set.getTransitionAt(i), views);
                }
            } else if (transition.getTargetIds().isEmpty() && transition.getTargets().isEmpty()) {
                for (View view : views) {
                    transition.addTarget(view);
                }
            }
        }
    }
}
