/*
 * Reads count and avg_score from a rating response into a map of strings. The map is empty when
 * is_error is missing or true, or when error_code is nonzero.
 */
package com.galrebex.json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StarScoreParser {
	public static final String TAG = StarInfoParser.class.getSimpleName();

	/*明星评分JSON解析 */
	
	public static Map<String, String> parse(JSONObject root) throws JSONException{
			Map<String, String> map = new HashMap<String,String>();
			// 评分结果节点
			JSONObject dataJSONObject = null;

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
				// result is read without a has check, so a missing node throws JSONException; an
				// avg_score of 4 becomes "4.0" after the double-to-string step.
				dataJSONObject = root.getJSONObject("result");
				map.put("count", dataJSONObject.getInt("count")+"");
				map.put("avg_score", dataJSONObject.getDouble("avg_score")+"");
			}
			return map;
	} 
}
