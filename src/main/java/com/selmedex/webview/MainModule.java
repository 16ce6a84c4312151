/*
 * Exposes native features to the page's JavaScript as UniModule methods. Several methods only
 * start an activity for result, passing either one field or the whole options JSON in the "key"
 * extra. onActivityResult logs the "respond" extra those screens send back. openweb6 loads a page
 * in a hidden WebView and returns its HTML through a JavaScript interface, ending early after a
 * timeout. The image methods build bitmaps with ImageToolUtil and save them through DownPicUtil.
 * downloadtool streams DownloadTask progress and completion to one callback as JSON.
 */
package com.selmedex.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class MainModule extends UniModule {
    /**
     * Every startActivityForResult call below shares this code, so onActivityResult cannot tell
     * which screen answered.
     */
    public  static int REQUEST_CODE = 1000;
    //uni原生页面返回：这里是监听原生返回页面的处理逻辑
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or without a "respond" extra, go to the parent
        // handler. Matching results are only logged and are not passed on to JavaScript.
        if(requestCode==REQUEST_CODE && data != null && data.hasExtra("respond")){
            //这里处理原生页面发来的消息
            //data.getStringExtra("respond") 即是返回的参数
            Log.e("TestModule","原生页面返回----"+data.getStringExtra("respond"));
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @UniJSMethod(uiThread = true)
    public void savebase64(JSONObject options, UniJSCallback callback) {
        // The callback receives whatever DownPicUtil.savebase64 returns for the "data" field.
        String base64Image = options.getString("data");
        //保存图片并把结果回调给js
        callback.invoke(DownPicUtil.savebase64(mUniSDKInstance.getContext(),base64Image));
    }

    @UniJSMethod(uiThread = true)
    public void supersearch(JSONObject options) {
        String usepath = options.getString("api");
        // Without an Activity context nothing starts and no error is reported.
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), SupersearchActivity.class);
            tempIntent.putExtra("key", usepath);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void openweb(JSONObject options) {
        // Only the "url" field is forwarded here, while openweb2 to openweb5 forward the whole
        // options object as JSON text.
        String usepath = options.getString("url");
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), MainActivity.class);
            tempIntent.putExtra("key", usepath);

            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }
    }


    @UniJSMethod(uiThread = true)
    public void openweb2(JSONObject options) {
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), SearchActivity.class);
            tempIntent.putExtra("key", options.toString());
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }

    }

    @UniJSMethod(uiThread = true)
    public void openweb3(JSONObject options) {


        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), TabbarActivity.class);
            tempIntent.putExtra("key", options.toJSONString());
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }

    }

    @UniJSMethod(uiThread = true)
    public void openweb4(JSONObject options) {
        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), searchtabActivity.class);
            tempIntent.putExtra("key", options.toString());
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }

    }
    @UniJSMethod(uiThread = true)
    public void openweb5(JSONObject options) {

        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), SelectActivity.class);
            tempIntent.putExtra("key", options.toString());
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }

    }

    /**
     * Exposed to the page as window.HTMLOUT; it holds the callback and WebView of one openweb6
     * call.
     */
    class MyJavaScriptInterface {
        UniJSCallback callback;
        WebView webView;
        Context context;
        public MyJavaScriptInterface(UniJSCallback callback,WebView webView,Context context) {
            this.webView = webView;
            this.callback = callback;
            this.context = context;
        }
        @JavascriptInterface
        public void processHTML(String html)
        {
            // Page JavaScript calls this on a background thread, so removing and destroying the
            // WebView is posted back to its UI thread.
            callback.invoke(html);
            Log.d("selmedex123",html);
            // 返回HTML后在主线程移除并销毁WebView
            WebView webView = this.webView;
            webView.post(() -> {
                ViewGroup parent = (ViewGroup) webView.getParent();
                // The parent check lets teardown happen once: after removeView the WebView has no
                // parent, so a later call does nothing here.
                if (parent != null) {
                    Log.d("selmedex123", "processHTML: 删除");
                    parent.removeView(webView);
                    webView.destroy();
                    this.webView = null;
                }
            });
        }
    }

    @UniJSMethod(uiThread = true)
    public void openweb6(JSONObject options, UniJSCallback callback) {
        String usepath = options.getString("url");
        // The timeout is an integer count of seconds; if it is missing, the null Integer fails on
        // unboxing.
        int timeoutInSeconds = options.getInteger("timeout");
        WebView webView = new WebView(mUniSDKInstance.getContext());
        // Added to the window but GONE, so the page loads and runs scripts without being shown.
        webView.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((Activity)mUniSDKInstance.getContext()).getWindow().addContentView(webView, params);
        // 设置WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Images are neither fetched nor decoded, since only the HTML text is wanted.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(false);
        // Must be registered before loadUrl so that window.HTMLOUT exists when the extraction
        // script runs.
        webView.addJavascriptInterface(new MyJavaScriptInterface(callback,webView,mUniSDKInstance.getContext() ), "HTMLOUT");
        // 设置WebViewClient以处理页面加载事件
        webView.setWebViewClient(new WebViewClient() {
            private static final int TIMEOUT_IN_SECONDS = 5;
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 图片、脚本等子资源加载失败时页面仍可读取
                if (!request.isForMainFrame()) {
                    return;
                }
                callback.invoke("");
                // 处理WebView错误
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    Log.d("selmedex123", "processHTML: 删除");
                    parent.removeView(view);
                    view.destroy();
                    view = null;
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 返回false表示不拦截请求，由WebView继续加载URL
                if (url==null){
                    return false;
                }
                try{
                    // Only http and https links navigate inside this WebView and other schemes are
                    // blocked; a null URL or an exception lets the WebView proceed.
                    if(url.startsWith("http:")||url.startsWith("https:")){
                        return false;
                    }
                    return true;
                } catch(Exception e){
                    return false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完成
               webView.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 页面开始加载
                Log.d("selmedex123", "run: 开始执行");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
            }
        });

        // 设置WebChromeClient以处理进度更新
        webView.setWebChromeClient(new WebChromeClient() {
            // 是否已经启动过计时器的标志
            boolean istime = false;
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 监测页面加载进度
                // 当页面加载开始时，启动计时器
                if (!istime) {
                    // The timer starts at the first progress report, so the timeout counts from
                    // then, not from loadUrl. The flag belongs to this client instance, which
                    // serves only one WebView.
                    istime = true; // 设置标志，避免多次启动计时器

                    // 使用Handler创建一个计时器
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 时间到，执行相关逻辑
                            if (view.getProgress() < 100&& view!=null) {
                                // 页面未加载完成，停止加载并读取当前HTML
                                Log.d("selmedex123", "run: 超时");
                                view.stopLoading();
                                view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                            }
                        }
                    }, timeoutInSeconds * 1000); // 转换为毫秒
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        // 加载URL
        webView.loadUrl(usepath);
    }
    @UniJSMethod(uiThread = true)
    public void openweb7(JSONObject options, UniJSCallback callback) {
        String usepath = options.getString("url");

        if(mUniSDKInstance!=null && mUniSDKInstance.getContext() instanceof Activity){
            Intent tempIntent = new Intent(mUniSDKInstance.getContext(), WebScreenshot.class);
            tempIntent.putExtra("key", usepath);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(tempIntent,REQUEST_CODE);
        }

    }

    @UniJSMethod(uiThread = true)
    public void tupianpinjie(JSONObject options, UniJSCallback callback) throws IOException {
       JSONArray list = options.getJSONArray("list");
       int row = options.getInteger("row");
       int col = options.getInteger("col");
       int width = options.getInteger("width");
       int height = options.getInteger("height");
       int margin = options.getInteger("margin");
       int spacing = options.getInteger("spacing");
       String color = options.getString("color");

        Log.d("selmedex", JSONObject.toJSONString(list));
        Bitmap[] bitmaps = new Bitmap[list.size()];
        for(int i= 0;i<list.size();i++){
            String usepath = list.getString(i).replace("file://","");
            try {
                // The canonical path is tried first, and the absolute path only if canonicalizing
                // throws; decodeFile gives null for a file it cannot read or decode.
                bitmaps[i] = BitmapFactory.decodeFile(new File(usepath).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bitmaps[i] = BitmapFactory.decodeFile(new File(usepath).getAbsolutePath());
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        // The grid size comes from the options rather than the list length, so cells past the list
        // reuse images from its start.
        Bitmap bitmap = ImageToolUtil.compositeBitmap(row,col,width,height,margin,spacing,color,bitmaps);

        // The callback receives whatever DownPicUtil.savebitmap returns.
        String result = DownPicUtil.savebitmap(mUniSDKInstance.getContext(),bitmap);

        Log.d("selmedex",result);
        callback.invoke(result);

    }

    @UniJSMethod(uiThread = true)
    public void texttoimg(JSONObject options, UniJSCallback callback) {
        String text = options.getString("text");
        int fontsize = options.getInteger("fontsize");
        String fontcolor = options.getString("fontcolor");
        String bgcolor = options.getString("bgcolor");
        int width = options.getInteger("width");
        int hpadding = options.getInteger("hpadding");
        int vpadding = options.getInteger("vpadding");
        String title = options.getString("title");
        int titlesize = options.getInteger("titlesize");
        int titlemarginTop = options.getInteger("titlemarginTop");
        int titlemarginBottom = options.getInteger("titlemarginBottom");
        Log.d("selmedex", "texttoimg: "+title);
        // Invalid colors fall back to black, and an empty title takes no space in the image.
        Bitmap bitmap = ImageToolUtil.textAsBitmap(text,fontsize,fontcolor,bgcolor,width,hpadding,vpadding,title,titlesize,titlemarginTop,titlemarginBottom);
        String result = DownPicUtil.savebitmap(mUniSDKInstance.getContext(),bitmap);

        Log.d("selmedex",result);
        callback.invoke(result);

    }

    @UniJSMethod(uiThread = true)
    public void downloadtool(JSONObject options, UniJSCallback callback) {
        String url = options.getString("url");
        String name = options.getString("name");
        String dirname = options.getString("dirname");
        // The notification description is fixed text. dirname is optional and is resolved under
        // the public Downloads folder.
        DownloadTask.downloadFile(mUniSDKInstance.getContext(), url, name, "正在下载文件...",dirname,new DownloadTask.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
                // 下载进度更新
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type","progress");
                jsonObject.put("progress",progress);

                String result = jsonObject.toString();
                Log.d("selmedex", result);
                // invokeAndKeepAlive lets the same JavaScript callback fire many times, once per
                // poll and again at completion.
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onComplete(String filePath) {
                // 下载完成，返回文件路径
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type","complete");
                // An empty path here means the download failed.
                jsonObject.put("path",filePath);
                String result = jsonObject.toString();
                Log.d("selmedex", result);
                callback.invokeAndKeepAlive(result);
            }
        });

    }

}
