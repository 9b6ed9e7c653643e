package com.driver.hire_me.grepixutils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.driver.hire_me.app.Controller;

/**
 * Gives the Volley ImageLoader that the screens load remote images with. It sends its requests
 * through WebService's queue and keeps the last few bitmaps in memory.
 */
public class VolleySingleton {

	private static VolleySingleton instance;
	private final RequestQueue queue;
	private final ImageLoader imageLoader;

	private VolleySingleton(RequestQueue queue) {
		this.queue = queue;
		// With the default sizeOf the LruCache counts entries, so at most 20 bitmaps are kept,
		// whatever their size.
		final LruCache<String, Bitmap> cache = new LruCache<>(20);
		imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static synchronized VolleySingleton getInstance() {
		RequestQueue queue = WebService.getQueue(Controller.getInstance());
		// Rebuilt when WebService hands out a different queue, so the loader never sends through
		// the stopped old one. The bitmap cache then starts empty.
		if (instance == null || instance.queue != queue) instance = new VolleySingleton(queue);
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
