/*
 * Binds call log rows from a cursor to list items. onBindViewHolder picks a name to show, turns
 * the millisecond starttime into friendly date text, and chooses a direction icon from call_type.
 * Columns are found by name through getString, so a missing column gives null, or type 0, instead
 * of an exception. The cursor starts out null and is supplied later through the
 * RecyclerViewCursorAdapter base.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the converseLogs cursor (call_user, call_name, caller_name, call_type, starttime): name,
 * direction icon and time of each call.
 */
public class CallLogsRecylerAdapter extends RecyclerViewCursorAdapter<CallLogsRecylerAdapter.ViewHolder> {
    private static final String TAG = CallLogsRecylerAdapter.class.getSimpleName();
    /**
     * Formats the epoch milliseconds as text in the form passed to
     * DateUtils.getFriendlyFormatTimeByDate.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private boolean mIsNTXUser;

    public CallLogsRecylerAdapter(Context context, boolean isNTXUser) {
        super(context, null);
        mIsNTXUser = isNTXUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // The name falls back from call_name to caller_name to call_num; for example, an empty
        // call_name and a caller_name of "Li" show "Li".
        String name = getString(cursor, "call_name");
        if (TextUtils.isEmpty(name)) {
            name = getString(cursor, "caller_name");
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(cursor, "call_num");
        }
        holder.name.setText(name);
        String start = getString(cursor, "starttime");
        // A null or non-numeric starttime makes Long.parseLong throw NumberFormatException, and
        // the date is left blank.
        try {
            String date = DateUtils.getFriendlyFormatTimeByDate(DATE_FORMAT.format(new Date(Long.parseLong(start))));
            // The friendly text can hold the English word "yesterday", which is swapped for the
            // localized string.
            holder.date.setText(date.replace("yesterday", mContext.getString(R.string.yesterday_text)));
        } catch (NumberFormatException e) {
            holder.date.setText("");
        }
        int index = cursor.getColumnIndex("call_type");
        // A missing call_type column reads as 0. The missed type shows call_miss, 1 shows call_out
        // and any other value shows call_in.
        int callType = index < 0 ? 0 : cursor.getInt(index);
        if (callType == CallLogHelper.CALL_TYPE_MISSED) {
            holder.typeIcon.setImageResource(R.drawable.call_miss);
        } else if (callType == 1) {
            holder.typeIcon.setImageResource(R.drawable.call_out);
        } else {
            holder.typeIcon.setImageResource(R.drawable.call_in);
        }
    }

    /**
     * Returns null when the cursor has no such column.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView date;
        ImageView typeIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.call_count_and_date);
            typeIcon = (ImageView) itemView.findViewById(R.id.call_type_icons);
        }
    }
}
