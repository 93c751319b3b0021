/*
 * Image view that is clickable from construction and drops to half opacity while pressed,
 * returning to full opacity on release.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image button of the dial pads (close the pad); it dims while pressed.
 */
public class MaterialImageView extends AppCompatImageView {

    public MaterialImageView(Context context) {
        super(context);
        // Clickable so touches give it the pressed state.
        setClickable(true);
    }

    public MaterialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public MaterialImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged runs on each state change, so opacity follows the press: 0.5 while
        // held, 1 otherwise.
        setAlpha(isPressed() ? 0.5f : 1f);
    }
}
