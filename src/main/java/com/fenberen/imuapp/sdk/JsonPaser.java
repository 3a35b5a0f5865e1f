package com.fenberen.imuapp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenberen.imuapp.model.User;

/**
 * 服务回答的解析
 */
public class JsonPaser {

	/**
	 * 登录回答中的用户：userId 和会话 sessionId
	 */
	public static User parseUser(JSONObject json) throws JSONException {
		return new User(json.getInt("userId"), json.getString("sessionId"));
	}
}
