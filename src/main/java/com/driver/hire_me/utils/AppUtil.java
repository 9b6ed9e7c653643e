package com.driver.hire_me.utils;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.driver.hire_me.grepixutils.VolleySingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the server's format ("yyyy-MM-dd HH:mm:ss", GMT) and the image loader for
 * remote pictures.
 */
public class AppUtil {

	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static SimpleDateFormat serverFormat() {
		// A new format is made per call because SimpleDateFormat is not thread-safe.
		// Locale.ENGLISH keeps the digits Western whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/** Now, in GMT, in the server's format. */
	public static String getCurrentDateInGMTZeroInServerFormat() {
		return serverFormat().format(new Date());
	}

	/** Parses a GMT date in the server's format; null when it is missing or does not parse. */
	public static Date convertStringDateToAppTripDate(String date) {
		if (date == null) return null;
		try {
			// parse reads from the start of the string and ignores trailing text, so extra
			// characters after the seconds still parse.
			return serverFormat().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Minutes (with fraction) from one date to the other. */
	public static double getTimeBetweenTwoDateDifference(Date from, Date to) {
		// The result is negative when to comes before from. For example, 90 seconds gives 1.5.
		return (to.getTime() - from.getTime()) / 60000.0;
	}

	public static ProfileImageLoader getImageLoaderInstanceForProfileImage(Context context) {
		// Every loader wraps the same image loader of the Volley singleton.
		return new ProfileImageLoader(VolleySingleton.getInstance().getImageLoader());
	}

	/**
	 * Loads a remote picture into an ImageView; the view keeps what it showed when there is no
	 * URL or the load fails.
	 */
	public static class ProfileImageLoader {
		private final ImageLoader imageLoader;

		ProfileImageLoader(ImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}

		public void displayImage(String url, ImageView imageView) {
			if (url == null || url.isEmpty()) return;
			// 0 and 0 mean no default and no error image, so the view keeps its picture until a
			// load succeeds.
			imageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
		}
	}
}
