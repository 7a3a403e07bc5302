/*
 * Game activity that connects the native game code to the pay integration. onCreate registers
 * itself and an IAPHandler with JniFunction, then starts Integrate's per-activity setup. Gift-type
 * queries and the back key go through Integrate, and their outcomes return through JniFunction's
 * native calls.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mellario.pay.sdk.integrate.Integrate;
import com.mellario.pay.sdk.integrate.util.ExitCallBack;
import com.mellario.pay.sdk.integrate.util.QueryListener;

/**
 * 游戏主Activity
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JniFunction.setActivity(this, new IAPHandler(this));
        Integrate.initSDK(this);
    }

    /**
     * 查询礼包类型，结果回调到C++
     */
    public void queryGiftLayerType() {
        Integrate.cfgQuery(this, Integrate.Key_CfgRule, new QueryListener() {
            @Override
            public void queryCallBack(String value) {
                JniFunction.giftType(value);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Integrate.exitApp(this, new ExitCallBack() {
                @Override
                public void exit() {
                    JniFunction.keyExitGame();
                    finish();
                }
            });
            // Consumes the back key in every case; the activity finishes only if the exit callback
            // runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
