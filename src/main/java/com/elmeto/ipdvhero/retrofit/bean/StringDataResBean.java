/*
 * Models a response whose data payload is a single string.
 */
package com.elmeto.ipdvhero.retrofit.bean;

public class StringDataResBean extends ResBean {
    public String data;
}
