/*
 * Builds a StarTopHelp from a ranking response: the result's url plus one StarTop per entry of its
 * users array. It returns null when the response reports an error or carries no result.
 */
package com.galrebex.json;

import com.galrebex.data.StarTop;
import com.galrebex.data.StarTopHelp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarTopParser {
	public static final String TAG = StarTopParser.class.getSimpleName();

	public static StarTopHelp parse(JSONObject json) throws JSONException {
		JSONArray dataJSONArray = null;
		StarTopHelp starTopHelp = null;

		String url = null;
		// status starts true, so a response lacking is_error counts as failed; parsing needs
		// is_error false and error_code absent or 0.
		boolean status = true;
		int errorCode = 0;
		if (json.has("is_error"))
			status = json.getBoolean("is_error");
		if (json.has("error_code"))
			errorCode = json.getInt("error_code");
		if (!status && errorCode == 0 && json.has("result")) {
			JSONObject dataJSONObject = json.getJSONObject("result");
			url = dataJSONObject.getString("url");
			dataJSONArray = dataJSONObject.getJSONArray("users");
		}

		if (null != dataJSONArray) {
			List<StarTop> ret = new ArrayList<StarTop>();
			for (int i = 0; i < dataJSONArray.length(); i++) {
				JSONObject userJSONObject = dataJSONArray.getJSONObject(i);
				// Each field is read with a throwing getter, so any entry missing a key aborts the
				// whole parse with JSONException; an empty users array still yields a StarTopHelp
				// with an empty list.
				StarTop star = new StarTop(userJSONObject.getString("rankingId"), 
						userJSONObject.getString("userName"),
						userJSONObject.getString("searchImg"),
						userJSONObject.getString("starImg") ,
						userJSONObject.getInt("top"),
						userJSONObject.getDouble("similarity"), 
						userJSONObject.getDouble("score"),
						userJSONObject.getInt("count"));

				ret.add(star);
			}
			starTopHelp = new StarTopHelp(url,ret);
		}

		return starTopHelp;
	}
}
