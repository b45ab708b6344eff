// Stand-in for the serial library's connection manager (the library is not served): opens a port
// path (a tty) for reading and writing, a daemon thread feeds what it reads to the parser and hands
// each frame to the listener; send writes a sendable's bytes, close closes the port.
package com.bugull.okserial;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.Arrays;

import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

public class SerialConnectionManager {

    public interface OnDataListener {
        void onData(SerialData data);
    }

    private final String path;
    private final IParser parser;
    private final OnDataListener listener;
    // two channels: a FileChannel's read and write wait for each other
    private volatile FileChannel input;
    private volatile FileChannel output;

    public SerialConnectionManager(String path, IParser parser, OnDataListener listener) {
        this.path = path;
        this.parser = parser;
        this.listener = listener;
    }

    public void open() throws IOException {
        final FileChannel opened = FileChannel.open(Paths.get(path), READ);
        input = opened;
        output = FileChannel.open(Paths.get(path), WRITE);
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            try {
                while (opened.read(buffer) >= 0) {
                    for (SerialData data : parser.parse(Arrays.copyOf(buffer.array(), buffer.position()))) {
                        listener.onData(data);
                    }
                    buffer.clear();
                }
            } catch (IOException e) {
                Logger.d("port " + path + " closed: " + e);
            }
        }, "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ISendable sendable) {
        FileChannel opened = output;
        if (opened == null || !opened.isOpen()) {
            Logger.e("port " + path + " is not open, nothing sent");
            return;
        }
        try {
            ByteBuffer bytes = ByteBuffer.wrap(sendable.getBytes());
            while (bytes.hasRemaining())
                opened.write(bytes);
        } catch (IOException e) {
            Logger.e(e, "send on " + path + " failed");
        }
    }

    public void close() {
        try {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        } catch (IOException e) {
            Logger.e(e, "close " + path + " failed");
        }
    }
}
