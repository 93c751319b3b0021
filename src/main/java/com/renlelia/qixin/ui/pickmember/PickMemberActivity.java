/*
 * Lets the user tick colleagues from the local vcards table and finishes the pick in one of three
 * ways chosen by the intent extras. onCreate reads the extras and binds the core service. Once the
 * service is connected, initOnService loads the pick list, the locked members and the contacts,
 * and then initViews and setListeners build the list. Ticks are held in the mPicked set that the
 * adapter draws and in the service's PickList, and togglePick keeps the two in step. onPickDone
 * reads the PickList plus the locked jids, then edits the conference member list, creates a group
 * in an AsyncTask, or returns the cards as the activity result.
 */
package com.renlelia.qixin.ui.pickmember;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.PickList;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks colleagues (the local vcards) into the contact manager's pick list, which the caller has
 * seeded with the contacts already chosen, then, as the extras say:
 * <ul>
 * <li>"pick_member_type" 301 (with "admin_name", the creator's name): creates a chat group of
 * the picked contacts;</li>
 * <li>"pick_member_type" 305 (with "pick_tenement_id", the company to pick from, and "limit",
 * the most that may be picked): returns the picked contacts' cards as "contacts";</li>
 * <li>"from" 1: adds the picked contacts to the conference manager's member list and opens the
 * conference confirmation (ConfOperationActivity, confirm view);</li>
 * <li>"from" 2 (ConfOperationActivity.CONF_VIEW_STATUS_JOIN, with "isInConference"): adds the
 * newly picked contacts to the member list and hands back to the waiting ConfOperationActivity
 * (onNewIntent with "pick_from_where" 2), which calls them or shows them.</li>
 * </ul>
 * For a conference the members already in it (and for a group the creator) stay picked.
 */
public class PickMemberActivity extends JeActivity {
    private static final String TAG = PickMemberActivity.class.getSimpleName();
    /**
     * Explicit intent naming the core service component; it is bound in onCreate.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Value of pick_member_type that creates a group; other types return cards, unless the pick is
     * for a conference.
     */
    public static final int PICK_TYPE_CREATE_GROUP = 301;
    public static final int FROM_NEW_CONFERENCE = 1;

    private int mPickType;
    private int mFrom;
    private boolean mIsInConference;
    private String mAdminName;
    private String mTenementId;
    /**
     * Highest number of ticked contacts allowed; it stays at Integer.MAX_VALUE, in effect no
     * limit, when the "limit" extra is missing or not a number.
     */
    private int mLimit = Integer.MAX_VALUE;

    private ICoreService mCoreService;
    private PickList mPickList;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a binding that exists; the
     * early return in onCreate leaves it false.
     */
    private boolean mBinded = false;

    /** jid and nickname of each colleague shown. */
    private final List<String[]> mContacts = new ArrayList<String[]>();
    /**
     * Jids shown ticked: those in the pick list plus, for a conference, the locked members. Its
     * size is the count on the done button and is checked against mLimit.
     */
    private final Set<String> mPicked = new HashSet<String>();
    /**
     * Jids that togglePick ignores: the current conference members, or the logged-in user for a
     * new group. The user's own jid is not put in mPicked, so it is not counted, but getPickedJids
     * still adds it.
     */
    private final Set<String> mLocked = new HashSet<String>();

    private ListView mListView;
    private TextView mDoneText;
    private ContactAdapter mAdapter;

    private final ServiceConnection mServConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A service that is bound but not started sends the user to the welcome screen,
                // and the views are then never set up.
                if (mCoreService == null || !mCoreService.isStarted()) {
                    ActivityUtils.skip2Activity(PickMemberActivity.this, WelcomeActivity.class);
                    return;
                }
            } catch (RemoteException e) {
                // A failing check is only printed, and setup goes on.
                e.printStackTrace();
            }
            // The order matters: initViews needs mContacts and mPicked from initOnService, and
            // setListeners needs the list view that initViews finds.
            initOnService();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onPickDone returns early while this is null.
            mCoreService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before bindService leaves mBinded false, so onDestroy does not unbind.
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            return;
        }
        setContentView(R.layout.activity_pick_member);
        Intent intent = getIntent();
        mPickType = intent.getIntExtra("pick_member_type", -1);
        mFrom = intent.getIntExtra("from", -1);
        mIsInConference = intent.getBooleanExtra("isInConference", false);
        mAdminName = intent.getStringExtra("admin_name");
        mTenementId = intent.getStringExtra("pick_tenement_id");
        // The limit arrives as a string and is trimmed before parsing, so " 5 " gives 5, while
        // "abc" is logged and leaves no limit.
        String limit = intent.getStringExtra("limit");
        if (!TextUtils.isEmpty(limit)) {
            try {
                mLimit = Integer.parseInt(limit.trim());
            } catch (NumberFormatException e) {
                JeLog.w(TAG, "limit is not a number: " + limit);
            }
        }
        initActionBar();
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    private boolean isForConference() {
        // Both conference entries take precedence over pick_member_type, in the title and in
        // onPickDone.
        return mFrom == FROM_NEW_CONFERENCE || mFrom == ConfOperationActivity.CONF_VIEW_STATUS_JOIN;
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
        int title;
        if (isForConference()) {
            title = R.string.pick_title_conf;
        } else if (mPickType == PICK_TYPE_CREATE_GROUP) {
            title = R.string.pick_title_group;
        } else {
            title = R.string.pick_title_contacts;
        }
        ((TextView) headView.findViewById(R.id.titleText)).setText(title);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    /** Reads the pick list the caller seeded and the members that must stay picked. */
    @Override
    protected void initOnService() {
        try {
            // If this call throws, mPickList stays null and onPickDone does nothing.
            mPickList = mCoreService.getContactManager().getPickList();
            for (PickContact contact : mPickList.getPickedContacts()) {
                mPicked.add(contact.getJid());
            }
            if (isForConference()) {
                for (ConfMemberInfo info : mCoreService.getConferenceManager().getMembersList()) {
                    // Placeholder entries of the member list (a null jid or the add and delete
                    // buttons) are neither locked nor ticked.
                    if (!isPlaceholder(info.getJid())) {
                        mLocked.add(info.getJid());
                        mPicked.add(info.getJid());
                    }
                }
            } else if (mPickType == PICK_TYPE_CREATE_GROUP) {
                // Locks the creator into the group without ticking them.
                mLocked.add(mCoreService.getXmppConnection().getBareXmppUser());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even when the service calls failed, so the list can still be shown.
        loadContacts();
    }

    private static boolean isPlaceholder(String jid) {
        return jid == null || "add_btn".equals(jid) || "del_btn".equals(jid);
    }

    /** The colleagues with a card, by pinyin; for 305 with a company, that company's only. */
    private void loadContacts() {
        // Leaves out rows whose jid is null or empty; the results are sorted by pinyin.
        String selection = "jid IS NOT NULL AND jid != ?";
        List<String> args = new ArrayList<String>();
        args.add("");
        // The company filter applies whenever pick_tenement_id is given; it matches jids through
        // the tid column of the positions table.
        if (!TextUtils.isEmpty(mTenementId)) {
            selection += " AND jid IN (SELECT positions.jid FROM positions WHERE positions.tid = ?)";
            args.add(mTenementId);
        }
        Cursor cursor = getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI,
                new String[] { "jid", "nickname", "avatar_url" }, selection,
                args.toArray(new String[args.size()]), "pinyin ASC");
        // A null cursor leaves mContacts empty, which initViews shows as the empty view.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Each entry holds the jid, the nickname and the avatar url, in that order; the
            // adapter uses all three.
            mContacts.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) });
        }
        cursor.close();
    }

    @Override
    protected void initViews() {
        mListView = getViewById(R.id.pick_member_list);
        mDoneText = getViewById(R.id.pick_member_done);
        mAdapter = new ContactAdapter();
        mListView.setAdapter(mAdapter);
        getViewById(R.id.pick_member_empty).setVisibility(mContacts.isEmpty() ? View.VISIBLE : View.GONE);
        // The first count already includes the locked conference members, since they are ticked.
        refreshDone();
    }

    @Override
    protected void setListeners() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mContacts directly, because the adapter shows it in the
                // same order.
                togglePick(mContacts.get(position)[0]);
            }
        });
        mDoneText.setOnClickListener(this);
    }

    private void togglePick(String jid) {
        // Locked jids do nothing here, which matches their disabled check boxes.
        if (mLocked.contains(jid)) {
            return;
        }
        if (mPicked.contains(jid)) {
            mPicked.remove(jid);
            // The pick list has no removal: it is rebuilt without this contact.
            List<PickContact> kept = mPickList.getPickedContacts();
            mPickList.clearPickList();
            // The contacts read before the clear are added back as they were, so what each one
            // carried, such as a chosen phone number, is kept.
            for (PickContact contact : kept) {
                if (!contact.getJid().equals(jid)) {
                    mPickList.addPickedContact(contact);
                }
            }
        } else {
            // The limit counts everything ticked, locked members included: with limit 3 and one
            // current member, two more can be ticked. Unticking never reaches this check.
            if (mPicked.size() >= mLimit) {
                Toast.makeText(this, getString(R.string.pick_limit, mLimit), android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            mPicked.add(jid);
            mPickList.addPickedContact(new PickContact(jid, false));
        }
        // Redraws the ticks and the count after either change.
        mAdapter.notifyDataSetChanged();
        refreshDone();
    }

    private void refreshDone() {
        mDoneText.setText(getString(R.string.pick_done, mPicked.size()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.pick_member_done:
                onPickDone();
                break;
            default:
                break;
        }
    }

    /** The picked jids: the pick list's, and the conference members that stay picked. */
    private List<String> getPickedJids() {
        // Pick list order comes first, then the locked jids not already in it, so a jid that is
        // both picked and locked appears once.
        List<String> jids = new ArrayList<String>();
        for (PickContact contact : mPickList.getPickedContacts()) {
            jids.add(contact.getJid());
        }
        for (String jid : mLocked) {
            if (!jids.contains(jid)) {
                jids.add(jid);
            }
        }
        return jids;
    }

    private void onPickDone() {
        // Guards against a click before the service connected, or when initOnService could not
        // read the pick list.
        if (mCoreService == null || mPickList == null) {
            return;
        }
        if (isForConference()) {
            addConferenceMembers();
            Intent intent = new Intent(this, ConfOperationActivity.class);
            // A new conference opens the confirmation view in a new ConfOperationActivity.
            if (mFrom == FROM_NEW_CONFERENCE) {
                intent.putExtra(ConfOperationActivity.FLAG_VIEW_MODE, ConfOperationActivity.CONF_VIEW_STATUS_CONFIRM);
            } else {
                intent.putExtra(ConfOperationActivity.PICK_FROM_WHERE, ConfOperationActivity.CONF_VIEW_STATUS_JOIN);
                // CLEAR_TOP with SINGLE_TOP brings back the ConfOperationActivity already in the
                // task and delivers this intent to its onNewIntent, instead of starting a second
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(intent);
            // Closed so that back from the conference screen does not return to the picker.
            finish();
        } else if (mPickType == PICK_TYPE_CREATE_GROUP) {
            // Runs off the main thread; this screen stays open until the task reports the result.
            new CreateGroupTask().execute();
        } else {
            ArrayList<Vcard> vcards = new ArrayList<Vcard>();
            // Jids without a local card are dropped, so the result can hold fewer cards than the
            // count shown.
            for (String jid : getPickedJids()) {
                Vcard vcard = VcardHelper.getHelperInstance(this).getVcardById(jid);
                if (vcard != null) {
                    vcards.add(vcard);
                }
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("contacts", vcards);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Appends each newly picked contact to the conference's member list, called on the number
     * picked with it, else the mobile, else the in-app number. A contact without a card is left
     * out.
     */
    private void addConferenceMembers() {
        try {
            IConferenceManager conferenceManager = mCoreService.getConferenceManager();
            List<ConfMemberInfo> members = conferenceManager.getMembersList();
            Set<String> present = new HashSet<String>();
            // Jids already in the conference are skipped, so a member is never added twice.
            for (ConfMemberInfo info : members) {
                present.add(info.getJid());
            }
            // Only the pick list is read; the locked members are already in the member list.
            for (PickContact contact : mPickList.getPickedContacts()) {
                if (present.contains(contact.getJid())) {
                    continue;
                }
                Vcard vcard = VcardHelper.getHelperInstance(this).getVcardById(contact.getJid());
                if (vcard == null) {
                    JeLog.w(TAG, "no card for " + contact.getJid());
                    continue;
                }
                PhoneNum phone = contact.getPhoneNum();
                // The number is chosen in this order: the one picked with the contact if it is not
                // empty, then the work cell, then the SIP account if the work cell is empty and
                // the card has one. For example, no picked number and an empty work cell with a
                // SIP account present gives the SIP account.
                if (phone == null || TextUtils.isEmpty(phone.getPhoneNum())) {
                    phone = vcard.getWorkCell();
                    if (TextUtils.isEmpty(phone.getPhoneNum()) && vcard.getSipAccount() != null) {
                        phone = vcard.getSipAccount();
                    }
                }
                // Appends to the list object that getMembersList returned.
                members.add(new ConfMemberInfo(vcard, phone));
            }
        } catch (RemoteException e) {
            // A service failure stops the loop; members appended before it stay in the list.
            e.printStackTrace();
        }
    }

    /** Creates the group on the server; its name is the members' names. */
    private class CreateGroupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured on the main thread when onPickDone creates the task.
         */
        private final List<String> mJids = getPickedJids();

        @Override
        protected Boolean doInBackground(Void... params) {
            VcardHelper vcardHelper = VcardHelper.getHelperInstance(PickMemberActivity.this);
            String separator = getString(R.string.group_name_separator);
            // The name starts with the creator's name; each other jid adds the separator and then
            // its nickname, or the jid when it has none. With creator X, a colleague with nickname
            // Y and one without a nickname whose jid is j, the name is X, separator, Y, separator,
            // j.
            StringBuilder name = new StringBuilder(TextUtils.isEmpty(mAdminName) ? "" : mAdminName);
            try {
                String self = mCoreService.getXmppConnection().getBareXmppUser();
                for (String jid : mJids) {
                    // The user's own jid adds no name part but stays in mJids, which is passed to
                    // createChatRoom.
                    if (jid.equals(self)) {
                        continue;
                    }
                    String nickname = vcardHelper.getNickNameByJid(jid);
                    if (name.length() > 0) {
                        name.append(separator);
                    }
                    name.append(TextUtils.isEmpty(nickname) ? jid : nickname);
                }
                IChatRoomManager chatRoomManager = mCoreService.getChatRoomManager();
                // A missing chat room manager counts as a failure.
                return chatRoomManager != null && chatRoomManager.createChatRoom(name.toString(), mJids);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean created) {
            // On success the pick list is cleared so the next pick starts empty; on failure the
            // ticks stay so the user can try again.
            if (created) {
                mPickList.clearPickList();
                Toast.makeText(PickMemberActivity.this, R.string.group_created, android.widget.Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(PickMemberActivity.this, R.string.group_create_failed, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PickMemberActivity.this).inflate(R.layout.pick_member_item, parent, false);
            }
            String[] contact = mContacts.get(position);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.pick_item_check);
            // Item views are reused, so the tick, enabled state, name and avatar are set again on
            // every call.
            check.setChecked(mPicked.contains(contact[0]));
            // Locked members show a disabled box.
            check.setEnabled(!mLocked.contains(contact[0]));
            ((TextView) convertView.findViewById(R.id.pick_item_name))
                    .setText(TextUtils.isEmpty(contact[1]) ? contact[0] : contact[1]);
            GlideImageLoader.loadCircleImage(PickMemberActivity.this, (ImageView) convertView.findViewById(R.id.pick_item_avatar),
                    getResources().getDrawable(R.drawable.default_image), contact[2]);
            return convertView;
        }
    }
}
