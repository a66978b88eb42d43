/*
 * Launch screen that shows a centered spinner with a loading message, then starts MainActivity
 * straight away if the WkFramework application has a JSON config; if not, it hides the spinner and
 * shows an internal-error message instead. The activityResumed flag is cleared in onPause and
 * onStop, and onRestart and onResume finish the activity when they find it cleared, so coming back
 * to this screen after leaving it closes it. gotoMainCalled makes the launch happen at most once
 * per instance. Each lifecycle callback logs only when the system property "z" is set.
 */
package com.fenberix.wnlljns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appquanta.wk.MainActivity;
import com.appquanta.wkbase.WkFramework;

import java.util.concurrent.atomic.AtomicBoolean;

public class MyActivity extends Activity {
    /**
     * Set in onCreate by casting getApplication(), so the manifest's application class must be
     * WkFramework or the cast throws.
     */
    WkFramework app = null;
    ProgressBar progressBar = null;
    TextView messageView = null;
    /**
     * Starts true so the first onResume after onCreate does not finish the activity; onPause or
     * onStop sets it false, and a later onRestart or onResume then finishes it.
     */
    boolean activityResumed = true;
    /**
     * Once set, later calls to gotoMainActivity return early without starting MainActivity again.
     */
    AtomicBoolean gotoMainCalled = new AtomicBoolean(false);

    private void gotoMainActivity() {
        if (gotoMainCalled.get()) {
            if (System.getProperty("z") != null) {
                Log.i("WKAPP", "###### -- attempting to gotoMainActivity twice, ignored! -- ######");
            }
            return;
        }

        gotoMainCalled.set(true);

        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);

        // Re-marked as resumed just before the launch; the onPause that follows the launch clears
        // it again.
        activityResumed = true;

        startActivity(mainIntent);
    }

    private View createLoadingView() {
        RelativeLayout r = new RelativeLayout(this);
        r.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        // A fixed id is needed because the message view's BELOW rule refers to the spinner by its
        // id.
        progressBar.setId(1001);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);

        messageView = new TextView(this);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, progressBar.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        messageView.setLayoutParams(params);
        messageView.setTextSize(18f);
        messageView.setText("\n加载中...");

        r.addView(progressBar);
        r.addView(messageView);

        return r;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onCreate(): savedInstanceState:" + savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        app = (WkFramework) getApplication();

        // When the system recreates this activity from saved state, it finishes at once rather
        // than showing the loading screen again or relaunching MainActivity.
        if (savedInstanceState != null) {
            // A restored instance is not kept
            this.finish();
        } else {

            debug = System.getProperty("z");
            if (debug != null) {
                Log.i("WKAPP", "MyActivity.getIntent().getAction(): " + getIntent().getAction());
            }

            setContentView(createLoadingView());

            // A missing config leaves the activity on screen with only the error text and does not
            // call gotoMainActivity.
            if (app.getAppJsonConf() == null) {
                progressBar.setVisibility(View.GONE);
                messageView.setText("应用程序内部错误！");
            } else {
                gotoMainActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onDestroy(): starting:" + activityResumed);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onPause(): starting:" + activityResumed);
        }
        activityResumed = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onRestart(): starting:" + activityResumed);
        }
        super.onRestart();
        if (!activityResumed) {
            this.finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onRestoreInstanceState(): savedInstanceState:" + savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onResume(): starting:" + activityResumed);
        }
        super.onResume();
        if (!activityResumed) {
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onSaveInstanceState(): outState:" + outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        String debug = System.getProperty("z");
        if (debug != null) {
            Log.i("WKAPP", "MyActivity.onStop(): starting:" + activityResumed);
        }
        activityResumed = false;
        super.onStop();
    }

}
