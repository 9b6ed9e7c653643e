package com.driver.hire_me.grepixutils;

import org.json.JSONObject;

/**
 * What ErrorJsonParsing makes of a server reply: whether its status was "OK", the parsed reply
 * (kept only on success) and the error text (on failure).
 */
public class CloudResponse {

	private boolean status;
	/**
	 * Read this only when isStatus() is true.
	 */
	private JSONObject jsonObject;
	/**
	 * Meaningful only when isStatus() is false.
	 */
	private String error;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
