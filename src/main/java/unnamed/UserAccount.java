/*
 * Holds one user's profile and shelf fields, mostly set through plain setters, plus a few derived
 * values. The user name is stored lowercased and drives both getCode, which builds a short
 * uppercase code from the id and name, and loadTimeDiffFromDb, which reads that name's time-diff
 * blob from the users table and stores it through applyTimeDiff. Because loadTimeDiffFromDb looks
 * up its row by that name, setUserName should run first. hasRateAppShown decides from rateAppTime
 * and today's date key.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ActivityCompat21;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;

public final class UserAccount {
    public String userId;

    private String userName;
    public String shortName;
    public String displayName;
    public String longName;
    public String description;
    public String coverPath;
    public int category;
    public String thumbnail;
    public String author;
    public String url;
    public int rank;
    public String sku;

    public int downloadState = 0;
    public int pageCount = 1;
    public String filePath;
    public int updateCount = 0;
    public int rateAppTime = 0;

    public int bookmarkCount = 0;
    public int order = 1;
    public String mode = "normal";

    public boolean isSelected = false;
    public String note = "";

    public boolean purchased = false;

    public boolean visible = true;
    /**
     * Initial value only; the constructor overwrites it.
     */
    public boolean showPrice = !AppConfig.isEinkReader;
    public boolean enabled = true;

    private byte[] timeDiff;
    public int position = -1;
    public boolean hasTimeDiff = false;
    public boolean epubLightMode = false;

    public UserAccount() {
        // Prices are hidden for the NIP vendor code or on e-ink readers, and shown otherwise.
        if (!"NIP".equals(AppConfig.vendorCode) && !AppConfig.isEinkReader) {
            this.showPrice = true;
        } else {
            this.showPrice = false;
        }
    }

    public final void setCategory(int category) {
        this.category = category;
    }

    public final void setUserId(String id) {
        this.userId = id;
    }

    public final void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public final void applyTimeDiff(byte[] date, byte[] diffDate) {
        // Marks the diff as present even when diffDate is null; getTimeDiff then hands out a fresh
        // one-element array.
        this.hasTimeDiff = true;

        this.timeDiff = diffDate;

        String message = "User time diff " + java.util.Arrays.toString(timeDiff);
        ActivityCompat21.a.a(message);
    }

    public final byte[] getTimeDiff() {
        if (timeDiff == null) {
            // Created lazily and kept, so callers never receive null and repeated calls return the
            // same array.
            timeDiff = new byte[1];
        }
        return timeDiff;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final void setUserName(String userName) {
        // Throws NullPointerException on a null name; the lowercasing here is undone by the
        // uppercase step in getCode.
        this.userName = userName.toLowerCase();
    }

    public final String getCode() {
        String shortCode = "";

        String id = userId;
        // Without an id there is no code, only an empty string.
        if (id == null || id.length() == 0) {
            return shortCode;
        }

        char c1;
        // Missing name letters become spaces, so a one-letter name still yields a code.
        if (userName != null && userName.length() > 0) {
            c1 = userName.charAt(0);
        } else {
            c1 = ' ';
        }

        char c2;
        if (userName != null && userName.length() > 1) {
            c2 = userName.charAt(1);
        } else {
            c2 = ' ';
        }

        int realLen = id.length();

        // second name letter, the id reversed with each digit shifted by one, then the first name letter
        StringBuilder sb = new StringBuilder();
        sb.append(c2);
        // Worked example: name "ab" and id "190" give "b", then '0','9','1' shifted to '1','0','2'
        // (the '9' wraps via (58-48)%10+48), then "a", uppercased to "B102A".
        for (int i = realLen - 1; i >= 0; i--) {
            char c = id.charAt(i);
            c += 1;
            if (c > 57) { //9 = 57
                c = (char) ((c - 48) % 10 + 48);
            }
            sb.append(c);
        }
        sb.append(c1);

        shortCode = sb.toString();

        shortCode = shortCode.toUpperCase();
        return shortCode;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final String getUserName() {
        String userName = this.userName;
        // Never returns null; an unset name reads as an empty string.
        if (userName == null) {
            userName = "";
        }
        return userName;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final void setLongName(String longName) {
        this.longName = longName;
    }

    public final String getDisplayName() {
        // Falls back to a fixed placeholder text when no display name was set.
        String name = "(non-specify displayname)";
        if (displayName != null) {
            name = displayName;
        }
        return name;
    }

    public final void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final boolean hasRateAppShown() {
        String msg = "hasRateAppShown = " + rateAppTime;
        GlobalVariables.logVerbose();

        boolean shown = false;
        if (rateAppTime != 0) {
            // A stored value of 1 always counts as shown; any other nonzero value counts once at
            // least 14 date-key units have passed, e.g. today 120 minus stored 100 gives 20, so
            // shown.
            if (rateAppTime == 1) {
                shown = true;
            } else {
                int diff = GlobalVariables.getTodayDateKey() - rateAppTime;
                if (diff >= 14) shown = true;
            }
        }
        return shown;
    }

    public final void loadTimeDiffFromDb() {
        //load user timestamp diff data
        SQLiteDatabase wdb = GlobalVariables.dbHelper.getReadableDatabase();

        String sql = "SELECT users.time_stamp, users.time_diff FROM users WHERE user_name = ?";
        // The user name is the only filter, so it must be set first; with several matching rows,
        // the last row's blobs win.
        Cursor c1 = wdb.rawQuery(sql, new String[]{userName});

        byte[] userTimeStamp01 = null;
        byte[] userTimeDiff01 = null;
        if (c1.moveToFirst()) {
            for (; !c1.isAfterLast(); c1.moveToNext()) {
                userTimeStamp01 = c1.getBlob(c1.getColumnIndex("time_stamp"));
                userTimeDiff01 = c1.getBlob(c1.getColumnIndex("time_diff"));
            }
        }
        // The cursor and database are closed before the blobs are processed further.
        c1.close();
        wdb.close();

        // Each blob is passed to ActivityCompat21.a.b with a key built from the user name and its
        // column name; on an exception, the raw blob read from the table is kept.
        if (userTimeStamp01 != null) {
            try {
                userTimeStamp01 = ActivityCompat21.a.b(KeyUtil.toKey(KeyUtil.combine(this.userName, "time_stamp")), userTimeStamp01);
            } catch (Exception e) {
                String message = "error: " + e.toString();
                GlobalVariables.logTrace();
                e.printStackTrace();
            }
        }

        if (userTimeDiff01 != null) {
            try {
                userTimeDiff01 = ActivityCompat21.a.b(KeyUtil.toKey(KeyUtil.combine(this.userName, "time_diff")), userTimeDiff01);
            } catch (Exception e) {
                String message = "error: " + e.toString();
                GlobalVariables.logTrace();
                e.printStackTrace();
            }
        }

        // Called even when no row matched, which leaves timeDiff null and hasTimeDiff true.
        applyTimeDiff(userTimeStamp01, userTimeDiff01);
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final String getUrl() {
        return url;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    public final void setNote(String note) {
        // Null, or the literal text "null" in any letter case, becomes an empty note.
        if (note == null || note.equalsIgnoreCase("null")) {
            this.note = "";
        } else {
            this.note = note;
        }
    }

    public final boolean hasUrl() {
        // Null, empty and the text "null" in any case all count as no URL.
        if (url != null && !"null".equalsIgnoreCase(url) && !"".equalsIgnoreCase(url)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setSku(String sku) {
        this.sku = sku;
    }
}
