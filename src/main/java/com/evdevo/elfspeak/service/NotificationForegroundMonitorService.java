/*
 * Started service that puts itself in the foreground with one ongoing notification built from the
 * notifyTitle, notifyContent and notifyTicker extras, and removes it when destroyed. onBind
 * returns null, so it cannot be bound.
 */
package com.evdevo.elfspeak.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 前台服务：显示常驻通知，保持应用在后台播放
 */
public class NotificationForegroundMonitorService extends Service {

    private static final String TAG = "xxxxxx";
    private static final String CHANNEL_ID = "elfspeak_foreground";
    private static final int NOTIFY_ID = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can bring a null Intent; then the notification has no title, text or
        // ticker.
        String title = intent != null ? intent.getStringExtra("notifyTitle") : null;
        String content = intent != null ? intent.getStringExtra("notifyContent") : null;
        String ticker = intent != null ? intent.getStringExtra("notifyTicker") : null;
        Log.d(TAG, "onStartCommand: " + title);
        Notification.Builder builder;
        // From Android O a notification needs a channel; IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "后台播放", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(title)
                .setContentText(content)
                .setTicker(ticker)
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true);
        // The fixed NOTIFY_ID means repeated start commands replace the one notification instead
        // of adding more.
        startForeground(NOTIFY_ID, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
