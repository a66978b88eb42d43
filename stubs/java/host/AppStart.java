package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenberix.wnlljns.MyActivity;
import com.ixlara.book.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in, not a test: Robolectric plays the Android system. It starts the store stand-in on
 * the port of the app config, builds the launcher and then, one after the other, each activity
 * that a screen starts, and prints the texts that the last screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(8977);
        try {
            Activity screen = Robolectric.buildActivity(MyActivity.class).setup().get();
            Intent next;
            while ((next = nextStarted(screen)) != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // Unlike Android, where the main looper runs all the time, here it is only idled
                // 50 times, about 20 ms apart, after each screen is built. Later posted work waits
                // for the next idle.
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper();
                }
            }
            View shown = screen.getWindow().getDecorView();
            TestSupport.waitFor(() -> TestSupport.find(shown, "正在获取书单…") == null);
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    static Intent nextStarted(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
