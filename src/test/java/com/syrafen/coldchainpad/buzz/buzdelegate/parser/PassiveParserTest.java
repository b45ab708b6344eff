/*
 * Checks PassiveParser's buffering and typing. A partial line yields nothing until its newline
 * arrives, and three lines in one read give three frames. Params come out as a String, list or
 * map, with numbers as strings, and a line that is not JSON is dropped.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PassiveParserTest {

    private final PassiveParser parser = new PassiveParser();

    private List<SerialData> feed(String text) {
        return parser.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void joinsPiecesAndSplitsLinesIntoTypedFrames() {
        assertTrue(feed("{\"cmd\":\"ack\",\"msgId\":1,").isEmpty());
        List<SerialData> frames = feed("\"params\":\"OK\"}\n{\"cmd\":\"cfset\",\"params\":[\"T1\"]}\n"
                + "{\"cmd\":\"info\",\"params\":{\"Socket\":\"connected\",\"Port\":3}}\n");

        assertEquals(3, frames.size());
        CommonData ack = (CommonData) frames.get(0);
        assertEquals("ack", ack.getCmd());
        assertEquals("OK", ack.getParams());
        // The raw bytes are the two pieces joined, without the newline.
        assertEquals("{\"cmd\":\"ack\",\"msgId\":1,\"params\":\"OK\"}", new String(ack.getRawData(), StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("T1"), ((CommonData) frames.get(1)).getParams());
        // The number 3 comes back as the string "3" because asString flattens primitives.
        assertEquals("3", ((Map<?, ?>) ((CommonData) frames.get(2)).getParams()).get("Port"));
        assertTrue(feed("not json\n").isEmpty());
    }
}
