/*
 * Builds and shows the app's modal prompts, mostly through the MaterialDialogs builder with a
 * light theme, plus a few screens built on a plain Dialog, ContextMenuDialog or WarningDialog2.
 * Each static method takes a Context and fills in text from resources or arguments. Button
 * callbacks either forward the pressed button's view to a caller's OnClickListener or act
 * directly: they place a phone call, open system or server settings, or start an upgrade download.
 * Most methods return the dialog so the caller can dismiss it later. No state is shared between
 * calls apart from the log tag, and showDoingDialog relies on setupProgressbarStyle finding a
 * progress bar in the layout it inflates.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.upgrade.DownloadTask;
import com.renlelia.qixin.upgrade.DownloadTaskHandler;

import java.util.List;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class DialogUtils {
	/**
	 * Tag for the Log calls in showHasNewVerAlert and showAvailableDialog.
	 */
	private static final String TAG = DialogUtils.class.getSimpleName();

	/**
	 * One-button notice with the caller's text; no dialog is returned, so the caller has no handle
	 * to dismiss it from code.
	 */
	public static void showExceededMaxDialog(Context context, String tips) {
		new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(tips)
				.positiveText(R.string.ok).show();
	}

	/**
	 * Whether back presses can cancel this notice follows isCancelable; the OK button is available
	 * in both cases.
	 */
	public static Dialog showWarningDialog(final Context context, String tip, boolean isCancelable){
		final Dialog warningDialog = new MaterialDialog.Builder(context)
		.theme(Theme.LIGHT)
		.title(R.string.tip)
		.content(tip)
		.cancelable(isCancelable)
		.positiveText(R.string.ok).show();
		return warningDialog;
	}


	/**
	 * Context overload: the positive button dials phoneNum through PhoneUtils.callPhone and the
	 * negative button only closes. Java picks the Activity overload below whenever the argument's
	 * static type is Activity, so this one runs only when the argument is typed as a Context.
	 */
	public static Dialog showWarningDialog(final Context context, String tip, final String phoneNum) {
		final Dialog warningDialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(tip)
				.positiveText(R.string.make_call)
				.negativeText(R.string.cancel)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						PhoneUtils.callPhone(context, phoneNum);
					}
				}) .show();
		return warningDialog;
	}

	/**
	 * Activity overload: the positive button dials just like the Context version, but the negative
	 * button also finishes the activity, so declining the call leaves the screen.
	 */
	public static Dialog showWarningDialog(final Activity context, String tip,
			final String phoneNum) {
		final Dialog warningDialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(tip)
				.positiveText(R.string.make_call)
				.negativeText(R.string.cancel)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						PhoneUtils.callPhone(context, phoneNum);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onPositive(dialog);
						// The fade transition only takes effect when overridePendingTransition is
						// called right after finish(), so these two calls must stay in this order.
						context.finish();
						// 关闭窗口时使用淡入淡出的效果
						context.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				}) .show();
		return warningDialog;
	}

	/**
	 * The positive button hands its own view to listener when one is given. The negative button
	 * empties editText, so editText must not be null.
	 */
	public static Dialog showInvitedDialog(Context context, String tip,
			final OnClickListener listener, final EditText editText) {
		final MaterialDialog dialogHavedInvitedFriend = new MaterialDialog.Builder(context)
		.theme(Theme.LIGHT)
		.title(R.string.tip)
		.content(tip)
		.positiveText(R.string.str_buttonback)
		.negativeText(R.string.continue_addfriend)
		.callback(new ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				if(listener != null){
					listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
				}
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				editText.setText("");
			}

		}).show();
		return dialogHavedInvitedFriend;
	}

	/**
	 * 这个方法不再使用。
	 * 使用其他showInvitedDialog(Context context , String tip , final OnClickListener listener , final EditText editText) 代替
	 * @param context
	 * @param tip
	 * @param listener
	 * @return
	 *
	 */
	@Deprecated
	public static Dialog showInvitedDialog2(Context context, String tip, final OnClickListener listener) {
		// Uses a plain Dialog with the commonDialog style and the dialog_done layout, not the
		// MaterialDialog builder used elsewhere.
		final Dialog dialogHavedInvitedFriend = new Dialog(context, R.style.commonDialog);
		dialogHavedInvitedFriend.setContentView(R.layout.dialog_done);
		TextView title = (TextView) dialogHavedInvitedFriend.findViewById(R.id.title);
		// Passing null leaves the layout's title view empty, so only the tip text shows.
		title.setText(null);
		TextView tipText = (TextView) dialogHavedInvitedFriend.findViewById(R.id.tip);
		tipText.setText(tip);
		Button confirmBtn = (Button) dialogHavedInvitedFriend.findViewById(R.id.btn_yes);
		// A supplied listener replaces the default dismiss handler, so that listener has to close
		// the dialog itself. Without one, the button only dismisses.
		if (listener != null) {
			confirmBtn.setOnClickListener(listener);
		} else {
			confirmBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHavedInvitedFriend.dismiss();
				}
			});
		}

		dialogHavedInvitedFriend.show();

		return dialogHavedInvitedFriend;
	}

	/**
	 * Description：显示不支持SIP提示框
	 * <p>
	 */
	public static void showNoSupportSipDialog(final Context context) {
		// The positive button opens the system Settings screen through ACTION_SETTINGS, and the
		// negative button only closes. The dialog is built first and shown on a separate call.
		MaterialDialog noSipDialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(R.string.network_waring)
				.positiveText(R.string.set)
				.negativeText(R.string.cancel)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						context.startActivity(intent);
					}

				}).build();
		noSipDialog.show();
	}

	/**
	 * Asks before dialling: only the positive button calls PhoneUtils.callPhone, and the
	 * onNegative override adds nothing to the default behaviour.
	 */
	public static void showPhoneTips(final Context context,
			final String phoneNum) {
		MaterialDialog phoneTips = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(R.string.phone_will_cost)
				.positiveText(R.string.yes)
				.negativeText(R.string.no)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						PhoneUtils.callPhone(context, phoneNum);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				}).build();
		phoneTips.show();
	}

	/**
	 * The caller supplies the confirm label. The positive button forwards its view to listener,
	 * and cancel just closes the dialog.
	 */
	public static Dialog showExitSessionDialog(Context context, String btnText,
			String tip, final OnClickListener listener) {
		final MaterialDialog exitDialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(tip)
				.positiveText(btnText)
				.negativeText(R.string.cancel)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (listener != null) {
							listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
						}
					}

				}).build();
		exitDialog.show();
		return exitDialog;
	}
	
	/*
	 * 用户不属于任组织 dialog
	 * 
	 * */
	public static void showNoUserDialog(final Context context) {
		// One-button notice built from fixed resource text; unlike most methods here, it returns
		// nothing.
		MaterialDialog noUserAlert = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(R.string.user_no_inorg)
				.positiveText(R.string.ok).build();
		noUserAlert.show();
	}
	
	
	/**
	 * 显示进度对话框
	 * @param context
	 * @param title
	 * @param content
	 * @return
	 *
	 */
	public static MaterialDialog showDoingDialog(Context context, String title, String content) {
		// Inflated with no parent because the dialog hosts it as its custom view; the content text
		// goes into this layout's tip view.
		View customView = LayoutInflater.from(context).inflate(R.layout.dialog_doing, null);
		TextView tipText = (TextView)customView.findViewById(R.id.tip);
		tipText.setText(content);

		// Not cancelable, so the caller must dismiss the returned dialog once the work ends.
		MaterialDialog dialog = new MaterialDialog.Builder(context)
		.theme(Theme.LIGHT)
		.customView(customView, false /* wrap in scrollview, useful for longer dialogs */)
		.cancelable(false)
		.build();

		//设置对话框进度样式
		setupProgressbarStyle(dialog);

		if(!dialog.isShowing()) {
			dialog.show();
		}
		return dialog;
	}
	
	/**
	 * Recolours the indeterminate spinner with a CircularProgressDrawable. The colour is resolved
	 * in layers: material blue 600 is the fallback, the app theme's colorAccent replaces it if
	 * defined, and on API 21+ android:colorAccent replaces that in turn. The dialog's custom view
	 * must contain progressBar1, as dialog_doing does in showDoingDialog, or the lookup fails.
	 */
	public static void setupProgressbarStyle(MaterialDialog dialog) {
        Context context = dialog.getContext();
        ProgressBar progressBar = (ProgressBar) dialog.getCustomView().findViewById(R.id.progressBar1);
        int materialBlue = context.getResources().getColor(R.color.md_material_blue_600);
        int widgetColor = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(context, R.attr.colorAccent, materialBlue);
        if (Build.VERSION.SDK_INT >= 21) {
            widgetColor = com.afollestad.materialdialogs.util.DialogUtils.resolveColor(
                    context, android.R.attr.colorAccent, widgetColor); // allow app to use android:colorAccent instead
        }
        // The border width comes from the circular_progress_border dimension, which getDimension
        // returns in pixels.
        progressBar.setIndeterminateDrawable(
               new CircularProgressDrawable(widgetColor, context.getResources().getDimension(R.dimen.circular_progress_border)));

    }
	
	/**
	 * 有新版对话框
	 * @param context
	 * @param serverQiXinVersion
	 * @param cancelClickListener 点击【以后再说】按钮的回调
	 * @return
	 */
    public static Dialog  showHasNewVerAlert(Context context, final Version serverQiXinVersion, final OnClickListener cancelClickListener) {
    	// Builds the upgrade prompt from a server Version, showing the version string in the
    	// primary colour, the changelog lines, and buttons that either start a download or
    	// postpone it. Because the dialog is not cancelable, only these buttons close it.
    	View customView = LayoutInflater.from(context).inflate(R.layout.dialog_newversion, null);
    	((TextView) customView.findViewById(R.id.title)).setText(context.getString(R.string.new_version_found));
    	((TextView) customView.findViewById(R.id.version_text)).setText(serverQiXinVersion.getVersionStr());
    	((TextView) customView.findViewById(R.id.version_text)).setTextColor(context.getResources().getColor(R.color.colorPrimary) );
    	
    	
    	// The label defaults to the "update next time" text. An update type of "force" swaps it
    	// for cancel and reveals force_tips, and getUpdateType must not return null at this point.
    	int cancelString = R.string.update_next_time;
    	if (serverQiXinVersion.getUpdateType().equals("force")) {
    		// 是否显示此提示由服务端控制
    		customView.findViewById(R.id.force_tips).setVisibility(View.VISIBLE);
    		cancelString = R.string.cancel;
    		((Button) customView.findViewById(R.id.btn_no)).setText(context.getResources().getString(R.string.cancel));
    	}
    	
    	// Each changelog item is followed by a newline, so ["Fix A", "Add B"] gives "Fix A\nAdd
    	// B\n". An empty list shows no_version_log instead, and the list itself must not be null.
    	List<String> updateItems = serverQiXinVersion.getUpdateItems();
    	String tips = "";
    	if(updateItems.isEmpty()){
    		tips = context.getResources().getString(R.string.no_version_log);
    	}else{
    		for(String item : updateItems){
    			tips+=item+"\n";
    		}
    	}
    	
    	((TextView) customView.findViewById(R.id.tip)).setText(tips);
    	Log.d(TAG, "update log is : \n"+tips);
    	
    	MaterialDialog hasNewVerAlert = new MaterialDialog.Builder(context)
    	.theme(Theme.LIGHT)
    	.title(R.string.new_version_found)
    	.customView(customView, false)
    	.positiveText(R.string.update_right_now)
    	.negativeText(cancelString)
    	.positiveColorRes(R.color.colorAccent)
    	.negativeColorRes(R.color.colorAccent)
    	.cancelable(false)
    	.callback(new ButtonCallback() {
    		@Override
    		public void onPositive(MaterialDialog dialog) {
    			// Without mounted external storage no download starts; instead an error layout is
    			// inflated with the activity's progress_dialog_body as its root, which requires
    			// context to be an Activity.
    			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    				LayoutInflater layoutInflater = LayoutInflater.from(context);
    				View dialogView =
    						layoutInflater.inflate(R.layout.upgrade_progress_dialog,
    								(ViewGroup) ((Activity) context).findViewById(R.id.progress_dialog_body));
    				dialogView.findViewById(R.id.progress_dialog_btn_close).setVisibility(View.GONE);
    				((TextView) dialogView.findViewById(R.id.progress_dialog_text)).setText(context
    						.getResources().getString(R.string.sdcard_noexist));
    			} else {
    				// Otherwise a DownloadTask receives the server's URL and version string plus a
    				// DownloadTaskHandler on the same context, and the task is started.
    				String downloadUrl = serverQiXinVersion.getDownloadUrl();
    				String verStr = serverQiXinVersion.getVersionStr();
    				DownloadTask download =
    						new DownloadTask(context, new DownloadTaskHandler(
    								context), downloadUrl, verStr);
    				
    				download.execute(null, null, null);
    			}
    		}
    		
    		@Override
    		public void onNegative(MaterialDialog dialog) {
    			// Without a listener, postponing stores this version string through
    			// SharePrefUtils.setDelayedVersion. With one, the listener receives the negative
    			// button's view and nothing is stored.
    			if (cancelClickListener == null) {
    				SharePrefUtils.setDelayedVersion(context, serverQiXinVersion.getVersionStr());
    			} else {
    				View v = dialog.getActionButton(DialogAction.NEGATIVE);
    				cancelClickListener.onClick(v);
    			}
    		}
    		
    	})
    	.build();
    	
    	hasNewVerAlert.show();
    	return hasNewVerAlert;
    }

    /**
     * Reports that no upgrade is needed; the dialog is shown directly and is not returned to the
     * caller.
     */
    public static void showNoNewVerAlert(final Context context) {
    	MaterialDialog noNewVerTips = new MaterialDialog.Builder(context)
    	.theme(Theme.LIGHT)
    	.title(R.string.software_upgrade)
    	.content(R.string.no_need_upgrade)
    	.positiveText(R.string.ok)
    	.show();
    	
	}

	/**
	 * Reports that the organisation data needs no update, using the same one-button pattern as
	 * showNoNewVerAlert.
	 */
	public static void showNoNewOrgAlert(final Context context) {
		MaterialDialog noNewOrgTips = new MaterialDialog.Builder(context)
		.theme(Theme.LIGHT)
		.title(R.string.orgupdate_setting)
		.content(R.string.no_need_update_org)
		.positiveText(R.string.ok)
		.show();
	}

	/**
	 * The positive button forwards its view to yesListener when one is given, and cancel only
	 * closes. The dialog is shown before it is returned.
	 */
	public static Dialog showHasNewOrgAlert(final Context context,final OnClickListener yesListener) {
		final MaterialDialog hasNewOrgTips = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.orgupdate_setting)
				.content(R.string.new_org_to_update)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (yesListener != null) {
							yesListener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
						}
					}
				}) .show();
		
		return hasNewOrgTips;
	}
	
	/**
	 * Single-button notice. autoDismiss(false) is set on the shown dialog's builder only when
	 * listener is non-null; with no listener, the builder's default stays.
	 */
	public static Dialog showCommonDialog(Context context, String tip, final OnClickListener listener){
		final MaterialDialog dialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(tip)
				.positiveText(R.string.ok)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (listener != null) {
							listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
						}
					}
					
				}).show();
		if (listener != null) {
			dialog.getBuilder().autoDismiss(false);
		}
		return dialog;
	}
	
	/**
	 * Two-button dialog with caller-supplied text that is built but not shown, so the caller must
	 * call show(). The right button is positive and calls yesListener, the left is negative and
	 * calls noListener, each with its own view; null listeners are skipped.
	 */
	public static Dialog showCommonDialog(Context context, String title, String tip, String leftBtName, String rightBtName, final OnClickListener noListener, final OnClickListener yesListener){
		
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(title)
				.content(tip)
				.positiveText(rightBtName)
				.negativeText(leftBtName)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (yesListener != null) {
							yesListener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
						}
					}
					
					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						if(noListener != null){
							noListener.onClick(dialog.getActionButton(DialogAction.NEGATIVE));
						}
					}
				}).build();
		return dialog;
	}
	public static Dialog showDeleteTenementErrorDialog(Context context,final OnClickListener listener) {
		final MaterialDialog dialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.content(R.string.str_tips_destroy_team_err)
				.positiveText(R.string.str_btn_iknow)
				.callback(new ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (listener != null) {
							listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
						}
					}
					
				}).show();
		if (listener != null) {
			dialog.getBuilder().autoDismiss(false);
		}
		return dialog;
	}

	/**
	 * Single-item menu: ContextMenuDialog reports the tapped position, and position 0, the only
	 * item, opens system Settings. Any other position falls through the switch and does nothing.
	 */
	public static Dialog showNetworkCfgDialog(final Context context) {
		final String[] items = new String[]{
				context.getString(R.string.setting_networking)
		};
		String dialogTitle = context.getString(R.string.network_unavailable);
		ContextMenuDialog dialog = new ContextMenuDialog(context, dialogTitle, items, 1);
		dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
			@Override
			public void clickItem(int pos, int id) {
				Intent intent;
				switch (pos){
					case 0:
						intent = new Intent(Settings.ACTION_SETTINGS);
						context.startActivity(intent);
						break;
				}
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * 显示服务器配置对话框
	 */
	public static Dialog showServerCfgDialog(final Context context) {
		final String[] items = new String[]{
				context.getResources().getString(R.string.setting_servers)
		};
		String dialogTitle = context.getResources().getString(R.string.server_connect_fail);
		ContextMenuDialog dialog = new ContextMenuDialog(context, dialogTitle, items, 1);
		dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

			@Override
			public void clickItem(int pos, int id) {
				Intent intent;
				switch (pos) {

				case 0:
					intent = new Intent(context, ServerSettingActivity.class);
					context.startActivity(intent);
					break;
				}
			}
		});
		dialog.show();
		return dialog;
	}
	/**
	 * Non-cancelable WarningDialog2 whose button presses go to the DoneDialogClickListener; it is
	 * shown before it is returned.
	 */
	@Deprecated
	public static Dialog showUserInAnotherTeamDialog(Context context,DoneDialogClickListener listener){
		WarningDialog2 inAnotherTeamDialog = new WarningDialog2(context);
		inAnotherTeamDialog.setTitle(context.getResources().getString(R.string.tip));
		inAnotherTeamDialog.setTip(context.getResources().getString(R.string.you_are_in_another_team));
		inAnotherTeamDialog.setCancelable(false);
		inAnotherTeamDialog.setDialogClickListener(listener);
		inAnotherTeamDialog.show();
		return inAnotherTeamDialog;
	}
	
	/**
	 * Shows the remaining minutes for local, national and international calls, choosing each line
	 * the same way. A disabled type shows acquire_error. An enabled type with more than zero
	 * minutes shows the count plus the minute string, so 30 gives "30" followed by the unit, while
	 * zero or fewer shows the number in red before the unit. A null callTimeLimit leaves the
	 * layout's own texts.
	 */
	public static Dialog showAvailableDialog(Context context, CallTimeLimit callTimeLimit){
		CharSequence value ;
		View customView =  LayoutInflater.from(context).inflate(R.layout.dialog_available_minute, null);
		
		if(callTimeLimit!=null){
			Log.e(TAG, callTimeLimit.toString());
			
			if(callTimeLimit.isLocalCallEnable()){
				if(callTimeLimit.getLocalCallMin()>0){
					value = callTimeLimit.getLocalCallMin() + context.getResources().getString(R.string.minute);
				}else {
					// Html.fromHtml turns the font tag into a coloured span, and TextUtils.concat
					// keeps that span when appending the unit, which plain string concatenation
					// would drop.
					value = TextUtils.concat(Html.fromHtml("<font color='#E00000'>" + callTimeLimit.getLocalCallMin() + "</font>"),
							context.getResources().getString(R.string.minute));
				}
			}else {
				value = context.getResources().getString(R.string.acquire_error);
			}
			((TextView)customView.findViewById(R.id.local_call)).setText(value);
			
			if(callTimeLimit.isNationalCallEnable()){
				if(callTimeLimit.getNationalCallMin()>0){
					value = callTimeLimit.getNationalCallMin() + context.getResources().getString(R.string.minute);
				}else {
					value = TextUtils.concat(Html.fromHtml("<font color='#E00000'>" + callTimeLimit.getNationalCallMin() + "</font>"),
							context.getResources().getString(R.string.minute));
				}
			}else {
				value = context.getResources().getString(R.string.acquire_error);
			}
			((TextView)customView.findViewById(R.id.national_call)).setText(value);
			
			if(callTimeLimit.isInternationalCallEnable()){
				if(callTimeLimit.getInternationalCallMin()>0){
					value = callTimeLimit.getInternationalCallMin() + context.getResources().getString(R.string.minute);
				}else {
					value = TextUtils.concat(Html.fromHtml("<font color='#E00000'>" + callTimeLimit.getInternationalCallMin() + "</font>"),
							context.getResources().getString(R.string.minute));
				}
			}else {
				value = context.getResources().getString(R.string.acquire_error);
			}
			((TextView)customView.findViewById(R.id.international_call)).setText(value);
					
		}
		
		// A single OK button closes the dialog, which is shown before it is returned.
		MaterialDialog availableDialog = new MaterialDialog.Builder(context)
				.theme(Theme.LIGHT)
				.title(R.string.available_minute)
				.customView(customView, false)
				.positiveText(R.string.ok)
				.build();
		
		availableDialog.show();
		return availableDialog;
	}

}
