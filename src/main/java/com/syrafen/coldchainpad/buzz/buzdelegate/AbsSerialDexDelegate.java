/*
 * Base for delegates that run a test over four serial positions, 0 to 3. Calls must come in order:
 * init stores params and makes one sender per position. open then makes one connection per
 * position, each sending parsed frames to parse with that position's connection and sender. Next
 * come manualResult calls for user input, and close ends the run. Subclasses supply the parser,
 * the sender, frame handling and manual-result handling, and results leave through the three host
 * callbacks.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

public abstract class AbsSerialDexDelegate {

    protected HashMap<String, String> params;

    /**
     * 每个串口位置(0..3)一个连接和一个发送器
     */
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[4];
    protected final ISendable[] senders = new ISendable[4];

    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexNetCallback netCallback;
    protected ISerialDexStatusCallback statusCallback;

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void init(HashMap<String, String> params) {
        this.params = params;
        for (int i = 0; i < senders.length; i++) {
            // provideSender is called once per slot, so each position gets its own sender when the
            // subclass returns a new one on every call.
            senders[i] = provideSender();
        }
    }

    /**
     * 打开 params 中 KEY_PORT0..KEY_PORT3 指定的串口, 收到的数据交给 parse
     */
    public void open() {
        for (int i = 0; i < managers.length; i++) {
            final int position = i;
            // init must run first, because params is null until then and this lookup would throw.
            String port = params.get("KEY_PORT" + i);
            // The connection is built before the null check, so every slot holds a manager after
            // open. The lambda reads managers[position] and senders[position] only when a frame
            // arrives.
            managers[i] = new SerialConnectionManager(port, provideParser(),
                    data -> parse(data, position, managers[position], senders[position]));
            if (port == null) {
                Logger.e("KEY_PORT" + i + " is not set");
                continue;
            }
            try {
                managers[i].open();
            } catch (IOException e) {
                Logger.e(e, "open " + port + " failed");
            }
        }
    }

    public void close() {
        for (SerialConnectionManager manager : managers) {
            // This guard covers a close that comes before open, when the slots are still null.
            if (manager != null)
                manager.close();
        }
    }

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sender);

    public abstract void manualResult(Pair<String, String> value, Integer pos);
}
