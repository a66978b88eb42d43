/*
 * Binds book summaries to list rows and opens a trial read of the tapped book. bind shows the
 * name, author, status and chapter count, then wires the row to openTrialRead. openTrialRead
 * builds the reader's launch bundle and hands it to TextReader.launchReader.
 */
package com.ixlara.book.activityComm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlara.book.adapters.ListItemDelegate;
import com.ixlara.book.bookstore.BookMeta;
import com.ixlara.book.callback.ActionListener;
import com.fenberix.wnlljns.R;

import java.io.File;
import java.util.List;

public class BookDetailAdapter extends ListItemDelegate {

    private final Context context;

    public BookDetailAdapter(Context context, ActionListener listener, List books) {
        this.context = context;
        this.items = books;
    }

    @Override
    public void bind(View row, int position) {
        // Items must be BookMeta.MBookSimpleInfo; anything else fails the cast.
        final BookMeta.MBookSimpleInfo info = (BookMeta.MBookSimpleInfo) items.get(position);
        ((TextView) row.findViewById(R.id.Text_bookname)).setText(info.name);
        ((TextView) row.findViewById(R.id.Text_bookinfo)).setText(
                info.author + " · " + info.status + " · 共" + info.chapterCount + "章");
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTrialRead(context, info);
            }
        });
    }

    static void openTrialRead(Context context, BookMeta.MBookSimpleInfo info) {
        Bundle bundle = new Bundle();
        // Trial reads point at chapter file 0.txt under books/<bookId> in app storage, for example
        // books/42/0.txt for book 42.
        bundle.putString("filename", new File(context.getFilesDir(), "books/" + info.bookId + "/0.txt").getPath());
        // Uses the same keys as a Bookshelf launch, minus uniqueid, plus tryread set to true.
        bundle.putInt("onlinetype", 1);
        bundle.putBoolean("tryread", true);
        bundle.putParcelable("bookinfo", info);
        TextReader.launchReader(bundle);
    }
}
