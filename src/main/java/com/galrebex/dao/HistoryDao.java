/*
 * Stores match-history records in HistoryTable, keyed by recordId, and maps them to and from
 * History objects through SQLiteTemplate. Lists come back ordered by createtime, newest first.
 * Both delete methods hand off to the template, which removes the rows and also deletes the image
 * files they reference.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.History;
import com.galrebex.db.table.HistoryTable;

import java.util.List;

public class HistoryDao {
	  private SQLiteTemplate mSqlTemplate;
	  /**
	   * Kept only to pass to SQLiteTemplate.deleteByrecordID, which builds its own HistoryDao from
	   * it to load records before deleting them.
	   */
	  private Context context;

	  private static final SQLiteTemplate.RowMapper<History> mRowMapper = new SQLiteTemplate.RowMapper<History>() {
		  @Override
		  public History mapRow(Cursor cursor, int rowNum) {
			  History history = new History();
			  history.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
			  history.setSearchImg(cursor.getString(cursor.getColumnIndex("searchImg")));
			  history.setLeftpath(cursor.getString(cursor.getColumnIndex("leftpath")));
			  history.setRightpath(cursor.getString(cursor.getColumnIndex("rightpath")));
			  // Similarity is read as a double and itype as an int, matching the types written by
			  // HistoryToContentValues.
			  history.setSimilarity(cursor.getDouble(cursor.getColumnIndex("similarity")));
			  history.setCreatetime(cursor.getString(cursor.getColumnIndex("createtime")));
			  history.setItype(cursor.getInt(cursor.getColumnIndex("itype")));
			  history.setMatchDesc(cursor.getString(cursor.getColumnIndex("match_desc")));
			  return history;
	  	}
	};
	  
	  public HistoryDao(Context context) { 
		  this.context = context;
		  mSqlTemplate = new SQLiteTemplate(GalrebexApplication.ailexingDb.getSQLiteOpenHelper());
	  } 
	  
	  public History fetchHistory(String key) {
		  // Returns the first row with this recordId, or null when none matches.
		  return mSqlTemplate.queryForObject(mRowMapper, HistoryTable.TABLE_NAME,null, "recordId = ?", new String[] { key }, null, null, null,"1");
	  }

	  public List<History> fetchHistorys() {
		  // Sorted on the createtime text in descending order, so the list is newest first only as
		  // far as those strings sort chronologically.
		  return mSqlTemplate.queryForList(mRowMapper, HistoryTable.TABLE_NAME, null, null, null,null, null, "createtime desc ",null);
	  }
	  
	  
	  public int updateHistory(String key, ContentValues values) {
		  // Updates every row with this recordId and returns how many rows changed.
		  return mSqlTemplate.updateByfield(HistoryTable.TABLE_NAME, key, "recordId", values);
	  }
	  
	  public long insertHistory(History history, ContentValues values) {
		  // Plain insert with no existence check; calling isExists first avoids duplicate
		  // recordIds.
		  return mSqlTemplate.insert(HistoryTable.TABLE_NAME, values);
	  }
	  public int updateHistory(History history) {
		  return updateHistory(history.getRecordId(),HistoryToContentValues(history));
	  }
	  
	  public long insertHistory(History history) {
		  return insertHistory(history,HistoryToContentValues(history));
	  }
	  
	  
	  public boolean deleteHistorys(List<String> ListrecordID) {
		  // Besides removing the rows, this deletes each record's image files; a left image is
		  // kept while other records still reference it.
		  return mSqlTemplate.deleteByrecordID(HistoryTable.TABLE_NAME, ListrecordID,this.context);
	  }
	  
	  public boolean deleteAllHistorys(List<History> ListHistory) {
		  // Deletes each given record together with both of its files, with no check for files
		  // shared by other records.
		  return mSqlTemplate.deleteAllHistorys(HistoryTable.TABLE_NAME, ListHistory);
	  }
	  
	  
	  public boolean isExists(History history) {
		  StringBuilder sql = new StringBuilder();
		  sql.append("SELECT COUNT(*) FROM ").append(HistoryTable.TABLE_NAME)
		  .append(" WHERE ").append("recordId").append(" =?  ");
		  // True when at least one row has this recordId.
		  return mSqlTemplate.isExistsBySQL(sql.toString(),
				  new String[] { history.getRecordId() });
	  }
	  
	  
	 private ContentValues HistoryToContentValues(History history) { 
		 ContentValues values = new ContentValues(); 
		  // Writes every History field except those set only by the database, so insert and update
		  // save the same column set.
		  values.put("recordId", history.getRecordId()); 
		  values.put("searchImg", history.getSearchImg()); 
		  values.put("leftpath", history.getLeftpath());
		  values.put("rightpath", history.getRightpath());
		  values.put("createtime", history.getCreatetime());
		  values.put("similarity", history.getSimilarity());
		  values.put("itype", history.getItype());
		  values.put("match_desc", history.getMatchDesc());
		  return values; 
	 }

}
