package com.elmeto.ipdvhero.communication;

/**
 * The camera turned its picture: s is the new size as "<width>x<height>".
 */
public class VideoRotatedEvent {
    private String s;

    public VideoRotatedEvent(String s) {
        this.s = s;
    }

    public String getS() {
        return s;
    }
}
