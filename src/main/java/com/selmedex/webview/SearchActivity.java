/*
 * Search screen built in code: a search bar above content that defaults to a WebView, with options
 * read as JSON from the "key" extra. Subclasses change three hooks: readOptions and addContent run
 * from onCreate in that order, and searchUrl runs on each search. options, layout and webView are
 * set before addContent runs, so overrides can use them. A non-empty keyword option fills the box
 * and searches at once.
 */
package com.selmedex.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 搜索页：搜索框和WebView，搜索时加载 url + 编码后的关键词
 */
public class SearchActivity extends Activity {
    public WebView webView;
    public EditText searchInput;
    public LinearLayout layout;
    protected JSONObject options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = readOptions();
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout searchBar = new LinearLayout(this);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint("请输入关键词");
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only search, runs the search and is consumed.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        Button searchButton = new Button(this);
        searchButton.setText("搜索");
        searchButton.setOnClickListener(v -> search());
        // Width 0 with weight 1 gives the input all the space the button leaves.
        searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchBar.addView(searchButton);
        layout.addView(searchBar);

        webView = MainActivity.createWebView(this);
        addContent();
        setContentView(layout);

        String keyword = options.getString("keyword");
        if (keyword != null && !keyword.isEmpty()) {
            searchInput.setText(keyword);
            search();
        }
    }

    protected JSONObject readOptions() {
        return JSONObject.parseObject(getIntent().getStringExtra("key"));
    }

    //搜索框下方的内容
    protected void addContent() {
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    //当前搜索所用的地址
    protected String searchUrl() {
        return options.getString("url");
    }

    public void search() {
        try {
            webView.loadUrl(searchUrl() + URLEncoder.encode(searchInput.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not reached in practice.
            e.printStackTrace();
        }
    }
}
