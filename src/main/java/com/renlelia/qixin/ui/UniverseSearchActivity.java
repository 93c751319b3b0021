/*
 * Binds to the core service and, only once it is connected, builds the two adapters and the
 * searcher, since both need the service. Every edit of the search box cancels both pending queries
 * and starts a contact query and a message query for the trimmed keyword; each answer fills its
 * adapter and its empty flag, and showResults turns those flags into section and empty-text
 * visibility. Tapping a message result opens its chat at that message, and onDestroy cancels the
 * queries and unbinds.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter2;
import com.renlelia.qixin.ui.chat.ChatActivity;

import java.util.List;

/**
 * 全局搜索：输入关键字，经 UniversalSearcher 查联系人、群组、公众号（SearchUpshotAdapter，点头像打开名片或会话）
 * 和聊天记录（SearchUpshotAdapter2，点一行打开那条消息所在的会话）。
 */
public class UniverseSearchActivity extends JeActivity {
    private static final String TAG = UniverseSearchActivity.class.getSimpleName();

    /**
     * Explicit component for the core service; the static block sets it once for every instance.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    private ICoreService mCoreService;
    /**
     * True only when bindService succeeded, so onDestroy unbinds just what was bound.
     */
    private boolean mBinded = false;

    private UniversalSearcher mUniversalSearcher;
    private SearchUpshotAdapter mContactAdapter;
    private SearchUpshotAdapter2 mMessageAdapter;

    private EditText mSearchEdit;
    private TextView mContactTitle;
    private ListView mContactList;
    private TextView mMessageTitle;
    private ListView mMessageList;
    private TextView mEmptyText;

    /**
     * Both start true, so nothing but the search box shows until a query returns rows.
     */
    private boolean mContactEmpty = true;
    private boolean mMessageEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a running core service the screen is replaced by WelcomeActivity; nothing is
        // bound, so onDestroy's guards skip the cancel and the unbind.
        if (!JeApplication.isCoreServiceRunning(this)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_universe_search);
        initActionBar();
        initViews();
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.search_hint);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        mSearchEdit = getViewById(R.id.search_edit);
        mContactTitle = getViewById(R.id.contact_title);
        mContactList = getViewById(R.id.contact_list);
        mMessageTitle = getViewById(R.id.message_title);
        mMessageList = getViewById(R.id.message_list);
        mEmptyText = getViewById(R.id.empty_text);
        // Called before any search, with both flags true and an empty box, so every section and
        // the empty text start hidden.
        showResults();
    }

    @Override
    protected void initOnService() {
        mContactAdapter = new SearchUpshotAdapter(this, mCoreService, UniversalSearcher.TOKEN_CONTACT_QUERY);
        mMessageAdapter = new SearchUpshotAdapter2(this, mCoreService);
        mContactList.setAdapter(mContactAdapter);
        mMessageList.setAdapter(mMessageAdapter);

        // Created only here, after the service connects; until then search returns at once, so
        // typing does nothing.
        mUniversalSearcher = new UniversalSearcher(this, getContentResolver(), mCoreService) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Object result) {
                super.onQueryComplete(token, cookie, result);
                // a late answer to an older keyword is dropped
                if (result == null || !TextUtils.equals((String) cookie, mSearchEdit.getText().toString().trim())) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<SearchUpshot> upshots = (List<SearchUpshot>) result;
                if (token == UniversalSearcher.TOKEN_CONTACT_QUERY) {
                    // The cookie, already checked equal to the current keyword, is handed to the
                    // adapter together with the rows.
                    mContactAdapter.setSearchUpshot((String) cookie, upshots);
                    mContactEmpty = upshots.isEmpty();
                } else if (token == UniversalSearcher.TOKEN_MESSAGE_QUERY) {
                    mMessageAdapter.setSearchUpshot((String) cookie, upshots);
                    mMessageEmpty = upshots.isEmpty();
                }
                showResults();
            }
        };
        // Listeners are attached only now, once the adapters they use exist.
        setListeners();

        // Text typed before the service connected is searched now, because the watcher was not yet
        // attached when it was entered.
        String keyword = mSearchEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            search(keyword);
        }
    }

    @Override
    protected void setListeners() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, so each keystroke replaces the previous pair of queries.
                search(s.toString().trim());
            }
        });
        mMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchUpshot upshot = (SearchUpshot) mMessageAdapter.getItem(position);
                if (upshot != null) {
                    openMessage(upshot);
                }
            }
        });
    }

    private void search(String keyword) {
        if (mUniversalSearcher == null) {
            return;
        }
        // Both pending queries are cancelled first so a query for an older keyword does not keep
        // running alongside the new ones.
        mUniversalSearcher.cancelOperation(UniversalSearcher.TOKEN_CONTACT_QUERY);
        mUniversalSearcher.cancelOperation(UniversalSearcher.TOKEN_MESSAGE_QUERY);
        // An empty or all-space keyword clears both adapters and flags instead of querying, which
        // hides every section and the empty text.
        if (TextUtils.isEmpty(keyword)) {
            mContactAdapter.setSearchUpshot(null, null);
            mMessageAdapter.setSearchUpshot(null, null);
            mContactEmpty = true;
            mMessageEmpty = true;
            showResults();
            return;
        }
        mUniversalSearcher.startQuery(UniversalSearcher.TOKEN_CONTACT_QUERY, keyword);
        mUniversalSearcher.startQuery(UniversalSearcher.TOKEN_MESSAGE_QUERY, keyword);
    }

    private void showResults() {
        mContactTitle.setVisibility(mContactEmpty ? View.GONE : View.VISIBLE);
        mContactList.setVisibility(mContactEmpty ? View.GONE : View.VISIBLE);
        mMessageTitle.setVisibility(mMessageEmpty ? View.GONE : View.VISIBLE);
        mMessageList.setVisibility(mMessageEmpty ? View.GONE : View.VISIBLE);
        // The empty text needs a typed keyword and both flags set: with "ab" typed, contacts found
        // and no messages, only the contact title and list show; with neither found, only the
        // empty text does. The flags change only when an answer arrives or the box is cleared.
        boolean typed = mSearchEdit.getText().toString().trim().length() > 0;
        mEmptyText.setVisibility(typed && mContactEmpty && mMessageEmpty ? View.VISIBLE : View.GONE);
    }

    /** Opens the conversation a found message belongs to, at that message. */
    private void openMessage(SearchUpshot upshot) {
        String jid = upshot.getJid();
        int chatType;
        if (jid.contains("conference")) {
            chatType = 2;
        } else if (jid.contains("@jepublic")) {
            chatType = 4;
        } else if (jid.equals("system_message") || jid.contains("@")) {
            chatType = 1;
        } else {
            chatType = 32;
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setData(Contact.makeXmppUri(jid));
        intent.putExtra("message_id", upshot.getMessageId());
        intent.putExtra("chat_type", chatType);
        intent.putExtra("participant_name", upshot.getName());
        startActivity(intent);
    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service before initOnService runs, since the adapters and the searcher
            // are created with it.
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The home arrow closes with a fade instead of the default transition.
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the service never connected, so there is nothing to cancel.
        if (mUniversalSearcher != null) {
            mUniversalSearcher.cancelOperation(UniversalSearcher.TOKEN_CONTACT_QUERY);
            mUniversalSearcher.cancelOperation(UniversalSearcher.TOKEN_MESSAGE_QUERY);
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }
}
