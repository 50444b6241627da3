package com.elmeto.ipdvhero.communication;

/**
 * A camera or connection code (see Config) posted on the EventBus.
 */
public class MessageEvent {
    private Integer mFlag;

    public MessageEvent(Integer flag) {
        mFlag = flag;
    }

    public Integer getFlag() {
        return mFlag;
    }
}
