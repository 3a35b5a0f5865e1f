package com.fenberen.imuapp.app;

/**
 * 音乐服务调用失败：服务地址缺失，或服务以 exId 回答了错误
 */
public class MusicException extends Exception {

	private static final long serialVersionUID = 1L;

	public MusicException(String message) {
		super(message);
	}
}
