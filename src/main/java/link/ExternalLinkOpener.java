/*
 * Hands a URL to another app with ACTION_VIEW, either limited to browsers or through a chooser,
 * and can finish the calling Activity afterwards.
 */
package link;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 用外部应用打开当前页面
 */
public class ExternalLinkOpener {

    public void open(Activity activity, String url, boolean outBrowser, boolean outDestroy) {
        // A null or empty URL does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (outBrowser) {
                // 只交给浏览器打开
                Intent browser = new Intent(Intent.ACTION_MAIN);
                browser.addCategory(Intent.CATEGORY_APP_BROWSER);
                // The selector limits matching to browser apps while the Intent itself still
                // carries the URL.
                intent.setSelector(browser);
                activity.startActivity(intent);
            } else {
                activity.startActivity(Intent.createChooser(intent, "选择打开方式"));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        if (outDestroy) {
            activity.finish();
        }
    }
}
