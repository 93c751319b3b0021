/*
 * Feeds a conference control grid from a ConfMemberInfo list that the caller owns. The adapter
 * only reads the list, except in removeDelBtn, which removes entries from that same list. getView
 * reuses rows through a ViewHolder and turns the "add_btn" entry into a pressable add tile. For a
 * real member it loads the avatar URL from VcardHelper through Glide, rings the chairman, and
 * shows name, number and a status from getStatusText. The status depends on the member's phone
 * state, the chairman jid and the flag set by setConfMute; a change only shows once the grid
 * redraws.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.conference.ConfControlFragment;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The member tiles of a running conference: avatar, name, number and call state of each member
 * (the chairman's avatar is ringed); the "add_btn" entry is the add tile. The list is the screen's
 * own list, held by reference.
 */
public class ConfMemberGridAdapter extends BaseAdapter {
    private static final String TAG = ConfMemberGridAdapter.class.getSimpleName();

    private ConfControlFragment mFragment;
    private List<ConfMemberInfo> mListMember;
    private ICoreService mCoreService;
    private int mViewMode;
    private String mChairMan;
    private boolean mConfMute = false;

    public ConfMemberGridAdapter(ConfControlFragment fragment, List<ConfMemberInfo> list, ICoreService coreService,
            int viewMode, String chairMan) {
        mFragment = fragment;
        // A null list is replaced by an empty one; otherwise the caller's list is used as is, so
        // the caller's edits and this adapter's removals land in the same list.
        mListMember = list == null ? new ArrayList<ConfMemberInfo>() : list;
        mCoreService = coreService;
        mViewMode = viewMode;
        mChairMan = chairMan;
    }

    /** Drops the "del_btn" tile: members are not deleted from the running conference's grid. */
    public void removeDelBtn() {
        // Matches are collected first and removed after the loop, because removing inside a
        // for-each throws ConcurrentModificationException; every "del_btn" entry goes, not only
        // the first.
        List<ConfMemberInfo> delBtns = new ArrayList<ConfMemberInfo>();
        for (ConfMemberInfo info : mListMember) {
            if ("del_btn".equals(info.getJid())) {
                delBtns.add(info);
            }
        }
        mListMember.removeAll(delBtns);
    }

    /** true: everyone but the chairman is muted. */
    public void setConfMute(boolean confMute) {
        // Does not redraw; the flag is read on the next getView.
        mConfMute = confMute;
    }

    @Override
    public int getCount() {
        return mListMember.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.conf_member_item, null);
            holder = new ViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) convertView.findViewById(R.id.conf_ctrl_name_text);
            holder.phoneNum = (TextView) convertView.findViewById(R.id.conf_ctrl_phone_text);
            holder.status = (TextView) convertView.findViewById(R.id.conf_ctrl_status);
            holder.delBtn = (ImageView) convertView.findViewById(R.id.member_del_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ConfMemberInfo info = mListMember.get(position);
        // Reset on each bind because a recycled row may still carry the chairman border; the
        // delete icon is hidden on every tile.
        holder.delBtn.setVisibility(View.GONE);
        holder.avatar.setBorderWidth(0);

        // The add tile returns early and skips avatar loading and status. It uses a state drawable
        // as background (pressed and default add images) with the image cleared and the texts
        // hidden.
        if ("add_btn".equals(info.getJid())) {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    mFragment.getResources().getDrawable(R.drawable.member_add02_p));
            drawable.addState(new int[] {}, mFragment.getResources().getDrawable(R.drawable.member_add02_n));
            holder.avatar.setImageDrawable(null);
            holder.avatar.setBackgroundDrawable(drawable);
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);
            holder.status.setVisibility(View.GONE);
            return convertView;
        }

        // Replaces any add-tile background left on a recycled row.
        holder.avatar.setBackgroundResource(R.drawable.transparent_drawable);
        // A member without a phone gets an empty number; the name falls back to that number when
        // it is empty.
        String number = info.getPhone() == null ? "" : info.getPhone().getPhoneNum();
        String avatarUrl = VcardHelper.getHelperInstance(mFragment.getActivity()).getAvatarUrlByJid(info.getJid());
        GlideImageLoader.loadAvaterImage(mFragment.getActivity(), holder.avatar,
                mFragment.getResources().getDrawable(R.drawable.default_image), avatarUrl);
        // The chairman gets a border of width 4 in colorPrimary; the null check keeps a member
        // with no jid from matching.
        if (info.getJid() != null && info.getJid().equals(mChairMan)) {
            holder.avatar.setBorderColor(mFragment.getResources().getColor(R.color.colorPrimary));
            holder.avatar.setBorderWidth(4);
        }

        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(TextUtils.isEmpty(info.getName()) ? number : info.getName());
        holder.phoneNum.setVisibility(View.VISIBLE);
        holder.phoneNum.setText(number);

        holder.status.setVisibility(View.VISIBLE);
        holder.status.setText(getStatusText(info));
        return convertView;
    }

    private String getStatusText(ConfMemberInfo info) {
        // A member with no phone maps to -1 and shows the waiting text.
        int status = info.getPhone() == null ? -1 : info.getPhone().getStatus();
        int resId;
        switch (status) {
            case -1:
                resId = R.string.conf_status_wait;
                break;
            case ConfMemberInfo.STATE_CALLING:
                resId = R.string.conf_status_calling;
                break;
            case ConfMemberInfo.STATE_CONNECTED:
            case ConfMemberInfo.STATE_CHAIRMAN:
            case ConfMemberInfo.STATE_PUTHAND:
                // In the STATE_CONNECTED, STATE_CHAIRMAN and STATE_PUTHAND states the chairman
                // always shows as in. Anyone else shows as muted when the whole conference is
                // muted or the role is ROLE_AUDIENCE; for example, a connected audience member
                // shows as muted even with mConfMute false.
                boolean isChairman = info.getJid() != null && info.getJid().equals(mChairMan);
                boolean muted = !isChairman && (mConfMute || info.getRole() == ConfMemberInfo.ROLE_AUDIENCE);
                resId = muted ? R.string.conf_status_mute : R.string.conf_status_in;
                break;
            case ConfMemberInfo.STATE_DELETED:
                resId = R.string.conf_status_left;
                break;
            // Every other state, including unknown values, shows the fail text.
            default:
                resId = R.string.conf_status_fail;
                break;
        }
        return mFragment.getResources().getString(resId);
    }

    private static class ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView phoneNum;
        TextView status;
        ImageView delBtn;
    }
}
