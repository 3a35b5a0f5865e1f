/*
 * Turns JSON responses into star ranking and vote lists, storing each parsed item through its DAO
 * as it goes. Both methods use the same gate: the result array is read only when is_error is
 * present and false and error_code is absent or 0. Otherwise the method returns an empty list and
 * stores nothing. Items are inserted one at a time, so a JSONException partway through leaves the
 * earlier items stored.
 */
package com.galrebex.json;

import android.content.Context;

import com.galrebex.dao.AllstartopDao;
import com.galrebex.dao.VoteDao;
import com.galrebex.data.AllStarTop;
import com.galrebex.data.Vote;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStarTopParser {
	// JSON域宏定义
	public static final String IMGADDR = "imgAddr";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String ID = "id";
	
	
	public static final String VOTE_ID = "vote_id";
	public static final String VOTE_NAME = "vote_name";
	public static final String VOTE_COUNT = "vote_count";
	public static final String VOTE_COMMENT = "comment";
	public static final String ICON_ADDRESS = "icon_address";
	

	/*詳細情報JSON解析保存 */

	public static List<AllStarTop> parse(JSONObject root, Context context) throws JSONException {
		List<AllStarTop> listTop = new ArrayList<AllStarTop>();
		AllstartopDao allstartopDao = new AllstartopDao(context);
		JSONArray dataArray = null;
		// 错误判断
		boolean status = true;
		int errorCode = 0;
		
		// 错误判断
		if (root.has("is_error")) {
			status = root.getBoolean("is_error");
		}
		// 错误判断
		if (root.has("error_code")) {
			errorCode = root.getInt("error_code");
		}
		// 解析明细节点信息
		if (!status && errorCode == 0) {
			if (root.has("result")) {
				dataArray = root.getJSONArray("result");
			}
			
		}


		// 保存明星TOP5 解析封装数据
		if (dataArray != null) {
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject resultJSONObject = dataArray.getJSONObject(i);
				AllStarTop top = new AllStarTop();
				
				top.setImage(resultJSONObject.getString(IMGADDR));
				top.setName(resultJSONObject.getString(NAME));
				//小于10的整数前面加0
				int number = resultJSONObject.getInt(NUMBER);
				String starTop = String.valueOf(number);
				if(number <10){
					starTop = "0"+starTop;
				}
				top.setNumber(starTop);
				top.setAllstartid(resultJSONObject.getString(ID));
				// Stored before it is added to the list, so the returned list holds the same
				// objects that were inserted.
				allstartopDao.insertAllStarTop(top);
				listTop.add(top);
			}
		}
		return listTop;
	}



	/*保存投票數據 JSON解析保存 */

	public static List<Vote> voteParse(JSONObject root, Context context) throws JSONException {
		// Uses the same gate as parse; vote_name maps to the title, comment to the detail and
		// icon_address to the image.
		VoteDao voteDao = new VoteDao(context);
		List<Vote> listVote = new ArrayList<Vote>();
		JSONArray dataArray = null;
		// 错误判断
		boolean status = true;
		int errorCode = 0;
		
		// 错误判断
		if (root.has("is_error")) {
			status = root.getBoolean("is_error");
		}
		// 错误判断
		if (root.has("error_code")) {
			errorCode = root.getInt("error_code");
		}
		// 解析明细节点信息
		if (!status && errorCode == 0) {
			if (root.has("result")) {
				dataArray = root.getJSONArray("result");
			}
			
		}


		// 保存投票 解析封装数据
		if (dataArray != null) {
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject resultJSONObject = dataArray.getJSONObject(i);
				Vote vote = new Vote();

				vote.setVoteid(resultJSONObject.getString(VOTE_ID));
				// vote_count is read with getString, so a numeric JSON value arrives as its text
				// form.
				vote.setVotecount(resultJSONObject.getString(VOTE_COUNT));
				vote.setVotetitle(resultJSONObject.getString(VOTE_NAME));
				vote.setVotedetail(resultJSONObject.getString(VOTE_COMMENT));
				vote.setVoteimage(resultJSONObject.getString(ICON_ADDRESS));
				voteDao.insertVote(vote);
				listVote.add(vote);
			}
		}
		return listVote;
	}



}
