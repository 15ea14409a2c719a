package com.ibm.jsse2;

/**
 * The inbound side of an engine: the record being read.
 */
final class InputPipe {

    final InputRecord record = new InputRecord();

    InputPipe(EngineHost host) {
    }
}
