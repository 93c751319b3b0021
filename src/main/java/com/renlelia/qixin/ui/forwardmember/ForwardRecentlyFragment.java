/*
 * Shows the user's recent conversations as forward targets and hands the chosen one to the host
 * screen. initViews, run from onActivityCreated, binds a ForwardAdapter to the list and starts a
 * loader over the sessions table, newest first, with subqueries against vcards, contacts, friends
 * and chatRooms. The loader callbacks swap each result cursor into the adapter. A row click works
 * out a display name and calls the host's buildForwardConfirmDialog. The host must be a
 * ForwardMemberActivity, because both the click handler and the loader cast mContext to it.
 */
package com.renlelia.qixin.ui.forwardmember;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.adapter.ForwardAdapter;

public class ForwardRecentlyFragment extends JeFragment {

    private static final int SESSION_LOADER_ID = 43652;

    /**
     * Columns 11 to 13 hold the participant's jid only when it has a row in contacts, friends or
     * chatRooms, and NULL otherwise, so the selection can test membership by comparing them with
     * an empty string.
     */
    private static final String[] PROJECTION = {
            "_id",// 0
            "participant_name", // 1
            "lastmessage", //2
            "participant", //3
            "timestamp", //4
            "unread", //5
            "lastmessage_owner", //6
            "send_state",    //7
            "mimetype", //8

            "(select vcards.avatar_url from vcards where vcards.jid=sessions.participant) as avatar_url", // 9

            "(select vcards.nickname from vcards where vcards.jid=sessions.participant) as name", //10

            "(select contacts.jid from contacts where contacts.jid=sessions.participant) as existContact", //11

            "(select friends.jid from friends where friends.jid=sessions.participant) as existFriend", //12

            "(select chatRooms.jid from chatRooms where chatRooms.jid=sessions.participant) as existroom", //13

            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=sessions.participant UNION ALL SELECT chatRooms.avatar_url FROM chatRooms WHERE chatRooms.jid=sessions.participant  UNION ALL SELECT tenements.icon FROM tenements WHERE tenements.tid=sessions.participant  UNION ALL SELECT publicAccounts.icon_small_url FROM publicAccounts WHERE publicAccounts.jid=sessions.participant) as "  //14
                    + "avatar_url"
    };
    private ListView mSessionView;

    private ForwardAdapter mForwardAdapter;

    private Context mContext;

    /**
     * The context kept here is replaced by getActivity() in onActivityCreated.
     */
    public static ForwardRecentlyFragment newInstance(Context context) {
        ForwardRecentlyFragment mForwardRecentlyFragment = new ForwardRecentlyFragment();
        mForwardRecentlyFragment.mContext = context;
        return mForwardRecentlyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_recently,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before initViews because initLoader there builds the loader at once, and
        // onCreateLoader casts mContext to read the ignore jid.
        mContext = getActivity();
        initViews();
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void initViews() {
        mForwardAdapter = new ForwardAdapter(getActivity());

        mSessionView = (ListView) getViewById(getView(), R.id.fragment_recently);
        mSessionView.setOnItemClickListener(mSessionItemClickListener);
        mSessionView.setAdapter(mForwardAdapter);

        getLoaderManager().initLoader(SESSION_LOADER_ID, null, mSessionLoaderCallback);
    }

    private AdapterView.OnItemClickListener mSessionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            // A null or closed cursor leaves nothing to read, so the click does nothing.
            if (cursor == null || cursor.isClosed()) return;
            String participantJid = cursor.getString(cursor
                    .getColumnIndex("participant"));
            // The name is the first non-empty of: the vcard nickname (the "name" column), the
            // session's stored participant_name, then the unknown_name string.
            String participantName = cursor.getString(cursor
                    .getColumnIndex("name"));
            if (TextUtils.isEmpty(participantName)) {
                participantName = cursor.getString(cursor
                        .getColumnIndex("participant_name"));
            }
            if (TextUtils.isEmpty(participantName)) {
                //该会话在通讯录等没有该用户的信息
                participantName = parent.getContext().getResources()
                        .getString(R.string.unknown_name);
            }
            ((ForwardMemberActivity) mContext).buildForwardConfirmDialog(participantJid, participantName);
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mSessionLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the cursor keeps the adapter from reading one that the loader is releasing.
            mForwardAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mForwardAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The limit parameter asks the provider for at most 100 rows from offset 0.
            Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0,100")
                    .build();

            // AND binds tighter than OR, so this reads as (not a jepublic account, not either
            // system jid, and a contact or friend) OR a chat room OR a customer-service jid. For
            // example, a chat-room session passes even when the first group fails. NULL != ''
            // gives NULL, so a participant found in no table fails every membership test. The
            // eight arguments fill the placeholders in order, and the three empty strings feed the
            // exist tests.
            String selection = "participant not like ? and participant!=? and participant!=? and (existContact !=? or existFriend !=?)  or existroom != ? or participant like ?";

            // The conversation being forwarded from (ignore_jid) is not offered.
            return new CursorLoader(
                    getActivity(),
                    uri,
                    PROJECTION,
                    "(" + selection + ") and participant!=?",
                    new String[]{"%jepublic%", "system_message", "verfication_message","", "","","%customerservice@jepublic%",
                            ((ForwardMemberActivity) mContext).getIgnoreJid()},
                    "timestamp DESC"
            );
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the loader destroyed, a recreated view's initLoader builds a new loader and query
        // instead of reusing this one.
        getLoaderManager().destroyLoader(SESSION_LOADER_ID);
    }
}
