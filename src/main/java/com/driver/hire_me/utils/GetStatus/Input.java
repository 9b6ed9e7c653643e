/*
 * Holds one input entry of a document group as nine string fields, each read and written only
 * through a plain getter and setter with no checks or conversion. Flags such as isMandatory,
 * isVisible and isFront are kept as text rather than booleans, so any reader compares strings, and
 * every field is null until its setter is called.
 */
package com.driver.hire_me.utils.GetStatus;

/**
 * One entry of a document group's "inputs" in the driver_docs setting (an image or a text field).
 */
public class Input {

	private String type;
	private String serverValue;
	private String value;
	private String key;
	/**
	 * Kept exactly as given, so a reader must also handle null when the flag was never set.
	 */
	private String isMandatory;
	private String input;
	private String isVisible;
	private String isFront;
	private String placeholder;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServerValue() {
		return serverValue;
	}

	public void setServerValue(String serverValue) {
		this.serverValue = serverValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(String isMandatory) {
		this.isMandatory = isMandatory;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(String isVisible) {
		this.isVisible = isVisible;
	}

	public String getIsFront() {
		return isFront;
	}

	public void setIsFront(String isFront) {
		this.isFront = isFront;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
}
