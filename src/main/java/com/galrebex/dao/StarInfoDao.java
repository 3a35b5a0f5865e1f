/*
 * Reads and writes star match rows in the StarInfo table of the shared application database, with
 * updates keyed by star id together with record id. Queries go through SQLiteTemplate and a static
 * row mapper that turns each cursor row into a StarInfo. Writes go the other way through a private
 * converter that builds ContentValues with the same column names. Every fetch sorts by similarity
 * descending, so the single object returned, or the first item of a list, is the closest match.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.StarInfo;
import com.galrebex.db.table.StarInfoTable;

import java.util.List;

public class StarInfoDao {
	private SQLiteTemplate mSqlTemplate;

	public StarInfoDao(Context context) {
		// The shared database in GalrebexApplication.ailexingDb must be set up before any
		// StarInfoDao is built, because its helper is read here.
		mSqlTemplate = new SQLiteTemplate(GalrebexApplication.ailexingDb.getSQLiteOpenHelper());
	}

	/**
	 * Every query in the class uses this mapper, and it reads columns by name, so each name here
	 * must match the one written in StarInfoToContentValues, for example the match_desc column
	 * feeding matchDesc; a renamed column breaks the mapping.
	 */
	private static final SQLiteTemplate.RowMapper<StarInfo> mRowMapper = new SQLiteTemplate.RowMapper<StarInfo>() {
		@Override
		public StarInfo mapRow(Cursor cursor, int rowNum) {
			StarInfo starInfo = new StarInfo();

			starInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
			starInfo.setImgAddr(cursor.getString(cursor.getColumnIndex("imgAddr")));
			starInfo.setImgId((cursor.getString(cursor.getColumnIndex("imgId"))));
			starInfo.setJointop_index(cursor.getInt(cursor.getColumnIndex("jointop_index")));
			starInfo.setMatchDesc((cursor.getString(cursor.getColumnIndex("match_desc"))));
			starInfo.setName((cursor.getString(cursor.getColumnIndex("name"))));
			starInfo.setRanking_id((cursor.getInt(cursor.getColumnIndex("ranking_id"))));
			starInfo.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
			starInfo.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			starInfo.setSimilarity(cursor.getDouble(cursor.getColumnIndex("similarity")));
			starInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			
			return starInfo;
		}
	};

	/**
	 * 获取匹配度最高的一条记录
	 * @param recordId
	 * @return
	 */
	public StarInfo fetchTopSimilarityStarInfo(String recordId) {
		// A limit of "1" with similarity descending picks the best match: if the record has rows
		// scoring 0.92, 0.87 and 0.75, the 0.92 row is the one mapped.
		return mSqlTemplate.queryForObject(mRowMapper, StarInfoTable.TABLE_NAME, null, "recordId = ?", new String[] { recordId }, null, null, "similarity desc", "1");
	}
	
	/**
	 * 查询从接口获取的数据是否存在于数据库
	 * @param id
	 * @param recordId
	 * @return
	 */
	public StarInfo fetchStarInfo(String id, String recordId) {
		// String.valueOf turns a null id or recordId into the text "null", so the query then looks
		// for that literal string.
		return mSqlTemplate.queryForObject(mRowMapper, StarInfoTable.TABLE_NAME, null, "id = ? and recordId = ?", new String[] { String.valueOf(id), String.valueOf(recordId) }, null, null, "similarity desc", "1");
	}

	/**
	 * 获取存好的分析结果的列表
	 * @param recordId
	 * @return
	 */
	public List<StarInfo> fetchStarInfos(String recordId) {
		// Returns every row of the record, best match first, with no limit.
		return mSqlTemplate.queryForList(mRowMapper, StarInfoTable.TABLE_NAME, null, "recordId=?", new String[] { recordId }, null, null, "similarity desc", null);
	}

	/**
	 * 获取存好的分析结果的相应性别的列表
	 * @param recordId
	 * @param sex
	 * @return
	 */
	public List<StarInfo> fetchStarInfos(String recordId, int sex) {
		// The int sex is formatted into the SQL text with %1$d, so it needs no bind argument while
		// recordId stays bound; for sex 1 the clause reads "recordId = ? and sex = 1".
		return mSqlTemplate.queryForList(mRowMapper, StarInfoTable.TABLE_NAME, null, String.format("recordId = ? and sex = %1$d ", sex), new String[] { String.valueOf(recordId) }, null, null, "similarity desc", null);
	}

	public int updateStarInfo(String Id, String recordId, ContentValues cv) {
		// Only the row of this star in this record is updated.
		return mSqlTemplate.getDb(true).update(StarInfoTable.TABLE_NAME, cv, "id = ? and recordId = ?", new String[] { Id, recordId });
	}

	public long insertStarInfo(StarInfo star, ContentValues cv) {
		return mSqlTemplate.insert(StarInfoTable.TABLE_NAME, cv);
	}

	/**
	 * Rewrites all mapped columns of the row whose id and recordId match the bean, including id
	 * and recordId themselves with their current values.
	 */
	public int updateStarInfo(StarInfo starInfo) {
		return updateStarInfo(starInfo.id, starInfo.recordId, StarInfoToContentValues(starInfo));
	}

	/**
	 * Builds the values from the bean, so the new row carries all eleven mapped columns.
	 */
	public long insertStarInfo(StarInfo starInfo) {
		return insertStarInfo(starInfo, StarInfoToContentValues(starInfo));
	}

	/**
	 * Matches on record id alone, so any row of the same record counts, whatever its star id.
	 */
	public boolean isExists(StarInfo starInfo) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ").append(StarInfoTable.TABLE_NAME).append(" WHERE ").append("recordId").append(" =?  ");
		return mSqlTemplate.isExistsBySQL(sql.toString(), new String[] { starInfo.getRecordId()});
	}
	
	/**
	 * Bean 转换为contentValues
	 * @param starInfo
	 * @return
	 */
	private ContentValues StarInfoToContentValues(StarInfo starInfo) {
		// Column names mirror those read by mRowMapper, so a row written from here can be read
		// back by it field for field.
		ContentValues cv = new ContentValues();
		cv.put("id", starInfo.getId());
		cv.put("imgAddr", starInfo.getImgAddr());
		cv.put("imgId",starInfo.getImgId());
		cv.put("jointop_index",starInfo.getJointop_index());
		cv.put("match_desc",starInfo.getMatchDesc());
		cv.put("name",starInfo.getName());
		cv.put("ranking_id",starInfo.getRanking_id());
		cv.put("recordId",starInfo.getRecordId());
		cv.put("sex",starInfo.getSex());
		cv.put("similarity",starInfo.getSimilarity());
		cv.put("url",starInfo.getUrl());
		return cv;
	}
}
