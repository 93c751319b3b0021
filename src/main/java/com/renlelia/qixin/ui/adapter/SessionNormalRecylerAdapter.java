/*
 * Turns a list of SessionBaseInfo into conversation rows. changeDataSet replaces the list and
 * redraws every row. onBindViewHolder fills each row from one session, and getSessionName picks
 * the title from the first non-empty name field. The two listener setters share
 * RecyclerViewCursorAdapter's listener interfaces, but here the data passed is the session object
 * rather than a row id.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.model.entity.SessionBaseInfo;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations of the messages tab: avatar, name, time, last message and unread count. Each
 * row view carries its SessionBaseInfo as tag; taps and long presses go to the listeners with the
 * same object as data.
 */
public class SessionNormalRecylerAdapter extends RecyclerView.Adapter<SessionNormalRecylerAdapter.ViewHolder> {
    private static final String TAG = SessionNormalRecylerAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Starts empty, so the adapter shows no rows and getItemCount returns 0 before changeDataSet
     * is first called.
     */
    private List<SessionBaseInfo> mSessions = new ArrayList<SessionBaseInfo>();
    /**
     * These listeners stay null until set. A null listener makes taps do nothing and leaves long
     * presses unconsumed.
     */
    private RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener mOnItemClickListener;
    private RecyclerViewCursorAdapter.OnRecyclerViewItemLongClickListener mOnItemLongClickListener;

    public SessionNormalRecylerAdapter(Context context) {
        mContext = context;
    }

    public void setOnItemClickListener(RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(RecyclerViewCursorAdapter.OnRecyclerViewItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    /** Shows this list (null empties the adapter). The list is kept, not copied. */
    public void changeDataSet(List<SessionBaseInfo> sessions) {
        mSessions = sessions == null ? new ArrayList<SessionBaseInfo>() : sessions;
        notifyDataSetChanged();
    }

    /**
     * The name shown for a conversation: the contact's nickname, else the company's, the public
     * account's, the stored participant name, else "unknown".
     */
    public String getSessionName(SessionBaseInfo info) {
        // The first non-empty field wins. For example, an empty nickname and a company name "X"
        // give "X", even if the public account name is set as well.
        if (!TextUtils.isEmpty(info.mPersonalname)) {
            return info.mPersonalname;
        }
        if (!TextUtils.isEmpty(info.mTenementName)) {
            return info.mTenementName;
        }
        if (!TextUtils.isEmpty(info.mPublicAccountName)) {
            return info.mPublicAccountName;
        }
        if (!TextUtils.isEmpty(info.mParticipantName)) {
            return info.mParticipantName;
        }
        // Reached only when all four name fields are null or empty.
        return mContext.getResources().getString(R.string.unknown_name);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_normal_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SessionBaseInfo info = mSessions.get(position);
        // The tag lets code that holds only the row view find its session again.
        holder.itemView.setTag(info);
        holder.title.setText(getSessionName(info));
        holder.time.setText(info.mTimeStamp);
        // A null last message becomes "", so the group prefix below never produces the text
        // "null".
        String message = info.mLastMessage == null ? "" : info.mLastMessage;
        // In a group the last message is prefixed with its sender.
        if (info.mParticipant != null && info.mParticipant.contains("conference") && !TextUtils.isEmpty(info.mSenderName)) {
            // For example, sender "A" and message "hi" become "A: hi". A participant id without
            // "conference", or an empty sender name, leaves the message unchanged.
            message = info.mSenderName + ": " + message;
        }
        holder.message.setText(message);
        // A count of 0 or less hides the badge. 7 shows "7", and 150 is capped to "99+".
        if (info.mIsUnRead > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(info.mIsUnRead > 99 ? "99+" : String.valueOf(info.mIsUnRead));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        // Loads the avatar cropped to a circle, with default_image as the placeholder. It is
        // called on every bind, so a recycled row gets this session's avatar, not the last one's.
        GlideImageLoader.loadCircleImage(mContext, holder.avatar,
                mContext.getResources().getDrawable(R.drawable.default_image), info.mAvatarUrl);

        // Set again on each bind so the recycled row reports the session it now shows, not the one
        // it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, info);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null) {
                    mOnItemLongClickListener.onItemLongClick(v, info);
                    // Returning true only when a listener handled the press lets an unhandled long
                    // press fall through to the view's default behaviour.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSessions.size();
    }

    /**
     * Holds the five row views found once at inflation, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView title;
        TextView time;
        TextView message;
        TextView unread;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.session_item_avatar);
            title = (TextView) itemView.findViewById(R.id.session_item_title);
            time = (TextView) itemView.findViewById(R.id.session_item_time);
            message = (TextView) itemView.findViewById(R.id.session_item_message);
            unread = (TextView) itemView.findViewById(R.id.session_item_unread);
        }
    }
}
