/*
 * Holds the unchangeable outcome of one wrap or unwrap: a Status and the counts of bytes consumed
 * from the source and produced into the destination. Status has a private constructor, so its
 * eight constants are its only instances and can be compared with ==. The same type reports buffer
 * outcomes and the handshake's next step.
 */
package com.ibm.jsse2;

/**
 * The result of a wrap or unwrap: its status and the bytes consumed and produced.
 */
public class ProtoSSLEngineResult {

    /**
     * The status of a wrap or unwrap, and of the handshake.
     */
    public static final class Status {

        public static final Status OK = new Status("OK");
        public static final Status BUFFER_UNDERFLOW = new Status("BUFFER_UNDERFLOW");
        public static final Status BUFFER_OVERFLOW = new Status("BUFFER_OVERFLOW");
        public static final Status CLOSED = new Status("CLOSED");
        /**
         * The HS_ statuses tell the caller what to do next: wrap, unwrap, or run the task from
         * getDelegatedTask. HS_FINISHED reports that the handshake has just completed.
         */
        public static final Status HS_NEED_WRAP = new Status("HS_NEED_WRAP");
        public static final Status HS_NEED_UNWRAP = new Status("HS_NEED_UNWRAP");
        public static final Status HS_NEED_TASK = new Status("HS_NEED_TASK");
        public static final Status HS_FINISHED = new Status("HS_FINISHED");

        private final String name;

        private Status(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    private final Status status;
    private final int consumed;
    private final int produced;

    public ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    public final Status getStatus() {
        return status;
    }

    public final int inBytesConsumed() {
        return consumed;
    }

    public final int outBytesProduced() {
        return produced;
    }

    public String toString() {
        // For example: Status = OK bytesConsumed = 100 bytesProduced = 0.
        return "Status = " + status + " bytesConsumed = " + consumed
            + " bytesProduced = " + produced;
    }
}
