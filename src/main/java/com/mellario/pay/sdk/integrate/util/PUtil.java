/*
 * Process-wide singleton that loads the plugin class through the Application's class loader on a
 * background thread and reports whether that load succeeded. It then serves later class lookups
 * from the same loader. It also keeps a static one-second throttle that callers use to refuse
 * repeated pay calls. init must run before loadClass, because classLoader starts as null.
 */
package com.mellario.pay.sdk.integrate.util;

import android.app.Application;
import android.os.SystemClock;

/**
 * 插件加载工具：在后台通过应用的ClassLoader加载插件IntegrateImpl
 */
public final class PUtil {
    private static final String PLUGIN_CLASS = "com.mellario.pay.sdk.integrate.pl.IntegrateImpl";
    /** 两次计费调用的最小间隔(ms) */
    private static final long FAST_CLICK_INTERVAL = 1000;
    private static final PUtil instance = new PUtil();
    /**
     * Starts one interval in the past so the first isFastClick is not treated as fast even if
     * elapsedRealtime is 0: 0 - (-1000) = 1000, which is not below 1000.
     */
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    private ClassLoader classLoader = null;
    /**
     * volatile because the loader thread writes it while other threads read it without a lock.
     */
    private volatile boolean pluginLoaded = false;

    private PUtil() {
    }

    public static PUtil getInstance() {
        return instance;
    }

    /**
     * 异步加载插件，加载完成前isPluginLoaded()为false
     */
    public void init(Application app) {
        final ClassLoader loader = app.getClassLoader();
        classLoader = loader;
        // Reset so that a repeated init reports unloaded until its own background load finishes.
        pluginLoaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a ClassNotFoundException is caught, and it leaves pluginLoaded false so
                    // later calls see the plugin as unavailable.
                    loader.loadClass(PLUGIN_CLASS);
                    pluginLoaded = true;
                    LogUtil.debug("plugin loaded");
                } catch (ClassNotFoundException e) {
                    LogUtil.debug("plugin load fail : ", e);
                }
            }
        }, "PUtil-init").start();
    }

    public boolean isPluginLoaded() {
        return pluginLoaded;
    }

    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return classLoader.loadClass(className);
    }

    /**
     * 距上次有效调用不足FAST_CLICK_INTERVAL时为true
     */
    public static synchronized boolean isFastClick() {
        long time = SystemClock.elapsedRealtime();
        // Example: calls at 5000 ms and 5600 ms. The second returns true and leaves lastClickTime
        // at 5000, so a call at 6000 passes. Refused calls never push the window forward.
        if (time - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
