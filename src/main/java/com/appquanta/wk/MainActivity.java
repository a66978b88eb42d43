package com.appquanta.wk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixlara.book.activityComm.Bookshelf;

/**
 * The main screen: hands on to the book part, the bookshelf.
 */
public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Bookshelf.class));
        finish();
    }
}
