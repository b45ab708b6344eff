/*
 * Carries the outcome of a host request back to the delegate, with the position the request was
 * for.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * 网络请求结果回调
 */
public interface ISerialDexNetListener {

    void netSuccess(Object o, Integer pos);

    void netError(Throwable throwable, Integer pos);
}
