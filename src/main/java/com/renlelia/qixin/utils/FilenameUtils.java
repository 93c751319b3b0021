package com.renlelia.qixin.utils;

public class FilenameUtils {

    /** Text after the last '.' of the file name ("" when it has none): "a.tar.gz" gives "gz". */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        if (dot <= slash) {
            return "";
        }
        return fileName.substring(dot + 1);
    }
}
