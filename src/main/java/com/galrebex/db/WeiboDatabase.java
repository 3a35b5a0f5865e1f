/*
 * Owns the SQLite helper for pixcooweibo.db, which holds one table of account rows keyed by a text
 * _id. getInstance builds the helper once, and getDb, clearData and close all go through it. A new
 * file gets the table plus four seed rows. An upgrade from any older version runs one insert that
 * writes the row with _id '4'.
 */
package com.galrebex.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galrebex.db.table.WeiboTable;

public class WeiboDatabase {

    private static final String TAG = WeiboDatabase.class.getSimpleName();
    public static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "pixcooweibo.db";

    private static WeiboDatabase sInstance = null;
    // Database open/upgrade helper
    private DatabaseHelper mOpenHelper = null;
    private Context mContext = null;

    private WeiboDatabase(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    public static synchronized WeiboDatabase getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new WeiboDatabase(context);
        }

        return sInstance;
    }

    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mOpenHelper;
    }

    public SQLiteDatabase getDb(boolean isWriteable) {
        SQLiteDatabase db = null;
        if (isWriteable == true) {
            db = mOpenHelper.getWritableDatabase();
        } else {
            db = mOpenHelper.getReadableDatabase();
        }
        return db;
    }

    /**
     * Clearing sInstance makes the next getInstance build a fresh helper. A reference to this
     * object kept elsewhere still points at the closed helper.
     */
    public void close() {
        if (sInstance != null) {
            mOpenHelper.close();
            sInstance = null;
        }
    }

    /**
     * Deletes every row, the seed rows included. This class adds them again only when onCreate or
     * onUpgrade runs.
     */
    public void clearData() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM weiboinfo");
    }

    private static void createAllTables(SQLiteDatabase db) {
        db.execSQL(WeiboTable.getCreateSQL());
    }

    private static void insertALLTables(SQLiteDatabase db) {
        db.execSQL(WeiboTable.getInsertSQL());
    }

    private static void dropAllTables(SQLiteDatabase db) {
        db.execSQL(WeiboTable.getDropSQL());
    }

    private static void updateTables(SQLiteDatabase db) {
        db.execSQL(WeiboTable.getUpdateSQL());
    }

    @SuppressLint("ParserError")
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public DatabaseHelper(Context context) {
            this(context, DATABASE_NAME, DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Create Database");
            // The order matters: the insert needs the table to exist first.
            createAllTables(db);
            insertALLTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e(TAG, "Upgrade Database.");
            // Runs for any oldVersion below 5. Because _id is primary key on conflict replace, an
            // existing row '4' is replaced with blank fields rather than making the insert fail.
            updateTables(db);
        }

        @Override
        public synchronized void close() {
            Log.d(TAG, "Close Database.");
            super.close();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d(TAG, "Open Database.");
            super.onOpen(db);
        }
    }

}
