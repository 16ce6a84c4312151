/*
 * Exposes close to the page's JavaScript; because interface calls come in off the UI thread,
 * setting the result (code 204, extras code "204" and the page's message) and finishing are run on
 * the Activity's UI thread.
 */
package bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * 页面中的 cmd_webview 对象
 */
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    // 页面主动关闭浏览器，与关闭对话框一样返回 204
    @JavascriptInterface
    public void close(String msg) {
        activity.runOnUiThread(() -> {
            Intent intent = new Intent();
            intent.putExtra("code", "204");
            intent.putExtra("msg", msg);
            activity.setResult(204, intent);
            activity.finish();
        });
    }
}
