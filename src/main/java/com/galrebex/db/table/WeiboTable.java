/*
 * Describes the weiboinfo table of account rows. It holds the column names, the create and drop
 * statements, two insert statements that seed rows, and a reader that copies one cursor row into a
 * Weibo. WeiboDatabase runs getCreateSQL and then getInsertSQL on a new file, and getUpdateSQL on
 * upgrade. Both inserts list all twelve columns in TABLE_COLUMNS order. Adding or moving a column
 * therefore means editing TABLE_COLUMNS, getCreateSQL, both inserts and parseCursor together.
 */
package com.galrebex.db.table;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.galrebex.data.Weibo;

public final class WeiboTable implements BaseColumns {

    public static final String TAG = WeiboTable.class.getSimpleName();

    public static final String TABLE_NAME = "weiboinfo";

    public static final String FIELD_WEIBOID = "weiboId";
    public static final String FIELD_WEIBONAME = "weiboName";
    public static final String FIELD_USERID = "userId";
    public static final String FIELD_USERNAME = "userName";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_TOKENSECRET = "tokenSecret";
    public static final String FIELD_OPENKEY = "openkey";
    public static final String FIELD_OPENID = "openid";
    public static final String FIELD_EXPIRES_IN = "expires_in";
    public static final String FIELD_REFRESH_TOKEN = "refresh_token";
    public static final String FIELD_STATUS = "status";

    /**
     * Holds twelve names, _ID plus the eleven FIELD constants. getInsertSQL builds its column list
     * from this array.
     */
    public static final String[] TABLE_COLUMNS = new String[]{_ID, FIELD_WEIBOID, FIELD_WEIBONAME,
            FIELD_USERID, FIELD_USERNAME, FIELD_TOKEN, FIELD_TOKENSECRET, FIELD_OPENKEY,
            FIELD_OPENID, FIELD_EXPIRES_IN, FIELD_REFRESH_TOKEN, FIELD_STATUS};

    public static String getCreateSQL() {
        StringBuilder builder = new StringBuilder();

        builder.append("create table ");
        builder.append(TABLE_NAME);
        builder.append(" (");
        builder.append(_ID);
        builder.append(" text primary key on conflict replace, ");

        builder.append(FIELD_WEIBOID);
        // weiboId and weiboName are the only not-null columns, so every insert must supply both.
        builder.append(" text not null, ");
        builder.append(FIELD_WEIBONAME);
        builder.append(" text not null, ");

        builder.append(FIELD_USERID);
        builder.append(" text, ");
        builder.append(FIELD_USERNAME);
        builder.append(" text, ");

        builder.append(FIELD_TOKEN);
        builder.append(" text, ");
        builder.append(FIELD_TOKENSECRET);
        builder.append(" text, ");

        builder.append(FIELD_OPENKEY);
        builder.append(" text, ");
        builder.append(FIELD_OPENID);
        builder.append(" text, ");

        builder.append(FIELD_EXPIRES_IN);
        builder.append(" text, ");
        builder.append(FIELD_REFRESH_TOKEN);
        builder.append(" text, ");

        builder.append(FIELD_STATUS);
        // status is the only integer column, and parseCursor reads it with getInt.
        builder.append(" integer ");

        builder.append(");");
        return builder.toString();
    }

    public static String getDropSQL() {
        return "drop table " + TABLE_NAME;
    }

    public static String getUpdateSQL() {
        // Writes the column list by hand rather than from TABLE_COLUMNS. It inserts only the row
        // with _id '4', and on conflict replace overwrites that row if it exists.
        return "insert into " + TABLE_NAME + "(_id,weiboId,weiboName,userId,userName,token,tokenSecret, openkey, openid, expires_in, refresh_token, status) select '4','graph','qq空间', '', '', '', '', '', '', '', '', 0 ";

    }

    public static String getInsertSQL() {
        StringBuilder builder = new StringBuilder();

        builder.append("insert into ");
        builder.append(TABLE_NAME);
        builder.append("(");
        // Appends each column followed by a comma. The deleteCharAt below drops the last comma,
        // giving (_id,weiboId,...,status).
        for (int i = 0; i < TABLE_COLUMNS.length; i++) {
            builder.append(TABLE_COLUMNS[i]);
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(")");
        // Each select yields twelve values to match the column list: _id, weiboId and weiboName,
        // then eight empty strings, then 0 for status. The rows differ in _id, so union, which
        // drops duplicate rows, keeps all four.
        builder.append(" select '1','sina_weibo','新浪微博', '', '', '', '', '', '', '', '', 0 ");
        builder.append(" union select '2','tencent_weibo','腾讯微博', '', '', '', '', '', '', '', '', 0 ");
        builder.append(" union select '3','renren','人人网', '', '', '', '', '', '', '', '', 0 ");
        builder.append(" union select '4','graph','qq空间', '', '', '', '', '', '', '', '', 0 ");


        return builder.toString();
    }

    /**
     * Copies the current row without moving the cursor, so the caller positions it first. A null
     * or empty cursor gives null.
     */
    public static Weibo parseCursor(Cursor cursor) {
        Weibo weibo = null;

        if (cursor != null && cursor.getCount() != 0) {
            weibo = new Weibo();

            int idIndex = cursor.getColumnIndex(_ID);
            // Every column is read by name, so the projection must contain all of TABLE_COLUMNS. A
            // missing column gives index -1, and getString then throws.
            weibo.id = cursor.getString(idIndex);

            int weiboIdIndex = cursor.getColumnIndex(FIELD_WEIBOID);
            weibo.weiboId = cursor.getString(weiboIdIndex);

            int weiboNameIndex = cursor.getColumnIndex(FIELD_WEIBONAME);
            weibo.weiboName = cursor.getString(weiboNameIndex);

            int userIdIndex = cursor.getColumnIndex(FIELD_USERID);
            weibo.userId = cursor.getString(userIdIndex);

            int userNameIndex = cursor.getColumnIndex(FIELD_USERNAME);
            weibo.userName = cursor.getString(userNameIndex);

            int tokenIndex = cursor.getColumnIndex(FIELD_TOKEN);
            weibo.token = cursor.getString(tokenIndex);

            int tokenSecretIndex = cursor.getColumnIndex(FIELD_TOKENSECRET);
            weibo.tokenSecret = cursor.getString(tokenSecretIndex);

            int openkeyIndex = cursor.getColumnIndex(FIELD_OPENKEY);
            weibo.openkey = cursor.getString(openkeyIndex);

            int openidIndex = cursor.getColumnIndex(FIELD_OPENID);
            weibo.openid = cursor.getString(openidIndex);

            int expirsInIndex = cursor.getColumnIndex(FIELD_EXPIRES_IN);
            // expires_in is stored and returned as text, not as a number.
            weibo.expires_in = cursor.getString(expirsInIndex);

            int refreshTokenIndex = cursor.getColumnIndex(FIELD_REFRESH_TOKEN);
            weibo.refresh_token = cursor.getString(refreshTokenIndex);

            int statusIndex = cursor.getColumnIndex(FIELD_STATUS);
            weibo.status = cursor.getInt(statusIndex);

        } else {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
        }

        return weibo;
    }
}
