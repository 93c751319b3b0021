/*
 * Shows a contact screen as one RecyclerView fed by three loaders: tenement rows joined with
 * departments, recent chat partners or a friend roster (both under the same loader id), and one
 * public account found by a jid built from the core service's XMPP service name. Setup waits for
 * the first time the user sees the fragment. The service is fetched first, then the views, data
 * source and adapter are built, and only then are the loaders registered. Each loader callback
 * writes its result into its own section of the adapter. Destroying the view destroys all three
 * loaders and clears their callback fields, so the next first-visible pass starts them again.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.datasource.impl.MultipleContactDataSource;
import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.model.loaders.BaseCursorLoader;
import com.renlelia.qixin.model.loaders.BaseRawCursorLoader;
import com.renlelia.qixin.model.loaders.BaseRawLoader;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.MultipleContactRecylerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 多关系联系人：
 * 组织人员结构、好友、公共号
 */
public class MultipleContactFragment extends JeFragment {


    //底层服务
    private ICoreService mCoreService;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * The LoaderManager keys loaders by id, so these three values must differ. FRIEND_LOADER_ID is
     * shared by the friend and recent-contact setups, so only one of the two can be registered at
     * a time.
     */
    private static final int TENEMENT_LOADER_ID = 42662;
    private static final int FRIEND_LOADER_ID = 43176;
    private static final int PUBLIC_ACCOUNT_LOADER_ID=R.id.public_account_loader_id;

    /**
     * Each callback field also acts as a "loader started" flag: setup runs only while it is null,
     * and destoryLoaders sets it back to null.
     */
    private LoaderManager.LoaderCallbacks<List<TenementContactMan>> mTenementLoaderCallbacks;
    public  LoaderManager.LoaderCallbacks<List<FriendContactMan>> mFriendLoaderCallback;
    private LoaderManager.LoaderCallbacks<PublicAccountContactMan> mPublicAccountLoaderCallback;

    /**
     * The two views below are found in initViews and stay unset until the fragment is first shown
     * to the user.
     */
    private RecyclerView mRecyclerView;
    private MultipleContactRecylerAdapter<BaseContactMan> mAdapter;
    private  ProgressBar mProgressBar;

    private MultipleContactDataSource mDataSource;


    public static MultipleContactFragment newInstance(String param1, String param2) {
        MultipleContactFragment fragment = new MultipleContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiple_contact, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destoryLoaders();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // The failed cast is rethrown with the activity's description, so the crash names the
            // host that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        initOnService();
        initViews();
        setupLoaders();
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
    }

    @Override
    protected void initOnService() {
        // Assumes the host is MainActivity; any other host makes this cast throw.
        mCoreService=((MainActivity)getActivity()).getCoreService();
    }

    @Override
    protected void initViews() {

        View contentView=getView();
        mProgressBar=getViewById(contentView,R.id.progressBar);
        // Stays visible until the first tenement load finishes. Only that callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView=getViewById(contentView,R.id.recyclerView);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Content changes do not resize the RecyclerView, and with no item animator each section
        // swap redraws at once.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(null);
        mDataSource=new MultipleContactDataSource(getActivity(),mCoreService);
        this.mAdapter = new MultipleContactRecylerAdapter<>(getActivity(), mDataSource,null);
        mRecyclerView.setAdapter(this.mAdapter);
    }



    //设置装载器
    private void  setupLoaders(){
         // 公司列表
        setupTenemnetLoader();
         // 好友列表
        if("woqi".equalsIgnoreCase("woqi"))setupRecentContactLoader();else setupFriendLoader();
         // 公共号
        setupPublicAccountLoader();
    }

    /**
     * The loaders are destroyed with the view because their callbacks write to this view's adapter
     * and progress bar; their callbacks are dropped so that the rebuilt view's setupLoaders starts
     * them again.
     */
    private void destoryLoaders(){
        // The three loaders are destroyed by id whether or not each one was started.
        getLoaderManager().destroyLoader(TENEMENT_LOADER_ID);
        getLoaderManager().destroyLoader(FRIEND_LOADER_ID);
        getLoaderManager().destroyLoader(PUBLIC_ACCOUNT_LOADER_ID);
        mTenementLoaderCallbacks = null;
        mFriendLoaderCallback = null;
        mPublicAccountLoaderCallback = null;
    }

    private void setupTenemnetLoader(){
        // A second call while the callback exists does nothing, so a repeated onFirstUserVisible
        // cannot register the loader twice.
        if (mTenementLoaderCallbacks==null){
        mTenementLoaderCallbacks=new LoaderManager.LoaderCallbacks<List<TenementContactMan>>() {
            @Override
            public Loader<List<TenementContactMan>> onCreateLoader(int id, Bundle args) {
                String TenementTableName="tenements";
                // The subquery projects only tid and sortnum, so the bare _id resolves to the
                // tenements column. The LEFT JOIN followed by "t1.tid IS NOT NULL" keeps only
                // tenements that have a department row matched by the parentID filter. Rows are
                // ordered by that department's sortnum.
                String sql = "SELECT _id,"
                        + TenementTableName + ".tid,"
                        + TenementTableName + ".has_newer,"
                        + TenementTableName + ".icon,"
                        + TenementTableName + ".superadmin,"
                        + TenementTableName + ".name"
                        + " FROM "
                        + TenementTableName
                        + " LEFT JOIN ( SELECT department.tid,sortnum FROM department WHERE parentID = '') t1 ON "
                        + TenementTableName + ".tid = t1.tid WHERE t1.tid IS NOT NULL ORDER BY t1.sortnum";
                // Both tables that the query reads are handed to the loader.
                Uri[] uris={UserDataMeta.TenementsTable.CONTENT_URI,UserDataMeta.DepartmentTable.CONTENT_URI};
                return new TenementCursorLoader(getActivity(),uris,sql,null);
            }

            @Override
            public void onLoaderReset(Loader<List<TenementContactMan>> loader) {
                // Reset empties only the tenement section. The other sections keep their data.
                mAdapter.changeTenementContactData(null);
            }

            @Override
            public void onLoadFinished(Loader<List<TenementContactMan>> loader, List<TenementContactMan> data) {
                // The progress bar is hidden here only, not in the friend or public account
                // callbacks.
                mProgressBar.setVisibility(View.INVISIBLE);
                mAdapter.changeTenementContactData(data);
                // 部门新内容提示
                ((MainActivity) getActivity()).refreshContactHasNew();
            }
        };
        // initLoader reuses an existing loader with this id. The null check means this
        // registration happens at most once per view of the fragment.
        getLoaderManager().initLoader(TENEMENT_LOADER_ID, null,mTenementLoaderCallbacks);
        }
    }

    private void setupFriendLoader(){
        if (mFriendLoaderCallback==null){
            mFriendLoaderCallback=new LoaderManager.LoaderCallbacks<List<FriendContactMan>>() {
                @Override
                public Loader<List<FriendContactMan>> onCreateLoader(int loaderId, Bundle bundle) {
                    // Each correlated subquery returns null for a friend with no vcards row, so
                    // avatar_url and workCell can be null.
                    String[] projection = {
                            "_id",
                            "jid",
                            "name",
                            // 头像
                            "(select vcards.avatar_url from vcards where vcards.jid=friends.jid) as avatar_url",
                            // 手机号
                            "(select vcards.workCell from vcards where vcards.jid=friends.jid) as workCell"
                    };
                    // LOCALIZED is Android SQLite's locale-aware collation. The list sorts on
                    // pinyin even though that column is not projected.
                    String sortOrder = "pinyin COLLATE LOCALIZED ASC";
                    return new FriendCursorLoader(getActivity(),UserDataMeta.FriendsTable.CONTENT_URI,projection,null,null,sortOrder);
                }

                @Override
                public void onLoaderReset(Loader<List<FriendContactMan>> loader) {
                    mAdapter.changeFriendContactData(null);
                }

                @Override
                public void onLoadFinished(Loader<List<FriendContactMan>> loader, List<FriendContactMan> data) {
                    mAdapter.changeFriendContactData(data);
                }
            };
            getLoaderManager().initLoader(FRIEND_LOADER_ID,null,mFriendLoaderCallback);
        }
    }


    /**
     * 最近联系人列表
     */
    private void setupRecentContactLoader(){
        if (mFriendLoaderCallback==null){
            mFriendLoaderCallback=new LoaderManager.LoaderCallbacks<List<FriendContactMan>>() {
                @Override
                public Loader<List<FriendContactMan>> onCreateLoader(int loaderId, Bundle bundle) {
                    // The name column here is the vcards nickname of the participant, so a
                    // participant with no vcards row gets a null name and avatar.
                    String[] projection = {
                            "_id",
                            "lastmessage",
                            "participant",
                            "timestamp",
                            // 头像参与人使用
                            "(select vcards.avatar_url from vcards where vcards.jid=sessions.participant) as avatar_url",
                            // 昵称 参与人使用
                            "(select vcards.nickname from vcards where vcards.jid=sessions.participant) as name",
                            // 手机号
                            "(select vcards.workCell from vcards where vcards.jid=sessions.participant) as workCell"
                    };

                    // The row cap goes to the provider as a "limit" query parameter, not as SQL.
                    // Read as an SQLite LIMIT clause, "0,20" means offset 0 and at most 20 rows.
                    Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon()
                            .appendQueryParameter("limit", "0,20").build();

                    // Bound in order: participant must not contain "conference" or "jepublic",
                    // must not equal "system_message" or "verfication_message", and lastmessage
                    // must differ from the fifth argument. The mimetype test is a literal with no
                    // bound value.
                    String selection = "participant NOT LIKE ? AND participant NOT LIKE ? AND participant != ? AND participant != ? AND lastmessage != ? AND mimetype != 9";
                   return new RecentContactCursorLoader(getActivity(),uri,projection,selection,new String[]{"%conference%",
                            "%jepublic%", "system_message", "verfication_message",""},"timestamp DESC");
                }

                @Override
                public void onLoaderReset(Loader<List<FriendContactMan>> loader) {
                    mAdapter.changeFriendContactData(null);
                }

                @Override
                public void onLoadFinished(Loader<List<FriendContactMan>> loader, List<FriendContactMan> data) {
                    mAdapter.changeFriendContactData(data);
                }
            };
            getLoaderManager().initLoader(FRIEND_LOADER_ID,null,mFriendLoaderCallback);
        }
    }


    /**
     * AXIN 公共号
     */
    private void  setupPublicAccountLoader(){
        if (mPublicAccountLoaderCallback==null){
            mPublicAccountLoaderCallback=new LoaderManager.LoaderCallbacks<PublicAccountContactMan>() {
                @Override
                public Loader<PublicAccountContactMan> onCreateLoader(int loaderId, Bundle bundle) {
                    // Reads the jid from the bundle passed to initLoader, so this loader must
                    // always be created with that bundle and never with null.
                    return new PublicAccountLoader(getActivity(),new Uri[]{UserDataMeta.PublicAccountTable.CONTENT_URI},bundle.getString("arg_jid"));
                }

                @Override
                public void onLoaderReset(Loader<PublicAccountContactMan> loader) {

                }

                @Override
                public void onLoadFinished(Loader<PublicAccountContactMan> loader, PublicAccountContactMan data) {
                    // A null result, meaning the account is not stored yet, leaves the adapter's
                    // previous entry in place.
                    if (data!=null)mAdapter.changePublicAccountContactData(data);
                }
            };

            // If the remote call throws, axinJid stays null and the loader is created with a null
            // jid.
            String axinJid=null;
            try {
                // The jid is the fixed local part and domain prefix joined to the service name the
                // XMPP connection reports.
                axinJid = "customerservice@jepublic."+mCoreService.getXmppConnection().getServiceName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Bundle in=new Bundle();
            in.putString("arg_jid",axinJid);
            // This bundle is the one onCreateLoader reads "arg_jid" from. initLoader only uses it
            // when no loader with this id exists yet.
            getLoaderManager().initLoader(PUBLIC_ACCOUNT_LOADER_ID,in,mPublicAccountLoaderCallback);
        }
    }

    /**
     * 公共号
     */
    public static class PublicAccountLoader extends BaseRawLoader<PublicAccountContactMan>{

        private String mJid;

        /**
         * Loads a single public account by jid rather than a list. The jid is fixed at
         * construction, so a different jid needs a new loader.
         */
        public PublicAccountLoader(@NonNull Context context, @NonNull Uri[] uris,String jid) {
            super(context,uris);
            this.mJid=jid;
        }

        @Override
        public PublicAccountContactMan loadInBackground() {
            // The account is looked up by jid through the helper, off the main thread.
            PublicAccount publicAccount= PublicAccountHelper.getHelperInstance(getContext()).getPublicAccount(mJid);
            // 公共号尚未存在时不返回数据
            if (publicAccount==null) return null;
            // The default avatar is derived from the jid with an empty second value, not from the
            // account name.
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(),mJid,"");
            // Every public account entry uses -1 as its id.
            return PublicAccountContactMan.create(-1,publicAccount.getName(),publicAccount.getIconUrl(),defAvaterDrawable,publicAccount.getJid());
        }

        @Override
        protected void onReleaseResources(PublicAccountContactMan publicAccountContactMan) {

        }
    }

    /**
     * 最近联系人装载器
     */
    public static class RecentContactCursorLoader extends BaseCursorLoader<List<FriendContactMan>> {

        /**
         * Builds recent chat partners as FriendContactMan items, using the participant column as
         * the jid.
         */
        public RecentContactCursorLoader(Context context, Uri uri, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected List<FriendContactMan> processCursorInBackground(Cursor data) {
            List<FriendContactMan> result=new ArrayList<>(data.getCount());
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            data.moveToFirst();
            while (!data.isAfterLast()){
                long rowId=data.getLong(data.getColumnIndex("_id"));
                String name=data.getString(data.getColumnIndex("name"));
                String jid=data.getString(data.getColumnIndex("participant"));
                String avatarUrl=data.getString(data.getColumnIndex("avatar_url"));
                String cellPhoneNum=data.getString(data.getColumnIndex("workCell"));
                Drawable defAvatarDrawable=DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(),name);
                // The row id is negated, so session _id 7 becomes entity id -7. The default avatar
                // is derived from the name, which may be null here.
                FriendContactMan cM=FriendContactMan.create(-rowId,name,avatarUrl,defAvatarDrawable,jid,cellPhoneNum);
                result.add(cM);
                data.moveToNext();
            }
            return result;
        }

        @Override
        protected void onReleaseResources(List<FriendContactMan> friendContactMans) {
            // Clears the list in place. Any holder of this same list reference sees it emptied
            // when the loader releases it.
            if (friendContactMans!=null)friendContactMans.clear();
        }
    }

    /**
     * 好友监听装载器
     */
    public static class FriendCursorLoader extends BaseCursorLoader<List<FriendContactMan>> {

        /**
         * Same row mapping as the recent-contact loader, except the jid comes from the friends
         * table's own jid column.
         */
        public FriendCursorLoader(Context context, Uri uri, String[] projection,
                                  String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected List<FriendContactMan> processCursorInBackground(Cursor data) {
            List<FriendContactMan> result=new ArrayList<>(data.getCount());
            data.moveToFirst();
            while (!data.isAfterLast()){
                long rowId=data.getLong(data.getColumnIndex("_id"));
                String name=data.getString(data.getColumnIndex("name"));
                String jid=data.getString(data.getColumnIndex("jid"));
                String avatarUrl=data.getString(data.getColumnIndex("avatar_url"));
                String cellPhoneNum=data.getString(data.getColumnIndex("workCell"));
                Drawable defAvatarDrawable=DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(),name);
                // The same negation applies: friend _id 12 becomes id -12.
                FriendContactMan cM=FriendContactMan.create(-rowId,name,avatarUrl,defAvatarDrawable,jid,cellPhoneNum);
                result.add(cM);
                data.moveToNext();
            }
            return result;
        }

        @Override
        protected void onReleaseResources(List<FriendContactMan> friendContactMans) {
            // As in the other loaders, a released result list is emptied in place.
            if (friendContactMans!=null)friendContactMans.clear();
        }
    }

    /**
     * 公司监听装载器
     */
    public static class TenementCursorLoader extends BaseRawCursorLoader<List<TenementContactMan>> {

        /**
         * Runs a raw SQL query instead of a single-URI query. The URI array names the tables that
         * query depends on.
         */
        public TenementCursorLoader(@NonNull Context context, @NonNull Uri[] uris, @NonNull String querySql, @Nullable String[] selectionArgs) {
            super(context, uris,querySql,selectionArgs);
        }

        @Override
        protected List<TenementContactMan> processCursorInBackground(Cursor data) {
            List<TenementContactMan> result=new ArrayList<>(data.getCount());
            // One default drawable is built before the loop and shared by every tenement entry.
            Drawable defAvatarDrawable= DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(),true,null,null);
            data.moveToFirst();
            while (!data.isAfterLast()){
                long rowId=data.getLong(data.getColumnIndex("_id"));
                String name=data.getString(data.getColumnIndex("name"));
                String avatarUrl=data.getString(data.getColumnIndex("icon"));
                String jid=data.getString(data.getColumnIndex("tid"));
                String superAdmin=data.getString(data.getColumnIndex("superadmin"));
                String hasNewer=data.getString(data.getColumnIndex("has_newer"));
                // superadmin and has_newer are passed on as raw strings, and tid is used as the
                // entity's jid.
                TenementContactMan cM=TenementContactMan.create(-rowId,name,avatarUrl,defAvatarDrawable,jid,superAdmin,hasNewer);
                result.add(cM);
                data.moveToNext();
            }
            return result;
        }

        @Override
        protected void onReleaseResources(List<TenementContactMan> tenementContactMans) {
            // Empties the released list in place, as in the friend and recent-contact loaders.
            if (tenementContactMans!=null)tenementContactMans.clear();
        }
    }


    /**
     * Declares no methods. onAttach still requires the host activity to implement it.
     */
    public interface OnFragmentInteractionListener {
    }

}
