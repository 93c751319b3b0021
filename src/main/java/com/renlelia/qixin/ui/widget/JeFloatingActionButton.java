/*
 * Floating action button with no behaviour of its own; JeFloatingActionButtonGroup recognizes
 * children of this type when they are added and routes their taps to its listeners.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * A floating action button of a JeFloatingActionButtonGroup.
 */
public class JeFloatingActionButton extends FloatingActionButton {

    public JeFloatingActionButton(Context context) {
        super(context);
    }

    public JeFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JeFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
