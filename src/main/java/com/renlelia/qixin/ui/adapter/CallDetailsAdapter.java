/*
 * Renders call-log cursor rows as date, weekday, time, call direction and call length. The
 * constructor passes no cursor, so one must be supplied later through CursorAdapter. newView
 * builds a ViewHolder and stores it as the view tag. bindView reads call_date and call_duration as
 * millisecond text and formats them with SimpleDateFormat instances held in static fields. It then
 * picks colours, labels and icons by call_type.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CallDetailsAdapter extends CursorAdapter {
    public static String TAG = CallDetailsAdapter.class.getSimpleName();
    /**
     * The Chinese characters are not pattern letters, so they print literally. Locale.ENGLISH
     * keeps the digits in ASCII.
     */
    private static DateFormat mSimpleDateFormat = new SimpleDateFormat("mm分ss秒", Locale.ENGLISH);
    private static DateFormat mSimpleDateFormat2 = new SimpleDateFormat("HH时mm分ss秒", Locale.ENGLISH);
    public static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * M and d are unpadded, so 5 March prints as 3月5日.
     */
    public static DateFormat dateFormater1 = new SimpleDateFormat("M月d日", Locale.ENGLISH);
    /**
     * 24-hour clock time of the call, for example 14:07.
     */
    private static DateFormat dateFormat2 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private LayoutInflater mInflater;
    /**
     * Overwritten on every bindView, so it refers only to the row currently being bound.
     */
    private ViewHolder mViewHolder = null;

    public CallDetailsAdapter(Context context) {
        // The null cursor and flags of 0 mean no cursor is attached yet and no content observer is
        // registered. Rows change only when a new cursor is supplied.
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.call_user_details, null);
        ViewHolder holder = new ViewHolder();
        holder.mCallMenuView = LayoutInflater.from(context).inflate(R.layout.call_menu_layout, null);
        holder.mQiXinCallLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_qixin_call);
        holder.mGSMCallLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_gsm_call);
        holder.mCanceLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_cancel);
        holder.mDetailsLayout = (LinearLayout) view.findViewById(R.id.details_layout);
        holder.mCallDate = (TextView) view.findViewById(R.id.call_date);
        holder.mCallForms = (TextView) view.findViewById(R.id.call_forms);
        holder.mCallType = (ImageView) view.findViewById(R.id.call_type);
        holder.mCallLen = (TextView) view.findViewById(R.id.call_len);
        holder.mCallDay = (TextView) view.findViewById(R.id.call_day);
        holder.mCallTime = (TextView) view.findViewById(R.id.call_time);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mViewHolder = (ViewHolder) view.getTag();
        String jid = cursor.getString(cursor.getColumnIndex("call_jid"));
        String date = cursor.getString(cursor.getColumnIndex("call_date"));
        int type = cursor.getInt(cursor.getColumnIndex("call_type"));
        String duration = cursor.getString(cursor.getColumnIndex("call_duration"));
        String number = cursor.getString(cursor.getColumnIndex("call_num"));
        String name = cursor.getString(cursor.getColumnIndex("call_name"));
        // call_date must hold epoch milliseconds as decimal text. A null or non-numeric value
        // makes Long.valueOf throw.
        Date date1 = new Date(Long.valueOf(date));
        String dateNowStr = dateFormater1.format(date1);
        mViewHolder.mCallDate.setText(dateNowStr);
        // Weekday text comes from DateUtils for the same instant.
        mViewHolder.mCallDay.setText(DateUtils.getWeekOfDate(context, date1));
        mViewHolder.mCallTime.setText(dateFormat2.format(date1));
        String durationFormat;
        // With no duration, elapsed time zero is formatted and reads 00分00秒. The outgoing case
        // replaces this with the canceled text, but incoming rows display it.
        if (TextUtils.isEmpty(duration)) {
            durationFormat = mSimpleDateFormat.format(new Date(-TimeZone.getDefault().getOffset(0L)));
        } else {
            // Formatting an elapsed time as a Date applies the default zone, so its offset at 0 ms is
            // subtracted first. For example, 3723000 ms at UTC+8 becomes 3723000 - 28800000, which
            // reads 01时02分03秒. HH wraps at 24, so this covers lengths under a day.
            if (Long.valueOf(duration) >= 3600000) {
                //当前系统默认时区
                int timezoneOffset = TimeZone.getDefault().getOffset(0L);
                // The threshold 3600000 ms is one hour, so exactly that value reads 01时00分00秒.
                durationFormat = mSimpleDateFormat2.format(new Date(Long.valueOf(duration) - timezoneOffset));
            } else {
                // Shorter calls keep only minutes and seconds, with the same offset
                // subtracted: 125000 ms gives 02分05秒.
                durationFormat = mSimpleDateFormat.format(new Date(Long.valueOf(duration) - TimeZone.getDefault().getOffset(0L)));
            }
        }
        // Types 1, 2 and 3, and 4 are handled. Any other value leaves a recycled row's previous
        // labels, colours and icon in place.
        switch (type) {
            case 1: //已拨电话
                mViewHolder.mCallForms.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallDate.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallDay.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallTime.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallLen.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallForms.setText(R.string.call_out);
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_out);
                // An outgoing call with an empty duration shows the canceled string. Otherwise the
                // formatted length is inserted into the call_len format resource.
                mViewHolder.mCallLen.setText(TextUtils.isEmpty(duration) ? context.getResources().getString(R.string.canceled) : String.format(view.getResources().getString(R.string.call_len), durationFormat));
                break;
            case 2: //已接来电
            case 3:
                mViewHolder.mCallForms.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallDate.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallDay.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallTime.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallLen.setTextColor(context.getResources().getColor(R.color.main_title_color));
                mViewHolder.mCallForms.setText(R.string.call_in);
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_in);
                // Incoming types 2 and 3 always show a length, so an empty duration shows as
                // 00分00秒.
                mViewHolder.mCallLen.setText(String.format(view.getResources().getString(R.string.call_len), durationFormat));
                break;
            case 4: //未接来电
                // Missed calls are coloured main_red on every text field and show the call_miss
                // text instead of a length.
                mViewHolder.mCallForms.setTextColor(context.getResources().getColor(R.color.main_red));
                mViewHolder.mCallDate.setTextColor(context.getResources().getColor(R.color.main_red));
                mViewHolder.mCallDay.setTextColor(context.getResources().getColor(R.color.main_red));
                mViewHolder.mCallTime.setTextColor(context.getResources().getColor(R.color.main_red));
                mViewHolder.mCallLen.setTextColor(context.getResources().getColor(R.color.main_red));
                mViewHolder.mCallForms.setText(R.string.calllog_miss);
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_miss);
                mViewHolder.mCallLen.setText(R.string.call_miss);
                break;
        }
    }

    /**
     * Widgets are looked up once in newView so that bindView avoids findViewById when rows are
     * recycled.
     */
    private static class ViewHolder {
        public LinearLayout mDetailsLayout;
        public LinearLayout mCallLayout;
        public View mCallMenuView;
        public LinearLayout mQiXinCallLayout;
        public LinearLayout mGSMCallLayout;
        public LinearLayout mCanceLayout;
        public TextView mCallNum;
        public TextView mCallForms;
        public TextView mCallDate;
        public TextView mCallLen;
        public TextView mCallDay;
        public TextView mCallTime;
        public ImageView mCallType;
    }
}
