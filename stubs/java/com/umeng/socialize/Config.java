// Stand-in for Umeng share's Config (share service, not used here): the debug switch.
package com.umeng.socialize;

/**
 * Settings of the share stand-in.
 */
public class Config {

    public static boolean DEBUG = false;
}
