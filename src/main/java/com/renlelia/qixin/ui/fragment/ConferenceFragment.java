/*
 * Shows the conference tab: conference entries fetched from the conference manager service and
 * call-log rows loaded from the converse-log content provider share one list, and a slide-in dial
 * pad's input drives a contact search and outgoing calls. initOnService, run from
 * onActivityCreated, takes the remote managers from MainActivity's core service and registers the
 * listeners; initViews and setListeners wait for the first time the tab becomes visible, which
 * also starts the call-log loader and the first GetConfListAsyncTask. mCallLogInfos is shared by
 * the loader callback and the async task, with conference rows (logs type 1) first, then one
 * divider (type 2), then plain call logs (type 0). Service callbacks trigger refetches and post
 * badge updates to MainActivity through mHandler.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.CustomerServiceVcardActivity;
import com.renlelia.qixin.ui.IOnFragmentInteractionBaseListener;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.CallLogsRecylerAdapter;
import com.renlelia.qixin.ui.adapter.ConfLogsAdapter;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;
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
import com.renlelia.qixin.utils.NotificationUtils;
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
 * Acts as the click listener for the number field, the result area and the button layout that
 * opens the pad, and as the dial pad's key listener; it casts getActivity() to MainActivity in
 * many places, so it only works hosted by that activity.
 */
public class ConferenceFragment extends JeFragment implements View.OnClickListener, Dialpad.OnDialKeyListener {
    private static final String TAG = ConferenceFragment.class.getSimpleName();
    private static final int CALLLOG_UPDATE = 0x64;
    /**
     * mHandler reads a Boolean from msg.obj with this code: true makes the missed-conference badge
     * VISIBLE, false makes it GONE.
     */
    private static final int MISSCONF_UPDATE = 0x65;
    /**
     * mHandler always makes the missed-call badge VISIBLE for this code, and no payload is read.
     */
    private static final int MISSCALL_UPDATE = 0x66;
    /**
     * Identifies the call-log loader within this fragment's LoaderManager; initLoader with the
     * same id reuses an existing loader instead of creating a new one.
     */
    private static final int CALLLOGS_LOADER_ID = 0xf8a4;
    private static int callLogType = 301;

    private IConferenceManager mConferenceManager;
    public boolean isFirstUserVisible;
    private ICoreService mCoreService;
    private Dialpad mDialPad;
    private DigitsEditText mNumInpuText;
    private ISipPhoneManager mPhoneManager;

    private RecyclerView mCallHistorywRecyclerView;
    private CallLogsRecylerAdapter mCallLogsRecylerAdapter;
    /**
     * GetConfListAsyncTask replaces this reference wholesale with the service's list, and
     * getConferenceByConfId searches whatever it currently holds.
     */
    private List<Conference> mConferences = new ArrayList<Conference>();
    /**
     * Same instance is given to ConfLogsAdapter, so changes here show up after
     * notifyDataSetChanged; copy-on-write iterators work on a snapshot, so the loops in
     * onLoadFinished are not broken by writes to the list.
     */
    private List<CallLogsInfo> mCallLogInfos = new CopyOnWriteArrayList<CallLogsInfo>();

    /**
     * The final entry is a subquery that fetches the vcards nickname whose jid matches the row's
     * call_user and names it caller_name, which onLoadFinished reads by that column name.
     */
    private static final String[] PROJECTION = new String[] {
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
        "(select vcards.nickname from vcards where vcards.jid=converseLogs.call_user) as caller_name" };

    private TextView mNoCallHistoryText;
    private LinearLayout mNoCalllogEmpty;

    private ProgressLayout mProgressLayout;
    private FrameLayout mCallResultLayout;
    private LinearLayout mDialPadLayout;

    private MaterialImageView mCloseDiaplad;
    private LinearLayout mIncludeBtnLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SearchUpshotAdapter mSearchUpshotAdapter = null;
    private ListView mSearchContactListView;
    private ConfLogsAdapter mConfLogsAdapter;
    private ISipPhoneManager mSipPhoneManager;
    private MySipPhoneListener mSipPhoneListener;
    private IXmppConnection mXmppConnection;
    private MyConnectionListener mConnectionListener = new MyConnectionListener();
    private MyConferenceListener mConferenceListener = new MyConferenceListener();
    private MyConferenceOverListener mConfOverListener = new MyConferenceOverListener();
    private boolean isNTXUser = false;
    private boolean isFreeUser = false;
    private UniversalSearcher mUniversalSearcher;
    public boolean isFirstShowDialpad = true;
    private AudioManager mAudioManager;
    private DialingFeedback mDialFeedback;

    /**
     * A Handler built without a Looper binds to the looper of the thread constructing the
     * fragment; remote callbacks send messages here so the MainActivity badge calls run on that
     * thread, which requires getActivity() to still be a MainActivity when a message arrives.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MISSCONF_UPDATE:
                    ((MainActivity) getActivity()).refreshMissedConf(((Boolean)msg.obj) ? View.VISIBLE : View.GONE);
                    break;
                case MISSCALL_UPDATE:
                    ((MainActivity) getActivity()).refreshMissedCall(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Raises the missed-call badge only when a terminated call had this side in the UAS role,
     * compared by the enum's ordinal; calls in any other role are ignored.
     */
    private class MySipPhoneListener extends SipPhoneListener {
        @Override
        public void onCallerRequestTerminated(int cid, int calltype) throws RemoteException {
            if (calltype == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
                Message msg = mHandler.obtainMessage();
                msg.what = MISSCALL_UPDATE;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Voice-gateway users (isNTXUser) get the call menu, which receives the input field; everyone
     * else goes straight to InCallActivity with the call prefix forced on, and the input is
     * cleared afterwards.
     */
    private void makeCall(SearchUpshot upshot) {
        if (isNTXUser) {
            CallMenuUtils.showCallMenu(
                    getActivity(),
                    mCoreService,
                    upshot.getUpshotString(),
                    StringUtils.parseBareAddress(upshot.getJid()),
                    upshot.getName(),
                    mNumInpuText);
        } else {
            Intent intent = new Intent(getActivity(), InCallActivity.class);

            intent.setAction("make_call_action");
            intent.putExtra("makecall", upshot.getUpshotString());
            intent.putExtra("always_add_callprefix", true);
            intent.putExtra("participant", StringUtils.parseBareAddress(upshot.getJid()));
            intent.putExtra("name", upshot.getName());
            ActivityUtils.showActivity(getActivity(), intent);

            if (mNumInpuText != null) {
                mNumInpuText.setText("");
            }
        }
    }
    /**
     * Routes a tapped search result by its upshot type: types 1 and 2 place a call, type 7 opens
     * either the customer-service vcard page or a chat in mode 4, type 4 opens a chat in mode 2;
     * null items and any other type do nothing.
     */
    private AdapterView.OnItemClickListener mOnPhoneCallItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            SearchUpshot upshot = (SearchUpshot) parent.getItemAtPosition(position);

            if (upshot != null) {
                if (upshot.getUpshotType() == 2) {
                    makeCall(upshot);
                } else if(upshot.getUpshotType() == 1) {
                    makeCall(upshot);
                } else if(upshot.getUpshotType() == 7) {
                    // Compares the bare JID with the resource stripped, so any resource on the
                    // result's JID does not affect the match.
                    if(StringUtils.parseBareAddress(upshot.getJid()).contains("customerservice@jepublic")) {
                        Intent intent = new Intent(getActivity(), CustomerServiceVcardActivity.class);
                        intent.putExtra("jid", upshot.getJid());
                        String url = SharePrefUtils.getGeneralConfig(getActivity(), "client.customerService.vcard.url");
                        // An empty or missing config value becomes "", so the url extra is never
                        // null for the vcard activity.
                        if(TextUtils.isEmpty(url)){
                            url = "";
                        }
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        Utils.startChat(getActivity(), ChatActivity.class, upshot.getJid(), upshot.getName(),
                                        4);
                    }
                }else if (upshot.getUpshotType() == 4) {
                    Utils.startChat(getActivity(), ChatActivity.class, upshot.getJid(), upshot.getName(),
                            2);
                }
            }
        }
    };

    /**
     * Starts InCallActivity for a number and a contact vcard, always with the call prefix; vcard
     * must be non-null since its nickname and JID are read directly, and the input field is
     * cleared once the activity starts.
     */
    private void phoneCall(Activity fromActivity, String phoneNum, Vcard vcard) {
        Intent content = new Intent(fromActivity, InCallActivity.class);
        content.setAction("make_call_action");
        content.putExtra("makecall", phoneNum);
        content.putExtra("always_add_callprefix", true);
        content.putExtra("name", vcard.getNickName());
        content.putExtra("participant", vcard.getJid());
        fromActivity.startActivity(content);
        mNumInpuText.setText("");
    }

    /**
     * Order matters: the core service comes first because every manager is read from it. A
     * RemoteException part way through skips the remaining steps, leaving later fields null and
     * later listeners unregistered. mPhoneManager and mSipPhoneManager both come from
     * getSipPhoneManager.
     */
    @Override
    protected void initOnService() {
        try {
            mCoreService = ((MainActivity) getActivity()).getCoreService();
            mPhoneManager = this.mCoreService.getSipPhoneManager();
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            mSipPhoneManager = mCoreService.getSipPhoneManager();
            mConferenceManager = mCoreService.getConferenceManager();
            mXmppConnection = mCoreService.getXmppConnection();
            mConferenceManager.addConferenceListener(mConferenceListener);
            mConferenceManager.addConferenceOverListener(mConfOverListener);
            mXmppConnection.addConnectionListener(mConnectionListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The call key runs on the UI thread and places a call from the typed number; every other key
     * except code 83 is replayed into the input field as an ACTION_DOWN event.
     */
    private void keyPressed(final int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A call already in progress makes the call key do nothing; if the check
                        // itself throws, the exception is only logged and dialing goes on.
                        if (mCoreService.getSipPhoneManager().isCalling()) {
                            return;
                        }
                    }catch (RemoteException e){
                        e.printStackTrace();
                    }
                    // A number that matches a known SIP account is dialed directly as a softphone
                    // call; any other number goes through the call menu.
                    if(VcardHelper.getHelperInstance(getActivity())
                        .isSipAccountExist(mNumInpuText.getText().toString())) {
                        if (!PhoneUtils.isAllowUseSoftphone(getActivity())) {
                            DialogUtils.showNoSupportSipDialog(getActivity());
                            return;
                        }
                        String fromSipAccount = PhoneUtils.replaceSipCodeFromWorkPager(getActivity(),
                            PrefUtils.getSipAccountFromPreference(getActivity()));
                        // The own account is compared with the raw input text, before dashes are
                        // removed.
                        if(fromSipAccount.equals(mNumInpuText.getText().toString())) {
                            Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.not_support_call_myself), 0).show();
                            return;
                        }
                        // Dashes are removed before dialing, e.g. "800-123" becomes "800123"; this
                        // direct SIP path turns off the call prefix and sends empty name and
                        // participant.
                        String phoneNum = mNumInpuText.getText().toString().replaceAll("-", "");
                        Intent content = new Intent(getActivity(), InCallActivity.class);
                        content.setAction("make_call_action");
                        content.putExtra("makecall", phoneNum);
                        content.putExtra("always_add_callprefix", false);
                        content.putExtra("name", "");
                        content.putExtra("participant", "");
                        getActivity().startActivity(content);
                        if (mNumInpuText != null) {
                            mNumInpuText.setText("");
                        }
                    } else {
                        String phoneNum = mNumInpuText.getText().toString().replaceAll("-", "");
                        // The name is looked up from the dash-free number, so the call menu can
                        // show a contact name beside it.
                        String name = PhoneUtils.getContactNameFromPhoneNum(getActivity(), phoneNum);
                        CallMenuUtils.showCallMenu(
                                getActivity(),
                                mCoreService,
                                phoneNum,
                                "",
                                name,
                                mNumInpuText);
                    }
                }
            });
        }else if (keyCode != 83){
            // Sending the key through onKeyDown lets the field's own key listener insert the
            // character at the cursor.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

            mNumInpuText.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the views and adapters on first visibility. The user flags are read first because
     * both adapters take isNTXUser. The recycler view shows mConfLogsAdapter backed by
     * mCallLogInfos, and the dial pad and its opener start hidden.
     */
    @Override
    protected void initViews() {
        View contentView = getView();
        isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity());
        isFreeUser = PrefUtils.isFreeUser(getActivity());
        mNoCallHistoryText = (TextView) getViewById(contentView, R.id.call_log_empty);
        mNoCallHistoryText.setText(R.string.no_conf_history);

        mNoCalllogEmpty = (LinearLayout) getViewById(contentView, R.id.call_log_empty_layout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getViewById(contentView, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        mCallHistorywRecyclerView = (RecyclerView) getViewById(contentView, R.id.call_history_list);
        mCallHistorywRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        mCallHistorywRecyclerView.setHasFixedSize(true);
        mCallLogsRecylerAdapter = new CallLogsRecylerAdapter(getActivity(), isNTXUser);
        mConfLogsAdapter = new ConfLogsAdapter(this, mCallLogInfos, isNTXUser);
        mCallHistorywRecyclerView.setAdapter(mConfLogsAdapter);

        mSearchContactListView = (ListView) getViewById(contentView, R.id.search_result_list);
        mSearchContactListView.setOnItemClickListener(mOnPhoneCallItemClickListener);
        // The dial-pad token is the same query token used in the search and in onQueryComplete. mCoreService is
        // already set because initOnService runs in onActivityCreated.
        mSearchUpshotAdapter = new SearchUpshotAdapter(getActivity(), mCoreService, UniversalSearcher.TOKEN_DIALPAD_QUERY);
        mSearchContactListView.setAdapter(mSearchUpshotAdapter);
        mDialPadLayout = (LinearLayout) getViewById(contentView, R.id.dialpad_layout);
        mDialPadLayout.setVisibility(View.GONE);
        mDialPad = (Dialpad) getViewById(contentView, R.id.dialpad);
        mCloseDiaplad = (MaterialImageView) getViewById(contentView, R.id.close_dialpad);
        mNumInpuText = (DigitsEditText) getViewById(contentView, R.id.num_input);
        mNumInpuText.setCursorVisible(true);
        mNumInpuText.setFocusable(true);
        mNumInpuText.setFocusableInTouchMode(true);
        mNumInpuText.requestFocus();
        mNumInpuText.setSelection(0);
        // Typing is limited to the digits, '*' and '#'; '+' and ',' reach the field only through
        // onLongPressed.
        mNumInpuText.setKeyListener(DigitsKeyListener.getInstance("1234567890*#"));
        mCallResultLayout = (FrameLayout) getViewById(contentView, R.id.call_result_layout);
        mIncludeBtnLayout = (LinearLayout) getViewById(contentView, R.id.include_layout);
        mIncludeBtnLayout.setVisibility(View.GONE);

        // Starts the call-log query; results come back through mCallLogsLoaderCallback, which
        // merges them into mCallLogInfos.
        getLoaderManager().initLoader(CALLLOGS_LOADER_ID, null, mCallLogsLoaderCallback);

        // The cookie passed to startQuery is the query string, which onQueryComplete compares with
        // the current input before showing results.
        mUniversalSearcher = new UniversalSearcher(getActivity(), getActivity().getContentResolver(),
                mCoreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                // The superclass handler runs first, before this fragment applies the result.
                super.onQueryComplete(token, cookie, result);

                if (null != result) {
                    switch (token) {
                        case UniversalSearcher.TOKEN_DIALPAD_QUERY:
                        List<SearchUpshot> contactSearchUpshots = (List<SearchUpshot>) result;
                        // Only results for the text currently in the input are shown.
                        if (mNumInpuText != null && mNumInpuText.getText().toString().equals(cookie)) {
                            mSearchUpshotAdapter.setSearchUpshot((String) cookie, contactSearchUpshots);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * Every call starts a new task; it is reached from pull-to-refresh, first visibility, XMPP
     * reconnection and conference notifications, so several tasks can overlap.
     */
    public void getConfList() {
        new GetConfListAsyncTask().execute();
    }

    /**
     * Linear scan of the last fetched list; returns null when nothing matches, the list is empty
     * or confId is null, since equals(null) is false.
     */
    public Conference getConferenceByConfId(String confId) {
        Conference conf = null;
        for (Conference conference : mConferences) {
            if (conference.getConfId().equals(confId)) {
                conf = conference;
                break;
            }
        }
        return conf;
    }

    /**
     * Must run after initViews, because every listener is attached to a view that initViews looks
     * up.
     */
    @Override
    protected void setListeners() {
        mDialPad.setOnDialKeyListener(this);
        mNumInpuText.setOnClickListener(this);
        mIncludeBtnLayout.setOnClickListener(this);
        mCallResultLayout.setOnClickListener(this);
        // Shows the opener layout again, then animates the pad away.
        mCloseDiaplad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                setDialpadStatus(false);
            }
        });
        // A pull only refetches the conference list; call-log rows are refreshed by the loader on
        // its own.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getConfList();
            }
        });

        mNumInpuText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, so it hides the result list just like
                // cleared input.
                String inputString = s.toString().trim();

                if (TextUtils.isEmpty(inputString)) {
                    mSearchContactListView.setVisibility(View.GONE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                } else {
                    mSearchContactListView.setVisibility(View.VISIBLE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    mSearchContactListView.setTextFilterEnabled(true);
                    // A new scroll listener replaces the old one on each non-empty change; a touch
                    // scroll while the pad is open collapses the pad so the results can be seen.
                    mSearchContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                                    && mDialPadLayout.getVisibility() == View.VISIBLE) {
                                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                                setDialpadStatus(false);
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Results are cleared before every edit, so the list is empty until the query for
                // the new text completes.
                mSearchUpshotAdapter.setSearchUpshot(null, null);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Posting defers the query until the current edit has finished; the Editable is
                // read when the Runnable runs, so it holds the text at that moment.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchByInput(s.toString());
                    }

                    // Input that is blank after trimming clears the results instead of querying.
                    // The token must match the case in onQueryComplete and the token given to
                    // SearchUpshotAdapter.
                    private void searchByInput(final String inputed) {
                        if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                            mSearchUpshotAdapter.setSearchUpshot(null, null);
                        } else {
                            mUniversalSearcher.startQuery(UniversalSearcher.TOKEN_DIALPAD_QUERY,
                                    s.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Callback contract the host activity must implement; onAttach casts the activity to it.
     */
    public static interface OnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        public void onNavigationItemSelected(int position);

        public void onAvatarResourceReady(Drawable icon);

        public void onAvatarLoadDefault(Drawable icon);
    }

    private OnFragmentInteractionListener mCallBack;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Throws ClassCastException during attach if the activity does not implement
        // OnFragmentInteractionListener.
        mCallBack = (OnFragmentInteractionListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceStatet) {
        super.onCreate(savedInstanceStatet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the root's layout params do not come from the container; the
        // progress view spins until onFirstUserVisible shows the content.
        View result = inflater.inflate(R.layout.fragment_conference, null);

        mProgressLayout = (ProgressLayout) getViewById(result, R.id.progress_layout);
        mProgressLayout.showProgress();

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStatet) {
        super.onActivityCreated(savedInstanceStatet);

        // Runs once the activity exists, so the MainActivity cast in initOnService has a non-null
        // activity to work with.
        initOnService();
    }

    /**
     * The audio manager and dial feedback are set up before any key can reach onTrigger, which
     * reads both. Views and listeners are built here rather than in onCreateView. The missed-call
     * badge and its preference flag are cleared, and the first conference fetch starts.
     */
    @Override
    protected void onFirstUserVisible() {
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (mDialFeedback == null) {
            mDialFeedback = new DialingFeedback(getActivity(), false);
        }
        mDialFeedback.resume();
        if (mProgressLayout != null) {
            mProgressLayout.showContent();
        }
        initViews();
        setListeners();

        ((MainActivity) getActivity()).refreshMissedCall(View.GONE);
        PrefUtils.setShowMissedCallFlag(getActivity(), false);
        getConfList();
        isFirstUserVisible = true;
    }

    @Override
    protected void onUserVisible() {
        ((MainActivity) getActivity()).refreshMissedConf(View.GONE);
        PrefUtils.setShowMissedCallFlag(getActivity(), false);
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
                // The cursor is turned on only when there is text to place it in.
                if(mNumInpuText.length() != 0) {
                    mNumInpuText.setCursorVisible(true);
                }
                break;
            case R.id.call_result_layout:
                // Tapping the result area collapses the pad only while the opener layout is
                // hidden, i.e. while the pad is showing.
                if (mIncludeBtnLayout.getVisibility() != View.VISIBLE) {
                    mIncludeBtnLayout.setVisibility(View.VISIBLE);
                    setDialpadStatus(false);
                }
                break;
            case R.id.include_layout:
                // On the first opening the pad has never been laid out, so its height is zero; it
                // is made INVISIBLE to be measured, and the slide-in waits for the layout pass to
                // give setDialpadStatus its real height. The listener removes itself so it runs
                // once.
                if (isFirstShowDialpad) {
                    isFirstShowDialpad = false;
                    mDialPadLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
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
            default:
                break;
        }
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // The ringer mode is read again on every key press, so the dial feedback follows the
        // current mode. TONE_NONE never produces feedback, and the key is still processed either
        // way.
        mDialFeedback.mRingerMode = mAudioManager.getRingerMode();
        if (dialTone != Dialpad.TONE_NONE &&
            PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(getActivity())) {
            mDialFeedback.giveFeedback(dialTone);
        }
        keyPressed(keyCode);
    }

    /**
     * With empty input, hiding the pad shows the history area (plus the empty text when there are
     * no rows) and showing it hides that area; with text present the history stays hidden either
     * way. Both layouts then slide by their heights: for a 600px pad, showing moves it from 600 to
     * 0 over 400ms while the opener moves from 0 down by its own height over 300ms, and hiding
     * reverses both.
     */
    private void setDialpadStatus(final boolean isShow) {
        if (mNumInpuText.length() == 0) {
            if (isShow == false) {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                if(mCallLogInfos.size() > 0) {
                    mNoCallHistoryText.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }else{
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mNoCallHistoryText.setVisibility(View.VISIBLE);
                }
            } else {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                mNoCallHistoryText.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
            }
        }else{
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        // Create a new animation
        int offYDialpad = mDialPadLayout.getHeight();
        int offYButton = mIncludeBtnLayout.getHeight();
        // The opener is brought to the front so it draws over the pad during the slide; the
        // progress layout is invalidated to redraw with the new order.
        mIncludeBtnLayout.bringToFront();
        mProgressLayout.invalidate();
        TranslateAnimation translateDialpad;
        TranslateAnimation translateButton;
        if (isShow == false) {
            translateDialpad = new TranslateAnimation(0, 0, 0, offYDialpad);
            translateButton = new TranslateAnimation(0, 0, offYButton, 0);
        } else {
            translateDialpad = new TranslateAnimation(0, 0, offYDialpad, 0);
            translateButton = new TranslateAnimation(0, 0, 0, offYButton);
        }
        translateDialpad.setDuration(400);
        // fillAfter keeps each view at its final offset until clearAnimation runs in the end
        // listeners below.
        translateDialpad.setFillAfter(true);
        translateButton.setDuration(300);
        translateButton.setFillAfter(true);
        mIncludeBtnLayout.startAnimation(translateButton);
        mDialPadLayout.startAnimation(translateDialpad);
        translateButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a show, the pad moves in front and the opener becomes INVISIBLE, so only
                // the pad takes touches.
                if (isShow) {
                    mDialPadLayout.bringToFront();
                    mIncludeBtnLayout.setVisibility(View.INVISIBLE);
                    mProgressLayout.invalidate();
                }
                mIncludeBtnLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        translateDialpad.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a hide the pad becomes GONE, so it takes no space until the opener is
                // tapped again.
                if (!isShow) {
                    mDialPadLayout.setVisibility(View.GONE);
                }
                mDialPadLayout.clearAnimation();
            }
        });

    }

    /**
     * Each remote unregister has its own try block, so a RemoteException on one manager does not
     * skip the others; the shared list is cleared last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialFeedback != null) {
            mDialFeedback.pause();
        }
        if (mDialPad != null) {
            mDialPad.setOnDialKeyListener(null);
        }
        mSearchUpshotAdapter = null;
        if (mConferenceManager != null) {
            try {
                mConferenceManager.removeConferenceListener(mConferenceListener);
                mConferenceManager.removeConferenceOverListener(mConfOverListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if( mXmppConnection != null) {
            try {
                mXmppConnection.removeConnectionListener(mConnectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mConferenceManager != null) {
            try {
                mConferenceManager.removeConferenceListener(mConferenceListener);
                mConferenceManager.removeConferenceOverListener(mConfOverListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mPhoneManager != null) {
            try {
                mPhoneManager.removePhoneListener(mSipPhoneListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mCallLogInfos != null) this.mCallLogInfos.clear();
    }

    @Override
    public void onLongPressed(int keyCode) {
        // Long-pressing delete clears the whole number; key codes 7 and 17 append "+" and "," at
        // the end of the text, not at the cursor.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mNumInpuText.setText("");
        }else if(keyCode == 7) {
            mNumInpuText.getText().append("+");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        }else if(keyCode == 17) {
            mNumInpuText.getText().append(",");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        }
    }

    /**
     * Loads converse-log rows and turns each into a plain call-log entry appended to
     * mCallLogInfos.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallLogsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The recycler adapter drops its cursor so it no longer reads a closed one.
            mCallLogsRecylerAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mCallLogsRecylerAdapter.changeCursor(cursor);

            if (mCallLogInfos != null) {
                List<CallLogsInfo> delList = new ArrayList<CallLogsInfo>();
                for (CallLogsInfo info :mCallLogInfos) {
                    if (info.getCallLogsType() == 0) {
                        delList.add(info);
                    }
                }
                mCallLogInfos.removeAll(delList);
                // A divider is added only when rows are left after removal and none of them is
                // already a divider, so repeated loads never stack dividers.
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
                    boolean hasDivider = false;
                    for (CallLogsInfo info :mCallLogInfos) {
                        if (info.getCallLogsType() == 2) {
                            hasDivider = true;
                            break;
                        }
                    }
                    if (!hasDivider) mCallLogInfos.add(callLogInfo);
                }
            }
            Log.d(TAG, "cursor.getCount: " + (cursor != null ? cursor.getCount() : 0));
            if (cursor != null) {
                // The cursor is also handed to the recycler adapter, so it is rewound to before
                // the first row before this loop reads every row.
                cursor.moveToPosition(-1);
            }
            while (cursor != null && cursor.moveToNext()) {
                CallLogsInfo callLogInfo = new CallLogsInfo();
                String callJid = cursor.getString(cursor
                    .getColumnIndex("call_user"));
                String groupId = cursor.getString(cursor
                    .getColumnIndex("call_id"));
                int callType = cursor.getInt(cursor
                    .getColumnIndex("call_type"));
                int dataType = cursor.getInt(cursor
                    .getColumnIndex("data_type"));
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
                callLogInfo.setConfType(-1);// normal logs
                mCallLogInfos.add(callLogInfo);
            }
            Log.d(TAG, "callLog.size: " + mCallLogInfos.size());
            // The empty text appears only when neither conference rows nor call logs are present.
            mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
            mConfLogsAdapter.notifyDataSetChanged();
        }

        // Returns null when the fragment is detached. Otherwise it queries rows with call_type 0,
        // newest start time first, and adds a "limit" query parameter of "0,100" to the URI for
        // the provider.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            } else {
                String sortOrder = "starttime DESC";

                Uri allCallLogsUri = UserDataMeta.ConverseLogTable.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(
                        "limit",
                        "0,100").build();

                return new CursorLoader(activity,
                    allCallLogsUri,
                    PROJECTION,
                    "call_type = ?",
                    new String[] { "0" }, sortOrder);
            }
        }
    };

    /**
     * Back-key helper for the host activity: collapses an open dial pad and returns true to
     * consume the key, otherwise returns false so the activity handles it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (mDialPadLayout != null && mDialPadLayout.getVisibility() == View.VISIBLE) {
            mIncludeBtnLayout.setVisibility(View.VISIBLE);
            setDialpadStatus(false);
            result = true;
        }
        return result;
    }

    /**
     * After the XMPP connection recovers the conference list is fetched again, since notifications
     * may have been missed while it was down.
     */
    private class MyConnectionListener extends ConnectionListener {
        @Override
        public void reconnectionSuccessful() throws RemoteException {
            getConfList();
        }
    }

    private class MyConferenceListener extends ConferenceListener {

        @Override
        public void onConfMemberStatusNty(ConfMemberInfo info, String confSerial, String onLine) throws RemoteException {
            // The XMPP user is fetched through a remote call each time and reduced to its bare
            // address before being compared with the member JID.
            if (info.getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser())) && info.getStatus() == 1 &&
                    (info.getErrorCode() == 4 || info.getErrorCode() == 0)) {
                // Posting to the main looper makes the activity and notification calls run on the
                // UI thread, whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).updateInCallTip(false);
                        ((MainActivity) getActivity()).setIsBackToMain(false);
                        NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, getActivity());
                        try {
                            mSipPhoneManager.hangupCall(((MainActivity) getActivity()).getCid());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if (info.getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser())) &&
                    info.getErrorCode() == 1) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).updateInCallTip(false);
                        ((MainActivity) getActivity()).setIsBackToMain(false);
                        NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, getActivity());
                        try {
                            mSipPhoneManager.hangupCall(((MainActivity) getActivity()).getCid());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onConferenceStatusNotify(String userJid, String confId, int status) throws RemoteException {
            JeLog.d(TAG, "onConferenceStatusNotify getConflist!");
            getConfList();
            switch (status) {
                case 5:
                case 10:
                    Message msg1 = mHandler.obtainMessage();
                    msg1.what = MISSCONF_UPDATE;
                    msg1.obj = true;
                    mHandler.sendMessage(msg1);
                    break;
                default:
                    Message msg2 = mHandler.obtainMessage();
                    msg2.what = MISSCONF_UPDATE;
                    msg2.obj = false;
                    mHandler.sendMessage(msg2);
                    break;
            }
        }
    }

    private class MyConferenceOverListener extends ConferenceOverListener {
        @Override
        public void onConferenceOverNotify(ConferenceProperty conferenceProperty) throws RemoteException {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).updateInCallTip(false);
                    ((MainActivity) getActivity()).setIsBackToMain(false);
                    NotificationUtils.cancelNotificationForCall(NotificationUtils.NOTIFICATION_CALL_ID, getActivity());
                    try {
                        mSipPhoneManager.hangupCall(((MainActivity) getActivity()).getCid());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            getConfList();
        }
    }

    /**
     * Fetches conferences off the main thread into a private list of conference rows plus a
     * trailing divider; onPostExecute then swaps them into the head of mCallLogInfos on the main
     * thread.
     */
    public class GetConfListAsyncTask extends AsyncTask<Void, Void, Void> {
        List<CallLogsInfo> callLogInfos = new ArrayList<CallLogsInfo>();
        boolean fetchFailed = false;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void ... params) {
            try {
                // Gets the manager lazily in case initOnService failed before setting it; with no
                // core service either, nothing is fetched.
                if (mConferenceManager == null) {
                    if (mCoreService!= null) {
                        mConferenceManager = mCoreService.getConferenceManager();
                    }
                }
                if (mConferenceManager != null) {
                    mConferences = mConferenceManager.getConfList();
                    // An empty or null result returns early with callLogInfos empty, so
                    // onPostExecute removes the old conference rows and divider and adds nothing.
                    if (mConferences == null || mConferences.isEmpty()) {
                        return null;
                    }
                    // Walking backwards while inserting at index 0 keeps the service order: [A, B,
                    // C] gives [C], then [B, C], then [A, B, C].
                    for (int i = mConferences.size() - 1; i >= 0 ; i--) {
                        CallLogsInfo confInfo = new CallLogsInfo();
                        confInfo.setCallJid("");
                        confInfo.setGroupId("");
                        confInfo.setCallType(-1);
                        confInfo.setDataType(-1);
                        confInfo.setCallDate("");
                        confInfo.setCallName("");
                        confInfo.setCallerName("");
                        confInfo.setCallNum("");
                        confInfo.setConfId(mConferences.get(i).getConfId());
                        confInfo.setConfSerial(mConferences.get(i).getConfSerial());
                        confInfo.setConfType(mConferences.get(i).getType());
                        confInfo.setCallLogsType(1);// conf logs
                        callLogInfos.add(0, confInfo);
                    }
                    CallLogsInfo callLogInfo = new CallLogsInfo();
                    callLogInfo.setCallJid("");
                    callLogInfo.setGroupId("");
                    callLogInfo.setCallType(-1);
                    callLogInfo.setDataType(-1);
                    callLogInfo.setCallDate("");
                    callLogInfo.setCallName("");
                    callLogInfo.setCallerName("");
                    callLogInfo.setCallNum("");
                    callLogInfo.setCallLogsType(2);// divider
                    // The divider goes last, after the conference rows, and only when at least one
                    // conference row was built.
                    if (callLogInfos.size() != 0 && mConferences.size() != 0) {
                        callLogInfos.add(callLogInfo);
                    }
                }
            }catch (RemoteException e){
                e.printStackTrace();
                // A failed fetch sets this flag so onPostExecute keeps the current rows instead of
                // clearing them.
                fetchFailed = true;
            }
            return null;
        }

       @Override
        protected void onPostExecute(Void aVoid) {
           // Strips the leading non-type-0 entries, i.e. the previous conference rows and divider,
           // leaving only the call logs.
           while (!fetchFailed && mCallLogInfos.size() != 0 && mCallLogInfos.get(0).getCallLogsType() != 0) {
               mCallLogInfos.remove(0);
           }
           // New rows go to the head unless the list already holds all of them by
           // CallLogsInfo.equals; an empty callLogInfos counts as contained, so nothing is added.
           if (!fetchFailed && mCallLogInfos != null && !mCallLogInfos.containsAll(callLogInfos)) {
               mCallLogInfos.addAll(0, callLogInfos);
           }
           if (mConfLogsAdapter != null) {
               // The adapter is pointed at the same shared list again before it is told to redraw.
               mConfLogsAdapter.setDataSource(mCallLogInfos);
               mConfLogsAdapter.notifyDataSetChanged();
           }
           if (mSwipeRefreshLayout != null) {
               // Ends the pull-to-refresh spinner whether the fetch succeeded or not.
               mSwipeRefreshLayout.setRefreshing(false);
           }
           if(null != mNoCallHistoryText && null != mCallHistorywRecyclerView) {
               // The empty text is updated only while the history area or the empty text is
               // visible, so it stays hidden while the dial pad covers the history.
               if(mCallHistorywRecyclerView.getVisibility() == View.VISIBLE ||
                       mNoCallHistoryText.getVisibility() == View.VISIBLE) {
                   mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
               }
           }
       }
    }
}
