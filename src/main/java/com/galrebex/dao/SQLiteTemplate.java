/*
 * Thin layer over SQLiteOpenHelper in which each call gets the writable or readable database, runs
 * one operation and closes any cursor it opens. Results are turned into objects through the
 * RowMapper callback supplied by each DAO. Two delete methods specific to history records remove
 * each row and then the image files its paths point to.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrebex.data.History;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SQLiteTemplate {
  /**
   * Default key column for deleteById, updateById and isExistsById; setPrimaryKey changes it for
   * this template only.
   */
  protected String mPrimaryKey = "_id";
  protected SQLiteOpenHelper mDatabaseOpenHelper;

  public SQLiteTemplate(SQLiteOpenHelper databaseOpenHelper) {
    mDatabaseOpenHelper = databaseOpenHelper;
  }

  public SQLiteTemplate(SQLiteOpenHelper databaseOpenHelper, String primaryKey) {
    this(databaseOpenHelper);
    setPrimaryKey(primaryKey);
  }
  
  public int deleteByField(String table, String field, String value) {
    return getDb(true).delete(table, field + "=?", new String[] { value });
  }

  public int deleteById(String table, String id) {
    return deleteByField(table, mPrimaryKey, id);
  }
  
  
/**
 * For each recordId, the record is loaded, its row is deleted and then other rows still
 * referencing its files are counted. Returns true if at least one row was deleted.
 */
public boolean deleteByrecordID(String table, List<String>listRecordId, Context context) {
	int number = 0;
	boolean isDelete = false;
	HistoryDao historyDao = new HistoryDao(context);
	for(int i =0;i< listRecordId.size();i++){
		// Loaded before the delete, because the file paths are needed after the row is gone.
		History history  = historyDao.fetchHistory(listRecordId.get(i));
		number  = getDb(true).delete(table, "recordId=?",new String[] { listRecordId .get(i) });
		// 其他记录仍引用同一图片时只删除右图
		Cursor cursor = getDb(true).query(table,null,"leftpath=?  or rightpath =?",new String[] {history.getLeftpath(),history.getRightpath()},null,null,null,null);
			if( cursor.getCount() > 0)
			{
				File rigthFile = new File(history.getRightpath());
		        if (rigthFile != null )
		        {
		        	rigthFile.delete();
		        }
			}
			else {
				File leftFile = new File(history.getLeftpath());
		        if (leftFile != null )
		        {
		        	leftFile.delete();
		        }
				File rigthFile = new File(history.getRightpath());
		        if (rigthFile != null )
		        {
		        	rigthFile.delete();
		        }
			}
			if(cursor != null){
				cursor.close();
			}
		// A single successful delete anywhere in the list is enough to return true.
		if(number > 0){
			isDelete = true;
		}
	}
	return isDelete;
}

public boolean deleteAllHistorys(String table, List<History>historylist) {
	int number = 0;
	boolean isDelete = false;
	for(int i =0;i< historylist.size();i++){
		// Each row is deleted and both of its files are removed, even when another record uses the
		// same path.
		number  = getDb(true).delete(table, "recordId=?",new String[] { historylist .get(i).getRecordId() });
		File leftFile = new File(historylist.get(i).getLeftpath());
		 if (leftFile != null )
	        {
	        	leftFile.delete();
	        }
			File rigthFile = new File(historylist.get(i).getRightpath());
		        if (rigthFile != null )
		        {
		        	rigthFile.delete();
		        }
		if(number > 0){
			isDelete = true;
		}
	}
	return isDelete;
}

 
  
  
  //按主键更新
  public int updateById(String table, String id, ContentValues values) {
    return getDb(true).update(table, values, mPrimaryKey + "=?", new String[] { id });
  }

  public int updateByfield(String table, String value, String field,ContentValues values) {
	  // Returns the number of changed rows; a result of 0 is what lets the DAOs fall back to an
	  // insert.
	  return getDb(true).update(table, values,field+ "=?", new String[] { value });
  }

  public long insert(String table, ContentValues values) {
    // SQLiteDatabase.insert returns the new row id, or -1 on error.
    return getDb(true).insert(table, null, values);
  }

  public boolean isExistsById(String table, String id) {
    return isExistsByField(table, mPrimaryKey, id);
  }

  public boolean isExistsByField(String table, String field, String value) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT COUNT(*) FROM ").append(table).append(" WHERE ").append(field).append(" =?");
    return isExistsBySQL(sql.toString(), new String[] { value });
  }

  public boolean isExistsBySQL(String sql, String[] selectionArgs) {
    boolean result = false;
    Cursor cursor = getDb(false).rawQuery(sql, selectionArgs);
    try {
      if (cursor.moveToFirst()) {
        // The first column of a COUNT(*) query; any count above zero means the row exists.
        result = cursor.getInt(0) > 0 ? true : false;
      }
    } finally {
      cursor.close();
    }
    return result;
  }
  
  public <T> T queryForObject(RowMapper<T> rowMapper, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    Cursor cursor = getDb(false).query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    try {
      // Only the first row is mapped; rowNum receives the cursor's total row count, and the
      // mappers shown here ignore it.
      return cursor.moveToFirst() ? rowMapper.mapRow(cursor, cursor.getCount()) : null;
    } finally {
      cursor.close();
    }
  }

  public <T> List<T> queryForList(RowMapper<T> rowMapper, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    List<T> list = new ArrayList<T>();
    Cursor cursor = getDb(false).query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    try {
      while (cursor.moveToNext()) {
        // rowNum is always passed as 1 here, not as the row's position.
        list.add(rowMapper.mapRow(cursor, 1));
      }
      return list;
    } finally {
      cursor.close();
    }
  }

  public String getPrimaryKey() {
    return mPrimaryKey;
  }

  public void setPrimaryKey(String primaryKey) {
    this.mPrimaryKey = primaryKey;
  }
  
  public SQLiteDatabase getDb(boolean writeable) {
    // The database objects are owned by the helper and are never closed here; only cursors are
    // closed.
    return writeable ? mDatabaseOpenHelper.getWritableDatabase() : mDatabaseOpenHelper.getReadableDatabase();
  }

  public static interface RowMapper<T> {
    public T mapRow(Cursor cursor, int rowNum);
  }

}
