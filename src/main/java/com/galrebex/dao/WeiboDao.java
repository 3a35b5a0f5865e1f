/*
 * Keeps weibo account records in the weiboinfo table of the mDb database, with their user fields,
 * token fields and an int status. A static row mapper turns cursor rows into Weibo beans, and
 * weiboToContentValues builds the matching values for updates. Lookups and the existence check key
 * on weiboId, while updates key on the local _id. updateWeibo(Weibo) rewrites every mapped column
 * of the row whose _id matches the bean.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.Weibo;

import java.util.List;

public class WeiboDao {
	private SQLiteTemplate mSqlTemplate;

	public WeiboDao(Context context) {
		// This uses GalrebexApplication.mDb, a different database from the one the star and vote
		// DAOs use.
		mSqlTemplate = new SQLiteTemplate(GalrebexApplication.mDb.getSQLiteOpenHelper());
	}

	/**
	 * Reads twelve columns by name; status is the only int, and expires_in is kept as a string.
	 */
	private static final SQLiteTemplate.RowMapper<Weibo> mRowMapper = new SQLiteTemplate.RowMapper<Weibo>() {
		@Override
		public Weibo mapRow(Cursor cursor, int rowNum) {
			Weibo weibo = new Weibo();

			weibo.setId(cursor.getString(cursor.getColumnIndex("_id")));
			weibo.setWeiboId(cursor.getString(cursor.getColumnIndex("weiboId")));
			weibo.setWeiboName(cursor.getString(cursor.getColumnIndex("weiboName")));
			weibo.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			weibo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			weibo.setToken(cursor.getString(cursor.getColumnIndex("token")));
			weibo.setTokenSecret(cursor.getString(cursor.getColumnIndex("tokenSecret")));
			weibo.setOpenkey(cursor.getString(cursor.getColumnIndex("openkey")));
			weibo.setOpenid(cursor.getString(cursor.getColumnIndex("openid")));
			weibo.setExpires_in(cursor.getString(cursor.getColumnIndex("expires_in")));
			weibo.setRefresh_token(cursor.getString(cursor.getColumnIndex("refresh_token")));
			weibo.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			
			return weibo;
		}
	};

	public Weibo fetchWeibo(String WeiboId) {
		// Returns at most one row for the given weiboId; with no order given, SQLite decides which
		// duplicate is picked.
		return mSqlTemplate.queryForObject(mRowMapper, "weiboinfo", null, "weiboId = ?", new String[] { WeiboId }, null, null, null, "1");
	}

	public List<Weibo> fetchWeibos() {
		// Returns every row of weiboinfo, unfiltered and in no set order.
		return mSqlTemplate.queryForList(mRowMapper, "weiboinfo", null, null, null, null, null, null, null);
	}

	public int updateWeibo(String Id, ContentValues cv) {
		return mSqlTemplate.updateById("weiboinfo", Id, cv);
	}

	public int updateWeibo(Weibo weibo) {
		// Keys on the bean's _id, so the bean must have been loaded from the table or had its id
		// set before this call.
		return updateWeibo(weibo.getId(), weiboToContentValues(weibo));
	}

	public boolean isExists(Weibo weibo) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ").append("weiboinfo").append(" WHERE ").append("weiboId").append(" =?  ");
		// Uses the same weiboId key as fetchWeibo.
		return mSqlTemplate.isExistsBySQL(sql.toString(), new String[] { weibo.getWeiboId()});
	}
	
	/**
	 * Puts the same twelve columns the row mapper reads; the order differs, which has no effect
	 * because ContentValues is keyed by name.
	 */
	private ContentValues weiboToContentValues(Weibo weibo){
		ContentValues cv = new ContentValues();
		cv.put("_id", weibo.getId());
		cv.put("weiboId",weibo.getWeiboId());
		cv.put("weiboName",weibo.getWeiboName());
		cv.put("userId",weibo.getUserId());
		cv.put("userName",weibo.getUserName());
		cv.put("token",weibo.getToken());
		cv.put("tokenSecret",weibo.getTokenSecret());
		cv.put("openkey",weibo.getOpenkey());
		cv.put("openid",weibo.getOpenid());
		cv.put("status",weibo.getStatus());
		cv.put("expires_in",weibo.getExpires_in());
		cv.put("refresh_token",weibo.getRefresh_token());
		return cv;
	}
}
