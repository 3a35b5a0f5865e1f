/*
 * Static helpers over a caller-supplied SharedPreferences: setupDefaults stores false for the
 * camera front-light flag and 50 for the history maximum, each only if no value exists yet, and
 * the getter and setter read and write that maximum.
 */
package com.galrebex.preferences;

import android.content.SharedPreferences;

public class Preferences {
	public static final String PREFERENCE_MAIN_SELECTED_TAG = "main_selected_tag";
	public static final String PREFERENCE_CAMERA_FRONT_LIGHT = "camera_front_light";
	
	private static final String HISTORY_SETTING_MAX = "history_setting_max";
	private static int RECORD_DEFAULT = 50;

	public static void setupDefaults(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();

		if (!sp.contains(PREFERENCE_CAMERA_FRONT_LIGHT)) {
			editor.putBoolean(PREFERENCE_CAMERA_FRONT_LIGHT, false);
		}
		
		if (!sp.contains(HISTORY_SETTING_MAX)) {
			editor.putInt(HISTORY_SETTING_MAX, RECORD_DEFAULT);
		}
		
		editor.commit();
	}
	
	public static int getHistorySettingMax(SharedPreferences sp) {
		// Returns 50 when nothing is stored, even if setupDefaults never ran.
		return sp.getInt(HISTORY_SETTING_MAX, RECORD_DEFAULT);
	}
	
	public static void setHistorySettingMax(SharedPreferences sp, int value) {
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt(HISTORY_SETTING_MAX, value);
		
		editor.commit();
	}
}
