/*
 * Shows a public account's card: its name in a custom action bar, its description, its avatar and
 * an entry that starts a chat. onCreate goes to WelcomeActivity when the core service is not
 * running; otherwise it reads the "jid" extra, builds the copy and zoom menu items and binds to
 * the service. Only after the connection arrives and the service reports it has started is the
 * PublicAccount looked up by jid. After that lookup the action bar, views and listeners are built,
 * so those methods rely on mPublicAccount being set. Long-pressing the description offers copy or
 * enlarged display, and onDestroy undoes the binding.
 */
package com.renlelia.qixin.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AXinVcardActivity extends JeActivity implements View.OnClickListener {
    /**
     * Action ids given to the ActionItems and matched again in onItemClick, so the two values must
     * stay distinct.
     */
    private static final int ID_COPY = 0;
    private static final int ID_ZOOM = 1;

    private String TAG = AXinVcardActivity.class.getSimpleName();
    /**
     * Explicit intent naming the core service component by package and class, built once and
     * shared by all instances.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi",
                "com.renlelia.qixin.CoreService"));
    }

    private ICoreService mCoreService;
    private View headView;

    private String mJid;
    private PublicAccount mPublicAccount;

    private CircleImageView mAvatarView;
    private TextView mSignatureText;

    private ActionItem mCopyItem;
    private ActionItem mZoomItem;

    private LinearLayout mSendMsgLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this branch no layout is set and nothing is bound, so mBinded stays false and
        // onDestroy skips unbinding.
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
        } else {
            // May be null if the extra is absent; it is later used for the account lookup, the
            // default avatar and the chat.
            mJid = getIntent().getStringExtra("jid");

            setContentView(R.layout.activity_axin_vcard);

            mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy), getResources().getDrawable(R.drawable.list_not_select));
            mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview), getResources().getDrawable(R.drawable.list_not_select));

            // The rest of setup is deferred to the connection callback.
            initOnService();
        }
    }

    @Override
    protected void initActionBar() {
        final ActionBar ab = getSupportActionBar();
        headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        ab.setCustomView(headView);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(headView);

        headView.findViewById(R.id.tab_back).setOnClickListener(this);
  }

    /**
     * True only when bindService succeeded; it guards unbindService, which throws
     * IllegalArgumentException for a connection that is not bound.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If isStarted throws a RemoteException, the trace is printed and setup continues
                // as if the service had started.
                if (!mCoreService.isStarted()) {
                    ActivityUtils.skip2Activity(AXinVcardActivity.this, WelcomeActivity.class);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Must run before the three init calls below, because initViews and onClick read the
            // name, description and icon URL from this object.
            mPublicAccount = PublicAccountHelper.getHelperInstance(AXinVcardActivity.this).getPublicAccount(mJid);

            initActionBar();
            initViews();
            setListeners();
        }

        /**
         * Nothing is reset here, so mCoreService keeps its last reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    @Override
    protected void initViews() {
        // The title view is found through the custom view that initActionBar installed just before
        // initViews.
        TextView titleText = (TextView) getSupportActionBar().getCustomView()
                .findViewById(R.id.titleText);
        titleText.setText(mPublicAccount.getName());

        mAvatarView = (CircleImageView) getViewById(R.id.avatarView);
        mSignatureText = (TextView) getViewById(R.id.signature_text);
        mSignatureText.setText(mPublicAccount.getDescription());
        mSignatureText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu is only offered when there is text, and returning false leaves the long
                // click unconsumed.
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> actionItems = new ArrayList<ActionItem>();
                    actionItems.add(mCopyItem);
                    actionItems.add(mZoomItem);
                    showQuickAction(v, actionItems);
                }
                return false;
            }
        });

        // Builds a placeholder from the jid with an empty second argument and passes it with the
        // icon URL to the loader.
        Drawable def = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mJid, "");
        GlideImageLoader.loadAvaterImage(this, mAvatarView, def, mPublicAccount.getIconUrl());

        mSendMsgLayout = (LinearLayout) getViewById(R.id.send_msg_layout);
    }

    @Override
    protected void setListeners() {
        mSendMsgLayout.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
        // Without BIND_AUTO_CREATE this binding does not create the service, which is why onCreate
        // first checks that it is running.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    private void showQuickAction(final View view, List<ActionItem> actionItems) {
        final QuickAction quickAction = new QuickAction(this, 0);
        quickAction.setAnimStyle(4);

        for (ActionItem actionItem : actionItems) {
            quickAction.addActionItem(actionItem);
        }
        // 快速操作选择事件监听
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Reads the text of the parent view that setParentView stored, which is the
                // long-pressed view.
                String phoneNumStr = ((TextView) source.getParentView()).getText().toString();

                switch (actionId) {
                case ID_COPY:
                    try {
                        // A null clipboard makes setPrimaryClip throw; the catch below prints it,
                        // and the toast is then not shown.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, phoneNumStr);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(AXinVcardActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case ID_ZOOM:
                    Intent intent = new Intent(AXinVcardActivity.this, ShowTextActivity.class);
                    // Passes the view's CharSequence under the "show_text" key for
                    // ShowTextActivity.
                    intent.putExtra("show_text", ((TextView) view).getText());
                    ActivityUtils.showActivity(AXinVcardActivity.this, intent);
                    overridePendingTransition(R.anim.zoom_enter, 0);
                    break;
                }
            }
        });
        // Must be set before an item can be clicked, because onItemClick reads its text from this
        // parent view.
        quickAction.setParentView(view);
        quickAction.show(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            ActivityUtils.finishActivity(this);
            break;
        case R.id.send_msg_layout:
            // The listener for this view is only attached in setListeners, after mPublicAccount
            // has been looked up.
            Utils.startChat(this, ChatActivity.class, mJid, mPublicAccount.getName(), 4);
            break;
        }
    }
}
