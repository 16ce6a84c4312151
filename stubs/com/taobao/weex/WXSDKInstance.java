// Stand-in for the uni-app host's page instance, which no registry serves: it holds the page's
// Activity and hands each global event to the listeners that the page side added for its name.
package com.taobao.weex;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    /** What the page side registers, as a page's globalEvent.addEventListener(name, cb) does. */
    public interface GlobalEventListener {
        void onEvent(Map<String, Object> params);
    }

    private final Context context;
    private final Map<String, List<GlobalEventListener>> listeners = new HashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    public synchronized void addEventListener(String eventName, GlobalEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<GlobalEventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (GlobalEventListener listener : targets) {
            listener.onEvent(params);
        }
    }
}
