/*
 * Drives SerialDexDelegateImpl end to end over a pseudo-terminal pair made by socat. The delegate
 * opens the pad end as KEY_PORT3, and the test answers on the dtu end with its own
 * SerialConnectionManager and PassiveParser. Replies come from usual unless script has queued
 * others for that command. The host callbacks push what the delegate reports into thread-safe
 * queues and lists, which the tests poll with timeouts. setUp already feeds uart and checkPoint,
 * so a test needs only passive_start and, once isShow "2" arrives, passive_continue.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.standin.PlatformStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the delegate on one end of a socat serial line while the test plays the DTU on the other.
 */
public class SerialDexDelegateImplTest {

    /**
     * answer compares against SILENT by identity, so only this instance suppresses a reply.
     */
    private static final Object SILENT = new Object();
    private final Gson gson = new Gson();
    private final SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
    /**
     * The list is synchronized because serial and callback threads append while the test thread
     * reads.
     */
    private final List<String> ui = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<String> isShow = new LinkedBlockingQueue<>();
    private final BlockingQueue<HashMap<String, String>> uploads = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> ends = new LinkedBlockingQueue<>();
    private final List<CommonData> requests = Collections.synchronizedList(new ArrayList<>());
    /** replies the device gives a command before its usual one; SILENT gives none */
    private final Map<String, Queue<Object>> script = new ConcurrentHashMap<>();
    /**
     * The field is volatile so a test can swap the platform behaviour between runs while callbacks
     * run on another thread. By default it maps PlatformStandIn.answer's JSON to DtuResult for
     * position 3.
     */
    private volatile BiConsumer<ISerialDexNetListener, HashMap<String, String>> platform =
            (listener, data) -> listener.netSuccess(gson.fromJson(PlatformStandIn.answer(data), DtuResult.class), 3);
    private Process socat;
    private SerialConnectionManager device;

    @Before
    public void setUp() throws Exception {
        Path dir = Files.createTempDirectory("serial");
        Path pad = dir.resolve("pad"), dtu = dir.resolve("dtu");
        // rawer puts both ends in raw mode without echo, so lines pass unchanged and are not
        // echoed back. The link options create the two paths.
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + pad, "pty,rawer,link=" + dtu).inheritIO().start();
        // socat creates the links after it starts, so the test polls for them; this loop has no
        // timeout.
        while (!Files.exists(pad) || !Files.exists(dtu)) {
            Thread.sleep(20);
        }
        // The cast holds because PassiveParser only produces CommonData.
        device = new SerialConnectionManager(dtu.toString(), new PassiveParser(), data -> answer((CommonData) data));
        device.open();

        delegate.setUiValueCallback((value, pos) -> ui.add(value.first.first));
        delegate.setNetCallback((method, data, pos, listener) -> {
            if ("passive".equals(method)) {
                isShow.add(data.get("isShow"));
            } else if ("dtuResultUp2".equals(method)) {
                uploads.add(new HashMap<>(data));
                platform.accept(listener, data);
            }
        });
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            public void start(int pos) {
            }

            public void end(boolean success, int pos) {
                assertEquals(3, pos);
                ends.add(success);
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_PORT3", pad.toString());
        // This gives checkpoint T1 a display name; the first test expects the UI line that joins
        // this name with the monitor reading 4.0.
        params.put("T1", "冷藏温度");
        delegate.init(params);
        delegate.open();
        // As in PadHost, the uart and checkPoint values are passed as JSON text.
        delegate.manualResult(new Pair<>("uart", "{\"baudRate\":\"9600\"}"), 3);
        delegate.manualResult(new Pair<>("checkPoint", "[\"T1\"]"), 3);
    }

    @After
    public void tearDown() {
        delegate.close();
        device.close();
        socat.destroy();
    }

    private void answer(CommonData request) {
        requests.add(request);
        Queue<Object> scripted = script.get(request.getCmd());
        // Scripted replies are used once each, in order, and then the usual reply takes over. For
        // example, script("uart", "NC", "NF") gives NC, then NF, then OK.
        Object params = scripted != null && !scripted.isEmpty() ? scripted.poll() : usual(request);
        if (params == SILENT) {
            return;
        }
        JsonObject reply = new JsonObject();
        // syn is answered with cmd ack and every other command is echoed. The reply carries no
        // msgId.
        reply.addProperty("cmd", "syn".equals(request.getCmd()) ? "ack" : request.getCmd());
        reply.add("params", gson.toJsonTree(params));
        byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        device.send(() -> bytes);
    }

    private Object usual(CommonData request) {
        switch (request.getCmd()) {
            case "cfset":
                // Echoing the received list is the consistent case for cfset.
                return request.getParams();
            case "monitor":
                return Collections.singletonMap("T1", "4.0");
            case "info":
                HashMap<String, String> info = new HashMap<>();
                info.put("Socket", "connected");
                info.put("Gsm_Imei", "860001");
                info.put("Mcu_Ver", "V1.2");
                return info;
            default:
                return "OK";
        }
    }

    /**
     * A new script replaces any earlier one for the same command.
     */
    private void script(String cmd, Object... replies) {
        script.put(cmd, new ArrayDeque<>(Arrays.asList(replies)));
    }

    private void start() {
        delegate.manualResult(new Pair<>("passive_start", ""), 3);
    }

    private void awaitWaitForContinue() throws InterruptedException {
        String shown;
        do {
            // Each wait lasts up to 10 s and null fails the test; isShow values other than "2" are
            // skipped.
            shown = isShow.poll(10, SECONDS);
            assertNotNull(shown);
        } while (!"2".equals(shown));
    }

    private void runToEnd(boolean expected) throws InterruptedException {
        start();
        awaitWaitForContinue();
        delegate.manualResult(new Pair<>("passive_continue", ""), 3);
        assertEquals(expected, ends.poll(20, SECONDS));
    }

    private List<String> requestedCommands() {
        List<String> cmds = new ArrayList<>();
        for (CommonData request : new ArrayList<>(requests)) {
            cmds.add(request.getCmd());
        }
        return cmds;
    }

    @Test
    public void runWaitsAtMonitorThenUploadsTheDeviceValues() throws Exception {
        // The delegate is expected to report isShow "1" after setUp, before passive_start.
        assertEquals("1", isShow.take());
        start();
        awaitWaitForContinue();
        // The pause gives any extra command time to show up, proving nothing past monitor is sent
        // before continue.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("syn", "uart", "cfset", "monitor"), requestedCommands());
        delegate.manualResult(new Pair<>("passive_continue", ""), 3);

        assertEquals(true, ends.poll(20, SECONDS));
        assertEquals(Arrays.asList("syn", "uart", "cfset", "monitor", "info"), requestedCommands());
        // Request 1 is uart, carrying the setUp map; request 2 is cfset, carrying the checkpoint
        // list.
        assertEquals(Collections.singletonMap("baudRate", "9600"), requests.get(1).getParams());
        assertEquals(Collections.singletonList("T1"), requests.get(2).getParams());
        HashMap<String, String> uploaded = uploads.take();
        // MAC and VERSION are expected to carry the Gsm_Imei and Mcu_Ver values from usual's info
        // reply.
        assertEquals("860001", uploaded.get("MAC"));
        assertEquals("V1.2", uploaded.get("VERSION"));
        assertTrue(ui.contains("冷藏温度:4.0"));
        assertTrue(ui.contains("上报成功"));
    }

    @Test(timeout = 10000)
    public void closeWhileWaitingForContinueEndsTheRun() throws Exception {
        start();
        awaitWaitForContinue();
        // Closing during the wait for continue is expected to produce neither an upload nor an end
        // callback.
        delegate.close();
        assertTrue(uploads.isEmpty());
        assertTrue(ends.isEmpty());
    }

    @Test(timeout = 10000)
    public void closeWhileWaitingForAReplyStopsTheResends() throws Exception {
        // syn gets no reply; the test closes once the first request is seen, then expects the syn
        // send line to appear only once a second later.
        script("syn", SILENT);
        start();
        while (requests.isEmpty()) {
            Thread.sleep(20);
        }
        delegate.close();
        Thread.sleep(1000);
        assertEquals(1, Collections.frequency(ui, "发送指令:syn"));
    }

    @Test
    public void cfsetFailuresEndTheRunWithoutUpload() throws Exception {
        // The reply ["T9"] differs from the configured ["T1"], so a failed end is expected.
        script("cfset", Collections.singletonList("T9"));
        start();
        assertEquals(false, ends.poll(10, SECONDS));
        assertTrue(ui.contains("cfset检测点列表存在错误,返回:[\"T9\"]"));

        // The text "null" clears the checkpoints, and the next start is expected to fail at cfset
        // with an error line.
        delegate.manualResult(new Pair<>("checkPoint", "null"), 3);
        start();
        assertEquals(false, ends.poll(10, SECONDS));
        assertTrue(ui.stream().anyMatch(line -> line.startsWith("cfset检测点检测报错,错误信息:")));
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void notConnectedNotFinishedAndSocketConnectingResendTheCommand() throws Exception {
        // NC and then NF make uart go out three times; one "connecting" reply makes info go out
        // twice, as the expected list shows.
        script("uart", "NC", "NF");
        script("info", Collections.singletonMap("Socket", "connecting"));
        runToEnd(true);
        assertEquals(Arrays.asList("syn", "uart", "uart", "uart", "cfset", "monitor", "info", "info"), requestedCommands());
        assertTrue(ui.contains("设备未连接,尝试重新发送指令"));
        assertTrue(ui.contains("设备未完成指令,尝试重新发送指令"));
    }

    @Test
    public void deviceThatStopsAnsweringEndsTheRunAfterTheRetries() throws Exception {
        // Five silent uart replies: the expected list shows one send plus four resends before the
        // run ends failed.
        script("uart", SILENT, SILENT, SILENT, SILENT, SILENT);
        start();
        assertEquals(false, ends.poll(10, SECONDS));
        assertEquals(Arrays.asList("syn", "uart", "uart", "uart", "uart", "uart"), requestedCommands());
        assertTrue(ui.contains("重试多次均失败,请检查装置和连线"));
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void failedChecksAndNetworkErrorsEndTheRunFailed() throws Exception {
        // A reply with result false and VERSION failing is expected to produce a failure line
        // naming VERSION.
        platform = (listener, data) -> listener.netSuccess(gson.fromJson("{\"result\":false,\"checkList\":["
                + "{\"name\":\"MAC\",\"checkResult\":true},{\"name\":\"VERSION\",\"checkResult\":false}]}", DtuResult.class), 3);
        runToEnd(false);
        assertTrue(ui.contains("上报失败"));
        assertTrue(ui.contains("失败原因:VERSION  "));

        // The second run reuses the same delegate after a failed run, so a failed end must leave
        // it ready for another start.
        platform = (listener, data) -> listener.netError(new UnknownHostException("platform"), 3);
        runToEnd(false);
        assertTrue(ui.contains("上报失败,网络连接故障"));
    }

    @Test
    public void areListsConsistentComparesSizeAndMembers() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("T1", "T2"));
        // Order is ignored, sizes must be equal, and each member must be present.
        assertTrue(SerialDexDelegateImpl.areListsConsistent(list, new ArrayList<>(Arrays.asList("T2", "T1"))));
        assertFalse(SerialDexDelegateImpl.areListsConsistent(list, new ArrayList<>(Arrays.asList("T1"))));
        assertFalse(SerialDexDelegateImpl.areListsConsistent(list, new ArrayList<>(Arrays.asList("T1", "T3"))));
    }
}
