package com.umeng.fb;

/**
 * Stand-in for Umeng's feedback SDK: how a new reply is announced.
 */
public enum NotificationType {
	AlertDialog, NotificationBar
}
