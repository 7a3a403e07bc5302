/*
 * Main-looper handler that carries out the work Integrate posts for app init, config query and SDK
 * init. For each message it checks that PUtil has loaded the plugin, calls the matching
 * IntegrateImpl method by reflection with the argument stored in Integrate's static fields, and
 * clears those fields after a successful call. While the plugin is missing, app init retries, the
 * config query reports null to its listener, and SDK init drops its activity.
 */
package com.mellario.pay.sdk.integrate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mellario.pay.sdk.integrate.util.LogUtil;
import com.mellario.pay.sdk.integrate.util.PUtil;
import com.mellario.pay.sdk.integrate.util.QueryListener;

import java.lang.reflect.Method;

final class IntegrateMessageHandler extends Handler {
    /**
     * 用于异步初始化
     */
    static final int MSG_INITAPP = 1;
    /**
     * 用于异步查询短代配置信息
     */
    static final int MSG_QUERYCFG = 4;
    /**
     * 用于(伪异步)初始化SDK
     */
    static final int MSG_USESYNC_INITSDK = 3;

    IntegrateMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Handler's default handleMessage does nothing, so this call changes nothing.
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_INITAPP:
                if (PUtil.getInstance().isPluginLoaded()) {
                    LogUtil.debug("initAppImpl");
                    try {
                        Class<?> c = PUtil.getInstance().loadClass(
                                "com.mellario.pay.sdk.integrate.pl.IntegrateImpl");
                        Method initApp = c.getMethod("initApp",
                                new Class[] { Application.class });
                        initApp.invoke(c, Integrate.application);
                        // Cleared only after a successful call; if the call throws, the
                        // Application reference stays set and is not retried.
                        Integrate.application = null;
                    } catch (Exception e) {
                        LogUtil.debug("initAppImpl err : ", e);
                    }
                } else {
                    // Retries every 32 ms while the shared count stays below 10, so a fresh start
                    // makes ten attempts in all.
                    Integrate.initRetryCount++;
                    if (Integrate.initRetryCount < 10) {
                        Log.i(Integrate.TAG, "initApp sendEmptyMessageDelayed");
                        sendEmptyMessageDelayed(MSG_INITAPP, 32);
                    } else {
                        Log.e(Integrate.TAG, "initApp err : isPluginLoaded = false");
                        Integrate.application = null;
                    }
                }
                break;

            case MSG_QUERYCFG:
                if (PUtil.getInstance().isPluginLoaded()) {
                    LogUtil.debug("queryImpl");
                    try {
                        Class<?> c = PUtil.getInstance().loadClass(
                                "com.mellario.pay.sdk.integrate.pl.IntegrateImpl");
                        Method cfgQuery = c.getMethod("cfgQuery", new Class[] { Context.class,
                                String.class, QueryListener.class });
                        cfgQuery.invoke(c, Integrate.context, Integrate.queryKey,
                                Integrate.queryListener);
                        // These fields are cleared only when the call succeeds; after an exception
                        // they stay set and no callback is made from here.
                        Integrate.context = null;
                        Integrate.queryKey = null;
                        Integrate.queryListener = null;
                    } catch (Exception e) {
                        LogUtil.debug("initSDKImpl err : ", e);
                    }
                } else {
                    Log.e(Integrate.TAG, "query err : isPluginLoaded = false");
                    Integrate.context = null;
                    Integrate.queryKey = null;
                    // A null result tells the caller no configuration could be fetched; the null
                    // check covers a listener that an earlier queued message already cleared.
                    if (Integrate.queryListener != null) {
                        Integrate.queryListener.queryCallBack(null);
                        Integrate.queryListener = null;
                    }
                }
                break;

            case MSG_USESYNC_INITSDK:
                if (PUtil.getInstance().isPluginLoaded()) {
                    LogUtil.debug("initSDKImpl");
                    try {
                        Class<?> c = PUtil.getInstance().loadClass(
                                "com.mellario.pay.sdk.integrate.pl.IntegrateImpl");
                        Method initSDK = c.getMethod("initSDK",
                                new Class[] { Activity.class });
                        // The activity stored by initSDK is passed on and then released, so the
                        // handler holds no reference to it afterwards.
                        initSDK.invoke(c, Integrate.activity);
                        Integrate.activity = null;
                    } catch (Exception e) {
                        LogUtil.debug("initSDKImpl err : ", e);
                    }
                } else {
                    Log.e(Integrate.TAG, "initSDK err : isPluginLoaded = false");
                    Integrate.activity = null;
                }
                break;
            default:
                break;
        }
    }
}
