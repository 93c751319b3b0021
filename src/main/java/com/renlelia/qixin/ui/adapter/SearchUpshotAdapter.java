/*
 * Binds search results to rows of search_upshot_item, showing an avatar, a title, a timestamp, an
 * optional department and a snippet with the keyword marked in red. A caller passes the keyword
 * and the result list through setSearchUpshot, which lowercases the keyword and refreshes the
 * list. getView then reads both on each bind. Tapping a row's avatar opens a vcard or chat screen
 * chosen by the result's upshot type, and type 1 results compare their jid with the logged-in user
 * through ICoreService. A token given at construction can hide the department line.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CustomerServiceVcardActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.PersonalVcardActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

public class SearchUpshotAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater = null;
	
	private List<SearchUpshot> mSearchUpshots;
	
	/**
	 * Lowercased with Locale.ENGLISH so it matches status text lowercased the same way; while it
	 * is null, getView binds nothing.
	 */
	private String mKeyword = null;
    
	/**
	 * Stays -1 unless the three-argument constructor sets it; getView only compares it with
	 * UniversalSearcher.TOKEN_DIALPAD_QUERY.
	 */
	private int mToken =-1;
	
	/**
	 * Used from getView and the click handler to read the XMPP connection's bare user and service
	 * name; each such call can throw RemoteException.
	 */
	private ICoreService mCoreService;
	
	public SearchUpshotAdapter(Context context, ICoreService coreService) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCoreService = coreService;
	}
	
	public SearchUpshotAdapter(Context context, ICoreService coreService,int token) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCoreService = coreService;
		mToken = token;
	}
	
	/**
	 * Empties the previous list before storing the new one, so callers must hand over a fresh list
	 * each time: passing the same instance again clears it first and leaves the adapter with no
	 * rows.
	 */
	public void setSearchUpshot(String keyword, List<SearchUpshot> searchUpshot) {
		if (mSearchUpshots != null) {
			mSearchUpshots.clear();
		}
		
		if (keyword != null) {
			mKeyword = keyword.toLowerCase(Locale.ENGLISH);
		} else {
			mKeyword = null;
		}
		
		mSearchUpshots = searchUpshot;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mSearchUpshots == null ? 0 : mSearchUpshots.size());
	}

	@Override
	public Object getItem(int position) {
		// Returns null with no list or for a position past the end, which getView treats as
		// nothing to bind.
		return (mSearchUpshots == null || position >= mSearchUpshots.size() ? null : mSearchUpshots.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchUpshot upshot = (SearchUpshot)getItem(position);
		// With no keyword there is nothing to highlight, so the row is left unbound and
		// convertView is returned as given, even when null.
		if (upshot == null || mKeyword == null) {
			return convertView;
		}
		
		ViewHolder holder = null;
		// Child views are looked up once per inflated row and kept in its tag, so recycled rows
		// skip the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_upshot_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.search_upshot_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.search_upshot_last_message);
			holder.departmentView = (TextView) convertView.findViewById(R.id.search_upshot_department);
			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.search_upshot_participant_avatar);
			holder.timeStampView = (TextView) convertView.findViewById(R.id.search_upshot_timestamp);
			holder.timeStampView.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A new listener is set on every bind, so a recycled row opens the result it now shows,
		// not the one it first displayed.
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 opens a personal vcard; type 1 opens the user's own name card when the
				// bare jid equals the connection's bare user, otherwise an office vcard.
				if(upshot.getUpshotType() == 2){
					Intent intent = new Intent(mContext,PersonalVcardActivity.class);
					intent.putExtra("jid",upshot.getJid());
					mContext.startActivity(intent);
				} else if(upshot.getUpshotType() == 1){
					Intent intent = null;
					try {
						if(StringUtils.parseBareAddress(upshot.getJid()).equals(mCoreService.getXmppConnection().getBareXmppUser())) {
							intent = new Intent(mContext,MyNameCardActivity.class);
						}else{
							intent = new Intent(mContext,OfficeVcardActivity.class);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						return;
					}
					intent.putExtra("jid",upshot.getJid());
					mContext.startActivity(intent);
				} else if (upshot.getUpshotType() == 7){
					if(StringUtils.parseBareAddress(upshot.getJid()).contains("customerservice@jepublic")){
						Intent intent = new Intent(mContext, CustomerServiceVcardActivity.class);
						intent.putExtra("jid", upshot.getJid());
						String url = SharePrefUtils.getGeneralConfig(mContext, "client.customerService.vcard.url");
						if(TextUtils.isEmpty(url)){
							url="";
						}
						intent.putExtra("url", url);
						mContext.startActivity(intent);
					} else
						Utils.startChat(mContext, ChatActivity.class, upshot.getJid(), upshot.getName(), 4);
				} else if (upshot.getUpshotType() == 4){
					Utils.startChat(mContext, ChatActivity.class, upshot.getJid(), upshot.getName(), 2);
				}else if(upshot.getUpshotType() == 6){
					if (upshot.getJid().contains("conference")) {
					startChat(upshot.getJid(), upshot.getMessageId(), upshot.getName(), 2);
					} else if (upshot.getJid().contains("@jepublic")) {
						startChat(upshot.getJid(), upshot.getMessageId(), upshot.getName(), 4);
					} else if (upshot.getJid().equals("system_message")) {
						startChat(upshot.getJid(), upshot.getMessageId(), upshot.getName(), 1);
					} else if (upshot.getJid().contains("@")) {
						startChat(upshot.getJid(), upshot.getMessageId(), upshot.getName(), 1);
					} else {
						startChat(upshot.getJid(), upshot.getMessageId(), upshot.getName(), 32);
					}
				}else {
					Intent intent = new Intent(mContext, OfficeVcardActivity.class);
					intent.putExtra("jid", upshot.getJid());
					mContext.startActivity(intent);
				}
			}
		});

		// Room and public account avatars come from their helpers keyed by jid, other results
		// supply their own URL, and the default drawable is passed along with it.
		String imageUrl;
		if (upshot.getJid().contains("conference")) {
			imageUrl = ChatRoomHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
		}else if(upshot.getJid().contains("customerservice@jepublic")||upshot.getJid().contains("@jepublic")){
			imageUrl = PublicAccountHelper.getHelperInstance(mContext).getAvatarUrlByJid(upshot.getJid());
		}else{
			imageUrl = upshot.getAvatarUrl();
		}

		Drawable defaultDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, upshot.getJid(),
				upshot.getName());
		GlideImageLoader.loadAvaterImage(mContext,holder.avatarView,defaultDrawable,imageUrl);
		try {
			// The dial-pad token always hides the department.
			if(mToken == UniversalSearcher.TOKEN_DIALPAD_QUERY){
				holder.departmentView.setVisibility(View.GONE);
			}else if(upshot.getJid() != null && upshot.getJid().contains(mCoreService.getXmppConnection().getServiceName())){
				String deptName = PositionHelper.getHelperInstance(mContext).getOneDepartmentByJid(upshot.getJid());
				if(!TextUtils.isEmpty(deptName)){
					holder.departmentView.setVisibility(View.VISIBLE);
					holder.departmentView.setText(deptName);
				} else {
					holder.departmentView.setVisibility(View.GONE);
				}
			} else {
				holder.departmentView.setVisibility(View.GONE);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		holder.titleView.setText(upshot.getName());
		holder.timeStampView.setText(upshot.getTimeStamp());
		String status =  upshot.getUpshotString();
		
		// The search runs on a lowercased copy and the index is applied to the capitalized text.
		// For "alice wong" and keyword "wo", index is 6, the text becomes "Alice wong" and
		// characters 6 to 8 turn red.
		int index = status.toLowerCase(Locale.ENGLISH).indexOf(mKeyword);
		if (index >= 0) {
			if(Character.isLetter(status.toCharArray()[0])){
				status = status.replaceFirst(status.substring(0, 1), status.substring(0, 1).toUpperCase());
			}
			SpannableString spanStr = new SpannableString(status);
			ForegroundColorSpan cSpan = new ForegroundColorSpan(Color.RED);
			spanStr.setSpan(cSpan, index, index + mKeyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.contentView.setText(spanStr);
		} else {
			// Keyword not found in the text: highlight the sign instead
			if (Character.isLetter(status.toCharArray()[0])) {
				String upshotName = upshot.getSign();
				// The sign is swapped in literally: Pattern.quote and Matcher.quoteReplacement
				// stop regex characters in the sign, and any $ or \ in colorStr, from being
				// interpreted, and the result is rendered as HTML.
				String colorStr="<font color='#E00000'>"+upshotName.replaceFirst(status.substring(0, 1), status.substring(0, 1).toUpperCase())+"</font>";
				status = status.replaceFirst(Pattern.quote(upshot.getSign()), Matcher.quoteReplacement(colorStr)).replaceFirst(status.substring(0, 1), status.substring(0, 1).toUpperCase());
				holder.contentView.setText(Html.fromHtml(status));
			}else {
				holder.contentView.setText(status);
			}
		}

		return convertView;
	}
	
	/**
	 * Opens ChatActivity on the jid's XMPP URI, passing the message id, chat type and display name
	 * as extras.
	 */
	private void startChat(String jid, String messageID, String participantName, int chat_type) {
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.setData(Contact.makeXmppUri(jid));
		intent.putExtra("message_id", messageID);
		intent.putExtra("chat_type", chat_type);
		intent.putExtra("participant_name", participantName);
		mContext.startActivity(intent);
	}

	/**
	 * Cached child views of one row, stored in that row's tag.
	 */
	private static class ViewHolder {
		CircleImageView avatarView;
		TextView titleView;
		TextView departmentView;
		TextView contentView;
		TextView timeStampView;
	}
}
