/*
 * Feeds the confirm-conference screen's grid, turning each ConfMemberInfo in the caller's list
 * into a tile. Entries whose jid is "add_btn" or "del_btn" are drawn as pressable add and remove
 * icons; every other entry shows an avatar loaded through GlideImageLoader, a name and a call-type
 * label. A flag set through setDelBtnVisiable decides whether member tiles show a delete icon, and
 * tapping that icon calls deleteMembers on the owning fragment with the row position. The list is
 * held by reference, so the fragment changes it and refreshes the grid itself.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.conference.ConfConfirmFragment;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;

public class ConfirmConfInfoGridAdapter extends BaseAdapter {
    private String TAG = ConfirmConfInfoGridAdapter.class.getSimpleName();
    private ConfConfirmFragment mContext;
    /**
     * Held by reference, not copied, so positions passed to deleteMembers index straight into the
     * fragment's own list.
     */
    private List<ConfMemberInfo> mListMember;
    private ICoreService mCoreService;
    /**
     * Read only inside getView, so a change shows after the grid redraws its rows.
     */
    private boolean isDelBtnVisiable = false;
    public static final int CONF_CALLING = 1;
    public static final int CONF_MISS = 2;

    public ConfirmConfInfoGridAdapter(ConfConfirmFragment context, List<ConfMemberInfo> list,
            ICoreService coreService) {
        mContext = context;
        mListMember = list;
        mCoreService = coreService;
    }

    @Override
    public int getCount() {
        return mListMember.size();
    }

    @Override
    public Object getItem(int pos) {
        return mListMember.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id comes from the member object's hashCode rather than from its position.
        return mListMember.get(pos).hashCode();
    }

    /**
     * Only stores the flag and does not refresh the grid; callers must trigger a redraw for the
     * icons to appear or vanish.
     */
    public void setDelBtnVisiable(boolean isVisible) {
        isDelBtnVisiable = isVisible;
    }
    
    public boolean getDelBtnVisiable() {
        return isDelBtnVisiable;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ConfMemberInfo info = mListMember.get(pos);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mContext.getActivity().getLayoutInflater().inflate(R.layout.conf_member_item, null);

            holder.avatar = (CircleImageView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) convertView.findViewById(R.id.conf_ctrl_name_text);
            holder.phoneNum = (TextView) convertView.findViewById(R.id.conf_ctrl_phone_text);
            holder.confCtrlStatus = (TextView) convertView.findViewById(R.id.conf_ctrl_status);
            holder.memberDelBtn = (ImageView) convertView.findViewById(R.id.member_del_btn);

            convertView.setTag(holder);

        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // These base colors and the zero border are applied on every bind, so a recycled view
        // looks the same whichever row used it before.
        holder.avatar.setBorderColor(mContext.getResources().getColor(R.color.white_transparent_all));
        holder.avatar.setBorderWidth(0);
        holder.name.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.phoneNum.setTextColor(mContext.getResources().getColor(R.color.black));

        // The jid "add_btn" marks a button entry rather than a real member; every entry needs a
        // non-null jid or equals throws here.
        if (mListMember.get(pos).getJid().equals("add_btn")) {

            // The pressed state is added first because the empty state set matches any state and
            // would hide the pressed image if it came earlier.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    mContext.getResources().getDrawable(R.drawable.member_add02_p));
            drawable.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_add02_n));

            // Clearing the image stops a recycled member tile's avatar from covering the button
            // background.
            holder.avatar.setImageDrawable(null);
            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable, which is why the method suppresses deprecation warnings.
            if (AndroidVersion.isJellyBeanOrHigher()) {
                holder.avatar.setBackground(drawable);
            }
            else {
                holder.avatar.setBackgroundDrawable(drawable);
            }
            // INVISIBLE rather than GONE keeps the text space, so button tiles stay as tall as
            // member tiles.
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBorderWidth(0);
            holder.confCtrlStatus.setVisibility(View.GONE);
            holder.memberDelBtn.setVisibility(View.GONE);
        }
        else if (mListMember.get(pos).getJid().equals("del_btn")) {
            holder.avatar.setImageDrawable(null);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    mContext.getResources().getDrawable(R.drawable.member_del02_p));
            drawable.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_del02_n));

            if (AndroidVersion.isJellyBeanOrHigher()) {
                holder.avatar.setBackground(drawable);
            }
            else {
                holder.avatar.setBackgroundDrawable(drawable);
            }
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBorderWidth(0);
            holder.confCtrlStatus.setVisibility(View.GONE);
            holder.memberDelBtn.setVisibility(View.GONE);
        }
        else {
            // A transparent background replaces any add or remove icon left on a recycled view.
            holder.avatar.setBackgroundResource(R.drawable.transparent_drawable);
            holder.avatar.setBorderWidth(0);

            // Position 0 never gets a delete icon; with the flag on and five entries, positions 1
            // to 4 show it and position 0 does not.
            if (pos != 0 && isDelBtnVisiable) {
                holder.memberDelBtn.setVisibility(View.VISIBLE);
            }
            else {
                holder.memberDelBtn.setVisibility(View.GONE);
            }
            // The listener is set again on every bind so the captured pos always matches the row
            // the view now shows.
            holder.memberDelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.deleteMembers(pos);
                }

            });

            String avatarUrl = VcardHelper.getHelperInstance(mContext.getActivity()).getAvatarUrlByJid(info.getJid());
            // The default avatar is built from the jid and a label that falls back to the phone
            // number when the name is empty, so getPhone must be non-null here.
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext.getActivity(), info.getJid(), TextUtils.isEmpty(info.getName())? info.getPhone().getPhoneNum(): info.getName());
            GlideImageLoader.loadAvaterImage(mContext.getActivity(), holder.avatar, defAvaterDrawable, avatarUrl);

            // Label rule: sip equal to the phone number, or empty sip with the phone matching the
            // sip account looked up by jid, gives qixin_conf; anything else gives gsm_conf,
            // visible only when sip is non-empty.
            if (!TextUtils.isEmpty(info.getSip()) && info.getPhone().getPhoneNum().equals(info.getSip())) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            }
            else if (TextUtils.isEmpty(info.getSip()) && info.getPhone().getPhoneNum().equals(VcardHelper.getHelperInstance(mContext.getActivity()).getSipAccountByJid(info.getJid()))) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            }
            else {
                if(TextUtils.isEmpty(info.getSip())){
                    holder.phoneNum.setVisibility(View.INVISIBLE);
                }else{
                    holder.phoneNum.setVisibility(View.VISIBLE);
                }
                holder.phoneNum.setText(mContext.getResources().getString(R.string.gsm_conf));
            }

            holder.name.setVisibility(View.VISIBLE);
            // Without a usable name, or with the stranger string as name, the phone number becomes
            // the title and the label is hidden, overriding the visibility chosen above.
            if(!TextUtils.isEmpty(info.getName()) && !info.getName().equals(mContext.getResources().getString(R.string.stranger))){
                holder.name.setText(info.getName());
            }else{
                holder.name.setText(info.getPhone().getPhoneNum());
                holder.phoneNum.setVisibility(View.INVISIBLE);
            }
        }
       

        return convertView;
    }

    public class ViewHolder {
        public CircleImageView avatar;
        public TextView name;
        public TextView phoneNum;
        public TextView confCtrlStatus;
        public ImageView memberDelBtn;
    }

}
