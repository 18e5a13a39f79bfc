/*
 * Keeps one SQLite row per url with its Last-Modified value and body text. A caller reads the
 * stored Last-Modified with getHttpData for a conditional request, and stores a fresh answer with
 * insertHttpData. Both methods synchronize on the cache object, so a read and a replacement never
 * interleave.
 */
package com.garlavo.android.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores http answers with their Last-Modified value, so that an unchanged answer (304) is read
 * from here.
 */
public class HttpDataCache extends SQLiteOpenHelper {

    private static final String TABLE = "http_data";

    HttpDataCache(Context context) {
        // Schema version 1; raising it runs onUpgrade.
        super(context, "http_data_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With url as primary key, a second insert for the same url conflicts, and
        // insertWithOnConflict resolves that by replacing the row.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, last_modified TEXT, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no cached answers: the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * @return the stored answer; its fields are null when nothing is stored for the url.
     */
    public synchronized HttpData getHttpData(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"last_modified", "content"}, "url = ?",
                new String[]{url}, null, null, null);
        try {
            // A missing row gives an HttpData with both fields null rather than null itself, so
            // the returned object never needs a null check.
            return cursor.moveToFirst() ? new HttpData(cursor.getString(0), cursor.getString(1)) : new HttpData(null, null);
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            cursor.close();
        }
    }

    /**
     * Stores the answer for the url, replacing an earlier one.
     */
    public synchronized void insertHttpData(String url, String lastModified, String content) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("last_modified", lastModified);
        values.put("content", content);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Immutable pair of a stored answer's Last-Modified value and content.
     */
    public static class HttpData {
        private final String lastModified;
        private final String content;

        HttpData(String lastModified, String content) {
            this.lastModified = lastModified;
            this.content = content;
        }

        public String getLastModified() {
            return lastModified;
        }

        public String getContent() {
            return content;
        }
    }
}
