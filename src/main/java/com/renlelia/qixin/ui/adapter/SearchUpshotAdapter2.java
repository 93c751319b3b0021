/*
 * Binds search results to rows of search_upshot_item, showing an avatar, a title and a snippet
 * labelled with where the hit came from, with the keyword marked in red through HTML.
 * setSearchUpshot stores the lowercased keyword and the list and refreshes the view. getView then
 * builds each row from them. Rows get no click handling, department or timestamp here.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;
import java.util.Locale;

public class SearchUpshotAdapter2 extends BaseAdapter {

	private Context mContext;
	
	private LayoutInflater mInflater = null;
	
	private VcardHelper mVcardHelper;
	
	private List<SearchUpshot> mSearchUpshots;
	
	/**
	 * While this is null, rows are still bound, just without highlighting.
	 */
	private String mKeyword = null;
	
	private ICoreService mCoreService;
	
	public SearchUpshotAdapter2(Context context, ICoreService coreService) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mCoreService = coreService;
		mVcardHelper = new VcardHelper(mContext);
	}
	
	/**
	 * The previous list is cleared before the new one is stored, so the same instance must not be
	 * passed again or it ends up empty.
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
		return (mSearchUpshots == null || position >= mSearchUpshots.size() ? null : mSearchUpshots.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchUpshot upshot = (SearchUpshot)getItem(position);
		// A position with no result leaves the row unbound and returns convertView as given.
		if (upshot == null) {
			return convertView;
		}
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_upshot_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.search_upshot_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.search_upshot_last_message);
			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.search_upshot_participant_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The avatar source depends on the jid: room and public account helpers for those jids,
		// and the result's own URL otherwise.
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
		holder.titleView.setText(upshot.getName());
		String status =  upshot.getUpshotString();
		
		// Appends a localized label naming the source of the hit, for example type 4 turns "team"
		// into "team" plus a space and the query_from_groups string. Types 3 and 5 also replace
		// MYSELF with the myself string. Types not listed get no label.
		switch (upshot.getUpshotType()) {
		case 1:
			status += " " + mContext.getString(R.string.query_from_contacts);
			break;
		case 3:
			status = status.replace("MYSELF", mContext.getString(R.string.myself));
			status += " " + mContext.getString(R.string.query_from_discuss_session);
			break;
		case 4:
			status += " " + mContext.getString(R.string.query_from_groups);
			break;
		case 6:
			status += " " + mContext.getString(R.string.query_from_history_message);
			break;

		case 2:
			status += " " + mContext.getString(R.string.query_from_local_contacts);
			break;
		case 5:
			status = status.replace("MYSELF", mContext.getString(R.string.myself));
			status += " " + mContext.getString(R.string.has_deleted);
			break;
			
		}
		
		// The text is lowercased for the search, so occurrences of any case match the lowercased keyword.
		int index = mKeyword == null ? -1 : status.toLowerCase(Locale.ENGLISH).indexOf(mKeyword);
		// This runs after the search, so the capitalization cannot affect whether the keyword is
		// found.
		if(Character.isLetter(status.toCharArray()[0])){
			status = status.replaceFirst(status.substring(0, 1), status.substring(0, 1).toUpperCase());
		}
		if (index >= 0) {
			// The match keeps the text's own case. For "Bob Alice" and "ali", index is 4,
			// giving "Bob <font color='red'>Ali</font>ce".
			status = status.substring(0, index) + "<font color='red'>" + status.substring(index, index + mKeyword.length())
					+ "</font>" + status.substring(index + mKeyword.length());
			holder.contentView.setText(Html.fromHtml(status));
		} else {
			holder.contentView.setText(status);
		}
		
		
		return convertView;
	}

	/**
	 * Cached child views of one row, kept in that row's tag.
	 */
	private static class ViewHolder {
		CircleImageView avatarView;
		TextView titleView;
		TextView contentView;
	}
}
