/*
 * Stand-in for the game's native side (the cocos2d-x engine and the C++ game behind JniFunction's
 * native methods), which is not rebuilt here. Named in robolectric.properties shadows=, it receives
 * each native call and logs it under TAG as "name(argument)".
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniFunction.class)
public class ShadowJniFunction {
    public static final String TAG = "GameNative";

    private static void reached(String call) {
        Log.i(TAG, call);
    }

    @Implementation
    public static void keyExitGame() {
        reached("keyExitGame()");
    }

    @Implementation
    public static void mobilePhoneUserID(String userId) {
        reached("mobilePhoneUserID(" + userId + ")");
    }

    @Implementation
    public static void gamePayID(String payId) {
        reached("gamePayID(" + payId + ")");
    }

    @Implementation
    public static void ymChannelID(String channelId) {
        reached("ymChannelID(" + channelId + ")");
    }

    @Implementation
    public static void giftType(String type) {
        reached("giftType(" + type + ")");
    }

    @Implementation
    public static void handleInitRet(boolean result) {
        reached("handleInitRet(" + result + ")");
    }

    @Implementation
    public static void handleBuyGoods(boolean result) {
        reached("handleBuyGoods(" + result + ")");
    }
}
