/*
 * The app's start under Robolectric, the Android host here (run: mvn -B test -Dtest=AppHost).
 * It launches IntegrateActivity with a MAIN intent under the manifest's Application, lets the main
 * looper run in step with real time, opens each activity that gets started, then asks the gift
 * layer type as the game does, and prints what it opened and what reached the plugin and the game.
 */
package com.zenlemex.moran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mellario.pay.sdk.integrate.IntegrateActivity;
import com.mellario.pay.sdk.integrate.pl.IntegrateImpl;

import org.cocos2dx.cpp.JniFunction;
import org.cocos2dx.cpp.ShadowJniFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Class<? extends Activity> next = IntegrateActivity.class;
        while (next != null) {
            System.out.println("opened " + next.getName());
            Robolectric.buildActivity(next, intent).setup();
            runFor(700);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            next = intent == null ? null
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        JniFunction.queryGiftLayerType();
        runFor(700);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IntegrateImpl.TAG)) {
            System.out.println("plugin: " + item.msg);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowJniFunction.TAG)) {
            System.out.println("game: " + item.msg);
        }
    }
}
