/*
 * Handles the HTTP request in which the DV reports its IP address. The ip parameter becomes
 * PathUtil.HOST and is saved as the DV address, and the phone's own address is saved beside it.
 * The phone address comes from the first non-loopback IPv4 address on an interface whose name
 * contains wlan, or is otherwise derived from the DV address. The two events are posted only after
 * both preferences are written, and then the IP is echoed back.
 */
package com.elmeto.ipdvhero.communication.webhandler;

import android.text.TextUtils;
import android.util.Log;

import com.elmeto.ipdvhero.communication.CommandServer;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import fi.iki.elonen.NanoHTTPD;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DvIpHandler extends CommandServer.WebHandler {
    private final static String TAG = "DvIpHandler";

    @Override
    public NanoHTTPD.Response response(NanoHTTPD.IHTTPSession session) {

        Map<String, String> parms = session.getParms();
        // With no ip parameter, null is passed on to PathUtil and PreferencesUtil and echoed in
        // the reply.
        String response = "Your ip is: " + parms.get("ip");
        String dvIp = parms.get("ip");
        PathUtil.HOST = parms.get("ip");
        //保存DV的ip
        PreferencesUtil.setDvIp(dvIp);
        //保存手机的ip(ap)
        String wifiApIpAddress = getWifiApIpAddress();
        if (TextUtils.isEmpty(wifiApIpAddress) && dvIp != null && dvIp.lastIndexOf(".") >= 0) {
            wifiApIpAddress = dvIp.substring(0, dvIp.lastIndexOf(".")) + ".1";
        }
        PreferencesUtil.setPhoneIp(wifiApIpAddress);
        if (LogUtils.DEBUG) {
            Log.e(TAG, "response: ip =   " + wifiApIpAddress);
        }
        //发送通知它的ip已经获取,可以进行后面的请求了
        EventBus.getDefault().post(new MessageEvent(70));
        EventBus.getDefault().post(new EventBusEvent("DV_IP_RECEIVED"));
        return NanoHTTPD.newFixedLengthResponse(response);
    }

    //获取手机当前ip
    private String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // A 4-byte address is IPv4, so IPv6 addresses on the same interface are
                        // skipped.
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
                            Log.d(TAG, inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }
}
