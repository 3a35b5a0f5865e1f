/*
 * Holds the history table name and its column names as constants; no SQL is built here.
 */
package com.galrebex.db.table;

import android.provider.BaseColumns;

public final class HistoryTable implements BaseColumns {

    public static final String TAG = HistoryTable.class.getSimpleName();

    /**
     * Unlike the column names this is not final, so an assignment anywhere changes the name that
     * every later reader sees.
     */
    public static String TABLE_NAME = "history";
    public static final String ID = "id";
    public static final String LEFTPATH = "leftpath";
    public static final String RIGHTPATH = "rightpath";
    public static final String SIMILARITY = "similarity";
    public static final String MATCHDESC = "match_desc";
    public static final String FACEDESC = "face_desc";
    public static final String CREATETIME = "createtime";
    public static final String ITYPE = "itype";
    public static final String SEARCHIMG = "searchImg";
    public static final String RECORDID = "recordId";

}
