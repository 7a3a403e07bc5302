/*
 * Callback interface passed to Integrate.exitApp; its exit() carries out the caller's own
 * shutdown.
 */
package com.mellario.pay.sdk.integrate.util;

/**
 * 退出回调，由插件在用户确认退出时调用
 */
public interface ExitCallBack {
    void exit();
}
