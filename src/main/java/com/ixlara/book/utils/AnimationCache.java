package com.ixlara.book.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.fenberix.wnlljns.R;

/** The shared look of the book screens: title bar and window drawables, colours, menu animations. */
public class AnimationCache {
    private static AnimationCache instance;
    /** 0 title text (on drawable 0), 1 secondary text, 2 content text (on the dark header filter). */
    public int[] colors = {0xFFFFFFFF, 0xFF8A8A8A, 0xFFF2F2F2};
    /**
     * Slides in from one full own height below (1.0) or above (-1.0) to rest in 200 ms. The same
     * Animation objects are reused by every view that starts them.
     */
    public Animation bottomEnter = enter(1.0F);
    public Animation topEnter = enter(-1.0F);

    public static synchronized AnimationCache getInstance() {
        if (instance == null) {
            instance = new AnimationCache();
        }
        return instance;
    }

    private static Animation enter(float fromY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(200L);
        return animation;
    }

    /**
     * 0 title bar background, 1 window background, 33 back button background, 35 back arrow
     * image. flags[0] asks for the night look.
     */
    public Drawable getDrawable(int index, boolean... flags) {
        // Without a flag the day look is returned.
        boolean night = flags.length > 0 && flags[0];
        switch (index) {
            case 0:
                // Cases 0, 1 and 33 build a new drawable on each call, so one caller's bounds or
                // state do not reach another's.
                return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, night
                        ? new int[]{0xFF2E2E2E, 0xFF1F1F1F} : new int[]{0xFF4A8FD8, 0xFF3573BD});
            case 1:
                return new ColorDrawable(night ? 0xFF1A1A1A : 0xFFF4F1EA);
            case 33: {
                GradientDrawable drawable = new GradientDrawable();
                // Uses the application context's density, so AppInfo.init must have run.
                drawable.setCornerRadius(DensityUtil.dpToPx(4.0F));
                drawable.setColor(night ? 0x22FFFFFF : 0x33FFFFFF);
                return drawable;
            }
            case 35:
                // The same image for day and night.
                return AppInfo.getInstance().context.getResources().getDrawable(R.drawable.ic_back);
            default:
                // Only 0, 1, 33 and 35 exist; any other index throws.
                throw new IllegalArgumentException("no drawable " + index);
        }
    }
}
