/*
 * Span that only styles text: updateDrawState paints it in the given colour and sets underlining
 * from the flag, while onClick does nothing. The clickable flag is only stored and returned by
 * isClickable.
 */
package com.driver.hire_me.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyClickableSpan extends ClickableSpan {
    private final boolean underlined;
    private final boolean clickable;
    private final int color;

    public MyClickableSpan(boolean clickable, boolean underlined,int color) {
        this.clickable = clickable;
        this.underlined = underlined;
        this.color = color;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underlined);
    }
}
