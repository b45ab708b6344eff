// Stand-in for the serial library's frame type (the library is not served): a frame's raw bytes.
package com.bugull.okstream.pojo;

public class SerialData {

    private final byte[] rawData;

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
