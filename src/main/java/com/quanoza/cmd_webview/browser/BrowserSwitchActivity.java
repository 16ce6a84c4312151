/*
 * Runs an in-app browser whose look and behaviour come from the launch Intent's extras. onCreate
 * sets the status-bar spacing and colour, initViews builds a tinted navigation strip, and
 * setupWebView configures the WebView, attaches the client, chrome client and download listener,
 * and loads "page_url". The WebViewClient routes each navigation, the WebChromeClient drives the
 * progress bar, fullscreen custom views and the file picker, and downloads go to an external app
 * after the user confirms. filePathCallback is shared between onShowFileChooser and
 * onActivityResult.
 */
package com.quanoza.cmd_webview.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import link.ExternalLinkOpener;

import bridge.JsBridge;

import com.quanoza.cmd_webview.R;

public class BrowserSwitchActivity extends Activity {

    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout frameLayout;
    /**
     * Holds the page's pending file-picker callback from onShowFileChooser until onActivityResult
     * answers it, then goes back to null.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Tags the file-picker launch so onActivityResult can tell its result apart from other
     * requests.
     */
    public final int fileChooserRequestCode = 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_switch);

        // Decides whether the root layout leaves room for the system bars; false when the extra is
        // absent.
        boolean fitsSystemWindows = getIntent().getBooleanExtra("fits_status_bar", false);
        findViewById(R.id.layout_browser_switch).setFitsSystemWindows(fitsSystemWindows);
        // 设置状态栏占位栏颜色
        String statusColorStr = getIntent().getStringExtra("fits_status_color");
        int statusColor = Color.WHITE;
        if (statusColorStr != null && !statusColorStr.isEmpty()) {
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives
            // opaque red; a string it cannot parse makes it throw IllegalArgumentException.
            statusColor = Color.parseColor(statusColorStr);
        }
        // The root background shows through the system-bar padding, so it acts as the status-bar
        // fill colour, white by default.
        findViewById(R.id.layout_browser_switch).setBackgroundColor(statusColor);

        // initViews has to run before setupWebView, because setupWebView uses the webView field
        // that initViews looks up.
        initViews();
        String pageUrl = getIntent().getStringExtra("page_url");
        setupWebView(pageUrl);
    }

    @Override
    public void onDestroy() {
        // Stops pending loads and detaches child views before destroy frees the WebView, then
        // drops the reference.
        webView.stopLoading();
        webView.removeAllViews();
        webView.clearHistory();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back moves only through WebView history; with no history the press is consumed, so
        // leaving goes through the power button's dialog.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == fileChooserRequestCode) {
            if (filePathCallback != null) {
                // 取消选择时回传null，页面的文件选择才会结束
                filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null);
                // Clearing the field means a later result cannot answer the same callback again.
                filePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void initViews() {
        webView = findViewById(R.id.webView);
        frameLayout = findViewById(R.id.frameLayout);
        // The fullscreen container stays hidden until onShowCustomView fills it.
        frameLayout.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);

        // 设置导航栏颜色
        String titleColorStr = getIntent().getStringExtra("nav_bg_color");
        int bgColor = Color.WHITE;
        if (titleColorStr != null && !titleColorStr.isEmpty()) {
            bgColor = Color.parseColor(titleColorStr);
        }
        findViewById(R.id.line_web_btn).setBackgroundColor(bgColor);

        // 设置导航栏按钮颜色
        String btnColorStr = getIntent().getStringExtra("nav_btn_color");
        // This single tint, black unless "nav_btn_color" is set, is applied to every navigation
        // icon below.
        int btnColor = Color.BLACK;
        if (btnColorStr != null && !btnColorStr.isEmpty()) {
            btnColor = Color.parseColor(btnColorStr);
        }

        ImageView iv_forward = findViewById(R.id.iv_forward);
        iv_forward.getDrawable().setTint(btnColor);
        iv_forward.setOnClickListener(this::goForward);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.getDrawable().setTint(btnColor);
        iv_back.setOnClickListener(this::goBack);

        ImageView iv_home = findViewById(R.id.iv_home);
        String homeUrl = getIntent().getStringExtra("nav_home_link");
        // The home button shows only when "nav_home_link" is non-empty; the lambda keeps the URL
        // read here.
        iv_home.setVisibility(TextUtils.isEmpty(homeUrl) ? View.GONE : View.VISIBLE);
        iv_home.getDrawable().setTint(btnColor);
        iv_home.setOnClickListener(view -> {
            loadHomePage(homeUrl, view);
        });

        ImageView iv_refresh = findViewById(R.id.iv_refresh);
        iv_refresh.getDrawable().setTint(btnColor);
        iv_refresh.setOnClickListener(this::reload);

        ImageView iv_power = findViewById(R.id.iv_power);
        iv_power.getDrawable().setTint(btnColor);
        iv_power.setOnClickListener(this::showCloseDialog);

        ImageView iv_link = findViewById(R.id.iv_link);
        boolean nav_out_link = getIntent().getBooleanExtra("nav_out_link", false);
        boolean nav_out_browser = getIntent().getBooleanExtra("nav_out_browser", false);
        boolean nav_out_destroy = getIntent().getBooleanExtra("nav_out_destroy", false);
        // "nav_out_link" only controls visibility; the other two flags go unchanged to
        // ExternalLinkOpener.open along with the current page URL.
        iv_link.setVisibility(nav_out_link ? View.VISIBLE : View.GONE);
        iv_link.getDrawable().setTint(btnColor);
        iv_link.setOnClickListener(view -> {
            openOutLink(nav_out_browser, nav_out_destroy, view);
        });
    }

    public final void setupWebView(String url) {
        @SuppressLint("SetJavaScriptEnabled")
        WebSettings settings = webView.getSettings();
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images,
        // instead of blocking them all.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");

        // One extra turns both scrollbars on or off; they are hidden by default.
        boolean show_scroll_bar = getIntent().getBooleanExtra("show_scroll_bar", false);
        webView.setHorizontalScrollBarEnabled(show_scroll_bar);
        webView.setVerticalScrollBarEnabled(show_scroll_bar);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(downloadListener);
        // Page scripts reach the JsBridge through a global named cmd_webview, and the bridge gets
        // this activity.
        webView.addJavascriptInterface(new JsBridge(this), "cmd_webview");
        webView.loadUrl(url);
    }

    private void goBack(View view) {
        webView.goBack();
    }

    private void goForward(View view) {
        webView.goForward();
    }

    private void reload(View view) {
        webView.reload();
    }

    private void loadHomePage(String url, View view) {
        webView.loadUrl(url);
    }

    private void openOutLink(boolean out_browser, boolean out_destroy, View view) {
        String url = webView.getUrl();
        new ExternalLinkOpener().open(this, url, out_browser, out_destroy);
    }

    private void closeWithResult(DialogInterface dialog, int which) {
        // The close is reported twice: as the result code 204 and as the string extra "code" with
        // a message.
        Intent intent = new Intent();
        // 204 主动关闭
        intent.putExtra("code", "204");
        intent.putExtra("msg", "close success");
        setResult(204, intent);
        finish();
    }

    private void showCloseDialog(View view) {
        // The "destroy" extra changes only the dialog text here; confirming always calls
        // closeWithResult.
        boolean destroy = getIntent().getBooleanExtra("destroy", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(destroy ? "是否要退出应用？" : "是否要关闭返回？");
        builder.setIcon(getApplicationInfo().icon); // 设置图标
        builder.setPositiveButton("确认", this::closeWithResult);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    public final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with the URL given in the "page_error" extra.
            view.loadUrl(getIntent().getStringExtra("page_error"));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时不继续加载
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Dialer, SMS and mail links go to the system through ACTION_VIEW instead of loading
            // in the WebView.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // The "http" prefix matches both http: and https:, so web links reload in this same
            // WebView.
            if (url.startsWith("http")) {
                webView.loadUrl(url);
            } else {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_TASK opens the handling app, for example one registered
                    // for a custom scheme, in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // 没有可处理该链接的应用时忽略
                }
            }
            // Returning true for every URL stops the WebView from loading on its own, so the
            // loadUrl call above is what navigates.
            return true;
        }
    };

    public final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 加载完成后进度条归零
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For 45 the bar shows 45; at 100 it drops to 0, so a finished page leaves an
                // empty bar. The animated overload exists only from API 24 (N).
                progressBar.setProgress(newProgress < 100 ? newProgress : 0, true);
            } else {
                progressBar.setProgress(newProgress < 100 ? newProgress : 0);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 自定义View，比如视频播放等
            findViewById(R.id.layout_browser_switch).setFitsSystemWindows(true);
            // 设置全屏并横屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // 展示全屏视图
            frameLayout.addView(view);
            frameLayout.setVisibility(View.VISIBLE);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // 帶SystemWindows
            boolean fitsSystemWindows = getIntent().getBooleanExtra("fits_status_bar", false);
            findViewById(R.id.layout_browser_switch).setFitsSystemWindows(fitsSystemWindows);
            // 清除全屏和横屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // UNSPECIFIED hands the orientation choice back to the system after the forced
            // landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // 取消全屏
            frameLayout.setVisibility(View.GONE);
            frameLayout.removeAllViews();
            super.onHideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Saves the callback for onActivityResult, replacing any earlier one that was never
            // answered.
            BrowserSwitchActivity.this.filePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            // Starts from the page's chooser intent but overrides the action, category and type,
            // so any openable file is offered whatever the page's accept list says.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, fileChooserRequestCode);
            // Returning true tells the WebView the chooser is handled and the callback will be
            // called later.
            return true;
        }
    };

    private void showDownloadDialog(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("需要打开外部下载器。");
        builder.setIcon(getApplicationInfo().icon);
        // Confirming hands the download URL to whatever app handles ACTION_VIEW for it.
        builder.setPositiveButton("确认", (dialog, which) -> openExternalUrl(url, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    private void openExternalUrl(String url, DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    // 下载监听函数
    public final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength);
    };

}
