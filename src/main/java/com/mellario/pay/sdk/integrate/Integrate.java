/*
 * Static entry point that hands app init, SDK init, config query, pay and exit on to the plugin
 * class com.mellario.pay.sdk.integrate.pl.IntegrateImpl, which it loads through PUtil and calls by
 * reflection. Init and query calls store their arguments in static fields and post messages to a
 * main-looper IntegrateMessageHandler, which later reads those fields, calls the plugin and clears
 * them. Pay and exit call the plugin directly and do nothing useful while PUtil reports the plugin
 * as not loaded. Every public call except loadCmgameSo and isNowInMainProcess first checks that it
 * runs in the app's main process and silently returns otherwise. initApp is where PUtil receives
 * the Application.
 */
package com.mellario.pay.sdk.integrate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mellario.pay.sdk.integrate.util.ExitCallBack;
import com.mellario.pay.sdk.integrate.util.LogUtil;
import com.mellario.pay.sdk.integrate.util.PUtil;
import com.mellario.pay.sdk.integrate.util.QueryListener;

import java.lang.reflect.Method;
import java.util.List;

/**
 * SDK客户接入的总接口     - SDK基础接口<br>
 * 
 * IntegrateImpl 具体实现，采用插件机制
 * 
 */
public final class Integrate {
    /**
     * Also used as the log tag by IntegrateMessageHandler.
     */
    static final String TAG = Integrate.class.getSimpleName();
    // SDK版本号
    public static final int SDKVER = 10024;
    public static final String Key_CfgRule = "sdk.plat.app.channel.query.key.for.cp.pay.rule";
    /**
     * Counted up by the handler on each MSG_INITAPP attempt that finds no plugin and never reset.
     * The first call gets ten attempts with nine 32 ms waits between them; after that, a later
     * initApp gets one attempt only, because the count is already 10 or more.
     */
    static int initRetryCount = 0;
    /**
     * Bound to the main looper, so the posted init and query work always runs on the UI thread,
     * whatever thread called the public method.
     */
    private static Handler handler = new IntegrateMessageHandler(Looper.getMainLooper());

    /**
     * The next five fields hold pending arguments for the handler, which sets them back to null
     * once the plugin call has gone through.
     */
    static Application application = null;
    static Activity activity = null;
    static Context context = null;
    static String queryKey = null;
    static QueryListener queryListener = null;
    /**
     * Read by IntegrateActivity to choose between launching GameOpenActivity at once or after 500
     * ms.
     */
    protected static boolean soLoaded = false;

    /** 私有的默认构造子 */
    private Integrate() {
    }

    /**
     * 初始化应用，加载so并异步初始化插件
     */
    public static final void initApp(Application app) {
        if (!isNowInMainProcess(app)) {
            Log.w(TAG, "initApp, !isNowInMainProcess");
            return;
        }
        LogUtil.debug("initApp...");
        application = app;
        PUtil.getInstance().init(app);
        // A Throwable catch also covers UnsatisfiedLinkError, so a missing native library leaves
        // soLoaded false and initialization still goes on.
        try {
            loadCmgameSo();
        } catch (Throwable e) {
            LogUtil.debug("load so fail");
        }
        // Plugin initApp runs later on the main thread and is retried if PUtil has not loaded the
        // plugin yet.
        handler.sendEmptyMessage(IntegrateMessageHandler.MSG_INITAPP);
    }

    public static void loadCmgameSo() {
        // loadLibrary throws when the library cannot be loaded, so soLoaded becomes true only on
        // success.
        System.loadLibrary("megjb");
        LogUtil.debug("load so success");
        soLoaded = true;
    }

    /**
     * 初始化SDK
     */
    public static final void initSDK(Activity act){
        if (!isNowInMainProcess(act)) {
            Log.w(TAG, "initSDK, !isNowInMainProcess");
            return;
        }
        LogUtil.debug("initSDK...");
        activity = act;
        // The 500 ms delay gives the plugin time to load; this message is not retried if it still
        // is not loaded.
        handler.sendEmptyMessageDelayed(IntegrateMessageHandler.MSG_USESYNC_INITSDK, 500);
    }

    public static final void exitApp(Activity act, ExitCallBack callBack) {
        if (!isNowInMainProcess(act)) {
            Log.w(TAG, "exitApp, !isNowInMainProcess");
            return;
        }
        if (PUtil.getInstance().isPluginLoaded()) {
            LogUtil.debug("exitAppImpl");
            try {
                // Any reflection or plugin failure is logged and swallowed, and callBack is not
                // called from here.
                Class<?> c = PUtil.getInstance().loadClass(
                        "com.mellario.pay.sdk.integrate.pl.IntegrateImpl");
                Method exitApp = c.getMethod("exitApp",
                        new Class[] { Activity.class, ExitCallBack.class });
                exitApp.invoke(c, new Object[] { act, callBack });
            } catch (Exception e) {
                LogUtil.debug("exitAppImpl err : ", e);
            }
        } else {
            // Here too callBack is not called.
            Log.e(TAG, "exitApp err : isPluginLoaded = false");
        }
    }

    /**
     * 查询SDK配置
     */
    public static void cfgQuery(Context context, String key, QueryListener listener) {
        if (!isNowInMainProcess(context)) {
            Log.w(TAG, "initSDK, !isNowInMainProcess");
            return;
        }
        // A null listener ends the call with no callback.
        if (context == null || listener == null) {
            return;
        }
        LogUtil.debug("initSDK...");
        Integrate.context = context;
        Integrate.queryKey = key;
        Integrate.queryListener = listener;
        // Wait 600 ms for a plugin that may still be loading, or 100 ms when it is already loaded;
        // the handler reports null to the listener if it is still missing then.
        long delay = 600;
        if (PUtil.getInstance().isPluginLoaded()) {
            delay = 100;
        }
        handler.sendEmptyMessageDelayed(IntegrateMessageHandler.MSG_QUERYCFG, delay);
    }

    /**
     * 计费起点接口
     */
    public static final int startPay(Activity activity, String req, Handler callback) {
        // The fast-click check comes first, so a repeated tap returns -1 before any process
        // lookup.
        if (PUtil.isFastClick()) {
            Log.i(TAG, "startpay, click multiple times");
            return -1;
        }
        if (!isNowInMainProcess(activity)) {
            Log.w(TAG, "startPay, !isNowInMainProcess");
            return -1;
        }
        int ret = -1;
        if (PUtil.getInstance().isPluginLoaded()) {
            ret = invokeStartPay(activity, req, callback);
        } else {
            Log.e(TAG, "startPay err : isPluginLoaded = false");
        }
        return ret;
    }

    /**
     * Returns -1 if loading, lookup or invocation throws; a null or non-Integer return also throws
     * during the cast or unboxing, which the catch turns into -1.
     */
    private static final int invokeStartPay(Activity activity, String req, Handler callback) {
        int result = -1;
        LogUtil.debug("startPayImpl");
        try {
            Class<?> c = PUtil.getInstance().loadClass("com.mellario.pay.sdk.integrate.pl.IntegrateImpl");
            Method startPay = c.getMethod("startPay", Activity.class, String.class, Handler.class);
            result = (Integer) startPay.invoke(c, activity, req, callback);
        } catch (Exception e) {
            LogUtil.debug("startPayImpl err : ", e);
        }
        return result;
    }

    /**
     * Finds this pid in the running-process list and compares its name with the manifest process
     * name, which by default is the package name. Example: "com.game" matches, while
     * "com.game:remote" returns false.
     */
    public static boolean isNowInMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo process : processInfos) {
                if (process.pid == pid) {
                    processName = process.processName;
                    Log.i("Function", "Current ProcessName = " + processName);
                    // The first pid match decides the result.
                    return context.getApplicationInfo().processName.equals(processName);
                }
            }
        }
        // 列表为空或未找到当前进程时视为主进程
        return true;
    }
}
