/*
 * Shows a past or booked conference: its start time and a grid of its members, with a button that
 * asks ConfOperationActivity to hold it again. The member list comes from the caller and may
 * contain the add and delete placeholder tiles; the grid's adapter shows a filtered copy without
 * them. refreshConfHistoryMembers swaps in a new list and rebuilds that copy before the grid
 * redraws.
 */
package com.renlelia.qixin.ui.conference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A past (or booked) conference: its start time and its members; the button holds it again with
 * the same members (ConfOperationActivity.restartConf).
 */
public class ConfHistoryFragment extends JeFragment {
    private static final String TAG = ConfHistoryFragment.class.getSimpleName();

    private ICoreService mCoreService;
    private List<ConfMemberInfo> mConfMembersList = new ArrayList<ConfMemberInfo>();
    private Conference mConference;
    private String mChairMan;
    private boolean mIsFromConfList;

    private MemberAdapter mMemberAdapter;

    public static ConfHistoryFragment getInstance(ICoreService coreService, List<ConfMemberInfo> confMembersList,
            Conference conference, String chairMan, boolean isFromConfList) {
        ConfHistoryFragment fragment = new ConfHistoryFragment();
        fragment.mCoreService = coreService;
        // A null list keeps the empty list made at the field.
        if (confMembersList != null) {
            fragment.mConfMembersList = confMembersList;
        }
        fragment.mConference = conference;
        fragment.mChairMan = chairMan;
        fragment.mIsFromConfList = isFromConfList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conf_history_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        TextView timeText = getViewById(getView(), R.id.conf_history_time);
        // With no conference or an empty start time the text stays as the layout sets it.
        if (mConference != null && !TextUtils.isEmpty(mConference.getStartTime())) {
            try {
                // The start time is read as milliseconds since the epoch and formatted in the
                // device's time zone; Locale.ENGLISH keeps the digits Western.
                Date start = new Date(Long.parseLong(mConference.getStartTime()));
                timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(start));
            } catch (NumberFormatException e) {
                // A value that is not a number, e.g. "tomorrow 10:00", is shown as it is.
                timeText.setText(mConference.getStartTime());
            }
        }
        MyGridView gridView = getViewById(getView(), R.id.conf_history_grid);
        mMemberAdapter = new MemberAdapter();
        gridView.setAdapter(mMemberAdapter);
    }

    @Override
    protected void setListeners() {
        getView().findViewById(R.id.conf_history_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConfOperationActivity) getActivity()).restartConf();
            }
        });
    }

    public void refreshConfHistoryMembers(List<ConfMemberInfo> confMembersList) {
        // A null list keeps the old one, but the copy is still rebuilt from it.
        setmConfMembersList(confMembersList);
        // The adapter is null until initViews has run.
        if (mMemberAdapter != null) {
            mMemberAdapter.notifyDataSetChanged();
        }
    }

    public void setmConfMembersList(List<ConfMemberInfo> confMembersList) {
        if (confMembersList != null) {
            mConfMembersList = confMembersList;
        }
    }

    /** The real members of the list (the add/delete tiles left out). */
    private List<ConfMemberInfo> getMembers() {
        List<ConfMemberInfo> members = new ArrayList<ConfMemberInfo>();
        for (ConfMemberInfo info : mConfMembersList) {
            if (!"add_btn".equals(info.getJid()) && !"del_btn".equals(info.getJid())) {
                members.add(info);
            }
        }
        return members;
    }

    /**
     * Holds its own filtered copy, so changes to mConfMembersList show only after
     * notifyDataSetChanged.
     */
    private class MemberAdapter extends BaseAdapter {
        /**
         * Built when the adapter is made in initViews, from the list held at that moment.
         */
        private List<ConfMemberInfo> mMembers = getMembers();

        @Override
        public void notifyDataSetChanged() {
            // The copy is rebuilt before the base class tells the grid, so getCount already sees
            // the new size when the grid asks.
            mMembers = getMembers();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable id, so the position stands in for one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.conf_member_item, null);
                // The status and delete views are hidden only on inflation; a recycled view
                // already has them hidden.
                convertView.findViewById(R.id.conf_ctrl_status).setVisibility(View.GONE);
                convertView.findViewById(R.id.member_del_btn).setVisibility(View.GONE);
            }
            ConfMemberInfo info = mMembers.get(position);
            // A member without a phone shows an empty number.
            String number = info.getPhone() == null ? "" : info.getPhone().getPhoneNum();
            CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
            GlideImageLoader.loadAvaterImage(getActivity(), avatar, getResources().getDrawable(R.drawable.default_image),
                    VcardHelper.getHelperInstance(getActivity()).getAvatarUrlByJid(info.getJid()));
            ((TextView) convertView.findViewById(R.id.conf_ctrl_name_text))
                    .setText(TextUtils.isEmpty(info.getName()) ? number : info.getName());
            ((TextView) convertView.findViewById(R.id.conf_ctrl_phone_text)).setText(number);
            return convertView;
        }
    }
}
