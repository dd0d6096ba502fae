package com.mirira.classassistant.utils;

import java.io.File;

public class FileUtil {

    private static final String[] PIC_SUFFIXES = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};

    /**
     * Whether the path names a picture, by its extension; anything else is taken for a video.
     */
    public static boolean isPIC(String path) {
        String lower = path.toLowerCase();
        for (String suffix : PIC_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWEBP(String path) {
        return path.toLowerCase().endsWith(".webp");
    }

    /**
     * Deletes the file at path; false when there is no such file or it cannot be deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
