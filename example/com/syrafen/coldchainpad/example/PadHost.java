/*
 * Runs one passive test on serial position 3 from the console. It loads the station JSON, gives
 * its params to the delegate and opens the ports. It then feeds the uart and checkPoint sections
 * and passive_start as manual results. Callbacks run on other threads and reach the main thread
 * only through the events queue. The main loop answers each "continue" with Enter and
 * passive_continue, and the first other event closes the delegate and sets the exit code.
 */
package com.syrafen.coldchainpad.example;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.standin.PlatformStandIn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Does the pad app's part for the passive test on serial port 3: reads a station file
 * ({"params":{...,"KEY_PORT3":path},"uart":{...},"checkPoint":[...]}), drives the delegate,
 * prints what it shows, and answers dtuResultUp2 through the platform stand-in.
 * Usage: PadHost [example/station3.json]
 */
public class PadHost {

    public static void main(String[] args) throws Exception {
        Gson gson = new Gson();
        JsonObject station;
        // With no argument the path is resolved against the working directory.
        try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "example/station3.json")) {
            station = gson.fromJson(reader, JsonObject.class);
        }
        // The anonymous TypeToken subclass hands HashMap<String, String> to Gson at runtime, so
        // params must be a flat object whose values read as strings.
        HashMap<String, String> params = gson.fromJson(station.get("params"), new TypeToken<HashMap<String, String>>() {
        }.getType());
        // "continue" when the run waits for the user, "end:<success>" when it is over
        BlockingQueue<String> events = new LinkedBlockingQueue<>();

        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        // value.first.second is the status code, printed in brackets ahead of the message in
        // value.first.first.
        delegate.setUiValueCallback((value, pos) -> System.out.println("[" + value.first.second + "] " + value.first.first));
        delegate.setNetCallback((method, data, pos, listener) -> {
            System.out.println("net " + method + " " + data);
            // Only a passive request with isShow "2" wakes the main loop; other isShow values are
            // printed and ignored.
            if ("passive".equals(method) && "2".equals(data.get("isShow"))) {
                events.add("continue");
            }
            if ("dtuResultUp2".equals(method)) {
                // The reply JSON is mapped to DtuResult and handed back through the listener with
                // the same pos, so the delegate gets the verdict as the result of its request.
                String reply = PlatformStandIn.answer(data);
                System.out.println("platform: " + reply);
                listener.netSuccess(gson.fromJson(reply, DtuResult.class), pos);
            }
        });
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            public void start(int pos) {
                System.out.println("start " + pos);
            }

            public void end(boolean success, int pos) {
                System.out.println("end " + (success ? "passed" : "failed") + " " + pos);
                events.add("end:" + success);
            }
        });

        delegate.init(params);
        delegate.open();
        // String.valueOf on the JsonElement yields its JSON text, or "null" when the station has
        // no such key, and manualResult receives that text.
        delegate.manualResult(new Pair<>("uart", String.valueOf(station.get("uart"))), 3);
        delegate.manualResult(new Pair<>("checkPoint", String.valueOf(station.get("checkPoint"))), 3);
        delegate.manualResult(new Pair<>("passive_start", ""), 3);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String event;
        // take blocks until an event arrives; the loop stops at the first event that is not
        // "continue", which is an "end:" string.
        while ("continue".equals(event = events.take())) {
            System.out.println("Press Enter to continue");
            in.readLine();
            delegate.manualResult(new Pair<>("passive_continue", ""), 3);
        }
        delegate.close();
        // The exit status is 0 only for "end:true", and System.exit also stops any threads still
        // running.
        System.exit("end:true".equals(event) ? 0 : 1);
    }
}
