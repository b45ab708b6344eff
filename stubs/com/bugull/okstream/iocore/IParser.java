// Stand-in for the serial library's parser type (the library is not served): turns the bytes read
// from a port into frames, keeping an incomplete frame until the rest arrives.
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.util.List;

public interface IParser {

    List<SerialData> parse(byte[] bytes);
}
