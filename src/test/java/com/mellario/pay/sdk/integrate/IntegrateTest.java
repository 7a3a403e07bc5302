/*
 * Robolectric tests of Integrate's static entry points. They drive the main looper by hand and
 * check what reached the plugin through the calls it logged. setUp waits for PUtil's background
 * load and clears the fast-click record, because static state lasts across tests.
 * Plugin.setLoaded(false) inside try/finally makes the plugin look unloaded for a single step. The
 * cases cover initApp retries and native-library failure, startPay throttling, cfgQuery timing and
 * null answers, exitApp, the 500 ms initSDK delay, and a secondary process where every entry point
 * is skipped.
 */
package com.mellario.pay.sdk.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.mellario.pay.sdk.integrate.util.ExitCallBack;
import com.mellario.pay.sdk.integrate.util.QueryListener;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntegrateTest {
    /** What the Application's own start hands the plugin. */
    private static final String APP_START = "initApp org.cocos2dx.cpp.AppApplication";
    private Application app;
    /**
     * Collects each value that cfgQuery passes to the shared listener, in order.
     */
    private final List<String> answers = new ArrayList<>();
    private final QueryListener listener = new QueryListener() {
        @Override
        public void queryCallBack(String value) {
            answers.add(value);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Plugin.awaitLoadedAndResetClicks();
        // Reset because the field is static and would otherwise carry retries from an earlier test
        // into this one.
        Integrate.initRetryCount = 0;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int logCount(String msg) {
        // Counts exact matches among the messages logged under Integrate's tag.
        return Collections.frequency(Plugin.logs(Integrate.TAG), msg);
    }

    @Test
    public void initAppFromApplicationStartReachesPluginOnce() {
        // Makes no call itself, because the test Application's onCreate already ran initApp.
        // Idling lets that delayed work reach the plugin exactly once.
        idle(1000);
        assertEquals(Collections.singletonList(APP_START), Plugin.calls());
        assertTrue(Integrate.soLoaded);
    }

    /** A device where the billing library megjb is missing. */
    @Implements(Integrate.class)
    public static class ShadowMissingSo {
        @Implementation
        public static void loadCmgameSo() {
            // Throwing a linkage error here sends initApp down its failure path; the test expects
            // it to log "load so fail" and still reach the plugin.
            throw new UnsatisfiedLinkError("megjb");
        }
    }

    @Test
    @Config(shadows = ShadowMissingSo.class)
    public void initAppWithoutNativeLibraryStillReachesPlugin() {
        idle(1000);
        assertTrue(Plugin.logs("IntegrateSDK").contains("load so fail"));
        assertEquals(Collections.singletonList(APP_START), Plugin.calls());
    }

    @Test
    public void initAppRetriesWhileLoadingAndGivesUpAfterTenTries() throws Exception {
        Plugin.setLoaded(false);
        try {
            // With the plugin reported unloaded for 1000 ms, the test expects nine delayed
            // re-sends and one final error, ten attempts in all. Nothing should reach the plugin,
            // and Integrate.application should stay null.
            idle(1000);
        } finally {
            Plugin.setLoaded(true);
        }
        assertEquals(9, logCount("initApp sendEmptyMessageDelayed"));
        assertEquals(1, logCount("initApp err : isPluginLoaded = false"));
        assertTrue(Plugin.calls().isEmpty());
        assertNull(Integrate.application);
    }

    @Test
    public void startPayAnswersCallbackAndRefusesFastRepeatOrUnloadedPlugin() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Message> results = new ArrayList<>();
        Handler callback = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // after handleMessage returns.
                results.add(Message.obtain(msg));
            }
        };
        assertEquals(0, Integrate.startPay(activity, "001", callback));
        // A second call inside the one-second window returns -1 and sends nothing, so only one
        // result arrives.
        assertEquals(-1, Integrate.startPay(activity, "001", callback));
        idle(10);
        assertEquals(1, results.size());
        // arg1 0 is the plugin's default not-paid answer, and obj echoes the pay code.
        assertEquals(0, results.get(0).arg1);
        assertEquals("001", results.get(0).obj);

        // Waiting 1000 ms clears the fast-click window, so "002" is accepted.
        idle(1000);
        assertEquals(0, Integrate.startPay(activity, "002", callback));
        idle(1000);
        Plugin.setLoaded(false);
        try {
            // The preceding 1000 ms wait keeps "003" out of the fast-click window, so this -1
            // comes from the unloaded plugin alone.
            assertEquals(-1, Integrate.startPay(activity, "003", callback));
        } finally {
            Plugin.setLoaded(true);
        }
        idle(10);
        // Only "001" and "002" produced results.
        assertEquals(2, results.size());
    }

    @Test
    public void cfgQueryAnswersManifestValueOrNullWhenPluginNotLoaded() throws Exception {
        Integrate.cfgQuery(app, Integrate.Key_CfgRule, listener);
        // The answer is expected no sooner than 100 ms after the call: nothing at 99 ms, then the
        // manifest value "1" at 100 ms.
        idle(99);
        assertTrue(answers.isEmpty());
        idle(1);
        assertEquals(Collections.singletonList("1"), answers);

        Integrate.cfgQuery(app, "no.such.key", listener);
        // Unloading before the delay runs out makes the query answer null without reaching the
        // plugin, as the final call list confirms.
        Plugin.setLoaded(false);
        try {
            idle(600);
        } finally {
            Plugin.setLoaded(true);
        }
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // With a null listener the test expects no answer and no plugin call.
        Integrate.cfgQuery(app, Integrate.Key_CfgRule, null);
        idle(600);
        assertEquals(2, answers.size());
        assertEquals(Arrays.asList(APP_START, "cfgQuery " + Integrate.Key_CfgRule + " = 1"),
                Plugin.calls());
    }

    @Test
    public void exitAppConfirmsThroughCallBack() {
        final boolean[] exited = {false};
        Integrate.exitApp(Robolectric.buildActivity(Activity.class).get(), new ExitCallBack() {
            @Override
            public void exit() {
                exited[0] = true;
            }
        });
        // Checked right after the call with no idling, so exitApp is expected to reach the
        // callback synchronously.
        assertTrue(exited[0]);
    }

    @Test
    public void initSdkFromAppActivityReachesPluginAfter500msOrIsDropped() throws Exception {
        // create() alone runs AppActivity.onCreate, which calls Integrate.initSDK.
        Robolectric.buildActivity(AppActivity.class).create();
        idle(499);
        assertFalse(Plugin.calls().contains("initSDK org.cocos2dx.cpp.AppActivity"));
        // The plugin call is expected to land at exactly 500 ms, not at 499.
        idle(1);
        assertTrue(Plugin.calls().contains("initSDK org.cocos2dx.cpp.AppActivity"));

        Robolectric.buildActivity(AppActivity.class).create();
        // A second activity whose delay runs out while the plugin is unloaded is dropped:
        // Integrate.activity ends up null, and no retry adds a call later.
        Plugin.setLoaded(false);
        try {
            idle(500);
        } finally {
            Plugin.setLoaded(true);
        }
        assertNull(Integrate.activity);
        idle(1000);
        assertEquals(1, Collections.frequency(Plugin.calls(),
                "initSDK org.cocos2dx.cpp.AppActivity"));
    }

    @Test
    public void secondaryProcessSkipsEveryEntryPoint() {
        // A running-process record for this pid with a ":remote" name makes the current process
        // look like a secondary process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = app.getPackageName() + ":remote";
        shadowOf(app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(info));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final boolean[] exited = {false};

        Integrate.initApp(app);
        Integrate.initSDK(activity);
        Integrate.cfgQuery(app, Integrate.Key_CfgRule, listener);
        Integrate.exitApp(activity, new ExitCallBack() {
            @Override
            public void exit() {
                exited[0] = true;
            }
        });
        assertEquals(-1, Integrate.startPay(activity, "001", new Handler(Looper.getMainLooper())));
        idle(1000);

        assertFalse(exited[0]);
        assertTrue(answers.isEmpty());
        // Only the Application start from before the process list changed reached the plugin, and
        // no callback or answer arrived.
        assertEquals(Collections.singletonList(APP_START), Plugin.calls());
    }
}
