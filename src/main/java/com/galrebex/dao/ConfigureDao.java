/*
 * Stores key–value settings in ConfigureTable, with the key in the "key" column and its text in
 * "value", through SQLiteTemplate. Reads return null for a missing key, and
 * insertOrUpdateConfigure keeps one row per key by updating before inserting.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.Configure;
import com.galrebex.db.table.ConfigureTable;

import java.util.List;

public class ConfigureDao {
	private SQLiteTemplate mSqlTemplate;

	  private static final SQLiteTemplate.RowMapper<Configure> mRowMapper = new SQLiteTemplate.RowMapper<Configure>() {
		  @Override
		  public Configure mapRow(Cursor cursor, int rowNum) {
			  Configure configure = new Configure();
			  // The "id" column is read back here, but ConfigureToContentValues never writes it.
			  configure.setId(cursor.getInt(cursor.getColumnIndex("id")));
			  configure.setKey(cursor.getString(cursor.getColumnIndex("key")));
			  configure.setValues(cursor.getString(cursor.getColumnIndex("value")));
			  return configure;
	  	  }
	  };
	  
	  public ConfigureDao() { 
		  mSqlTemplate = new SQLiteTemplate(GalrebexApplication.ailexingDb.getSQLiteOpenHelper());
	  } 
	  
	  public Configure fetchConfigure(String key) {
		  // Returns the first row for the key, or null when no row has it.
		  return mSqlTemplate.queryForObject(mRowMapper, ConfigureTable.TABLE_NAME,null, "key = ?", new String[] { key }, null, null, null,"1");
	  }

	  public List<Configure> fetchConfigures() {
		  return mSqlTemplate.queryForList(mRowMapper,ConfigureTable.TABLE_NAME, null, null, null,null, null, null,null);
	  }
	  
	  
	  public int updateConfigure(String key, ContentValues values) {
		  // Updates every row whose key matches and returns how many rows changed.
		  return mSqlTemplate.updateByfield(ConfigureTable.TABLE_NAME, key, "key", values);
	  }

	  public long insertOrUpdateConfigure(Configure configure, ContentValues values) {
		  // Upsert by key: saving "client_id" a second time updates the existing row instead of
		  // adding another. Only a result of 0 updated rows leads to an insert, whose row id is
		  // then returned.
		  long result = mSqlTemplate.updateByfield(ConfigureTable.TABLE_NAME,configure.getKey(), "key", values);
		 
		  if(result ==0){
			  result = mSqlTemplate.insert(ConfigureTable.TABLE_NAME, values);
		  }
		  return result;
	  }
	  
	  public long insertConfigure(Configure configure, ContentValues values) {
		  // Plain insert with no key check, so calling it twice for one key leaves two rows, and
		  // fetchConfigure returns just one of them.
		  return mSqlTemplate.insert(ConfigureTable.TABLE_NAME, values);
	  }
	  public int updateConfigure(Configure configure) {
		  return updateConfigure(configure.getKey(),ConfigureToContentValues(configure));
	  }
	  
	  public long insertConfigure(Configure configure) {
		  return insertConfigure(configure,ConfigureToContentValues(configure));
	  }
	  
	  
	  public long insertOrUpdateConfigure(Configure configure) {
		  return insertOrUpdateConfigure(configure,ConfigureToContentValues(configure));
	  }
	
	 private ContentValues ConfigureToContentValues(Configure configure) {
		 ContentValues values = new ContentValues(); 
		  // Only key and value are written.
		  values.put("key", configure.getKey()); 
		  values.put("value", configure.getValues()); 
		  return values; 
	 }

}
