package com.fenberen.imuapp.model;

/**
 * 登录得到的用户：用户编号和 auth.do 命令所带的会话
 */
public class User {

	private final int userId;
	private final String sessionId;

	public User(int userId, String sessionId) {
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public int getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
