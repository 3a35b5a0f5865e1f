/*
 * Parses a couple-matching response into a HistoryMsg that pairs an ErrorMsg with a History
 * record. If is_error is present and false, error_code is 0 and result exists, the first face's
 * similarity and match text become a History of type 2. That History also holds the two image
 * paths and is stored through HistoryDao. Otherwise the History is null.
 */
package com.galrebex.json;

import android.content.Context;

import com.galrebex.dao.HistoryDao;
import com.galrebex.data.History;
import com.galrebex.util.ErrorMsg;
import com.galrebex.util.HistoryMsg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoupleMatchParser {
	public static final String TAG = CoupleMatchParser.class.getSimpleName();

	/*情侶匹配JSON解析保存 */
	
	public static HistoryMsg parse(JSONObject root, String leftpath, String rightPath,Context context) throws JSONException{
		History history = null;
		JSONArray dataArray = null;
		// 解析recorId
		String recordId = null;
		// 解析内容时保存所需要保存数据
		JSONObject faceJSONObject = null;
		// 信息提示域判断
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
				JSONObject dataJSONObject = root.getJSONObject("result");
				recordId = dataJSONObject.getString("recordId");
				// getString and getJSONArray throw JSONException if recordId or faces is missing,
				// unlike result, which is checked with has.
				dataArray = dataJSONObject.getJSONArray("faces");
			}
		}
		// 保存明星 解析封装数据
		if(dataArray != null){
			// Only the first face is used; an empty faces array makes getJSONObject(0) throw.
			faceJSONObject = dataArray.getJSONObject(0);
			// A fractional value is kept, so 87.6 stays 87.6.
			double similarity  = faceJSONObject.getDouble("similarity");
			String matchDesc = faceJSONObject.getString("match_desc");
			
			// 整理保存匹配结果对象
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
			String createtime = df.format(new Date());
			history = new History();
			history.setRecordId(recordId);
			// The search image is set to an empty string for this record type.
			history.setSearchImg("");
			history.setLeftpath(leftpath);
			history.setRightpath(rightPath);
			history.setSimilarity(similarity);
			history.setItype(2);
			history.setCreatetime(createtime);
			history.setMatchDesc(matchDesc);
			
			HistoryDao dao = new HistoryDao(context);
			dao.insertHistory(history);
		}
		// 获取错误提示信息
		String msg = null;
		// error_msg is read whether or not parsing succeeded, so ErrorMsg carries the response's
		// code and text in every case.
		if (root.has("error_msg")) {
			msg = root.getString("error_msg");
		}
		
		ErrorMsg errorMsg = new ErrorMsg(errorCode, msg);
		
		return new HistoryMsg(errorMsg, history);
	} 
	
}
