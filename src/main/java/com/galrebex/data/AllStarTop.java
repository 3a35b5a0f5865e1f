package com.galrebex.data;

/**
 * One star of the all-stars ranking, as stored in the allstartopinfo table.
 */
public class AllStarTop {

	public String id;
	public String allstartid;
	public String image;
	public String name;
	public String number;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAllstartid() {
		return allstartid;
	}

	public void setAllstartid(String allstartid) {
		this.allstartid = allstartid;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
