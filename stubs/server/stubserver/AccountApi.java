// Stand-in for the store's account calls (registration, profile, password, Facebook / LINE sign-in, The 1 Card,
// barcode search, student verification upload) and the simple web pages the settings and web tabs open.
// It keeps its data in the server's users map (records shared with UsersApi) and in a small The 1 Card member list.
// A Facebook or LINE token is taken as "fbtoken-<facebook id>" or "linetoken-<LINE user id>" and any other is refused.
// The app's Facebook stand-in (stubs/java/com/facebook) passes on the token its login activity's result carries (a
// test gives one); the LINE stand-in's login always fails, so the app gets no LINE token of its own.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountApi {
    /** The salt the app puts into verify_code (CreateUserActivity). */
    static final String VERIFY_SALT = "<verify-salt>";
    /** The e-ink build's salt (EinkCreateUserActivity). */
    static final String VERIFY_SALT_EINK = "VERIFY_CODE_SECRET";
    static final String FB_PREFIX = "fbtoken-";
    static final String LINE_PREFIX = "linetoken-";
    private static final AtomicInteger nextUserId = new AtomicInteger(7001);

    /** The 1 Card members: card number -> {card_no, email, password, id_card_no, customer_mobile_id}; points are DetailApi's. */
    public static final Map<String, JSONObject> t1cMembers = new ConcurrentHashMap<>();
    /** Student verification uploads received: user_id -> image size in bytes. */
    public static final Map<String, Integer> verifyUploads = new ConcurrentHashMap<>();

    private AccountApi() {}

    public static void install(StubServer s) {
        try {
            // Only these two cards exist. The second has no e-mail or password yet, so it can be
            // linked only through t1cRegister, and forgot-password refuses it.
            t1cMembers.put("2000000000017", new JSONObject().put("card_no", "2000000000017").put("email", "t1c.member@mail.example")
                    .put("password", "t1cpass").put("id_card_no", "1101700000011").put("customer_mobile_id", "MOB2000000000017"));
            t1cMembers.put("2000000000025", new JSONObject().put("card_no", "2000000000025").put("email", "")
                    .put("password", "").put("id_card_no", "1101700000029").put("customer_mobile_id", "MOB2000000000025"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.on("Users/createUserWithVerify", (d, c) -> createUser(s, d));
        s.on("Users/setUserInfoMeb", (d, c) -> setUserInfo(s, d, c));
        s.on("Users/changePassword", (d, c) -> changePassword(s, d, c));
        s.on("Users/userLoginStartFB", (d, c) -> loginFacebook(s, d));
        s.on("Users/userMatchUserToFB", (d, c) -> matchFacebook(s, d, c));
        s.on("Users/userLoginStartByLine", (d, c) -> loginLine(s, d));
        s.on("Users/userMatchLineToUser", (d, c) -> matchLine(s, d, c));
        s.on("T1C/userLoginAndMatchT1CByLogin", (d, c) -> t1cLogin(s, d, c));
        s.on("T1C/userMatchT1CByRegister", (d, c) -> t1cRegister(s, d, c));
        s.on("T1C/userRequestPasswordT1C", (d, c) -> t1cForgotPassword(d));
        s.on("Store/userSearchItems", (d, c) -> searchItems(d));
        s.on("Bundle/SendUserDataToVerify", (d, c) -> verifyUpload(s, d));
        for (String p : new String[]{"/newsfeed.php", "/newsfeed_mobile.php", "/form_contact.php", "/form_contact_tablet.php",
                "/page_show_customer_info_t1c.php", "/home/"}) {
            s.get(p, AccountApi::page);
        }
    }

    // ---- registration, profile, password ----------------------------------------------------------------------------

    static Object createUser(StubServer s, JSONObject d) throws Exception {
        // Usernames are lower-cased before any check, so Alice and alice are the same account.
        String username = d.optString("username", "").trim().toLowerCase(Locale.ROOT);
        String email = d.optString("email", "").trim();
        String displayName = d.optString("display_name", "").trim();
        if (username.isEmpty() || username.length() > 50) return StubServer.fail("USERCreUserInvalidUsername");
        if (!username.matches("[a-z0-9._@-]+")) return StubServer.fail("USERCreUserMustNotUseSpecialCharacters");
        if (s.users.containsKey(username)) return StubServer.fail("USERCreUserAlreadyHaveUser");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.fail("USERCreUserInvalidEmail");
        for (JSONObject u : s.users.values()) {
            if (email.equalsIgnoreCase(u.optString("email"))) return StubServer.fail("USERCreUserAlreadyHaveEmail");
        }
        if (displayName.isEmpty()) return StubServer.fail("USERCreUserInvalidDisplayname");
        String gender = d.optString("gender", "0");
        if (!gender.matches("[012]")) return StubServer.fail("USERCreUserInvalidGender");
        String birthday = d.optString("birthday", "");
        if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) return StubServer.fail("USERCreUserInvalidBirthday");

        String facebookId = d.optString("facebook_id", "");
        String lineUserId = d.optString("line_user_id", "");
        String passwordMd5;
        String expected;
        String expectedEink;
        if (d.has("password")) {
            passwordMd5 = d.getString("password");
            if (d.optInt("is_hash_password", 0) != 1 && facebookId.isEmpty()) passwordMd5 = md5(passwordMd5);
            if (passwordMd5.isEmpty()) return StubServer.fail("USERCreUserInvalidPassword");
            expected = md5((username + d.getString("password") + VERIFY_SALT).toLowerCase(Locale.ROOT));
            expectedEink = md5((username + d.getString("password") + VERIFY_SALT_EINK).toLowerCase(Locale.ROOT));
        } else if (d.has("line_user_id")) {
            passwordMd5 = "";
            expected = md5((username + VERIFY_SALT).toLowerCase(Locale.ROOT));
            expectedEink = md5((username + VERIFY_SALT_EINK).toLowerCase(Locale.ROOT));
        } else {
            return StubServer.fail("USERCreUserInvalidPassword");
        }
        // A code made with either build's salt is accepted.
        if (!expected.equals(d.optString("verify_code")) && !expectedEink.equals(d.optString("verify_code"))) return StubServer.fail("USERCreUserDataError");
        if (!facebookId.isEmpty() && userBy(s, "facebook_id", facebookId) != null) return StubServer.fail("USERCreUserDataError");
        if (!lineUserId.isEmpty() && userBy(s, "line_user_id", lineUserId) != null) return StubServer.fail("USERCreUserDataError");

        JSONObject u = new JSONObject()
                .put("password_md5", passwordMd5)
                .put("user_id", String.valueOf(nextUserId.getAndIncrement()))
                .put("display_name", displayName).put("email", email)
                .put("firstname", d.optString("firstname", "")).put("lastname", d.optString("lastname", ""))
                .put("birthday", birthday).put("gender", gender).put("news_letter", d.optInt("news_letter", 1))
                .put("user_type", "1").put("facebook_id", facebookId).put("line_user_id", lineUserId)
                .put("t1c_email", "").put("customer_mobile_id", d.optString("customer_mobile_id", ""));
        s.users.put(username, u);
        return StubServer.ok(new JSONObject().put("username", username).put("user_id", u.getString("user_id")));
    }

    static Object setUserInfo(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        if (!d.has("token") || d.optString("token").isEmpty()) return StubServer.fail("USERSetUserInfoDataErrorToken");
        String user = c.user();
        JSONObject u = user == null ? null : s.users.get(user);
        if (u == null) return StubServer.fail("USERSetUserInfoTokenError");
        String password = d.optString("password", "");
        if (password.isEmpty()) return StubServer.fail("USERSetUserInfoDataErrorPassword");
        String given = d.optInt("is_hash_password", 0) == 1 ? password : md5(password);
        if (!given.equalsIgnoreCase(u.optString("password_md5"))) return StubServer.fail("USERSetUserInfoIncorrectPassword");
        String email = d.optString("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.fail("USERSetUserInfoDataErrorEmail");
        for (Map.Entry<String, JSONObject> e : s.users.entrySet()) {
            if (!e.getKey().equals(user) && email.equalsIgnoreCase(e.getValue().optString("email"))) return StubServer.fail("USERCreUserAlreadyHaveUser");
        }
        String displayName = d.optString("display_name", "").trim();
        if (displayName.isEmpty()) return StubServer.fail("USERCreUserInvalidDisplayname");
        String gender = d.optString("gender", "0");
        if (!gender.matches("[012]")) return StubServer.fail("USERSetUserInfoDataErrorGender");
        String birthday = d.optString("birthday", "");
        if (!birthday.isEmpty() && !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) return StubServer.fail("USERSetUserInfoDataErrorBirthday");
        u.put("email", email).put("display_name", displayName).put("firstname", d.optString("firstname", ""))
                .put("lastname", d.optString("lastname", "")).put("gender", gender).put("news_letter", d.optInt("news_letter", 1));
        if (!birthday.isEmpty()) u.put("birthday", birthday);
        return StubServer.ok(null);
    }

    static Object changePassword(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null) return StubServer.fail("USERChangePassInvalidToken");
        JSONObject u = s.users.get(user);
        if (u == null) return StubServer.fail("USERChangePassNotFoundUser");
        boolean hashed = d.optInt("is_hash_password", 0) == 1;
        String current = hashed ? d.optString("current_password") : md5(d.optString("current_password"));
        if (!current.equalsIgnoreCase(u.optString("password_md5"))) return StubServer.fail("USERChangePassIncorrectOldPassword");
        String next = d.optString("new_password", "");
        if (next.isEmpty() || !next.equals(d.optString("confirm_password"))) return StubServer.fail("USERChangePassWrongConfirmPass");
        u.put("password_md5", hashed ? next.toLowerCase(Locale.ROOT) : md5(next));
        return StubServer.ok(null);
    }

    // ---- Facebook / LINE ---------------------------------------------------------------------------------------------

    static Object loginFacebook(StubServer s, JSONObject d) throws Exception {
        // No call goes to Facebook. The token's own text after the prefix is taken as the Facebook
        // id, so fbtoken-123 gives 123.
        String id = tokenId(d.optString("facebook_token", ""), FB_PREFIX);
        if (id == null) return StubServer.fail("USERUserLoginStartNotFoundAppIdFromFacebookToken");
        String user = userBy(s, "facebook_id", id);
        if (user == null) return StubServer.fail("USERUserLoginStartFBNotFoundUser");
        return StubServer.ok(new JSONObject().put("token", s.newToken(user)));
    }

    static Object matchFacebook(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null || !s.users.containsKey(user)) return StubServer.fail("USERuserMatchUserToFBInvalidInputToken");
        String id = tokenId(d.optString("facebook_token", ""), FB_PREFIX);
        if (id == null) return StubServer.fail("USERuserMatchUserToFBInvalidInputFacebookToken");
        JSONObject u = s.users.get(user);
        if (!u.optString("facebook_id", "").isEmpty()) return StubServer.fail("USERuserMatchUserToFBUserIsAlreadyMatch");
        if (userBy(s, "facebook_id", id) != null) return StubServer.fail("USERuserMatchUserToFBDuplicateFacebookId");
        u.put("facebook_id", id);
        return StubServer.ok(null);
    }

    static Object loginLine(StubServer s, JSONObject d) throws Exception {
        String id = tokenId(d.optString("line_access_token", ""), LINE_PREFIX);
        if (id == null) return StubServer.fail("Users_userLoginStartByLine_InvalidLineAccessToken");
        String user = userBy(s, "line_user_id", id);
        if (user == null) {
            // The failure carries a display name made up from the LINE id, since no LINE profile
            // is fetched.
            return StubServer.fail("Users_userLoginStartByLine_NotFoundUser")
                    .put("data", new JSONObject().put("line_user_id", id).put("display_name", "LINE " + id));
        }
        return StubServer.ok(new JSONObject().put("token", s.newToken(user)));
    }

    static Object matchLine(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null || !s.users.containsKey(user)) return StubServer.fail("Users_userMatchLineToUser_InvalidToken");
        String id = tokenId(d.optString("line_access_token", ""), LINE_PREFIX);
        if (id == null) return StubServer.fail("Users_userMatchLineToUser_InvalidLineAccessToken");
        if (userBy(s, "line_user_id", id) != null) return StubServer.fail("Users_userMatchLineToUser_DuplicateLineUser");
        s.users.get(user).put("line_user_id", id);
        return StubServer.ok(null);
    }

    // ---- The 1 Card ---------------------------------------------------------------------------------------------------

    static Object t1cLogin(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null || !s.users.containsKey(user)) return t1cFail("T1C_userLoginAndMatchT1CByLogin_InvalidToken", "Please sign in again.", 0);
        String email = d.optString("email", "").trim();
        JSONObject m = null;
        for (JSONObject x : t1cMembers.values()) {
            if (!email.isEmpty() && (email.equalsIgnoreCase(x.optString("email")) || email.equals(x.optString("card_no")))) m = x;
        }
        // Card passwords are stored and compared as plain text, after plain() undoes the app's
        // Base64.
        String password = plain(d.optString("password", ""));
        // A card whose password is still empty can never sign in, not even with an empty password.
        if (m == null || m.optString("password").isEmpty() || !m.optString("password").equals(password)) {
            return t1cFail("T1C_userLoginAndMatchT1CByLogin_InvalidEmailOrPassword", "The 1 Card e-mail or password is incorrect.", 1);
        }
        return t1cLinked(s, user, m);
    }

    static Object t1cRegister(StubServer s, JSONObject d, StubServer.Call c) throws Exception {
        String user = c.user();
        if (user == null || !s.users.containsKey(user)) return t1cFail("T1C_userMatchT1CByRegister_InvalidToken", "Please sign in again.", 0);
        JSONObject m = t1cMembers.get(d.optString("t1c_card_no", "").trim());
        if (m == null) return t1cFail("T1C_userMatchT1CByRegister_InvalidCardNo", "The 1 Card number not found.", 1);
        String idCard = d.optString("id_card_no", "").trim();
        if (!idCard.matches("\\d{13}")) return t1cFail("T1C_userMatchT1CByRegister_InvalidIdCardNo", "The personal ID must have 13 digits.", 2);
        if (!idCard.equals(m.optString("id_card_no"))) return t1cFail("T1C_userMatchT1CByRegister_IdCardNotMatch", "The personal ID does not match the card.", 3);
        String email = d.optString("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return t1cFail("T1C_userMatchT1CByRegister_InvalidEmail", "Invalid e-mail.", 4);
        for (JSONObject x : t1cMembers.values()) {
            if (x != m && email.equalsIgnoreCase(x.optString("email"))) return t1cFail("T1C_userMatchT1CByRegister_EmailUsed", "This e-mail is already used.", 4);
        }
        String password = plain(d.optString("password", ""));
        if (password.length() < 6) return t1cFail("T1C_userMatchT1CByRegister_InvalidPassword", "The password must have at least 6 characters.", 5);
        // Registering a card that is already registered overwrites its e-mail and password.
        m.put("email", email).put("password", password);
        return t1cLinked(s, user, m);
    }

    static Object t1cForgotPassword(JSONObject d) throws Exception {
        String key = d.optString("email", "").trim();
        for (JSONObject m : t1cMembers.values()) {
            if (!key.isEmpty() && (key.equals(m.optString("card_no")) || key.equalsIgnoreCase(m.optString("email")))) {
                if (m.optString("email").isEmpty()) return t1cFail("T1C_userRequestPasswordT1C_NotRegistered", "This card has no e-mail registered yet.", 2);
                // No e-mail is sent; only the reply says so.
                return StubServer.ok(null).put("status", new JSONObject().put("success", true)
                        .put("message", "T1C_userRequestPasswordT1C_Success").put("description", "The password was sent to " + m.optString("email")));
            }
        }
        return t1cFail("T1C_userRequestPasswordT1C_NotFound", "Card number or e-mail not found.", 1);
    }

    private static Object t1cLinked(StubServer s, String user, JSONObject m) throws Exception {
        s.users.get(user).put("t1c_email", m.optString("email")).put("customer_mobile_id", m.optString("customer_mobile_id"));
        return StubServer.ok(new JSONObject().put("t1c_email", m.optString("email")).put("customer_mobile_id", m.optString("customer_mobile_id"))
                .put("total_balance_point", DetailApi.balance(s, user)));
    }

    private static JSONObject t1cFail(String message, String description, int code) throws Exception {
        JSONObject r = StubServer.fail(message, code);
        r.getJSONObject("status").put("description", description);
        return r;
    }

    /** The app sends T1C passwords Base64-encoded (Crypto.encode); plain text is taken as it is. */
    private static String plain(String password) {
        try {
            // Any text that decodes to printable ASCII is taken as Base64. So a plain password
            // that is also valid Base64 of printable text is decoded too.
            String decoded = new String(Base64.getMimeDecoder().decode(password), StandardCharsets.UTF_8);
            if (!decoded.isEmpty() && decoded.chars().allMatch(ch -> ch >= 32 && ch < 127)) return decoded;
        } catch (IllegalArgumentException e) {
            // not Base64
        }
        return password;
    }

    // ---- barcode search, student verification ------------------------------------------------------------------------

    /** Store/userSearchItems: filter {type isbn|title|all, value}; 80 per page; items in item_* form. ISBN: isbn13(id) or "978" + id. */
    static Object searchItems(JSONObject d) throws Exception {
        JSONObject f = d.optJSONObject("filter");
        String type = f == null ? "all" : f.optString("type", "all");
        String value = f == null ? "" : f.optString("value", "").trim().toLowerCase(Locale.ROOT).replace("-", "");
        if (value.isEmpty()) return StubServer.fail("Store_userSearchItems_InvalidInputData");
        List<StoreApi.Book> hits = new ArrayList<>();
        int bundle = d.has("bundle_type") ? d.optInt("bundle_type") : 0;
        for (StoreApi.Book b : StoreApi.Catalog.inBundle(bundle)) {
            // Books have no stored ISBN; one is derived from the id. An ISBN search therefore
            // matches only "978" plus the id, or isbn13(id).
            boolean ok = type.equals("isbn") ? ("978" + b.id).equals(value) || isbn13(b.id).equals(value)
                    : b.title.toLowerCase(Locale.ROOT).contains(value) || b.author.toLowerCase(Locale.ROOT).contains(value);
            if (ok) hits.add(b);
        }
        if (hits.isEmpty()) {
            JSONObject r = StubServer.fail("Store_userSearchItems_NotFoundItems").put("data", new JSONObject().put("count", 0));
            r.getJSONObject("status").put("description", "No book found for \"" + value + "\".");
            return r;
        }
        hits.sort(Comparator.comparingInt((StoreApi.Book b) -> -b.day).thenComparingInt(b -> b.id));
        int per = Math.max(1, Integer.parseInt(d.optString("result_per_page", "80")));
        int pageNo = Math.max(1, Integer.parseInt(d.optString("page_no", "1")));
        JSONArray items = new JSONArray();
        // Page 2 at 80 per page lists hits 80 to 159. A page past the end gives an empty items
        // list that still carries the full count.
        for (int i = (pageNo - 1) * per; i < Math.min(hits.size(), pageNo * per); i++) items.put(hits.get(i).toItem());
        return StubServer.ok(new JSONObject().put("result_type", "search").put("items", items).put("count", hits.size())
                .put("page_no", pageNo).put("result_per_page", per));
    }

    /**
     * The book's ISBN-13 as printed in its EAN-13 barcode: "978", the id in 9 digits, then the check digit
     * (book 1001 -> 9780000010018). StoreApi's short form "978" + id is taken too.
     */
    public static String isbn13(int bookId) {
        // For 1001 the weighted sum is 9 + 21 + 8 + 1 + 3 = 42, so the check digit is (10 - 2) %
        // 10 = 8. The outer % 10 turns a check of 10 into 0.
        String twelve = "978" + String.format("%09d", bookId);
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return twelve + (10 - sum % 10) % 10;
    }

    /** Bundle/SendUserDataToVerify (multipart): data {"user_id"} and an image part; the verification itself is done by staff later. */
    static Object verifyUpload(StubServer s, JSONObject d) throws Exception {
        String userId = d.optString("user_id", "");
        byte[] image = s.uploads.get("image");
        for (JSONObject u : s.users.values()) {
            if (!userId.isEmpty() && userId.equals(u.optString("user_id"))) {
                if (image == null || image.length == 0) return StubServer.fail("Bundle_SendUserDataToVerify_NoImage");
                // Only the image's size is kept, and a later upload for the same user replaces it.
                verifyUploads.put(userId, image.length);
                return StubServer.ok(null);
            }
        }
        return StubServer.fail("Bundle_SendUserDataToVerify_NotFoundUser");
    }

    // ---- web pages -----------------------------------------------------------------------------------------------------

    /**
     * The simple pages of the web and contact tabs and the settings' web views (news feed, the web tab's home page, contact
     * form, customer info and the account pages of /Page.php: list_my_subscription, list_my_privilege_meb, list_my_device,
     * list_my_order_history). An account page lists the data of the user of its token (query, posted form or the site's
     * session cookie), or of a posted username and password (the login screen's device list); with neither it asks to sign in.
     */
    public static byte[] page(String path, String query) throws Exception {
        String q = query == null ? "" : query;
        String title;
        String body;
        if (q.contains("action=list_my_")) {
            String user = pageUser(StubServer.get(), StubServer.form(new byte[0], q));
            title = q.contains("action=list_my_subscription") ? "My Subscription" : q.contains("action=list_my_privilege") ? "My Privilege"
                    : q.contains("action=list_my_device") ? "My Devices" : "Order History";
            body = "<h1>" + title + "</h1>" + (user == null ? "<p>Please sign in to the store to see this page.</p>" : "<ul>" + accountList(title, user) + "</ul>");
        } else if (path.startsWith("/newsfeed") || path.startsWith("/home/")) {
            title = "News";
            // the store's newest books
            List<StoreApi.Book> books = new ArrayList<>(StoreApi.Catalog.books.values());
            books.sort(Comparator.comparingInt((StoreApi.Book b) -> -b.day));
            StringBuilder news = new StringBuilder("<h1>News</h1><p>New in the e-book market:</p><ul>");
            for (StoreApi.Book b : books.subList(0, Math.min(5, books.size()))) news.append("<li>").append(b.title).append(" by ").append(b.author).append("</li>");
            body = news.append("</ul>").toString();
        } else if (path.startsWith("/form_contact")) {
            title = "Contact Us";
            body = "<h1>Contact Us</h1><form method='post'><textarea name='message'></textarea><input type='submit' value='Send'/></form>";
        } else if (path.startsWith("/page_show_customer_info_t1c")) {
            title = "My The 1 Card";
            String user = pageUser(StubServer.get(), StubServer.form(new byte[0], q));
            body = "<h1>My The 1 Card</h1><p>" + (user == null ? "Please sign in to the store to see this page." : "Points: " + DetailApi.balance(StubServer.get(), user)) + "</p>";
        } else {
            return null;
        }
        return ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The page's user: its token's, else the one whose username and password were posted; null when neither. */
    private static String pageUser(StubServer s, Map<String, String> f) {
        String user = s.tokenUser(f.get("token")), name = f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        if (user != null || !s.users.containsKey(name)) return user;
        // The posted password is always hashed here, so posting the stored hash instead of the
        // password does not sign the page in.
        return md5(f.getOrDefault("password", "")).equalsIgnoreCase(s.users.get(name).optString("password_md5")) ? name : null;
    }

    /** The rows of an account page: the user's subscriptions (however got), bundles, signed-in devices or orders (DetailApi's). */
    private static String accountList(String page, String user) throws Exception {
        StringBuilder rows = new StringBuilder();
        if (page.equals("My Subscription")) {
            for (Map.Entry<Integer, Integer> e : StoreApi.Catalog.subscriptionsOf(user).entrySet())
                rows.append("<li>").append(StoreApi.Catalog.magazineTitles.get(e.getKey())).append(": ").append(e.getValue()).append(" issues to come</li>");
        } else if (page.equals("My Privilege")) {
            for (Map.Entry<Integer, java.util.Date> b : StoreApi.Catalog.bundlesOf(user).entrySet())
                rows.append("<li>").append(StoreApi.Catalog.bundles.get(b.getKey()).name).append(" until ")
                        .append(new java.text.SimpleDateFormat("yyyy-MM-dd").format(b.getValue())).append("</li>");
        } else if (page.equals("My Devices")) {
            for (String device : UsersApi.devices.getOrDefault(user, java.util.Collections.emptySet())) rows.append("<li>Device ").append(device).append("</li>");
        } else {
            synchronized (DetailApi.orders) {
                for (JSONObject o : DetailApi.orders.values()) {
                    if (!user.equals(o.optString("user"))) continue;
                    JSONArray items = o.optJSONArray("items");
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        boolean book = "book".equals(it.optString("item_type"));
                        StoreApi.Book b = book ? StoreApi.Catalog.book(it.optInt("item_id")) : null;
                        JSONObject u = "bundle".equals(it.optString("item_type")) ? DetailApi.bundleItem(it.optInt("item_id")) : null;
                        // A magazine item id is first looked up as a title, then as a package by
                        // dividing it by 10. For example, 52 falls back to the title of 5.
                        String title = book ? (b == null ? "Book " + it.optInt("item_id") : b.title)
                                : u != null ? StoreApi.Catalog.bundles.get(u.getInt("bundle_type")).name
                                : StoreApi.Catalog.magazineTitles.getOrDefault(it.optInt("item_id"), // a title (web cart) or one of its packages
                                        StoreApi.Catalog.magazineTitles.getOrDefault(it.optInt("item_id") / 10, "Subscription " + it.optInt("item_id")));
                        names.append(names.length() > 0 ? ", " : "").append(title);
                    }
                    rows.append("<li>Order ").append(o.optString("order_no")).append(": ").append(names).append(" ").append(o.optDouble("amount"))
                            .append(" THB ").append(o.optBoolean("paid") ? "paid" : "not paid").append("</li>");
                }
            }
        }
        return rows.length() > 0 ? rows.toString() : "<li>None yet.</li>";
    }

    // ---- data helpers for tests ----------------------------------------------------------------------------------------

    /** Makes a one-time code that Bundle/userAssignBundleTypebyCode (StoreApi) accepts for that bundle (student verification). */
    public static void addMembershipCode(String code, int bundleType) {
        // The code is stored upper-cased, so abc12 is kept as ABC12.
        StoreApi.Catalog.bundleCodes.put(code.toUpperCase(Locale.ROOT), bundleType);
    }

    // ---- helpers -------------------------------------------------------------------------------------------------------

    static String md5(String text) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user name whose record holds that value under that key, or null. */
    static String userBy(StubServer s, String key, String value) {
        for (Map.Entry<String, JSONObject> e : s.users.entrySet()) {
            // Records without the key are skipped, because optString gives null for them.
            if (value.equals(e.getValue().optString(key, null))) return e.getKey();
        }
        return null;
    }

    private static String tokenId(String token, String prefix) {
        // A token that is only the prefix, such as fbtoken-, gives null and is refused.
        return token.startsWith(prefix) && token.length() > prefix.length() ? token.substring(prefix.length()) : null;
    }
}
