package com.driver.hire_me.utils.GetStatus;

import java.util.List;

/**
 * One document group of the driver_docs setting: its header and its inputs.
 */
public class Getstatus {

	private Header header;
	/**
	 * inputs stays null until it is set, so check it before iterating.
	 */
	private List<Input> inputs;

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public void setInputs(List<Input> inputs) {
		this.inputs = inputs;
	}
}
