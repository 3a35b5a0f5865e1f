/*
 * Maps AllStarTop objects to and from rows of the "allstartopinfo" table through SQLiteTemplate,
 * using the application's shared open helper. Lookups, existence checks and inserts match on the
 * name column, while updates by id match the template's primary key "_id".
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.AllStarTop;

import java.util.List;

public class AllstartopDao {
      private SQLiteTemplate mSqlTemplate;
	  /**
	   * Columns are read by name: "_id" goes to id and "id" goes to allstartid, mirroring
	   * AllStartopToContentValues.
	   */
	  private static final SQLiteTemplate.RowMapper<AllStarTop> mRowMapper = new SQLiteTemplate.RowMapper<AllStarTop>() {
		  @Override
		  public AllStarTop mapRow(Cursor cursor, int rowNum) {
			  AllStarTop allstartop = new AllStarTop();
			  allstartop.setId(cursor.getString(cursor.getColumnIndex("_id")));
			  allstartop.setAllstartid(cursor.getString(cursor.getColumnIndex("id")));
			  allstartop.setImage(cursor.getString(cursor.getColumnIndex("image")));
			  allstartop.setName(cursor.getString(cursor.getColumnIndex("name")));
			  allstartop.setNumber(cursor.getString(cursor.getColumnIndex("number")));
	  		  return allstartop;
	  	  }
	  };
	  
	  public AllstartopDao(Context context) { 
		  mSqlTemplate = new SQLiteTemplate(GalrebexApplication.ailexingDb.getSQLiteOpenHelper());
	  } 
	  
	  public AllStarTop fetchAllStarTop(String value) {
		  // Returns the first row with the given name, or null when none matches.
		  return mSqlTemplate.queryForObject(mRowMapper, "allstartopinfo",null, "name = ?", new String[] { value }, null, null, null,"1");
	  }

	  public List<AllStarTop> fetchAllStarTops() {
		  return mSqlTemplate.queryForList(mRowMapper,"allstartopinfo", null, null, null,null, null, null,null);
	  }
	  
	  
	  public int updateAllStarTop(String AllStartopId, ContentValues values) {
		  // Matches on the template primary key, which is "_id" by default.
		  return mSqlTemplate.updateById("allstartopinfo", AllStartopId, values);
	  }

	  public long insertAllStarTop(AllStarTop allstartop, ContentValues values) {
		  // Works as an upsert: rows whose name matches are updated first, and only when zero rows
		  // changed is a new row inserted. The result is either the updated row count or the new
		  // row id, which is -1 if the insert fails.
		  long result = mSqlTemplate.updateByfield("allstartopinfo",allstartop.getName(), "name", values);
		 
		  if(result ==0){
			  result = mSqlTemplate.insert("allstartopinfo", values);
		  }
		  return result;
	  }
	  public int updateAllStarTop(AllStarTop allstartop) {
		  return updateAllStarTop(allstartop.getId(),AllStartopToContentValues(allstartop));
	  }
	  
	  public long insertAllStarTop(AllStarTop allstartop) {
		  return insertAllStarTop(allstartop,AllStartopToContentValues(allstartop));
	  }

	  public boolean isExists(AllStarTop allstartop) {
		  StringBuilder sql = new StringBuilder();
		  sql.append("SELECT COUNT(*) FROM ").append("allstartopinfo").append(" WHERE ").append("name")
		  .append(" =?  ");
		  // True when at least one row has this name.
		  return mSqlTemplate.isExistsBySQL(sql.toString(),new String[] { allstartop.getName() });
	  }
	  
	  
	 private ContentValues AllStartopToContentValues(AllStarTop allstartop) { 
		 ContentValues values = new ContentValues(); 
		  // "_id" is written as well, so an inserted row carries the object's own id value.
		  values.put("_id", allstartop.getId());
		  values.put("id", allstartop.getAllstartid());
		  values.put("image", allstartop.getImage());
		  values.put("name", allstartop.getName());
		  values.put("number", allstartop.getNumber());
		  return values; 
	 }


}
