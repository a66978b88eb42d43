/*
 * Shows the saved books of one group at a time, with a scrolling row of group tabs above the list.
 * load rebuilds both from BookDataStore when the screen is created, resumed or switched to another
 * group. currentGroup is the shared state that decides which group is listed. A static instance
 * lets other code read or change the current group while this screen exists.
 */
package com.ixlara.book.activityComm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.book.activityManager.BaseActivity;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.d.BookDataStore;
import com.ixlara.book.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Bookshelf extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the latest created screen, or null after it is destroyed.
     */
    private static Bookshelf instance;
    /**
     * Defaults to 0; onCreate moves it to the first stored group when 0 is not among them.
     */
    private int currentGroup;
    private LinearLayout tabs;
    private ArrayAdapter<String> adapter;
    /**
     * Each entry is a Map that backs the adapter row at the same index; this class reads name,
     * progress, uniqueid, filename and onlinetype from it.
     */
    private List books = new ArrayList();

    public static Bookshelf getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabs = new LinearLayout(this);
        tabScroll.addView(tabs);
        root.addView(tabScroll);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        TextView empty = new TextView(this);
        empty.setText("书架还没有书");
        empty.setGravity(android.view.Gravity.CENTER);
        // The empty text shares the list's weighted slot, and setEmptyView shows one or the other.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        root.addView(list, fill);
        root.addView(empty, new LinearLayout.LayoutParams(fill));
        list.setEmptyView(empty);
        setContentView(root);
        List<Integer> groups = BookDataStore.listGroups();
        // When groups exist but none is the current one, the first group listGroups returns
        // becomes current, e.g. [2, 5] gives 2; with no groups the default 0 stays.
        if (!groups.isEmpty() && !groups.contains(currentGroup)) {
            currentGroup = groups.get(0);
        }
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, picking up books and progress
        // changed meanwhile.
        load();
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points at this screen, so an older screen's teardown does not
        // wipe a newer instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    /**
     * The group need not exist in the store; load still gives it a tab.
     */
    public void refresh(int group) {
        currentGroup = group;
        load();
    }

    private void load() {
        List<Integer> groups = new ArrayList<Integer>(BookDataStore.listGroups());
        // The current group always gets a tab, even when it holds no stored books, so the
        // selection stays visible.
        if (!groups.contains(currentGroup)) {
            groups.add(currentGroup);
        }
        // Sorted ascending, so Integer.MAX_VALUE, the group labelled for trial reads, is always
        // the last tab.
        Collections.sort(groups);
        tabs.removeAllViews();
        for (Integer group : groups) {
            Button tab = new Button(this);
            tab.setText(group == Integer.MAX_VALUE ? "试读加入" : group == 0 ? "默认" : "分组" + group);
            tab.setTag(group);
            // Disabling the current tab both marks it and keeps a click from reloading the same
            // group.
            tab.setEnabled(group != currentGroup);
            tab.setOnClickListener(this);
            tabs.addView(tab);
        }
        books = BookDataStore.listBooks(currentGroup);
        adapter.clear();
        for (Object item : books) {
            Map book = (Map) item;
            // Progress must be a Double; it is printed with two decimals and a percent sign, e.g.
            // 37.5 becomes "37.50%".
            adapter.add(book.get("name") + "    " + String.format("%.2f%%", (Double) book.get("progress")));
        }
    }

    @Override
    public void onClick(View view) {
        refresh((Integer) view.getTag());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes books directly, because the adapter rows were added in the same order.
        Map book = (Map) books.get(position);
        BookMeta.MBookSimpleInfo info = new BookMeta.MBookSimpleInfo();
        DensityUtil.fillBookInfo(info, book);
        Bundle bundle = new Bundle();
        // The casts need uniqueid to be a Long and onlinetype an Integer; a missing value or
        // another type throws.
        bundle.putLong("uniqueid", (Long) book.get("uniqueid"));
        bundle.putString("filename", (String) book.get("filename"));
        bundle.putInt("onlinetype", (Integer) book.get("onlinetype"));
        bundle.putParcelable("bookinfo", info);
        TextReader.launchReader(bundle);
    }
}
