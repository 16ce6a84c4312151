package host;

import android.app.Activity;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** The uni-app host's part in tests: a page on a real Activity, its module instance and its answers. */
public final class Page {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final WXSDKInstance instance = new WXSDKInstance(activity);

    public <T extends UniModule> T bind(T module) {
        module.mWXSDKInstance = instance;
        module.mUniSDKInstance = instance;
        return module;
    }

    /** The events that the page receives for one global event name, as its addEventListener would. */
    public List<Map<String, Object>> listen(String eventName) {
        List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        instance.addEventListener(eventName, events::add);
        return events;
    }

    /** Waits up to 10 s for a value that another thread brings, running the main looper meanwhile. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            result = value.get();
        }
        ShadowLooper.idleMainLooper();
        return result;
    }

    /** A page's JavaScript callback: records each answer. */
    public static final class Answers implements UniJSCallback {
        public final List<Object> list = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            list.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            list.add(data);
        }

        @SuppressWarnings("unchecked")
        public <T> T last() {
            return list.isEmpty() ? null : (T) list.get(list.size() - 1);
        }
    }
}
