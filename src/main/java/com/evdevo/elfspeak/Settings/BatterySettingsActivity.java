/*
 * Starts two system settings screens: this app's details page, addressed by a package: URI built
 * from the context's package name, and the battery-optimisation list. Both add
 * FLAG_ACTIVITY_NEW_TASK so they can be started from a Context that is not an Activity.
 */
package com.evdevo.elfspeak.Settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开系统的自启动（应用详情）与电池优化设置页
 */
public class BatterySettingsActivity {

    public static void openAutoStartSetting(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openBatterySetting(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
