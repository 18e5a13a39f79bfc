/*
 * A SQLite store, one table in drm.db, that maps a media URL to the key set ID of an offline
 * license, the local file that license belongs to and the time it was first activated. Rows are
 * created by insertLicense, keyed on URL. updateDownloadFilePath links a row to a file, and after
 * that rows are looked up, activated and deleted by that file path. queryLicenseDetails combines
 * the stored row with a live query through NeuOfflineLicenseHelper to build a LicenseDetails with
 * an expiry time and a play time. Each public method opens the writable database on the calling
 * thread.
 */
package com.garlavo.media.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.garlavo.media.neuplayer.NeuOfflineLicenseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class DRMLicenseDBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    /**
     * Marks an activation time that hasn't been set yet, and is also what insertLicense returns
     * when it writes nothing.
     */
    private static final int DEFAULT_UNSET_VALUE = -1;

    private static final String DB_NAME = "drm.db";

    /**
     * Match by the URL key; used only by updateDownloadFilePath.
     */
    private static final String QUERY_WHERECLAUSE_URL = LicenseTable.COLUMN_URL + "=?";

    /**
     * Match by the stored file path; used by the delete, query and activation methods.
     */
    private static final String QUERY_WHERECLAUSE_FILE = LicenseTable.COLUMN_OFFLINE_PATH + "=?";

    private static final String[] QUERY_COLUMNS = {
            LicenseTable.COLUMN_URL,
            LicenseTable.COLUMN_ACTIVATION_TIME,
            LicenseTable.COLUMN_OFFLINE_PATH,
            LicenseTable.COLUMN_KEYSET_ID
    };

    /**
     * URL is the primary key, so there is one row per source; the file path is not unique, so
     * lookups by path take the last row the cursor returns.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LicenseTable.TABLE_NAME + " (" +
                    LicenseTable.COLUMN_URL + " TEXT PRIMARY KEY NOT NULL," +
                    LicenseTable.COLUMN_ACTIVATION_TIME + " INTEGER," +
                    LicenseTable.COLUMN_OFFLINE_PATH + " TEXT," +
                    LicenseTable.COLUMN_KEYSET_ID + " TEXT )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LicenseTable.TABLE_NAME;

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    DRMLicenseDBHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any version change drops the table and recreates it empty, which discards every stored
        // license.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * An empty source or key set ID returns -1 without writing. Otherwise any existing row for the
     * same URL is replaced, so acquiring again resets activation to -1 and clears the file path.
     * Returns the new row ID, or -1 on failure.
     */
    public long insertLicense(final String dataSource, final String keySetId) {
        long result = DEFAULT_UNSET_VALUE;
        if (!TextUtils.isEmpty(dataSource) && !TextUtils.isEmpty(keySetId)) {
            final SQLiteDatabase dbw = getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put(LicenseTable.COLUMN_URL, dataSource);
            values.put(LicenseTable.COLUMN_ACTIVATION_TIME, DEFAULT_UNSET_VALUE);
            values.put(LicenseTable.COLUMN_OFFLINE_PATH, "");
            values.put(LicenseTable.COLUMN_KEYSET_ID, keySetId);
            result = dbw.insertWithOnConflict(LicenseTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return result;
    }

    /**
     * Deletes every row whose offline path equals the argument and returns how many were removed.
     */
    public int deleteLicense(final String filePath) {
        final SQLiteDatabase dbw = getWritableDatabase();
        return dbw.delete(LicenseTable.TABLE_NAME, QUERY_WHERECLAUSE_FILE, new String[]{filePath});
    }

    /**
     * Returns null when no row matches; if several rows share the path, the last one the cursor
     * yields wins.
     */
    public String queryLicenseKeySetId(final String filePath) {
        final SQLiteDatabase dbw = getWritableDatabase();
        final Cursor cursor = dbw.query(LicenseTable.TABLE_NAME,
                new String[]{LicenseTable.COLUMN_KEYSET_ID},
                QUERY_WHERECLAUSE_FILE,
                new String[]{filePath}, null, null, null
        );
        String result = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            result = cursor.getString(cursor.getColumnIndex(LicenseTable.COLUMN_KEYSET_ID));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public LicenseDetails queryLicenseDetails(final String filePath, final String licenseServer) {
        final SQLiteDatabase dbw = getWritableDatabase();
        final Cursor cursor = dbw.query(LicenseTable.TABLE_NAME,
                QUERY_COLUMNS,
                QUERY_WHERECLAUSE_FILE,
                new String[]{filePath}, null, null, null
        );
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            cursor.getString(cursor.getColumnIndex(LicenseTable.COLUMN_URL));
            final long activeTime = cursor.getLong(cursor.getColumnIndex(LicenseTable.COLUMN_ACTIVATION_TIME));
            final String keySetID = cursor.getString(cursor.getColumnIndex(LicenseTable.COLUMN_KEYSET_ID));
            // Closed before any of the returns below, so the cursor is released on every path of
            // this branch.
            cursor.close();

            if (TextUtils.isEmpty(keySetID)) {
                return null;
            }

            // The key set ID is stored as text and turned back into bytes with the platform
            // default charset, the same charset DRMLicenseManager used to make the text.
            final byte[] ksid = keySetID.getBytes();
            final NeuOfflineLicenseHelper helper = new NeuOfflineLicenseHelper(filePath, licenseServer);
            try {
                final Pair<Long, Long> infos = helper.getLicenseDurationRemainingSec(ksid);
                if (infos == null) {
                    return null;
                }
                // first is the license's remaining seconds, turned into an absolute expiry: 3600
                // remaining gives now plus 3,600,000 ms. second is copied unchanged into playTime.
                final LicenseDetails result = new LicenseDetails(new Date(System.currentTimeMillis() + infos.first * 1000L));
                // Activation times stay at -1 until updateLicenseActivation stores a real time, so
                // any positive value means the license has been activated.
                result.active = activeTime > 0;
                result.keySetId = ksid;
                result.playTime = infos.second;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Matches on the URL written by insertLicense; empty arguments skip the update, and no row is
     * created if the URL isn't stored.
     */
    public void updateDownloadFilePath(final String dataSource, final String downloadCompleteFilePath) {
        if (!TextUtils.isEmpty(dataSource) && !TextUtils.isEmpty(downloadCompleteFilePath)) {
            final SQLiteDatabase dbw = getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put(LicenseTable.COLUMN_OFFLINE_PATH, downloadCompleteFilePath);
            dbw.updateWithOnConflict(LicenseTable.TABLE_NAME, values, QUERY_WHERECLAUSE_URL, new String[]{dataSource}, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Only rows still at -1 are updated, so the first activation time stays and later calls change
     * nothing; negative times and an empty path are ignored. Example: calls at 1000 and then 2000
     * leave 1000 stored.
     */
    public void updateLicenseActivation(final String filePath, final long activationDate) {
        if (!TextUtils.isEmpty(filePath) && activationDate >= 0L) {
            final SQLiteDatabase dbw = getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put(LicenseTable.COLUMN_ACTIVATION_TIME, activationDate);
            dbw.updateWithOnConflict(LicenseTable.TABLE_NAME,
                    values,
                    QUERY_WHERECLAUSE_FILE + " AND " + LicenseTable.COLUMN_ACTIVATION_TIME + "=" + DEFAULT_UNSET_VALUE,
                    new String[]{filePath},
                    SQLiteDatabase.CONFLICT_IGNORE
            );
        }
    }

    /**
     * Parses text in the form yyyy-MM-dd'T'HH:mm:ss'Z' as UTC time. Returns null for empty input,
     * and also for text that doesn't match after the parse error is logged.
     */
    private Date parseServerDate(final String date) {
        Date result = null;
        if (!TextUtils.isEmpty(date)) {
            final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sf.setTimeZone(UTC);
            try {
                result = sf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Table and column names shared by the schema string and every query.
     */
    private static class LicenseTable implements BaseColumns {
        static final String TABLE_NAME = "license";

        static final String COLUMN_URL = "url";

        static final String COLUMN_ACTIVATION_TIME = "activation_time";

        static final String COLUMN_OFFLINE_PATH = "offline_path";

        static final String COLUMN_KEYSET_ID = "keyset_id";
    }
}
