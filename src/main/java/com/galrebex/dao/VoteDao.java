/*
 * Stores vote campaigns in the voteinfo table of the shared application database and maps them to
 * and from Vote beans. Reads use a row mapper keyed on column names, and writes use
 * VoteToContentValues, which uses the same names. Lookups and the existence check go by title and
 * plain updates by local _id. The insert path first tries an update keyed on the server-side
 * voteId, so saving a vote already stored changes it in place.
 */
package com.galrebex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.data.Vote;

import java.util.List;

public class VoteDao {

	private SQLiteTemplate mSqlTemplate;

	public VoteDao(Context context) {
		// The shared database in GalrebexApplication.ailexingDb must be set up before any VoteDao is
		// built.
		mSqlTemplate = new SQLiteTemplate(GalrebexApplication.ailexingDb.getSQLiteOpenHelper());
	}

	/**
	 * Maps the _id column to Vote.id and voteId to Vote.voteid; all six columns are read as
	 * strings, voteCount included.
	 */
	private static final SQLiteTemplate.RowMapper<Vote> mRowMapper = new SQLiteTemplate.RowMapper<Vote>() {
		@Override
		public Vote mapRow(Cursor cursor, int rowNum) {
			Vote vote = new Vote();
			vote.setId(cursor.getString(cursor.getColumnIndex("_id")));
			vote.setVoteid(cursor.getString(cursor.getColumnIndex("voteId")));
			vote.setVotetitle(cursor.getString(cursor.getColumnIndex("voteTitle")));
			vote.setVotecount(cursor.getString(cursor.getColumnIndex("voteCount")));
			vote.setVotedetail(cursor.getString(cursor.getColumnIndex("voteDetail")));
			vote.setVoteimage(cursor.getString(cursor.getColumnIndex("voteImage")));

			return vote;
		}
	};

	/**
	 * 按标题获取数据库中的投票活动
	 * @param votetitle
	 * @return
	 */
	public Vote fetchVote(String votetitle) {
		// No order is given, so if several rows share a title, SQLite decides which one comes
		// back.
		return mSqlTemplate.queryForObject(mRowMapper, "voteinfo", null, "voteTitle = ?", new String[] { votetitle }, null, null, null, "1");
	}

	/**
	 * 查询所有投票活动的表
	 * @return
	 */
	public List<Vote> fetchVotes() {
		return mSqlTemplate.queryForList(mRowMapper, "voteinfo", null, null, null, null, null, null, null);
	}

	/**
	 * 按照Id更新投票活动
	 * @param Id
	 * @param cv
	 * @return
	 */
	public int updateVote(String Id, ContentValues cv) {
		return mSqlTemplate.updateById("voteinfo", Id, cv);
	}

	/**
	 * 按voteId更新投票记录，没有可更新的记录时插入一条
	 * @param vote
	 * @param cv
	 * @return
	 */
	public long insertVote(Vote vote, ContentValues cv) {
		int count = mSqlTemplate.updateByfield("voteinfo", vote.voteid, "voteId", cv);
		// When no row has this voteId the values are inserted and the insert result is returned;
		// otherwise the update count is returned, for example 1 when one stored row matched, so
		// the number alone does not say which path ran.
		return count == 0 ? mSqlTemplate.insert("voteinfo", cv) : count;
	}

	public int updateVote(Vote vote) {
		// Updates by the local _id, not by voteId, and writes _id back into the row along with the
		// other five columns.
		return updateVote(vote.id, VoteToContentValues(vote));
	}

	public long insertVote(Vote vote) {
		return insertVote(vote, VoteToContentValues(vote));
	}

	/**
	 * Matches on title only, the same key fetchVote uses.
	 */
	public boolean isExists(Vote vote) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM ").append("voteinfo").append(" WHERE ").append("voteTitle").append(" =?  ");
		return mSqlTemplate.isExistsBySQL(sql.toString(), new String[] { vote.getVotetitle()});
	}

	private ContentValues VoteToContentValues(Vote vote){
		ContentValues cv = new ContentValues();
		cv.put("_id", vote.getId());
		cv.put("voteId", vote.getVoteid());
		cv.put("voteTitle",vote.getVotetitle());
		cv.put("voteCount",vote.getVotecount());
		cv.put("voteDetail",vote.getVotedetail());
		cv.put("voteImage",vote.getVoteimage());
		return cv;
	}
}
