package com.mellario.pay.sdk.integrate.util;

/**
 * 配置查询回调
 */
public interface QueryListener {
    /**
     * @param value 查询到的配置值，没有时为null
     */
    void queryCallBack(String value);
}
