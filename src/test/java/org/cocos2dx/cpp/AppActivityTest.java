/*
 * End-to-end Robolectric tests that enter through JniFunction or a key event on a live AppActivity
 * and check the native calls that come back, logged under the game-side tag. setUp waits for the
 * plugin load and clears the fast-click record before building the activity, because each path
 * goes through Integrate.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.mellario.pay.sdk.integrate.Plugin;
import com.mellario.pay.sdk.integrate.pl.IntegrateImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Plugin.awaitLoadedAndResetClicks();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The native calls that reached the game's side. */
    private static List<String> game() {
        return Plugin.logs(ShadowJniFunction.TAG);
    }

    @Test
    public void sendOrderEndsInPayResultReachingGame() {
        JniFunction.sendOrder("001");
        // The 1000 ms idle delivers the first result and also moves past the one-second fast-click
        // window, so "002" is not refused.
        idle(1000);
        IntegrateImpl.setAnswerPaid(true);
        try {
            JniFunction.sendOrder("002");
            idle(10);
        } finally {
            // answerPaid is static, so it is reset to keep later tests getting unpaid answers.
            IntegrateImpl.setAnswerPaid(false);
        }
        assertEquals(Arrays.asList("handleBuyGoods(false)", "handleBuyGoods(true)"), game());
    }

    @Test
    public void queryGiftLayerTypeEndsInManifestValueReachingGame() {
        JniFunction.queryGiftLayerType();
        // 100 ms matches the delay that IntegrateTest expects before cfgQuery answers.
        idle(100);
        assertEquals(Collections.singletonList("giftType(1)"), game());
    }

    @Test
    public void backKeyEndsInKeyExitGameAndFinish() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No idling is needed, because the exit confirmation runs within dispatchKeyEvent.
        assertEquals(Collections.singletonList("keyExitGame()"), game());
        assertTrue(activity.isFinishing());
    }
}
