/*
 * Feeds a RecyclerView that mixes call-history rows with conference rows, inflating one of three
 * layouts from each entry's call-logs type. For each position, onBindViewHolder fills the history
 * widgets when the entry has a call jid, and the conference widgets when the owning
 * ConferenceFragment returns a conference for the entry's conference id; both can run on the same
 * row. Click handlers ask the core service, taken from MainActivity at construction, whether a SIP
 * call is in progress. They then start InCallActivity, CallDetailsActivity or
 * ConfOperationActivity, or place a phone call. getConfMembers refills the service's member list
 * before opening a conference screen.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallLogsInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.fragment.ConferenceFragment;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.umeng.socialize.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ConfLogsAdapter extends RecyclerView.Adapter<ConfLogsAdapter.ViewHolder> {
    public static final String TAG = ConfLogsAdapter.class.getSimpleName();

    /**
     * Static and shared by every adapter instance; turns epoch milliseconds into full date-time
     * text that DateUtils then rewrites as friendly text.
     */
    private static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Per-instance hour:minute formatter whose output is appended to the appointment description
     * of a scheduled conference.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private List<CallLogsInfo> mCallLogsInfos;

    private ICoreService mCoreService;
    private Fragment mFragment;
    private Context mContext;
    /**
     * Fixed at construction; when true and the callee has no stored nickname, the info button
     * opens the call menu instead of dialing directly.
     */
    private boolean isNTXUser = false;
    /**
     * Holds a single option, so the context dialog reports index 0 for delete.
     */
    private int[] itemDelete = {R.string.delete_call_log};

    /**
     * The fragment's activity is cast to MainActivity here and the fragment to ConferenceFragment
     * during binding, so the adapter works only inside that pair; the core service reference is
     * captured once and reused by every handler.
     */
    public ConfLogsAdapter(Fragment fragment, List<CallLogsInfo> callLogsInfos, boolean isNTXUser) {
        this.mCallLogsInfos = callLogsInfos;
        this.mFragment = fragment;
        mContext = fragment.getActivity();
        mCoreService = ((MainActivity) mContext).getCoreService();
        this.isNTXUser = isNTXUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //对不同的viewType做出选择，来适配不同的布局文件
        int layout = -1;
        // The view types 0, 1 and 2 come from getItemViewType, which reads each entry's call-logs
        // type, and select the call-log, conference-section and divider layouts.
        switch (viewType) {
            case 0:
                layout = R.layout.call_log_list_item;
                break;
            case 1:
                layout = R.layout.conference_section_list_item;
                break;
            case 2:
                layout = R.layout.conference_divider_item;
                break;
        }
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        CallLogsInfo callLogsInfo = mCallLogsInfos.get(position);

        // Looked up for every row, so a row counts as a conference row only when the fragment
        // knows its conference id.
        Conference mConf = ((ConferenceFragment) mFragment).getConferenceByConfId(callLogsInfo.getConfId());

        /*
         *在onBindViewHolder方法里，需要对不同的viewType进行
         * 不同的处理
         */
        if (!TextUtils.isEmpty(callLogsInfo.getCallJid())) {
            // Entries with a call jid are treated as history rows; the conference branch below may
            // also apply to the same holder.
            buildHistoryView(viewHolder, callLogsInfo);
        }
        if (mConf != null) {
            buildConfListView(viewHolder, mConf);
        }


    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels any pending Glide load so a recycled avatar cannot later receive the image meant
        // for the row it showed before, then blanks it; the null check covers layouts without a
        // contact image, where findViewById returned null.
        super.onViewRecycled(holder);
        ImageView imageView = holder.avatar;
        if (null != imageView) {
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Fills a history row and installs its click, long-click and info-button handlers. dataType 0
     * means a person-to-person call log; any other value is a conference log. The entry's fields
     * are copied into finals so the anonymous listeners can use them after this method returns.
     */
    public void buildHistoryView(final ViewHolder viewHolder, CallLogsInfo callLogsInfo) {

        final String callJid = callLogsInfo.getCallJid();
        final String confId = callLogsInfo.getGroupId();
        final int callType = callLogsInfo.getCallType();
        final int dataType = callLogsInfo.getDataType();
        final String callDate = callLogsInfo.getCallDate();
        final String callNum = callLogsInfo.getCallNum();
        String callName = callLogsInfo.getCallName();
        String callerName;

        // Prefers the stored call name and falls back to the caller name; with call name "" and
        // caller name "Li", the row shows "Li".
        if (TextUtils.isEmpty(callName)) {
            callerName = callLogsInfo.getCallerName();
        } else {
            callerName = callName;
        }
        final String s = callerName;

        // Conference logs show the raw call name, without the fallback, and hide the call tips and
        // missed-call count that person rows use.
        if (dataType == 0) {
            viewHolder.name.setText(callerName);
            viewHolder.callTips.setVisibility(View.VISIBLE);
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_nacard_call_n);
        } else {
            viewHolder.name.setText(callName);
            viewHolder.callTips.setVisibility(View.GONE);
            viewHolder.missCallCount.setVisibility(View.GONE);
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_detail_n);
        }

        try {
            // callDate holds epoch milliseconds as text; it is formatted, made friendly, and any
            // "yesterday" word is swapped for the localized string.
            String date = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(Long.valueOf(callDate))));
            viewHolder.data.setText(date.replace("yesterday", mContext.getString(R.string.yesterday_text)));

        } catch (NumberFormatException e) {
            e.printStackTrace();
            // When callDate is not numeric, the row shows the current time instead of failing the
            // bind.
            String date = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(new Date().getTime())));
            viewHolder.data.setText(date);
        }
        viewHolder.callCount.setVisibility(View.GONE);

        ImageView avatarView = viewHolder.avatar;
        Drawable defaultAvatarDrawable;

        //默认显示头像资源设置
        if (dataType == 0) {
            // Person rows get a default avatar built from jid and name, shown until the avatar URL
            // stored for that jid loads.
            defaultAvatarDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, callJid, callerName);
            GlideImageLoader.loadCircleImage(mContext, avatarView, defaultAvatarDrawable,VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(callJid));
        } else {
            defaultAvatarDrawable = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultConfDrawable(mContext);
            // Conference rows pass an empty URL, so only the default conference drawable is used.
            GlideImageLoader.loadCircleImage(mContext, avatarView, defaultAvatarDrawable,"");
        }

        viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Does nothing during an active call; a RemoteException is only logged and the
                    // click carries on as if no call were active.
                    if (mCoreService.getSipPhoneManager().isCalling()) {
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (dataType == 0) {
                    // A callee counts as a Qixin user when a nickname is stored for the bare jid,
                    // which is the jid with any resource part removed.
                    boolean isQinxinUser = !TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(callJid)));
                    // Decision: no nickname and an NTX user gives the call menu; a nickname gives
                    // a softphone call, or a warning dialog when softphone use is not allowed; no
                    // nickname without NTX dials through the phone.
                    if (TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(callJid))) && isNTXUser) {
                        CallMenuUtils.showCallMenu(mContext, mCoreService, callNum, StringUtils.parseBareAddress(callJid), s, null);
                    } else {
                        if (isQinxinUser) {

                            if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                String cell = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(callJid);
                                // The warning dialog offers the stored work cell number, or the
                                // logged number when no cell is stored.
                                DialogUtils.showWarningDialog(mContext, mContext.getResources().getString(R.string.change_gsm_call), TextUtils.isEmpty(cell) ? callNum : cell);
                            } else {

                                Intent answerIntent = new Intent(mContext, InCallActivity.class);

                                // These action and extras are what InCallActivity reads to place
                                // an outgoing call to the logged number with its call prefix
                                // added.
                                answerIntent.setAction("make_call_action");
                                answerIntent.putExtra("makecall", callNum);
                                answerIntent.putExtra("always_add_callprefix", true);
                                answerIntent.putExtra("participant", StringUtils.parseBareAddress(callJid));
                                answerIntent.putExtra("name", s);
                                mContext.startActivity(answerIntent);

                            }
                        } else {
                            PhoneUtils.callPhone(mContext, callNum);
                        }
                    }
                } else {
                    // For conference logs the info button opens the conference screen built from
                    // stored members.
                    getConfMembers(confId);


                }
            }
        });


        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            // Built once per bound row and reused on each long click; the item listener is
            // replaced every time before the dialog is shown.
            ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemDelete, 1);

            @Override
            public boolean onLongClick(View view) {
                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                    @Override
                    public void clickItem(int index, int code) {
                        switch (index) {
                            case 0:
                                if (dataType == 0) {
                                    try {
                                        // Person logs are deleted through the SIP phone manager
                                        // keyed by their call date, and conference logs through
                                        // the converse-log helper keyed by group id.
                                        mCoreService.getSipPhoneManager().deleteCallLog(callDate);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ConverseLogHelper.getHelperInstance(mContext).delConfLog(confId);
                                }

                                break;

                        }
                    }
                });
                dialog.show();
                // Returning true consumes the long press so the plain click handler does not also
                // fire.
                return true;
            }
        });
        //整个item的点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Person rows open call details only when no call is active; if the remote check
                // throws, nothing opens. Conference rows repeat the info button's check, where a
                // failed check still opens the conference.
                if (dataType == 0) {
                    try {
                        if (!mCoreService.getSipPhoneManager().isCalling()) {
                            Intent intent = new Intent(mContext, CallDetailsActivity.class);
                            intent.putExtra("callName", s);
                            intent.putExtra("callNum", callNum);
                            intent.putExtra("callJid", callJid);
                            intent.putExtra("groupId", confId);
                            intent.putExtra("callType", callType);
                            mContext.startActivity(intent);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else {

                    try {
                        if (mCoreService.getSipPhoneManager().isCalling()) {
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    getConfMembers(confId);
                }

            }


        });


        // Rows are recycled, so bold text and colors are reset here before the call type applies
        // its own styling; a previous missed-call row would otherwise leave red text behind.
        TextPaint tp = viewHolder.name.getPaint();
        tp.setFakeBoldText(false);
        viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        viewHolder.data.setTextColor(mContext.getResources().getColor(R.color.main_title_color));

        if (dataType == 0) {
            // Call type 1 is outgoing, 3 incoming and 4 missed; any other value keeps the reset
            // styling.
            switch (callType) {

                case 1:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallOutgoing(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callTips.setText(mContext.getResources().getString(R.string.call_out));
                    viewHolder.missCallCount.setVisibility(View.GONE);
                    tp.setFakeBoldText(false);
                    break;
                case 3:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallIncoming(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callTips.setText(mContext.getResources().getString(R.string.call_in));
                    viewHolder.missCallCount.setVisibility(View.GONE);
                    tp.setFakeBoldText(false);
                    break;
                case 4:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallMissed(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    viewHolder.data.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    viewHolder.callTips.setText(mContext.getResources().getString(R.string.calllog_miss));
                    // Missed calls are counted per jid and shown only above one; a count of 3
                    // shows "(3)", while a count of 1 hides the view.
                    int missCallCount = CallLogHelper.getHelperInstance(mContext).getMissCallCountById(callJid);
                    if (missCallCount > 1) {
                        viewHolder.missCallCount.setVisibility(View.VISIBLE);
                        viewHolder.missCallCount.setText("(" + missCallCount + ")");
                    } else {
                        viewHolder.missCallCount.setVisibility(View.GONE);
                    }
                    tp.setFakeBoldText(false);
                    break;
                default:
                    break;
            }
        }


    }


    /**
     * Fills a conference row with title, status and, for scheduled conferences, the start time.
     * Whole-row clicks are forwarded to the conference button so both share one handler.
     */
    public void buildConfListView(final ViewHolder holder, final Conference conference) {

        Date currentTimeStamp;
        try {
            // The start time is epoch milliseconds as text; when it is not numeric, the current
            // time is used instead.
            currentTimeStamp = new Date(Long.parseLong(conference.getStartTime()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            currentTimeStamp = new Date(new Date().getTime());
        }
        // Gives the friendly day text; the hour:minute part is appended separately when the
        // description is built.
        String currentDateTime = DateUtils.getFriendlyTimeStringByDate(mContext, currentTimeStamp);
        holder.confTitle.setText(conference.getConfTitle());

        Log.d(TAG, "confStatus: " + conference.getStatus());
        // Status 0 is running and shows red with no description; status 1 is scheduled and shows
        // green with a description naming the start day and time.
        if (conference.getStatus() == 0) {
            holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.confStatus.setText(mContext.getResources().getString(R.string.conf_running));
            holder.confDesc.setVisibility(View.GONE);
        } else if (conference.getStatus() == 1) {
            holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.confStatus.setText(mContext.getResources().getString(R.string.conf_appointing));
            holder.confDesc.setVisibility(View.VISIBLE);
            holder.confDesc.setText(String.format(mContext.getResources().getString(R.string.conf_appoint_desc), currentDateTime + " " + mSimpleDateFormat.format(currentTimeStamp)));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // callOnClick exists from API 15 and runs the button's listener directly; older
                // versions fall back to performClick.
                if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                    holder.confBtn.callOnClick();
                } else {
                    holder.confBtn.performClick();
                }
            }
        });
        /*
         * 会议设置按钮点击事件
         */
        holder.confBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JeLog.d(TAG, "------currentConfId: " + mCoreService.getConferenceManager().getConfId() + "         mconfCid:  "
                            + conference.getConfId() + "   type: " + conference.getType() + "     current conf is null:" + (mCoreService.getSipPhoneManager().getCurrentCall() == null)
                            + "         isBackToMain: "
                            + ((MainActivity) mContext).isBackToMain());
                    Intent intent;
                    // With no current call and the main activity not returning to an active
                    // conference, the history view opens. Otherwise, a conference whose id matches
                    // neither the service's nor the activity's conference id only shows a toast
                    // that another conference is running. A match reopens the active conference
                    // view.
                    if (mCoreService.getSipPhoneManager().getCurrentCall() == null && !((MainActivity) mContext).isBackToMain()) {
                        intent = new Intent(mContext, ConfOperationActivity.class);
                        intent.putExtra("view_flag", ConfOperationActivity.CONF_VIEW_STATUS_HISTORY);
                        intent.putExtra("conf_serial", conference.getConfSerial());
                        intent.putExtra("conf_id", conference.getConfId());
                        intent.putExtra("conference", conference);
                        intent.putExtra("isFromConfList", true);
                        mContext.startActivity(intent);

                    } else if (!mCoreService.getConferenceManager().getConfId().equals(conference.getConfId()) && !((MainActivity) mContext).getConfID().equals(conference.getConfId())) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT).show();

                    } else {

                        intent = new Intent(mContext, ConfOperationActivity.class);
                        intent.putExtra("view_flag", ConfOperationActivity.CONF_BACK_TO_MAIN);
                        intent.putExtra("conf_serial", conference.getConfSerial());
                        intent.putExtra("conf_id", conference.getConfId());
                        intent.putExtra("conference", conference);
                        intent.putExtra("isFromConfList", true);
                        mContext.startActivity(intent);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


            }
        });


    }


    @Override
    public int getItemCount() {
        // One row per entry in the current list, including divider entries.
        return mCallLogsInfos.size();
    }

    /**
     * The view type is read from the entry's call-logs type and must be one of the three values
     * onCreateViewHolder handles.
     */
    @Override
    public int getItemViewType(int position) {
        /*
         * 注意：这里返回的变量需要从CallLogInfo里面获取才可以
         */

        return mCallLogsInfos.get(position).getCallLogsType();


    }

    /**
     * Loads the stored conference by id, clears the contact pick list and the service's member
     * list, then adds the stored members. Clearing first keeps members from earlier conferences
     * out of the list. The conference screen then opens in history mode with isFromConfList false,
     * unlike the conference button, which passes true.
     */
    public void getConfMembers(String confId) {

        Conference conf = ConferenceHelper.getHelperInstance(mContext).getConference(mContext, confId);

        try {

            mCoreService.getContactManager().getPickList().clearPickList();
            mCoreService.getConferenceManager().clearMembersList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            mCoreService.getConferenceManager().getMembersList().addAll(ConferenceHelper.getHelperInstance(mContext).getConfMemberInfo(mContext, conf.getConfSerial()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        final Intent intent;
        intent = new Intent(mContext, ConfOperationActivity.class);
        intent.putExtra("view_flag", ConfOperationActivity.CONF_VIEW_STATUS_HISTORY);
        intent.putExtra("conf_serial", conf.getConfSerial());
        intent.putExtra("conf_id", conf.getConfId());
        intent.putExtra("conference", conf);
        intent.putExtra("isFromConfList", false);
        mContext.startActivity(intent);
    }

    /**
     * Replaces only the list reference; the rows change after one of the adapter's notify methods
     * is called.
     */
    public void setDataSource(List<CallLogsInfo> callLogsInfos) {
        this.mCallLogsInfos = callLogsInfos;
    }

    /**
     * One holder type serves all three layouts, so fields whose ids are absent from the inflated
     * layout stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public ImageView typeIcon;
        public ImageButton buttonInfo;
        public TextView name;
        public TextView data;
        public TextView callCount;
        public TextView callTips;
        public TextView missCallCount;

        public TextView confTitle;
        public TextView confStatus;
        public TextView confDesc;
        public ImageButton confBtn;

        /**
         * Every id is looked up whatever layout was inflated; the binding methods use only the
         * fields that match the row's kind.
         */
        public ViewHolder(View view) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.contact_img);
            typeIcon = (ImageView) view.findViewById(R.id.call_type_icons);
            buttonInfo = (ImageButton) view.findViewById(R.id.button_info);
            name = (TextView) view.findViewById(R.id.name);
            data = (TextView) view.findViewById(R.id.call_count_and_date);
            callCount = (TextView) view.findViewById(R.id.call_count);
            callTips = (TextView) view.findViewById(R.id.call_tips);
            missCallCount = (TextView) view.findViewById(R.id.misscall_count);


            confTitle = (TextView) view.findViewById(R.id.conference_title);
            confStatus = (TextView) view.findViewById(R.id.conference_status);
            confDesc = (TextView) view.findViewById(R.id.conference_desc);
            confBtn = (ImageButton) view.findViewById(R.id.conference_button);


        }
    }

}
