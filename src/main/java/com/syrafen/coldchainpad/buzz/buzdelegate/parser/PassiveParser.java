/*
 * Turns a port's byte stream into CommonData frames, one for each JSON line ended by a newline.
 * Bytes stay in the instance buffer across parse calls, so a line split over several reads is
 * joined, and one parser must serve only one stream. Each complete line is parsed and its params
 * flattened to strings. A line that fails is logged and dropped, and the rest of the read still
 * yields frames.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按行解析串口数据, 每行一个 JSON 对象 {"cmd":C,"msgId":N,"params":P}
 */
public class PassiveParser implements IParser {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public List<SerialData> parse(byte[] bytes) {
        List<SerialData> frames = new ArrayList<>();
        for (byte b : bytes) {
            // Only \n ends a line; every other byte, \r included, goes into the line text.
            if (b != '\n') {
                buffer.write(b);
                continue;
            }
            byte[] line = buffer.toByteArray();
            String text = new String(line, StandardCharsets.UTF_8);
            // The buffer is reset before parsing, so a bad line never runs into the next one.
            buffer.reset();
            try {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                frames.add(new CommonData(line, json.get("cmd").getAsString(), toParams(json.get("params"))));
            } catch (RuntimeException e) {
                Logger.e(e, "not a frame: " + text);
            }
        }
        return frames;
    }

    private static Object toParams(JsonElement params) {
        if (params == null || params.isJsonNull()) {
            return null;
        }
        if (params.isJsonArray()) {
            ArrayList<String> list = new ArrayList<>();
            for (JsonElement element : params.getAsJsonArray()) {
                list.add(asString(element));
            }
            return list;
        }
        if (params.isJsonObject()) {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : params.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), asString(entry.getValue()));
            }
            return map;
        }
        // A scalar params becomes its string form; the number 3 gives "3".
        return params.getAsString();
    }

    private static String asString(JsonElement element) {
        // Nested values keep their JSON text; for example, an element [1,2] becomes the string
        // "[1,2]".
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
