/*
 * Turns a server JSON reply into a CloudResponse: only a "status" of "OK" (case and surrounding
 * spaces ignored) counts as success and keeps the parsed object; every other shape, and
 * unparseable text, is a failure with a message taken when present.
 */
package com.driver.hire_me.grepixutils;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorJsonParsing {

	private static final boolean SUCCESS = true;

	public CloudResponse getCloudResponse(String jsonString) {

		CloudResponse cloudResponseObject = new CloudResponse();

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);

			if (jsonObject.has("status")) {

				String statusString = jsonObject.getString("status");
				if (statusString != null && statusString.trim().equalsIgnoreCase("OK")) {
					cloudResponseObject.setStatus(SUCCESS);
					cloudResponseObject.setJsonObject(jsonObject);
				} else {
					cloudResponseObject.setStatus(!SUCCESS);
					if (jsonObject.has("message"))
						cloudResponseObject.setError(jsonObject.getString("message"));
				}
			} else {
				cloudResponseObject.setStatus(!SUCCESS);
				// Without a "status" field the message is read from a nested "error" object; a
				// missing inner "message" throws into the catch, and the response stays a failure.
				if (jsonObject.has("error")) {
					JSONObject errorJsonObject = jsonObject.getJSONObject("error");
					cloudResponseObject.setError(errorJsonObject.getString("message"));
				}

			}

		} catch (JSONException e) {
			cloudResponseObject.setStatus(!SUCCESS);

		}
		return cloudResponseObject;
	}

}
