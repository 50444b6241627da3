/*
 * Models a response whose data holds an int likes count and a boolean ilike.
 */
package com.elmeto.ipdvhero.retrofit.bean;

public class LikeResBean extends ResBean {
    public LikeData data;

    public class LikeData {
        public int likes;
        public boolean ilike;
    }
}
