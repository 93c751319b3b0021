/*
 * Shows the members of a conference about to begin as grid tiles and lets the user add or delete
 * members, switch how every member is called, and start the conference. getInstance gives the
 * fragment the caller's list object itself, so every removal or phone change made here is seen by
 * whoever else holds that list. After each change the fragment asks ConfOperationActivity to
 * refresh its history view and then redraws the grid. The views exist only after
 * onActivityCreated, so the adapter and grid may still be null when the public methods are called.
 */
package com.renlelia.qixin.ui.conference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.adapter.ConfirmConfInfoGridAdapter;
import com.renlelia.qixin.ui.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference about to begin: its members as tiles (the "add_btn" tile picks more, the
 * "del_btn" tile shows the delete badges), the way each member is called, and the button that
 * begins the conference. The member list is the screen's own list, shared by reference.
 */
public class ConfConfirmFragment extends JeFragment {
    private static final String TAG = ConfConfirmFragment.class.getSimpleName();

    private ICoreService mCoreService;
    private List<ConfMemberInfo> mConfMembersList = new ArrayList<ConfMemberInfo>();
    private String mChairMan;
    private Vcard mChairmanVcard;

    private MyGridView mGridView;
    private ConfirmConfInfoGridAdapter mGridAdapter;

    public static ConfConfirmFragment getInstance(ICoreService coreService, List<ConfMemberInfo> confMembersList,
            String chairMan, Vcard chairmanVcard) {
        ConfConfirmFragment fragment = new ConfConfirmFragment();
        fragment.mCoreService = coreService;
        // A null list keeps the empty list made at the field; otherwise the caller's object is
        // kept, not copied.
        if (confMembersList != null) {
            fragment.mConfMembersList = confMembersList;
        }
        fragment.mChairMan = chairMan;
        fragment.mChairmanVcard = chairmanVcard;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conf_confirm_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setListeners reads mGridView, so the views must be found first.
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mGridView = getViewById(getView(), R.id.conf_confirm_grid);
        mGridAdapter = new ConfirmConfInfoGridAdapter(this, mConfMembersList, mCoreService);
        mGridView.setAdapter(mGridAdapter);
    }

    @Override
    protected void setListeners() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into mConfMembersList, so this relies
                // on the grid showing that list in its own order.
                String jid = mConfMembersList.get(position).getJid();
                if ("add_btn".equals(jid)) {
                    ((ConfOperationActivity) getActivity()).pickMember(false);
                } else if ("del_btn".equals(jid)) {
                    // Flips the badges each time, e.g. hidden → shown on the first tap, shown →
                    // hidden on the second.
                    mGridAdapter.setDelBtnVisiable(!mGridAdapter.getDelBtnVisiable());
                    mGridAdapter.notifyDataSetChanged();
                }
            }
        });
        getView().findViewById(R.id.conf_confirm_begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add/delete tiles are not members: they must not reach the server.
                List<ConfMemberInfo> placeholders = new ArrayList<ConfMemberInfo>();
                for (ConfMemberInfo info : mConfMembersList) {
                    if ("add_btn".equals(info.getJid()) || "del_btn".equals(info.getJid())) {
                        placeholders.add(info);
                    }
                }
                // The tiles are gathered first and removed afterwards, because removing from the
                // list inside the for-each loop would throw ConcurrentModificationException.
                mConfMembersList.removeAll(placeholders);
                ((ConfOperationActivity) getActivity()).beginConf();
            }
        });
    }

    /** Takes the member at pos (a tile's delete badge) out of the conference. */
    public void deleteMembers(int pos) {
        // An out-of-range index is ignored, e.g. with 3 members pos 3 or -1 returns with no
        // change.
        if (pos < 0 || pos >= mConfMembersList.size()) {
            return;
        }
        ConfMemberInfo info = mConfMembersList.get(pos);
        JeLog.d(TAG, "deleteMembers " + info.getJid());
        // remove(Object) takes out the first element equal to info.
        mConfMembersList.remove(info);
        refreshConfirmConfInfoMembers();
    }

    /**
     * Calls every member in the app (way 0, through the SIP account) or on the mobile phone (way
     * 1, the work cell); a member without such a number keeps the one it has.
     */
    public void changeConfWay(int way) {
        VcardHelper vcardHelper = VcardHelper.getHelperInstance(getActivity());
        for (ConfMemberInfo info : mConfMembersList) {
            String jid = info.getJid();
            // Null jids and the two placeholder tiles have no vcard to look up.
            if (jid == null || "add_btn".equals(jid) || "del_btn".equals(jid)) {
                continue;
            }
            String number;
            int type;
            // Any way other than 0 is treated as the work cell.
            if (way == 0) {
                // The member's own SIP number wins; only an empty one falls back to the vcard
                // lookup.
                number = TextUtils.isEmpty(info.getSip()) ? vcardHelper.getSipAccountByJid(jid) : info.getSip();
                type = Vcard.PHONE_TYPE_SIP;
            } else {
                number = vcardHelper.getWorkCellByJid(jid);
                type = Vcard.PHONE_TYPE_WORK_CELL;
            }
            // With no number found the member keeps whatever phone it had, so a list can end up
            // mixing SIP and cell numbers.
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            // A new PhoneNum carries the type; an existing one only gets its number replaced, as
            // setPhoneNum is given no type.
            if (info.getPhone() == null) {
                info.setPhone(new PhoneNum(number, type));
            } else {
                info.setPhoneNum(number);
            }
        }
        refreshConfirmConfInfoMembers();
    }

    /** Redraws the tiles: chairman first, the add and delete tiles last. */
    public void refreshConfirmConfInfoMembers() {
        if (getActivity() instanceof ConfOperationActivity) {
            ((ConfOperationActivity) getActivity()).refreshHistoryMembers2();
        }
        // The adapter is null until initViews has run.
        if (mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        }
    }

    public void setmConfMembersList(List<ConfMemberInfo> confMembersList) {
        if (confMembersList == null) {
            return;
        }
        mConfMembersList = confMembersList;
        // Before the views exist only the field changes and initViews later builds the adapter
        // over it; afterwards a new adapter is built over the new list so the grid shows it.
        if (mGridView != null) {
            mGridAdapter = new ConfirmConfInfoGridAdapter(this, mConfMembersList, mCoreService);
            mGridView.setAdapter(mGridAdapter);
        }
    }
}
