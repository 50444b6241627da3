package com.elmeto.ipdvhero.retrofit.bean;

/**
 * Envelope of every cloud reply: code 0 means success, any other value is a ServerCode ordinal
 * and message the server's text for it. Each reply bean adds its own data field.
 */
public class ResBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
