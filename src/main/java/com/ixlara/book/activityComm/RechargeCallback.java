/*
 * Runs a recharge flow as a state machine over bookstore callbacks. In the first step, code 0
 * requests a recharge and code 1 a logout; other codes are ignored. A paid recharge reply reloads
 * the page, and an unpaid one shows the server's msg text or a default. The logout reply only
 * shows its outcome in a toast.
 */
package com.ixlara.book.activityComm;

import android.widget.Toast;

import com.ixlara.book.bookstore.BookStoreManager;
import com.ixlara.book.callback.ActionListener;
import com.ixlara.book.l.PageLoader;

import org.json.JSONObject;

class RechargeCallback implements ActionListener {
    private static final int CLICK = 0, RECHARGE = 1, LOGOUT = 2;
    private final TextReader reader;
    private int step = CLICK;

    RechargeCallback(TextReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDataResult(int type, int code, Object data, Object... others) {
        // Missing or non-JSON data becomes an empty object, so paid reads as false and msg falls
        // back to the default.
        JSONObject answer = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        if (this.step == CLICK) {
            if (code == 0) {
                this.step = RECHARGE;
                BookStoreManager.getInstance().recharge(this);
            } else if (code == 1) {
                this.step = LOGOUT;
                BookStoreManager.getInstance().logout(this);
            }
        } else if (this.step == RECHARGE) {
            if (code != 0) {
                toast("网络错误，请稍候重试");
            } else if (answer.optBoolean("paid")) {
                PageLoader.getInstance().reload();
            } else {
                toast(answer.optString("msg", "充值未完成"));
            }
        } else {
            toast(code == 0 ? "账号已注销" : "注销失败，请稍候重试");
        }
        return true;
    }

    private void toast(String text) {
        Toast.makeText(this.reader.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
