/*
 * Holds one process-wide SQLite helper for the ailexing.db file and hands out readable or writable
 * connections from it. getInstance must run first, since it builds the helper that the static
 * getDb and the instance methods use. On first open the helper creates the vote and allstartop
 * tables. close releases the helper and clears the singleton, so the next getInstance builds a new
 * one.
 */
package com.galrebex.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galrebex.db.table.AllStartopTable;
import com.galrebex.db.table.VoteTable;

public class AilexingDatabase {

    private static final String TAG = AilexingDatabase.class.getSimpleName();
    public static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "ailexing.db";

    private static AilexingDatabase sInstance = null;
    // Database open/upgrade helper
    private static DatabaseHelper mOpenHelper = null;
    private Context mContext = null;

    private AilexingDatabase(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers. The context from the
     * first call is kept and later ones are ignored.
     */
    public static synchronized AilexingDatabase getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new AilexingDatabase(context);
        }

        return sInstance;
    }

    public SQLiteOpenHelper getSQLiteOpenHelper() {
        return mOpenHelper;
    }

    public static SQLiteDatabase getDb(boolean isWriteable) {
        SQLiteDatabase db = null;
        if (isWriteable == true) {
            db = mOpenHelper.getWritableDatabase();
        } else {
            db = mOpenHelper.getReadableDatabase();
        }
        return db;
    }

    public void close() {
        if (sInstance != null) {
            mOpenHelper.close();
            sInstance = null;
        }
    }

    /**
     * Empties voteinfo only; rows in allstartopinfo stay.
     */
    public void clearData() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM voteinfo");
    }

    private static void createAllTables(SQLiteDatabase db) {
        db.execSQL(VoteTable.getCreateSQL());
        db.execSQL(AllStartopTable.getCreateSQL());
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
            Log.d(TAG, "Create ailexingDatabase.");
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs, so a change of DATABASE_VERSION leaves the existing tables as they were.
            // onCreate runs just for a new file.
            Log.e(TAG, "Upgrade ailexingDatabase.");
        }

        @Override
        public synchronized void close() {
            Log.d(TAG, "Close ailexingDatabase.");
            super.close();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d(TAG, "Open ailexingDatabase.");
            super.onOpen(db);
        }
    }

}
