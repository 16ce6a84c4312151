/*
 * Process-wide mutable settings shared by the speech code; defaultDir is computed once, when the
 * class loads, from the application context ReflectUtils returns.
 */
package com.evdevo.elfspeak.util;

import io.dcloud.common.util.ReflectUtils;

public class Constants {
    //音调
    public static Float pitch = 1.0f;
    //语速
    public static Float speechRate = 1.0f;
    //合成音频的保存目录，init 时设置
    public static String savePath = "";
    //默认的音频目录，获取大小和删除时未传目录则使用它
    public static String defaultDir = PathUtils.getRootPath(ReflectUtils.getApplicationContext()) + "/voices/";
}
