/*
 * Tells the host that the test on a position has started or finished, and whether it passed.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * 测试开始与结束回调
 */
public interface ISerialDexStatusCallback {

    void start(int pos);

    void end(boolean success, int pos);
}
