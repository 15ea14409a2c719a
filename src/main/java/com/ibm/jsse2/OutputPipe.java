package com.ibm.jsse2;

/**
 * The outbound side of an engine: the record of application data being written.
 */
final class OutputPipe {

    final OutputRecord record = new OutputRecord((byte) 23);

    OutputPipe(EngineHost host) {
    }
}
