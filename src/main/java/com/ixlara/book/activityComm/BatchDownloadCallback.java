/*
 * Serves as the listener for two steps of a batch chapter download. The first successful reply
 * starts a download from the chapter after the current one, and each later reply is reported in a
 * toast.
 */
package com.ixlara.book.activityComm;

import android.widget.Toast;

import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.d.AppConfig;
import com.ixlara.book.l.ReadPosition;

class BatchDownloadCallback implements ActionListener {
    private final TextReader reader;
    private boolean requested;

    BatchDownloadCallback(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // Once the download is requested, every reply is a download result, and on success data is
        // shown as the chapter count.
        if (this.requested) {
            Toast.makeText(this.reader.getApplicationContext(),
                    code == 0 ? "已下载" + data + "章" : "章节下载失败，请稍候重试", Toast.LENGTH_SHORT).show();
        } else if (code == 0) {
            this.requested = true;
            ReadPosition position = this.reader.buildReadPosition(false);
            // Starts one past the current chapter, or at 0 when no position can be built: chapter
            // 4 gives from 5.
            int from = position != null ? position.chapterIndex + 1 : 0;
            BookStoreManager.getInstance().batchDownload(this.reader.getBookInfo().bookId, from,
                    AppConfig.batchDownloadCount, this);
            Toast.makeText(this.reader, String.format("正在为您下载%d章",
                    AppConfig.batchDownloadCount), Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
