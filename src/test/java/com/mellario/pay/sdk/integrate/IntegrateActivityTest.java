/*
 * Robolectric tests of the launch routing in IntegrateActivity. Each case sets the subscriber ID
 * that TelephonyManager reports, builds the activity with an intent of a chosen action, and reads
 * the class of the next activity started. A null ID or 460001234567890 leads to the billing screen
 * and from there to the game. Another ID goes straight to the game, and a non-MAIN intent opens
 * nothing. One case expects a 500 ms wait while Integrate.soLoaded is false.
 */
package com.mellario.pay.sdk.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntegrateActivityTest {
    private static final String BILLING = "cn.cmgame.billing.api.GameOpenActivity";
    private static final String GAME = "org.cocos2dx.cpp.AppActivity";

    /** Resources that hold no g_class_name. */
    public static class NoGameClassNameActivity extends IntegrateActivity {
        /**
         * Returning 0 from getIdentifier makes every resource name lookup miss, so g_class_name
         * cannot be resolved; the second test expects nothing to start in that case.
         */
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    return 0;
                }
            };
        }
    }

    private static Activity launch(String imsi, String action) {
        return launch(IntegrateActivity.class, imsi, action);
    }

    private static Activity launch(Class<? extends IntegrateActivity> c, String imsi, String action) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSubscriberId(imsi);
        // setup() drives create, start and resume, so any routing done during startup has already
        // happened when it returns.
        return Robolectric.buildActivity(c, new Intent(action)).setup().get();
    }

    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees only starts made
        // since the previous call; null means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mobileOrMissingImsiOpensBillingScreenWhichOpensGame() throws Exception {
        Activity launcher = launch(null, Intent.ACTION_MAIN);
        assertEquals(BILLING, nextStarted());
        // The launcher is expected to finish itself once it hands off.
        assertTrue(launcher.isFinishing());

        // Builds the billing screen on its own to check that it forwards to the game activity.
        Robolectric.buildActivity(Class.forName(BILLING).asSubclass(Activity.class)).setup();
        assertEquals(GAME, nextStarted());

        launch("460001234567890", Intent.ACTION_MAIN);
        assertEquals(BILLING, nextStarted());
    }

    @Test
    public void otherImsiOpensGameDirectlyOrNothingWithoutGameClassName() {
        launch("460011234567890", Intent.ACTION_MAIN);
        assertEquals(GAME, nextStarted());

        launch(NoGameClassNameActivity.class, "460011234567890", Intent.ACTION_MAIN);
        assertNull(nextStarted());
    }

    @Test
    public void billingScreenWaits500msWhenSoNotLoaded() {
        // soLoaded is static and outlives this test in the sandbox, so the finally block restores
        // it.
        Integrate.soLoaded = false;
        try {
            launch(null, Intent.ACTION_MAIN);
            assertNull(nextStarted());
            // Advancing the main looper by exactly 500 ms fires the delayed start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(BILLING, nextStarted());
        } finally {
            Integrate.soLoaded = true;
        }
    }

    @Test
    public void nonMainIntentOpensNothing() {
        Activity launcher = launch(null, Intent.ACTION_VIEW);
        // Idles well past the 500 ms delay to show that no delayed start is queued either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(nextStarted());
        assertFalse(launcher.isFinishing());
    }
}
