/*
 * Describes the voteinfo table: its column names, the statements that create, drop and alter it,
 * and a reader that copies one cursor row into a Vote. AilexingDatabase runs the create statement
 * on first open. parseCursor expects a cursor whose projection includes every name in
 * TABLE_COLUMNS.
 */
package com.galrebex.db.table;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.galrebex.data.Vote;

public final class VoteTable implements BaseColumns {

    public static final String TAG = VoteTable.class.getSimpleName();

    public static final String TABLE_NAME = "voteinfo";

    public static final String FIELD_VOTEID = "voteId";
    public static final String FIELD_VOTETITLE = "voteTitle";
    public static final String FIELD_VOTECOUNT = "voteCount";
    public static final String FIELD_VOTEDETAIL = "voteDetail";
    public static final String FIELD_VOTEIMAGE = "voteImage";

    public static final String[] TABLE_COLUMNS = new String[]{_ID, FIELD_VOTEID, FIELD_VOTETITLE,
            FIELD_VOTECOUNT, FIELD_VOTEDETAIL, FIELD_VOTEIMAGE};

    public static String getCreateSQL() {
        StringBuilder builder = new StringBuilder();

        builder.append("create table ");
        builder.append(TABLE_NAME);
        builder.append(" (");
        builder.append(_ID);
        // Every column is text, the key included. A second insert with the same _id replaces the
        // first row.
        builder.append(" text primary key on conflict replace, ");

        builder.append(FIELD_VOTEID);
        builder.append(" text, ");

        builder.append(FIELD_VOTETITLE);
        builder.append(" text , ");
        builder.append(FIELD_VOTECOUNT);
        builder.append(" text , ");
        builder.append(FIELD_VOTEDETAIL);
        builder.append(" text, ");
        builder.append(FIELD_VOTEIMAGE);
        builder.append(" text");
        builder.append(");");

        return builder.toString();
    }

    public static String getDropSQL() {
        return "drop table " + TABLE_NAME;
    }

    /**
     * Adds a weibogg text column, which the create statement does not have and parseCursor does
     * not read.
     */
    public static String getUpdateSQL() {
        return "alter table " + VoteTable.TABLE_NAME + " add weibogg text";

    }

    /**
     * Reads the row the cursor is already on and does not move the cursor, so a fresh query result
     * needs moveToFirst before this call.
     */
    public static Vote parseCursor(Cursor cursor) {
        Vote vote = null;

        // A null or zero-row cursor gives null, not an empty Vote, so callers must check the
        // result.
        if (cursor != null && cursor.getCount() != 0) {
            vote = new Vote();

            int idIndex = cursor.getColumnIndex(_ID);
            // getColumnIndex returns -1 for a column missing from the projection, and
            // getString(-1) then throws.
            vote.id = cursor.getString(idIndex);

            int voteidIndex = cursor.getColumnIndex(FIELD_VOTEID);
            vote.voteid = cursor.getString(voteidIndex);

            int votetitleIndex = cursor.getColumnIndex(FIELD_VOTETITLE);
            vote.votetitle = cursor.getString(votetitleIndex);

            int votecountIndex = cursor.getColumnIndex(FIELD_VOTECOUNT);
            vote.votecount = cursor.getString(votecountIndex);

            int votedetailIndex = cursor.getColumnIndex(FIELD_VOTEDETAIL);
            vote.votedetail = cursor.getString(votedetailIndex);

            int voteimageIndex = cursor.getColumnIndex(FIELD_VOTEIMAGE);
            vote.voteimage = cursor.getString(voteimageIndex);
        } else {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
        }

        return vote;
    }
}
