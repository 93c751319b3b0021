/*
 * Keeps the soft keyboard closed while focus, cursor and selection still work. Every constructor
 * runs init(), which on API 21 and newer stops the keyboard from opening on focus, and each touch
 * also asks the input method manager to hide it.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Number field of the dial pads: it takes keys from the pad and never opens the soft keyboard.
 */
public class DigitsEditText extends AppCompatEditText {

    public DigitsEditText(Context context) {
        super(context);
        init();
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // setShowSoftInputOnFocus exists only from API 21, so older devices rely on onTouchEvent
        // alone.
        if (Build.VERSION.SDK_INT >= 21) {
            setShowSoftInputOnFocus(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super call runs first so the field still takes focus and moves its cursor; hiding
        // afterwards closes any keyboard that this touch opened.
        boolean handled = super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return handled;
    }
}
