/*
 * Names the allstartopinfo table and builds its create statement, which AilexingDatabase runs when
 * the file is first created.
 */
package com.galrebex.db.table;

import android.provider.BaseColumns;

public final class AllStartopTable implements BaseColumns {

    public static final String TAG = AllStartopTable.class.getSimpleName();

    public static final String TABLE_NAME = "allstartopinfo";

    public static final String FIELD_ALLTARTTOP_ID = "id";
    public static final String FIELD_ALLTARTTOP_IMAGE = "image";
    public static final String FIELD_ALLTARTTOP_NUMBER = "number";
    public static final String FIELD_ALLTARTTOP_NAME = "name";

    /**
     * Lists the columns in the same order as getCreateSQL, so it can serve as a query projection.
     */
    public static final String[] TABLE_COLUMNS = new String[]{_ID, FIELD_ALLTARTTOP_ID,
            FIELD_ALLTARTTOP_IMAGE, FIELD_ALLTARTTOP_NUMBER, FIELD_ALLTARTTOP_NAME};

    public static String getCreateSQL() {
        StringBuilder builder = new StringBuilder();

        builder.append("create table ");
        builder.append(TABLE_NAME);
        builder.append(" (");
        builder.append(_ID);
        // With on conflict replace, inserting a row whose _id already exists deletes the old row
        // and stores the new one, so two inserts with _id '7' leave one row.
        builder.append(" text primary key on conflict replace, ");

        builder.append(FIELD_ALLTARTTOP_ID);
        builder.append(" text, ");

        builder.append(FIELD_ALLTARTTOP_IMAGE);
        builder.append(" text, ");

        builder.append(FIELD_ALLTARTTOP_NUMBER);
        builder.append("  , ");

        builder.append(FIELD_ALLTARTTOP_NAME);
        builder.append(" text ");
        builder.append(");");

        return builder.toString();
    }

    /**
     * Fails if the table is absent, since it has no if exists clause.
     */
    public static String getDropSQL() {
        return "drop table " + TABLE_NAME;
    }

    public static String getUpdateSQL() {
        return "alter table " + VoteTable.TABLE_NAME + " add weibogg text";

    }

}
