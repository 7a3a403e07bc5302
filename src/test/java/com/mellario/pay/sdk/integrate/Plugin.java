package com.mellario.pay.sdk.integrate;

import com.mellario.pay.sdk.integrate.pl.IntegrateImpl;
import com.mellario.pay.sdk.integrate.util.PUtil;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the pay plugin's load state, PUtil's fast-click record, and what reached the plugin. */
public final class Plugin {
    private Plugin() {
    }

    /** Waits for the load that the test's Application started; sandbox statics outlive a test. */
    public static void awaitLoadedAndResetClicks() throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!PUtil.getInstance().isPluginLoaded() && System.nanoTime() < end) {
            Thread.sleep(5);
        }
        setField(PUtil.class, null, "lastClickTime", Long.MIN_VALUE / 2);
    }

    public static void setLoaded(boolean loaded) throws Exception {
        setField(PUtil.class, PUtil.getInstance(), "pluginLoaded", loaded);
    }

    private static void setField(Class<?> c, Object target, String name, Object value)
            throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The messages logged under tag during this test. */
    public static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    /** The calls that reached the plugin stand-in, as it logged them. */
    public static List<String> calls() {
        return logs(IntegrateImpl.TAG);
    }
}
