/*
 * Checks the app-open ad flow under Robolectric by reading log lines. The startup provider is run,
 * and LikedActivity is opened. On the first start the manager logs that it can not show the ad,
 * and no ad is shown. After the screen goes to the background for a second and returns, the
 * manager logs that it will show the ad, and the ad logs that it was shown over that activity.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import info.pelrenor.quotes.activities.LikedActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AppOpenAdTest extends QuotesTestBase {

    private static boolean logged(String tag, String text) {
        // Matches on the start of the message, so text that follows, such as the activity's name,
        // does not matter.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void adLoadsOnFirstStartAndShowsWhenTheAppReturns() {
        // On a device the startup provider runs before the application; here it is asked for.
        Robolectric.setupContentProvider(InitializationProvider.class, "info.pelrenor.quotes.androidx-startup");
        ActivityController<LikedActivity> screen = Robolectric.buildActivity(LikedActivity.class).setup();
        // Runs posted main-thread work, such as the ad load callbacks, before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AppOpenManager", "Can not show ad."));
        assertFalse(logged("AppOpenAd", "shown over"));

        screen.pause().stop();
        // Advances the main looper's clock by a second while the screen is stopped, so delayed
        // work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AppOpenManager", "Will show ad."));
        assertTrue(logged("AppOpenAd", "shown over " + screen.get()));
    }
}
