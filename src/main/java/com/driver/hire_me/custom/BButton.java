/*
 * A Button that passes itself to BTextView.applyFont in each constructor, so its typeface follows
 * its text style: Karla-Bold if bold, else Karla-Regular.
 */
package com.driver.hire_me.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's font (see BTextView).
 */
public class BButton extends AppCompatButton {

	public BButton(Context context) {
		super(context);
		BTextView.applyFont(this);
	}

	public BButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		BTextView.applyFont(this);
	}

	public BButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		BTextView.applyFont(this);
	}
}
