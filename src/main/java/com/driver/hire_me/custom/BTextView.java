package com.driver.hire_me.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the app's font: Karla-Bold when its text style is bold, else Karla-Regular.
 */
public class BTextView extends AppCompatTextView {

	public BTextView(Context context) {
		super(context);
		applyFont(this);
	}

	public BTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(this);
	}

	public BTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFont(this);
	}

	/**
	 * Shared by every view and loaded once, from the first view's assets.
	 */
	private static Typeface regular, bold;

	static void applyFont(TextView view) {
		// The bold style is read once, at construction. Making the view bold later does not switch
		// it to Karla-Bold.
		boolean isBold = view.getTypeface() != null && view.getTypeface().isBold();
		try {
			if (isBold) {
				// Typeface.createFromAsset throws a RuntimeException when the asset is missing,
				// which the catch below absorbs.
				if (bold == null) bold = Typeface.createFromAsset(view.getContext().getAssets(), "Karla-Bold.ttf");
				view.setTypeface(bold);
			} else {
				if (regular == null) regular = Typeface.createFromAsset(view.getContext().getAssets(), "Karla-Regular.ttf");
				view.setTypeface(regular);
			}
		} catch (RuntimeException e) {
			// No font asset: the view keeps the system font.
		}
	}
}
