package com.galrebex.util;

import com.galrebex.data.History;

/**
 * A search answer: its error part and the history record it made.
 */
public class HistoryMsg {

	public ErrorMsg msg;

	public History history;

	public HistoryMsg(ErrorMsg msg, History history) {
		this.msg = msg;
		this.history = history;
	}
}
