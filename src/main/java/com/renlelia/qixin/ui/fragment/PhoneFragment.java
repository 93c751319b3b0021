/*
 * Drives the dial screen. Dialpad keys arrive through onTrigger and keyPressed, which either type
 * into the number field or, on the call key, start a call through InCallActivity or the call menu.
 * Each text change in that field starts a UniversalSearcher query whose results fill the search
 * list; tapping a result places a call or opens a chat. The history list shows one shared list,
 * mCallLogInfos: conference rows (type 1) and a separator (type 2) built by GetConfListAsyncTask,
 * followed by call-log rows (type 0) from a CursorLoader over the converse log table.
 * initOnService must fetch the service managers before onFirstUserVisible runs initViews and then
 * setListeners, and onDestroy removes the listeners registered here.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.PJSIP_ROLE;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.CallLogsInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.CustomerServiceVcardActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.CallLogsAdapter;
import com.renlelia.qixin.ui.adapter.CallLogsRecylerAdapter;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.widget.Dialpad;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.MaterialImageView;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.FullyLinearLayoutManager;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 拨号界面
 */
public class PhoneFragment extends JeFragment implements View.OnClickListener
        , Dialpad.OnDialKeyListener {

    private static final String TAG = PhoneFragment.class.getSimpleName();

    private static final int CALLLOG_UPDATE = 100;
    /**
     * Message codes handled by mHandler. MISSCONF_UPDATE carries a Boolean in obj that decides
     * whether the missed-call mark is shown; MISSCALL_UPDATE always shows it.
     */
    private static final int MISSCONF_UPDATE = 101;  //未接会议
    private static final int MISSCALL_UPDATE = 102;   //未接电话
    // 首页拨号界面
    private LinearLayout mDialPadLayout;
    // 拨号盘
    private Dialpad mDialPad;
    //关闭拨号盘
    private MaterialImageView mCloseDiaplad;

    // 拨号盘组件
    private DigitsEditText mNumInpuText;

    //搜索结果列表
    private ListView mSearchContactListView;
    //搜索结果的点击监听器
    private AdapterView.OnItemClickListener mOnPhoneCallItemClickListener;
    /**
     * Created with the dialpad query token and filled only from onQueryComplete; onDestroy drops
     * the reference.
     */
    private SearchUpshotAdapter mSearchUpshotAdapter = null;

    /**
     * Shows mCallLogInfos through mCallLogsAdapter. setDialpadStatus hides it while the dialpad is
     * open or the input is not empty.
     */
    private RecyclerView mCallHistorywRecyclerView;
    //无通话记录时的显示的标题
    private TextView mNoCallHistoryText;
    private LinearLayout mNoCalllogEmpty;

    /**
     * Replaced as a whole on a background thread by GetConfListAsyncTask, then searched by
     * getConferenceByConfId.
     */
    private List<Conference> mConferences = new ArrayList<Conference>();    //所有会议的列表
    /**
     * Rows are kept in a fixed order: conferences (type 1) first, then one separator (type 2),
     * then call logs (type 0). Iteration works on a snapshot, so the loops in onLoadFinished and
     * onPostExecute do not throw ConcurrentModificationException when the list changes during
     * them.
     */
    private List<CallLogsInfo> mCallLogInfos = new CopyOnWriteArrayList<CallLogsInfo>();
    /**
     * This is the adapter attached to the RecyclerView, and it holds the same list instance, so
     * in-place edits followed by notifyDataSetChanged are shown. mCallLogsRecylerAdapter below
     * only receives the loader cursor through changeCursor.
     */
    private CallLogsAdapter mCallLogsAdapter;
    private CallLogsRecylerAdapter mCallLogsRecylerAdapter;
    /**
     * Built in initViews with mCoreService, so initOnService must have run first.
     */
    private UniversalSearcher mUniversalSearcher;

    /**
     * Registered in initOnService and removed in onDestroy; it posts missed-call updates to
     * mHandler.
     */
    private MySipPhoneListener mSipPhoneListener;
    private MyConnectionListener mConnectionListener = new MyConnectionListener();

    /**
     * Both this field and mSipPhoneManager come from getSipPhoneManager. Listener add and remove
     * go through this one.
     */
    private ISipPhoneManager mPhoneManager;
    private ICoreService mCoreService;
    private IConferenceManager mConferenceManager;

    /**
     * Read on every key press so that dial feedback follows the current ringer mode.
     */
    private AudioManager mAudioManager;
    /**
     * Created once, resumed in onFirstUserVisible and paused in onDestroy.
     */
    private DialingFeedback mDialFeedback;
    // 外拨电话结果区域(包含空的历史记录区域)
    private FrameLayout mCallResultLayout;
    // 打电话按钮区域
    private LinearLayout mIncludeBtnLayout;
    private ISipPhoneManager mSipPhoneManager;
    private IXmppConnection mXmppConnection;
    //是否是话机用户,是否是免费用户
    private boolean isNTXUser = false, isFreeUser = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment.
     * Messages from binder callbacks and the posted searches therefore run on that thread, which
     * is where the MainActivity views are updated.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MISSCONF_UPDATE:
                    // Senders must put a Boolean in obj; any other value fails the cast.
                    boolean missconf = (Boolean) msg.obj;
                    ((MainActivity) getActivity()).refreshMissedCall(missconf ? View.VISIBLE : View.GONE);
                    break;

                // Sent by MySipPhoneListener when an incoming call is terminated by the caller.
                case MISSCALL_UPDATE:
                    ((MainActivity) getActivity()).refreshMissedCall(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * 发送呼叫请求
     *
     * @param result 选中的搜索结果
     */
    private void makeCall(SearchUpshot result) {
        // Users with the voice gateway flag get the call-method menu; everyone else goes straight
        // to the in-call screen.
        if (isNTXUser) {
            // parseBareAddress drops any resource part of the JID, so user@domain/phone becomes
            // user@domain.
            CallMenuUtils.showCallMenu(getActivity(), mCoreService, result.getUpshotString(), StringUtils.parseBareAddress(result.getJid()),
                    result.getName(), mNumInpuText);
        } else {
            Intent intent = new Intent(getActivity(), InCallActivity.class);
            // InCallActivity reads this action and these extras. Search results set
            // always_add_callprefix to true, while SIP numbers typed in keyPressed set it to
            // false.
            intent.setAction("make_call_action");
            intent.putExtra("makecall", result.getUpshotString());
            intent.putExtra("always_add_callprefix", true);
            intent.putExtra("participant", StringUtils.parseBareAddress(result.getJid()));
            intent.putExtra("name", result.getName());
            ActivityUtils.showActivity(getActivity(), intent);
            // Clearing the input empties the field, which hides the search list through the
            // TextWatcher.
            if (mNumInpuText != null) {
                mNumInpuText.setText("");
            }
        }
    }

    /**
     * 发送呼叫请求
     */
    private void phoneCall(Activity activity, String phoneNum, Vcard contact) {
        Intent intent = new Intent(activity, InCallActivity.class);
        intent.setAction("make_call_action");
        intent.putExtra("makecall", phoneNum);
        intent.putExtra("always_add_callprefix", true);
        intent.putExtra("name", contact.getNickName());
        intent.putExtra("participant", contact.getJid());
        activity.startActivity(intent);
        mNumInpuText.setText("");
    }

    @Override
    //Service初始化成功回调
    protected void initOnService() {
        try {
            // Assumes the host is MainActivity and its core service is already bound. If a
            // RemoteException is thrown, the remaining managers stay null; GetConfListAsyncTask
            // fetches the conference manager again when it is missing.
            mCoreService = ((MainActivity) getActivity()).getCoreService();
            mPhoneManager = mCoreService.getSipPhoneManager();

            mSipPhoneListener = new MySipPhoneListener();
            // Needed so that calls terminated by the remote side can raise the missed-call mark.
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            mSipPhoneManager = mCoreService.getSipPhoneManager();

            mConferenceManager = mCoreService.getConferenceManager();
            mXmppConnection = mCoreService.getXmppConnection();
            mXmppConnection.addConnectionListener(mConnectionListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * key press handle
     *
     * @param keyCode 按键码
     */
    private void keyPressed(int keyCode) {
        // The call key places a call using the typed number; every other key except 83 edits the
        // field.
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Does nothing while a call is already in progress. If that check itself
                        // fails remotely, the call still goes ahead.
                        if (mCoreService.getSipPhoneManager().isCalling()) {
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // The typed text is treated as an internal SIP number only when it matches an
                    // existing SIP account.
                    boolean isSip = VcardHelper.getHelperInstance(getActivity()).isSipAccountExist(mNumInpuText.getText().toString());
                    if (isSip) {
                        if (!PhoneUtils.isAllowUseSoftphone(getActivity())) {
                            DialogUtils.showNoSupportSipDialog(getActivity());
                        } else {
                            String account = PrefUtils.getSipAccountFromPreference(getActivity());
                            // Converts the user's own SIP account the same way and compares it
                            // with the input, so the user cannot dial themselves.
                            String newNum = PhoneUtils.replaceSipCodeFromWorkPager(getActivity(), account);
                            if (newNum.equals(mNumInpuText.getText().toString())) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.not_support_call_myself), 0).show();
                            } else {
                                // Dashes are removed before dialing, so 800-1234 is dialed as
                                // 8001234.
                                String callNum = mNumInpuText.getText().toString().replaceAll("-", "");
                                Intent intent = new Intent(getActivity(), InCallActivity.class);
                                intent.setAction("make_call_action");
                                intent.putExtra("makecall", callNum);
                                intent.putExtra("always_add_callprefix", false);
                                intent.putExtra("name", "");
                                intent.putExtra("participant", "");
                                getActivity().startActivity(intent);
                                if (mNumInpuText != null) {
                                    mNumInpuText.setText("");
                                }
                            }
                        }
                    } else {
                        // Numbers that are not SIP go through the call menu, using a contact name
                        // looked up by the dash-free number.
                        String callNum = mNumInpuText.getText().toString().replaceAll("-", "");
                        String name = PhoneUtils.getContactNameFromPhoneNum(getActivity(), callNum);
                        CallMenuUtils.showCallMenu(getActivity(), mCoreService, callNum, "", name, mNumInpuText);
                    }
                }
            });

        } else if (keyCode != 83) {
            // Other keys are replayed as ACTION_DOWN events on the field, so a digit is inserted,
            // or text deleted, at the cursor.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mNumInpuText.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void initViews() {
        View view = getView();

        // The user flags are read again in refreshDialpadVisiable when the account type changes.
        isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity());
        isFreeUser = PrefUtils.isFreeUser(getActivity());
        JeLog.d(TAG, "1.isFreeUser:" + isFreeUser + "---isNTXUser:" + isNTXUser);

        // 空历史区域
        mNoCallHistoryText = (TextView) getViewById(view, R.id.call_log_empty);
        mNoCalllogEmpty = (LinearLayout) getViewById(view, R.id.call_log_empty_layout);

        mCallHistorywRecyclerView = (RecyclerView) getViewById(view, R.id.call_history_list);
        mCallHistorywRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));    //能完全显示的LinearLayoutManager
        mCallHistorywRecyclerView.setHasFixedSize(true);
        mCallLogsRecylerAdapter = new CallLogsRecylerAdapter(getActivity(), isNTXUser);
        // Receives the fragment itself and the shared list.
        mCallLogsAdapter = new CallLogsAdapter(this, mCallLogInfos, isNTXUser);     //设置适配器
        mCallHistorywRecyclerView.setAdapter(mCallLogsAdapter);

        mSearchContactListView = (ListView) getViewById(view, R.id.search_result_list);
        mOnPhoneCallItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dispatches on the result type. Types 1 and 2 place a call; type 7 opens the
                // customer-service card or a chat of kind 4; type 4 opens a chat of kind 2. Other
                // types and null items are ignored.
                SearchUpshot result = (SearchUpshot) adapterView.getItemAtPosition(position);
                if (result != null) {
                    if (result.getUpshotType() == 2) {
                        makeCall(result);   //呼叫
                    } else if (result.getUpshotType() == 1) {
                        makeCall(result);   //呼叫
                    } else if (result.getUpshotType() == 7) {
                        String clientConfigCSJid = StringUtils.parseBareAddress(result.getJid());
                        if (clientConfigCSJid.contains("customerservice@jepublic")) {    //如果是客服vCard
                            Intent intent = new Intent(getActivity(), CustomerServiceVcardActivity.class);
                            intent.putExtra("jid", result.getJid());
                            // A missing config value is passed on as an empty URL.
                            String url = SharePrefUtils.getGeneralConfig(getActivity(), "client.customerService.vcard.url");
                            if (TextUtils.isEmpty(url)) {
                                url = "";
                            }
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {
                            Utils.startChat(getActivity(), ChatActivity.class, result.getJid(), result.getName(), 4);
                        }
                    } else if (result.getUpshotType() == 4) {
                        Utils.startChat(getActivity(), ChatActivity.class, result.getJid(), result.getName(), 2);
                    }
                }
            }
        };
        mSearchContactListView.setOnItemClickListener(mOnPhoneCallItemClickListener);
        // The token must match the one used by startQuery in afterTextChanged and checked in
        // onQueryComplete.
        mSearchUpshotAdapter = new SearchUpshotAdapter(getActivity(), mCoreService, UniversalSearcher.TOKEN_DIALPAD_QUERY);
        mSearchContactListView.setAdapter(mSearchUpshotAdapter);

        // 拨号盘的输入数字部分
        mDialPadLayout = (LinearLayout) getViewById(view, R.id.dialpad_layout);
        // Stays hidden until the call button area is tapped; the include_layout case in onClick
        // reveals it.
        mDialPadLayout.setVisibility(View.GONE);
        mDialPad = (Dialpad) getViewById(view, R.id.dialpad);
        // 关闭拨号盘按钮
        mCloseDiaplad = (MaterialImageView) getViewById(view, R.id.close_dialpad);
        // 电话号码输入框
        mNumInpuText = (DigitsEditText) getViewById(view, R.id.num_input);
        // Focus and a visible cursor let the replayed key events in keyPressed edit this field.
        mNumInpuText.setCursorVisible(true);
        mNumInpuText.setFocusable(true);
        mNumInpuText.setFocusableInTouchMode(true);
        mNumInpuText.requestFocus();
        mNumInpuText.setSelection(0);
        // Input is limited to digits, * and #, and the "+" and "," that long presses append (the
        // key listener also filters text appended to the field).
        mNumInpuText.setKeyListener(DigitsKeyListener.getInstance("1234567890*#+,"));
        // 外拨电话结果区域(包含空的历史记录区域)
        mCallResultLayout = (FrameLayout) getViewById(view, R.id.call_result_layout);
        // 打电话按钮区域
        mIncludeBtnLayout = (LinearLayout) getViewById(view, R.id.include_layout);
        // 仅非免费的话机用户显示呼叫按钮
        if("woqi".equalsIgnoreCase("woqi")){
            mIncludeBtnLayout.setVisibility(View.VISIBLE);
        }else{
            mIncludeBtnLayout.setVisibility(isFreeUser || !isNTXUser ? View.GONE : View.VISIBLE);
        }

        //初始化callLogsLoader
        getLoaderManager().initLoader(CALLLOGS_LOADER_ID, null, mCallLogsLoaderCallback);

        //通过universalSearcher查找
        mUniversalSearcher = new UniversalSearcher(getActivity(), getActivity().getContentResolver(), mCoreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                // The cookie is the exact string that was passed to startQuery.
                super.onQueryComplete(token, cookie, result);
                if (result != null) {
                    switch (token) {
                        case UniversalSearcher.TOKEN_DIALPAD_QUERY:
                            // The cookie is the query string passed to startQuery, and the token
                            // must match the one used there. Any other token is ignored.
                            List<SearchUpshot> queryresults = ((List<SearchUpshot>) result);    //查找返回的结果
                            // Only results for the text currently in the input are shown.
                            if (mNumInpuText != null && mNumInpuText.getText().toString().equals(cookie)) {
                                // Results that arrive late are dropped. For example, typing 12 and
                                // then 123 starts two queries; if the answer for 12 returns after
                                // 123 is shown, it no longer matches the text and is ignored.
                                mSearchUpshotAdapter.setSearchUpshot((String) cookie, queryresults);
                            }
                            break;
                    }
                }
            }
        };
    }

    public void getConfList() {
        // Each call starts a new task that rebuilds the conference rows and merges them on the UI
        // thread.
        new GetConfListAsyncTask().execute();
    }

    public class GetConfListAsyncTask extends AsyncTask<Void, Void,  Void> {

        /**
         * Built off the UI thread and merged into mCallLogInfos only in onPostExecute.
         */
        List<CallLogsInfo> callLogInfos = new ArrayList<>();
        /**
         * When set, onPostExecute leaves the current rows untouched and only refreshes the
         * adapter.
         */
        boolean fetchFailed = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Fetches the manager again if initOnService could not obtain it.
                if (mConferenceManager == null && mCoreService != null) {
                    mConferenceManager = mCoreService.getConferenceManager();
                }
                if (mConferenceManager != null) {
                    mConferences = mConferenceManager.getConfList();
                    if  (mConferences != null && !mConferences.isEmpty()) {
                        // Walking backwards and inserting at index 0 keeps the manager's order:
                        // [A,B,C] gives [C], then [B,C], then [A,B,C].
                        for (int i = mConferences.size() - 1; i >= 0; i--) {
                            CallLogsInfo callLogInfo = new CallLogsInfo();
                            callLogInfo.setCallJid("");
                            callLogInfo.setGroupId("");
                            callLogInfo.setCallType(-1);
                            callLogInfo.setDataType(-1);
                            callLogInfo.setCallDate("");
                            callLogInfo.setCallName("");
                            callLogInfo.setCallerName("");
                            callLogInfo.setCallNum("");
                            callLogInfo.setConfId(mConferences.get(i).getConfId());
                            callLogInfo.setConfSerial(mConferences.get(i).getConfSerial());
                            callLogInfo.setConfType(mConferences.get(i).getType());
                            callLogInfo.setCallLogsType(1);
                            callLogInfos.add(0, callLogInfo);
                        }
                        // The separator row (type 2) goes after the conference block, and only
                        // when at least one conference exists.
                        CallLogsInfo callLogInfo = new CallLogsInfo();
                        callLogInfo.setCallJid("");
                        callLogInfo.setGroupId("");
                        callLogInfo.setCallType(-1);
                        callLogInfo.setDataType(-1);
                        callLogInfo.setCallDate("");
                        callLogInfo.setCallName("");
                        callLogInfo.setCallerName("");
                        callLogInfo.setCallNum("");
                        callLogInfo.setCallLogsType(2);
                        if (callLogInfos.size() != 0 && mConferences.size() != 0) {
                            callLogInfos.add(callLogInfo);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                fetchFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removes leading conference and separator rows until the first call-log row; this
            // relies on call logs always coming after them. For example, [conf, conf, sep, log,
            // log] becomes [log, log].
            while (!fetchFailed && mCallLogInfos.size() != 0 && mCallLogInfos.get(0).getCallLogsType() != 0) {
                mCallLogInfos.remove(0);
            }

            // When there are no conferences, the new block is empty and nothing is added, so old
            // conference rows simply disappear.
            if (!fetchFailed && mCallLogInfos != null && !mCallLogInfos.containsAll(callLogInfos)) {
                mCallLogInfos.addAll(0, callLogInfos);
            }

            if (mCallLogsAdapter != null) {
                mCallLogsAdapter.setDataSource(mCallLogInfos);
                mCallLogsAdapter.notifyDataSetChanged();
            }

            // The empty-history text is toggled only while the history area is showing, so it does
            // not reappear behind an open dialpad.
            if (mNoCallHistoryText != null && mCallHistorywRecyclerView != null && (mCallHistorywRecyclerView.getVisibility() == View.VISIBLE || mNoCallHistoryText.getVisibility() == View.VISIBLE)) {
                mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Linear search by conference ID; returns null when no conference matches or the list is
     * empty.
     */
    public Conference getConferenceByConfId(String confId) {
        Conference conf = null;
        for (Conference mConference : mConferences) {
            if (mConference.getConfId().equals(confId)) {
                conf = mConference;
                break;
            }
        }
        return conf;
    }

    /**
     * Must run after initViews, because it uses the views found there.
     */
    @Override
    protected void setListeners() {

        // 添加按键监听器
        mDialPad.setOnDialKeyListener(this);
        // 拨号号码输入框
        mNumInpuText.setOnClickListener(this);
        // 打电话按钮
        mIncludeBtnLayout.setOnClickListener(this);

        mCallResultLayout.setOnClickListener(this);

        mCloseDiaplad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialpad restores the call button before the slide-out animation
                // starts.
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                setDialpadStatus(false);
            }
        });

        mNumInpuText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or whitespace-only input hides the search list on a grey background; any
                // other input shows it on white.
                String inputString = s.toString().trim();
                if (TextUtils.isEmpty(inputString)) {
                    mSearchContactListView.setVisibility(View.GONE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                } else {
                    mSearchContactListView.setVisibility(View.VISIBLE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    mSearchContactListView.setTextFilterEnabled(true);
                    // Scrolling the results by touch closes an open dialpad so the list can use
                    // the full height.
                    mSearchContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                            //如果是在滚动状态,关闭拨号盘
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                                    && mDialPadLayout.getVisibility() == View.VISIBLE) {
                                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                                setDialpadStatus(false);        //设置拨号盘状态
                            }

                        }

                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears old results before every edit, so the list never shows hits for earlier
                // text.
                mSearchUpshotAdapter.setSearchUpshot(null, null);  //清空搜索结果
            }

            @Override
            public void afterTextChanged(Editable s) {
                //post到主线程执行
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchByInput(s.toString());    //按输入搜索
                    }

                    /**
                     * 按输入内容搜索
                     */
                    private void searchByInput(String inputed) {
                        // Whitespace-only input clears the results instead of querying. Non-empty
                        // queries use the untrimmed text, so they match the cookie check in
                        // onQueryComplete.
                        if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                            mSearchUpshotAdapter.setSearchUpshot(null, null);
                        } else {
                            mUniversalSearcher.startQuery(UniversalSearcher.TOKEN_DIALPAD_QUERY, s.toString());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_phone, null);

        mProgressLayout = (ProgressLayout) getViewById(view, R.id.progress_layout);
        // The progress view stays until onFirstUserVisible calls showContent.
        mProgressLayout.showProgress();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Service managers must exist before initViews builds the search adapter and searcher.
        initOnService();    //基类Fragment
    }

    @Override
    protected void onFirstUserVisible() {
        // The audio manager and dial feedback are set up before the views, since onTrigger needs
        // both as soon as keys work.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (mDialFeedback == null) {
            mDialFeedback = new DialingFeedback(getActivity(), false);
        }
        mDialFeedback.resume();

        if (mProgressLayout != null) {
            mProgressLayout.showContent();
        }
        // initViews comes before setListeners, because the listeners use the views it finds.
        initViews();    //初始化View
        setListeners(); //设置监听器

        ((MainActivity) getActivity()).refreshMissedCall(View.GONE);   //设置未接来电标记为不可见
        PrefUtils.setShowMissedCallFlag(getActivity(), false);  //设置未接来电标志位被展示过
        // Marks that the first-visible setup has run.
        isFirstUserVisible = true;
    }

    @Override
    protected void onUserVisible() {
        ((MainActivity) getActivity()).refreshMissedCall(View.GONE);   //设置未接来电标记为不可见
        PrefUtils.setShowMissedCallFlag(getActivity(), false);  //设置未接来电标志位被展示过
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
        switch (v.getId()) {
            case R.id.num_input:
                // Shows the cursor again once there is text to edit.
                if (mNumInpuText.length() != 0) {
                    mNumInpuText.setCursorVisible(true);
                }
                break;
            case R.id.call_result_layout:
                // A hidden call button means the dialpad is open, so tapping the result area
                // closes it.
                if (mIncludeBtnLayout.getVisibility() != View.VISIBLE) {
                    mIncludeBtnLayout.setVisibility(View.VISIBLE);
                    setDialpadStatus(false);
                }
                break;
            case R.id.include_layout:
                // The first time, the dialpad is GONE and has zero height. Making it INVISIBLE
                // gets it measured, and the one-shot layout listener then shows it and animates
                // using its real height.
                if (isFirstShowDialpad) {
                    isFirstShowDialpad = false;
                    ViewTreeObserver vto_dialpad_layout = mDialPadLayout.getViewTreeObserver();
                    vto_dialpad_layout.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            mDialPadLayout.setVisibility(View.VISIBLE);
                            setDialpadStatus(true);
                            mDialPadLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                    mDialPadLayout.setVisibility(View.INVISIBLE);
                } else {
                    mDialPadLayout.setVisibility(View.VISIBLE);
                    setDialpadStatus(true);
                }
                break;

        }
    }

    /**
     * 拨号按键监听
     */
    @Override
    public void onTrigger(int keyCode, int dialTonetype) {
        // The ringer mode is re-read on every key so feedback follows the current mode. Tone type
        // TONE_NONE never gives feedback.
        mDialFeedback.mRingerMode = mAudioManager.getRingerMode();
        if (dialTonetype != Dialpad.TONE_NONE && PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(getActivity())) {
            mDialFeedback.giveFeedback(dialTonetype);
        }

        // Feedback is given before the key is applied.
        keyPressed(keyCode);
    }

    private class MySipPhoneListener extends SipPhoneListener {

        /**
         * UAS的通话终止回调
         */
        @Override
        public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
            // Only the receiving side (UAS) counts a terminated call as missed, and that raises
            // the missed-call mark.
            if (callRole == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
                Message message = mHandler.obtainMessage();
                message.what = MISSCALL_UPDATE;
                mHandler.sendMessage(message);
            }
        }
    }

    private class MyConnectionListener extends ConnectionListener {
        @Override
        public void reconnectionSuccessful() throws RemoteException {

        }
    }


    /**
     * With empty input, hiding the dialpad shows the history list (plus the empty text if there
     * are no rows) on white, while showing it greys the area and hides both. With any input, the
     * history list is hidden either way.
     */
    private void setDialpadStatus(boolean showOrHide) {
        if (mNumInpuText.length() == 0) {
            if (!showOrHide) {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                if (mCallLogInfos.size() > 0) {
                    mNoCallHistoryText.setVisibility(View.GONE);
                    mCallHistorywRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mCallHistorywRecyclerView.setVisibility(View.VISIBLE);
                    mNoCallHistoryText.setVisibility(View.VISIBLE);
                }
            } else {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                mNoCallHistoryText.setVisibility(View.GONE);
                mCallHistorywRecyclerView.setVisibility(View.GONE);
            }
        } else {
            mCallHistorywRecyclerView.setVisibility(View.GONE);
        }
        // Offsets come from the current heights. With a 600 px dialpad and a 120 px button, hiding
        // slides the dialpad 0→600 down and the button 120→0 up; showing does the reverse.
        int offYDialpad = mDialPadLayout.getHeight();
        int offYButton = mIncludeBtnLayout.getHeight();
        TranslateAnimation tDialpad;
        TranslateAnimation tButton;
        // The button is raised so that it draws above the dialpad while both move.
        mIncludeBtnLayout.bringToFront();
        mProgressLayout.invalidate();
        if (!showOrHide) {
            tDialpad = new TranslateAnimation(0, 0, 0, offYDialpad);
            tButton = new TranslateAnimation(0, 0, offYButton, 0);

        } else {
            tDialpad = new TranslateAnimation(0, 0, offYDialpad, 0);
            tButton = new TranslateAnimation(0, 0, 0, offYButton);

        }
        // fillAfter keeps each view at its end offset until clearAnimation runs in the listeners
        // below.
        tDialpad.setDuration(400);
        tDialpad.setFillAfter(true);
        tButton.setDuration(300);
        tButton.setFillAfter(true);
        mIncludeBtnLayout.startAnimation(tButton);
        mDialPadLayout.startAnimation(tDialpad);

        tButton.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation paramAnimation) {
            }

            @Override
            public void onAnimationEnd(Animation paramAnimation) {
                // After a show, the dialpad is brought forward and the button made invisible;
                // after a hide, the button simply stays where it is.
                if (showOrHide) {
                    mDialPadLayout.bringToFront();
                    mIncludeBtnLayout.setVisibility(View.INVISIBLE);
                    mProgressLayout.invalidate();
                }
                mIncludeBtnLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation paramAnimation) {

            }
        });

        tDialpad.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation paramAnimation) {
            }

            public void onAnimationRepeat(Animation paramAnimation) {
            }

            public void onAnimationEnd(Animation paramAnimation) {
                // After a hide, the dialpad becomes GONE so it takes no space and gets no touches.
                if (!showOrHide) {
                    mDialPadLayout.setVisibility(View.GONE);
                }
                mDialPadLayout.clearAnimation();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses feedback and unregisters the dialpad and remote listeners so the service keeps no
        // references to this fragment.
        if (mDialFeedback != null) {
            mDialFeedback.pause();
        }
        if (mDialPad != null) {
            mDialPad.setOnDialKeyListener(null);
        }
        mSearchUpshotAdapter = null;

        if (mXmppConnection != null) {
            try {
                mXmppConnection.removeConnectionListener(mConnectionListener);    //移除连接回调
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mPhoneManager != null) {
            try {
                mPhoneManager.removePhoneListener(mSipPhoneListener);   //移除SIP事件监听
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mCallLogInfos != null) {
            // Empties the shared list that the history adapter also holds.
            mCallLogInfos.clear();
        }
    }

    @Override
    public void onLongPressed(int keyCode) {

        // A long press on delete clears everything. Long pressing 0 adds "+" and long pressing *
        // adds ",", both at the end of the text rather than at the cursor.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mNumInpuText.setText("");
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            //当按住0键的时候,拨号界面输入符号+
            mNumInpuText.getText().append("+");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {
            //当按住*键的时候，拨号界面输入逗号
            mNumInpuText.getText().append(",");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        }
    }

    /**
     * Returns true, meaning the key was consumed, only when an open dialpad was closed; otherwise
     * returns false so the caller can handle the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE) {
            mIncludeBtnLayout.setVisibility(View.VISIBLE);
            setDialpadStatus(false);
            return true;
        }
        return false;
    }

    /**
     * 根据用户类型重新设置拨号盘和呼叫按钮的显示
     */
    public void refreshDialpadVisiable() {
        // Refreshes the user flags and resets the dialpad to hidden; exceptions, such as views not
        // yet created, are logged and ignored.
        try {
            isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity());
            isFreeUser = PrefUtils.isFreeUser(getActivity());
            JeLog.d(TAG, "2.isFreeUser:" + isFreeUser + "---isNTXUser:" + isNTXUser);
            if ("woqi".equalsIgnoreCase("woqi")) {
                mDialPadLayout.setVisibility(View.GONE);
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
            } else if (!isFreeUser && isNTXUser) {
                mDialPadLayout.setVisibility(View.GONE);
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
            } else {
                mDialPadLayout.setVisibility(View.GONE);
                mIncludeBtnLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mCallLogsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Only the secondary adapter holds the cursor; mCallLogInfos keeps its copied rows.
            mCallLogsRecylerAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mCallLogsRecylerAdapter.changeCursor(cursor);
            //通话记录始终排在会议列表和分隔项后面
            if (mCallLogInfos != null) {
                // Drops all old call-log rows. It then adds a separator if conference rows remain
                // and none is present yet, and finally appends the fresh rows, so call logs always
                // follow the conference block.
                List<CallLogsInfo> delList = new ArrayList<CallLogsInfo>();
                for (CallLogsInfo callLogsInfo : mCallLogInfos) {
                    if (callLogsInfo.getCallLogsType() == 0) {
                        delList.add(callLogsInfo);
                    }
                }
                mCallLogInfos.removeAll(delList);

                if (!mCallLogInfos.isEmpty()) {
                    CallLogsInfo callLogInfo = new CallLogsInfo();
                    callLogInfo.setCallJid("");
                    callLogInfo.setGroupId("");
                    callLogInfo.setCallType(-1);
                    callLogInfo.setDataType(-1);
                    callLogInfo.setCallDate("");
                    callLogInfo.setCallName("");
                    callLogInfo.setCallerName("");
                    callLogInfo.setCallNum("");
                    callLogInfo.setCallLogsType(2);
                    boolean isExit = false;
                    for (CallLogsInfo info : mCallLogInfos) {
                        if (info.getCallLogsType() == 2) {
                            isExit = true;
                            break;
                        }
                    }
                    if (!isExit) {
                        mCallLogInfos.add(callLogInfo);
                    }
                }
            }
            Log.d(TAG, "cursor.getCount: " + (cursor != null ? cursor.getCount() : 0));
            // The cursor is read from its first row; each row becomes a type 0
            // entry appended after the conference block and separator.
            if (cursor != null) {
                // Rewinds in case the cursor was moved before, so every row is read starting from
                // the first.
                cursor.moveToPosition(-1);
            }
            while (cursor != null && cursor.moveToNext()) {
                CallLogsInfo callLogInfo = new CallLogsInfo();
                String callJid = cursor.getString(cursor.getColumnIndex("call_user"));
                String groupId = cursor.getString(cursor.getColumnIndex("call_id"));
                int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
                int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
                String callDate = cursor.getString(cursor.getColumnIndex("starttime"));
                String callNum = cursor.getString(cursor.getColumnIndex("call_num"));
                String callName = cursor.getString(cursor.getColumnIndex("call_name"));
                String callerName = cursor.getString(cursor.getColumnIndex("caller_name"));
                callLogInfo.setCallJid(callJid);
                callLogInfo.setGroupId(groupId);
                callLogInfo.setCallType(callType);
                callLogInfo.setDataType(dataType);
                callLogInfo.setCallDate(callDate);
                callLogInfo.setCallName(callName);
                callLogInfo.setCallerName(callerName);
                callLogInfo.setCallNum(callNum);
                callLogInfo.setCallLogsType(0);
                callLogInfo.setConfType(-1);
                mCallLogInfos.add(callLogInfo);
            }
            Log.d(TAG, "callLog.size: " + mCallLogInfos.size());
            // Empty text shows only when there are neither conferences nor call logs.
            mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
            mCallLogsAdapter.notifyDataSetChanged();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Activity activity = getActivity();
            // No loader is created once the fragment is detached.
            if (activity == null) {
                return null;
            }
            String s = "starttime DESC";
            // Passes a limit parameter of 0,100 to the provider along with the log table URI.
            Uri mUri = UserDataMeta.ConverseLogTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0,100").build();
            // Keeps rows whose call_type is not 0, newest start time first.
            return new CursorLoader(activity, mUri, PROJECTION, "call_type != ? ", new String[]{"0"}, s);
        }
    };

    private static final int CALLLOGS_LOADER_ID = 63652;
    /**
     * The last column is a subquery that reads the vcards nickname for call_user and exposes it as
     * caller_name, which onLoadFinished reads.
     */
    private static final String[] PROJECTION = {
            "_id",
            "call_user",
            "call_name",
            "call_avatarId",
            "call_type",
            "call_id",
            "call_state",
            "call_num",
            "data_type",
            "starttime",
            "(select vcards.nickname from vcards where vcards.jid=converseLogs.call_user) as caller_name"
    };
    private static int callLogType = 301;

    /**
     * Must be implemented by the host activity; onAttach casts it.
     */
    public static interface Callbacks {
        int getAppBarLayoutOffset();
    }

    private Callbacks mCallbacks;
    private ProgressLayout mProgressLayout;
    /**
     * Makes onClick take the measure-first path the first time the dialpad opens.
     */
    public boolean isFirstShowDialpad = true;
    public boolean isFirstUserVisible;
}
