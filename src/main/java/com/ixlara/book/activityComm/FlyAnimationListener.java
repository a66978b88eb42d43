/*
 * Finishes a menu item's fly-in animation. When the animation ends, it removes the temporary
 * overlay from the window's decor view and adds the item held in the placed view's tag to the
 * target grid's adapter.
 */
package com.ixlara.book.activityComm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;

import com.ixlara.book.b.MenuAdapter;
import com.ixlara.book.d.MenuItem;

class FlyAnimationListener implements Animation.AnimationListener, Runnable {
    private final TextReader reader;
    private final ViewGroup overlay;
    private final View placed;
    private final GridView target;

    FlyAnimationListener(TextReader reader, ViewGroup overlay, View placed, GridView target) {
        this.reader = reader;
        this.overlay = overlay;
        this.placed = placed;
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Views may not be removed while the animation is being drawn.
        this.overlay.post(this);
    }

    @Override
    public void run() {
        ((ViewGroup) this.reader.getWindow().getDecorView()).removeView(this.overlay);
        ((MenuAdapter) this.target.getAdapter()).addItem((MenuItem) this.placed.getTag());
    }
}
