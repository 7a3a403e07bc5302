/*
 * Connects native game code with the Android activity: setActivity stores the activity and IAP
 * handler in static fields that sendOrder and queryGiftLayerType rely on, so setActivity must run
 * before either is called; the native methods carry values and results back.
 */
package org.cocos2dx.cpp;

import android.os.Message;
import android.util.Log;

public class JniFunction {
	
    private static AppActivity activity = null;
    private static IAPHandler m_iapHandler = null;
    
    public static void setActivity(AppActivity app,IAPHandler iapHandler)
    {
    	activity = app;
    	m_iapHandler = iapHandler;
    }
    
    public static void sendMoreGame()
    {
    }
    
	public static void sendOrder(String str) {
		
		Log.v("dnk", "====== JNI =====" + str);
		// The order string travels as the obj of a MSG_PAY message, so payment is handled by the
		// IAP handler rather than inside this call.
		Message message = m_iapHandler.obtainMessage(IAPHandler.MSG_PAY);
		message.obj = str;
		message.sendToTarget();
	}
	
	public static void queryGiftLayerType()
	{
		activity.queryGiftLayerType();
	}
	
    public static native void keyExitGame();
    public static native void mobilePhoneUserID(String userId);
    public static native void gamePayID(String payId);
    public static native void ymChannelID(String channelId);
    
    //回调到C++的方法
    public static native void giftType(String type);
    public static native void handleInitRet(boolean result);
    public static native void handleBuyGoods(boolean result);
}
