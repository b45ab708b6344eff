/*
 * Sends one display line to the host: the message and its status code, plus an extra string, for a
 * position.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * 界面显示消息回调, value 为 ((消息, 状态码), 附加信息)
 */
public interface ISerialDexUiValueCallback {

    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
