package com.belroto.meb;

import android.database.sqlite.SQLiteDatabase;

/**
 * A cached thumbnail record of the local "items" table (path, name).
 */
public class Item {
    public Item() {
    }

    /**
     * Deletes this device's item records matching the given WHERE text (e.g. path = "imgs").
     */
    public void deleteAllLocal(String where) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        db.delete("items", where, null);
    }
}
