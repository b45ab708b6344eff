// Stand-in for the DTU device on the other end of the serial line (the device cannot be had here).
// Usage: DtuDeviceStandIn PORT_PATH [KEY=VALUE ...]. It answers the passive protocol: syn with ack,
// uart with OK, cfset with the list it was sent (and keeps it), monitor with 4.0 for each kept check
// point, info with Socket "connecting" the first time and "connected" after, Com_Port "connected"
// and the KEY=VALUE pairs of its arguments (e.g. Gsm_Imei=..., Mcu_Ver=...).
package com.syrafen.coldchainpad.standin;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DtuDeviceStandIn {

    private final Gson gson = new Gson();
    private final HashMap<String, String> info = new HashMap<>();
    private List<String> checkPoints = new ArrayList<>();
    private boolean socketConnected;
    private SerialConnectionManager manager;

    public static void main(String[] args) throws Exception {
        DtuDeviceStandIn device = new DtuDeviceStandIn();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            device.info.put(pair[0], pair[1]);
        }
        device.manager = new SerialConnectionManager(args[0], new PassiveParser(), device::answer);
        device.manager.open();
        System.out.println("DTU stand-in answering on " + args[0] + " with " + device.info);
        Thread.sleep(Long.MAX_VALUE);
    }

    private void answer(SerialData data) {
        CommonData request = (CommonData) data;
        String cmd = request.getCmd();
        Object params = "OK";
        if ("syn".equals(cmd)) {
            cmd = "ack";
        } else if ("cfset".equals(cmd)) {
            checkPoints = (List<String>) request.getParams();
            params = checkPoints;
        } else if ("monitor".equals(cmd)) {
            HashMap<String, String> readings = new HashMap<>();
            for (String checkPoint : checkPoints == null ? new ArrayList<String>() : checkPoints) {
                readings.put(checkPoint, "4.0");
            }
            params = readings;
        } else if ("info".equals(cmd)) {
            HashMap<String, String> values = new HashMap<>(info);
            values.put("Socket", socketConnected ? "connected" : "connecting");
            values.put("Com_Port", "connected");
            socketConnected = true;
            params = values;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", cmd);
        reply.add("msgId", JsonParser.parseString(new String(request.getRawData(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("msgId"));
        reply.add("params", gson.toJsonTree(params));
        System.out.println("request " + request.getCmd() + " -> " + reply);
        byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        manager.send(() -> bytes);
    }
}
