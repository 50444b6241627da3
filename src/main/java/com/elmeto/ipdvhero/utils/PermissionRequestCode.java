/*
 * Request codes for runtime permission groups, one per group from 10001 to 10009. The SETTING_
 * codes mirror them with the same last digit from 10011 to 10019, so the two sets never share a
 * value and a result can be told apart by its code alone.
 */
package com.elmeto.ipdvhero.utils;

public class PermissionRequestCode {
    public static final int CALENDAR = 10001;
    public static final int CAMERA = 10002;
    public static final int CONTACTS = 10003;
    public static final int LOCATION = 10004;
    public static final int MICROPHONE = 10005;
    public static final int PHONE = 10006;
    public static final int SENSORS = 10007;
    public static final int STORAGE = 10008;
    public static final int SMS = 10009;


    /**
     * Codes for returning from settings screens; each is the matching permission code plus 10.
     */
    public static final int SETTING_CALENDAR = 10011;
    public static final int SETTING_CAMERA = 10012;
    public static final int SETTING_CONTACTS = 10013;
    public static final int SETTING_LOCATION = 10014;
    public static final int SETTING_MICROPHONE = 10015;
    public static final int SETTING_PHONE = 10016;
    public static final int SETTING_SENSORS = 10017;
    public static final int SETTING_STORAGE = 10018;
    public static final int SETTING_SMS = 10019;

}
