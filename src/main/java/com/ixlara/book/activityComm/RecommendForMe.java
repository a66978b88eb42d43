/*
 * Activity that lists recommendations related to a book, with book sets first and then single
 * books. The title comes from the bookname and author extras, and the bid extra drives the
 * request. A successful reply fills the sets and books arrays and then the adapter, in that same
 * order. A click maps the list position back to one of the two arrays and opens either a book-set
 * screen or a trial read.
 */
package com.ixlara.book.activityComm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.book.activityManager.ActivityNavigator;
import com.ixlara.book.activityManager.BaseActivity;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendForMe extends BaseActivity implements ActionListener, AdapterView.OnItemClickListener {

    private TextView emptyView;
    private ArrayAdapter<String> adapter;
    /**
     * Replaced on each successful reply and left as they are after a failure.
     */
    private JSONArray sets = new JSONArray();
    private JSONArray books = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry these extras, because the title and the request both
        // read from them.
        Bundle extras = getIntent().getExtras();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("《" + extras.getString("bookname") + "》" + extras.getString("author") + " 的相关推荐");
        title.setTextSize(18.0F);
        root.addView(title);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        emptyView = new TextView(this);
        emptyView.setText("正在获取推荐…");
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        root.addView(list, fill);
        root.addView(emptyView, new LinearLayout.LayoutParams(fill));
        // While the adapter is empty, the list shows emptyView instead. Its text goes from loading
        // to either a failure message or a no-results message.
        list.setEmptyView(emptyView);
        setContentView(root);
        BookStoreManager.getInstance().requestRecommend(extras.getLong("bid"), this);
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // On failure the earlier arrays and adapter rows stay as they were.
        if (code != 0 || data == null) {
            emptyView.setText("获取推荐失败，请重试");
            Toast.makeText(this, "获取推荐失败，请重试", Toast.LENGTH_SHORT).show();
            return true;
        }
        JSONObject result = (JSONObject) data;
        // Missing arrays become empty ones, so a reply without sets or books ends with the
        // no-results text.
        sets = result.optJSONArray("sets") != null ? result.optJSONArray("sets") : new JSONArray();
        books = result.optJSONArray("books") != null ? result.optJSONArray("books") : new JSONArray();
        // Rows are added sets first, then books, and onItemClick relies on that order.
        adapter.clear();
        for (int i = 0; i < sets.length(); i++) {
            adapter.add(setTitle(sets.optJSONObject(i)));
        }
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            adapter.add(book.optString("name") + " - " + book.optString("author") + " · " + book.optString("status"));
        }
        emptyView.setText("暂无推荐");
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with 2 sets and 3 books, position 1 opens sets[1] and position 3 opens books[3
        // - 2], which is books[1].
        if (position < sets.length()) {
            ActivityNavigator.getInstance().launchWithExtras(Activity_BookSet.class, setExtras(sets.optJSONObject(position)));
            return;
        }
        JSONObject book = books.optJSONObject(position - sets.length());
        // The book's JSON fields are copied into a simple info object that is handed to the trial
        // read.
        BookMeta.MBookSimpleInfo info = new BookMeta.MBookSimpleInfo();
        info.bookId = book.optLong("bookId");
        info.name = book.optString("name");
        info.author = book.optString("author");
        info.status = book.optString("status");
        info.thumbUrl = book.optString("thumbUrl");
        info.chapterCount = book.optInt("chapterCount");
        BookDetailAdapter.openTrialRead(this, info);
    }

    public static String setTitle(JSONObject set) {
        // Joins name, book count and author into one line; missing fields give empty text and 0.
        return String.format("书单：%s（共%d本） %s", set.optString("name"), set.optInt("bookCount"), set.optString("author"));
    }

    public static Bundle setExtras(JSONObject set) {
        Bundle bundle = new Bundle();
        bundle.putInt("default_intent_key", set.optInt("id"));
        bundle.putString("default_intent_key2", set.optString("name"));
        bundle.putString("default_intent_key3", set.optString("author"));
        bundle.putInt("default_intent_key4", set.optInt("bookCount"));
        // The keys carry id, name, author and count in that order, and the fifth value is fixed at
        // 0.
        bundle.putInt("default_intent_key5", 0);
        return bundle;
    }
}
