/*
 * Reads and writes local contact records keyed by jid. Most calls go through the content resolver
 * on the contacts table URI, while the join queries run SQL straight on the readable encrypted
 * database from UserDataProvider. Reads turn rows into Contact objects, and some derive the short
 * pinyin from the name with ChineseHelper. Group-based reads join contacts to contactvsgroup and
 * department and sort by department sort number, then membership sort number. A shared instance is
 * created lazily and keeps the context from its first request.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactHelper {
	private static final String TAG = ContactHelper.class.getSimpleName();
	private Context mContext;
	/**
	 * Marked volatile so that a thread passing the unlocked null check in getHelperInstance sees a
	 * fully constructed object.
	 */
	private static volatile ContactHelper mContactHelper;

	public ContactHelper(Context context) {
		this.mContext = context;
	}

	
	/**
	 * Uses double-checked locking: only the first caller's context is stored, and contexts passed
	 * later are ignored. The constructor stays public, so separate instances can still exist.
	 */
	public static ContactHelper getHelperInstance(Context context) {
		if (mContactHelper == null) {
			synchronized(ContactHelper.class) {
				if (mContactHelper == null) {
					mContactHelper = new ContactHelper(context);
				}
			}
		}
		return mContactHelper;
	}
	
	/**
	 * Writes five columns; sex is not set on insert.
	 */
	public void addContact(Contact user) {
		ContentValues cv = new ContentValues();
		cv.put("jid", user.getJid());
		cv.put("name", user.getName());
		cv.put("pinyin", user.getPinYin());
		cv.put("status", user.getStatus());
		cv.put("status_update_time", user.getStatusUpdateTime());
		mContext.getContentResolver().insert(UserDataMeta.ContactsTable.CONTENT_URI, cv);
	}
	
	/**
	 * Changes only name and pinyin on rows whose jid matches; if no row matches, nothing is
	 * inserted.
	 */
	public void updateContact(Contact user) {
		ContentValues cv = new ContentValues();
		cv.put("name", user.getName());
		cv.put("pinyin", user.getPinYin());
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, cv, 
				"jid = ?", new String[]{user.getJid()});
	}
	
	public List<Contact> getContacts() {
		List<Contact> contactList = new ArrayList<Contact>();
		// The left joins keep contacts with no group, whose department sort number is null and so
		// sorts first in SQLite ascending order. A contact in several groups produces identical
		// selected columns, so DISTINCT keeps one row.
		String sql = "select distinct t1.jid, t1.name, t1.pinyin, t1.status, t1.status_update_time, t1.sex from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id order by t3.sortnum, t2.sortnum;";
		Log.d(TAG, "getContacts sql "+sql);
		Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, null);
		
		// Column indexes are resolved once before the loop. Status and status time are selected
		// but never copied into the Contact.
		int index_jid = cursor.getColumnIndex("jid");
		int index_name = cursor.getColumnIndex("name");
		int index_pinyin = cursor.getColumnIndex("pinyin");
		int index_sex = cursor.getColumnIndex("sex");
		while (cursor.moveToNext()) {
			String jid = cursor.getString(index_jid);
			String name = cursor.getString(index_name);
			String pinyin = cursor.getString(index_pinyin);
			String sex = cursor.getString(index_sex);
			Contact user = new Contact(jid);
			// Short pinyin is recomputed from the name, not from the stored pinyin column.
			user.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
			user.setName(name);
			user.setPinYin(pinyin);
			user.setSex(sex);
			contactList.add(user);
		}
		cursor.close();
	    return contactList;
	}
	
	public List<String> getContactJids() {
		List<String> contactList = new ArrayList<String>();
		String columns[] = {"jid"};
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
				columns, null, null, null);
		
		while (cursor.moveToNext()) {
			contactList.add(cursor.getString(0));
		}
		cursor.close();
		return contactList;
	}
	
	/**
	 * Builds a quoted, comma-separated jid list from contacts plus the friends table. For example,
	 * contacts a,b and friends b,c give 'a','b','c'.
	 */
	public String getAllContactJid() {
		StringBuffer strbf = new StringBuffer("");
		
		String columns[] = {"jid"};
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
				columns, null, null, null);
		
		while (cursor.moveToNext()) {
			strbf.append("'").append(cursor.getString(0)).append("',");
		}
		cursor.close();
		
		//添加临时好友
		String columns2[] = {"jid"};
		Cursor cursor2 = mContext.getContentResolver().query(UserDataMeta.FriendsTable.CONTENT_URI, 
				columns2, null, null, null);
		while (cursor2.moveToNext()) {
			// Duplicates are detected by substring search on the whole buffer. Including the
			// quotes and trailing comma stops 'b', from matching inside 'ab',.
			if(!strbf.toString().contains("'" + cursor2.getString(0) + "',")){
				strbf.append("'").append(cursor2.getString(0)).append("',");
			}
		}
		cursor2.close();
		
		// Strips the final comma; when both tables are empty the result is an empty string.
		if(strbf!=null&&strbf.length()>0){
			strbf.deleteCharAt(strbf.lastIndexOf(","));
		}
		return strbf.toString();
	}
	
	/**获取单个联系人信息
	 * @param jid
	 */
	public Contact getContact(String jid) {
		Contact contact = null;
		
		// A null or empty jid returns null without a query.
		if (!TextUtils.isEmpty(jid)) {
			
			String selection  = "jid=?";
			String[] selectionArgs = {jid};
			Cursor cursor  = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, null, selection, selectionArgs, null);
			// If several rows share the jid, the last one read wins.
			while (cursor.moveToNext()) {
				String jid_val = cursor.getString(cursor.getColumnIndex("jid"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				// A null status column reads as 0 here.
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				String statusTime = cursor.getString(cursor.getColumnIndex("status_update_time"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				contact = new Contact(jid_val);
				contact.setShortPinYin(ChineseHelper.hanziToShortPinyin(name));
				contact.setName(name);
				contact.setPinYin(pinyin);
				contact.setStatus(status);
				contact.setStatusUpdateTime(statusTime);
				contact.setSex(sex);
			}
			cursor.close();
		}
		
		return contact;
	}
	
	/**获取单个联系人信息
	 * @param jid
	 */
	public Contact getSimpleContact(String jid) {
		Contact contact = null;
		
		if (!TextUtils.isEmpty(jid)) {
			
			String selection  = "jid=?";
			String[] selectionArgs = {jid};
			Cursor cursor  = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
					new String[]{"jid", "status_update_time"}, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				String jid_val = cursor.getString(cursor.getColumnIndex("jid"));
				String statusTime = cursor.getString(cursor.getColumnIndex("status_update_time"));
				contact = new Contact(jid_val);
				contact.setStatusUpdateTime(statusTime);
			}
			cursor.close();
		}
		
		return contact;
	}
	
	public void updateStatusTime(String jid) {
		ContentValues values = new ContentValues();
		// The timestamp is stored as milliseconds since the epoch, written as text.
		values.put("status_update_time", String.valueOf(new Date().getTime()));
		String whereClause = "jid=?";
		String[] whereArgs = {jid};
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, whereClause, whereArgs);
	}
	
	/**
	 * A status change also refreshes the status update time, the same way updateStatusTime does.
	 */
	public void updateStatus(String jid, int status){
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("status_update_time", String.valueOf(new Date().getTime()));
		String whereClause = "jid=?";
		String[] whereArgs = {jid};
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, whereClause, whereArgs);
	}
	
	/**
	 * Only the name column changes, so the stored pinyin is not recomputed and can disagree with
	 * the new name.
	 */
	public void updateName(String jid, String origName){
		ContentValues values = new ContentValues();
		values.put("name", origName);
		String whereClause = "jid=?";
		String[] whereArgs = {jid};
		mContext.getContentResolver().update(UserDataMeta.ContactsTable.CONTENT_URI, values, whereClause, whereArgs);
	}
	
	/**获取单个人员状态
	 * @param jid
	 */
	public int getStatus(String jid){
		// Reads the whole row through getContact; a missing or empty jid yields 0.
		Contact contacts = getContact(jid);
		return contacts!=null ? contacts.getStatus():0;
	}
	
	/** 通过jid获取联系人昵称
	 * @param jid
	 */
	public String getUserNameByJid(String jid){
		// Returns an empty string when the jid is empty or no row matches; with duplicates, the
		// last row wins.
		String userName = "";
		if(!TextUtils.isEmpty(jid)){
			String columns[] = {"name"};
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
					columns, "jid=?", new String[]{jid}, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						userName= cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return userName;
	}
	
	/**根据jid删除联系人
	 * @param jid
	 */
	public void delContact(String jid){
		String whereClause = "jid=?";
		String[] whereArgs = {jid};
		mContext.getContentResolver().delete(UserDataMeta.ContactsTable.CONTENT_URI, whereClause,whereArgs);
	}
	
	
	/**
	 * An empty or null gid list returns at once, which also avoids building an invalid "in ()"
	 * clause.
	 */
	public List<Contact> getContactsByGids(boolean hasRootNode, String myJid, List<String> gidList) {
		List<Contact> contactList = new ArrayList<Contact>();
		
		if (gidList == null || gidList.isEmpty()) {
			return contactList;
		}
		
		// gids and jid are passed as bound arguments
		List<String> args = new ArrayList<String>();
		// myJid must be the first bound argument because its placeholder comes before the gid list
		// in the SQL. For example, hasRootNode true with gids g1,g2 gives args [myJid,g1,g2] and
		// placeholders "?,?".
		if (hasRootNode) {
			args.add(myJid);
		}
		StringBuffer gidBuffer = new StringBuffer();
    	for (String joinGid : gidList) {
    		gidBuffer.append("?,");
    		args.add(joinGid);
    	}
    	// Drops the trailing comma left by the loop, turning "?,?," into "?,?".
    	gidBuffer.deleteCharAt(gidBuffer.lastIndexOf(","));
		String sql = "";
		// Filtering on t3.id removes rows without a department, so these left joins act like inner
		// joins.
		if (!hasRootNode) {
			sql = "select distinct t1.jid, t1._id, t1.status, t1.sex, t1.name from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id where t3.id in (" + gidBuffer.toString() + ") order by t3.sortnum, t2.sortnum;";
		} else {
			// This variant adds group by t1.jid so that each contact appears once even across
			// several matching departments.
			sql = "select distinct t1.jid, t1._id, t1.status, t1.sex, t1.name from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id where t1.jid != ? and t3.id in (" + gidBuffer.toString() + ") group by t1.jid order by t3.sortnum, t2.sortnum;";
		}
		
		Log.d(TAG, "getContactsByGids sql "+sql);
		Cursor cursor = UserDataProvider.getHelperInstance(mContext).getReadableDatabase().rawQuery(sql, args.toArray(new String[args.size()]));
		
		int index_jid = cursor.getColumnIndex("jid");
		int index_name = cursor.getColumnIndex("name");
		int index_status = cursor.getColumnIndex("status");
		int index_sex = cursor.getColumnIndex("sex");
		while (cursor.moveToNext()) {
			String jid = cursor.getString(index_jid);
			String name = cursor.getString(index_name);
			int status = cursor.getInt(index_status);
			String sex = cursor.getString(index_sex);
			Contact user = new Contact(jid);
			user.setName(name);
			user.setStatus(status);
			user.setSex(sex);
			contactList.add(user);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		return contactList;
	}
	
	/**通过jid获取联系人拼音
	 * @param jid
	 */
	public String getUserPinyinByJid(String jid){
		String userPinyin = "";
		if (!TextUtils.isEmpty(jid)) {
			String selection  = "jid=?";
			String[] selectionArgs = {jid};
			Cursor cursor  = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
					new String[]{"pinyin"}, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				userPinyin = cursor.getString(0);
			}
			cursor.close();
		}
		return userPinyin;
	}
	
	/**获取单个人员状态
	 * @param jid
	 */
	public int getUserStatusByJid(String jid){
		int status = 0;
		String columns[] = {"status"};
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
				columns, "jid=?", new String[]{jid}, null);
		if (cursor.moveToNext()) {
			status= cursor.getInt(0);
		}
		cursor.close();
		return status;
	}
	
	
	/**根据jid判断联系人是否存在
	 * @param jid
	 */
	public boolean isContactExist(String jid){
		// Exists means at least one row matches the jid; an empty jid counts as absent without a
		// query.
		boolean isExist = false;
		if (TextUtils.isEmpty(jid)) {
			return isExist;
		}

		String columns[] = {"jid"};
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.ContactsTable.CONTENT_URI, 
				columns, "jid=?", new String[]{jid}, null);
		int count = cursor.getCount();
		isExist = count > 0 ? true : false;
		cursor.close();
		return isExist;
	}
	
	/**
	 * Deletes every contact that has no group membership, so contactvsgroup must be current before
	 * calling. The friends table is not touched.
	 */
	public void updateContactTable() {
		String whereClause = "jid NOT IN (SELECT jid FROM contactvsgroup) ";
		mContext.getContentResolver().delete(UserDataMeta.ContactsTable.CONTENT_URI, whereClause, null);
	}
	
	/**
	 * Counts membership rows, not distinct contacts, so a contact in two departments with the same
	 * tid counts twice. Memberships whose department is missing fail the tid test and are not
	 * counted.
	 */
	public int getContactCountByTid(String tid) {
		int count = 0;
		String sql = "select jid from contactvsgroup t1 left join department t2 on t1.gid = t2.id where t2.tid = ?";
		SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {tid});
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}
	
}
