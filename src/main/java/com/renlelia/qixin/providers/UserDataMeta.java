/*
 * Declares the shared names through which the app's content provider and its SQLite tables are
 * addressed: the provider authority, two schema version numbers, and one nested class per table.
 * Every table class other than SQLITE_SEQUENCE follows one pattern. It has a TABLE_NAME and a
 * content URI built from the authority plus that name. It has directory and item MIME types, often
 * a default sort order, and a set of column-name strings. Nothing here runs queries or holds
 * mutable state; code that builds SQL, ContentValues or Cursor lookups reads these strings. Any
 * edit to a string value must stay consistent with the table schema and with stored data.
 */
package com.renlelia.qixin.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Only a holder for constants and nested classes; it has no instance members, so nothing needs to
 * create it. Each nested class is static, and in Java a nested class is initialized on first use.
 * So each table's CONTENT_URI is parsed when that table class is first touched, not when
 * UserDataMeta loads.
 */
public class UserDataMeta {
	public static final String AUTHORIY = "com.gdunicom.woqi.providers.userdataprovider";

	/**
	 * Plain int schema version. As a compile-time constant it is copied into any class that reads
	 * it, so a changed value takes effect only after those classes are recompiled.
	 */
	public static final int DATABASE_VERSION = 40;
	/**
	 * A second version number, 24, which is lower than DATABASE_VERSION (40); it is only a value
	 * here, and what happens at or below it is decided by the code that compares against it.
	 */
	public static final int MUST_DELETE_DATABASE_VERSION = 24;

	/**
	 * Names SQLite's own sqlite_sequence table, which SQLite keeps for tables declared with
	 * AUTOINCREMENT: one row per such table, with the table name in name and the largest rowid
	 * handed out so far in seq. Unlike the other nested classes it has no URI or MIME types, so it
	 * is reached only by raw SQL through these two names.
	 */
	public static final class SQLITE_SEQUENCE {
		public static final String TABLE_NAME = "sqlite_sequence";

		public static final String NAME = "name";
		public static final String SEQ = "seq";
	}

	/**
	 * First of the per-table classes; the same layout repeats below. Implementing BaseColumns
	 * brings in _ID ("_id") and _COUNT ("_count"), so every class that implements it can refer to
	 * the row id without declaring it. The other column constants are plain strings that must
	 * equal the column names used when the table was created.
	 */
	public static final class LocalContactTable implements BaseColumns {
		public static final String TABLE_NAME = "localContact";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		/**
		 * MIME type for a result set of many rows, following Android's vnd.android.cursor.dir/
		 * convention; here it is vnd.android.cursor.dir/localContact. Both parts are compile-time
		 * constants, so the whole string is folded at compile time and inlined into callers.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		/**
		 * Single-row counterpart of CONTENT_TYPE, vnd.android.cursor.item/localContact; the two
		 * differ only in the dir/item prefix.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		/**
		 * _ID is the compile-time constant "_id" from BaseColumns, so this is the ORDER BY text
		 * "_id desc": rows with the highest _id come first. Classes that declare no
		 * DEFAULT_SORT_ORDER leave ordering to whatever the caller passes.
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String NAME = "name";
		public static final String JID = "jid";
		/**
		 * The constant is named GROUP but the stored column string is group_name. GROUP is an SQL
		 * keyword, so a bare group column would need quoting in raw SQL; group_name does not.
		 */
		public static final String GROUP = "group_name";
		public static final String SHORTPINYIN = "short_pinyin";
		public static final String PINYIN = "pinyin";
		public static final String T9KEY = "t9key";
		public static final String RELATIONSHIP ="relationship";
		
		/**
		 * contact_id is a column of its own, separate from the _id row key that BaseColumns
		 * supplies, so the two can hold different values for the same row.
		 */
		public static final String CONTACTID = "contact_id";
		public static final String ISNEW = "isNew";
		public static final String ISCHECK = "isCheck";
		public static final String PHONENUM = "phonenum";
		public static final String SELECTPHONEOPTION = "selection_option";
	}

	/**
	 * Besides _id it declares only two id columns, localGroup_id and localContact_id, which gives
	 * it the shape of a link table; nothing in these constants ties those values to rows of any
	 * other table. It has no DEFAULT_SORT_ORDER.
	 */
	public static final class LocalGroup2Contact implements BaseColumns {
		public static final String TABLE_NAME = "localGroup2Contact";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String LOCALGROUP_ID = "localGroup_id";
		public static final String LOCALCONTACT_ID = "localContact_id";
	}

	/**
	 * No DEFAULT_SORT_ORDER is declared here, so callers must supply their own ordering or accept
	 * SQLite's unspecified order. The jid, local_id, version and time columns are only named;
	 * their types are set by the schema.
	 */
	public static final class LocalMapTable implements BaseColumns {
		public static final String TABLE_NAME = "localMapTable";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String JID = "jid";
		public static final String LOCAL_ID = "local_id";
		public static final String VERSION = "version";
		public static final String TIME = "time";
	}

	/**
	 * Its column set reuses several strings found in other tables (name, jid, pinyin,
	 * short_pinyin, status, status_update_time, creation_date, modification_date). A query that
	 * joins this table with another one holding the same names must qualify columns by table.
	 */
	public static final class PublicAccountTable implements BaseColumns {
		public static final String TABLE_NAME = "publicAccounts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String NAME = "name";
		public static final String JID = "jid";
		public static final String TYPE = "type";
		public static final String STATUS = "status";
		public static final String ISINTERACTIVE = "isInteractive";
		public static final String ISPRESENCEENABLED = "isPresenceEnabled";
		public static final String ICON_BIG_URL = "icon_big_url";
		public static final String ICON_SMALL_URL = "icon_small_url";
		public static final String PINYIN = "pinyin";
		public static final String SHORT_PINYIN = "short_pinyin";
		public static final String DESCRIPTION = "description";
		public static final String STATUS_UPDATE_TIME = "status_update_time";
		public static final String ICON_PATH = "icon_path";
		public static final String TENEMENT_ID = "tenement_id";
		public static final String ADMINS = "admins";
		/**
		 * The column string is isCompeleted exactly as written; SQL and ContentValues keys must
		 * use this same spelling to match the column.
		 */
		public static final String ISCOMPELETED = "isCompeleted";
		public static final String CREATIONDATE = "creation_date";
		public static final String MODIFICATIONDATE = "modification_date";
	}

	/**
	 * The table and one of its columns share the string unread, so raw SQL such as SELECT unread
	 * FROM unread is valid. SessionsTable also declares an unread column, which matters when the
	 * two tables are joined.
	 */
	public static final class UnreadTable implements BaseColumns {
		public static final String TABLE_NAME = "unread";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		
		public static final String PARTICIPANT = "participant";
		public static final String UNREAD = "unread";
	}

	/**
	 * Only jid and type columns besides _id; it has no DEFAULT_SORT_ORDER, so any ordering comes
	 * from the caller.
	 */
	public static final class TopContactTypeTable implements BaseColumns {
		public static final String TABLE_NAME = "topContactType";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		
		public static final String JID = "jid";
		public static final String TYPE = "type";
	}

	/**
	 * Holds three separate jid-style columns: chatroom_jid, jid and member_jid. They are distinct
	 * strings, so a query must name the one it means; swapping them matches different values
	 * without any error.
	 */
	public static final class RoomMemberTable implements BaseColumns {
		public static final String TABLE_NAME = "roomMembers";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String CHATROOM_JID = "chatroom_jid";
		public static final String JID = "jid";
		public static final String MEMBER_JID = "member_jid";
		public static final String MEMBER_NAME = "member_name";
		public static final String ROLE = "role";
		public static final String PINYIN = "pinyin";
	}

	/**
	 * Besides _id it carries room data such as subject, members and flags. Many of its column
	 * strings are identical to those of RoomsTable and DiscussGroupTable. Code that copies rows
	 * between these tables can reuse the same ContentValues keys for the shared columns.
	 */
	public static final class ChatRoomTable implements BaseColumns {
		public static final String TABLE_NAME = "chatRooms";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String SUBJECT = "subject";
		public static final String JID = "jid";
		public static final String DESCRIPTION = "description";
		public static final String MEMBERCOUNT = "member_count";
		public static final String CREATOR = "creator";
		public static final String MEMBERS = "members";
		public static final String MEMBERINVITEFLAG = "member_invite_flag";
		public static final String MEMBEREXITFLAG = "member_exit_flag";
		public static final String ADMIN = "admin";
		/**
		 * The constant is named NEEDTOUPDATEINFO, but its value is need_to_change_avatar. That is
		 * the same string as DiscussGroupTable.NEEDTOCHANGEAVATAR and
		 * RoomsTable.NEEDTOCHANGEAVATAR, so all three read and write a column of that name.
		 */
		public static final String NEEDTOUPDATEINFO = "need_to_change_avatar";
		public static final String PINYIN = "pinyin";
		public static final String SHORT_PINYIN = "short_pinyin";

		public static final String CREATIONDATE = "creation_date";
		/**
		 * public final static and public static final are the same modifiers in a different order;
		 * both forms in this file declare ordinary constants.
		 */
		public final static String MODIFICATIONDATE = "modification_date";
		public static final String AVATAR_URL = "avatar_url";

		public final static String CONFENABLEFLAG = "conf_enable_flag";
		
		public final static String APPLYADMIN = "apply_admin";
		
		public final static String ACCOUNT = "account";
	};

	/**
	 * No DEFAULT_SORT_ORDER is declared, so ordering is up to each query.
	 */
	public static final class ScheduleTable implements BaseColumns {
		public static final String TABLE_NAME = "schedules";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		/**
		 * ID is schedule_id, a column separate from _ID (_id). Using one constant where the other
		 * is meant still compiles but matches the wrong column.
		 */
		public static final String ID = "schedule_id";
		/**
		 * The date is split across three columns (year, month, day) plus a separate time column,
		 * so a date filter or sort has to combine them. For example, ordering by schedule_year,
		 * schedule_month, schedule_day, schedule_time in that order.
		 */
		public static final String SCHEDULEYEAR = "schedule_year";
		public static final String SCHEDULEMONTH = "schedule_month";
		public static final String SCHEDULEDAY = "schedule_day";
		public static final String SCHEDULETIME = "schedule_time";
		public static final String CONTENT = "schedule_content";
		public final static String OPERATOR = "schedule_operator";
		public final static String RECEIVERS = "schedule_receivers";
		/**
		 * Four alarm columns, alarm_ring, alarm_vibrate, alarm_yes and alarm_time, are kept next
		 * to the schedule columns in the same row.
		 */
		public final static String ALARMRING = "alarm_ring";
		public final static String ALARMVIBRATE = "alarm_vibrate";
		public final static String ALARMYES = "alarm_yes";
		public final static String ALARMTIME = "alarm_time";
    }
	
	/**
	 * jid, name, type and modify_date are its only columns besides _id, and no default ordering is
	 * given. modify_date is spelled differently from the modification_date used by several other
	 * tables.
	 */
	public static final class TopContactsTable implements BaseColumns {
		public static final String TABLE_NAME = "topContacts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		
		public static final String JID = "jid";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String MODIFYDATE = "modify_date";
	}

	/**
	 * A slimmer version of ChatRoomTable's column set. It has subject, jid, member_count, creator,
	 * members, pinyin, short_pinyin, need_to_change_avatar, creation_date, modification_date and
	 * account. Every one of those strings also appears in ChatRoomTable.
	 */
	public static final class DiscussGroupTable implements BaseColumns {
		public static final String TABLE_NAME = "discussGroups";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String SUBJECT = "subject";
		public static final String JID = "jid";
		public static final String MEMBERCOUNT = "member_count";
		public static final String CREATOR = "creator";
		public static final String MEMBERS = "members";
		public static final String PINYIN = "pinyin";
		public static final String SHORT_PINYIN = "short_pinyin";
		public static final String NEEDTOCHANGEAVATAR = "need_to_change_avatar";
		
		public static final String CREATIONDATE = "creation_date";
		public final static String MODIFICATIONDATE = "modification_date";
	
		public final static String ACCOUNT = "account";
	};
	
	/**
	 * Tracks sync data through group_id, group_name, sys_id, server_id, date_stamp and version.
	 * Its default ordering is again _id descending.
	 */
	public static final class SyncContactsTable implements BaseColumns {
		public static final String TABLE_NAME = "syncContacts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";
		public static final String SYS_ID = "sys_id";
		public static final String SERVER_ID = "server_id";
		public static final String DATE_STAMP = "date_stamp";
		public static final String VERSION = "version";
	};
	
	/**
	 * Its id column sysmsg_id is separate from _id, and both sender and receiver sit beside
	 * operator_jid. The table's default order puts the highest _id first, the same as the other
	 * sorted tables.
	 */
	public static final class SystemMessagesTable implements BaseColumns {
		public static final String TABLE_NAME = "systemMessages";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String SYSMESSAGE_ID = "sysmsg_id";
		public static final String GROUP_ID = "group_id";
		public static final String SENDER = "sender";
		public static final String RECEIVER = "receiver";
		public static final String BODY = "body";
		public static final String TIMESTAMP = "timestamp";
		public static final String OPERATOR_JID = "operator_jid";
	};
	
	/**
	 * Carries start and end times plus a family of call_ columns. Several of these (call_type,
	 * call_duration, call_num, call_name, call_avatarId) use the same strings as CallLogTable. It
	 * declares no DEFAULT_SORT_ORDER.
	 */
	public static final class ConverseLogTable implements BaseColumns {
		public static final String TABLE_NAME = "converseLogs";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String STARTTIME = "starttime";
		public static final String ENDTIME = "endtime";
		public static final String CALL_STATE = "call_state";
		public static final String DATA_TYPE = "data_type";
		public final static String CALL_ID = "call_id";
		public final static String SERIAL_NUM = "serial_num";
		public final static String CALL_COUNT = "call_count";
		public final static String CALL_USER = "call_user";
		public final static String CALL_TYPE = "call_type";
		public final static String CALL_DURATION = "call_duration";
		public final static String CALL_NUM = "call_num";
		public final static String CALL_NAME = "call_name";
		/**
		 * call_avatarId keeps its capital I; SQLite itself matches column names without regard to
		 * ASCII case, but keeping one spelling avoids mismatches in code that compares names as
		 * Java strings.
		 */
		public final static String CALL_AVATARID = "call_avatarId";
	};
	
	/**
	 * Holds per-call rows keyed by group_id, with the call date and duration per row. No default
	 * ordering is declared.
	 */
	public static final class CallLogTable implements BaseColumns {
		public static final String TABLE_NAME = "callLogs";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String GROUP_ID = "group_id";
		public final static String CALL_TYPE = "call_type";
		public final static String CALL_DATE = "call_date";
		public final static String CALL_DURATION = "call_duration";
		public final static String CALL_NUM = "call_num";
		public final static String CALL_NAME = "call_name";
		public final static String CALL_JID = "call_jid";
		public final static String CALL_AVATARID = "call_avatarId";
		public final static String NUM_TYPE = "num_type";
		public final static String PREFIX_NUM = "prefix_num";
	};
	
	/**
	 * The table name callLogsgroup differs from callLogs only by its suffix. It shares call_type,
	 * call_num, call_name, call_jid, call_avatarId, num_type and prefix_num with CallLogTable. In
	 * place of call_date and call_duration it has last_call_date and call_count, so code that
	 * moves data between the two must map those columns by hand.
	 */
	public static final class CallLogGroupTable implements BaseColumns {
		public static final String TABLE_NAME = "callLogsgroup";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String LAST_CALL_DATE = "last_call_date";
		public final static String CALL_TYPE = "call_type";
		public final static String CALL_COUNT = "call_count";
		public final static String CALL_NUM = "call_num";
		public final static String CALL_NAME = "call_name";
		public final static String CALL_JID = "call_jid";
		public final static String CALL_AVATARID = "call_avatarId";
		public final static String NUM_TYPE = "num_type";
		public final static String PREFIX_NUM = "prefix_num";
	};

	/**
	 * Tracks file rows through oid and fileid alongside _id, with size, transfer_size and progress
	 * kept as separate columns.
	 */
	public static final class OfflineFilesTable implements BaseColumns {
		public static final String TABLE_NAME = "offlineFiles";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String OID = "oid";
		public static final String ACCOUNT = "account";
		public static final String PEER = "peer";
		public static final String DIRECTION = "direction";
		public static final String FILEID = "fileid";
		public static final String FILENAME = "filename";
		public static final String FILEPATH = "filepath";
		public static final String FILEADDR = "fileaddr";
		public static final String FILESIZE = "filesize";
		public static final String TRANSFERSIZE = "transfer_size";
		public static final String PROGRESS = "progress";
		/**
		 * status and file_status are two different columns, so setting one does not change the
		 * other.
		 */
		public static final String STATUS = "status";
		public static final String FILE_STATUS = "file_status";
		public static final String ISERROR = "iserror";
		public static final String ISLOCAL = "islocal";
		public static final String SENDERID = "senderId";
		public static final String SENDERNAME = "senderName";
		public static final String TIMESTAMP = "timestamp";
		public static final String DOWNLOAD_URL = "download_url";
		public static final String DOWNLOAD_COUNT = "download_count";
	}

	/**
	 * Stores messages that carry files. Besides _id it has nid and packet_id, so a row can be
	 * looked up by any of the three.
	 */
	public static final class NonTextMessagesTable implements BaseColumns {
		public static final String TABLE_NAME = "nonTextMessages";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String NID = "nid";
		public static final String ACCOUNT = "account";
		public static final String PARTICIPANT = "participant";
		public static final String DIRECTION = "direction";
		public static final String PACKETID = "packet_id";
		public static final String MIMETYPE = "mimetype";
		public static final String FILEID = "fileid";
		public static final String FILENAME = "filename";
		/**
		 * Three path columns (filepath, filepath_middle, filepath_large) and two URL columns
		 * (download_url_small, download_url_src) sit side by side. A query for one size must name
		 * that column explicitly.
		 */
		public static final String FILEPATH = "filepath";
		public static final String FILEPATH_MID = "filepath_middle";
		public static final String FILEPATH_LARGE = "filepath_large";
		public static final String FILEADDR = "fileaddr";
		/**
		 * The size column here is fileLength, while OfflineFilesTable uses filesize for its
		 * FILESIZE constant. The same idea is stored under different names, so code moving between
		 * the two tables cannot reuse the key.
		 */
		public static final String FILELENGTH = "fileLength";
		public static final String TRANSFERSIZE = "transfer_size";
		public static final String PROGRESS = "progress";
		public static final String STATUS = "status";
		public static final String ISERROR = "iserror";
		public static final String ISLOCAL = "islocal";
		public static final String ISUNREAD = "isunread";
		public static final String ISHIGHQUALITY = "is_highQuality";
		public static final String SENDERID = "senderId";
		public static final String SENDERNAME = "senderName";
		public static final String TIMESTAMP = "timestamp";
		public static final String VOICELENGTH = "voicelength";
		public static final String DOWNLOAD_URL_SMALL = "download_url_small";
		public static final String DOWNLOAD_URL_SRC = "download_url_src";
	}

	/**
	 * Keyed by property_id as well as _id; confserial is the same string as
	 * ConferencesTable.CONFSERIAL, so both tables expose a column of that name.
	 */
	public static final class ConferencePropertyTable implements BaseColumns {
		public static final String TABLE_NAME = "conferenceProperty";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String PROPERTY_ID = "property_id";
		public static final String CONFSERIAL = "confserial";
		public static final String JID = "jid";
		public static final String NAME = "name";
		public static final String PHONENUMS = "phone_nums";
		/**
		 * is_chair_man is only a column name here; the values it holds and how they are read
		 * depend on the code that writes it.
		 */
		public static final String ISCHAIRMAN = "is_chair_man";
	}

	/**
	 * Has both confserial and server_confserial as separate columns. A lookup by serial must
	 * choose one, since the same conference can hold different values in each.
	 */
	public static final class ConferencesTable implements BaseColumns {
		public static final String TABLE_NAME = "conferences";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String CONF_ID = "conf_id";
		public static final String CONFSERIAL = "confserial";
		public static final String SERVER_CONFSERIAL = "server_confserial";
		public static final String CONFTITLE = "conftitle";
		public static final String CHAIRMAN = "chairman";
		public static final String STARTTIME = "starttime";
		public static final String ENDTIME = "endtime";
		public static final String CONF_STATUS = "conf_status";
		public static final String CONF_DURATION = "conf_duration";
		public static final String CONF_AVATAR = "conf_avatar";
	}

	/**
	 * Article rows with title, description, pic_url and url. No DEFAULT_SORT_ORDER is declared.
	 */
	public static final class NewsTable implements BaseColumns {
		public static final String TABLE_NAME = "news";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String ARTICLEID = "article_id";
		public static final String PACKETID = "packet_id";
		public static final String PARTICIPANT = "participant";
		public static final String DIRECTION = "direction";
		public static final String TITLE = "title";
		/**
		 * The constant is DESC but the column string is description, which differs from
		 * AppsTable.DESC (desc). Copying a DESC lookup from one class to the other would name a
		 * different column.
		 */
		public static final String DESC = "description";
		public static final String PIC_URL = "pic_url";
		public static final String URL = "url";
		public static final String STATUS = "status";
		public static final String ISERROR = "iserror";
		public static final String ISLOCAL = "islocal";
		public static final String SENDERID = "senderId";
		public static final String SENDERNAME = "senderName";
		public static final String TIMESTAMP = "timestamp";
	}

	/**
	 * Its _priority column begins with an underscore like _id but is not part of BaseColumns; only
	 * _ID and _COUNT come from that interface.
	 */
	public static final class SessionsTable implements BaseColumns {
		public static final String TABLE_NAME = "sessions";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String _PRIORITY = "_priority";
		public static final String SESSION_ID = "session_id";
		public static final String ACCOUNT = "account";
		public static final String PARTICIPANT = "participant";
		public static final String PARTICIPANT_NAME = "participant_name";
		public static final String LASTMESSAGE = "lastmessage";
		public static final String LASTMESSAGE_OWNER = "lastmessage_owner";
		public static final String MIMETYPE = "mimetype";
		public static final String SENDER_ID = "sender_id";
		public static final String SEND_STATE = "send_state";
		public static final String MEMBER_COUNT = "member_count";
		public static final String UNREAD = "unread";
		public static final String TIMESTAMP = "timestamp";
		/**
		 * top_timestamp and top_timestamp_flag are separate columns next to timestamp, so three
		 * time-related values can be stored in one row. An ORDER BY has to say which one it uses.
		 */
		public static final String TOP_TIMESTAMP = "top_timestamp";
		public static final String TOP_TIMESTAMP_FLAG = "top_timestamp_flag";
		public static final String REMINDME_FLAG = "remind_me_flag";
		public static final String SHOW_SESSION_FLAG = "show_session_flag";
	}

	/**
	 * Uses validate_id as its own id column next to _id. It also keeps unread and timestamp
	 * columns with the same strings as SessionsTable.
	 */
	public static final class ValidateMessagesTable implements BaseColumns {
		public static final String TABLE_NAME = "validateMessages";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String VALIDATE_ID = "validate_id";
		public static final String PARTICIPANT = "participant";
		public static final String NAME = "name";
		public static final String OPERATOR_JID = "operator_jid";
		public static final String DIRECTION = "direction";
		public static final String BODY = "body";
		public static final String VALIDATETYPE = "validateType";
		public static final String VALIDATESTATE = "validateState";
		public static final String UNREAD = "unread";
		public static final String TIMESTAMP = "timestamp";
	}

	/**
	 * The packet column here is packetid with no underscore, while NonTextMessagesTable and
	 * NewsTable map PACKETID to packet_id. The constant name is the same across the classes, but
	 * the SQL column differs, so the class used must match the table being queried.
	 */
	public static final class MessagesTable implements BaseColumns {
		public static final String TABLE_NAME = "messages";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String ACCOUNT = "account";
		public static final String PARTICIPANT = "participant";
		public static final String PACKETID = "packetid";
		public static final String DIRECTION = "direction";
		public static final String BODY = "body";
		/**
		 * sendState is camel-cased here, while SessionsTable.SEND_STATE is send_state. The two are
		 * different columns.
		 */
		public static final String SENDSTATE = "sendState";
		public static final String ISERROR = "iserror";
		public static final String ISLOCAL = "islocal";
		public static final String SENDERID = "senderId";
		public static final String SENDERNAME = "senderName";
		public static final String TIMESTAMP = "timestamp";
	}

	/**
	 * Its column strings overlap with ChatRoomTable, plus type and notice, minus creator and the
	 * conference and apply-admin columns. Its NEEDTOCHANGEAVATAR holds the same string as
	 * ChatRoomTable.NEEDTOUPDATEINFO.
	 */
	public static final class RoomsTable implements BaseColumns {
		public static final String TABLE_NAME = "rooms";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String SUBJECT = "subject";
		public static final String JID = "jid";
		public static final String TYPE = "type";
		public static final String DESCRIPTION = "description";
		public static final String NOTICE = "notice";
		public static final String MEMBERCOUNT = "member_count";
		public static final String MEMBERS = "members";
		public static final String MEMBERINVITEFLAG = "member_invite_flag";
		public static final String MEMBEREXITFLAG = "member_exit_flag";
		public static final String ADMIN = "admin";
		public static final String NEEDTOCHANGEAVATAR = "need_to_change_avatar";
		public static final String PINYIN = "pinyin";
		public static final String SHORT_PINYIN = "short_pinyin";

		public static final String CREATIONDATE = "creation_date";
		public final static String MODIFICATIONDATE = "modification_date";

		public final static String ACCOUNT = "account";
	}

	/**
	 * Only title and local_id besides _id, and no default order is given.
	 */
	public static final class LocalGroupsTable implements BaseColumns {
		public static final String TABLE_NAME = "localgroups";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String TITLE = "title";
		public static final String LOCAL_ID = "local_id";
	}

	/**
	 * Holds name and gid; ContactVsGroupsTable.GID has the same gid string, so the two tables
	 * share a column name.
	 */
	public static final class GroupsTable implements BaseColumns {
		public static final String TABLE_NAME = "groups";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String NAME = "name";
		public static final String GID = "gid";
	}

	/**
	 * Has the widest set of vcard fields in this file, split into home and work phone, email, fax
	 * and pager columns, plus title, orgunit and orgname.
	 */
	public static final class ExternalVcardsTable implements BaseColumns {
		public static final String TABLE_NAME = "externalvcards";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String NICKNAME = "nickname";
		public static final String SEX = "sex";
		public static final String HOMEVOICE = "homeVoice";
		public static final String HOMECELL = "homeCell";
		public static final String HOMEEMAIL = "homeEmail";
		public static final String COMPANYEMAIL = "companyEmail";
		public static final String WORKVOICE = "workVoice";
		public static final String WORKCELL = "workCell";
		public static final String WORKFAX = "workFax";
		public static final String WORKPAGER = "workPager";
		/**
		 * The column string is spelled signatrue, the same in ExternalVcardsTable, VcardsTable and
		 * LocalVcardsTable. SQL text and ContentValues keys written by hand must use that exact
		 * spelling to reach the column.
		 */
		public static final String SIGNATURE = "signatrue";

		public static final String TITLE = "title";
		public static final String ORGUNIT = "orgunit";
		public static final String ORGNAME = "orgname";

	}

	/**
	 * Carries two version columns, version and main_version, each with its own value. It also has
	 * the search helpers pinyin, short_pinyin and t9key, as LocalContactTable does.
	 */
	public static final class VcardsTable implements BaseColumns {
		public static final String TABLE_NAME = "vcards";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String NICKNAME = "nickname";
		public static final String SEX = "sex";
		public static final String COMPANYEMAIL = "companyEmail";
		public static final String WORKCELL = "workCell";
		public static final String WORKPAGER = "workPager";
		public static final String PINYIN = "pinyin";
		public static final String SHORT_PINYIN = "short_pinyin";
		public static final String T9KEY = "t9key";
		public static final String SIGNATURE = "signatrue";
		public static final String VERSION = "version";
		public static final String MAIN_VERSION = "main_version";
		public static final String ENG_NAME = "english_name";
		public static final String AVATAR_URL = "avatar_url";
	}

	/**
	 * Its EMAIL constant holds Email with a capital E. SQLite resolves column names without regard
	 * to ASCII case, but Java code that compares names as strings will treat Email and email as
	 * different.
	 */
	public static final class LocalVcardsTable implements BaseColumns {
		public static final String TABLE_NAME = "localvcards";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String NICKNAME = "nickname";
		public static final String SEX = "sex";
		public static final String CELL = "cell";
		public static final String EMAIL = "Email";
		public static final String SIGNATURE = "signatrue";
		public static final String TITLE = "title";
		public static final String ORGUNIT = "orgunit";
		public static final String ORGNAME = "orgname";
		public static final String AVATARID = "avatarId";
		public static final String WORKFAX = "workFax";
	}

	/**
	 * Rows pair a jid with a gid and carry a sortnum, which DepartmentTable and OrgUpdateListTable
	 * also use as a column name.
	 */
	public static final class ContactVsGroupsTable implements BaseColumns {
		public static final String TABLE_NAME = "contactvsgroup";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String GID = "gid";
		public static final String SORTNUM = "sortnum";
	}

	/**
	 * Holds six columns besides _id: jid, sex, name, pinyin, status and status_update_time.
	 */
	public static final class ContactsTable implements BaseColumns {
		public static final String TABLE_NAME = "contacts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String SEX = "sex";
		public static final String NAME = "name";
		public static final String PINYIN = "pinyin";
		public static final String STATUS = "status";
		public static final String STATUS_UPDATE_TIME = "status_update_time";
	}

	/**
	 * Its column strings are exactly the six in ContactsTable, in a different order. Column order
	 * in these constants does not affect SQL, so the same projection array works against either
	 * table.
	 */
	public static final class FriendsTable implements BaseColumns {
		public static final String TABLE_NAME = "friends";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";
		public static final String JID = "jid";
		public static final String SEX = "sex";
		public static final String NAME = "name";
		public static final String STATUS = "status";
		public static final String STATUS_UPDATE_TIME = "status_update_time";
		public static final String PINYIN = "pinyin";
	}

	/**
	 * status and data_status are distinct columns, alongside tid, jobnumber and the org, position
	 * and phone fields.
	 */
	public static final class PositionTable implements BaseColumns {
		public static final String TABLE_NAME = "positions";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";
		public static final String JID = "jid";
		public static final String TID = "tid";
		public static final String JOBNUMBER = "jobnumber";
		public static final String ORGUNIT = "orgunit";
		public static final String ORG = "org";
		public static final String POSITION = "position";
		public static final String TELEPHONE = "telephone";
		public static final String EXTPHONE = "extphone";
		public static final String WORKEMAIL = "workemail";
		public static final String STATUS = "status";
		public static final String DATA_STATUS = "data_status";
	}

	/**
	 * Keyed by tid as well as _id. Other tables carry a tid column with the same string, among
	 * them tenementexts, department, OrgUpdateList, metas, contactexts, positions and apps.
	 */
	public static final class TenementsTable implements BaseColumns {
		public static final String TABLE_NAME = "tenements";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String NAME = "name";

		public static final String TID = "tid";
		public static final String SUPERADMIN = "superadmin";
		public static final String ADMIN = "admin";
		public static final String USERCOUNT = "usercount";
		public static final String CREATEDATE = "createdate";
		public static final String SIPCODE = "sipcode";

		public final static String ICON = "icon";
		public final static String SHORTNAME = "shortname";
		public final static String HASNEWER = "has_newer";

		public final static String VOICE_GATEWAY_ENABLED = "voice_gateway_enabled";
	};

	/**
	 * Has tid, extid, dn and category. ContactExtTable has an extid column with the same string,
	 * and MetaTable repeats dn, category and tid.
	 */
	public static final class TenementExtTable implements BaseColumns {
		public static final String TABLE_NAME = "tenementexts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String TID = "tid";

		public static final String EXTID = "extid";
		public static final String DN = "dn";
		public static final String CATEGORY = "category";
	};

	/**
	 * ID here is id, a column distinct from _ID (_id). The parent column string is parentID,
	 * written in camel case.
	 */
	public static final class DepartmentTable implements BaseColumns {
		public static final String TABLE_NAME = "department";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String TID = "tid";

		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String PARENTID = "parentID";
		public static final String COUNT = "count";
		public static final String SORTNUM = "sortnum";
		public static final String VERSION = "version";
	};

	/**
	 * The table string OrgUpdateList starts with a capital letter, unlike the others. SQLite
	 * matches table names without regard to ASCII case, but CONTENT_URI keeps the exact casing in
	 * its path, so the URI and any URI matching must use OrgUpdateList as written.
	 */
	public static final class OrgUpdateListTable implements BaseColumns {
		public static final String TABLE_NAME = "OrgUpdateList";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String TID = "tid";

		public static final String GID = "gid";
		public static final String NAME = "name";
		public static final String PID = "pid";
		public static final String STATUS = "status";
		public static final String SORTNUM = "sortnum";
		public static final String VERSION = "version";
	};

	/**
	 * Its ID is id, again separate from _id. Beside it are jid, category, dn, tid and showmode.
	 */
	public static final class MetaTable implements BaseColumns {
		public static final String TABLE_NAME = "metas";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String ID = "id";
		public static final String JID = "jid";
		public static final String CATEGORY = "category";
		public static final String DN = "dn";
		public static final String TID = "tid";
		public static final String SHOWMODE = "showmode";
	};

	/**
	 * Each row ties a jid and an extid to a value within a tid, with a showmode column of the same
	 * name as in MetaTable.
	 */
	public static final class ContactExtTable implements BaseColumns {
		public static final String TABLE_NAME = "contactexts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;
		public static final String DEFAULT_SORT_ORDER = _ID + " desc";

		public static final String JID = "jid";
		public static final String EXTID = "extid";
		public static final String VALUE = "value";
		public static final String TID = "tid";
		public static final String SHOWMODE = "showmode";
	};

	/**
	 * AVATARURL is stored under the short column name url, while AVATARID and AVATARID_LARGE hold
	 * two separate id columns. No default sort order is declared.
	 */
	public static final class AvatarsTable implements BaseColumns {
		public static final String TABLE_NAME = "avatars";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ TABLE_NAME;

		public static final String JID = "jid";
		public static final String NAME = "name";
		public static final String AVATARID = "avatarid";
		public static final String AVATARID_LARGE = "avatarid_large";
		public static final String AVATARURL = "url";
	}

	/**
	 * Declares no DEFAULT_SORT_ORDER, and its MIME types are written on single lines; the values
	 * follow the same vnd.android.cursor pattern as every other class.
	 */
	public final static class AppsTable implements BaseColumns {
		public static final String TABLE_NAME = "apps";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
		
		public final static String AGENTID = "agentid";
		public final static String ICON = "icon";
		public final static String COLOR = "color";
		public final static String NAME = "name";
		public final static String SORT = "sort";
		public final static String CLIENT_TYPE = "client_type";
		public final static String IS_NEW = "is_new";
		public final static String IS_NOTIFY = "is_notify";
		public final static String DESC = "desc";
		public final static String TID = "tid";
		public final static String MSG_COUNT = "msg_count";
		public final static String URL = "url";
		/**
		 * The column string is modification, not the modification_date used by ChatRoomTable,
		 * DiscussGroupTable, RoomsTable and PublicAccountTable, so a shared query helper cannot
		 * use one name for all of them.
		 */
		public final static String MODIFICATION_DATE = "modification";
	}
	/**
	 * Uses bid as its own id column beside _id. It also has account, participant, timestamp and
	 * direction, the same strings as several message tables, plus msgtype, unread_flag,
	 * isprocessed and isshowtimestamp. No default ordering is declared.
	 */
	public final static class BaseMessageTable implements BaseColumns {
		public static final String TABLE_NAME = "basemessages";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORIY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;
		public final static String BID = "bid";
		public final static String ACCOUNT = "account";
		public final static String PARTICIPANT = "participant";
		public final static String TIMESTAMP = "timestamp";
		public final static String DIRECTION = "direction";
		public final static String MSGTYPE = "msgtype";
		public final static String UNREAD_FLAG = "unread_flag";
		public final static String ISPROCESSED = "isprocessed";
		public final static String ISSHOWTIMESTAMP = "isshowtimestamp";
		
	}

}
