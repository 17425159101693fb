// Stand-in for the store's sign-in calls (login screen, main tabs' sign-out): user name and password login (Users and T1C forms),
// profile, the device account, password reset, push token, logout. Users live in the server's users map (records shared with
// AccountApi: password_md5, user_id, display_name, firstname, lastname, gender, birthday, email, news_letter, user_type,
// facebook_id, line_user_id, t1c_email, customer_mobile_id); a login hands out a token from StubServer.newToken.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public final class UsersApi {
    /** Devices one account may be signed in on at once (device_id values of its live logins). */
    static final int DEVICE_LIMIT = 5;
    private static final AtomicInteger nextUserId = new AtomicInteger(6001);
    /** User name -> device ids it signed in from. */
    static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** Token -> device id it was given to. */
    static final Map<String, String> tokenDevice = new ConcurrentHashMap<>();
    /** E-mail addresses a password-reset mail was sent to, in order. */
    public static final List<String> resetMails = Collections.synchronizedList(new ArrayList<>());

    private UsersApi() {}

    public static void install(StubServer s) {
        try {
            seed(s, "reader1", "secret1", "5001", "Reader One", "Somchai", "Reader", "1", "1985-04-12", "reader1@mail.example");
            seed(s, "reader2", "secret2", "5002", "Reader Two", "Malee", "Reader", "2", "1990-11-03", "reader2@mail.example");
            seed(s, "reader3", "secret3", "5003", "Reader Three", "Niran", "Reader", "1", "1978-01-30", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.on("Users/userLoginStartWithHashPassword", (d, c) -> login(s, d, false));
        s.on("T1C/userLoginStartMebAndT1C", (d, c) -> login(s, d, true));
        s.on("Users/getUserInfo", (d, c) -> userInfo(s, d));
        s.on("Users/createUser", (d, c) -> createUser(s, d));
        s.on("Users/requestNewPassword", (d, c) -> requestNewPassword(s, d));
        s.on("Users/userSetPushDeviceToken", (d, c) -> setPushToken(s, d));
        s.on("Users/userLogout", (d, c) -> logout(s, d));
    }

    private static void seed(StubServer s, String user, String password, String id, String display, String first, String last,
            String gender, String birthday, String email) throws Exception {
        s.users.put(user, record(password, id, display, first, last, gender, birthday, email));
    }

    /** Adds an account (a test's own user, so its server data stays its own): the same record as the seed users, returned. */
    public static JSONObject addUser(StubServer s, String user, String password, String email) throws Exception {
        JSONObject u = record(password, String.valueOf(nextUserId.getAndIncrement()), user, "", "", "0", "1990-05-20", email);
        s.users.put(user, u);
        return u;
    }

    /** Records a live login of the user on another device (counts against DEVICE_LIMIT). */
    public static void signedInOn(String user, String deviceId) {
        devices.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(deviceId);
    }

    static JSONObject record(String password, String id, String display, String first, String last, String gender, String birthday,
            String email) throws Exception {
        return new JSONObject().put("password_md5", AccountApi.md5(password)).put("user_id", id)
                .put("display_name", display).put("firstname", first).put("lastname", last).put("gender", gender)
                .put("birthday", birthday).put("email", email).put("news_letter", 0).put("user_type", "1").put("facebook_id", "")
                .put("line_user_id", "").put("t1c_email", "").put("customer_mobile_id", "");
    }

    /**
     * Users/userLoginStartWithHashPassword {username, hash_password | password, device_id, ...} and
     * T1C/userLoginStartMebAndT1C {username, password = Base64 of the plain password, device_id, ...}.
     * The T1C form also answers status.code and status.description, which the app shows.
     */
    static Object login(StubServer s, JSONObject d, boolean t1c) throws Exception {
        String user = d.optString("username", "").trim().toLowerCase(Locale.ROOT);
        String hash = d.optString("hash_password", "");
        String password = d.optString("password", "");
        if (user.isEmpty()) return loginFail(t1c, "USERUserLoginStartDataError", 3, "Please fill in username and password.");
        if (hash.isEmpty() && password.isEmpty()) {
            return loginFail(t1c, d.has("hash_password") ? "USERUserLoginStartDataHashPasswordError" : "USERUserLoginStartDataPasswordError",
                    3, "Please fill in username and password.");
        }
        JSONObject u = s.users.get(user);
        if (u == null) return loginFail(t1c, "USERUserLoginIncorrectUsername", 2, "This username is not registered.");
        String md5 = u.optString("password_md5");
        boolean right;
        if (!hash.isEmpty()) {
            right = hash.equalsIgnoreCase(md5);
        } else {
            right = matches(md5, password) || (t1c && matches(md5, base64Plain(password)));
        }
        if (!right) return loginFail(t1c, "USERUserLoginIncorrectUsernameOrPassword", 1, "Username or password is invalid.");
        String device = d.optString("device_id", "");
        Set<String> seen = devices.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
        if (!device.isEmpty() && !seen.contains(device) && seen.size() >= DEVICE_LIMIT) {
            return loginFail(t1c, t1c ? "T1C_userLoginStartMebAndT1C_ErrorDeviceLimit" : "USERUserLoginStartErrorDeviceLimit", 4,
                    "This account is already signed in on the most devices allowed.");
        }
        if (!device.isEmpty()) seen.add(device);
        String token = s.newToken(user);
        if (!device.isEmpty()) tokenDevice.put(token, device);
        JSONObject data = new JSONObject().put("token", token);
        if (t1c) data.put("customer_mobile_id", u.optString("customer_mobile_id", ""));
        return StubServer.ok(data);
    }

    /** True when the md5 of the plain password is the record's hash (password_md5). */
    private static boolean matches(String md5, String plain) {
        if (plain == null || plain.isEmpty()) return false;
        return AccountApi.md5(plain).equalsIgnoreCase(md5);
    }

    /** The plain password of Base64 text (Crypto.encrypt), or null when it is not Base64. */
    static String base64Plain(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject loginFail(boolean t1c, String message, int code, String description) throws Exception {
        if (!t1c) return StubServer.fail(message);
        JSONObject r = StubServer.fail(message, code);
        r.getJSONObject("status").put("description", description);
        return r;
    }

    /** Users/getUserInfo {token}: every key the login screen, the profile editor and the web view read with getString. */
    static Object userInfo(StubServer s, JSONObject d) throws Exception {
        String user = s.tokenUser(d.optString("token", null));
        JSONObject u = user == null ? null : s.users.get(user);
        if (u == null) return StubServer.fail("USERGetUserInfoInvalidToken");
        String gender = u.optString("gender", "");
        JSONObject data = new JSONObject().put("user_id", u.optString("user_id", "0")).put("user_type", u.optString("user_type", "1"))
                .put("username", user).put("display_name", u.optString("display_name", ""))
                .put("user_firstname", u.optString("firstname", "")).put("user_lastname", u.optString("lastname", ""))
                .put("user_gender", gender.isEmpty() ? "null" : gender).put("user_birthday", u.optString("birthday", ""))
                .put("email", u.optString("email", "")).put("facebook_id", u.optString("facebook_id", "").isEmpty() ? "no" : "yes")
                .put("news_letter", u.optInt("news_letter", 0)).put("is_line_match", u.optString("line_user_id", "").isEmpty() ? 0 : 1);
        if (!u.optString("t1c_email", "").isEmpty()) data.put("t1c_email", u.optString("t1c_email"));
        return StubServer.ok(data);
    }

    /** Users/createUser {username, password}: the device account ("mebuser-..."), no e-mail; a taken name is refused. */
    static Object createUser(StubServer s, JSONObject d) throws Exception {
        String user = d.optString("username", "").trim().toLowerCase(Locale.ROOT);
        String password = d.optString("password", "");
        if (user.isEmpty() || password.isEmpty()) return StubServer.fail("USERCreUserDataError");
        synchronized (s.users) {
            if (s.users.containsKey(user)) return StubServer.fail("USERCreUserAlreadyHaveUser");
            s.users.put(user, record(password, String.valueOf(nextUserId.getAndIncrement()), "", "", "", "", "", ""));
        }
        return StubServer.ok(new JSONObject().put("username", user));
    }

    /** Users/requestNewPassword {username}: mails a reset link to the account's e-mail (recorded in resetMails). */
    static Object requestNewPassword(StubServer s, JSONObject d) throws Exception {
        String name = d.optString("username", "").trim().toLowerCase(Locale.ROOT);
        JSONObject u = name.isEmpty() ? null : s.users.get(name);
        if (u == null && !name.isEmpty()) {
            String byMail = AccountApi.userBy(s, "email", name);
            if (byMail != null) u = s.users.get(byMail);
        }
        if (u == null) return StubServer.fail("USERReqNewPassNoHaveUser");
        String email = u.optString("email", "");
        if (email.isEmpty()) return StubServer.fail("USERReqNewPassNoEmail");
        resetMails.add(email);
        return StubServer.ok(new JSONObject().put("email", email));
    }

    /** Users/userSetPushDeviceToken {token, push_device_token, app_id, ...}: kept on the user's record. */
    static Object setPushToken(StubServer s, JSONObject d) throws Exception {
        String user = s.tokenUser(d.optString("token", null));
        if (user == null || !s.users.containsKey(user)) return StubServer.fail("USERSetPushDeviceTokenInvalidToken");
        String push = d.optString("push_device_token", "");
        if (push.isEmpty()) return StubServer.fail("USERSetPushDeviceTokenInvalidInputData");
        s.users.get(user).put("push_device_token", push).put("push_app_id", d.optString("app_id", ""));
        return StubServer.ok(null);
    }

    /** Users/userLogout {token}: the token stops working and its device slot is freed; signing out twice is fine. */
    static Object logout(StubServer s, JSONObject d) throws Exception {
        String token = d.optString("token", "");
        if (token.isEmpty()) return StubServer.fail("USERUserLogoutInvalidInputToken");
        String user = s.tokens.remove(token);
        String device = tokenDevice.remove(token);
        if (user != null && device != null) {
            boolean stillUsed = false;
            for (Map.Entry<String, String> e : tokenDevice.entrySet()) {
                if (device.equals(e.getValue()) && user.equals(s.tokens.get(e.getKey()))) stillUsed = true;
            }
            Set<String> seen = devices.get(user);
            if (seen != null && !stillUsed) seen.remove(device);
        }
        return StubServer.ok(null);
    }
}
