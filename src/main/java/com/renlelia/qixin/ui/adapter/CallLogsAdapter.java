/*
 * Binds a mixed RecyclerView list in which each CallLogsInfo entry becomes a call-log row, a
 * conference section title or a conference row, with the layout chosen from the entry's call-logs
 * type. History rows are filled straight from the CallLogsInfo. Conference rows come from a
 * Conference that the hosting PhoneFragment looks up by the entry's conf id. Every click handler
 * goes through the ICoreService taken from MainActivity, checking for a live call before it dials,
 * opens details or opens ConfOperationActivity. The adapter therefore needs a PhoneFragment that
 * is attached to a MainActivity.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallLogsInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.umeng.socialize.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

/*
 * 类名：CallLogsAdapter
 * 功能：CallLogs 列表
 */
public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {

	public static final String TAG = CallLogsAdapter.class.getSimpleName();

	/**
	 * Positions in this list are adapter positions, and each entry's getCallLogsType value becomes
	 * its view type.
	 */
	private List<CallLogsInfo> mCallLogsInfos;

	private Fragment mFragment;
	private Context mContext;
	/**
	 * Fetched once in the constructor. Each remote call on it can throw RemoteException, which the
	 * handlers print and then continue past.
	 */
	private ICoreService mCoreService;

	/**
	 * Static, so every adapter instance shares it. It turns epoch milliseconds into the full
	 * date-time string passed to DateUtils.getFriendlyFormatTimeByDate.
	 */
	private static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Appended after the friendly date in a booked conference's description.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	/**
	 * When true, a caller with no locally stored nickname gets the CallMenuUtils call menu instead
	 * of a plain phone call.
	 */
	private boolean isNTXUser = false;

	/**
	 * The fragment must already be attached, because getActivity() is read here and cast to
	 * MainActivity. Any other host activity throws ClassCastException.
	 */
	public CallLogsAdapter(Fragment fragment, List<CallLogsInfo> list, boolean isNTX) {
		mCallLogsInfos = list;
		mFragment = fragment;
		mContext = mFragment.getActivity();
		mCoreService = ((MainActivity) mContext).getCoreService();
		isNTXUser = isNTX;
	}

	@Override
	public CallLogsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Only view types 0, 1 and 2 map to a layout. Any other value leaves -1, which inflate
		// cannot resolve.
		int layoutId = -1;
		switch (viewType) {
			case 0: // 通话记录
				layoutId = R.layout.call_log_list_item;
				break;
			case 1: // 会议分组标题
				layoutId = R.layout.conference_section_list_item;
				break;
			case 2: // 会议条目
				layoutId = R.layout.conference_divider_item;
				break;
		}
		// attachToRoot is false because the RecyclerView adds the row itself, while parent still
		// supplies the layout params.
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);//不自动添加到根布局中
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(CallLogsAdapter.ViewHolder viewHolder, int position) {
		// One entry can go through both builders: the history builder when its JID is non-empty,
		// and the conference builder when the fragment finds a Conference for its conf id. An
		// entry with neither keeps whatever the reused holder last showed.
		CallLogsInfo callLogsInfo = mCallLogsInfos.get(position);
		Conference conference = ((PhoneFragment) mFragment).getConferenceByConfId(callLogsInfo.getConfId());
		if (!TextUtils.isEmpty(callLogsInfo.getCallJid())) {
			//设置通话记录列表视图显示
			buildHistoryView(viewHolder, callLogsInfo);
		}
		if (conference != null) {
			//设置会议列表视图显示
			buildConfListView(viewHolder, conference);
		}
	}

	/**
	 * The conference layouts have no contact_img, so avatar can be null there. Clearing the
	 * pending Glide request and the drawable stops a reused holder from showing an old avatar or
	 * getting a late load.
	 */
	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		ImageView imageView = holder.avatar;
		if (imageView != null) {
			Glide.clear(imageView);
			imageView.setImageDrawable(null);
		}
	}

	/*
     * 设置通话记录列表视图显示
     */
	public void buildHistoryView(ViewHolder viewHolder, CallLogsInfo callLogsInfo) {
		// These are final because the click and long-click listeners created below capture them.
		final String callJid = callLogsInfo.getCallJid();
		final String groupId = callLogsInfo.getGroupId();
		final int callType = callLogsInfo.getCallType();
		final int dataType = callLogsInfo.getDataType();
		final String callDate = callLogsInfo.getCallDate();
		final String callNum = callLogsInfo.getCallNum();
		String callName = callLogsInfo.getCallName();
		// callName wins when it is non-empty. For example, callName "" with callerName "Li"
		// displays "Li".
		String callerName = TextUtils.isEmpty(callName) ? callLogsInfo.getCallerName() : callName; // 通话记录中昵称
		final String name = callerName;
		// dataType 0 is a call record. Any other value is a conference record, which shows
		// callName as is and hides the call tips and the missed count.
		if (dataType == 0) {
			viewHolder.name.setText(callerName);
			viewHolder.callTips.setVisibility(View.VISIBLE);
			viewHolder.buttonInfo.setImageResource(R.drawable.icon_nacard_call_n);
		} else {
			viewHolder.name.setText(callName);
			viewHolder.callTips.setVisibility(View.GONE);
			viewHolder.missCallCount.setVisibility(View.GONE);
			viewHolder.buttonInfo.setImageResource(R.drawable.icon_detail_n);
		}
		// callDate holds epoch milliseconds as text. The formatted result has "yesterday" swapped
		// for the localized string. Non-numeric or null text makes Long.valueOf throw
		// NumberFormatException, and the fallback then shows the current time without that swap.
		try {
			String date_string = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(Long.valueOf(
					callDate).longValue())));
			viewHolder.data.setText(date_string.replace("yesterday", mContext.getString(R.string.yesterday_text)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			String date_string = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(
					(new Date()).getTime())));
			viewHolder.data.setText(date_string);
		}
		viewHolder.callCount.setVisibility(View.GONE);
		ImageView avatar = viewHolder.avatar;
		// Call records load the contact's avatar URL over a default built from JID and name.
		// Conference records pass an empty URL, so only the default conference drawable applies.
		if (dataType == 0) {
			Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, callJid, callerName);
			GlideImageLoader.loadCircleImage(mContext, avatar, defAvaterDrawable, VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(callJid));
		} else {
			Drawable defAvaterDrawable = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultConfDrawable(mContext);
			GlideImageLoader.loadCircleImage(mContext, avatar, defAvaterDrawable, "");
		}

		//各类型单击效果
		viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果正在通话，不允许再出发呼叫按钮事件
				try {
					// If this check throws RemoteException, it is skipped and dialing goes ahead.
					if (mCoreService.getSipPhoneManager().isCalling()) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (dataType == 0) {
					//拨打普通电话或企信电话
					boolean isContactJID = false;
					// parseBareAddress drops the resource part of the JID, e.g. "a@host/res"
					// becomes "a@host", so the vCard lookup matches the stored contact.
					String callJids = StringUtils.parseBareAddress(callJid);
					String nickName = VcardHelper.getHelperInstance(mContext).getNickNameByJid(callJids);
					if (!TextUtils.isEmpty(nickName)) { //企信联系人
						isContactJID = true;
					}
					// There are three outcomes. No nickname and an NTX user gives the call menu. A
					// known contact gives the softphone call, or a warning dialog when the
					// softphone is not allowed. No nickname and not an NTX user gives a plain
					// phone call to callNum.
					if (TextUtils.isEmpty(nickName) && isNTXUser) { //不在本地保存，并且是qixin用户
						CallMenuUtils.showCallMenu(mContext, mCoreService, callNum, StringUtils.parseBareAddress(callJid), name, null);
					} else {
						if (isContactJID) { //通讯录中存在
							if (!PhoneUtils.isAllowUseSoftphone(mContext)) { //不允许使用软电话
								String cellPhone = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(callJid);
								// The dialog shows the contact's work cell number, or callNum when
								// that is empty.
								DialogUtils.showWarningDialog(mContext,
										mContext.getResources().getString(R.string.change_gsm_call),
										TextUtils.isEmpty(cellPhone) ? callNum : cellPhone);
							} else { //企信联系人，并允许使用
								Intent inCallIntent = new Intent(mContext, InCallActivity.class);
								// InCallActivity reads this action and these extras to start the
								// outgoing call with the call prefix forced on.
								inCallIntent.setAction("make_call_action");
								inCallIntent.putExtra("makecall", callNum);
								inCallIntent.putExtra("always_add_callprefix", true);
								inCallIntent.putExtra("participant", StringUtils.parseBareAddress(callJid));
								inCallIntent.putExtra("name", name);
								mContext.startActivity(inCallIntent);
							}
						} else {
							//不在通讯录中，非qixin用户，拨打普通电话
							PhoneUtils.callPhone(mContext, callNum);
						}
					}
				} else {
					//拨打会议电话
					getConfMembers(groupId);
				}
			}
		});

		//长点击删除记录
		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			// A new dialog is built on each bind, while itemDelete is already set because instance
			// fields are initialized during construction.
			ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemDelete, 1);

			@Override
			public boolean onLongClick(View view) {
				// 打开对话框
				dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
					@Override
					public void clickItem(int resId, int position) {
						switch (resId) {
							// Index 0 is the only entry in itemDelete. Call records are deleted by
							// their callDate through the SIP phone manager, and conference records
							// by groupId. Nothing here refreshes the list.
							case 0:
								if (dataType == 0) {
									try {
										mCoreService.getSipPhoneManager().deleteCallLog(callDate);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else {
									//删除会议数据
									ConverseLogHelper.getHelperInstance(mContext).delConfLog(groupId);
								}
								break;
						}
					}
				});
				dialog.show();
				// Returning true consumes the long press, so releasing it does not fire the item
				// click listener.
				return true;
			}
		});

		//单击查看详细记录
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call records open CallDetailsActivity only when no call is active, and a
				// RemoteException opens nothing. Conference records reload their members and open
				// ConfOperationActivity, going ahead even if the isCalling check threw.
				if (dataType == 0) {
					try {
						if (!mCoreService.getSipPhoneManager().isCalling()) {
							Intent i = new Intent(mContext, CallDetailsActivity.class);
							i.putExtra("callName", name); // 通话记录中昵称
							i.putExtra("callNum", callNum);
							i.putExtra("callJid", callJid);
							i.putExtra("groupId", groupId);
							i.putExtra("callType", callType);
							mContext.startActivity(i);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					//拨打会议电话
					try {
						if (mCoreService.getSipPhoneManager().isCalling()) {
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					getConfMembers(groupId);
				}
			}
		});

		//设置通话记录相应文字显示颜色
		TextPaint tp = viewHolder.name.getPaint();
		// Boldness and colours are reset on every bind because holders are reused. A missed-call
		// row turns the date red, for example, and a later row has to undo that.
		tp.setFakeBoldText(false);
		viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
		viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
		viewHolder.data.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
		if (dataType == 0) {
			// callType 3 is incoming, 1 is outgoing and 4 is missed. Any other value leaves
			// typeIcon and the callTips text from the holder's previous binding.
			switch (callType) {
				case 3: // 呼入
					viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallIncoming(viewHolder.typeIcon.getContext()));

					viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callTips.setText(mContext.getResources().getString(R.string.call_in));
					viewHolder.missCallCount.setVisibility(View.GONE);
					tp.setFakeBoldText(false);
					break;
				case 1: // 呼出
					viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallOutgoing(viewHolder.typeIcon.getContext()));

					viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callTips.setText(mContext.getResources().getString(R.string.call_out));
					viewHolder.missCallCount.setVisibility(View.GONE);
					tp.setFakeBoldText(false);
					break;
				case 4: // 未接
					viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallMissed(viewHolder.typeIcon.getContext()));

					viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
					viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_red));
					viewHolder.data.setTextColor(mContext.getResources().getColor(R.color.main_red));
					viewHolder.callTips.setTextColor(mContext.getResources().getColor(R.color.main_red));
					viewHolder.callTips.setText(mContext.getResources().getString(R.string.calllog_miss));
					// The count is per JID and is shown only above one. For example, 3 displays
					// "(3)", while 1 hides the view.
					int misscallCount = CallLogHelper.getHelperInstance(mContext).getMissCallCountById(callJid);
					if (misscallCount > 1) {
						viewHolder.missCallCount.setVisibility(View.VISIBLE);
						viewHolder.missCallCount.setText("(" + misscallCount + ")");
					} else {
						viewHolder.missCallCount.setVisibility(View.GONE);
					}
					tp.setFakeBoldText(false);
					break;
			}
		}
	}

	/*
	 * 设置会议列表视图显示
	 */
	public void buildConfListView(ViewHolder holder, final Conference conference) {
		Date mStartTimeStamp;
		try {
			// The start time is epoch milliseconds as text. Unparseable text falls back to the
			// current time.
			mStartTimeStamp = new Date(Long.parseLong(conference.getStartTime()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			mStartTimeStamp = new Date(new Date().getTime());
		}
		String mDate = DateUtils.getFriendlyTimeStringByDate(mContext, mStartTimeStamp);
		holder.confTitle.setText(conference.getConfTitle());
		Log.d(TAG, "confStatus: " + conference.getStatus());
		// Status 0 (running) shows red text with no description. Status 1 (booked) shows green
		// text plus the start time. Any other status leaves the holder's previous status text and
		// description.
		if (conference.getStatus() == 0) { // 会议进行中
			holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.red));
			holder.confStatus.setText(mContext.getResources().getString(R.string.conf_running));
			holder.confDesc.setVisibility(View.GONE);
		} else if (conference.getStatus() == 1) { // 预约会议
			holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.green));
			holder.confStatus.setText(mContext.getResources().getString(R.string.conf_appointing));
			holder.confDesc.setVisibility(View.VISIBLE);
			// The placeholder receives the friendly date, a space and HH:mm, e.g. the friendly
			// date followed by " 14:30".
			holder.confDesc.setText(String.format(mContext.getResources().getString(R.string.conf_appoint_desc), mDate + " " + mSimpleDateFormat.format(
					mStartTimeStamp)));
		}
		final ViewHolder finalHolder = holder;
		// A tap on the row forwards to confBtn, so both run the same listener. callOnClick needs
		// API 15 and, unlike performClick, plays no click sound.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
					finalHolder.confBtn.callOnClick();
				} else {
					finalHolder.confBtn.performClick();
				}
			}
		});

		//拨打会议电话
		holder.confBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JeLog.d(TAG, "------currentConfId: " + mCoreService.getConferenceManager().getConfId()
							+ "         mconfCid:  " + conference.getConfId()
							+ "   type: " + conference.getType()
							+ "     current conf is null:" + (mCoreService.getSipPhoneManager().getCurrentCall()
							== null ? true : false)
							+ "         isBackToMain: " + ((MainActivity) mContext).isBackToMain());

					// A conference opens in history mode only when there is no current call and
					// MainActivity is not returning to a call. If its id matches neither the core
					// service's conf id nor MainActivity's, a toast refuses the tap. Otherwise it
					// opens in back-to-main mode.
					if ((mCoreService.getSipPhoneManager().getCurrentCall() == null) &&
							!((MainActivity) mContext).isBackToMain()) { //第一次创建会议
						Intent intent = new Intent(mContext, ConfOperationActivity.class);
						intent.putExtra("view_flag", ConfOperationActivity.CONF_VIEW_STATUS_HISTORY);
						intent.putExtra("conf_serial", conference.getConfSerial());
						intent.putExtra("conf_id", conference.getConfId());
						intent.putExtra("conference", conference);
						intent.putExtra("isFromConfList", true);
						mContext.startActivity(intent);
					} else if (!(mCoreService.getConferenceManager().getConfId().equals(conference.getConfId()))
							&& !((MainActivity) mContext).getConfID().equals(conference.getConfId())) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT).show();
					} else { //当前正在进行会议或会议之前所在的一方
						Intent intent = new Intent(mContext, ConfOperationActivity.class);
						intent.putExtra("view_flag", ConfOperationActivity.CONF_BACK_TO_MAIN);
						intent.putExtra("conf_serial", conference.getConfSerial());
						intent.putExtra("conf_id", conference.getConfId());
						intent.putExtra("conference", conference);
						intent.putExtra("isFromConfList", true);
						mContext.startActivity(intent);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mCallLogsInfos.size();
	}

	@Override
	public int getItemViewType(int position) { //获取指定位置 Item 的类型
		// The returned value must be 0, 1 or 2 to match a layout in onCreateViewHolder.
		return mCallLogsInfos.get(position).getCallLogsType();
	}

	/**
	 * Labels for the long-press menu. Its single entry is index 0, which the delete branch
	 * handles.
	 */
	private int[] itemDelete = {R.string.delete_call_log};

	/*
     * 获取会议成员信息
     */
	public void getConfMembers(String confId) {

		// The conference is read from local storage by confId, which callers pass from the
		// record's groupId.
		Conference mConference = ConferenceHelper.getHelperInstance(mContext).getConference(mContext, confId);
		{
			try {
				// Both lists are cleared before the addAll below, so members of a previously
				// opened conference do not carry over.
				mCoreService.getContactManager().getPickList().clearPickList();
				mCoreService.getConferenceManager().clearMembersList();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		{
			try {
				// Members are loaded by the conference's serial, not its id, and added to the core
				// service's member list for ConfOperationActivity.
				mCoreService.getConferenceManager().getMembersList().addAll(
						ConferenceHelper.getHelperInstance(mContext).getConfMemberInfo(mContext, mConference.getConfSerial()));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		/**
		 * 跳到会议操作页面
		 */
		Intent intent = new Intent(mContext, ConfOperationActivity.class);
		intent.putExtra("view_flag", ConfOperationActivity.CONF_VIEW_STATUS_HISTORY);
		intent.putExtra("conf_serial", mConference.getConfSerial());
		intent.putExtra("conf_id", mConference.getConfId());
		intent.putExtra("conference", mConference);
		// false marks this path as opened from a call record, while the conference-row button
		// passes true.
		intent.putExtra("isFromConfList", false);
		mContext.startActivity(intent);
	}

	/**
	 * This only swaps the list reference. The caller must notify the adapter for the RecyclerView
	 * to redraw.
	 */
	public void setDataSource(List<CallLogsInfo> lists) {
		mCallLogsInfos = lists;
	}

	/**
	 * One holder class serves all three layouts. Any view missing from the inflated layout stays
	 * null, which is why the avatar is null-checked on recycle.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView avatar; // 联系人头像
		public ImageView typeIcon; // 通话记录类型图标（呼入、呼出、未接）
		public ImageButton buttonInfo; // 直接拨号按钮
		public TextView name; // 联系人昵称或号码，联系人地址描述（通话详单）
		public TextView data; // 通话记录通话时间
		public TextView callCount; // 通话次数
		public TextView callTips; // 通话记录类型提示（呼入、呼出、未接）
		public TextView missCallCount; // 未接来电数量
		public TextView confTitle; // 会议名称
		public TextView confStatus; // 会议通话状态
		public TextView confDesc; // 会议描述（预约时间）
		public ImageButton confBtn; // 拨打按钮

		public ViewHolder(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.contact_img);
			typeIcon = (ImageView) view.findViewById(R.id.call_type_icons);
			buttonInfo = (ImageButton) view.findViewById(R.id.button_info);
			name = (TextView) view.findViewById(R.id.name);
			data = (TextView) view.findViewById(R.id.call_count_and_date);
			callCount = (TextView) view.findViewById(R.id.call_count);
			callTips = (TextView) view.findViewById(R.id.call_tips);
			missCallCount = (TextView) view.findViewById(R.id.misscall_count);
			confTitle = (TextView) view.findViewById(R.id.conference_title);
			confStatus = (TextView) view.findViewById(R.id.conference_status);
			confDesc = (TextView) view.findViewById(R.id.conference_desc);
			confBtn = (ImageButton) view.findViewById(R.id.conference_button);
		}
	}

}
