/*
 * Stand-in for the pay plugin, a billing service that is not rebuilt here. Integrate calls these
 * static methods by reflection once PUtil has loaded the class.
 *
 * startPay answers unpaid unless a test calls setAnswerPaid(true). It returns 0 (request taken) and
 * sends the callback Handler one result message: what = 1 (pay result), arg1 = 1 paid or 0 not
 * paid, obj = the pay code.
 * cfgQuery answers the application's manifest <meta-data> value under the key, or null.
 * exitApp confirms the exit at once; initApp and initSDK log what reached them.
 */
package com.mellario.pay.sdk.integrate.pl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.mellario.pay.sdk.integrate.util.ExitCallBack;
import com.mellario.pay.sdk.integrate.util.QueryListener;

public final class IntegrateImpl {
    public static final String TAG = "PayPlugin";
    private static final int PAY_RESULT = 1;
    private static boolean answerPaid = false;

    private IntegrateImpl() {
    }

    /** For tests only: makes startPay answer paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public static void initApp(Application app) {
        Log.i(TAG, "initApp " + app.getClass().getName());
    }

    public static void initSDK(Activity activity) {
        Log.i(TAG, "initSDK " + activity.getClass().getName());
    }

    public static void exitApp(Activity activity, ExitCallBack callBack) {
        Log.i(TAG, "exitApp " + activity.getClass().getName());
        callBack.exit();
    }

    public static void cfgQuery(Context context, String key, QueryListener listener) {
        String value = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(key) != null) {
                value = String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "cfgQuery", e);
        }
        Log.i(TAG, "cfgQuery " + key + " = " + value);
        listener.queryCallBack(value);
    }

    public static int startPay(Activity activity, String payCode, Handler callback) {
        Log.i(TAG, "startPay " + payCode + (answerPaid ? " paid" : " not paid"));
        callback.obtainMessage(PAY_RESULT, answerPaid ? 1 : 0, 0, payCode).sendToTarget();
        return 0;
    }
}
