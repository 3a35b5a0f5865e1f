/*
 * Holds shared constants for the dialog activities: Bundle extra keys, result codes passed to
 * setResult, and the dialog type numbers that pick an icon and a title. The private constructor
 * keeps the class from being instantiated.
 */
package com.galrebex.dialog;

public final class DialogCommon {
	private DialogCommon() {
	}

	public static final String LEFT_BUTTON_LABEL = "left_button_label";
	public static final String RIGHT_BUTTON_LABEL = "right_button_label";
	/**
	 * Result codes like this one are delivered through setResult, so callers compare them with the
	 * resultCode argument.
	 */
	public static final int DIALOG_LEFT_MESSAGE = 100001;
	public static final int HISTORYSETTING = 100002;
	public static final int DIALOG_OK_MESSAGE = 100003;
	public static final int DIALOG_RIGHT_MESSAGE = 100004;
	public static final int CATEGORYA_SET_GPS = 1000011;
	public static final int HISTORY_QUIT_HUIPAI = 100013;
	public static final int MAIN_UPDATE_VERSION = 100007;
	public static final int MAIN_READ_CONFIG_ERROR = 100010;
	public static final int MAIN_DIALOG_RETURN = 100022;
	public static final String IMESSAGE = "imessage";
	public static final String SMESSAGE = "smessage";
	public static final String ITYPE = "type";

	public static final int WARN = 0;

	public static final int SUCCESS = 1;

	public static final int ERROR = 2;

	public static final int FAVOR = 3;

	public static final int NEWVERSION = 4;

	public static final int HISTORYMAXTIP = 5;

	public static final int EXIT = 6;

	public static final int JIONTIP = 7;

	public static final int DELETERECORD = 8;


}
