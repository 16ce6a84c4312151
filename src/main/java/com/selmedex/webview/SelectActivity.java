/*
 * List screen for MainModule: reads the "list" array from the JSON in the "key" extra, shows one
 * row per entry, and on a tap returns that entry as JSON text in the respond extra with RESULT_OK,
 * then finishes.
 */
package com.selmedex.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择列表：选中一项后关闭页面，并通过 respond 把该项返回给 MainModule
 */
public class SelectActivity extends Activity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray list = JSONObject.parseObject(getIntent().getStringExtra("key")).getJSONArray("list");
        List<String> titles = new ArrayList<>();
        for (Object item : list) {
            // Object entries show their title and any other entry its string value; for example,
            // [{title:'第一项'},'第二项'] shows both texts.
            titles.add(item instanceof JSONObject ? ((JSONObject) item).getString("title") : String.valueOf(item));
        }
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The whole entry is returned, not only the shown text, and a string entry comes back
            // quoted, as "第二项".
            intent.putExtra("respond", JSON.toJSONString(list.get(position)));
            setResult(RESULT_OK, intent);
            finish();
        });
        setContentView(listView);
    }
}
