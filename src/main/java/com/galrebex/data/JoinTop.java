/*
 * Holds ranking figures as public fields, with string constants that spell out the same field
 * names.
 */
package com.galrebex.data;

public class JoinTop {
	public static final String AMOUNT = "amount";
	public static final String TOP = "top";
	public static final String AVG_SCORE = "avg_score";
	public static final String SCORE_COUNT = "score_count";
	public static final String RANK_ID = "ranking_id";
	public int amount;
	public int top;
	public int ranking_id;
	public int score_count;
	public String avg_score;

	/**
	 * This constructor leaves ranking_id at 0.
	 */
	public JoinTop(int amount, int top, int score_count, String avg_score) {
		super();
		this.amount = amount;
		this.top = top;
		this.score_count = score_count;
		this.avg_score = avg_score;
	}

	/**
	 * This constructor leaves score_count at 0 and avg_score null.
	 */
	public JoinTop(int amount, int top, int ranking_id) {
		super();
		this.amount = amount;
		this.top = top;
		this.ranking_id = ranking_id;
	}
}
