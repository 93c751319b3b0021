/*
 * Lists forward targets from a Cursor in the message session row layout, with the message body and
 * timestamp hidden so each row shows only a name and a circular avatar. The constructor passes a
 * null cursor, so nothing shows until a cursor is supplied through changeCursor or swapCursor.
 * newView builds the row and its ViewHolder once; bindView fills it from the cursor columns each
 * time the row is reused.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.utils.GlideImageLoader;

public class ForwardAdapter extends CursorAdapter {

    private ICoreService mCoreService;

    public ForwardAdapter(Context context) {
        super(context, null, 0);
        // mContext is the protected field CursorAdapter sets in super, so this must follow the
        // super call; the context must be a ForwardMemberActivity or the cast throws.
        mCoreService = ((ForwardMemberActivity) mContext).getCoreService();

    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_session_item, null);
        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.session_title);
        holder.avatarView = (ImageView) view.findViewById(R.id.session_participant_avatar);
        holder.timestampView = (TextView) view.findViewById(R.id.session_timestamp);
        holder.messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);

        // Hidden once at creation; bindView never touches these views, so they stay hidden for
        // every reuse.
        holder.messageLayout.setVisibility(View.GONE);
        holder.timestampView.setVisibility(View.GONE);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The cursor must supply participant, avatar_url, name and participant_name columns.
        String participant = cursor.getString(cursor.getColumnIndex("participant"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String participantName = cursor.getString(cursor.getColumnIndex("name"));

        // Name fallback order is name, then participant_name, then the unknown_name string; with
        // name null and participant_name set, the participant_name value is shown.
        if (TextUtils.isEmpty(participantName)) {
            participantName = cursor.getString(cursor.getColumnIndex("participant_name"));
        }

        if (TextUtils.isEmpty(participantName)) {
            participantName = context.getResources().getString(R.string.unknown_name);
        }
        holder.titleView.setText(participantName);

        ImageView imageView = holder.avatarView;
        // The default bitmap is built from the participant and resolved name and passed to
        // loadCircleImage together with the avatar URL.
        Bitmap defAvaterBmp = DefaultResourceFactorys.getDefaultAvaterBitmap(imageView.getContext(), participant, participantName);
        GlideImageLoader.loadCircleImage(imageView.getContext(), imageView, defAvaterBmp, avatarUrl);

    }

    public void onDestroy() {

    }

    private static class ViewHolder {
        TextView titleView;
        ImageView avatarView;
        TextView timestampView;
        RelativeLayout messageLayout;
    }

}
