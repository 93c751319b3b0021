/*
 * Creates and upgrades the per-user SQLCipher database, whose key is fixed when the helper is
 * built. CREATE_TABLES holds one statement per table, and onCreate runs them all. onUpgrade either
 * drops every listed table first, for versions older than
 * UserDataMeta.MUST_DELETE_DATABASE_VERSION, or keeps the data and reruns the same statements,
 * which then add only the tables that are missing. The no-argument database getters wrap
 * SQLCipher's password-taking ones with the stored key, so callers of this helper never pass it.
 */
package com.renlelia.qixin.providers;

import android.content.Context;

import com.renlelia.qixin.service.JeLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Open helper of the per-user encrypted database. It keeps the key it was built with, so the
 * provider and the helpers can ask for the database without passing the key each time. onCreate
 * makes every table UserDataMeta declares; each has an AUTOINCREMENT _id (hence sqlite_sequence).
 * Flags, counts and states are INTEGER columns, everything else TEXT (timestamps are date strings).
 */
public class SqliteHelper extends SQLiteOpenHelper {
    /**
     * Tag for the version-step log line in onUpgrade.
     */
    private static final String TAG = SqliteHelper.class.getSimpleName();

    /**
     * Key handed to SQLCipher on each open. It is set once in the constructor and never changed,
     * so one helper always opens its database with one key.
     */
    private final String mPassword;

    /**
     * Schema source for both onCreate and onUpgrade. Every entry must start with exactly "CREATE
     * TABLE IF NOT EXISTS ", followed by the table name and then a space, because onUpgrade cuts
     * the name out at that position to drop the table. IF NOT EXISTS lets the whole list run again
     * over an existing database and leaves tables already there untouched. So a column added to an
     * entry reaches an existing install only when its version is below the must-delete threshold
     * and the table is dropped first. No statement refers to another table, so the order of
     * entries does not matter.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT, agentid TEXT, "
                    + "icon TEXT, color TEXT, name TEXT, sort INTEGER, client_type INTEGER, is_new INTEGER, "
                    + "is_notify INTEGER, desc TEXT, tid TEXT, msg_count INTEGER, url TEXT, modification TEXT)",
            "CREATE TABLE IF NOT EXISTS avatars (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "name TEXT, avatarid TEXT, avatarid_large TEXT, url TEXT)",
            "CREATE TABLE IF NOT EXISTS basemessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, bid TEXT, "
                    + "account TEXT, participant TEXT, timestamp TEXT, direction INTEGER, msgtype TEXT, "
                    + "unread_flag INTEGER, isprocessed INTEGER, isshowtimestamp INTEGER)",
            "CREATE TABLE IF NOT EXISTS callLogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, "
                    + "call_type INTEGER, call_date TEXT, call_duration INTEGER, call_num TEXT, call_name TEXT, "
                    + "call_jid TEXT, call_avatarId TEXT, num_type INTEGER, prefix_num TEXT)",
            "CREATE TABLE IF NOT EXISTS callLogsgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "last_call_date TEXT, call_type INTEGER, call_count INTEGER, call_num TEXT, call_name TEXT, "
                    + "call_jid TEXT, call_avatarId TEXT, num_type INTEGER, prefix_num TEXT)",
            "CREATE TABLE IF NOT EXISTS chatRooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, "
                    + "jid TEXT, description TEXT, member_count INTEGER, creator TEXT, members TEXT, "
                    + "member_invite_flag INTEGER, member_exit_flag INTEGER, admin TEXT, "
                    + "need_to_change_avatar INTEGER, pinyin TEXT, short_pinyin TEXT, creation_date TEXT, "
                    + "modification_date TEXT, avatar_url TEXT, conf_enable_flag INTEGER, apply_admin INTEGER, "
                    + "account TEXT)",
            "CREATE TABLE IF NOT EXISTS conferenceProperty (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "property_id TEXT, confserial TEXT, jid TEXT, name TEXT, phone_nums TEXT, is_chair_man INTEGER)",
            "CREATE TABLE IF NOT EXISTS conferences (_id INTEGER PRIMARY KEY AUTOINCREMENT, conf_id TEXT, "
                    + "confserial TEXT, server_confserial TEXT, conftitle TEXT, chairman TEXT, starttime TEXT, "
                    + "endtime TEXT, conf_status INTEGER, conf_duration INTEGER, conf_avatar TEXT)",
            "CREATE TABLE IF NOT EXISTS contactexts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "extid TEXT, value TEXT, tid TEXT, showmode TEXT)",
            "CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "sex TEXT, name TEXT, pinyin TEXT, status INTEGER, status_update_time TEXT)",
            "CREATE TABLE IF NOT EXISTS contactvsgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "gid TEXT, sortnum INTEGER)",
            "CREATE TABLE IF NOT EXISTS converseLogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "starttime TEXT, endtime TEXT, call_state INTEGER, data_type INTEGER, call_id TEXT, "
                    + "serial_num TEXT, call_count INTEGER, call_user TEXT, call_type INTEGER, call_duration INTEGER, "
                    + "call_num TEXT, call_name TEXT, call_avatarId TEXT)",
            "CREATE TABLE IF NOT EXISTS department (_id INTEGER PRIMARY KEY AUTOINCREMENT, tid TEXT, "
                    + "id TEXT, name TEXT, parentID TEXT, count INTEGER, sortnum INTEGER, version TEXT)",
            "CREATE TABLE IF NOT EXISTS discussGroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, "
                    + "jid TEXT, member_count INTEGER, creator TEXT, members TEXT, pinyin TEXT, short_pinyin TEXT, "
                    + "need_to_change_avatar INTEGER, creation_date TEXT, modification_date TEXT, account TEXT)",
            "CREATE TABLE IF NOT EXISTS externalvcards (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "nickname TEXT, sex TEXT, homeVoice TEXT, homeCell TEXT, homeEmail TEXT, companyEmail TEXT, "
                    + "workVoice TEXT, workCell TEXT, workFax TEXT, workPager TEXT, signatrue TEXT, title TEXT, "
                    + "orgunit TEXT, orgname TEXT)",
            "CREATE TABLE IF NOT EXISTS friends (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, sex TEXT, "
                    + "name TEXT, status INTEGER, status_update_time TEXT, pinyin TEXT)",
            "CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gid TEXT)",
            "CREATE TABLE IF NOT EXISTS localContact (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "jid TEXT, group_name TEXT, short_pinyin TEXT, pinyin TEXT, t9key TEXT, relationship TEXT, "
                    + "contact_id TEXT, isNew INTEGER, isCheck INTEGER, phonenum TEXT, selection_option INTEGER)",
            "CREATE TABLE IF NOT EXISTS localGroup2Contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "localGroup_id INTEGER, localContact_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS localgroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "local_id TEXT)",
            "CREATE TABLE IF NOT EXISTS localMapTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "local_id TEXT, version TEXT, time TEXT)",
            "CREATE TABLE IF NOT EXISTS localvcards (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "nickname TEXT, sex TEXT, cell TEXT, Email TEXT, signatrue TEXT, title TEXT, orgunit TEXT, "
                    + "orgname TEXT, avatarId TEXT, workFax TEXT)",
            "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, "
                    + "participant TEXT, packetid TEXT, direction INTEGER, body TEXT, sendState INTEGER, "
                    + "iserror INTEGER, islocal INTEGER, senderId TEXT, senderName TEXT, timestamp TEXT)",
            "CREATE TABLE IF NOT EXISTS metas (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, jid TEXT, "
                    + "category TEXT, dn TEXT, tid TEXT, showmode TEXT)",
            "CREATE TABLE IF NOT EXISTS news (_id INTEGER PRIMARY KEY AUTOINCREMENT, article_id TEXT, "
                    + "packet_id TEXT, participant TEXT, direction INTEGER, title TEXT, description TEXT, "
                    + "pic_url TEXT, url TEXT, status INTEGER, iserror INTEGER, islocal INTEGER, senderId TEXT, "
                    + "senderName TEXT, timestamp TEXT)",
            "CREATE TABLE IF NOT EXISTS nonTextMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, nid TEXT, "
                    + "account TEXT, participant TEXT, direction INTEGER, packet_id TEXT, mimetype INTEGER, "
                    + "fileid TEXT, filename TEXT, filepath TEXT, filepath_middle TEXT, filepath_large TEXT, "
                    + "fileaddr TEXT, fileLength INTEGER, transfer_size INTEGER, progress INTEGER, status INTEGER, "
                    + "iserror INTEGER, islocal INTEGER, isunread INTEGER, is_highQuality INTEGER, senderId TEXT, "
                    + "senderName TEXT, timestamp TEXT, voicelength INTEGER, download_url_small TEXT, "
                    + "download_url_src TEXT)",
            "CREATE TABLE IF NOT EXISTS offlineFiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, "
                    + "account TEXT, peer TEXT, direction INTEGER, fileid TEXT, filename TEXT, filepath TEXT, "
                    + "fileaddr TEXT, filesize INTEGER, transfer_size INTEGER, progress INTEGER, status INTEGER, "
                    + "file_status INTEGER, iserror INTEGER, islocal INTEGER, senderId TEXT, senderName TEXT, "
                    + "timestamp TEXT, download_url TEXT, download_count INTEGER)",
            "CREATE TABLE IF NOT EXISTS OrgUpdateList (_id INTEGER PRIMARY KEY AUTOINCREMENT, tid TEXT, "
                    + "gid TEXT, name TEXT, pid TEXT, status INTEGER, sortnum INTEGER, version TEXT)",
            "CREATE TABLE IF NOT EXISTS positions (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "tid TEXT, jobnumber TEXT, orgunit TEXT, org TEXT, position TEXT, telephone TEXT, "
                    + "extphone TEXT, workemail TEXT, status INTEGER, data_status INTEGER)",
            "CREATE TABLE IF NOT EXISTS publicAccounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "jid TEXT, type TEXT, status INTEGER, isInteractive INTEGER, isPresenceEnabled INTEGER, "
                    + "icon_big_url TEXT, icon_small_url TEXT, pinyin TEXT, short_pinyin TEXT, description TEXT, "
                    + "status_update_time TEXT, icon_path TEXT, tenement_id TEXT, admins TEXT, isCompeleted INTEGER, "
                    + "creation_date TEXT, modification_date TEXT)",
            "CREATE TABLE IF NOT EXISTS roomMembers (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "chatroom_jid TEXT, jid TEXT, member_jid TEXT, member_name TEXT, role TEXT, pinyin TEXT)",
            "CREATE TABLE IF NOT EXISTS rooms (_id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, "
                    + "jid TEXT, type TEXT, description TEXT, notice TEXT, member_count INTEGER, members TEXT, "
                    + "member_invite_flag INTEGER, member_exit_flag INTEGER, admin TEXT, "
                    + "need_to_change_avatar INTEGER, pinyin TEXT, short_pinyin TEXT, creation_date TEXT, "
                    + "modification_date TEXT, account TEXT)",
            "CREATE TABLE IF NOT EXISTS schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, schedule_id TEXT, "
                    + "schedule_year TEXT, schedule_month TEXT, schedule_day TEXT, schedule_time TEXT, "
                    + "schedule_content TEXT, schedule_operator TEXT, schedule_receivers TEXT, alarm_ring INTEGER, "
                    + "alarm_vibrate INTEGER, alarm_yes INTEGER, alarm_time TEXT)",
            "CREATE TABLE IF NOT EXISTS sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, _priority INTEGER, "
                    + "session_id TEXT, account TEXT, participant TEXT, participant_name TEXT, lastmessage TEXT, "
                    + "lastmessage_owner TEXT, mimetype INTEGER, sender_id TEXT, send_state INTEGER, "
                    + "member_count INTEGER, unread INTEGER, timestamp TEXT, top_timestamp TEXT, "
                    + "top_timestamp_flag INTEGER, remind_me_flag INTEGER, show_session_flag INTEGER)",
            "CREATE TABLE IF NOT EXISTS syncContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, "
                    + "group_name TEXT, sys_id TEXT, server_id TEXT, date_stamp TEXT, version TEXT)",
            "CREATE TABLE IF NOT EXISTS systemMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sysmsg_id TEXT, group_id TEXT, sender TEXT, receiver TEXT, body TEXT, timestamp TEXT, "
                    + "operator_jid TEXT)",
            "CREATE TABLE IF NOT EXISTS tenementexts (_id INTEGER PRIMARY KEY AUTOINCREMENT, tid TEXT, "
                    + "extid TEXT, dn TEXT, category TEXT)",
            "CREATE TABLE IF NOT EXISTS tenements (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "tid TEXT, superadmin TEXT, admin TEXT, usercount INTEGER, createdate TEXT, sipcode TEXT, "
                    + "icon TEXT, shortname TEXT, has_newer INTEGER, voice_gateway_enabled INTEGER)",
            "CREATE TABLE IF NOT EXISTS topContacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "name TEXT, type TEXT, modify_date TEXT)",
            "CREATE TABLE IF NOT EXISTS topContactType (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "type TEXT)",
            "CREATE TABLE IF NOT EXISTS unread (_id INTEGER PRIMARY KEY AUTOINCREMENT, participant TEXT, "
                    + "unread INTEGER)",
            "CREATE TABLE IF NOT EXISTS validateMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "validate_id TEXT, participant TEXT, name TEXT, operator_jid TEXT, direction INTEGER, "
                    + "body TEXT, validateType INTEGER, validateState INTEGER, unread INTEGER, timestamp TEXT)",
            "CREATE TABLE IF NOT EXISTS vcards (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, "
                    + "nickname TEXT, sex TEXT, companyEmail TEXT, workCell TEXT, workPager TEXT, pinyin TEXT, "
                    + "short_pinyin TEXT, t9key TEXT, signatrue TEXT, version TEXT, main_version TEXT, "
                    + "english_name TEXT, avatar_url TEXT)",
    };

    /**
     * Nothing is opened here. The file is opened, created or upgraded on the first call to one of
     * the getters below, using the name, factory and version given here.
     */
    public SqliteHelper(Context context, String name, String password, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        // Kept in a field rather than passed to super, because SQLCipher's open helper takes the
        // key on each getter call.
        mPassword = password;
    }

    /**
     * Key-less overload for callers that delegates to SQLCipher's getWritableDatabase(String).
     * That call is where onCreate or onUpgrade runs when the file's stored version differs from
     * the version given to the constructor.
     */
    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(mPassword);
    }

    /**
     * Readable counterpart of the getter above, passing the same stored key, so both getters open
     * the same encrypted file with the same key.
     */
    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(mPassword);
    }

    /**
     * Called by the open helper for a fresh database and called again at the end of onUpgrade.
     * Every statement uses IF NOT EXISTS, so running the list over tables that already exist
     * changes nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the statements one at a time in array order; if one throws, the statements after it
        // are not run.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    /**
     * Databases older than MUST_DELETE_DATABASE_VERSION are dropped and made anew; newer ones get
     * the tables they lack.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs the version step, for example "onUpgrade 3 -> 5".
        JeLog.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
        // Below the threshold the old schema is not kept, and all listed tables are discarded with
        // their rows before being rebuilt. At or above it, existing rows survive and only the
        // missing tables are created.
        if (oldVersion < UserDataMeta.MUST_DELETE_DATABASE_VERSION) {
            // Only tables named in CREATE_TABLES are dropped; any other table in the file, such as
            // sqlite_sequence, stays as it is.
            for (String sql : CREATE_TABLES) {
                // Cuts the table name out of the statement: the prefix is 27 characters long, and
                // the name ends at the first space after it. For "CREATE TABLE IF NOT EXISTS
                // sessions (_id ..." this gives "sessions".
                String table = sql.substring("CREATE TABLE IF NOT EXISTS ".length(), sql.indexOf(' ', 27));
                // IF EXISTS keeps the drop from failing on a table the older schema never had.
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
        }
        // Runs in both branches: after a drop it rebuilds every table, and otherwise it adds the
        // tables that a newer list has and the older database lacks.
        onCreate(db);
    }
}
