/*
 * Activities extending this register with ActivityNavigator on create and unregister on destroy,
 * so its list holds only activities between those calls; applyTheme does nothing here.
 */
package com.ixlara.book.activityManager;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        ActivityNavigator.getInstance().unregister(this);
        super.onDestroy();
    }

    public void applyTheme() {
    }
}
