/*
 * Serves one encrypted SQLCipher database per signed-in user through the Android ContentProvider
 * interface, and keeps one shared SqliteHelper that both the provider and the static methods use.
 * createUserDB stores the key and the file name first, and getHelperInstance can later rebuild the
 * helper from those two values. closeUserDB drops the helper so that a different user's file can
 * be opened. query, insert, bulkInsert, update and delete turn each URI into a numeric code
 * through uriMatcher and then into a table name. After a change they notify observers of the
 * matching URI, and the cursors that query returns listen on that URI.
 */
package com.renlelia.qixin.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.regex.Pattern;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class UserDataProvider extends ContentProvider {

	private static final String TAG = UserDataProvider.class.getSimpleName();

	/**
	 * Codes come in pairs: the odd code is the whole-table URI and the next even code is the
	 * single-row "table/#" URI, for example 1 for "contacts" and 2 for "contacts/5". update and
	 * delete test code % 2 == 0 to find item URIs, so every new pair must keep this odd/even
	 * order.
	 */
	private static final int CONTACTS = 1;

	private static final int CONTACTS_ID = 2;

	private static final int VCARDS = 3;

	private static final int VCARDS_ID = 4;

	private static final int MESSAGES = 5;

	private static final int MESSAGES_ID = 6;

	private static final int SESSIONS = 7;

	private static final int SESSIONS_ID = 8;

	private static final int GROUPS = 9;

	private static final int GROUPS_ID = 10;

	private static final int ROOMS = 11;

	private static final int ROOMS_ID = 12;

	private static final int CONFERENCE = 13;

	private static final int CONFERENCE_ID = 14;

	private static final int NONTEXTMESSAGES = 15;

	private static final int NONTEXTMESSAGES_ID = 16;

	private static final int OFFLINEFILES = 17;

	private static final int OFFLINEFILES_ID = 18;

	private static final int AVATAR = 19;

	private static final int AVATAR_ID = 20;

	private static final int LOCALGROUPMAP = 21;

	private static final int LOCALGROUPMAP_ID = 22;

	private static final int LOCALGROUP2CONTACT = 23;

	private static final int LOCALGROUP2CONTACT_ID = 24;

	private static final int LOCALMAPTABLE = 25;

	private static final int LOCALMAPTABLE_ID = 26;

	private static final int BASEMESSAGE = 27;

	private static final int BASEMESSAGE_ID = 28;

	private static final int CONFERENCEPROPERTY = 29;

	private static final int CONFERENCEPROPERTY_ID = 30;

	private static final int CALLLOGTABLE = 31;

	private static final int CALLLOGTABLE_ID = 32;

	private static final int CALLLOGGROUPTABLE = 33;

	private static final int CALLLOGGROUPTABLE_ID = 34;

	private static final int SYSTEMMESSAGES = 35;

	private static final int SYSTEMMESSAGES_ID = 36;

	private static final int EXTERNALVCARDS = 37;

	private static final int EXTERNALVCARDS_ID = 38;

	private static final int DISCUSSGROUPS = 39;

	private static final int DISCUSSGROUPS_ID = 40;

	private static final int DEPARTMENTS = 41;

	private static final int DEPARTMENTS_ID = 42;

	private static final int TOPCONTACTS = 43;

	private static final int TOPCONTACTS_ID = 44;

	private static final int SCHEDULE = 45;

	private static final int SCHEDULE_ID = 46;

	private static final int CHATROOM = 47;

	private static final int CHATROOM_ID = 48;

	private static final int ROOMMEMBER = 49;

	private static final int ROOMMEMBER_ID = 50;

	private static final int PUBLICACCOUNT = 51;

	private static final int PUBLICACCOUNT_ID = 52;

	private static final int UNREAD = 53;

	private static final int UNREAD_ID = 54;

	private static final int TOPCONTACT_TYPE = 55;

	private static final int TOPCONTACT_TYPE_ID = 56;

	private static final int VALIDATEMESSAGES = 57;

	private static final int VALIDATEMESSAGES_ID = 58;

	private static final int LOCALCONTACT = 59;

	private static final int LOCALCONTACT_ID = 60;

	private static final int POSITION = 61;

	private static final int POSITION_ID = 62;

	private static final int CONTACTEXT = 63;

	private static final int CONTACTEXT_ID = 64;

	private static final int CONTACTVSGROUP = 65;

	private static final int CONTACTVSGROUP_ID = 66;
	
	/**
	 * These later pairs follow the same odd-collection, even-item numbering as the ones above, so
	 * the parity test in update and delete covers them too.
	 */
	private static final int ORGUPDATELIST = 67;
	private static final int ORGUPDATELIST_ID = 68;
	private static final int TENEMENT = 69;
	private static final int TENEMENT_ID = 70;
	
	private static final int CONVERSE = 71;
	private static final int CONVERSE_ID = 72;
	
	private static final int TENEMENTEXT=73;
	
	private static final int TENEMENTEXT_ID=74;
	
	private static final int FRIENDS=75;
	private static final int FRIENDS_ID=76;
	
	private static final int APPS=77;
	private static final int APPS_ID=78;
	
	private static final int NEWS=79;
	private static final int NEWS_ID=80;
	
	/**
	 * META and META_ID hold the highest codes, 81 and 82. A new table would take the next odd/even
	 * pair, 83 and 84, so it does not break the parity test.
	 */
	private static final int META=81;
	private static final int META_ID=82;

	/**
	 * SQL limit query uses this key word.
	 */
	public static final String KEY_LIMIT = "limit";
	/**
	 * SQL limit clause pattern.
	 */
	private static final Pattern sLimitPattern = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

	/**
	 * Public and filled once in the static block. match returns the codes above, or
	 * UriMatcher.NO_MATCH (-1) for any other URI, and -1 % 2 is -1 in Java, so an unknown URI is
	 * never treated as an item URI.
	 */
	public static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Every table is registered twice under the same authority: as a bare path and as path
		// plus "/#". In UriMatcher, "#" accepts only a numeric segment, so "contacts/abc" gets
		// NO_MATCH. Path segments are compared exactly, so letter case such as "OrgUpdateList" or
		// "validateMessages" must match what callers build.
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contacts", CONTACTS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contacts/#", CONTACTS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "positions", POSITION);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "positions/#", POSITION_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "tenements", TENEMENT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "tenements/#", TENEMENT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "tenementexts", TENEMENTEXT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "tenementexts/#", TENEMENTEXT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contactexts", CONTACTEXT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contactexts/#", CONTACTEXT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contactvsgroup", CONTACTVSGROUP);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "contactvsgroup/#", CONTACTVSGROUP_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "vcards", VCARDS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "vcards/#", VCARDS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "messages", MESSAGES);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "messages/#", MESSAGES_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "validateMessages", VALIDATEMESSAGES);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "validateMessages/#", VALIDATEMESSAGES_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "sessions", SESSIONS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "sessions/#", SESSIONS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "groups", GROUPS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "groups/#", GROUPS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "rooms", ROOMS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "rooms/#", ROOMS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "conferences", CONFERENCE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "conferences/#", CONFERENCE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "conferenceProperty", CONFERENCEPROPERTY);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "conferenceProperty/#", CONFERENCEPROPERTY_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "avatars", AVATAR);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "avatars/#", AVATAR_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "basemessages", BASEMESSAGE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "basemessages/#", BASEMESSAGE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "nonTextMessages", NONTEXTMESSAGES);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "nonTextMessages/#", NONTEXTMESSAGES_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "offlineFiles", OFFLINEFILES);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "offlineFiles/#", OFFLINEFILES_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localMapTable", LOCALMAPTABLE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localMapTable/#", LOCALMAPTABLE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localgroups", LOCALGROUPMAP);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localgroups/#", LOCALGROUPMAP_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localGroup2Contact", LOCALGROUP2CONTACT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localGroup2Contact/#", LOCALGROUP2CONTACT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localContact", LOCALCONTACT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "localContact/#", LOCALCONTACT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "callLogs", CALLLOGTABLE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "callLogs/#", CALLLOGTABLE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "callLogsgroup", CALLLOGGROUPTABLE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "callLogsgroup/#", CALLLOGGROUPTABLE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "systemMessages", SYSTEMMESSAGES);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "systemMessages/#", SYSTEMMESSAGES_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "externalvcards", EXTERNALVCARDS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "externalvcards/#", EXTERNALVCARDS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "discussGroups", DISCUSSGROUPS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "discussGroups/#", DISCUSSGROUPS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "department", DEPARTMENTS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "department/#", DEPARTMENTS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "OrgUpdateList", ORGUPDATELIST);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "OrgUpdateList/#", ORGUPDATELIST_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "topContacts", TOPCONTACTS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "topContacts/#", TOPCONTACTS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "schedules", SCHEDULE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "schedules/#", SCHEDULE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "chatRooms", CHATROOM);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "chatRooms/#", CHATROOM_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "roomMembers", ROOMMEMBER);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "roomMembers/#", ROOMMEMBER_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "publicAccounts", PUBLICACCOUNT);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "publicAccounts/#", PUBLICACCOUNT_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "unread", UNREAD);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "unread/#", UNREAD_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "topContactType", TOPCONTACT_TYPE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "topContactType/#", TOPCONTACT_TYPE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "converseLogs", CONVERSE);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "converseLogs/#", CONVERSE_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "friends", FRIENDS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "friends/#", FRIENDS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "apps", APPS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "apps/#", APPS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "news", NEWS);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "news/#", NEWS_ID);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "metas", META);
		uriMatcher.addURI("com.gdunicom.woqi.providers.userdataprovider", "metas/#", META_ID);

	}

	/**
	 * Shared by the provider and the static helpers. It stays null until createUserDB or
	 * getHelperInstance builds it, and closeUserDB (also through deleteDatabase) sets it back to null.
	 */
	private static SqliteHelper sqliteHelper = null;

	/**
	 * The database key. Only createUserDB sets it, and getHelperInstance reads it when it rebuilds
	 * the helper after closeUserDB. closeUserDB does not clear it, so a rebuild uses the last key
	 * passed to createUserDB in this process.
	 */
	private static String password;

	@Override
	public String getType(Uri uri) {
		// The MIME type follows the usual Android pattern: "vnd.android.cursor.dir/" for a
		// whole-table code and "vnd.android.cursor.item/" for a single-row code. Each suffix is
		// the URI path, for example "contacts/5" gives "vnd.android.cursor.item/contacts".
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			return "vnd.android.cursor.dir/contacts";
		case CONTACTS_ID:
			return "vnd.android.cursor.item/contacts";
		case VCARDS:
			return "vnd.android.cursor.dir/vcards";
		case VCARDS_ID:
			return "vnd.android.cursor.item/vcards";
		case MESSAGES:
			return "vnd.android.cursor.dir/messages";
		case MESSAGES_ID:
			return "vnd.android.cursor.item/messages";
		case SESSIONS:
			return "vnd.android.cursor.dir/sessions";
		case SESSIONS_ID:
			return "vnd.android.cursor.item/sessions";
		case GROUPS:
			return "vnd.android.cursor.dir/groups";
		case GROUPS_ID:
			return "vnd.android.cursor.item/groups";
		case ROOMS:
			return "vnd.android.cursor.dir/rooms";
		case ROOMS_ID:
			return "vnd.android.cursor.item/rooms";
		case CONFERENCE:
			return "vnd.android.cursor.dir/conferences";
		case CONFERENCE_ID:
			return "vnd.android.cursor.item/conferences";
		case NONTEXTMESSAGES:
			return "vnd.android.cursor.dir/nonTextMessages";
		case NONTEXTMESSAGES_ID:
			return "vnd.android.cursor.item/nonTextMessages";
		case OFFLINEFILES:
			return "vnd.android.cursor.dir/offlineFiles";
		case OFFLINEFILES_ID:
			return "vnd.android.cursor.item/offlineFiles";
		case AVATAR:
			return "vnd.android.cursor.dir/avatars";
		case AVATAR_ID:
			return "vnd.android.cursor.item/avatars";
		case LOCALGROUPMAP:
			return "vnd.android.cursor.dir/localgroups";
		case LOCALGROUPMAP_ID:
			return "vnd.android.cursor.item/localgroups";
		case LOCALGROUP2CONTACT:
			return "vnd.android.cursor.dir/localGroup2Contact";
		case LOCALGROUP2CONTACT_ID:
			return "vnd.android.cursor.item/localGroup2Contact";
		case LOCALMAPTABLE:
			return "vnd.android.cursor.dir/localMapTable";
		case LOCALMAPTABLE_ID:
			return "vnd.android.cursor.item/localMapTable";
		case BASEMESSAGE:
			return "vnd.android.cursor.dir/basemessages";
		case BASEMESSAGE_ID:
			return "vnd.android.cursor.item/basemessages";
		case CONFERENCEPROPERTY:
			return "vnd.android.cursor.dir/conferenceProperty";
		case CONFERENCEPROPERTY_ID:
			return "vnd.android.cursor.item/conferenceProperty";
		case CALLLOGTABLE:
			return "vnd.android.cursor.dir/callLogs";
		case CALLLOGTABLE_ID:
			return "vnd.android.cursor.item/callLogs";
		case CALLLOGGROUPTABLE:
			return "vnd.android.cursor.dir/callLogsgroup";
		case CALLLOGGROUPTABLE_ID:
			return "vnd.android.cursor.item/callLogsgroup";
		case SYSTEMMESSAGES:
			return "vnd.android.cursor.dir/systemMessages";
		case SYSTEMMESSAGES_ID:
			return "vnd.android.cursor.item/systemMessages";
		case EXTERNALVCARDS:
			return "vnd.android.cursor.dir/externalvcards";
		case EXTERNALVCARDS_ID:
			return "vnd.android.cursor.item/externalvcards";
		case DISCUSSGROUPS:
			return "vnd.android.cursor.dir/discussGroups";
		case DISCUSSGROUPS_ID:
			return "vnd.android.cursor.item/discussGroups";
		case DEPARTMENTS:
			return "vnd.android.cursor.dir/department";
		case DEPARTMENTS_ID:
			return "vnd.android.cursor.item/department";
		case TOPCONTACTS:
			return "vnd.android.cursor.dir/topContacts";
		case TOPCONTACTS_ID:
			return "vnd.android.cursor.item/topContacts";
		case SCHEDULE:
			return "vnd.android.cursor.dir/schedules";
		case SCHEDULE_ID:
			return "vnd.android.cursor.item/schedules";
		case CHATROOM:
			return "vnd.android.cursor.dir/chatRooms";
		case CHATROOM_ID:
			return "vnd.android.cursor.item/chatRooms";
		case ROOMMEMBER:
			return "vnd.android.cursor.dir/roomMembers";
		case ROOMMEMBER_ID:
			return "vnd.android.cursor.item/roomMembers";
		case PUBLICACCOUNT:
			return "vnd.android.cursor.dir/publicAccounts";
		case PUBLICACCOUNT_ID:
			return "vnd.android.cursor.item/publicAccounts";
		case UNREAD:
			return "vnd.android.cursor.dir/unread";
		case UNREAD_ID:
			return "vnd.android.cursor.item/unread";
		case TOPCONTACT_TYPE:
			return "vnd.android.cursor.dir/topContactType";
		case TOPCONTACT_TYPE_ID:
			return "vnd.android.cursor.item/topContactType";
		case VALIDATEMESSAGES:
			return "vnd.android.cursor.dir/validateMessages";
		case VALIDATEMESSAGES_ID:
			return "vnd.android.cursor.item/validateMessages";
		case LOCALCONTACT:
			return "vnd.android.cursor.dir/localContact";
		case LOCALCONTACT_ID:
			return "vnd.android.cursor.item/localContact";
		case POSITION:
			return "vnd.android.cursor.dir/positions";
		case POSITION_ID:
			return "vnd.android.cursor.item/positions";
		case CONTACTEXT:
			return "vnd.android.cursor.dir/contactexts";
		case CONTACTEXT_ID:
			return "vnd.android.cursor.item/contactexts";
		case CONTACTVSGROUP:
			return "vnd.android.cursor.dir/contactvsgroup";
		case CONTACTVSGROUP_ID:
			return "vnd.android.cursor.item/contactvsgroup";
		case ORGUPDATELIST:
			return "vnd.android.cursor.dir/OrgUpdateList";
		case ORGUPDATELIST_ID:
			return "vnd.android.cursor.item/OrgUpdateList";
		case TENEMENT:
			return "vnd.android.cursor.dir/tenements";
		case TENEMENT_ID:
			return "vnd.android.cursor.item/tenements";	
		case CONVERSE:
			return "vnd.android.cursor.dir/converseLogs";
		case CONVERSE_ID:
			return "vnd.android.cursor.item/converseLogs";
		case FRIENDS:
			return "vnd.android.cursor.dir/friends";
		case FRIENDS_ID:
			return "vnd.android.cursor.item/friends";
		case APPS:
			return "vnd.android.cursor.dir/apps";
		case APPS_ID:
			return "vnd.android.cursor.item/apps";
		case NEWS:
			return "vnd.android.cursor.dir/news";
		case NEWS_ID:
			return "vnd.android.cursor.item/news";		
		case META:
			return "vnd.android.cursor.dir/metas";
		case META_ID:
			return "vnd.android.cursor.item/metas";	
		case TENEMENTEXT:
			return "vnd.android.cursor.dir/tenementexts";
		case TENEMENTEXT_ID:
			return "vnd.android.cursor.item/tenementexts";	
		default:
			// Unlike the data methods, getType rejects any URI outside the table above with
			// IllegalArgumentException, because NO_MATCH reaches this default branch.
			throw new IllegalArgumentException("Unknown URI" + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Nothing is opened here. The database can only be opened after a user's key and file name
		// are known, so the first query or write reaches it through getHelperInstance.
		return true;
	}

	/**
	 * Opens, or keeps, the current user's database and returns false only when building the helper
	 * throws SQLiteException. Because the method is synchronized on the class, it cannot run at
	 * the same time as getHelperInstance, testClientKey or closeUserDB.
	 */
	public synchronized static boolean createUserDB(Context context, String filename, String pass) {
		// The key is stored before anything else, so getHelperInstance can reuse it later, even if
		// building the helper below fails.
		password = pass;
		JeLog.d(TAG, "Login process, createUserDB called");
		long startTime = System.currentTimeMillis();
		// The name is saved before the helper exists. getHelperInstance reads it back to rebuild a
		// dropped helper, so it must hold the bare name without the "_dyqx.db" suffix.
		PrefUtils.saveDatabaseNameToPreferece(context, filename);
		// If a helper already exists it is kept as is, even when filename names a different
		// database. Switching users needs closeUserDB first (LoginAsyncTask does it), so this
		// branch builds a new helper.
		if (sqliteHelper == null) {

			try {
				// The file is filename plus "_dyqx.db", for example "u123" becomes "u123_dyqx.db".
				// The suffix and the version must stay the same in all three SqliteHelper
				// constructions. Otherwise they would open different files or request different
				// versions.
				sqliteHelper = new SqliteHelper(context, filename + "_dyqx.db", pass, null, UserDataMeta.DATABASE_VERSION);
			} catch (SQLiteException e) {
				// On failure sqliteHelper stays null, while the name and key from above stay
				// stored. A later getHelperInstance call therefore retries the same file with the
				// same key.
				JeLog.stackTrace(TAG, e);
				return false;
			}
				 
			JeLog.d(TAG, "createUserDB for: " + filename);
			// Runs the one-time data migration through the session, offline-file and
			// non-text-message helpers. It can only happen on the call that actually builds a new
			// helper, because the surrounding branch needs sqliteHelper to be null.
			if (JeApplication.isNeed2UpdateDatabase) {
				try {
					// SystemClock.currentThreadTimeMillis measures CPU time used by this thread,
					// not wall-clock time. The logged update time can therefore be shorter than
					// the real delay the migration caused.
					long time = SystemClock.currentThreadTimeMillis();

					SessionHelper.getHelperInstance(context).delSession("system_message");

					OfflineFileHelper.getHelperInstance(context).updateOfflineFilePath();

					NonTextMessageHelper.getHelperInstance(context).updateNonTextPath();

					// The flag is cleared only after all three steps succeed. If any step throws,
					// the exception is printed and swallowed, the flag stays set, and createUserDB
					// still returns true.
					JeApplication.isNeed2UpdateDatabase = false;
					time = SystemClock.currentThreadTimeMillis() - time;
					JeLog.d(TAG, "Update Database time " + time + "ms");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Here the existing helper keeps serving its own file. The preference written above
			// now holds this new filename, which takes effect when the helper is next rebuilt by
			// getHelperInstance.
			JeLog.d(TAG, "sqliteHelper is not null " + filename);
		}
		JeLog.d(TAG, "createUserDB, total time exhaust: " + (System.currentTimeMillis() - startTime) + "ms");

		// True also covers the already-open branch and a failed migration. Only a failed helper
		// construction returns false.
		return true;
	}

	/**
	 * Checks whether the database can be opened with the given key.
	 */
	public synchronized static boolean testClientKey(Context context, String filename, String pass) {
		// An empty or null key returns false right away, without touching the database file.
		if (TextUtils.isEmpty(pass))
			return false;
		try {
			// A separate throwaway helper is built here and never assigned to sqliteHelper, so
			// testing a key leaves the shared helper and the stored key unchanged. The file name
			// uses the same suffix and version as createUserDB. With SQLCipher, a wrong key makes
			// the open throw SQLiteException, which the catch below turns into false.
			SQLiteDatabase db = new SqliteHelper(context, filename + "_dyqx.db", pass, null, UserDataMeta.DATABASE_VERSION)
					.getReadableDatabase();
			// When the open works, the database is closed at once, so the test leaves no extra
			// handle on the file.
			if (db != null && db.isOpen()) {
				db.close();
				return true;
			} else {
				return false;
			}
		} catch (SQLiteException e) {
			JeLog.stackTrace(TAG, e);
			return false;
		}

	}

	/**
	 * Returns the shared helper, building it lazily from the stored file name and key when it is
	 * null. It returns null when no name was ever saved or construction threw. query checks for
	 * that, while insert, bulkInsert, update and delete call through the result directly.
	 */
	public synchronized static SqliteHelper getHelperInstance(Context c) {
		if (sqliteHelper == null) {
			// The application context is used both to read the preference and to build the helper,
			// so the static helper does not hold on to a short-lived Activity context.
			String name = PrefUtils.getDatabaseNameFromPreferece(c.getApplicationContext());

			try {
				// Building needs a non-empty saved name, for example "u123" opens "u123_dyqx.db".
				// With no saved name the helper stays null and only a log line records it.
				if (!TextUtils.isEmpty(name)) {
					sqliteHelper = new SqliteHelper(c.getApplicationContext(), name + "_dyqx.db", password, null, UserDataMeta.DATABASE_VERSION);
					JeLog.d(TAG, "getHelperInstance filename " + name);
				} else {
					JeLog.d(TAG, "getHelperInstance filename is null");
				}
			} catch (SQLiteException e) {
				JeLog.stackTrace(TAG, e);
			}
		}
		return sqliteHelper;
	}

	/**
	 * The shared helper is closed first, so no open handle remains when the file is removed.
	 * filename goes to Context.deleteDatabase unchanged, so callers must pass the full file name
	 * such as "u123_dyqx.db", not the bare name that createUserDB takes.
	 */
	public static void deleteDatabase(Context c, String filename) {
		closeUserDB();
		c.deleteDatabase(filename);
	}

	/** Closes and clears the shared helper, keeping its file: the next user opens their own. */
	public synchronized static void closeUserDB() {
		if (sqliteHelper != null) {
			// The helper is closed before the reference is cleared. The next getHelperInstance
			// then rebuilds it from the saved preference name and the stored key.
			sqliteHelper.close();
			sqliteHelper = null;
		}
	}

	/**
	 * Builds the query by setting the table from the URI code and, for item URIs, adding an "_id="
	 * filter. It then runs the query on the shared database with the caller's projection,
	 * selection and arguments. It returns null when no helper can be built.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A new builder is made for each call, so the table and the where-chunk from one request
		// cannot leak into another.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			qb.setTables("contacts");
			break;
		case CONTACTS_ID:
			qb.setTables("contacts");
			// For "contacts/5", path segment 0 is "contacts" and segment 1 is "5", giving the
			// chunk "_id=5". SQLiteQueryBuilder combines this chunk with the caller's selection
			// using AND, so a selection can only narrow the row the id names. The "#" pattern in
			// uriMatcher guarantees that the segment is numeric.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case VCARDS:
			qb.setTables("vcards");
			break;
		case VCARDS_ID:
			qb.setTables("vcards");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case MESSAGES:
			qb.setTables("messages");
			break;
		case MESSAGES_ID:
			qb.setTables("messages");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case SESSIONS:
			qb.setTables("sessions");
			break;
		case SESSIONS_ID:
			qb.setTables("sessions");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case GROUPS:
			qb.setTables("groups");
			break;
		case GROUPS_ID:
			qb.setTables("groups");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ROOMS:
			qb.setTables("rooms");
			break;
		case ROOMS_ID:
			qb.setTables("rooms");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONFERENCE:
			qb.setTables("conferences");
			break;
		case CONFERENCE_ID:
			qb.setTables("conferences");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case NONTEXTMESSAGES:
			qb.setTables("nonTextMessages");
			break;
		case NONTEXTMESSAGES_ID:
			qb.setTables("nonTextMessages");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case OFFLINEFILES:
			qb.setTables("offlineFiles");
			break;
		case OFFLINEFILES_ID:
			qb.setTables("offlineFiles");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case AVATAR:
			qb.setTables("avatars");
			break;
		case AVATAR_ID:
			qb.setTables("avatars");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LOCALGROUPMAP:
			qb.setTables("localgroups");
			break;
		case LOCALGROUPMAP_ID:
			qb.setTables("localgroups");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LOCALGROUP2CONTACT:
			qb.setTables("localGroup2Contact");
			break;
		case LOCALGROUP2CONTACT_ID:
			qb.setTables("localGroup2Contact");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LOCALMAPTABLE:
			qb.setTables("localMapTable");
			break;
		case LOCALMAPTABLE_ID:
			qb.setTables("localMapTable");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case BASEMESSAGE:
			qb.setTables("basemessages");
			break;
		case BASEMESSAGE_ID:
			qb.setTables("basemessages");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONFERENCEPROPERTY:
			qb.setTables("conferenceProperty");
			break;
		case CONFERENCEPROPERTY_ID:
			qb.setTables("conferenceProperty");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CALLLOGTABLE:
			qb.setTables("callLogs");
			break;
		case CALLLOGTABLE_ID:
			qb.setTables("callLogs");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CALLLOGGROUPTABLE:
			qb.setTables("callLogsgroup");
			break;
		case CALLLOGGROUPTABLE_ID:
			qb.setTables("callLogsgroup");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case SYSTEMMESSAGES:
			qb.setTables("systemMessages");
			break;
		case SYSTEMMESSAGES_ID:
			qb.setTables("systemMessages");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case EXTERNALVCARDS:
			qb.setTables("externalvcards");
			break;
		case EXTERNALVCARDS_ID:
			qb.setTables("externalvcards");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case DISCUSSGROUPS:
			qb.setTables("discussGroups");
			break;
		case DISCUSSGROUPS_ID:
			qb.setTables("discussGroups");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case DEPARTMENTS:
			qb.setTables("department");
			break;
		case DEPARTMENTS_ID:
			qb.setTables("department");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case TOPCONTACTS:
			qb.setTables("topContacts");
			break;
		case TOPCONTACTS_ID:
			qb.setTables("topContacts");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case SCHEDULE:
			qb.setTables("schedules");
			break;
		case SCHEDULE_ID:
			qb.setTables("schedules");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CHATROOM:
			qb.setTables("chatRooms");
			break;
		case CHATROOM_ID:
			qb.setTables("chatRooms");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ROOMMEMBER:
			qb.setTables("roomMembers");
			break;
		case ROOMMEMBER_ID:
			qb.setTables("roomMembers");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case PUBLICACCOUNT:
			qb.setTables("publicAccounts");
			break;
		case PUBLICACCOUNT_ID:
			qb.setTables("publicAccounts");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case UNREAD:
			qb.setTables("unread");
			break;
		case UNREAD_ID:
			qb.setTables("unread");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case TOPCONTACT_TYPE:
			qb.setTables("topContactType");
			break;
		case TOPCONTACT_TYPE_ID:
			qb.setTables("topContactType");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case VALIDATEMESSAGES:
			qb.setTables("validateMessages");
			break;
		case VALIDATEMESSAGES_ID:
			qb.setTables("validateMessages");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LOCALCONTACT:
			qb.setTables("localContact");
			break;
		case LOCALCONTACT_ID:
			qb.setTables("localContact");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case POSITION:
			qb.setTables("positions");
			break;
		case POSITION_ID:
			qb.setTables("positions");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONTACTEXT:
			qb.setTables("contactexts");
			break;
		case CONTACTEXT_ID:
			qb.setTables("contactexts");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONTACTVSGROUP:
			qb.setTables("contactvsgroup");
			break;
		case CONTACTVSGROUP_ID:
			qb.setTables("contactvsgroup");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ORGUPDATELIST:
			qb.setTables("OrgUpdateList");
			break;
		case ORGUPDATELIST_ID:
			qb.setTables("OrgUpdateList");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
			
		case TENEMENT:
			qb.setTables("tenements");
			break;
		case TENEMENT_ID:
			qb.setTables("tenements");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case CONVERSE:
			qb.setTables("converseLogs");
			break;
		case CONVERSE_ID:
			qb.setTables("converseLogs");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case FRIENDS:
			qb.setTables("friends");
			break;
		case FRIENDS_ID:
			qb.setTables("friends");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case APPS:
			qb.setTables("apps");
			break;
		case APPS_ID:
			qb.setTables("apps");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case NEWS:
			qb.setTables("news");
			break;
		case NEWS_ID:
			qb.setTables("news");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;		
		case META:
			qb.setTables("metas");
			break;
		case META_ID:
			qb.setTables("metas");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case TENEMENTEXT:
			qb.setTables("tenementexts");
			break;
		case TENEMENTEXT_ID:
			qb.setTables("tenementexts");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		}
		// When the caller gives no sort order, rows come back in ascending _id order, so results
		// stay in a fixed order instead of whatever order SQLite uses.
		String orderby;
		if (TextUtils.isEmpty(sortOrder)) {
			orderby = "_id asc";
		} else {
			orderby = sortOrder;
		}
		String limit = uri.getQueryParameter(KEY_LIMIT);
		if (TextUtils.isEmpty(limit)){
			limit = null;
		} else if (!sLimitPattern.matcher(limit).matches()) {
			Log.w(TAG, "Your limit clause is not match the limit pattern, please check it!");
			limit = null;
		}
		Cursor c =null;
		// getHelperInstance is called again on the next line. Since the method is synchronized and
		// returns the same static field, both calls normally give the same helper.
		if(getHelperInstance(getContext())!=null){
		// A writable handle is used even for reads. The query runs only after the null check
		// above, so a missing helper gives a null cursor instead of an exception.
		SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
		c = qb.query(db, projection, selection, selectionArgs, null, null, orderby, limit);
		// Registering the request URI lets insert, update and delete reach this cursor through
		// their notifyChange calls on the same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		}else{
			JeLog.d(TAG, "getHelperInstance is null");
		}
		return c;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Unlike query, insert calls the helper without a null check, so it needs a database
		// opened by createUserDB or a name that getHelperInstance can rebuild from.
		SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();

		String table = null;
		Uri contentUri = null;
		switch (uriMatcher.match(uri)) {
		// Collection and item URIs insert into the same table. The id in an item URI is ignored,
		// and SQLite assigns the new row id.
		case CONTACTS:
		case CONTACTS_ID:
			table = "contacts";
			// contentUri is the base URI that the new row id is appended to. Each case pairs a
			// table name with its UserDataMeta CONTENT_URI, and the two must name the same table,
			// or the returned URI would point at a different table.
			contentUri = UserDataMeta.ContactsTable.CONTENT_URI;
			break;
		case VCARDS:
		case VCARDS_ID:
			table = "vcards";
			contentUri = UserDataMeta.VcardsTable.CONTENT_URI;
			break;
		case MESSAGES:
		case MESSAGES_ID:
			table = "messages";
			contentUri = UserDataMeta.MessagesTable.CONTENT_URI;
			break;
		case SESSIONS:
		case SESSIONS_ID:
			table = "sessions";
			contentUri = UserDataMeta.SessionsTable.CONTENT_URI;
			break;
		case GROUPS:
		case GROUPS_ID:
			table = "groups";
			contentUri = UserDataMeta.GroupsTable.CONTENT_URI;
			break;
		case ROOMS:
		case ROOMS_ID:
			table = "rooms";
			contentUri = UserDataMeta.RoomsTable.CONTENT_URI;
			break;
		case CONFERENCE:
		case CONFERENCE_ID:
			table = "conferences";
			contentUri = UserDataMeta.ConferencesTable.CONTENT_URI;
			break;
		case NONTEXTMESSAGES:
		case NONTEXTMESSAGES_ID:
			table = "nonTextMessages";
			contentUri = UserDataMeta.NonTextMessagesTable.CONTENT_URI;
			break;
		case OFFLINEFILES:
		case OFFLINEFILES_ID:
			table = "offlineFiles";
			contentUri = UserDataMeta.OfflineFilesTable.CONTENT_URI;
			break;
		case AVATAR:
		case AVATAR_ID:
			table = "avatars";
			contentUri = UserDataMeta.AvatarsTable.CONTENT_URI;
			break;
		case LOCALGROUPMAP:
		case LOCALGROUPMAP_ID:
			table = "localgroups";
			contentUri = UserDataMeta.LocalGroupsTable.CONTENT_URI;
			break;
		case LOCALGROUP2CONTACT:
		case LOCALGROUP2CONTACT_ID:
			table = "localGroup2Contact";
			contentUri = UserDataMeta.LocalGroup2Contact.CONTENT_URI;
			break;
		case LOCALMAPTABLE:
		case LOCALMAPTABLE_ID:
			table = "localMapTable";
			contentUri = UserDataMeta.LocalMapTable.CONTENT_URI;
			break;
		case BASEMESSAGE:
		case BASEMESSAGE_ID:
			table = "basemessages";
			contentUri = UserDataMeta.BaseMessageTable.CONTENT_URI;
			break;
		case CONFERENCEPROPERTY:
		case CONFERENCEPROPERTY_ID:
			table = "conferenceProperty";
			contentUri = UserDataMeta.ConferencePropertyTable.CONTENT_URI;
			break;
		case CALLLOGTABLE:
		case CALLLOGTABLE_ID:
			table = "callLogs";
			contentUri = UserDataMeta.CallLogTable.CONTENT_URI;
			break;
		case CALLLOGGROUPTABLE:
		case CALLLOGGROUPTABLE_ID:
			table = "callLogsgroup";
			contentUri = UserDataMeta.CallLogGroupTable.CONTENT_URI;
			break;
		case SYSTEMMESSAGES:
		case SYSTEMMESSAGES_ID:
			table = "systemMessages";
			contentUri = UserDataMeta.SystemMessagesTable.CONTENT_URI;
			break;
		case EXTERNALVCARDS:
		case EXTERNALVCARDS_ID:
			table = "externalvcards";
			contentUri = UserDataMeta.ExternalVcardsTable.CONTENT_URI;
			break;
		case DISCUSSGROUPS:
		case DISCUSSGROUPS_ID:
			table = "discussGroups";
			contentUri = UserDataMeta.DiscussGroupTable.CONTENT_URI;
			break;
		case DEPARTMENTS:
		case DEPARTMENTS_ID:
			table = "department";
			contentUri = UserDataMeta.DepartmentTable.CONTENT_URI;
			break;
		case TOPCONTACTS:
		case TOPCONTACTS_ID:
			table = "topContacts";
			contentUri = UserDataMeta.TopContactsTable.CONTENT_URI;
			break;
		case SCHEDULE:
		case SCHEDULE_ID:
			table = "schedules";
			contentUri = UserDataMeta.ScheduleTable.CONTENT_URI;
			break;
		case CHATROOM:
		case CHATROOM_ID:
			table = "chatRooms";
			contentUri = UserDataMeta.ChatRoomTable.CONTENT_URI;
			break;
		case ROOMMEMBER:
		case ROOMMEMBER_ID:
			table = "roomMembers";
			contentUri = UserDataMeta.RoomMemberTable.CONTENT_URI;
			break;
		case PUBLICACCOUNT:
		case PUBLICACCOUNT_ID:
			table = "publicAccounts";
			contentUri = UserDataMeta.PublicAccountTable.CONTENT_URI;
			break;
		case UNREAD:
		case UNREAD_ID:
			table = "unread";
			contentUri = UserDataMeta.UnreadTable.CONTENT_URI;
			break;
		case TOPCONTACT_TYPE:
		case TOPCONTACT_TYPE_ID:
			table = "topContactType";
			contentUri = UserDataMeta.TopContactTypeTable.CONTENT_URI;
			break;
		case VALIDATEMESSAGES:
		case VALIDATEMESSAGES_ID:
			table = "validateMessages";
			contentUri = UserDataMeta.ValidateMessagesTable.CONTENT_URI;
			break;
		case LOCALCONTACT:
		case LOCALCONTACT_ID:
			table = "localContact";
			contentUri = UserDataMeta.LocalContactTable.CONTENT_URI;
			break;
		case POSITION:
		case POSITION_ID:
			table = "positions";
			contentUri = UserDataMeta.PositionTable.CONTENT_URI;
			break;
		case CONTACTEXT:
		case CONTACTEXT_ID:
			table = "contactexts";
			contentUri = UserDataMeta.ContactExtTable.CONTENT_URI;
			break;
		case CONTACTVSGROUP:
		case CONTACTVSGROUP_ID:
			table = "contactvsgroup";
			contentUri = UserDataMeta.ContactVsGroupsTable.CONTENT_URI;
			break;
		case ORGUPDATELIST:
		case ORGUPDATELIST_ID:
			table = "OrgUpdateList";
			contentUri = UserDataMeta.OrgUpdateListTable.CONTENT_URI;
			break;
		case TENEMENT:
		case TENEMENT_ID:
			table = "tenements";
			contentUri = UserDataMeta.TenementsTable.CONTENT_URI;
			break;
		case CONVERSE:
		case CONVERSE_ID:
			table = "converseLogs";
			contentUri = UserDataMeta.ConverseLogTable.CONTENT_URI;
			break;
		case FRIENDS:
		case FRIENDS_ID:
			table = "friends";
			contentUri = UserDataMeta.FriendsTable.CONTENT_URI;
			break;
		case APPS:
		case APPS_ID:
			table = "apps";
			contentUri = UserDataMeta.AppsTable.CONTENT_URI;
			break;
		case NEWS:
		case NEWS_ID:
			table = "news";
			contentUri = UserDataMeta.NewsTable.CONTENT_URI;
			break;			
		case META:
		case META_ID:
			table = "metas";
			contentUri = UserDataMeta.MetaTable.CONTENT_URI;
			break;
		case TENEMENTEXT:
		case TENEMENTEXT_ID:
			table = "tenementexts";
			contentUri = UserDataMeta.TenementExtTable.CONTENT_URI;
			break;
		}
		// The SQLite insert returns the new row id, or -1 when the insert fails.
		long rowId = db.insert(table, null, values);
		Uri uri2return = null;
		// Only a positive row id counts as success. For row id 7 in "contacts", the result is the
		// contacts CONTENT_URI with "/7" appended, and observers of that exact item URI are
		// notified.
		if (rowId > 0) {
			uri2return = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(uri2return, null);
		} else {
			// Any other result throws SQLException instead of returning null, so callers find out
			// about the failure. At this point uri2return is still null, so the message carries no
			// row URI.
			if (rowId == -1) {
				throw new SQLException("duplicated row " + uri2return);
			} else {
				throw new SQLException("failed insert " + uri2return);
			}

		}
		return uri2return;
	}

	/**
	 * Inserts all rows in one transaction. Returns -1 for an unsupported URI, otherwise 0.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the tables listed in this switch accept bulk inserts. Messages, sessions, rooms and
		// several other tables fall through with table still null.
		String table = null;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			table = "contacts";
			break;
		case VCARDS:
		case VCARDS_ID:
			table = "vcards";
			break;
		case GROUPS:
		case GROUPS_ID:
			table = "groups";
			break;
		case CONFERENCE:
		case CONFERENCE_ID:
			table = "conferences";
			break;
		case AVATAR:
		case AVATAR_ID:
			table = "avatars";
			break;
		case CONFERENCEPROPERTY:
		case CONFERENCEPROPERTY_ID:
			table = "conferenceProperty";
			break;
		case TOPCONTACTS:
		case TOPCONTACTS_ID:
			table = "topContacts";
			break;
		case SCHEDULE:
		case SCHEDULE_ID:
			table = "schedules";
			break;
		case CHATROOM:
		case CHATROOM_ID:
			table = "chatRooms";
			break;
		case ROOMMEMBER:
		case ROOMMEMBER_ID:
			table = "roomMembers";
			break;
		case PUBLICACCOUNT:
		case PUBLICACCOUNT_ID:
			table = "publicAccounts";
			break;
		case UNREAD:
		case UNREAD_ID:
			table = "unread";
			break;
		case TOPCONTACT_TYPE:
		case TOPCONTACT_TYPE_ID:
			table = "topContactType";
			break;
		case POSITION:
		case POSITION_ID:
			table = "positions";
			break;
		case CONTACTEXT:
		case CONTACTEXT_ID:
			table = "contactexts";
			break;
		case CONTACTVSGROUP:
		case CONTACTVSGROUP_ID:
			table = "contactvsgroup";
			break;
		case TENEMENT:
		case TENEMENT_ID:
			table = "tenements";
			break;
		case CONVERSE:
		case CONVERSE_ID:
			table = "converseLogs";
			break;
		case FRIENDS:
		case FRIENDS_ID:
			table = "friends";
			break;
		case APPS:
		case APPS_ID:
			table = "apps";
			break;
		case NEWS:
		case NEWS_ID:
			table = "news";
			break;	
		case META:
		case META_ID:
			table = "metas";
			break;		
		case TENEMENTEXT:
		case TENEMENTEXT_ID:
			table = "tenementexts";
			break;
		}
		// An unsupported or unmatched URI returns -1 before the database is touched.
		if (table == null) {
			return -1;
		}
		// The database is opened only after the table check, so an unsupported URI never builds
		// the helper.
		SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
		// The transaction makes the batch all-or-nothing: either every row in values is stored or
		// none is.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// insertOrThrow throws SQLException when an insert fails. Together with the check
				// below, any failing row leaves the loop by an exception before
				// setTransactionSuccessful, so endTransaction rolls back the rows already
				// inserted.
				long newID = db.insertOrThrow(table, null, cv);
				if (newID <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			// This is reached only after every row has been inserted. An empty array commits an
			// empty transaction and still sends the notification.
			db.setTransactionSuccessful();
			// Observers get one notification for the whole batch, on the URI the caller passed,
			// not one per inserted row.
			getContext().getContentResolver().notifyChange(uri, null);
		} finally {
			// endTransaction commits when the transaction was marked successful and rolls back
			// otherwise. The finally block makes sure it runs even when an insert throws.
			db.endTransaction();
		}
		// Success returns 0, not the number of rows inserted, so callers cannot read a row count
		// from this result.
		return 0;
	}

	/**
	 * update data
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// count stays 0 when the update throws, because the exception is caught below. A caller
		// therefore sees 0 both for "no rows matched" and for an error.
		int count = 0;
		String table = null;
		// Item URIs map to their collection's table. An item URI with no selection updates only
		// the row its id names; otherwise selection alone chooses the rows to update.
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			table = "contacts";
			break;
		case VCARDS:
		case VCARDS_ID:
			table = "vcards";
			break;
		case MESSAGES:
		case MESSAGES_ID:
			table = "messages";
			break;
		case SESSIONS:
		case SESSIONS_ID:
			table = "sessions";
			break;
		case GROUPS:
		case GROUPS_ID:
			table = "groups";
			break;
		case ROOMS:
		case ROOMS_ID:
			table = "rooms";
			break;
		case CONFERENCE:
		case CONFERENCE_ID:
			table = "conferences";
			break;
		case NONTEXTMESSAGES:
		case NONTEXTMESSAGES_ID:
			table = "nonTextMessages";
			break;
		case OFFLINEFILES:
		case OFFLINEFILES_ID:
			table = "offlineFiles";
			break;
		case AVATAR:
		case AVATAR_ID:
			table = "avatars";
			break;
		case LOCALGROUPMAP:
		case LOCALGROUPMAP_ID:
			table = "localgroups";
			break;
		case LOCALGROUP2CONTACT:
		case LOCALGROUP2CONTACT_ID:
			table = "localGroup2Contact";
			break;
		case LOCALMAPTABLE:
		case LOCALMAPTABLE_ID:
			table = "localMapTable";
			break;
		case BASEMESSAGE:
		case BASEMESSAGE_ID:
			table = "basemessages";
			break;
		case CONFERENCEPROPERTY:
		case CONFERENCEPROPERTY_ID:
			table = "conferenceProperty";
			break;
		case CALLLOGTABLE:
		case CALLLOGTABLE_ID:
			table = "callLogs";
			break;
		case CALLLOGGROUPTABLE:
		case CALLLOGGROUPTABLE_ID:
			table = "callLogsgroup";
			break;
		case SYSTEMMESSAGES:
		case SYSTEMMESSAGES_ID:
			table = "systemMessages";
			break;
		case EXTERNALVCARDS:
		case EXTERNALVCARDS_ID:
			table = "externalvcards";
			break;
		case DISCUSSGROUPS:
		case DISCUSSGROUPS_ID:
			table = "discussGroups";
			break;
		case DEPARTMENTS:
		case DEPARTMENTS_ID:
			table = "department";
			break;
		case TOPCONTACTS:
		case TOPCONTACTS_ID:
			table = "topContacts";
			break;
		case SCHEDULE:
		case SCHEDULE_ID:
			table = "schedules";
			break;
		case CHATROOM:
		case CHATROOM_ID:
			table = "chatRooms";
			break;
		case ROOMMEMBER:
		case ROOMMEMBER_ID:
			table = "roomMembers";
			break;
		case PUBLICACCOUNT:
		case PUBLICACCOUNT_ID:
			table = "publicAccounts";
			break;
		case UNREAD:
		case UNREAD_ID:
			table = "unread";
			break;
		case TOPCONTACT_TYPE:
		case TOPCONTACT_TYPE_ID:
			table = "topContactType";
			break;
		case VALIDATEMESSAGES:
		case VALIDATEMESSAGES_ID:
			table = "validateMessages";
			break;
		case LOCALCONTACT:
		case LOCALCONTACT_ID:
			table = "localContact";
			break;
		case POSITION:
		case POSITION_ID:
			table = "positions";
			break;
		case CONTACTEXT:
		case CONTACTEXT_ID:
			table = "contactexts";
			break;
		case CONTACTVSGROUP:
		case CONTACTVSGROUP_ID:
			table = "contactvsgroup";
			break;
		case ORGUPDATELIST:
		case ORGUPDATELIST_ID:
			table = "OrgUpdateList";
			break;
		case TENEMENT:
		case TENEMENT_ID:
			table = "tenements";
			break;
		case CONVERSE:
		case CONVERSE_ID:
			table = "converseLogs";
			break;
		case FRIENDS:
		case FRIENDS_ID:
			table = "friends";
			break;
		case APPS:
		case APPS_ID:
			table = "apps";
			break;		
		case NEWS:
		case NEWS_ID:
			table = "news";
			break;
		case META:
		case META_ID:
			table = "metas";
			break;
		case TENEMENTEXT:
		case TENEMENTEXT_ID:
			table = "tenementexts";
			break;
		}
		// Item codes are even, so "sessions/12" (code 8) with an empty selection becomes "_id=12".
		// A collection URI with an empty selection keeps it empty, and the update then applies to
		// every row in the table.
		if (TextUtils.isEmpty(selection) && uriMatcher.match(uri) % 2 == 0) {
			selection = "_id=" + uri.getPathSegments().get(1);
		}
		// Opening the database and running the update share one try block. A missing helper or an
		// SQL error is logged and ends up as a return value of 0.
		try {
			SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
			count = db.update(table, values, selection, selectionArgs);
			// Observers are notified only when at least one row changed, so an update that matches
			// nothing stays silent.
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);

				// notify session change.
				if (values.containsKey("status") && table != "sessions") {
					// When a "status" column changes in another table, session observers are also
					// told. Views that read sessions then reload, even though the sessions table
					// itself did not change.
					getContext().getContentResolver().notifyChange(UserDataMeta.SessionsTable.CONTENT_URI, null);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a failed update is seen by the caller
			// only through the count.
			JeLog.stackTrace(TAG, e);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = null;
		// An item URI with no selection deletes only the row its id names. Otherwise selection
		// alone decides which rows go, and a null selection on a collection URI removes every row
		// in the table. Unlike update, exceptions here reach the caller.
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			table = "contacts";
			break;
		case VCARDS:
		case VCARDS_ID:
			table = "vcards";
			break;
		case MESSAGES:
		case MESSAGES_ID:
			table = "messages";
			break;
		case SESSIONS:
		case SESSIONS_ID:
			table = "sessions";
			break;
		case GROUPS:
		case GROUPS_ID:
			table = "groups";
			break;
		case ROOMS:
		case ROOMS_ID:
			table = "rooms";
			break;
		case CONFERENCE:
		case CONFERENCE_ID:
			table = "conferences";
			break;
		case NONTEXTMESSAGES:
		case NONTEXTMESSAGES_ID:
			table = "nonTextMessages";
			break;
		case OFFLINEFILES:
		case OFFLINEFILES_ID:
			table = "offlineFiles";
			break;
		case AVATAR:
		case AVATAR_ID:
			table = "avatars";
			break;
		case LOCALGROUPMAP:
		case LOCALGROUPMAP_ID:
			table = "localgroups";
			break;
		case LOCALGROUP2CONTACT:
		case LOCALGROUP2CONTACT_ID:
			table = "localGroup2Contact";
			break;
		case LOCALMAPTABLE:
		case LOCALMAPTABLE_ID:
			table = "localMapTable";
			break;
		case BASEMESSAGE:
		case BASEMESSAGE_ID:
			table = "basemessages";
			break;
		case CONFERENCEPROPERTY:
		case CONFERENCEPROPERTY_ID:
			table = "conferenceProperty";
			break;
		case CALLLOGTABLE:
		case CALLLOGTABLE_ID:
			table = "callLogs";
			break;
		case CALLLOGGROUPTABLE:
		case CALLLOGGROUPTABLE_ID:
			table = "callLogsgroup";
			break;
		case SYSTEMMESSAGES:
		case SYSTEMMESSAGES_ID:
			table = "systemMessages";
			break;
		case EXTERNALVCARDS:
		case EXTERNALVCARDS_ID:
			table = "externalvcards";
			break;
		case DISCUSSGROUPS:
		case DISCUSSGROUPS_ID:
			table = "discussGroups";
			break;
		case DEPARTMENTS:
		case DEPARTMENTS_ID:
			table = "department";
			break;
		case TOPCONTACTS:
		case TOPCONTACTS_ID:
			table = "topContacts";
			break;
		case SCHEDULE:
		case SCHEDULE_ID:
			table = "schedules";
			break;
		case CHATROOM:
		case CHATROOM_ID:
			table = "chatRooms";
			break;
		case ROOMMEMBER:
		case ROOMMEMBER_ID:
			table = "roomMembers";
			break;
		case PUBLICACCOUNT:
		case PUBLICACCOUNT_ID:
			table = "publicAccounts";
			break;
		case UNREAD:
		case UNREAD_ID:
			table = "unread";
			break;
		case TOPCONTACT_TYPE:
		case TOPCONTACT_TYPE_ID:
			table = "topContactType";
			break;
		case VALIDATEMESSAGES:
		case VALIDATEMESSAGES_ID:
			table = "validateMessages";
			break;
		case LOCALCONTACT:
		case LOCALCONTACT_ID:
			table = "localContact";
			break;
		case POSITION:
		case POSITION_ID:
			table = "positions";
			break;
		case CONTACTEXT:
		case CONTACTEXT_ID:
			table = "contactexts";
			break;
		case CONTACTVSGROUP:
		case CONTACTVSGROUP_ID:
			table = "contactvsgroup";
			break;
		case ORGUPDATELIST:
		case ORGUPDATELIST_ID:
			table = "OrgUpdateList";
			break;
		case TENEMENT:
		case TENEMENT_ID:
			table = "tenements";
			break;
		case CONVERSE:
		case CONVERSE_ID:
			table = "converseLogs";
			break;
		case FRIENDS:
		case FRIENDS_ID:
			table = "friends";
			break;
		case APPS:
		case APPS_ID:
			table = "apps";
			break;
		case NEWS:
		case NEWS_ID:
			table = "news";
			break;
		case META:
		case META_ID:
			table = "metas";
			break;
		case TENEMENTEXT:
		case TENEMENTEXT_ID:
			table = "tenementexts";
			break;
		}
		// The id filter replaces only an empty selection. For "messages/9" (code 6) with no
		// selection, the delete becomes "_id=9".
		if (TextUtils.isEmpty(selection) && uriMatcher.match(uri) % 2 == 0) {
			selection = "_id=" + uri.getPathSegments().get(1);
		}
		// There is no null check or try block here, so a missing helper or an SQL error reaches
		// the caller as an exception.
		SQLiteDatabase db = getHelperInstance(getContext()).getWritableDatabase();
		// The SQLite delete returns the number of rows removed, and that number is returned
		// unchanged.
		int count = db.delete(table, selection, selectionArgs);
		// Observers are notified only when at least one row was deleted, and only on the URI the
		// caller passed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

}
