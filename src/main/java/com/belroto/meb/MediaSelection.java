package com.belroto.meb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import unnamed.AppConfig;

/**
 * The local thumbnail image files named by the "items" records.
 */
public class MediaSelection {
    public MediaSelection() {
    }

    /**
     * Deletes the thumbnail files of the item records matching the given WHERE text (e.g.
     * path = "imgs"); a record's file is the thumbnail folder + its path + "/" + its name.
     */
    public void deleteAllLocal(String where) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor cursor = db.query("items", new String[]{"path", "name"}, where, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (name != null) {
                    File file = new File(AppConfig.getThumbnailDir() + cursor.getString(0) + "/" + name);
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
}
