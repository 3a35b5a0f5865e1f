package com.galrebex.data;

/**
 * One star matched by a search, as stored in the starinfo table.
 */
public class StarInfo {

	public String id;
	public String imgAddr;
	public String imgId;
	public int jointop_index;
	public String name;
	public int ranking_id;
	public String recordId;
	public double similarity;
	public String url;
	public int sex;
	public String matchDesc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImgAddr() {
		return imgAddr;
	}

	public void setImgAddr(String imgAddr) {
		this.imgAddr = imgAddr;
	}

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public int getJointop_index() {
		return jointop_index;
	}

	public void setJointop_index(int jointop_index) {
		this.jointop_index = jointop_index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRanking_id() {
		return ranking_id;
	}

	public void setRanking_id(int ranking_id) {
		this.ranking_id = ranking_id;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getMatchDesc() {
		return matchDesc;
	}

	public void setMatchDesc(String matchDesc) {
		this.matchDesc = matchDesc;
	}
}
