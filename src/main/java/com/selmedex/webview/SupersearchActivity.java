/*
 * Search screen whose "key" extra is the search URL itself rather than JSON, so its options never
 * hold a keyword and nothing loads until the user searches.
 */
package com.selmedex.webview;

import com.alibaba.fastjson.JSONObject;

/**
 * 超级搜索：与搜索页相同，传入的 api 即搜索地址
 */
public class SupersearchActivity extends SearchActivity {

    @Override
    protected JSONObject readOptions() {
        JSONObject options = new JSONObject();
        options.put("url", getIntent().getStringExtra("key"));
        return options;
    }
}
