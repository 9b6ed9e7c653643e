package com.driver.hire_me.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small spinner over the screen while a screen waits for the backend; it cannot be cancelled
 * by the user.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		// A transparent window background leaves only the spinner visible, with no dialog frame
		// around it.
		if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
	}

	/** Shows the spinner unless it is already shown or its screen is finishing. */
	public void showDialog() {
		Context context = getContext();
		if (context instanceof ContextThemeWrapper) {
			// The context may be the activity wrapped in a theme; unwrapping once reaches the
			// Activity itself.
			context = ((ContextThemeWrapper) context).getBaseContext();
		}
		// Showing a dialog over a finishing activity can fail with a bad window token.
		if (context instanceof Activity && ((Activity) context).isFinishing()) return;
		if (!isShowing()) show();
	}
}
