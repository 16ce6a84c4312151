/*
 * Starts and stops NotificationForegroundMonitorService, passing title, content and ticker as the
 * intent extras "notifyTitle", "notifyContent" and "notifyTicker". One shared instance, created
 * eagerly in the nested Singleton class, is reached through karmaliu(). Both service methods
 * return that instance so calls can be chained. Pausing this activity also starts the service,
 * with no extras.
 */
package com.evdevo.elfspeak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;

public class NotifyListener extends Activity {

    public static NotifyListener karmaliu(){
        return Singleton.instance;
    }

    private static final String TAG = "xxxxxx";

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        startService(new Intent(this, NotificationForegroundMonitorService.class));
    }

    public NotifyListener startForeground(Context context,String title, String content,String ticker){
        Intent intent = new Intent(context,NotificationForegroundMonitorService.class);
        intent.putExtra("notifyTitle",title);
        intent.putExtra("notifyContent",content);
        intent.putExtra("notifyTicker",ticker);
        context.startService(intent);
        return this;
    }

    public NotifyListener stopForeground(Context context){
        context.stopService(new Intent(context,NotificationForegroundMonitorService.class));
        return this;
    }

    public static class Singleton {
        /**
         * Created when Singleton is first loaded, on the first karmaliu() call.
         */
        static NotifyListener instance = new NotifyListener();
    }
}
