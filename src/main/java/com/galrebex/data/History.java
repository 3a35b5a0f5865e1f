/*
 * A plain bean for one saved search record, holding the record id, the search and result image
 * file names, the similarity score, the creation time, a record type code and a description of
 * looks. Each field is private and has a setter and a getter.
 */
package com.galrebex.data;

public class History {

	/**
	 * 记录表的主键
	 */
	private int mId;

	/**
	 * 记录一次搜索内容的ID
	 */
	private String mRecordId;

	/**
	 * 搜索内容图片的文件名
	 */
	private String mSearchImg;

	/**
	 * 左边图片存放的图片名称
	 */
	private String mLeftpath;

	/**
	 * 结果图片存放的图片名称(右边图片)
	 */
	private String mRightpath;

	/**
	 * 相似度结果
	 */
	private double mSimilarity;

	/**
	 * 创建时间
	 */
	private String mCreatetime;

	/**
	 * 操作记录类型
	 */
	private int mItype;

	/**
	 * 描述(相貌)
	 */
	private String mMatchDesc;

	
	/**
	 * getId is private, so the id can be set from outside but read only inside this class.
	 */
	private int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getRecordId() {
		return mRecordId;
	}

	public void setRecordId(String recordId) {
		this.mRecordId = recordId;
	}

	public String getSearchImg() {
		return mSearchImg;
	}

	public void setSearchImg(String searchImg) {
		this.mSearchImg = searchImg;
	}

	public String getLeftpath() {
		return mLeftpath;
	}

	public void setLeftpath(String leftpath) {
		this.mLeftpath = leftpath;
	}

	public String getRightpath() {
		return mRightpath;
	}

	public void setRightpath(String rightpath) {
		this.mRightpath = rightpath;
	}

	public double getSimilarity() {
		return mSimilarity;
	}

	public void setSimilarity(double similarity) {
		this.mSimilarity = similarity;
	}

	public String getCreatetime() {
		return mCreatetime;
	}

	public void setCreatetime(String createtime) {
		this.mCreatetime = createtime;
	}

	public int getItype() {
		return mItype;
	}

	public void setItype(int itype) {
		this.mItype = itype;
	}

	public String getMatchDesc() {
		return mMatchDesc;
	}

	public void setMatchDesc(String matchDesc) {
		this.mMatchDesc = matchDesc;
	}
}
