/*
 * Returns the absolute path of the app's external files folder, or of the internal one when
 * getExternalFilesDir gives null; there is no trailing slash, so callers append one.
 */
package com.evdevo.elfspeak.util;

import android.content.Context;

import java.io.File;

public class PathUtils {

    /**
     * 应用的外部文件目录，不可用时使用内部文件目录
     */
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
