/*
 * Holds an operator's name, code and numeric id as a mutable bean; name and code start non-null
 * and the id starts at zero.
 */
package com.meltario.freeway.android.offers;

public class OperatorItem {

	private String name = "";
	private String code = "";
	private int id;

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
	public int getId() {
		return id;
	}

}
