/*
 * Checks that the core service runs, then sets up the list and starts a CursorLoader on the
 * validation messages table, sorted newest first; the adapter receives each cursor the loader
 * delivers and drops it on reset. markRead runs right after, clearing the unread flag on the
 * messages, on their session row and in UnreadHelper. Each row shows the sender's name, or the
 * local part of their address, the body, a state text from applyStatus and the direction, and the
 * raw timestamp.
 */
package com.renlelia.qixin.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.FriendApply;
import com.renlelia.qixin.utils.ActivityUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The validation messages (friend requests, table validateMessages) behind the session
 * "verfication_message", newest first: who, what they wrote, when, and how the request stands
 * (validateState 0 applying, 1 accepted, 2 refused, as FriendApply's statuses). Opening the
 * screen marks them and their session read.
 */
public class ValidateMessageActivity extends JeActivity {
    private static final String TAG = ValidateMessageActivity.class.getSimpleName();

    /** The session row that stands for all validation messages. */
    public static final String SESSION_PARTICIPANT = "verfication_message";

    /**
     * Identifies this screen's loader; initLoader with the same id reuses an existing loader, so a
     * recreated activity gets the cursor already loaded.
     */
    private static final int VALIDATE_LOADER_ID = 43702;

    /**
     * bindView reads columns by position, so this order is a contract: 1 participant, 2 name, 3
     * direction, 4 body, 5 validateState, 6 timestamp.
     */
    private static final String[] PROJECTION = {
            "_id", "participant", "name", "direction", "body", "validateState", "timestamp"
    };

    private ListView mListView;
    private TextView mEmptyView;
    private ValidateAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The messages are in the user's database, open only while the service is logged in.
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            return;
        }
        setContentView(R.layout.activity_validate_message);
        initActionBar();
        initViews();
        markRead();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.validate_title);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        mListView = getViewById(R.id.validate_message_list);
        mEmptyView = getViewById(R.id.validate_message_empty);
        // The empty view also shows before the first load, while the adapter still has no cursor.
        mListView.setEmptyView(mEmptyView);
        // Starts without a cursor; onLoadFinished supplies it.
        mAdapter = new ValidateAdapter(this);
        mListView.setAdapter(mAdapter);
        // Loading runs off the main thread; the list fills when onLoadFinished arrives.
        getSupportLoaderManager().initLoader(VALIDATE_LOADER_ID, null, mLoaderCallbacks);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_back) {
            // The back view in the custom action bar closes the screen.
            ActivityUtils.finishActivity(this);
        }
    }

    /** Validation messages, their unread mark and their session's unread count. */
    private void markRead() {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // The where clause leaves rows already at 0 out of the update.
        getContentResolver().update(UserDataMeta.ValidateMessagesTable.CONTENT_URI, values, "unread!=?",
                new String[] { "0" });
        // Only the session row whose participant is SESSION_PARTICIPANT is reset.
        getContentResolver().update(UserDataMeta.SessionsTable.CONTENT_URI, values, "participant=?",
                new String[] { SESSION_PARTICIPANT });
        // UnreadHelper's count for the same session is set to 0 as well.
        UnreadHelper.getHelperInstance(this).updateUnRead(SESSION_PARTICIPANT, 0);
    }

    /** FriendApply's status for a validateState. */
    static String applyStatus(int validateState) {
        // Any value other than 1 or 2, including 0 and unknown states, counts as applying.
        switch (validateState) {
            case 1:
                return FriendApply.STATUS_ACCEPT;
            case 2:
                return FriendApply.STATUS_REFUSE;
            default:
                return FriendApply.STATUS_APPLYING;
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection, so every validation message is listed; equal timestamps fall back to
            // the higher _id first.
            return new CursorLoader(ValidateMessageActivity.this, UserDataMeta.ValidateMessagesTable.CONTENT_URI,
                    PROJECTION, null, null, "timestamp DESC, _id DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor, unlike changeCursor, leaves closing the old cursor to the loader, which
            // owns it.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader releases its cursor.
            mAdapter.swapCursor(null);
        }
    };

    private static class ValidateAdapter extends CursorAdapter {

        ValidateAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent without attaching, so the row keeps its layout
            // parameters.
            View view = LayoutInflater.from(context).inflate(R.layout.validate_message_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.validate_item_name);
            holder.body = (TextView) view.findViewById(R.id.validate_item_body);
            holder.state = (TextView) view.findViewById(R.id.validate_item_state);
            holder.time = (TextView) view.findViewById(R.id.validate_item_time);
            // The holder saves the four lookups on every later bind of a recycled row.
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            String name = cursor.getString(2);
            if (TextUtils.isEmpty(name)) {
                String participant = cursor.getString(1);
                // With no stored name the participant's local part is shown, so "alice@host/res"
                // shows "alice"; a null participant shows an empty text.
                name = participant == null ? "" : StringUtils.parseName(participant);
            }
            holder.name.setText(name);
            holder.body.setText(cursor.getString(4));
            String status = applyStatus(cursor.getInt(5));
            int stateText;
            if (FriendApply.STATUS_ACCEPT.equals(status)) {
                stateText = R.string.validate_accepted;
            } else if (FriendApply.STATUS_REFUSE.equals(status)) {
                stateText = R.string.validate_refused;
            } else {
                // direction 1: the user's own request, waiting for the other side.
                stateText = cursor.getInt(3) == 1 ? R.string.validate_waiting : R.string.validate_applying;
            }
            holder.state.setText(stateText);
            // The timestamp column is shown as stored, without formatting.
            holder.time.setText(cursor.getString(6));
        }

        private static class ViewHolder {
            TextView name;
            TextView body;
            TextView state;
            TextView time;
        }
    }
}
