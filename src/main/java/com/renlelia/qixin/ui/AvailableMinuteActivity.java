/*
 * Shows the remaining call minutes for local, national and international calls. onCreate fills the
 * labels with placeholder text and binds to the core service. When the connection arrives, the
 * conference manager is fetched and initOnService starts a worker thread. The worker calls
 * checkAvailMinute and posts the result to availMinHandler, which updates the labels on the main
 * thread. onDestroy releases the binding.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;

public class AvailableMinuteActivity extends JeActivity {
    private static final String TAG = AvailableMinuteActivity.class.getSimpleName();

    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        // Explicit intent naming the core service component, built once in this static block and
        // shared.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    private ICoreService mCoreService;
    private IConferenceManager mConferenceManager;

    private TextView mLocalCallMin;
    private TextView mNationalCallMin;
    private TextView mInternationalCallMin;

    /**
     * Set from the bindService result so that onDestroy only unbinds a connection that was
     * actually bound.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_layout);

        initActionBar();
        initViews();

        // Without BIND_AUTO_CREATE, the connection arrives only if the service already exists;
        // otherwise the placeholders stay.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initViews() {

        mLocalCallMin = (TextView) findViewById(R.id.local_call);
        mNationalCallMin = (TextView) findViewById(R.id.national_call);

        mInternationalCallMin = (TextView) findViewById(R.id.international_call);

        // The local and national labels start as error text and the international label as "0"
        // plus the minute unit; these remain if the fetch fails or returns null.
        mLocalCallMin.setText(getResources().getString(R.string.acquire_error));
        mNationalCallMin.setText(getResources().getString(R.string.acquire_error));
        mInternationalCallMin.setText("0" + getResources().getString(R.string.minute));
    }

    @Override
    protected void initActionBar() {
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        TextView title = (TextView) headView.findViewById(R.id.titleText);
        title.setText(R.string.available_minute);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        // INVISIBLE hides the button but keeps its space, so the title stays where it would be
        // with the button shown.
        headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            this.finish();
            break;
        }
    }

    @Override
    protected void initOnService() {
        // Each call starts a new thread; it is called from onServiceConnected, so every connection
        // callback triggers another fetch.
        GetAvailMinThread getAvailMinThread = new GetAvailMinThread();
        getAvailMinThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
    }

    private final class MyServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // The worker thread started below uses mConferenceManager. A RemoteException here
                // is logged and the thread is not started.
                mConferenceManager = mCoreService.getConferenceManager();
            } catch (RemoteException e) {
                e.printStackTrace();
                return;
            }
            // Reached only when getConferenceManager did not throw.
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private class GetAvailMinThread extends Thread {
        public void run() {
            try {
                // Blocking binder call made off the main thread; a null result is still posted and
                // is handled by the null check in the handler.
                CallTimeLimit callTimeLimit = mConferenceManager.checkAvailMinute();
                Message msg = availMinHandler.obtainMessage();
                // Tag value 1 is the only case the handler acts on; a message with any other arg1
                // is ignored.
                msg.arg1 = 1;
                msg.obj = callTimeLimit;
                availMinHandler.sendMessage(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so setText in handleMessage runs on the UI thread.
     */
    private Handler availMinHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 1:
                CallTimeLimit callTimeLimit = (CallTimeLimit) msg.obj;
                // A null result leaves all three placeholders as they were.
                if (callTimeLimit != null) {
                    Log.i(TAG, callTimeLimit.toString());
                    if (callTimeLimit.isLocalCallEnable()) {
                        // For example, 120 local minutes shows "120" followed by the minute
                        // string.
                        mLocalCallMin.setText(callTimeLimit.getLocalCallMin() + getResources().getString(R.string.minute));
                    } else {
                        mLocalCallMin.setText(getResources().getString(R.string.acquire_error));
                    }
                    if (callTimeLimit.isNationalCallEnable()) {
                        mNationalCallMin.setText(callTimeLimit.getNationalCallMin() + getResources().getString(R.string.minute));
                    } else {
                        mNationalCallMin.setText(getResources().getString(R.string.acquire_error));
                    }
                    // A disabled international call replaces the "0" placeholder with the error
                    // text.
                    if (callTimeLimit.isInternationalCallEnable()) {
                        mInternationalCallMin.setText(callTimeLimit.getInternationalCallMin() + getResources().getString(R.string.minute));
                    } else {
                        mInternationalCallMin.setText(getResources().getString(R.string.acquire_error));
                    }
                }
                break;
            }
        }
    };
}
