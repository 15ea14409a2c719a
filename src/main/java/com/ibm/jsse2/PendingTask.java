package com.ibm.jsse2;

import java.io.IOException;

/**
 * A step of the handshake left to a delegated task.
 * Its state is 0 while pending, 1 when done and 2 when it failed.
 */
abstract class PendingTask {

    int state;

    IOException exception;

    int getState() {
        return state;
    }

    IOException getException() {
        return exception;
    }
}
