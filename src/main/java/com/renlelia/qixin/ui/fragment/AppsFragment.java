/*
 * Lists, per tenement, the apps and public-account entries the user can open, and tells the host
 * whether any app is new or has a notification. onFirstUserVisible fetches managers from the core
 * service and registers listeners. initViews then checks for content, builds an AppListAdapter and
 * starts a loader whose raw SQL yields one group row per qualifying tenement. Service callbacks
 * post messages to a WeakHandler: list and organisation updates rebuild the list, while state
 * changes only redraw rows. A second loader over the apps table, started by
 * setupAllAppInfosLoader, sends the new-or-notify flag to a host that implements
 * OnFragmentInteractionListener. Resume, pause and stop are passed on to PinActivity.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.github.orangegangsters.lollipin.lib.PinActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeCursorLoader;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.entity.apps.BaseApp;
import com.renlelia.qixin.model.loaders.BaseCursorLoader;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.PublicAccountActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.adapter.AppListAdapter;
import com.renlelia.qixin.ui.listener.AppUpdateListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.PushMessageListener;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.WeakHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用
 */
public class AppsFragment extends JeFragment implements WeakHandler.IHandler,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AppsFragment.class.getSimpleName();

    private ICoreService mCoreService;
    private IAppManager mAppManager;
    private IVcardManager mVcardManager;
    private INewOrgManager mNewOrgManager;
    private IPublicAccountManager mPublicAccountManager;

    private ExpandableListView mAppListView;

    private AppListAdapter mAppListAdapter;
    /**
     * The listener objects are built with the fragment so the same instances are registered in
     * initOnService and removed in onDestroyView. All of them post through mHandler, so
     * initOnService must have run before they fire.
     */
    private MyAppListUpdateListener mAppUpdateListener = new MyAppListUpdateListener();
    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();
    private MyPushMessageListener mPushMessageListener = new MyPushMessageListener();
    private WeakHandler mHandler;
    private ProgressLayout mProgressLayout;
    private String mJid = "";
    private View mEmptyView;

    private static final int MSG_APPLIST_UPDATE = 1;
    private static final int MSG_APPSTATE_UPDATE = 2;
    private static final int APP_AGENT_LOADER_ID = 47652;

    /**
     * Work arrives here through mHandler rather than on the thread that delivered the service
     * callback. MSG_APPLIST_UPDATE rebuilds the adapter and reloads through initViews.
     * MSG_APPSTATE_UPDATE only redraws existing rows, and is skipped while no adapter exists yet.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APPLIST_UPDATE:
                initViews();
                break;
            case MSG_APPSTATE_UPDATE:
                if (mAppListAdapter != null) {
                    mAppListAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyResumeLifeCycle(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyPauseLifeCycle(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        notifyStopLifeCycle(getActivity());
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
        // Becoming visible also counts as a resume for PinActivity. notifyResumeLifeCycle checks
        // getUserVisibleHint, so onResume on a hidden page is not reported.
        notifyResumeLifeCycle(getActivity());
    }

    @Override
    protected void onUserInVisible() {
        super.onUserInVisible();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_apps, null);

        mProgressLayout = (ProgressLayout)getViewById(view,R.id.progress_layout);
        // The spinner stays until onFirstUserVisible finishes setup and calls showContent.
        mProgressLayout.showProgress();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFirstUserVisible() {
        //在界面onCreate时不调用，在界面显示时才调用
        initOnService();
        initViews();
        setListeners();
        if (mProgressLayout != null)
            mProgressLayout.showContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removal uses the same manager instances that registered the listeners. A RemoteException
        // from one removal skips the removals after it and is only logged.
        try {
            if (mAppManager != null) {
                mAppManager.removeAppUpdateListener(mAppUpdateListener);
            }
            if (mNewOrgManager != null) {
                mNewOrgManager.removeNewOrgListener(mNewOrgListener);
            }
            if (mPublicAccountManager != null) {
                mPublicAccountManager.removeMessageListener(mPushMessageListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The loader lives on the activity's loader manager, so it would outlive this view unless
        // destroyed here.
        getActivity().getSupportLoaderManager().destroyLoader(APP_AGENT_LOADER_ID);
    }

    @Override
    protected void initOnService() {
        // The host must be MainActivity. A manager that comes back null simply gets no listener.
        mCoreService = ((MainActivity)getActivity()).getCoreService();
        try {
            mAppManager = mCoreService.getAppManager();
            if (mAppManager != null) {
                mAppManager.addAppUpdateListener(mAppUpdateListener);
            }
            mNewOrgManager = mCoreService.getNewOrgManager();
            if(mNewOrgManager != null) {
                mNewOrgManager.addNewOrgListener(mNewOrgListener);
            }
            mVcardManager = mCoreService.getVcardManager();
            mPublicAccountManager = mCoreService.getPublicAccountManager();
            if(mPublicAccountManager != null) {
                mPublicAccountManager.addMessageListener(mPushMessageListener);
            }

            mJid = mCoreService.getXmppConnection().getBareXmppUser();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mHandler = new WeakHandler(this);
    }

    @Override
    protected void initViews() {
        mEmptyView = getViewById(getView(), R.id.empty_view);
        mAppListView = (ExpandableListView) getViewById(getView(), R.id.app_list);
        // Each call creates a fresh adapter with no cursor, so an update discards the old adapter
        // and waits for the loader to supply groups.
        mAppListAdapter = new AppListAdapter(null, getActivity(), mCoreService);
        mAppListView.setAdapter(mAppListAdapter);
        // hasApps also switches between the list and the empty view. When there is no content, no
        // loader is started.
        if (hasApps()) {
            Loader<Cursor> appLoader = getActivity().getSupportLoaderManager()
                    .getLoader(APP_AGENT_LOADER_ID);
            // initLoader on a live loader would only redeliver its last result, so an existing
            // loader is restarted to run the query again after an update.
            if (appLoader == null || appLoader.isReset()) {
                getActivity().getSupportLoaderManager().initLoader(APP_AGENT_LOADER_ID, null,
                        this);
            }else{
                getActivity().getSupportLoaderManager()
                                    .restartLoader(APP_AGENT_LOADER_ID, null, this);
            }
        }
    }

    @Override
    protected void setListeners() {

    }

    /**
     * The empty view shows when there are no tenements, or when no public account exists and none
     * of the tenements has an app. The public-account check is not limited to these tenements:
     * tids [5] with no app for 5, but one public account anywhere, still counts as content.
     */
    private boolean hasApps() {
        boolean hasApps = false;
        List<String> tids = TenementHelper.getHelperInstance(getActivity()).getTenementIds();
        if (tids.isEmpty()) {
            mAppListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setBackgroundResource(R.drawable.app);
        } else {
            boolean ischeckPub = PublicAccountHelper.getHelperInstance(getActivity())
                    .getPublicAccountJids().isEmpty();
            boolean checkApp = AppHelper.getHelperInstance(getActivity()).getAppIdsByTids(tids)
                    .isEmpty();
            if (ischeckPub && checkApp) {
                mAppListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setBackgroundResource(R.drawable.app);
            } else {
                mAppListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                hasApps = true;
            }
        }
        return hasApps;
    }

    private class MyAppListUpdateListener extends AppUpdateListener {
        @Override
        public void onAppListUpdate() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_APPLIST_UPDATE;
            msg.sendToTarget();
        }

        @Override
        public void onAppNewStateChange(String appId) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_APPSTATE_UPDATE;
            msg.sendToTarget();
        }
    }

    private class MyNewOrgListener extends NewOrgListener{

        @Override
        public void onOrgUpdated() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_APPLIST_UPDATE;
            msg.sendToTarget();
        }
    }

    private class MyPushMessageListener extends PushMessageListener{

        @Override
        public void onPublicAccountChanged(int changeType) throws RemoteException {
            // Change types 1 and 3 both post a row refresh; any other value is ignored.
            if (changeType == 1) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_APPSTATE_UPDATE;
                msg.sendToTarget();
            } else if (changeType == 3) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_APPSTATE_UPDATE;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Selects one row per tenement that has a public account or an app. GROUP BY collapses the
     * rows multiplied by both joins. LIKE matches a tenement_id list that holds the tid, e.g.
     * tid 12 matches "5,12" but not "512". In SQLite, & binds tighter than !=, so only apps
     * whose client_type has bit 1 set count: 3 passes, 2 does not.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader() called with");
        return new JeCursorLoader(getActivity()) {
            @Override
            protected Cursor loadCursor() {
                String query = "SELECT t1._id, t1.tid, t1.name FROM tenements"
                        + " t1 LEFT JOIN publicAccounts"
                        + " t2 ON (',' || t2.tenement_id || ',')"
                        + " LIKE '%,' || t1.tid || ',%' LEFT JOIN "
                        + "apps t3 ON t1.tid = t3."
                        + "tid WHERE t2.tenement_id"
                        + " IS NOT NULL OR (t3.tid IS NOT NULL AND t3."
                        + "client_type & " + 1 + " != 0) GROUP BY t1."
                        + "tid;";

                // The query runs on the provider's readable database directly, not through a
                // content URI. The cursor is returned open for the loader to deliver.
                Cursor cursor = UserDataProvider.getHelperInstance(getActivity())
                        .getReadableDatabase()
                        .rawQuery(query, null);
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAppListAdapter.setGroupCursor(cursor);
        // Every group is expanded, so all apps show without tapping a tenement.
        for (int i = 0; i < mAppListAdapter.getGroupCount(); i++) {
            mAppListView.expandGroup(i);
        }
        // Returning true consumes the click, which keeps expanded groups from collapsing.
        mAppListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                return true;
            }
        });

        mAppListView.setGroupIndicator(null);
        // The listeners are set again on each load. Each click reads url and appId from the
        // AppViewHolder stored as the row's tag, so AppListAdapter must set that tag on child
        // views. An empty url consumes the click and does nothing.
        mAppListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                String url = ((AppListAdapter.AppViewHolder) v.getTag()).url;
                if (!TextUtils.isEmpty(url)) {
                    // For the url "broadcast", the holder's appId is passed to
                    // PublicAccountActivity as the tenementId extra.
                    if (url.equals("broadcast")) {
                        String tid = ((AppListAdapter.AppViewHolder) v.getTag()).appId;
                        Intent intent = new Intent(getActivity(), PublicAccountActivity.class);
                        intent.putExtra("tenementId", tid);
                        ActivityUtils.showActivity(getActivity(), intent);
                    } else {
                        try {
                            // If the lookup throws, the value already in the static field is used.
                            JeApplication.mIdentify = mCoreService.getXmppConnection().getSystemProperty("client.oauth.userIdentify");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        // With mIdentify "u1", a url ending in "#chat_redirect" ends in
                        // "&userIdentify=u1" instead. A url without the marker passes unchanged.
                        intent.putExtra("url", url.replace("#chat_redirect", String.format("&userIdentify=%s", JeApplication.mIdentify)));
                        intent.putExtra("showTitle", "yes");
                        intent.putExtra("with_share", false);
                        startActivity(intent);
                        String appId = ((AppListAdapter.AppViewHolder) v.getTag()).appId;
                        // Only an app still flagged new is marked read through the app manager, so
                        // repeat opens make no service call.
                        if (AppHelper.getHelperInstance(getActivity()).isNew(appId)) {
                            try {
                                mAppManager.readApps(appId);
                            } catch (RemoteException e) {
                                e.printStackTrace();

                            }
                        }

                    }
                }
                return true;
            }
        });
        mAppListAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the group cursor that the loader is about to release.
        mAppListAdapter.setGroupCursor(null);
    }

    /**
     * Implemented by the host of the all-apps loader. It receives true when at least one app is
     * new or has notify set.
     */
    public static interface OnFragmentInteractionListener {

        void onHasNewAppsOrNewNotify(boolean hasNewApps);
    }

    private static final int All_APP_INFO_LOADER_ID = R.id.all_app_info_loader_id;

    /**
     * Null until setupAllAppInfosLoader first runs. destoryAllAppInfosLoader does not reset it, so
     * a later setup call on this instance starts no loader.
     */
    private LoaderManager.LoaderCallbacks<List<BaseApp>> mAllAppInfosLoaderCallback;

    /**
     * 销毁AllAppInfosCursorLoader
     */
    public void destoryAllAppInfosLoader(AppCompatActivity activity) {
        if (activity != null) {
            // Uses the given activity's loader manager, the same one setup registers the loader
            // on. A null activity is ignored.
            activity.getSupportLoaderManager().destroyLoader(All_APP_INFO_LOADER_ID);
        }
    }

    /**
     * 创建AllAppInfosCursorLoader
     */
    public void setupAllAppInfosLoader(AppCompatActivity activity) {
        if (activity != null) {
            if (mAllAppInfosLoaderCallback == null) {
                final OnFragmentInteractionListener listener;
                try {
                    // If the activity does not implement the interface, a ClassCastException
                    // naming it is thrown before any loader starts.
                    listener = (OnFragmentInteractionListener) activity;
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString()
                            + " must implement OnFragmentInteractionListener");
                }

                mAllAppInfosLoaderCallback
                        = new LoaderManager.LoaderCallbacks<List<BaseApp>>() {

                    @Override
                    public Loader<List<BaseApp>> onCreateLoader(final int loaderId,
                            final Bundle bundle) {
                        // All rows of the apps table are read, unsorted, limited to the five
                        // columns AllAppInfosCursorLoader parses.
                        final String[] projection = new String[]{
                                "_id", "name",
                                "is_new", "is_notify",
                                "msg_count"};
                        final String selection = null;
                        final String[] selectionArgs = null;
                        final String sortOrder = null;

                        final AllAppInfosCursorLoader loader = new AllAppInfosCursorLoader(
                                activity,
                                UserDataMeta.AppsTable.CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                sortOrder
                        );

                        return loader;
                    }

                    @Override
                    public void onLoaderReset(final Loader<List<BaseApp>> loader) {

                    }

                    @Override
                    public void onLoadFinished(final Loader<List<BaseApp>> loader,
                            final List<BaseApp> appInfos) {
                        // Each delivered list is reduced to one flag and passed to the host.
                        final boolean hasNewAppsOrNewNotify = hasNewAppsOrNewNotify(appInfos);
                        listener.onHasNewAppsOrNewNotify(hasNewAppsOrNewNotify);
                    }
                };

                activity.getSupportLoaderManager().initLoader(All_APP_INFO_LOADER_ID, null,
                        mAllAppInfosLoaderCallback);
            }
        }
    }

    /**
     * 判定是否有新的服务号服务或者新的服务号通知
     */
    private boolean hasNewAppsOrNewNotify(List<BaseApp> appInfos) {
        // Returns false for a null or empty list. Otherwise the loop stops at the first app that
        // is new or notifying: [neither, new, notify] yields true after the second element.
        boolean hasNewAppsOrNewNotify = false;

        if (appInfos != null && appInfos.size() > 0) {
            for (final BaseApp appInfo : appInfos) {
                if (hasNewAppsOrNewNotify) {
                    break;
                }

                hasNewAppsOrNewNotify = appInfo.isNew() || appInfo.isNotify();
            }
        }

        return hasNewAppsOrNewNotify;
    }

    public static class AllAppInfosCursorLoader extends
            BaseCursorLoader<List<BaseApp>> {

        public AllAppInfosCursorLoader(final Context context, final Uri uri,
                final String[] projection, final String selection, final String[] selectionArgs,
                final String sortOrder) {

            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected List<BaseApp> processCursorInBackground(final Cursor data) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            final List<BaseApp> result = new ArrayList<>(data.getCount());

            data.moveToFirst();
            while (!data.isAfterLast()) {
                final long appId = data.getLong(
                        data.getColumnIndex("_id"));
                final String name = data.getString(
                        data.getColumnIndex("name"));
                final boolean isNew = (data.getInt(
                        data.getColumnIndex("is_new")) != 0);
                final boolean isNotify = (data.getInt(
                        data.getColumnIndex("is_notify")) != 0);
                int msgCount;
                try {
                    // msg_count is read as text. Integer.parseInt throws NumberFormatException for
                    // both null and "", so these become 0, while "7" gives 7.
                    msgCount = Integer.parseInt(data.getString(
                            data.getColumnIndex("msg_count")));
                } catch (NumberFormatException e) {
                    msgCount = 0;
                }

                final BaseApp appInfo = BaseApp.create(appId, name, isNew, isNotify, msgCount);
                result.add(appInfo);
                data.moveToNext();
            }

            return result;
        }

        @Override
        protected void onReleaseResources(List<BaseApp> apps) {
            // Empties the list the loader is done with; a null list is skipped.
            if (apps != null) {
                apps.clear();
            }
        }
    }

    public void notifyResumeLifeCycle(Activity activity) {
        // Resume and pause reach PinActivity only while this page has the user-visible hint. Stop
        // is reported whenever an activity exists.
        if (activity != null && getUserVisibleHint()) {
            Log.i(TAG, "notifyResumeLifeCycle()");
            PinActivity.onNotifyResumeLifeCycle(activity);
        }
    }

    public void notifyPauseLifeCycle(Activity activity) {
        if (activity != null && getUserVisibleHint()) {
            Log.i(TAG, "notifyPauseLifeCycle()");
            PinActivity.onNotifyPauseLifeCycle(activity);
        }
    }

    public void notifyStopLifeCycle(Activity activity) {
        if (activity != null) {
            Log.i(TAG, "notifyStopLifeCycle()");
            PinActivity.onNotifyStopLifeCycle(activity);
        }
    }
}
