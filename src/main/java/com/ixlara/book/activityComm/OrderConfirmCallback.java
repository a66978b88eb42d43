/*
 * Runs a paid-chapter purchase as a state machine over successive bookstore callbacks, with step
 * recording which request the next answer belongs to. The first result does one of three things:
 * code 1 logs out, code 0 while logged out logs in, and code 0 while logged in orders chapter
 * chapterIndex of the current book. A successful login passes command 200031 to the reader. An
 * order reply that comes back paid reloads the page, and one that needs a login starts the login
 * again. An unpaid reply while logged in stores any recharge info and opens the recharge dialog.
 * Failures end in a toast.
 */
package com.ixlara.book.activityComm;

import android.widget.Toast;

import com.ixlara.book.bookstore.BookStoreData;
import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.l.PageLoader;

import org.json.JSONObject;

class OrderConfirmCallback implements ActionListener {
    private static final int CLICK = 0, LOGIN = 1, ORDER = 2, LOGOUT = 3;
    /**
     * The reader's message handler sets this before it shows the paid-order dialog, and order()
     * reads it when it sends the request.
     */
    static int chapterIndex;
    private final TextReader reader;
    private int step = CLICK;

    OrderConfirmCallback(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // A missing or non-JSON payload becomes an empty object, so the paid and rechargeInfo
        // lookups below yield false and null.
        JSONObject answer = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        switch (this.step) {
            case CLICK:
                // In the first step, codes other than 0 and 1 leave the step unchanged and send
                // nothing.
                if (code == 1) {
                    this.step = LOGOUT;
                    BookStoreManager.getInstance().logout(this);
                } else if (code == 0 && !BookStoreManager.loggedIn) {
                    this.step = LOGIN;
                    BookStoreManager.getInstance().login(this);
                } else if (code == 0) {
                    order();
                }
                break;
            case LOGIN:
                if (code == 0 && BookStoreManager.loggedIn) {
                    this.reader.onCommand(200031);
                } else {
                    toast("登录失败，请稍候重试");
                }
                break;
            case ORDER:
                if (code != 0) {
                    toast("网络错误，请稍候重试");
                } else if (answer.optBoolean("paid")) {
                    PageLoader.getInstance().reload();
                } else if (!BookStoreManager.loggedIn) {
                    this.step = LOGIN;
                    BookStoreManager.getInstance().login(this);
                } else {
                    // An earlier rechargeInfo is kept when this answer carries none.
                    if (answer.optJSONObject("rechargeInfo") != null) {
                        BookStoreData.rechargeInfo = answer.optJSONObject("rechargeInfo");
                    }
                    this.reader.showRechargeDialog();
                }
                break;
            default:
                toast(code == 0 ? "账号已注销" : "注销失败，请稍候重试");
                break;
        }
        return true;
    }

    private void order() {
        // The step is set before the request, so the reply is handled as an order result.
        this.step = ORDER;
        BookStoreManager.getInstance().order(this.reader.getBookInfo().bookId, chapterIndex, this);
    }

    private void toast(String text) {
        Toast.makeText(this.reader.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
