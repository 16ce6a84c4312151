/*
 * File helpers for the audio folders: sizing one level or a whole tree, formatting a byte count,
 * deleting recursively and creating folders. Sizing and deleting both walk listFiles and treat a
 * null listing as an empty folder.
 */
package com.evdevo.elfspeak.util;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * 文件的大小；目录则为其中文件（不含子目录）的大小之和
     */
    public static long getFileSize(File file) {
        return sizeOf(file, false);
    }

    /**
     * 目录及其所有子目录中文件的大小之和
     */
    public static long getFolderSize(File folder) {
        return sizeOf(folder, true);
    }

    private static long sizeOf(File file, boolean recursive) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Without recursion, subfolders are skipped entirely. For example, a folder with a
                // 1024-byte file and a subfolder holding 512 bytes sizes to 1024, or to 1536 with
                // recursion.
                if (recursive || f.isFile()) {
                    size += sizeOf(f, recursive);
                }
            }
        }
        return size;
    }

    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1536
        // becomes 1.5 at unit 0 and prints as 1.50KB; Locale.US keeps the dot as the decimal
        // separator.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * 删除目录中的内容，needDeleteFolder 为 true 时连同目录一起删除
     */
    public static boolean deleteFolder(String folderPath, Boolean needDeleteFolder) {
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            return false;
        }
        boolean success = true;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                // &= keeps going after a failure, so every entry is tried and the result is false
                // if any one failed; subfolders are always removed together with their contents.
                success &= f.isDirectory() ? deleteFolder(f.getPath(), true) : f.delete();
            }
        }
        if (Boolean.TRUE.equals(needDeleteFolder)) {
            // The folder goes last, once emptied, because File.delete fails on a folder that is
            // not empty.
            success &= folder.delete();
        }
        return success;
    }

    /**
     * 删除文件；是目录则连同其内容一起删除
     */
    public static boolean delete(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return file.isDirectory() ? deleteFolder(path, true) : file.delete();
    }

    public static boolean createDirectory(String path, boolean withParents) {
        File dir = new File(path);
        // An existing folder counts as success, since mkdirs and mkdir would return false for it.
        if (dir.isDirectory()) {
            return true;
        }
        return withParents ? dir.mkdirs() : dir.mkdir();
    }
}
