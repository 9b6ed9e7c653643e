package com.driver.hire_me.webservice;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client behind APIInterface, whose paths are relative to the backend's base URL.
 */
public class APIClient {

	/**
	 * APIInterface paths are resolved against this. Retrofit requires the base URL to end with a
	 * slash.
	 */
	private static final String BASE_URL = "https://api.example/";
	private static Retrofit retrofit;

	/**
	 * Synchronized, so concurrent first calls build one instance, and every later call returns
	 * that same Retrofit.
	 */
	public static synchronized Retrofit getClient() {
		if (retrofit == null) {
			retrofit = new Retrofit.Builder()
					.baseUrl(BASE_URL)
					.addConverterFactory(GsonConverterFactory.create())
					// Callbacks run on the main thread, as Retrofit does on Android by default
					// (on a plain JVM it would run them on OkHttp's threads).
					.callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
					.build();
		}
		return retrofit;
	}
}
