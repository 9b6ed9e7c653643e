/*
 * Plain holder for the header of one document group: three strings with a getter and a setter each
 * and no checks, so any value, null included, is stored as given.
 */
package com.driver.hire_me.utils.GetStatus;

/**
 * The "header" of a document group in the driver_docs setting.
 */
public class Header {

	private String placeholder;
	private String type;
	private String value;

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
