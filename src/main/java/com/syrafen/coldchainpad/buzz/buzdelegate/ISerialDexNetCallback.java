/*
 * Lets the host perform a named request for position pos, such as passive or dtuResultUp2, and
 * report the outcome through the given listener.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * 由宿主执行的网络请求及界面状态通知
 */
public interface ISerialDexNetCallback {

    void net(String method, HashMap<String, String> data, int pos, ISerialDexNetListener listener);
}
