package com.fenberen.imuapp.sdk;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.SystemProperties;
import com.fenberen.imuapp.utils.HttpRequest;

/**
 * 系统属性
 */
public class SystemApi {

	/**
	 * 向服务取系统属性（分享、充值、访问统计的地址），存入 MusicApplication
	 */
	public static void querySystemProperties() throws IOException, JSONException, MusicException {
		String retStr = HttpRequest.HttpRequest4String("querySystemProperties?", "ClientType=1", true);
		JSONObject retObj = new JSONObject(retStr);
		if (!retObj.isNull("exId")) {
			throw new MusicException(retObj.optString("exMsg"));
		}
		MusicApplication.setProperties(new SystemProperties(retObj.getString("uacUrl"),
				retObj.getString("platformPayUrl"), retObj.getString("fbUrl")));
	}
}
