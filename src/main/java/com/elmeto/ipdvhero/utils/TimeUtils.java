/*
 * Turns epoch milliseconds, or the current time, into text; each call builds its own
 * SimpleDateFormat with a fixed pattern.
 */
package com.elmeto.ipdvhero.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

  /**
   * @param str
   * @Description: 时间戳转化为时间
   */
  public static String stampToDate(String str) {
    SimpleDateFormat res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Long.valueOf throws NumberFormatException for non-numeric text; the output uses the device's
    // default time zone.
    long lt = Long.valueOf(str);
    Date date = new Date(lt);
    return res.format(date);
  }

  public static String getTime() {
    // A 14-digit local timestamp with no separators.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    return format.format(new Date());
  }

  public static String time(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(time);
  }

  public static String time(String time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    // Fixed to GMT+0 with dashes between time fields, so e.g. "3600000" always gives the hour
    // field 01 whatever the device zone.
    format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    long time1 = 0;
    try {
      time1 = Long.valueOf(time);
    } catch (NumberFormatException e) {
      return "error name";
    }
    return format.format(new Date((long) time1));
  }
}
