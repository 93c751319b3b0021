package com.renlelia.qixin.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a time (mode 1), a date (mode 2) or both (mode 4) for a web page. The choice, written in
 * the page's format, is read with getPickDate() when the confirm button is pressed.
 */
public class DateTimePickerDialog extends AlertDialog {
    private static final String TAG = "DateTimePickerDialog";

    public static final int MODE_TIME = 1;
    public static final int MODE_DATE = 2;
    public static final int MODE_DATE_TIME = 4;

    /** The last choice, in the format of the last dialog. */
    private static String sPickDate = "";

    private final SimpleDateFormat mFormat;
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * @param mode        MODE_TIME, MODE_DATE or MODE_DATE_TIME
     * @param format      SimpleDateFormat pattern of the answer; empty for a default of the mode
     * @param defaultDate first value shown, in that format; empty or unreadable for now
     */
    public DateTimePickerDialog(Context context, int mode, String format, String defaultDate) {
        super(context);
        if (TextUtils.isEmpty(format)) {
            format = mode == MODE_TIME ? "HH:mm" : mode == MODE_DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
        }
        mFormat = new SimpleDateFormat(format, Locale.getDefault());
        if (!TextUtils.isEmpty(defaultDate)) {
            try {
                mCalendar.setTime(mFormat.parse(defaultDate));
            } catch (ParseException e) {
                // keep now
            }
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (mode != MODE_TIME) {
            DatePicker datePicker = new DatePicker(context);
            datePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            mCalendar.set(year, month, day);
                            update();
                        }
                    });
            content.addView(datePicker);
        }
        if (mode != MODE_DATE) {
            TimePicker timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mCalendar.set(Calendar.MINUTE, minute);
                    update();
                }
            });
            content.addView(timePicker);
        }
        setView(content);
        update();
    }

    private void update() {
        sPickDate = mFormat.format(mCalendar.getTime());
    }

    public void setBackButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    /** The value chosen in the dialog last shown. */
    public static String getPickDate() {
        return sPickDate;
    }
}
