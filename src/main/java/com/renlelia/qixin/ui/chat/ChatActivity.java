/*
 * Shows one conversation and sends text into it. onCreate reads the partner and options from the
 * intent, clears the mention flag, builds the views, starts the message loader and binds the core
 * service. The loader queries text messages and image messages separately and merges them through
 * TimeOrderedCursor into MessageAdapter. onLoadFinished scrolls to the requested message once,
 * then to the newest row. The service connection, onResume and onPause share mCoreService and mark
 * the conversation open or closed in the SessionManager; sending and marking read do nothing while
 * the service is not connected.
 */
package com.renlelia.qixin.ui.chat;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SessionManager;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.utils.ActivityUtils;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * One conversation. The partner is the intent's data (Contact.makeXmppUri(jid)); extras
 * chat_type (1 person, 2 group, 4 public account, 8 organisation, 16 system messages, 32 other),
 * participant_name (the title), message_id (a message to scroll to, may be empty), remind_flag (the
 * session's mention mark, cleared on opening) and vcard_start_chat. Shows the conversation's text
 * messages and its images (nonTextMessages), oldest first, and sends what is typed through the
 * SessionManager (only to a JID: system messages and organisations get no text box). A tap on an
 * image opens the conversation's images in ImagePagerBrowserActivity; the action bar's files entry
 * opens the files exchanged in it (FileManagementActivity).
 * While open the conversation counts as read: its unread mark is cleared and the server told.
 */
public class ChatActivity extends JeActivity {
    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * An explicit component intent, filled in by the static block, so bindService reaches the core
     * service by its class name.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Only identifies this loader within the activity's LoaderManager.
     */
    private static final int MESSAGE_LOADER_ID = 43701;
    private static final int MENU_FILES = 1;

    /**
     * Code reads these columns by index, not by name: 1 packet id, 2 direction, 3 body, 4 send
     * state, 5 sender id, 6 sender name, 7 timestamp. Reordering them breaks MessageAdapter,
     * openImage and TimeOrderedCursor.
     */
    private static final String[] PROJECTION = {
            "_id", "packetid", "direction", "body", "sendState", "senderId", "senderName", "timestamp"
    };
    /** The image rows, column for column as PROJECTION (the name as body), then path and address. */
    private static final String[] IMAGE_PROJECTION = {
            "_id", "packet_id", "direction", "filename", "status", "senderId", "senderName", "timestamp",
            "filepath", "download_url_src"
    };

    private String mJid;
    private String mName;
    private int mChatType;
    /**
     * Non-null only until the first load has finished. It is then set to null, so later reloads
     * scroll to the newest message.
     */
    private String mMessageId;

    private ICoreService mCoreService;
    /**
     * True only if bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();

    private ListView mMessageList;
    private LinearLayout mInputLayout;
    private EditText mInputEdit;
    private View mSendButton;
    private MessageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            // Views and the loader are never set up on this path. mCoreService stays null, so
            // onResume and onPause do nothing, and mBinded stays false, so onDestroy does not
            // unbind.
            return;
        }
        Uri data = getIntent().getData();
        // The scheme-specific part of the data URI. For example, a URI of the form
        // "xmpp:user@host" gives "user@host".
        mJid = data == null ? null : data.getSchemeSpecificPart();
        if (TextUtils.isEmpty(mJid)) {
            JeLog.e(TAG, "no participant");
            finish();
            return;
        }
        // Without the extra the chat counts as type 1, a person.
        mChatType = getIntent().getIntExtra("chat_type", 1);
        mMessageId = getIntent().getStringExtra("message_id");
        mName = getIntent().getStringExtra("participant_name");
        if (TextUtils.isEmpty(mName)) {
            mName = SessionHelper.getHelperInstance(this).getSessionNameByJID(mJid);
        }
        if (TextUtils.isEmpty(mName)) {
            // The last fallback: "user@host" gives "user" through StringUtils.parseName, and an id
            // without "@" is used whole.
            mName = mJid.contains("@") ? StringUtils.parseName(mJid) : mJid;
        }
        if (getIntent().getBooleanExtra("remind_flag", false)) {
            // The mention that message_id points at is being shown now.
            ContentValues values = new ContentValues();
            values.put("remind_me_flag", 0);
            // Clears the flag on every session row whose participant is this JID.
            getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, "participant=?",
                    new String[] { mJid });
        }
        // The order matters. initActionBar needs mName, initViews needs the layout and mJid before
        // it starts the loader, and binding comes last so the connection callback finds the views
        // ready.
        setContentView(R.layout.activity_chat);
        initActionBar();
        initViews();
        setListeners();
        initOnService();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        // Without an action bar there is no title and no back button, but the rest of the screen
        // still works.
        if (ab == null) {
            return;
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);
        ((TextView) headView.findViewById(R.id.titleText)).setText(mName);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        mMessageList = getViewById(R.id.chat_message_list);
        mInputLayout = getViewById(R.id.chat_input_layout);
        mInputEdit = getViewById(R.id.chat_input);
        mSendButton = getViewById(R.id.chat_send);
        // Only a JID can be written to; "system_message" and organisation ids are read only.
        mInputLayout.setVisibility(mJid.contains("@") && mChatType != 16 ? View.VISIBLE : View.GONE);
        mAdapter = new MessageAdapter(this);
        mMessageList.setAdapter(mAdapter);
        // If a loader with this id already exists, it is reused and its last cursor is delivered
        // again instead of a new query being run.
        getSupportLoaderManager().initLoader(MESSAGE_LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    protected void setListeners() {
        mSendButton.setOnClickListener(this);
        mMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on text rows are ignored by openImage.
                openImage(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FILES, 0, R.string.title_files_exchange).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FILES) {
            startActivity(new Intent(this, FileManagementActivity.class).putExtra("participant", mJid));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static boolean isImage(Cursor cursor) {
        // In the merged cursor, getColumnIndex answers for the part that holds the current row.
        // Only image rows have download_url_src, so the cursor must be moved to the row first.
        return cursor.getColumnIndex("download_url_src") >= 0;
    }

    /** Opens the conversation's images at the one in row position, if that row is an image. */
    private void openImage(int position) {
        Cursor cursor = mAdapter.getCursor();
        if (cursor == null || !cursor.moveToPosition(position) || !isImage(cursor)) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> urls = new ArrayList<String>();
        // An index into the image lists, not a cursor position. With rows text, image, text, image
        // and the last one tapped, current is 1.
        int current = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (!isImage(cursor)) {
                continue;
            }
            if (i == position) {
                current = paths.size();
            }
            // Received images (direction 0) load from their address, sent ones from their file.
            paths.add(cursor.getInt(2) == 0 ? null : cursor.getString(8));
            // Both lists grow together, one entry per image, so index current points to the same
            // image in each.
            urls.add(cursor.getString(9));
        }
        Intent intent = new Intent(this, ImagePagerBrowserActivity.class);
        intent.putStringArrayListExtra("image_paths", paths);
        intent.putStringArrayListExtra("image_urls", urls);
        intent.putExtra("position", current);
        startActivity(intent);
    }

    @Override
    protected void initOnService() {
        // BIND_ADJUST_WITH_ACTIVITY ties the service's process priority to whether this activity
        // is visible.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the service connects this call does nothing. onServiceConnected calls it again
        // once mCoreService is set.
        setChatOpen(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setChatOpen(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.chat_send:
                sendText();
                break;
            default:
                break;
        }
    }

    private void sendText() {
        String body = mInputEdit.getText().toString();
        // Whitespace-only input is not sent, but other text is sent untrimmed. Before the service
        // connects the typed text is kept and nothing happens.
        if (TextUtils.isEmpty(body.trim()) || mCoreService == null) {
            return;
        }
        try {
            mCoreService.getSessionManager().sendMessage(mJid, body);
            // Cleared only after sendMessage returned, so a RemoteException leaves the text in the
            // box.
            mInputEdit.setText("");
        } catch (RemoteException e) {
            JeLog.e(TAG, "send: " + e);
        }
    }

    /**
     * While the conversation is on screen, its new messages arrive read (SessionManager's open
     * chat); on opening, what was unread is marked read here and on the server.
     */
    private void setChatOpen(boolean open) {
        if (mCoreService == null) {
            return;
        }
        try {
            // The cast succeeds only when getSessionManager returns the SessionManager object
            // itself rather than a binder proxy.
            SessionManager sessionManager = (SessionManager) mCoreService.getSessionManager();
            if (sessionManager != null) {
                if (open) {
                    sessionManager.mCurrOpenChat = mJid;
                } else if (mJid.equals(sessionManager.mCurrOpenChat)) {
                    sessionManager.mCurrOpenChat = null;
                }
            }
            IRichMessageManager richMessageManager = mCoreService.getRichMessageManager();
            if (open && richMessageManager != null) {
                // Marking read happens only on opening. Closing just drops the open-chat mark.
                richMessageManager.handleMessageStateById(mJid);
            }
        } catch (RemoteException e) {
            JeLog.e(TAG, "mark read: " + e);
        }
    }

    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A bound but not started service sends the user to the welcome screen. A
                // RemoteException here is only printed and falls through to marking the chat open.
                if (!mCoreService.isStarted()) {
                    ActivityUtils.skip2Activity(ChatActivity.this, WelcomeActivity.class);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Skips marking the chat open when the activity is already closing.
            if (!isFinishing()) {
                setChatOpen(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference gone, sending and marking read do nothing until the service
            // connects again.
            mCoreService = null;
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Text rows come from this query. The _id tie-break keeps messages with equal
            // timestamps in a stable order.
            return new CursorLoader(ChatActivity.this, UserDataMeta.MessagesTable.CONTENT_URI, PROJECTION,
                    "participant=?", new String[] { mJid }, "timestamp ASC, _id ASC") {
                /** Made here, on the main thread: it needs a Handler. */
                private final ForceLoadContentObserver mImageObserver = new ForceLoadContentObserver();

                @Override
                public Cursor loadInBackground() {
                    Cursor texts = super.loadInBackground();
                    // Only image rows are queried, so other non-text messages never appear in the
                    // list.
                    Cursor images = getContentResolver().query(UserDataMeta.NonTextMessagesTable.CONTENT_URI,
                            IMAGE_PROJECTION, "participant=? and mimetype=?",
                            new String[] { mJid, String.valueOf(SessionManager.MIMETYPE_IMAGE) },
                            "timestamp ASC, _id ASC");
                    // If either query fails, the texts are returned alone, possibly null, and a
                    // stray images cursor is closed. The list then shows no images.
                    if (texts == null || images == null) {
                        if (images != null) {
                            images.close();
                        }
                        return texts;
                    }
                    // super registered the observer for the texts cursor. This one makes a change
                    // to the image table force a reload too.
                    images.registerContentObserver(mImageObserver);
                    return new TimeOrderedCursor(texts, images);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // changeCursor closes the adapter's previous cursor. Null empties the list.
            mAdapter.changeCursor(data);
            if (data == null) {
                return;
            }
            // Defaults to the newest row. An empty cursor gives -1, which skips setSelection.
            int position = data.getCount() - 1;
            if (!TextUtils.isEmpty(mMessageId)) {
                for (int i = 0; i < data.getCount(); i++) {
                    data.moveToPosition(i);
                    // Column 1 is the packet id in both projections, so an image message can be
                    // the target as well.
                    if (mMessageId.equals(data.getString(1))) {
                        position = i;
                        break;
                    }
                }
                // Only the first load jumps to the message; later ones follow the newest.
                mMessageId = null;
            }
            if (position >= 0) {
                mMessageList.setSelection(position);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.changeCursor(null);
        }
    };

    /** A message row: sender (others' messages in a group), text, time, and the send failure mark. */
    private static class MessageAdapter extends CursorAdapter {

        MessageAdapter(Context context) {
            // No cursor and no flags. The loader supplies every cursor, so the adapter neither
            // requeries nor observes on its own.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_message_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.layout = (LinearLayout) view.findViewById(R.id.chat_item_layout);
            holder.sender = (TextView) view.findViewById(R.id.chat_item_sender);
            holder.body = (TextView) view.findViewById(R.id.chat_item_body);
            holder.time = (TextView) view.findViewById(R.id.chat_item_time);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // direction 0 = received; 1 = sent here, 2 = sent from the user's other device.
            boolean mine = cursor.getInt(2) != 0;
            holder.layout.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            holder.body.setBackgroundResource(mine ? R.color.chat_mine_bg : R.color.chat_other_bg);
            if (isImage(cursor)) {
                // An image row shows a caption built from its file name, not the picture.
                holder.body.setText(context.getString(R.string.chat_image, cursor.getString(3)));
            } else {
                // The trailing 20 is passed as the size argument for the smiley images drawn in
                // the text.
                holder.body.setText(SmileyUtils.parseSmileySpans(context, cursor.getString(3), 20));
            }
            String sender = cursor.getString(6);
            if (TextUtils.isEmpty(sender)) {
                // Falls back to the sender id when no sender name is stored.
                sender = cursor.getString(5);
            }
            holder.sender.setVisibility(!mine && !TextUtils.isEmpty(sender) ? View.VISIBLE : View.GONE);
            holder.sender.setText(sender);
            String time = cursor.getString(7);
            // Only sent text rows get the failure mark. Column 4 of an image row is its status,
            // which has another meaning.
            if (mine && !isImage(cursor) && cursor.getInt(4) == MessageHelper.SEND_STATE_FAILED) {
                time = context.getString(R.string.chat_send_failed, time);
            }
            holder.time.setText(time);
        }

        private static class ViewHolder {
            LinearLayout layout;
            TextView sender;
            TextView body;
            TextView time;
        }
    }

    /**
     * Texts and images, each sorted by time, shown as one list by time (the timestamp strings,
     * column 7 of both, sort as dates); a change to either table reloads it.
     */
    private static class TimeOrderedCursor extends CursorWrapper {
        /**
         * Maps each shown position to a row of the MergeCursor, where texts come first (0 to
         * textCount - 1) and images follow.
         */
        private final int[] mOrder;

        TimeOrderedCursor(Cursor texts, Cursor images) {
            super(new MergeCursor(new Cursor[] { texts, images }));
            int textCount = texts.getCount();
            mOrder = new int[textCount + images.getCount()];
            int t = 0;
            int i = 0;
            for (int n = 0; n < mOrder.length; n++) {
                // A two-way merge. Images are taken only while some remain and the next text is
                // later or absent, and equal times favour the text. With text times A and C and
                // image time B, where A < B < C, mOrder is {0, 2, 1}.
                boolean takeText = i >= images.getCount() || t < textCount
                        && time(texts, t).compareTo(time(images, i)) <= 0;
                mOrder[n] = takeText ? t++ : textCount + i++;
            }
        }

        private static String time(Cursor cursor, int position) {
            cursor.moveToPosition(position);
            String time = cursor.getString(7);
            // A missing timestamp becomes "", which sorts before any other time.
            return time == null ? "" : time;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Positions outside the list go to the MergeCursor unchanged, which then reports the
            // move as failed.
            return position >= 0 && position < mOrder.length ? super.moveToPosition(mOrder[position])
                    : super.moveToPosition(position);
        }
    }
}
