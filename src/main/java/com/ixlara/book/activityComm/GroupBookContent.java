/*
 * Shows a book's chapter list and moves the open reader to the tapped chapter. onCreate reads the
 * title, current index and file path from the extras, derives the book id from the file's folder,
 * and asks the store for chapter names. onDataResult fills the single-choice list and checks the
 * current chapter. onItemClick sends the choice to a running TextReader and closes this screen.
 */
package com.ixlara.book.activityComm;

import android.app.Activity;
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
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.h.ReaderCommandListener;

import java.io.File;
import java.util.List;

public class GroupBookContent extends BaseActivity implements ActionListener, AdapterView.OnItemClickListener {

    private ListView list;
    private TextView emptyView;
    /**
     * The chapter to mark once the list arrives; a value outside the list leaves nothing checked.
     */
    private int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be present and carry filename, or onCreate throws further down.
        Bundle extras = getIntent().getExtras();
        currentIndex = extras.getInt("curindex");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(extras.getString("simplefilename"));
        title.setTextSize(20.0F);
        root.addView(title);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        emptyView = new TextView(this);
        emptyView.setText("正在获取目录…");
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
        root.addView(list, fill);
        root.addView(emptyView, new LinearLayout.LayoutParams(fill));
        list.setEmptyView(emptyView);
        setContentView(root);
        // The book id is the name of the folder holding the file, e.g. books/42/0.txt gives 42; a
        // non-numeric folder name throws NumberFormatException.
        long bookId = Long.parseLong(new File(extras.getString("filename")).getParentFile().getName());
        BookStoreManager.getInstance().requestChapterList(bookId, this);
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // The list has no adapter yet, so its empty view is showing; a failure swaps the loading
        // text for an error message.
        if (code != 0 || data == null) {
            emptyView.setText("获取目录失败");
            Toast.makeText(this, "获取目录失败", Toast.LENGTH_SHORT).show();
            return true;
        }
        // data must be a List of chapter names, one per row; the row index is what a click sends
        // as pos.
        List<String> names = (List<String>) data;
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // Only a position inside the list is checked and scrolled to.
        if (currentIndex >= 0 && currentIndex < names.size()) {
            list.setItemChecked(currentIndex, true);
            list.setSelection(currentIndex);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When no reader is open, the tap only closes this screen.
        Activity reader = ActivityNavigator.getInstance().findActivity(TextReader.class);
        if (reader != null) {
            Bundle bundle = new Bundle();
            // The tapped row goes out as pos, with offset 0, in command 101 to the reader's
            // onRemoteCommand.
            bundle.putInt("pos", position);
            bundle.putInt("offset", 0);
            ((ReaderCommandListener) reader).onRemoteCommand(101, bundle);
        }
        finish();
    }
}
