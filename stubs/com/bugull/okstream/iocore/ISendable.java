// Stand-in for the serial library's sendable type (the library is not served): the bytes to write.
package com.bugull.okstream.iocore;

public interface ISendable {

    byte[] getBytes();
}
