/*
 * Loads the URL in the "key" extra and, each time a page finishes loading, draws the whole page
 * into a bitmap and hands it to DownPicUtil.saveimg.
 */
package com.selmedex.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页长截图：页面加载完成后把整个页面绘制成图片并保存
 */
public class WebScreenshot extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //绘制整个页面而不只是屏幕上可见的部分，须在创建WebView之前调用
        WebView.enableSlowWholeDocumentDraw();
        webView = MainActivity.createWebView(this);
        setContentView(webView);
        // Replaces the plain client set by createWebView, so links still load inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DownPicUtil.saveimg(WebScreenshot.this, capture(view));
            }
        });
        webView.loadUrl(getIntent().getStringExtra("key"));
    }

    static Bitmap capture(WebView view) {
        float density = view.getResources().getDisplayMetrics().density;
        int width = Math.max(1, view.getWidth());
        // getContentHeight is in CSS pixels, so it is scaled by density; for example, 2000 at
        // density 2.0 gives 4000 pixels. The max with 1 keeps createBitmap from getting a zero
        // size before layout.
        int height = Math.max(1, Math.max(view.getHeight(), (int) (view.getContentHeight() * density)));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
