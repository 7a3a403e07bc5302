/*
 * Application subclass that hands itself to Integrate.initApp when the process starts.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.mellario.pay.sdk.integrate.Integrate;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Integrate.initApp(this);
    }
}
