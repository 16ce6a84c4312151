/*
 * WebView above a bar of equal-width buttons, one for each entry of the "list" array in the JSON
 * "key" extra. Tapping a button loads that entry's url, and the first entry's url loads on open.
 * createTabBar is also used by searchtabActivity with its own click handler.
 */
package com.selmedex.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 底部标签页：每个标签一个按钮，点击加载对应的 url，打开时加载第一个
 */
public class TabbarActivity extends Activity {
    public WebView webView;

    public interface OnTabSelected {
        void onTabSelected(JSONObject item);
    }

    //每个标签一个按钮的横条
    static LinearLayout createTabBar(Activity activity, JSONArray list, OnTabSelected listener) {
        LinearLayout bar = new LinearLayout(activity);
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            Button button = new Button(activity);
            button.setText(item.getString("title"));
            // Each lambda captures its own item, so a button always reports the entry it was made
            // for.
            button.setOnClickListener(v -> listener.onTabSelected(item));
            bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray list = JSONObject.parseObject(getIntent().getStringExtra("key")).getJSONArray("list");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        webView = MainActivity.createWebView(this);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(createTabBar(this, list, item -> webView.loadUrl(item.getString("url"))));
        setContentView(layout);
        // An empty list leaves the WebView blank instead of failing on index 0.
        if (!list.isEmpty()) {
            webView.loadUrl(list.getJSONObject(0).getString("url"));
        }
    }
}
