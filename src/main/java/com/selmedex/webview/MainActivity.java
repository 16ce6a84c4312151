/*
 * Full-screen WebView that loads the URL in the "key" extra and adds downloads, an image
 * long-press menu and back navigation through the page history. createWebView is shared with the
 * other screens of this package. Ordinary downloads go to DownloadTask with a file name guessed
 * from the URL, Content-Disposition and MIME type. A blob: download is instead answered by loading
 * a URL built by DownloadBlobFileJSInterface, whose object is registered as Android and whose
 * saved-path report is shown as a toast.
 */
package com.selmedex.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 网页浏览：长按图片可保存或分享，支持页面下载（含 blob: 链接）
 */
public class MainActivity extends Activity {
    public WebView webView;

    //创建开启了JavaScript和DOM存储的WebView，供各个原生页面使用
    @SuppressLint("SetJavaScriptEnabled")
    static WebView createWebView(Activity activity) {
        WebView webView = new WebView(activity);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = createWebView(this);
        setContentView(webView);

        DownloadBlobFileJSInterface blobInterface = new DownloadBlobFileJSInterface(this);
        // The toast is posted to the UI thread because the listener may be called from another
        // thread.
        blobInterface.setDownloadGifSuccessListener(path -> runOnUiThread(() ->
                Toast.makeText(this, "图片已存储至" + path, Toast.LENGTH_SHORT).show()));
        webView.addJavascriptInterface(blobInterface, "Android");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Log.d("selmedex123", "onDownloadStart: " + url);
            if (url.startsWith("blob:")) {
                webView.loadUrl(DownloadBlobFileJSInterface.getBase64StringFromBlobUrl(url));
            } else {
                DownloadTask.downloadFile(this, url, URLUtil.guessFileName(url, contentDisposition, mimetype), "正在下载文件...", null, null);
            }
        });
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            // A null hit result counts as unknown. Only images, plain or inside a link, open the
            // menu; returning false otherwise leaves the long press to the WebView.
            int type = result == null ? WebView.HitTestResult.UNKNOWN_TYPE : result.getType();
            if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return false;
            }
            String imgUrl = result.getExtra();
            new AlertDialog.Builder(this)
                    .setItems(new String[]{"保存图片", "分享图片"}, (dialog, which) -> {
                        // which is the index of the chosen item: 0 saves, 1 shares.
                        if (which == 0) {
                            DownPicUtil.donwloadImg(this, imgUrl);
                        } else {
                            DownPicUtil.shareImg(this, imgUrl);
                        }
                    })
                    .show();
            return true;
        });
        webView.loadUrl(getIntent().getStringExtra("key"));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the Activity only when none is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
