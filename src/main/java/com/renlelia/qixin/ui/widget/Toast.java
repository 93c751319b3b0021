package com.renlelia.qixin.ui.widget;

import android.content.Context;

/**
 * The program's toasts: shown through the application context, and a new one replaces the one
 * still on screen instead of queueing behind it.
 */
public final class Toast {

    private static android.widget.Toast sCurrent;

    private Toast() {
    }

    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
        if (sCurrent != null) {
            sCurrent.cancel();
        }
        sCurrent = android.widget.Toast.makeText(context.getApplicationContext(), text, duration);
        return sCurrent;
    }

    public static android.widget.Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
