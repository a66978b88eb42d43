/*
 * Static helpers for pixel sizes, navigation bar height, scaled bitmap decoding, copying stored
 * book fields, and positioned toasts. The overloads without a Context use AppInfo's context and so
 * need AppInfo.init first.
 */
package com.ixlara.book.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.ixlara.book.bookstore.BookMeta;

import java.io.File;
import java.util.Map;

public class DensityUtil {
    public static int dpToPx(Context context, float dp) {
        // Rounds half away from zero: 10dp at density 2.75 gives 27.5 + 0.5, which truncates to
        // 28, and -10dp gives -28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + (dp < 0 ? -0.5F : 0.5F));
    }

    public static int dpToPx(float dp) {
        return dpToPx(AppInfo.getInstance().context, dp);
    }

    /** 0 when the device shows no navigation bar. */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the system resource does not exist.
        int show = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (show == 0 || !res.getBoolean(show)) {
            return 0;
        }
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The image file scaled to width x height, or null when it cannot be decoded. */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels;
        // non-positive sizes mean the file is not a decodable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while a further halving would still cover the target. For a
        // 4000x3000 image and a 1000x750 target, this gives 2 and then 4, and stops before 8; the
        // 1000x750 result is then returned unscaled.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may return the same object, so the original is recycled only when a
        // new bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Copies a book's stored fields (BookDataStore.findBook) into info. */
    public static void fillBookInfo(BookMeta.MBookSimpleInfo info, Map book) {
        info.name = (String) book.get("name");
        info.author = (String) book.get("author");
        info.status = (String) book.get("status");
        info.source = (String) book.get("source");
        info.encryptKey = (String) book.get("encryptKey");
        info.thumbUrl = (String) book.get("thumbUrl");
        Object bookId = book.get("bookId");
        // Numeric fields may be stored as any Number type, and a missing one becomes 0.
        info.bookId = bookId != null ? ((Number) bookId).longValue() : 0L;
        Object chapterCount = book.get("chapterCount");
        info.chapterCount = chapterCount != null ? ((Number) chapterCount).intValue() : 0;
    }

    public static void showToast(Context context, String text, int duration, int yOffset, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // yOffset moves the toast from the given gravity edge; the x offset is always 0.
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }
}
