/*
 * Keeps one saved playback position per string id in a local SQLite table, play_state, along with
 * the time it was written. onCreate builds the table from the PlayState column names, and
 * onUpgrade drops and rebuilds it. insert, query and delete all address a row through the same
 * escaped _id comparison built in getWhereString. Each call opens a readable or writable database
 * on demand.
 */
package com.garlavo.android.kylintv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.garlavo.android.common.util.Log;

import java.util.HashMap;

public class PlayStateDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "play_state.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Maps each column to itself, so the query builder exposes only _id, position and time.
     */
    private static final HashMap<String, String> PROJECTION_MAP = new HashMap<>();
    private static final String TAG = "Play State Database";

    public static final class PlayState implements BaseColumns {
        public static final String POSITION = "position";
        public static final String TABLE_NAME = "play_state";
        public static final String TIME = "time";
    }

    static {
        PROJECTION_MAP.put(PlayState._ID, PlayState._ID);
        PROJECTION_MAP.put(PlayState.POSITION, PlayState.POSITION);
        PROJECTION_MAP.put(PlayState.TIME, PlayState.TIME);
    }

    public PlayStateDatabaseHelper(Context context) {
        // The version is passed as 1, matching DATABASE_VERSION. Raising it makes SQLiteOpenHelper
        // call onUpgrade, which discards every saved position.
        super(context, DATABASE_NAME, null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(PlayState.TABLE_NAME);
        builder.append("(");
        builder.append(PlayState._ID);
        builder.append(" TEXT NOT NULL PRIMARY KEY,");
        builder.append(PlayState.POSITION);
        builder.append(" INTEGER NOT NULL,");
        builder.append(PlayState.TIME);
        builder.append(" INTEGER NOT NULL);");
        db.execSQL(builder.toString());
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Upgrading database from version ");
        stringBuilder.append(oldVersion);
        stringBuilder.append(" to ");
        stringBuilder.append(newVersion);
        stringBuilder.append(", which will destroy all old data");
        Log.w(TAG, stringBuilder.toString());
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ");
        builder.append(PlayState.TABLE_NAME);
        db.execSQL(builder.toString());
        onCreate(db);
    }

    /**
     * Returns 0 for a null id, for an id with no row, and for a stored position of zero or below.
     * For example, a stored -5 comes back as 0 and a stored 12000 as 12000.
     */
    public int query(String id) {
        int result = 0;
        if (id != null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(PlayState.TABLE_NAME);
            qb.setProjectionMap(PROJECTION_MAP);
            qb.appendWhere(getWhereString(id));
            Cursor c = qb.query(getReadableDatabase(), null, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getInt(c.getColumnIndex(PlayState.POSITION));
                }
                c.close();
            }
        }
        if (result <= 0) {
            return 0;
        }
        return result;
    }

    /**
     * Unlike query, a null id is not checked here, so it throws NullPointerException inside
     * getWhereString.
     */
    public void delete(String id) {
        getWritableDatabase().delete(PlayState.TABLE_NAME, getWhereString(id), null);
    }

    public void insert(String id, int position) {
        ContentValues values = new ContentValues();
        values.put(PlayState._ID, id);
        values.put(PlayState.POSITION, Integer.valueOf(position));
        values.put(PlayState.TIME, Long.valueOf(System.currentTimeMillis()));
        // _id is the primary key, so inserting an id that already has a row hits a constraint
        // conflict. SQLiteDatabase.insert then returns -1 and the old row stays, so replacing a
        // position takes a delete first.
        getWritableDatabase().insert(PlayState.TABLE_NAME, PlayState._ID, values);
    }

    private static String getWhereString(String id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PlayState._ID);
        stringBuilder.append("='");
        // Doubling single quotes keeps the id inside the SQL string literal: id a'b becomes
        // _id='a''b'.
        stringBuilder.append(id.replace("'", "''"));
        stringBuilder.append("'");
        return stringBuilder.toString();
    }
}
