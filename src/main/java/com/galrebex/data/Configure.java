package com.galrebex.data;

/**
 * One settings row of the config table: a key and its value.
 */
public class Configure {

	private int id;

	private String key;

	private String values;

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}
}
