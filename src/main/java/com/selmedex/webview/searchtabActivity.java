/*
 * Search screen with a tab bar between the search box and the WebView. The first tab starts out
 * selected, and tapping a tab makes it the engine and searches at once with the current keyword.
 */
package com.selmedex.webview;

import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 多引擎搜索：搜索框、标签栏和WebView，搜索或切换标签时加载所选标签的 url + 编码后的关键词
 */
public class searchtabActivity extends SearchActivity {
    private JSONObject selected;

    @Override
    protected void addContent() {
        // The base onCreate calls this after reading options, so the list is available here; the
        // tab bar is added before super adds the WebView, which puts it above the page.
        JSONArray list = options.getJSONArray("list");
        if (!list.isEmpty()) {
            selected = list.getJSONObject(0);
        }
        layout.addView(TabbarActivity.createTabBar(this, list, item -> {
            selected = item;
            search();
        }));
        super.addContent();
    }

    @Override
    protected String searchUrl() {
        return selected == null ? "" : selected.getString("url");
    }
}
