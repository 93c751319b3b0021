/*
 * Shows the offline files exchanged with one conversation peer, lets the user pick some of them,
 * and forwards or deletes the picked ones. onCreate only binds the core service. When it connects,
 * the activity either sends the user to WelcomeActivity (service not started) or runs
 * initOnService, initActionBar, initViews and setListeners in that order. initOnService starts a
 * background fetch from the server and a CursorLoader over the offline files table for this peer.
 * Each load result is swapped into one FileManagementAdapter, which also holds the selected row
 * oids that the forward and delete buttons read.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ArchiveMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.ui.adapter.FileManagementAdapter;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") 
public class FileManagementActivity extends JeActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	private static final String TAG = FileManagementActivity.class.getSimpleName();

	private TextView mChineseName;
	private TextView mEngName;
	private TextView mTitleText;
	private TextView mSubject;
	private TextView mFileEdit;

	private ListView mFileListView;
	private LinearLayout mFileForward; // 转发控件
	private LinearLayout mFileDelete;
	private RelativeLayout mFileOperatorLayout; // 转发和删除的layout
	private ImageView mFileNullTips;   // 文件列表为空时的提示图标
	private TextView mFileNullText;   // 文件列表为空时的提示文字
	private TextView mFileForwardText; // 转发控件的文字
	private TextView mFileDeleteText; // 删除控件的文字

	private FileManagementAdapter mFileListAdapter;

	private ICoreService mCoreService;
	/**
	 * 当前会话的对方
	 */
	private String mParticipant;

	private IOfflineTransfer mOfflineTransfer;
	private IOfflineTransferManager mOfflineTransferManager;
	// 聊天文件列表的数据库查询
	private Cursor mCursor;  

	// 标志当前是否处于编辑状态
	private boolean isInEdit = false;

	private boolean isBackToFile= false;

	private final static int FILE_EXCHANGE_LOADER_ID = 0x3131;

	/**
	 * Passed to both the query and the adapter, so the column order fixes the indices given beside
	 * each name; reordering or inserting a column shifts every index after it.
	 */
	private static final String[] PROJECTION = new String[]{
		"_id", //0
		"oid", //1
		"fileid", //2
		"filename", //3
		"filepath",//4
		"fileaddr", //5
		"filesize", //6
		"progress", //7 
		"timestamp", //8
		"status", //9
		"islocal", //10
		"iserror", //11
		"transfer_size", //12
		"download_url", //13
		"peer", //14
		"senderId", //15
		"senderName", //16
		"direction" //17
	};

	/**
	 * Explicit component intent shared by all instances; the static block fills it once, before
	 * any onCreate binds with it.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static{
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi","com.renlelia.qixin.CoreService"));
	}

	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
	 * made.
	 */
	private boolean mBinded = false;

	private View headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_management);

		// 初始化Service
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);

	}

	@Override
	protected void initActionBar(){
		// The result is kept in a local variable, so the headView field is never assigned here.
		View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout7, 
				null);
		mChineseName = (TextView) headView.findViewById(R.id.ch_name);
		mEngName = (TextView) headView.findViewById(R.id.eng_name);
		mTitleText = (TextView) headView.findViewById(R.id.participant_status);
		mSubject = (TextView) headView.findViewById(R.id.group_name);
		mFileEdit = (TextView) headView.findViewById(R.id.file_edit);

		mChineseName.setText(R.string.title_files_exchange);
		mEngName.setVisibility(View.GONE);
		mTitleText.setVisibility(View.GONE);

		headView.findViewById(R.id.tab_back).setOnClickListener(this);

		mFileEdit.setVisibility(View.VISIBLE);
		mFileEdit.setOnClickListener(this);


		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(headView);
		getSupportActionBar().setDisplayShowTitleEnabled(false); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(false); 

		enforceCustomViewMatchActionbar(headView);
	}

	@Override
	protected void initViews() {
		mFileListView = (ListView)getViewById(R.id.file_exchange_list);
		mFileOperatorLayout = (RelativeLayout)getViewById(R.id.file_operator_layout);
		mFileForward = (LinearLayout)getViewById(R.id.file_forward);
		mFileDelete = (LinearLayout)getViewById(R.id.file_delete);
		mFileNullTips = (ImageView)getViewById(R.id.file_null_tips);
		mFileNullText = (TextView)getViewById(R.id.file_null_text);
		mFileForwardText = (TextView)getViewById(R.id.file_forward_text);
		mFileDeleteText = (TextView)getViewById(R.id.file_delete_text);

		// Both buttons start disabled until the adapter reports a selection through
		// setFileOperatorEnable and setDeleteBtnEnable.
		mFileForward.setEnabled(false);
		mFileDelete.setEnabled(false);
	}

	@Override
	protected void setListeners() {
		mFileForward.setOnClickListener(this);
		mFileDelete.setOnClickListener(this);
	}

	/**
	 * 控制转发按钮的状态
	 */
	public void setFileOperatorEnable(boolean isEnable){
		mFileForward.setEnabled(isEnable);
		mFileForwardText.setTextColor(isEnable ? getResources().getColor(R.color.forward_bule) : getResources().getColor(R.color.forbit_gray));
		if(isEnable){
			Drawable drawableLeft = getResources().getDrawable( R.drawable.btn_resend_n);
			// setCompoundDrawables draws with the drawable's own bounds, so without setBounds the
			// icon would have zero size and not show.
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			mFileForwardText.setCompoundDrawables(drawableLeft, null, null, null);
		}else {
			Drawable drawableLeft = getResources().getDrawable( R.drawable.btn_resend_d);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			mFileForwardText.setCompoundDrawables(drawableLeft, null, null, null);
		}
	}

	/**
	 * Same as setFileOperatorEnable but for the delete button: red text and the btn_del_n icon
	 * when enabled, gray and btn_del_d otherwise.
	 */
	public void setDeleteBtnEnable(boolean isEnable){
		mFileDelete.setEnabled(isEnable);
		mFileDeleteText.setTextColor( isEnable ? getResources().getColor(R.color.red) : getResources().getColor(R.color.forbit_gray));
		if(isEnable){
			Drawable drawableLeft = getResources().getDrawable( R.drawable.btn_del_n);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			mFileDeleteText.setCompoundDrawables(drawableLeft, null, null, null);
		}else {
			Drawable drawableLeft = getResources().getDrawable( R.drawable.btn_del_d);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			mFileDeleteText.setCompoundDrawables(drawableLeft, null, null, null);
		}
	}

	@Override
	protected void initOnService() {
		mParticipant = getIntent().getStringExtra("participant");
		// TextUtils.isEmpty also catches a missing extra, so a null becomes "" before it reaches
		// contains() and the loader's selection argument.
		if(TextUtils.isEmpty(mParticipant)){
			mParticipant = "";
		}
		try {
			mOfflineTransferManager = mCoreService.getOfflineTransferManager();
			// If either remote call throws, the exception is only printed and mOfflineTransfer
			// stays null.
			mOfflineTransfer = mOfflineTransferManager.getTransfer(mParticipant);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		String lastRecvMsgTime = PrefUtils.getLastRevOfflineStampFromPreferece(this);
		new GetOfflineFilesTask(lastRecvMsgTime).execute();

		// With null args, onCreateLoader builds the non-edit query, so the first load shows every
		// file for this peer.
		getSupportLoaderManager().initLoader(FILE_EXCHANGE_LOADER_ID, null, this);

	}

	/**
	 * Runs the remote fetch calls off the main thread. It returns null and onPostExecute does
	 * nothing, so any rows it adds reach the list only through the CursorLoader reloading on
	 * changes to the table.
	 */
	private class GetOfflineFilesTask extends AsyncTask<Void, Void, Integer>{
		private String lastTimeStamp;

		public GetOfflineFilesTask(String timeStamp){
			this.lastTimeStamp = timeStamp;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Nothing is fetched while the XMPP connection is down; the loader still shows
				// what is already stored.
				if (mCoreService.getXmppConnection().isConnected()) {
					// A participant containing "jeconference" takes the shared-files call; any
					// other peer takes the per-peer offline-files call. Both receive the stored
					// timestamp and the constant 2.
					if(mParticipant.contains("jeconference")){
						mCoreService
						.getOfflineTransferManager()
						.getSharedOwnFiles(mCoreService.getSessionManager(),
								lastTimeStamp, mParticipant, 2);
					}else{
						PrefUtils.getFirstFetchMsgFlag(FileManagementActivity.this);
						mCoreService
						.getOfflineTransferManager()
						.getOfflineFiles(mCoreService.getSessionManager(), mParticipant,
								lastTimeStamp, 2);
					}

				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
			return null;
		}

		protected void onPostExecute(Integer result) {

		}
	}

	/**
	 * 转发Offline File消息
	 * @param offlineList 要转发的离线文件
	 * @param forwardType 转发类型，为-1时不转发
	 */
	public void forwardMessage(ArrayList<OfflineFile> offlineList, int forwardType) {
		// A forwardType of -1 returns before anything starts, so isBackToFile stays false.
		if(forwardType == -1) return;

		Intent i = new Intent(this, ForwardMemberActivity.class);
		i.putExtra("ignore_jid", this.mParticipant);
		i.putExtra("forward_type", forwardType);
		i.putParcelableArrayListExtra("forward_offlines", offlineList);
		startActivity(i);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		// Read in onResume when the user comes back from ForwardMemberActivity.
		isBackToFile = true;
	}


	private final class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// If the service reports it is not started, the activity goes to WelcomeActivity
				// and finishes without building any views. A RemoteException here is printed and
				// setup continues.
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(FileManagementActivity.this, WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// initOnService runs first because it sets mParticipant, which the loader's selection
			// and the adapter both use.
			initOnService();
			initActionBar();
			initViews();
			setListeners();

		}

		public void onServiceDisconnected(ComponentName name) {
			;
		}
	}

	/**
	 * Fetches the transfer for mParticipant from the manager on every call instead of using the
	 * mOfflineTransfer field; failures are only printed.
	 */
	public void refuseofflineFile(OfflineFile file){
		try {
			mCoreService.getOfflineTransferManager()
			.getTransfer(mParticipant)
			.refuseOffineFile(file);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forward is reached from the edit-mode operator bar, so the simulated click on the edit
		// button normally toggles back out of edit mode and reloads the full list. callOnClick
		// needs API 15, and older versions fall back to performClick.
		if(isBackToFile){
			isBackToFile = false;
			if(AndroidVersion.isIceCreamSandwichMr1OrHigher()){
				mFileEdit.callOnClick();
			}else{
				mFileEdit.performClick();
			}
		}

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The bind result decides the unbind, so a failed bind is never unbound.
		if(mBinded){
			unbindService(mServConn);
			mBinded = false;
		}
		getSupportLoaderManager().destroyLoader(FILE_EXCHANGE_LOADER_ID);
	}

	@Override
	public void onClick(View v) {
		Bundle args;
		switch (v.getId()) {

		case R.id.tab_back:
			MobclickAgent.onEvent(this, "tab_back_FileExchange");
			finish();
			break;

		case R.id.file_edit:    // 文件编辑
			// The edit mode comes from the button's current label: if it reads the edit string,
			// the click enters edit mode; any other label leaves it.
			if(mFileEdit.getText().equals(getResources().getString(R.string.edit))){ // 点击编辑
				mFileOperatorLayout.setVisibility(View.VISIBLE);
				mFileEdit.setText(getResources().getString(R.string.cancel));
				mFileListAdapter.setCheckBoxVisiable(true);
				isInEdit = true;
			}else{  // 点击取消
				mFileOperatorLayout.setVisibility(View.GONE);
				mFileEdit.setText(getResources().getString(R.string.edit));
				mFileListAdapter.setCheckBoxVisiable(false);
				isInEdit = false;
			}

			args = new Bundle();
			args.putBoolean("isInEdit", isInEdit);

			// Restarting with the isInEdit flag makes onCreateLoader switch to the filtered
			// selection, so in edit mode rows with the excluded statuses disappear from the list.
			getSupportLoaderManager().restartLoader(FILE_EXCHANGE_LOADER_ID, args, this);

			// Selections are dropped on every toggle, so a mode change never carries stale oids
			// into forward or delete.
			mFileListAdapter.clearOfflineFileOids();

			mFileListAdapter.notifyDataSetChanged();
			break;

		case R.id.file_forward:   // 文件转发
			ArrayList<OfflineFile> fileForwardList = new ArrayList<OfflineFile>();
			List<String> fileForwardOIDs = mFileListAdapter.getFileOids();
			for(String oid : fileForwardOIDs){
				// Each selected oid is resolved to a full OfflineFile row from the local helper
				// before forwarding.
				fileForwardList.add(OfflineFileHelper.getHelperInstance(this).getOfflineFileById(oid));
			}
			// Afterwards the selection is cleared and both buttons are disabled, no matter whether
			// forwardMessage started the forward screen.
			forwardMessage(fileForwardList, 8);

			mFileListAdapter.clearOfflineFileOids();
			mFileListAdapter.notifyDataSetChanged();
			setFileOperatorEnable(false);
			setDeleteBtnEnable(false);
			break;

		case R.id.file_delete:    // 文件删除
			List<String> fileDeleteOIDs = mFileListAdapter.getFileOids();

			List<ArchiveMessage> archiveMessageList = new ArrayList<ArchiveMessage>();

			// For each oid, a record is built with the file's stored fileid and a type chosen by
			// whether the peer contains "@jeconference". The local offline-file row and its chat
			// messages are deleted right away.
			for(String oid : fileDeleteOIDs){
				ArchiveMessage archiveMessage = new ArchiveMessage();
				archiveMessage.setDelLocalFile(false);
				archiveMessage.setWith(mParticipant);
				if(mParticipant.contains("@jeconference")){
					archiveMessage.setId(OfflineFileHelper.getHelperInstance(this).getFileidById(oid));
					archiveMessage.setType("chatRoomSharedFile");

				}else{
					archiveMessage.setId(OfflineFileHelper.getHelperInstance(this).getFileidById(oid));
					archiveMessage.setType("offlineFile");
				} 
				
				OfflineFileHelper.getHelperInstance(this).delMessageById(oid);
				BaseMessageHelper.getHelperInstance(this).delMessagesByMessageId(oid, mParticipant);
				archiveMessageList.add(archiveMessage);
			}
			mFileListAdapter.clearOfflineFileOids();
			mFileListAdapter.notifyDataSetChanged();
			setFileOperatorEnable(false);
			setDeleteBtnEnable(false);
			try {
				
				// All records go to the service in one call after the local deletes. If it throws,
				// the exception is only printed and the local rows stay deleted.
				mCoreService.getRichMessageManager().delSingleArchiveMessageList(archiveMessageList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns "" instead of throwing when the remote call fails.
	 */
	public String getBaseUser() {
		String baseUser = "";
		try {
			baseUser = mCoreService
					.getXmppConnection()
					.getBareXmppUser();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return baseUser;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection;
		String[] selectionArgs;
		String sortOrder = "timestamp DESC";

		// Example: initLoader passes null args, so the first query is just "peer=?" with
		// mParticipant. After the edit toggle, args holds true and rows with status 3, 5, 6, 7, 9
		// or 10 are left out as well.
		if(args != null && args.getBoolean("isInEdit")){
			// 编辑状态下不显示这些状态的文件
			selection = "peer=? and status != 3 and status !=5 and status != 6 and status != 7 and status != 9 and status != 10";
			
			 selectionArgs = new String[] {mParticipant};
		}else{
			  selection = "peer=?";
			  selectionArgs = new String[] { mParticipant };
		}
		CursorLoader cursorLoader = new CursorLoader(this,
				UserDataMeta.OfflineFilesTable.CONTENT_URI, PROJECTION, selection,
				selectionArgs, sortOrder);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A non-empty result outside edit mode shows the list again, so files that arrive after an
		// empty first load become visible.
		mCursor = cursor;

		// In edit mode an empty result leaves visibility as it is, so the edit button stays usable
		// for cancelling.
		if(cursor.getCount() <= 0 && !isInEdit){
			mFileEdit.setVisibility(View.GONE);
			mFileListView.setVisibility(View.GONE);
			mFileOperatorLayout.setVisibility(View.GONE);
			mFileNullTips.setVisibility(View.VISIBLE);
			mFileNullText.setVisibility(View.VISIBLE);
		} else if (!isInEdit) {
			// files fetched after an empty first load bring the list back
			mFileEdit.setVisibility(View.VISIBLE);
			mFileListView.setVisibility(View.VISIBLE);
			mFileNullTips.setVisibility(View.GONE);
			mFileNullText.setVisibility(View.GONE);
		}

		// The adapter is created only once; later loads just swap in the new cursor, which keeps
		// the selection state held in the adapter.
		if(mFileListAdapter == null){
			mFileListAdapter = new FileManagementAdapter(this, mCursor, PROJECTION, mParticipant, mCoreService);
			mFileListView.setAdapter(mFileListAdapter);
			mFileListView.setSelection(0);
		}
		mFileListAdapter.swapCursor(mCursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mFileListAdapter != null) {
			// Dropping the cursor keeps the adapter from reading a cursor the loader is about to
			// close.
			mFileListAdapter.swapCursor(null);
		}
	}
}
