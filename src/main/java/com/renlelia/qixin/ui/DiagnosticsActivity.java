/*
 * Runs a diagnostics screen whose single text view, mCommandText, collects TCP connect timings to
 * three endpoints and, on request, device and connection details. Setup happens only when the core
 * service is running; otherwise the screen forwards to WelcomeActivity. Button clicks go through
 * onClick to delete log files, upload a tar.gz of recent logs, or upload a database export. Both
 * uploads run as AsyncTasks that share mDoingDialog: each shows it in onPreExecute, does the file
 * and network work in doInBackground, then dismisses it and toasts the result.
 */
package com.renlelia.qixin.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.db.SqlCipher;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.FilenameUtils;
import com.renlelia.qixin.utils.LogReportUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.TarGzipTask;
import com.renlelia.qixin.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 诊断页面
 */
public class DiagnosticsActivity extends JeActivity implements View.OnClickListener {
	
	private static final String TAG = DiagnosticsActivity.class.getSimpleName();

	/**
	 * Shared by both upload tasks; each task's onPreExecute replaces it, so it refers to the
	 * dialog of whichever task started last.
	 */
	private DoingDialog mDoingDialog;
	private TextView mCommandText;
	private ConnectivityManager mConnectivityManager;

	/**
	 * Compared with DateUtils.compareDate(file date, now) in uploadLogs; only .gzip logs whose
	 * result is at or below this value are packed.
	 */
	private static final long SEVEN_DAYS = 7;
	/**
	 * Milliseconds; used as the socket connect timeout and printed in the failure line.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * English locale keeps the timestamp in archive and export file names in ASCII digits whatever
	 * the device locale.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

	private UploadLogsAsync mUploadLogsAsync;
	private UploadDatabaseFileTask mUploadDatabaseFileTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// When the core service is down, no layout is set and the pings never start, so
		// mCommandText stays null on this path.
		if (!JeApplication.isCoreServiceRunning(this)) {
			JeLog.d(TAG, "isCoreServiceRunning false");
			Intent i = new Intent(DiagnosticsActivity.this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {

			setContentView(R.layout.activity_diagnostics);

			initActionBar();
			initViews();
			setListeners();

			mCommandText.setText(mCommandText.getText() + "\n" + "******* network diagnostics *******" + "\n");
			// Each row is {host, port as text, label}; execute() uses AsyncTask's default serial
			// executor, so the three probes run one after another and their lines are appended in
			// this order.
			new PingAsync().execute(new String[][] { { "m.baidu.com", "80", "m.baidu.com " } });

			// The port is turned into text because PingAsync parses it back with Integer.parseInt.
			new PingAsync().execute(new String[][] { { SharePrefUtils.getEimOutIp(this), SharePrefUtils.getXmppPort(this) + "", "EIM outIp " } });
			new PingAsync().execute(new String[][] { { SharePrefUtils.getEimInIp(this), SharePrefUtils.getXmppPort(this) + "", "EIM inIp " } });
		}
	}

	protected void onDestory() {
		super.onDestroy();
		mUploadLogsAsync.cancel(true);
		mUploadDatabaseFileTask.cancel(true);
		if (mDoingDialog != null) {
			mDoingDialog.dismissAllowingStateLoss();
		}
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Custom header whose back button is routed to onClick via R.id.tab_back.
		View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);

		enforceCustomViewMatchActionbar(headView);
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
		((TextView) headView.findViewById(R.id.titleText)).setText(R.string.diagnose_title);
	}

	@Override
	protected void initViews() {
		mCommandText = (TextView) getViewById(R.id.commandText);
	}

	@Override
	protected void setListeners() {
		// All four buttons share onClick, which dispatches on the view id.
		getViewById(R.id.upload_logs).setOnClickListener(this);
		getViewById(R.id.clean_logs).setOnClickListener(this);
		getViewById(R.id.lookup_sharedpreferences).setOnClickListener(this);
		getViewById(R.id.upload_databases).setOnClickListener(this);
	}

	@Override
	protected void initOnService() {
	}

	/**
	 * A TCP connect probe rather than an ICMP ping: it times socket.connect and returns one line
	 * of text for the output view.
	 */
	class PingAsync extends AsyncTask<String[], String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String[]... params) {
			String ip = params[0][0];
			// This parse runs outside the try, so a non-numeric port ends doInBackground with a
			// NumberFormatException instead of a failure line.
			int port = Integer.parseInt(params[0][1]);
			String description = params[0][2];

			String connectString;
			// A null or empty host produces an "ip is null" line without touching the network.
			if (ip == null || (ip != null && ip.equals(""))) {
				connectString = description + " ip is null " + "\n";
			} else {
				try {
					// Name resolution happens here, before t1, so DNS time is not counted; a
					// lookup failure lands in the same catch as a connect failure.
					InetAddress remoteInetAddr = InetAddress.getByName(ip);
					InetSocketAddress endpointSocketAddr = new InetSocketAddress(remoteInetAddr, port);
					Socket socket = new Socket();
					// Only the connect is timed, e.g. t1 = 1000 and t2 = 1042 give "Success
					// Time:42ms".
					long t1 = System.currentTimeMillis();
					socket.connect(endpointSocketAddr, TIMEOUT);
					long t2 = System.currentTimeMillis();
					socket.close();

					connectString = description + "connect:" + remoteInetAddr.getHostAddress() + "  Success Time:" + String.valueOf(t2 - t1) + "ms" + "\n";
				} catch (Exception ex) {
					// Reports the configured TIMEOUT, not the elapsed time, e.g. "fail, timeout:
					// 10000ms reason:" followed by the exception message.
					connectString = description + "fail, timeout: " + String.valueOf(TIMEOUT) + "ms reason:" + ex.getMessage() + "\n";
				}
			}
			return connectString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so appending to the view here is allowed.
			String oldText = mCommandText.getText().toString();
			mCommandText.setText(oldText + result);

		}
	}

	void lookUpPreferences() {
		// 检查重复点击
		if (!mCommandText.getText().toString().contains("sharedPreferences")) {
			mCommandText.setText(mCommandText.getText() + "\n" + "******* sharedPreferences info *******");

			String reconnectInfo = "";
			// testThread is only called when an instance exists; otherwise the line shows an empty
			// value.
			if (ReconnectionManager.getInstance() != null) {
				reconnectInfo = ReconnectionManager.getInstance().testThread();
			}

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Despite the method name, the output is network type, database schema version, device
			// model, SIM operator and reconnection info.
			String preferencesInfo = "\nNetWorkType: " + ConnectivityUtil.getNetworkType(this) + "\nDatabase version: " + UserDataMeta.DATABASE_VERSION + "\n" + "Build.MODEL: " + Build.MODEL
					+ "\n" + "SimOperator: " + tm.getSimOperator() + "\nreconnectInfo: " + reconnectInfo + "\n";


			mCommandText.setText(mCommandText.getText() + preferencesInfo);
		}
	}

	/**
	 * Deletes the plain files in the log directory and in the temp staging directory; File.delete
	 * leaves any non-empty subdirectory in place, and the toast is shown whatever the delete
	 * results.
	 */
	void clearLogs() {
		File extDir = Environment.getExternalStorageDirectory();
		File dir = new File(PathUtils.LOG_DIR);
		File tmpdir = new File(extDir, "gzb/application_log_temp");
		// list() returns null when the directory is missing or unreadable, which the checks below
		// treat as nothing to delete.
		String[] files = dir.list();

		if (files != null && files.length > 0) {
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(files));
			for (String fileName : sortedFiles.toArray(new String[0])) {
				File file = new File(dir, fileName);
				file.delete();
			}
		}

		String[] tmpfiles = tmpdir.list();
		if (tmpfiles != null && tmpfiles.length > 0) {
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(tmpfiles));
			for (String fileName : sortedFiles.toArray(new String[0])) {
				File file = new File(tmpdir, fileName);
				file.delete();
			}
		}

		Toast.makeText(this, R.string.clean_logs_succ, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called from UploadLogsAsync on a worker thread; returns true only if upload2Srv reports
	 * success, and false when the log directory has no files.
	 */
	boolean uploadLogs() {
		// upload logs;
		boolean ok = false;
		File extDir = Environment.getExternalStorageDirectory();
		File dir = new File(PathUtils.LOG_DIR);
		File tmpdir = new File(extDir, "gzb/application_log_temp");
		String user = SharePrefUtils.getUsername(this);
		Date date = new Date(System.currentTimeMillis());
		if (!tmpdir.exists())
			tmpdir.mkdirs();

		// Removes files left in the staging root by an earlier run before a new archive is built.
		String[] tmpfiles = tmpdir.list();
		if (tmpfiles != null && tmpfiles.length > 0) {
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(tmpfiles));
			for (String fileName : sortedFiles.toArray(new String[0])) {
				File file = new File(tmpdir, fileName);
				file.delete();
			}
		}

		String[] files = dir.list();
		if (files != null && files.length > 0) {
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(files));
			File tmpdir2 = new File(tmpdir, "android-log");
			// Name pattern is android-log-<user>-<timestamp>-<app version>.tar.gz, placed in the
			// staging root.
			File zipfile = new File(tmpdir, "android-log" + "-" + user + "-" + mDateFormat.format(date) + "-" + VersionUtils.getAppVersionName(this) + ".tar.gz");

			// check sub directory whether exist
			if (!tmpdir2.exists())
				tmpdir2.mkdir();

			try {
				// Files are handled in name order; .txt logs are always copied, .gzip logs only if
				// recent enough, and other extensions are skipped.
				for (String fileName : sortedFiles.toArray(new String[0])) {
					// .txt file copy directly
					if (FilenameUtils.getExtension(fileName).equals("txt")) {
						File file = new File(dir, fileName);
						File dst = new File(tmpdir2, fileName);
						LogReportUtils.copyFile(file, dst);
					}
					// .gzip file copy according to date
					else if (FilenameUtils.getExtension(fileName).equals("gzip")) {
						File file = new File(dir, fileName);
						File dst = new File(tmpdir2, fileName);

						long fileLastModified = file.lastModified();
						// compareDate compares the file's modification time with now; results at
						// or below SEVEN_DAYS count as recent.
						if (DateUtils.compareDate(new Date(fileLastModified), new Date()) <= SEVEN_DAYS) {
							LogReportUtils.copyFile(file, dst);
						}
					}
				}
				// Packs the staging subdirectory into zipfile; any exception here or in the copies
				// is only printed, and the upload below still runs.
				TarGzipTask task = new TarGzipTask(tmpdir2, zipfile);
				task.pack();
			} catch (Exception e) {
				e.printStackTrace();
			}

			JeLog.d(TAG, "uploading log file: " + zipfile.getName());

			// Type argument 1 marks a log upload, where uploadDB passes 2.
			if (LogReportUtils.upload2Srv(this, zipfile, 1, null)) {
				ok = true;
				JeLog.d(TAG, "upload log file: " + zipfile.getName() + " successed");

				// The archive is removed only after a successful upload; on failure it stays in
				// the staging root until the next run clears it.
				zipfile.delete();
				tmpdir2.delete();
			} else {
				mDoingDialog.dismissAllowingStateLoss();

			}
		}

		return ok;
	}

	boolean uploadDB() {

		boolean uploadSuc = false;
		// Without mounted external storage nothing is attempted and false is returned.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return uploadSuc;
		}
		String user = SharePrefUtils.getUsername(this);
		Date date = new Date(System.currentTimeMillis());

		// 数据库文件名采用name_domain格式
		String xmppUser = SharePrefUtils.getXMPPUser(this);
		String name = StringUtils.parseName(xmppUser);
		String domain = StringUtils.parseServer(xmppUser);
		String userNameDomain = name + "_" + domain;

		// Only this file's extension is used, for the export's name: "_dyqx.db" gives ".db".
		File dbFile = new File(PathUtils.DATABASE_PATH + userNameDomain + "_dyqx.db");
		// The export goes into the app's cache directory, named android-db-<user>-<timestamp>-<app
		// version>.<ext>.
		File dbFileDecrypting = new File(getCacheDir(), "android-db" + "-" + user + "-" + mDateFormat.format(date) + "-"
				+ VersionUtils.getAppVersionName(this) + "." + FilenameUtils.getExtension(dbFile.getName()));

		try {
			dbFileDecrypting.createNewFile();
			// SqlCipher.export_decryption writes the database export to the newly created file
			// path.
			SqlCipher.export_decryption(this, dbFileDecrypting.getAbsolutePath());
			uploadSuc = LogReportUtils.upload2Srv(this, dbFileDecrypting, 2, null);
			// The export is deleted after the upload attempt whatever its result; an IOException
			// from an earlier step skips both upload and delete, leaving the result false.
			FileManageUtil.deleteSDFile(dbFileDecrypting.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uploadSuc;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			finish();
			break;
		case R.id.lookup_sharedpreferences:
			// The info button also logs app and system memory figures; their return values are not
			// shown in the view.
			lookUpPreferences();
			getThisProcessMemeryInfo();
			getSystemAvaialbeMemorySize();
			break;
		case R.id.upload_logs: {
			mUploadLogsAsync = new UploadLogsAsync();

			// Each click creates a new task on a new cached thread pool, so repeated clicks and
			// the ping tasks do not wait for one another.
			mUploadLogsAsync.executeOnExecutor(Executors.newCachedThreadPool());
		}
			break;
		case R.id.clean_logs:
			clearLogs();
			break;
		case R.id.upload_databases: {
			mUploadDatabaseFileTask = new UploadDatabaseFileTask();
			mUploadDatabaseFileTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
			break;
		default:
			break;
		}
	}

	class UploadLogsAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(getResources().getString(R.string.diagnosis_problem));
			mDoingDialog.setTip(getResources().getString(R.string.diagnosis_ing));
			mDoingDialog.show(getSupportFragmentManager(), "doingdialog");
			// Non-cancelable, so the user cannot dismiss it while the upload runs.
			mDoingDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return uploadLogs();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Skips dialog and toast work once the task is cancelled or the activity is finishing.
			if (isCancelled() || DiagnosticsActivity.this == null || DiagnosticsActivity.this.isFinishing()) {
				return;
			}

			if (mDoingDialog != null) {
				mDoingDialog.dismissAllowingStateLoss();
			}
			Toast.makeText(DiagnosticsActivity.this, result ? R.string.diagnosis_success : R.string.diagnosis_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private class UploadDatabaseFileTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces any dialog reference held by a running log upload, as both tasks store it
			// in mDoingDialog.
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(getResources().getString(R.string.diagnosis_data));
			mDoingDialog.setTip(getResources().getString(R.string.diagnosis_ing));
			mDoingDialog.show(getSupportFragmentManager(), "doingdialog");
			mDoingDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return uploadDB();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Same early return as the log task, so a finishing activity gets no dialog dismissal
			// or toast.
			if (isCancelled() || DiagnosticsActivity.this == null || DiagnosticsActivity.this.isFinishing()) {
				return;
			}

			if (mDoingDialog != null) {
				mDoingDialog.dismissAllowingStateLoss();
			}
			Toast.makeText(DiagnosticsActivity.this, result ? R.string.diagnosis_success : R.string.diagnosis_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private String getSystemAvaialbeMemorySize() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// availMem is in bytes; Formatter.formatFileSize turns it into a localized size string for
		// the log.
		long memSize = memoryInfo.availMem;
		String availMemStr = formateFileSize(memSize);
		JeLog.d(TAG, "System MemoryInfo " +availMemStr);
		return availMemStr;
	}
	
	private String formateFileSize(long size){
		return Formatter.formatFileSize(this, size);
	}
	
	//显示app应用程序占用内存大小
	public void getThisProcessMemeryInfo() {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
		// getTotalPrivateDirty reports kilobytes, so dividing by 1024.0f gives megabytes, e.g.
		// 51200 kB logs "50.0m".
		JeLog.d(TAG, "App MemoryInfo " + memoryInfoArray[0].getTotalPrivateDirty() / 1024.0f + "m");
	}

}
