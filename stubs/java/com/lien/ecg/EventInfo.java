package com.lien.ecg;

/**
 * Stand-in for the vendor's ECG library: one detected event, offsets in ms from the first sample.
 */
public class EventInfo {
    public int eventType;
    public long initOffset;
    public long termOffset;

    EventInfo(int eventType, long initOffset, long termOffset) {
        this.eventType = eventType;
        this.initOffset = initOffset;
        this.termOffset = termOffset;
    }
}
