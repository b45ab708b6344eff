/*
 * One parsed frame: keeps the raw line bytes through SerialData and adds the command name and
 * params. Params is a String, ArrayList<String>, HashMap<String, String> or null, so callers must
 * cast.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;

/**
 * 串口返回的一帧: 指令名和参数(String, ArrayList&lt;String&gt; 或 HashMap&lt;String, String&gt;)
 */
public class CommonData extends SerialData {

    private final String cmd;
    private final Object params;

    public CommonData(byte[] rawData, String cmd, Object params) {
        super(rawData);
        this.cmd = cmd;
        this.params = params;
    }

    public String getCmd() {
        return cmd;
    }

    public Object getParams() {
        return params;
    }
}
