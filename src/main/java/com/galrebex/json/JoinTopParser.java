/*
 * Reads the result node of a response into a JoinTop. It returns null unless is_error is present
 * and false, error_code is absent or 0, and result exists.
 */
package com.galrebex.json;

import com.galrebex.data.JoinTop;
import com.galrebex.http_library.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinTopParser {
	public static final String TAG = JoinTopParser.class.getSimpleName();

	/*JSON解析保存 */
	
	public static JoinTop parse(JSONObject root) throws HttpException{
		JoinTop joinTop = null;
		JSONObject dataJSONObject = null;
		
		// 错误判断
		boolean status = true;
		int errorCode = 0;
		// parse reads nothing without is_error, and it wraps any JSONException in HttpException so
		// that callers handle a single exception type.
		if (root.has("is_error")) {
			try {
				status = root.getBoolean("is_error");
				// 错误判断
				if (root.has("error_code")) {
					errorCode = root.getInt("error_code");
				}
				// 解析明细节点信息
				if (!status && errorCode == 0) {
					if (root.has("result")) {
						dataJSONObject = root.getJSONObject("result");
					}
				}
				//封装参加资格对象
				if(dataJSONObject != null){
					joinTop = new JoinTop(dataJSONObject.getInt("amount"),
							dataJSONObject.getInt("top"),dataJSONObject.getInt("ranking_id"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				throw new HttpException(e);
			} 
		}
		
		return joinTop;
	}
	
	/**
	 * Uses the four-argument JoinTop constructor with score_count and avg_score (read as text)
	 * instead of ranking_id, and lets JSONException through.
	 */
	public static JoinTop parse2(JSONObject root) throws JSONException{
		JoinTop joinTop = null;
		JSONObject dataJSONObject = null;
		
		// 错误判断
		boolean status = true;
		int errorCode = 0;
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
				dataJSONObject = root.getJSONObject("result");
			}
		}
		//封装参加资格对象
		if(dataJSONObject != null){
			joinTop = new JoinTop(dataJSONObject.getInt("amount"),
					dataJSONObject.getInt("top"),dataJSONObject.getInt("score_count"),
					dataJSONObject.getString("avg_score"));
		}
		return joinTop;
	}
}
