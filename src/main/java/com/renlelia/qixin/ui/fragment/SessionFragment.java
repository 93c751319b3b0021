/*
 * Shows the list of chat sessions on the main screen, plus banners for lost network and for an
 * ongoing call or conference. A cursor loader queries the sessions table, using subqueries to pull
 * names, avatars and statuses from related tables. On a worker thread it turns each row into a
 * SessionBaseInfo with a readable timestamp and hands the list to a RecyclerView adapter. A tap
 * opens a chat screen whose type is chosen from the participant string, and a long press offers
 * delete and pin/unpin actions. onActivityCreated must fetch the core service before initViews,
 * because initViews uses it to get the XMPP connection, and the loader is only built when that
 * connection was obtained.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.entity.SessionBaseInfo;
import com.renlelia.qixin.model.loaders.BaseCursorLoader;
import com.renlelia.qixin.model.utils.log.LogWrapper;
import com.renlelia.qixin.pjsip.SipCall;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SessionManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ValidateMessageActivity;
import com.renlelia.qixin.ui.adapter.RecyclerViewCursorAdapter;
import com.renlelia.qixin.ui.adapter.SessionNormalRecylerAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.ViewUtils;
import com.renlelia.qixin.utils.WeakHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class SessionFragment extends JeFragment implements View.OnClickListener, WeakHandler.IHandler {

    /**
     * Key for this fragment's LoaderManager; initViews starts the loader and onDestroyView
     * destroys it under this same id, so both must use this constant.
     */
    private static final int SESSION_LOADER_ID = 43652;
    private static final String TAG = SessionFragment.class.getSimpleName();

    private View mSessionTipView = null;
    private RecyclerView mSessionListView;
    private LinearLayoutManager mLayoutManager;

    private ICoreService mCoreService;
    private MainActivity activity;
    /**
     * Last reported network state, kept even while the view is absent so initViews can restore the
     * warning banner when the view is rebuilt.
     */
    private boolean mNetWorkConnect = true;
    private View mNetworkWarning;
    private View mInCallTip;

    private ContextMenuDialog mNetworkDialog;

    private IXmppConnection mXmppConnection;
    /**
     * Cancelled, purged and set to null in onDestroyView; the null check there stops a second
     * destroy from failing on it.
     */
    private Timer mSearchIntervalTime = new Timer();
    /**
     * Routes messages back to this fragment as its IHandler; handleMessage below does nothing with
     * them.
     */
    private WeakHandler mHandler = new WeakHandler(this);
    private SessionNormalRecylerAdapter mSessionRecylerAdapter;

    /**
     * Each long-press menu is an array of string resource ids, and clickItem switches on the
     * chosen id, so the text resource also serves as the action key. A new entry needs a matching
     * case there.
     */
    private int[] itemsSetTop = {R.string.delete_call_log, R.string.set_session_top};
    private int[] itemsCancelTop = {R.string.delete_call_log, R.string.set_top_cancel};
    private int[] itemDelete = {R.string.delete_call_log};
    private int[] itemSetTop = {R.string.set_session_top};
    private int[] itemCancelTop = {R.string.set_top_cancel};

    /**
     * The column names and aliases here must match the names read in processCursorInBackground.
     * Each scalar subquery yields NULL when the related table has no row for the participant, for
     * example a participant that is neither a chat room nor a tenement.
     */
    private static final String[] PROJECTION = {
            "_id",
            "participant_name",
            "lastmessage",
            "participant",
            "timestamp",
            "unread",
            "lastmessage_owner",
            "send_state",
            "mimetype",
            "member_count",
            "remind_me_flag",
            "_priority",
            "show_session_flag",
            "session_id",
            "(select chatRooms.jid from chatRooms where chatRooms.jid=sessions.participant) as exist_chatroom",
            "(select tenements.tid from tenements where tenements.tid=sessions.participant) as exist_tenement",
            "(select publicAccounts.isPresenceEnabled from publicAccounts where publicAccounts.jid=sessions.participant) as is_presenced",
            "(select publicAccounts.status from publicAccounts where publicAccounts.jid=sessions.participant) as public_account_status",
            "(select contacts.status from contacts where contacts.jid=sessions.participant) as contact_status",
            "(select vcards.sex from vcards where vcards.jid=sessions.participant) as contact_sex",
            "(select vcards.nickname from vcards where vcards.jid=sessions.participant) as name",
            "(select vcards.nickname from vcards where vcards.jid=sessions.sender_id) as sender_name",
            "(select tenements.name from tenements where tenements.tid=sessions.participant) as tenement_name",
            "(select publicAccounts.name from publicAccounts where publicAccounts.jid=sessions.participant) as public_name",
            "(select avatars.avatarid from avatars where avatars.jid=sessions.participant) as avatar_id",
            "(select unread.unread from unread where unread.participant=sessions.participant) as unread_flag",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=sessions.participant"
                    + " UNION ALL SELECT chatRooms.avatar_url FROM chatRooms WHERE chatRooms.jid=sessions.participant "
                    + " UNION ALL SELECT tenements.icon FROM tenements WHERE tenements.tid=sessions.participant "
                    + " UNION ALL SELECT publicAccounts.icon_small_url FROM publicAccounts WHERE publicAccounts.jid=sessions.participant"
                    + ") as avatar_url"

    };

    /**
     * Runs the session query through BaseCursorLoader, which is given several uris, and converts
     * the cursor into a list of SessionBaseInfo off the main thread.
     */
    public static class SessionCursorLoader extends BaseCursorLoader<List<SessionBaseInfo>> {

        public SessionCursorLoader(Context context, Uri[] uris, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uris, projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Clears a result list the loader no longer needs; the null check covers a load that
         * produced no list.
         */
        @MainThread
        @Override
        protected void onReleaseResources(List<SessionBaseInfo> sessionBaseInfos) {
            if(sessionBaseInfos != null)
                sessionBaseInfos.clear();
        }

        @WorkerThread
        @Override
        protected List<SessionBaseInfo> processCursorInBackground(Cursor data) {
            // The list is sized to the row count. On an empty cursor moveToFirst leaves the cursor
            // after the last row, so the loop is skipped and an empty list is returned.
            List<SessionBaseInfo> result = new ArrayList<>(data.getCount());
            data.moveToFirst();

            while (!data.isAfterLast()) {
                SessionBaseInfo sessionBaseInfo = new SessionBaseInfo();
                // Columns are looked up by alias on every row; an alias missing from PROJECTION
                // makes getColumnIndex return -1.
                sessionBaseInfo.mRowId = data.getLong(data.getColumnIndex("_id"));
                sessionBaseInfo.mParticipant = data.getString(data.getColumnIndex("participant"));
                sessionBaseInfo.mParticipantName = data.getString(data.getColumnIndex("participant_name"));
                sessionBaseInfo.mLastMessage = data.getString(data.getColumnIndex("lastmessage"));
                sessionBaseInfo.mTimeStamp = data.getString(data.getColumnIndex("timestamp"));
                sessionBaseInfo.mIsUnRead = data.getInt(data.getColumnIndex("unread"));
                sessionBaseInfo.mLastmessageOwner = data.getString(data.getColumnIndex("lastmessage_owner"));
                sessionBaseInfo.mSendState = data.getInt(data.getColumnIndex("send_state"));
                sessionBaseInfo.mMimeType = data.getInt(data.getColumnIndex("mimetype"));
                sessionBaseInfo.mMemberCount = data.getInt(data.getColumnIndex("member_count"));
                sessionBaseInfo.mRemindmeFlag = data.getInt(data.getColumnIndex("remind_me_flag"));
                sessionBaseInfo.mPriority = data.getInt(data.getColumnIndex("_priority"));
                sessionBaseInfo.mShowSessionFlag = data.getInt(data.getColumnIndex("show_session_flag"));
                sessionBaseInfo.mSessionId = data.getString(data.getColumnIndex("session_id"));
                sessionBaseInfo.mExistChatroom = data.getString(data.getColumnIndex("exist_chatroom"));
                sessionBaseInfo.mExistTenement = data.getString(data.getColumnIndex("exist_tenement"));
                sessionBaseInfo.mIsPresenced = data.getInt(data.getColumnIndex("is_presenced"));
                sessionBaseInfo.mPublicAccountStatus = data.getInt(data.getColumnIndex("public_account_status"));
                sessionBaseInfo.mContactStatus = data.getInt(data.getColumnIndex("contact_status"));
                sessionBaseInfo.mContactSex = data.getInt(data.getColumnIndex("contact_sex"));
                sessionBaseInfo.mPersonalname = data.getString(data.getColumnIndex("name"));
                sessionBaseInfo.mSenderName = data.getString(data.getColumnIndex("sender_name"));
                sessionBaseInfo.mTenementName = data.getString(data.getColumnIndex("tenement_name"));
                sessionBaseInfo.mPublicAccountName = data.getString(data.getColumnIndex("public_name"));
                sessionBaseInfo.mUnreadFlag = data.getInt(data.getColumnIndex("unread_flag"));
                sessionBaseInfo.mAvatarUrl = data.getString(data.getColumnIndex("avatar_url"));
                // Every row passes through preprocessItem before it is added, so the adapter only
                // ever sees formatted timestamps.
                result.add(preprocessItem(sessionBaseInfo));
                data.moveToNext();
            }
            return result;
        }

        @WorkerThread
        private SessionBaseInfo preprocessItem(SessionBaseInfo sessionBaseInfo) {
            String timestamp = sessionBaseInfo.mTimeStamp;
            // DateUtils can produce a string containing the literal English "yesterday", which the
            // next step swaps for the localized resource text. Strings without it pass through
            // unchanged.
            String friendlyTime = DateUtils.getNewFriendlyFormatTimeByDate(timestamp);
            sessionBaseInfo.mTimeStamp = friendlyTime.replace("yesterday",
                    getContext().getString(R.string.yesterday_text));
            return sessionBaseInfo;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so no layout params from the container are applied to the
        // root view.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_message, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is MainActivity; the service must be fetched here, before initViews
        // reads it.
        mCoreService = ((MainActivity)getActivity()).getCoreService();
        initViews();
        setListeners();
    }

    @Override
    public void onDestroyView() {
        // Destroying the loader before the view goes away stops late load callbacks from touching
        // the released list and tip views.
        getLoaderManager().destroyLoader(SESSION_LOADER_ID);
        // 关闭定时器
        if (mSearchIntervalTime != null) {
            mSearchIntervalTime.cancel();
            mSearchIntervalTime.purge();
            mSearchIntervalTime = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Reads the id but takes no action for any view.
        v.getId();
    }

    /**
     * show=true displays the banner and hides the in-call tip; show=false hides the banner. The
     * NotificationUtils flag is toggled only on a real change, so the resident notification is
     * re-sent once per change and not on every repeated call.
     */
    public void updateNetworkWarning(boolean show, int countDownSecond) {
        // Recorded before the view check so the state survives while the view is absent.
        mNetWorkConnect = !show;
        // no view while the pager keeps this page destroyed (e.g. the conference tab is shown)
        if (null == mNetworkWarning || getView() == null) {
            JeLog.e(TAG, "Network waring view is not init, it's null!");
            return;
        }
        if (show) {
            // Making the ViewStub visible inflates its layout on the first call; only after that
            // do the warning_text, network_warning_layout and reconnect_progress lookups through
            // the activity find views.
            mNetworkWarning.setVisibility(View.VISIBLE);
            mInCallTip.setVisibility(View.GONE);
            activity.setIsBackToMain(false);
            if (NotificationUtils.isIsnetworkconn()) {
                NotificationUtils.setIsNetworkconn(false);
                ResidentInfo info = new ResidentInfo();
                info.setGeneralInfo();
                NotificationUtils.sendResidentNotification(getActivity(), info);
            }
            String strTmp;
            // If the device has a connection but the session still failed, the server-failure text
            // is shown; otherwise the no-network text.
            if (ConnectivityUtil.isConnected(getActivity())) {
                strTmp = getString(R.string.networkfail);
            }else{
                strTmp = getString(R.string.network_unavailable);
            }
            ((TextView)ViewUtils.findViewById(getActivity(), R.id.warning_text)).setText(strTmp);
            // The listener is set again on each call. The dialog has one item, and index 0 opens
            // the system settings screen.
            ViewUtils.findViewById(getActivity(), R.id.network_warning_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String title = getResources().getString(R.string.network_unavailable);
                    String content = getResources().getString(R.string.setting_networking);
                    mNetworkDialog = new ContextMenuDialog(activity, title, new String[]{content}, 1);
                    mNetworkDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                        @Override
                        public void clickItem(int index, int itemId) {
                            switch (index) {
                                case 0:
                                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                    break;
                            }
                        }
                    });
                    mNetworkDialog.show();
                }
            });
            // Example: countDownSecond 5 hides the spinner while a retry is pending; 0 or a
            // negative value shows it because reconnection is under way.
            if (countDownSecond > 0) {
                JeLog.i(TAG, "Network connect failed, but still has " + countDownSecond + " to reconnect");
                ViewUtils.findViewById(getActivity(), R.id.reconnect_progress).setVisibility(View.GONE);
            } else {
                JeLog.i(TAG, "Network connect failed, reconnecting...");
                ViewUtils.findViewById(getActivity(), R.id.reconnect_progress).setVisibility(View.VISIBLE);
            }
        } else {
            JeLog.i(TAG, "Network connect success!");
            mNetworkWarning.setVisibility(View.GONE);
            if (!NotificationUtils.isIsnetworkconn()) {
                NotificationUtils.setIsNetworkconn(true);
                ResidentInfo info = new ResidentInfo();
                info.setGeneralInfo();
                NotificationUtils.sendResidentNotification(getActivity(), info);
            }
        }
    }

    /**
     * The tip shows when the SIP manager has a current call or isBackToMain is set. A live call
     * sets the text by call type and opens the call screen on tap; with no call, isBackToMain
     * shows the conference text and reopens the conference screen. Otherwise the tip is hidden.
     */
    public void updateInCallTip(boolean isBackToMain){
        try {
            if ((mCoreService.getSipPhoneManager() != null && mCoreService.getSipPhoneManager().getCurrentCall() != null) || isBackToMain) {
                mInCallTip.setVisibility(View.VISIBLE);
                if (mCoreService.getSipPhoneManager() == null || mCoreService.getSipPhoneManager().getCurrentCall() == null) {
                    if (isBackToMain) {
                        ((TextView) ViewUtils.findViewById(getActivity(), R.id.call_text)).setText(getResources().getString(R.string.conf_in_progress));
                        ViewUtils.findViewById(getActivity(), R.id.incall_tip_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Clears the back-to-main flag before reopening the conference
                                // screen, so a later refresh hides the tip unless a call exists.
                                activity.setIsBackToMain(false);
                                Intent intent = new Intent(getActivity(), ConfOperationActivity.class);
                                intent.putExtra("view_flag", ConfOperationActivity.CONF_BACK_TO_MAIN);
                                intent.putExtra("isFromConfList", true);
                                startActivity(intent);
                            }
                        });
                    } else {
                        mInCallTip.setVisibility(View.GONE);
                    }
                } else {
                    String strTmp;
                    if (mCoreService.getSipPhoneManager().getCurrentCall().getCallType() == SipCall.TYPE_CALL) {
                        strTmp = getResources().getString(R.string.call_in_progress);
                    } else {
                        strTmp = getResources().getString(R.string.conf_in_progress);
                    }
                    ((TextView) ViewUtils.findViewById(getActivity(), R.id.call_text)).setText(strTmp);
                    ViewUtils.findViewById(getActivity(), R.id.incall_tip_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startToCallActivity();
                        }
                    });
                }
            } else {
                mInCallTip.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background task bound to this fragment through ThreadGlide, so the contact insert
     * never blocks the UI thread.
     */
    public void insertLocalContact() {
        ThreadGlide.with(this)
                .doInBackgroundWithoutTarget("insertLocalContactTask", new Task() {
                    @Override
                    public Object doInBackground() {
                        // only when the preference flag asks for it
                        boolean isNeed = PrefUtils.getNeedToShowSessionTipFromPreferece(getActivity());
                        if (isNeed) {
                            //insert "QIXIN XIAOMI" into local phone's vcard.
                            PhoneUtils.insertQiXinIntoContact(getActivity(), getActivity().getResources().getString(R.string.qixin_contact),
                                    getActivity().getResources().getString(R.string.qixin_phonenum));
                        }
                        return null;
                    }
                });
    }

    @Override
    protected void initViews() {
        // Returns before starting the loader when there is no activity or view, so in that case no
        // session list is ever loaded.
        activity = (MainActivity) getActivity();

        if (activity == null) return;
        View view = getView();
        if (view == null) return;
        mSessionListView = (RecyclerView) getViewById(view, R.id.message_session_list);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mSessionListView.setLayoutManager(mLayoutManager);
        mSessionListView.setHasFixedSize(true);
        // With no item animator, each changeDataSet redraws rows without animations.
        mSessionListView.setItemAnimator(null);
        mSessionRecylerAdapter = new SessionNormalRecylerAdapter(getActivity());
        mSessionListView.setAdapter(mSessionRecylerAdapter);

        // 消息列表空图显示
        mSessionTipView = getViewById(view, R.id.message_session_tip);

        try {
            // A failure here leaves mXmppConnection null, and onCreateLoader then returns no
            // loader.
            mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Both stubs are kept as plain Views; their layouts are inflated on first VISIBLE and
        // looked up later by child ids.
        mNetworkWarning = (ViewStub) view.findViewById(R.id.network_warning_stub);
        mInCallTip = (ViewStub) view.findViewById(R.id.incall_tip_stub);

        mNetworkWarning.setVisibility(mNetWorkConnect ? View.GONE : View.VISIBLE);

        // Passes a countdown of 1 so, if the banner is shown, the reconnect spinner starts hidden.
        updateNetworkWarning(!mNetWorkConnect, 1);

        // initLoader reuses an existing loader with this id instead of creating a new one.
        getLoaderManager().initLoader(SESSION_LOADER_ID, null, mSessionLoaderCallback);
    }

    @Override
    protected void setListeners() {
        // The row's SessionBaseInfo is read from the view tag, not from the data argument. Checks
        // run in order and the first match wins: for example, "x@jepublic" gets type 4 before the
        // generic "@" test could give 1.
        mSessionRecylerAdapter.setOnItemClickListener(new RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, Object data) {
                SessionBaseInfo sessionBO = (SessionBaseInfo) view.getTag();
                String participant = sessionBO.mParticipant;
                String mName = mSessionRecylerAdapter.getSessionName(sessionBO);
                int remindmeFlag = sessionBO.mRemindmeFlag;

                Intent intent = new Intent(getActivity(), ChatActivity.class);
                if (participant.contains("conference")) {
                    intent.putExtra("chat_type", 2);
                } else if (participant.contains("customerservice@jepublic") || participant.contains("@jepublic")) {
                    intent.putExtra("chat_type", 4);
                } else if (participant.equals("verfication_message")) {
                    // Verification messages open their own screen and return, so none of the chat
                    // extras below are added.
                    intent = new Intent(getActivity(), ValidateMessageActivity.class);
                    startActivity(intent);
                    return;
                } else if (participant.equals("system_message")) {
                    intent.putExtra("chat_type", 16);
                } else if (!TextUtils.isEmpty(sessionBO.mExistTenement)) {
                    intent.putExtra("chat_type", 8);
                } else if (participant.contains("@")) {
                    intent.putExtra("chat_type", 1);
                } else {
                    intent.putExtra("chat_type", 32);
                }

                // A saved remind-me message id is passed only when the flag is nonzero, while
                // remind_flag is true only for exactly 1.
                intent.putExtra("message_id", remindmeFlag != 0 ? PrefUtils.getRemindMeIdFromPreferece(getActivity(), participant) : "");
                intent.putExtra("remind_flag", remindmeFlag == 1);
                intent.putExtra("participant_name", mName);

                intent.setData(Contact.makeXmppUri(participant));
                startActivity(intent);
            }
        });

        // Menu choice: the verification session offers only pin or unpin. Any session with a
        // non-blank draft offers only delete, so "  " trims to empty and falls through. Otherwise
        // delete is paired with unpin when priority is above 0, or with pin when it is not.
        mSessionRecylerAdapter.setOnItemLongClickListener(new RecyclerViewCursorAdapter.OnRecyclerViewItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object data) {
                final SessionBaseInfo sessionBO = (SessionBaseInfo) view.getTag();
                int isSetTop = sessionBO.mPriority;
                String text = PrefUtils.getDraftText(getActivity(), sessionBO.mParticipant);
                ContextMenuDialog dialog;
                if (sessionBO.mParticipant.equals("verfication_message") && isSetTop > 0) {
                    dialog = new ContextMenuDialog(getActivity(), getResources().getString(R.string.choice_type), itemCancelTop, 1);
                } else if (sessionBO.mParticipant.equals("verfication_message")) {
                    dialog = new ContextMenuDialog(getActivity(), getResources().getString(R.string.choice_type), itemSetTop, 1);
                } else if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
                    dialog = new ContextMenuDialog(getActivity(), getResources().getString(R.string.choice_type), itemDelete, 1);
                } else if (isSetTop > 0) {
                    dialog = new ContextMenuDialog(getActivity(), getResources().getString(R.string.choice_type), itemsCancelTop, 1);
                } else {
                    dialog = new ContextMenuDialog(getActivity(), getResources().getString(R.string.choice_type), itemsSetTop, 1);
                }
                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                    @Override
                    public void clickItem(int index, int itemId) {
                        switch (itemId) {
                            case R.string.set_session_top:
                                // The pinned session gets one more than getTotalPriority's value.
                                // Since the loader sorts by _priority DESC after
                                // top_timestamp_flag, it moves above the other pinned sessions.
                                int maxPriority = SessionHelper.getHelperInstance(getActivity()).getTotalPriority();
                                int priority = maxPriority + 1;
                                PrefUtils.setSetTop(getActivity(), sessionBO.mParticipant, true);
                                SessionHelper.getHelperInstance(getActivity()).updateSessionPriority(getActivity(), sessionBO.mParticipant, priority);
                                break;
                            case R.string.set_top_cancel:
                                PrefUtils.setSetTop(getActivity(), sessionBO.mParticipant, false);
                                SessionHelper.getHelperInstance(getActivity()).cancelSessionPriority(sessionBO.mParticipant);
                                break;
                            case R.string.delete_call_log:
                                try {
                                    // The cast requires the service's session manager to be the
                                    // concrete SessionManager object.
                                    SessionManager sessionMgr = (SessionManager) mCoreService.getSessionManager();
                                    sessionMgr.destroySession(sessionBO.mParticipant);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }

                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void initOnService() {

    }

    /**
     * Returns true for every key without looking at it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Reads the current call again because it may have ended since the tip was shown. With no call
     * the tip is hidden; a plain call opens InCallActivity, and any other type opens the
     * conference screen.
     */
    protected void startToCallActivity() {
        try {
            if (mCoreService.getSipPhoneManager().getCurrentCall() == null) {
                mInCallTip.setVisibility(View.GONE);
                JeLog.d(TAG, "getCurrentCall is null, so return");
            } else {
                if (mCoreService.getSipPhoneManager().getCurrentCall().getCallType() == SipCall.TYPE_CALL) {
                    Intent intent = new Intent(getActivity(), InCallActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ConfOperationActivity.class);
                    intent.putExtra("view_flag", ConfOperationActivity.CONF_BACK_TO_MAIN);
                    intent.putExtra("isFromConfList", true);
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            JeLog.d(TAG, "startToCallActivity cause Exception");
        }
    }

    /**
     * Builds the session loader, empties the list on reset, and on each result updates the
     * empty-list tip, the unread badge in MainActivity and the adapter.
     */
    private LoaderManager.LoaderCallbacks<List<SessionBaseInfo>> mSessionLoaderCallback = new LoaderManager.LoaderCallbacks<List<SessionBaseInfo>>() {
        @Override
        public Loader<List<SessionBaseInfo>> onCreateLoader(int loaderId, Bundle args) {
            SessionCursorLoader sessionLoader = null;
            Activity activiy = getActivity();
            if (null == activiy) {
                // Without an activity or an XMPP connection this returns null, so no sessions are
                // loaded.
                return null;
            }
            if (null != mXmppConnection) {
                // 获取所有有session的会话，和show_session_flag!=0的有session标志的联系人
                String selection = "lastmessage!=? OR show_session_flag==?";
                String[] selectionArgs = new String[]{"", String.valueOf(1)};
                // top_timestamp_flag is sorted first, then pin priority, then newest message.
                String orderBy = "top_timestamp_flag DESC,_priority DESC,timestamp DESC";
                // 只获取前100个会话
                Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,100").build();

                // The public account table uri is passed to the base loader along with the limited
                // session query.
                sessionLoader = new SessionCursorLoader(activiy,
                        new Uri[]{uri, UserDataMeta.PublicAccountTable.CONTENT_URI},
                        PROJECTION,
                        selection,
                        selectionArgs,
                        orderBy);
            }

            return sessionLoader;
        }

        @Override
        public void onLoaderReset(Loader<List<SessionBaseInfo>> loader) {
            // Clears the adapter so it no longer holds the list the loader is releasing.
            mSessionTipView.setVisibility(View.GONE);
            mSessionRecylerAdapter.changeDataSet(null);
        }

        @Override
        public void onLoadFinished(Loader<List<SessionBaseInfo>> loader, List<SessionBaseInfo> sessionBoList) {
            // Example: three sessions with one unread_flag of 1 hide the empty tip and show the
            // unread badge. A null or empty list shows the tip and always hides the badge.
            int count = 0;

            if (null != sessionBoList) {
                count = sessionBoList.size();
            }
            int tipViewVisibility = count > 0 ? View.GONE : View.VISIBLE;
            mSessionTipView.setVisibility(tipViewVisibility);

            int unreadTipVisibility = View.GONE;
            if (tipViewVisibility == View.GONE) {//有消息记录，有未读新消息，才显示未读新消息提示
                if (isHaveUnreadMsg(sessionBoList)) {
                    unreadTipVisibility = View.VISIBLE;
                } else {
                    unreadTipVisibility = View.GONE;
                }
            }
            ((MainActivity) getActivity()).refreshUnReadMsg(unreadTipVisibility);

            // The adapter gets the list last, after the tip and badge are updated, including a
            // null list.
            mSessionRecylerAdapter.changeDataSet(sessionBoList);
        }
    };

    /**
     * Stops at the first session whose unread_flag is exactly 1; other nonzero values do not count
     * as unread.
     */
    private boolean isHaveUnreadMsg(List<SessionBaseInfo> eList) {
        if (eList != null && eList.size() > 0) {
            for (SessionBaseInfo info : eList) {
                if (info.mUnreadFlag == 1) {
                    LogWrapper.i("lhg8", "info.mUnreadFlag == 1 " + info.toString());
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Messages from mHandler are ignored.
     */
    @Override
    public void handleMessage(Message msg) {

    }
}
