/*
 * Builds outgoing command lines. getCmdInstance numbers each frame with the next msgId and
 * attaches params for uart (the uart map) and cfset (the checkpoint list). It stores the bytes in
 * this object and returns the object as the ISendable. The frame is a single field, so each frame
 * must be sent before the next getCmdInstance call replaces it.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 被动测试的指令: 每条一行 JSON {"cmd":C,"msgId":N,"params":P}, uart 带串口设置, cfset 带检测点列表
 */
public class PassiveSender implements ISendable {

    private final Gson gson = new Gson();
    private HashMap<String, String> uartData;
    private ArrayList<String> checkPoints;
    private int msgId;
    private byte[] frame;

    public void initUartData(HashMap<String, String> uartData) {
        this.uartData = uartData;
    }

    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints = checkPoints;
    }

    public ArrayList<String> getCheckPoints() {
        return checkPoints;
    }

    public void resetMsgId() {
        // After a reset, the next frame carries msgId 1.
        msgId = 0;
    }

    /**
     * 指令携带的数据(JSON), 不携带数据时为 null
     */
    public String getCmdInfo(String cmd) {
        Object info = cmdParams(cmd);
        return info == null ? null : gson.toJson(info);
    }

    /**
     * 生成指令帧(使用下一个 msgId), 由 getBytes 发出
     */
    public ISendable getCmdInstance(String cmd) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        // The pre-increment means the first frame after construction or reset carries 1.
        json.addProperty("msgId", ++msgId);
        Object info = cmdParams(cmd);
        if (info != null) {
            json.add("params", gson.toJsonTree(info));
        }
        // The trailing \n is the terminator that PassiveParser splits lines on.
        frame = (json + "\n").getBytes(StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public byte[] getBytes() {
        // This is null until getCmdInstance has run once.
        return frame;
    }

    private Object cmdParams(String cmd) {
        if ("uart".equals(cmd)) {
            return uartData;
        }
        return "cfset".equals(cmd) ? checkPoints : null;
    }
}
