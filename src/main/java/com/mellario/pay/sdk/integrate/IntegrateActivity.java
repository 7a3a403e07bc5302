/*
 * Launcher activity that, when started with ACTION_MAIN, picks the next activity to open and
 * finishes itself once it opens one. If the main SIM's operator type is "cm" it opens
 * cn.cmgame.billing.api.GameOpenActivity, at once if Integrate loaded the native library and
 * otherwise after 500 ms through NextActivityLauncher; in every other case it opens the class
 * named by the string resource g_class_name. To find the main SIM's IMSI it reads the subscriber
 * id of each slot through hidden ServiceManager and IPhoneSubInfo calls. It then picks a slot with
 * three hidden default-SIM queries and a match against TelephonyManager.getSubscriberId, and falls
 * back to that public value when the result is not 15 characters long.
 */
package com.mellario.pay.sdk.integrate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mellario.pay.sdk.integrate.util.LogUtil;

import java.lang.reflect.Method;

public class IntegrateActivity extends Activity {
    private static final String TAG = IntegrateActivity.class.getSimpleName();
    /**
     * Assigned in onCreate before getMainCardImsi runs; the index queries and the IMSI fallbacks
     * call methods on it.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Slot 1 tries the "iphonesubinfo2" service and then "iphonesubinfo1"; any other slot value
     * uses "iphonesubinfo". Returns null when no binder is found or when any reflective step
     * throws.
     */
    private static String getSubscriberIdBySlot(int slotId) {
        String subscriberId = null;
        String servicename = "iphonesubinfo";
        if (slotId == 1) {
            servicename = "iphonesubinfo2";
        }

        try {
            Class forname = Class.forName("android.os.ServiceManager");
            Method method = forname.getDeclaredMethod("getService", new Class[] { String.class });
            method.setAccessible(true);
            Object obj = method.invoke(null, new Object[] { servicename });
            if ((obj == null) && (slotId == 1)) {
                servicename = "iphonesubinfo1";
                obj = method.invoke(null, new Object[] { servicename });
            }
            if (obj == null) {
                return null;
            }
            // Stub.asInterface turns the raw binder into a proxy that has getSubscriberId.
            forname = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
            method = forname.getDeclaredMethod("asInterface", new Class[] { IBinder.class });
            method.setAccessible(true);
            obj = method.invoke(null, new Object[] { obj });

            method = obj.getClass().getMethod("getSubscriberId", new Class[0]);
            subscriberId = (String) method.invoke(obj, new Object[0]);
        } catch (Exception e) {
            LogUtil.error("enter getSubscriberId error:" + e);
        }
        return subscriberId;
    }

    /**
     * 从资源中读取游戏Activity的类名
     */
    private static String getGameClassName(Context context) {
        // getIdentifier returns 0 for a missing resource, and getString(0) then throws
        // NotFoundException, which the catch turns into null.
        Resources res = context.getResources();
        String clazz = null;
        int resId = -1;
        try {
            resId = res.getIdentifier("g_class_name", "string", context.getPackageName());
            clazz = res.getString(resId);
        } catch (Resources.NotFoundException e) {
            LogUtil.warn("g_class_name not found:" + e);
            return null;
        }
        // An empty name is treated the same as a missing one.
        if (TextUtils.isEmpty(clazz)) {
            return null;
        }

        return clazz;
    }

    /**
     * 仿一个LAUNCHER启动游戏的Activity
     */
    void startNextActivity(String activityClassName) {
        // The LAUNCHER intent mimics a home-screen launch of the target class in this package;
        // finish keeps this activity out of the back stack, and overridePendingTransition(0, 0)
        // after it removes the switch animation.
        Intent gameIntent = new Intent(Intent.ACTION_MAIN);
        gameIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        gameIntent.setClassName(getPackageName(), activityClassName);
        startActivity(gameIntent);
        finish();
        overridePendingTransition(0, 0);
        LogUtil.debug("startNextActivity -> " + activityClassName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("onCreate");
        Intent intent = getIntent();
        // Only an ACTION_MAIN launch routes anywhere; any other intent only logs.
        if ((intent != null) && (Intent.ACTION_MAIN.equals(intent.getAction()))) {
            String operatorType = null;
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            LogUtil.debug("startNextActivity");
            operatorType = getSimOperatorTypeByMainCard(this);
            // isEmpty also covers null, so equals is never called on a null operator type.
            if (!TextUtils.isEmpty(operatorType) && operatorType.equals("cm")) {
                if (Integrate.soLoaded) {
                    startNextActivity("cn.cmgame.billing.api.GameOpenActivity");
                } else {
                    LogUtil.debug("startNextActivity delay");
                    // The Handler is created in onCreate on the main thread, so the runnable runs
                    // there 500 ms later and launches GameOpenActivity whether or not the library
                    // has loaded by then.
                    new Handler().postDelayed(new NextActivityLauncher(this), 500);
                }
            } else {
                // Nothing is opened when the g_class_name resource is absent or empty.
                String gameClassName = getGameClassName(this);
                if (gameClassName != null) {
                    startNextActivity(gameClassName);
                }
            }
        }
        LogUtil.debug("finish");
    }

    /**
     * 获取该手机主卡的运营商类型(IMSI方式)
     * 
     * @param context 目标app上下文
     * @return IMSI为空或为移动卡时为：cm；其它情况为：null
     */
    private String getSimOperatorTypeByMainCard(Context context) {
        // Examples: "460021234567890" gives "cm", "460011234567890" gives null, and an empty or
        // null IMSI gives "cm".
        String operatorType = null;
        String IMSI = getMainCardImsi(context);
        // IMSI为空时按移动卡处理
        if (!TextUtils.isEmpty(IMSI)) {
            if ((IMSI.startsWith("460")) && (IMSI.length() >= 5)) {
                if ((IMSI.startsWith("46000"))
                        || (IMSI.startsWith("46002"))
                        || (IMSI.startsWith("46007"))
                        || (IMSI.startsWith("460020"))) {
                    operatorType = "cm";
                }
            }
        } else {
            operatorType = "cm";
        }
        return operatorType;
    }

    /**
     * 获取主卡IMSI,针对双卡手机
     */
    private String getMainCardImsi(Context context) {

        String imsi = null;
        LogUtil.debug("enter get MainCardIMSI");
        if (context == null) {
            LogUtil.warn("MainCardIMSI err context = null");
            imsi = null;
        } else {
            try {             

                // 利用反射获取卡槽0的IMSI
                String subscriberId = getSubscriberIdBySlot(0);
                // 再利用反射获取卡槽1的IMSI
                String subscriberId1 = getSubscriberIdBySlot(1);
                LogUtil.debug("enter isDualMode imsi1 = "
                        + subscriberId + " imsi2 = " + subscriberId1);
                // Dual mode means both slots returned a non-null id; otherwise the single-SIM
                // branch below is used.
                boolean isDualMode = (subscriberId != null) &&
                        (subscriberId1 != null);

                if (isDualMode) {
                    int mainCardIndex = -1;
                    LogUtil.debug("enter getMainCardIndex");
                    // The three hidden queries are tried in order, and each is consulted only
                    // while the previous one returned -1.
                    mainCardIndex = getMtkSimIndex();
                    LogUtil.debug("getMTK index = " + mainCardIndex);
                    if (mainCardIndex == -1) {
                        mainCardIndex = getDefaultDataPhoneIndex();
                        LogUtil.debug("getSPR index = " + mainCardIndex);
                        if (mainCardIndex == -1) {
                            // 高通
                            mainCardIndex = getPreferredSmsSimIndex();
                            LogUtil.debug("getGaotong index = " + mainCardIndex);
                        }
                    }
                    // Covers a query that returned -1 or any other index, such as 2: the slot is
                    // then chosen by matching the public subscriber id against both slots.
                    if ((mainCardIndex != 0) && (mainCardIndex != 1)) {
                        // 通过默认IMSI匹配卡槽
                        String subId = telephonyManager.getSubscriberId();
                        LogUtil.debug("enter getMainCardIndex IMSI = " + subId);
                        if (subId != null) {
                            if (subId.equals(getSubscriberIdBySlot(0))) {
                                mainCardIndex = 0;
                            } else if (subId.equals(getSubscriberIdBySlot(1))) {
                                mainCardIndex = 1;
                            } else {
                                mainCardIndex = -1;
                            }
                        } else {
                            mainCardIndex = -1;
                        }
                    }

                    // An index of -1 leaves imsi null, which the 15-character fallback below then
                    // replaces.
                    if (mainCardIndex != -1) {
                        imsi = getSubscriberIdBySlot(mainCardIndex);
                    }
                } else {
                    // Slot 0 is preferred unless its value is empty or not 15 characters long.
                    imsi = getSubscriberIdBySlot(0);
                    if ((TextUtils.isEmpty(imsi)) || (imsi.length() != 15)) {
                        imsi = getSubscriberIdBySlot(1);
                    }
                }
            } catch (Exception e) {
                LogUtil.debug("get MainCardIMSI Exception : ", e);
            }

            // Runs outside the try, so it also applies after an exception. Example: a 14-character
            // slot value is replaced by telephonyManager.getSubscriberId().
            boolean needMod = (TextUtils.isEmpty(imsi)) || (imsi.length() != 15);
            if (needMod) {
                imsi = telephonyManager.getSubscriberId();
            }
        }
        return imsi;
    }

    /**
     * getDeclaredMethod only finds getSmsDefaultSim if TelephonyManager itself declares it; a
     * missing method, an exception or a null result, which fails the Integer unboxing, all give
     * -1.
     */
    private int getMtkSimIndex() {
        int simIndex = -1;
        try {
            Class forname = Class.forName("android.telephony.TelephonyManager");

            Method method = forname.getDeclaredMethod("getSmsDefaultSim",
                    new Class[0]);

            method.setAccessible(true);
            simIndex = (Integer) method.invoke(telephonyManager, new Object[0]);
        } catch (Exception e) {
            LogUtil.error("getMTK Exception = " + e);
        }
        return simIndex;
    }

    /**
     * Same pattern as getMtkSimIndex, using getDefaultDataPhoneId; any failure gives -1.
     */
    private int getDefaultDataPhoneIndex() {
        int index = -1;
        try {
            Class forname = Class.forName("android.telephony.TelephonyManager");

            Method method = forname.getDeclaredMethod("getDefaultDataPhoneId",
                    new Class[0]);

            method.setAccessible(true);
            index = (Integer) method.invoke(telephonyManager, new Object[0]);
        } catch (Exception e) {
            LogUtil.error("getSPR Exception = " + e);
        }
        return index;
    }

    /**
     * Gets the SmsManager through its getDefault factory and reads getPreferredSmsSubscription
     * from it; any failure, including a null result, gives -1.
     */
    private static int getPreferredSmsSimIndex() {
        int index = -1;
        try {
            Class forname = Class.forName("android.telephony.SmsManager");

            Method method = forname.getDeclaredMethod("getDefault", new Class[0]);

            method.setAccessible(true);

            Object smsManager = method.invoke(null, new Object[0]);

            method = forname.getDeclaredMethod("getPreferredSmsSubscription", (Class[]) null);

            method.setAccessible(true);

            index = (Integer) method.invoke(smsManager, (Object[]) null);
        } catch (Exception e) {
            LogUtil.error("getGaotong Exception = " + e);
        }
        return index;
    }
}
