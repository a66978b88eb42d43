/*
 * Builds the launch screen in code: a list whose first row opens the bookshelf and whose later
 * rows are the book sets fetched from the store, with a status line below it. onCreate lays out
 * the views and asks BookStoreManager for the sets, passing this activity as the listener.
 * onDataResult then fills both the list and the sets array, and onItemClick reads that array by
 * row position.
 */
package com.appquanta.wk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.book.activityComm.Activity_BookSet;
import com.ixlara.book.activityComm.Bookshelf;
import com.ixlara.book.activityComm.RecommendForMe;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the bookshelf, then the store's book sets.
 */
public class MainActivity extends Activity implements ActionListener, AdapterView.OnItemClickListener {

    private TextView emptyView;
    private ArrayAdapter<String> adapter;
    /**
     * Starts empty until onDataResult replaces it; entry i is shown at list row i + 1.
     */
    private JSONArray sets = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.add("我的书架");
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        emptyView = new TextView(this);
        emptyView.setText("正在获取书单…");
        // Zero height with weight 1 lets the list take all the space the status line leaves.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0F);
        root.addView(list, fill);
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        BookStoreManager.getInstance().requestBookSets(this);
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // A non-zero code or null data counts as failure: the status line stays visible with the
        // retry message, and the list keeps only the bookshelf row.
        if (code != 0 || data == null) {
            emptyView.setText("获取推荐失败，请重试");
            Toast.makeText(this, "获取推荐失败，请重试", Toast.LENGTH_SHORT).show();
            return true;
        }
        JSONArray result = ((JSONObject) data).optJSONArray("sets");
        // A reply without a "sets" array is treated as an empty one, so the empty text below is
        // shown.
        sets = result != null ? result : new JSONArray();
        for (int i = 0; i < sets.length(); i++) {
            adapter.add(RecommendForMe.setTitle(sets.optJSONObject(i)));
        }
        emptyView.setText("暂无书单");
        // The status line is hidden once at least one set is listed; with zero sets it stays to
        // show the empty text.
        emptyView.setVisibility(sets.length() == 0 ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the bookshelf entry added in onCreate, so set rows are offset by one: row 3
        // opens sets entry 2.
        if (position == 0) {
            startActivity(new Intent(this, Bookshelf.class));
            return;
        }
        startActivity(new Intent(this, Activity_BookSet.class).putExtras(RecommendForMe.setExtras(sets.optJSONObject(position - 1))));
    }
}
