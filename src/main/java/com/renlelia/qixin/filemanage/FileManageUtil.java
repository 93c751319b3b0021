package com.renlelia.qixin.filemanage;

import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * File operations on external storage: sizes, cleaning cache folders, moving folders.
 */
public class FileManageUtil {

    private static final String TAG = "FileManageUtil";

    /** Total size in bytes of a file or of everything under a folder; 0 when it does not exist. */
    public static long getSize(File file) throws IOException {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("cannot list " + file.getPath());
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /** Bytes as text for the user: "0B", "512B", "1.5K", "12.3M", "1.02G". */
    public static String convertSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "M";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "G";
    }

    /** Deletes everything inside the folder (the folder itself stays); a file is deleted. */
    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                    if (child.isDirectory()) {
                        child.delete();
                    }
                }
            }
        } else {
            file.delete();
        }
    }

    /** Deletes one file; true when it is gone. */
    public static boolean deleteSDFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Moves the folder oldPath to newPath. When newPath exists already, the old folder's content is
     * moved into it (an entry already there is kept) and the old folder removed.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        File src = new File(oldPath);
        File dst = new File(newPath);
        if (!src.exists()) {
            return false;
        }
        if (!dst.exists()) {
            boolean ok = src.renameTo(dst);
            JeLog.d(TAG, "rename " + oldPath + " -> " + newPath + ": " + ok);
            return ok;
        }
        boolean ok = mergeInto(src, dst);
        JeLog.d(TAG, "merge " + oldPath + " -> " + newPath + ": " + ok);
        return ok;
    }

    private static boolean mergeInto(File src, File dst) {
        boolean ok = true;
        File[] children = src.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(dst, child.getName());
                if (!target.exists()) {
                    ok &= child.renameTo(target);
                } else if (child.isDirectory() && target.isDirectory()) {
                    ok &= mergeInto(child, target);
                } else {
                    ok &= child.delete();
                }
            }
        }
        return src.delete() && ok;
    }
}
