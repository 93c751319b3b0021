/*
 * Holds the file-system locations the app reads and writes, as plain strings built once when the
 * class is first loaded. Most are absolute paths made by appending a fixed folder name, mostly
 * under the gzb folder, to the external storage root. A few are relative fragments that the caller
 * must join to a base path, and one points into internal storage. Nothing here creates the
 * directories, so code that writes to these paths must create them first.
 */
package com.renlelia.qixin.utils;

import android.os.Environment;

public class PathUtils {
	
	/**
	 * Names with a slash at both ends can be appended straight to the storage root path without
	 * adding a separator.
	 */
	public final static String QIXIN_ROOT_DIR = "/qixin/";
	public final static String WORKBAL_DIR = "/workbal/";
	/**
	 * Evaluated once during class initialization, so the string keeps the storage path read at
	 * that moment.
	 */
	public static String QIXIN_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + QIXIN_ROOT_DIR;
	public static String WORKBAL_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + WORKBAL_DIR;
	
	public final static String GZB_DIR = "/gzb/";
	public static String GZB_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR;

	/**
	 * Relative, with no leading slash and no storage root, unlike GZB_DIR; callers join it to a
	 * base path themselves, as with PICTURE_DIR below.
	 */
	public final static String GZB_DIR_FOR_FILE = "gzb/";

	public static String AVATAR_DIR = Environment.getExternalStorageDirectory().getPath() + "/gzb/avatars_file/";
	public static String NEWS_DIR = Environment.getExternalStorageDirectory().getPath() + "/gzb/news_file/";
	/**
	 * Has no trailing slash, unlike AVATAR_DIR and NEWS_DIR, so a file name needs a separator
	 * before it; the same holds for the two hidden folders below.
	 */
	public static String PHOTO_DIR = Environment.getExternalStorageDirectory().getPath() + "/gzb/photo_send";

	public static String PICTURE_DIR =  "gzb/picture_send";

	public static String PHOTO_TMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/gzb/.photo_send_tmp";
	public static String THUMBNAIL_IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/gzb/.thumbnail_image";
	
	/**
	 * The storage-relative part is kept apart so code can use either it or the absolute
	 * ORG_TEMP_DIR built from it; the upgrade, avatar-file and pack folders follow the same
	 * pattern.
	 */
	public static String ORG_TEMP_PATH = "/gzb/org_temp";
	public static String ORG_TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + ORG_TEMP_PATH;

	public static String UPGRADE_FILE_PATH = "/gzb/upgrade";
	public static String UPGRADE_FILE_DIR = Environment.getExternalStorageDirectory().getPath() + UPGRADE_FILE_PATH;
	
	/**
	 * These four are full file paths, not folders: a backup, the upload CSV, its gzip copy and the
	 * downloaded CSV, all directly in the gzb folder.
	 */
	public static String SYNC_CONTACTS_FILE_BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + "/gzb/local_contacts_backup.csv";
	public static String SYNC_CONTACTS_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/gzb/local_contacts_upload.csv";
	public static String SYNC_CONTACTS_FILE_GZIP_PATH = Environment.getExternalStorageDirectory().getPath() + "/gzb/local_contacts_upload.csv.gz";
	public static String SYNC_CONTACTS_FILE_PATH_DOWN = Environment.getExternalStorageDirectory().getPath() + "/gzb/local_contacts_download.csv";
	
	public static String POINT_AVATAR_FILE_PATH = "/gzb/.avatar_file";
	public static String POINT_AVATAR_FILE_DIR = Environment.getExternalStorageDirectory().getPath() + POINT_AVATAR_FILE_PATH;

	public static String AVATAR_PACK_PATH = "/gzb/pack";
	public static String AVATAR_PACK_DIR = Environment.getExternalStorageDirectory().getPath() + AVATAR_PACK_PATH;

	public static String LOG_DIR = Environment.getExternalStorageDirectory().getPath()+"/gzb/application_log/";
	public static String VOIP_QOS_LOG_DIR = Environment.getExternalStorageDirectory().getPath()+"/gzb/voip_qos_log/";
	/**
	 * Built from LOG_DIR when the class loads, so assigning LOG_DIR later does not move this file.
	 */
	public static String LOG_FILE = LOG_DIR+"log.txt";

	public static String VCF_PATH = Environment.getExternalStorageDirectory().getPath()+"/gzb/.vcf/";

	public static String IMAGE_CACHE_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/imageCache/";
	/**
	 * A leading dot marks a hidden directory on Unix-like file systems, which keeps these caches
	 * out of ordinary file listings.
	 */
	public static String IMAGE_RECV_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/.image_recv/";
	public static String IMAGE_COMPRESS_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/.image_compress/";
	public static String IMAGE_RECV_PATH_MID = Environment.getExternalStorageDirectory().getPath()+ "/gzb/.image_recv_middle/";
	public static String IMAGE_RECV_PATH_LARGE = Environment.getExternalStorageDirectory().getPath()+ "/gzb/.image_recv_large/";
	public static String IMAGE_COPY_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/image_copy/";
	public static String CAMERA_PHOTO_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/camera_photo/";
	public static String IMAGE_DYQX_PATH = Environment.getExternalStorageDirectory().getPath()+ "/gzb/diyiqixin/";

	/**
	 * These use the same names as the dotted receive and compress folders above but without the
	 * dot, so on disk they are separate directories.
	 */
	public static String IMAGE_RECV_PATH_OLD = Environment.getExternalStorageDirectory().getPath()+ "/gzb/image_recv/";
	public static String IMAGE_COMPRESS_PATH_OLD = Environment.getExternalStorageDirectory().getPath()+ "/gzb/image_compress/";
	public static String IMAGE_RECV_PATH_MID_OLD = Environment.getExternalStorageDirectory().getPath()+ "/gzb/image_recv_middle/";
	public static String IMAGE_RECV_PATH_LARGE_OLD = Environment.getExternalStorageDirectory().getPath()+ "/gzb/image_recv_large/";
	
	public static String VOICE_RECV_PATH = Environment.getExternalStorageDirectory().getPath()+"/gzb/voice_recv/";
	public static String VOICE_SEND_PATH = Environment.getExternalStorageDirectory().getPath()+"/gzb/voice_send/";
	
	public static String FILE_RECV_PATH = Environment.getExternalStorageDirectory().getPath()+"/gzb/file_recv/";
	public static String FILE_SEND_PATH = Environment.getExternalStorageDirectory().getPath()+"/gzb/file_send/";
	
	/**
	 * Built from the data directory rather than external storage, and it names a fixed package
	 * folder instead of one read from a Context.
	 */
	public static String DATABASE_PATH = Environment.getDataDirectory() + "/data/com.gdunicom.woqi/databases/";
}
