/*
 * Models a response whose data holds double photo and video values and a long total.
 */
package com.elmeto.ipdvhero.retrofit.bean;

public class CloudStateResBean extends ResBean {
    public StateInfo data;

    public class StateInfo {
        public double photo;
        public double video;
        public long total;
    }
}
