/*
 * Two static entry points walk the internal and external cache directories with the same recursive
 * helpers. getTotalCacheSize sums file lengths and formats the total, while clearAllCache deletes
 * everything inside the two directories but keeps the directories themselves.
 */
package com.wt.richcatcloud.utils.helper;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Reads and clears the app's cache folders (internal and external).
 */
public class DataCleanHelper {

    public static String getTotalCacheSize(Context context) {
        // getExternalCacheDir can return null, and getFolderSize counts a null or missing
        // directory as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for an unreadable directory, which then adds nothing to the
        // total.
        if (files != null) for (File f : files) size += getFolderSize(f);
        return size;
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Children are emptied first because File.delete fails on a directory that still has
            // contents.
            deleteContents(f);
            f.delete();
        }
    }

    private static String getFormatSize(long size) {
        DecimalFormat df = new DecimalFormat("#0.00");
        // For example, 4096 bytes is not below 1024 but is below 1024*1024, so it prints as
        // 4096/1024 formatted with "#0.00", giving 4.00KB.
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return df.format(size / 1024d) + "KB";
        if (size < 1024L * 1024 * 1024) return df.format(size / 1024d / 1024) + "MB";
        return df.format(size / 1024d / 1024 / 1024) + "GB";
    }
}
