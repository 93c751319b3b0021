package com.renlelia.qixin.utils;

import android.content.Context;

public class DensityUtils {

    /** dp to pixels of this screen, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
