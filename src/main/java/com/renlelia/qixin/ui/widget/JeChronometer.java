package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * Call timer that can start from time already spent.
 */
public class JeChronometer extends Chronometer {

    public JeChronometer(Context context) {
        super(context);
    }

    public JeChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JeChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the timer show the given time as already elapsed now.
     * @param ms milliseconds already spent, e.g. 90000 shows 01:30
     */
    public void setMsElapsed(long ms) {
        setBase(SystemClock.elapsedRealtime() - ms);
    }
}
