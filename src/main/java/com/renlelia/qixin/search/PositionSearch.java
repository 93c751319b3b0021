/*
 * Searches position records for numeric keywords, matching the telephone, extension phone and job
 * number columns through a content provider query. Each visible matching field becomes one scored
 * SearchUpshot. find runs the query only when Utils.isNumeric accepts the keywords. queryPhone
 * builds the selection from an optional tid filter and an optional excluded jid, and caps the row
 * count through a "limit" URI parameter. It then checks each of the three fields of a row on its
 * own, so one row can yield up to three results. Whether a field is shown comes from MetaHelper,
 * and its score from SearchMatcher.calcMatch.
 */
package com.renlelia.qixin.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.MetaHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PositionSearch implements ISearchStrategy {
    /**
     * name and avatarUrl come from scalar subqueries against vcards on the row's jid, so a
     * position with no vcard row gets null for both.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
            "tid", "jid", "telephone", "extphone", "jobnumber",
    	    "(SELECT vcards.nickname FROM vcards WHERE vcards.jid=positions.jid) AS name",
	    "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=positions.jid) AS avatarUrl"
    };
    
    private final ContentResolver mResolver;
    private Context mContext;
    /**
     * Row cap passed to the provider; -1 sends the plain content URI with no limit parameter.
     */
    private int mUpshotsLimit = JeApplication.SEARCH_RESULT_LIMIT_COUNT;
    /**
     * Only the three-argument constructor sets this; when it is non-empty, rows are restricted to
     * this tid.
     */
    private String mTid;
    /**
     * When not null, rows with this jid are excluded from the query.
     */
    private String mIgnoreJid = null;
    
    /**
     * Leaves mTid null, so rows of every tid are searched.
     */
    public PositionSearch(Context context, ContentResolver resolver) {
        this.mResolver = resolver;
        mContext = context;
    }
    
    public PositionSearch(Context context, ContentResolver resolver, String tId) {
        this.mContext = context;
        this.mResolver = resolver;
        mTid = tId;
    }
    
    /**
     * Takes effect only for later find calls; passing null turns the exclusion off again.
     */
    public void ignoreJid(String jid) {
        mIgnoreJid = jid;
    }
    
    /**
     * Returns null when there is no resolver and an empty list when the keywords are not numeric;
     * otherwise the list holds whatever queryPhone appended.
     */
    @Override
    public List<SearchUpshot> find(String keywords) {
        List<SearchUpshot> upshots = null;
        if(mResolver == null) {
            return upshots;
        }
        
        upshots = new ArrayList<SearchUpshot>();
        boolean isNum = Utils.isNumeric(keywords);
        if(isNum) {
            queryPhone(keywords, upshots);
        }
        
        return upshots;
    }
    
    /**
     * Appends to the caller's list instead of returning a new one, so matches from several fields
     * and rows collect in one list.
     */
    private void queryPhone(String keywords, List<SearchUpshot> upshots) {
        // 通过Uri的limit参数限制搜索结果数量，-1表示不限制
    	Uri queryUri ;
    	if(-1==mUpshotsLimit){
    		queryUri = UserDataMeta.PositionTable.CONTENT_URI;
    	}else{
    		// The value is written as offset,count, so a limit of 20 becomes "0,20".
    		queryUri = UserDataMeta.PositionTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0," + mUpshotsLimit).build();
    	}
        // The keywords are wrapped in % on both sides, so "123" matches a number that contains it
        // anywhere.
        String pattern = "%"+keywords+"%";
        String selection = "(telephone like ? or extphone like ? or jobnumber like ?)";
    	String[] selectionArgs = new String[]{ pattern, pattern, pattern };
    	// Placeholder order must match argument order: tid first, then the three patterns, then
    	// the excluded jid. For example, tid "t1", ignore "j9" and keywords "123" give "tid = ?
    	// AND (…) and jid!=?" with {"t1","%123%","%123%","%123%","j9"}.
    	if(!TextUtils.isEmpty(mTid)){
    		selection = "tid = ? AND "+ selection;
    	    selectionArgs = new String[]{ mTid, pattern, pattern, pattern};
    	}
    	if(mIgnoreJid != null) {
    	    selection = selection + " and jid!=?";
    	    if(!TextUtils.isEmpty(mTid)) {
    	        selectionArgs = new String[]{ mTid, pattern, pattern, pattern, mIgnoreJid };
    	    }else {
    	        selectionArgs = new String[]{ pattern, pattern, pattern, mIgnoreJid };
    	    }
    	}
        Cursor cursor = mResolver.query(queryUri, PHONE_PROJECTION, selection, selectionArgs, null);
        
        // A null cursor adds nothing; the cursor is closed only inside this branch.
        if(cursor != null && !cursor.isClosed()) {
            int index_tid = cursor.getColumnIndex("tid");
            int index_jid = cursor.getColumnIndex("jid");
            int index_telephone = cursor.getColumnIndex("telephone");
            int index_extphone = cursor.getColumnIndex("extphone");
            int index_jobnumber = cursor.getColumnIndex("jobnumber");
            int index_name = cursor.getColumnIndex("name");
            int index_avatarUrl= cursor.getColumnIndex("avatarUrl");
            
            SearchMatcher match;
            while(cursor.moveToNext()) {
                String tid = cursor.getString(index_tid);
                String jid = cursor.getString(index_jid);
            	String telephone = cursor.getString(index_telephone);
            	String extphone = cursor.getString(index_extphone);
            	String jobnumber = cursor.getString(index_jobnumber);
            	String name = cursor.getString(index_name);
            	String avatarUrl = cursor.getString(index_avatarUrl);
            	SearchUpshot upshot;
            	// The SQL filter passes a whole row, so each field is tested again here to find
            	// which one actually contains the keywords.
            	if(!TextUtils.isEmpty(telephone) && telephone.contains(keywords)) {
            	    // The show mode is looked up per tid, jid and field key; an empty mode or
            	    // "show" lets the match through, and any other value hides this field only.
            	    String showMode = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "telephone");
            	    if(TextUtils.isEmpty(showMode) || showMode.equals("show")){
            	    	// Splitting on ";" scores a field that holds several numbers by its best
            	    	// part, and that part becomes the displayed matchString.
            	    	match = SearchMatcher.calcMatch(telephone, keywords, true, ";");
                    upshot = new SearchUpshot(1, match.matchString, match.matchValue, name, jid);
                    upshot.setAvatarUrl(avatarUrl);
                	// Recycling clears matchString and matchValue, so it must come after the
                	// upshot has read them.
                	match.recycle();
                    upshots.add(upshot);
                	}
                }
                if (!TextUtils.isEmpty(extphone) && extphone.contains(keywords)) {
                	String showMode = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "extTelephone");
            	    if(TextUtils.isEmpty(showMode) || showMode.equals("show")){
            	    	match = SearchMatcher.calcMatch(extphone, keywords, true, ";");
                	    upshot = new SearchUpshot(1, match.matchString, match.matchValue, name, jid);
                	    upshot.setAvatarUrl(avatarUrl);
                	    match.recycle();
                	    upshots.add(upshot);
            	    }
                }
                if(!TextUtils.isEmpty(jobnumber) && jobnumber.contains(keywords)) {
                	String showMode = MetaHelper.getHelperInstance(mContext).getShowMode(tid, jid, "jobNumber");
            	    if(TextUtils.isEmpty(showMode) || showMode.equals("show")){
	            	match = SearchMatcher.calcMatch(jobnumber, keywords, true, ";");
	                upshot = new SearchUpshot(1, match.matchString, match.matchValue, name, jid);
	                upshot.setAvatarUrl(avatarUrl);
	                match.recycle();
	                upshots.add(upshot);
            	    }
                }
            }
            
            cursor.close();
        }
    }
}
