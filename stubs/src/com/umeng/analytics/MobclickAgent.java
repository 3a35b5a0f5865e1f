package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics SDK (an analytics service, not rebuilt): it counts the events it is
 * given in memory and sends nothing.
 */
public class MobclickAgent {

	private static final java.util.Map<String, Integer> EVENTS = new java.util.HashMap<String, Integer>();

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static synchronized void onEvent(Context context, String eventId) {
		Integer count = EVENTS.get(eventId);
		EVENTS.put(eventId, count == null ? 1 : count + 1);
	}

	public static synchronized int getEventCount(String eventId) {
		Integer count = EVENTS.get(eventId);
		return count == null ? 0 : count;
	}
}
