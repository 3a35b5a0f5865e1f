package com.fenberen.imuapp.model;

/**
 * 服务下发的系统属性：分享（UAC）、平台充值和访问统计的地址
 */
public class SystemProperties {

	private final String uacUrl;
	private final String platformPayUrl;
	private final String fbUrl;

	public SystemProperties(String uacUrl, String platformPayUrl, String fbUrl) {
		this.uacUrl = uacUrl;
		this.platformPayUrl = platformPayUrl;
		this.fbUrl = fbUrl;
	}

	public String getUacUrl() {
		return uacUrl;
	}

	public String getPlatformPayUrl() {
		return platformPayUrl;
	}

	public String getFbUrl() {
		return fbUrl;
	}
}
