package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable picture of the image browser (pinch, double tap, tap listener).
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
