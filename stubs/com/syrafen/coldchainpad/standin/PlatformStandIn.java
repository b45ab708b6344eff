// Stand-in for the platform server that the pad uploads dtuResultUp2 to (it cannot be had here):
// a MAC and a VERSION check, each passed where that key was uploaded with a value, and a result
// that is passed where all are.
package com.syrafen.coldchainpad.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public final class PlatformStandIn {

    private PlatformStandIn() {
    }

    public static String answer(Map<String, String> uploaded) {
        JsonObject reply = new JsonObject();
        JsonArray checkList = new JsonArray();
        boolean result = true;
        for (String name : new String[]{"MAC", "VERSION"}) {
            String value = uploaded.get(name);
            boolean passed = value != null && !value.isEmpty();
            JsonObject check = new JsonObject();
            check.addProperty("name", name);
            check.addProperty("checkResult", passed);
            checkList.add(check);
            result &= passed;
        }
        reply.addProperty("result", result);
        reply.add("checkList", checkList);
        return reply.toString();
    }
}
