/*
 * Main-thread Handler that carries both directions of a purchase. A pay request message starts
 * Integrate.startPay with this handler as the callback. The result message that comes back is
 * turned into a boolean for JniFunction.handleBuyGoods.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.pay.sdk.integrate.Integrate;

/**
 * 计费消息处理：MSG_PAY为C++发起的计费请求，PAY_RESULT为插件回传的计费结果
 */
public class IAPHandler extends Handler {
    /** 计费请求，obj为计费点 */
    static final int MSG_PAY = 10004;
    /** 计费结果，arg1为1时支付成功 */
    static final int PAY_RESULT = 1;

    private final Activity activity;

    public IAPHandler(Activity activity) {
        // Bound to the main looper so both branches run on the UI thread, whatever thread posts
        // the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PAY:
                Integrate.startPay(activity, (String) msg.obj, this);
                break;
            case PAY_RESULT:
                // Any arg1 other than 1 counts as a failed payment.
                JniFunction.handleBuyGoods(msg.arg1 == 1);
                break;
            default:
                break;
        }
    }
}
