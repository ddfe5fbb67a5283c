/*
 * Callback interface that receives events in batches; each Event has final fields pairing a
 * sequence number and start and end offsets with an untyped payload object.
 */
package com.cyritro.transport;

public interface EventSink {

    void onEvents(Event[] events);

    class Event {
        public final long sequenceNumber;
        public final long startOffset;
        public final long endOffset;
        public final Object payload;

        public Event(long sequenceNumber, long startOffset, long endOffset, Object payload) {
            this.sequenceNumber = sequenceNumber;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.payload = payload;
        }
    }

}
