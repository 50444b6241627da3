/*
 * Wraps the Android WifiManager in a process-wide singleton that switches Wi-Fi and the hotspot,
 * reads connection details and lists nearby or attached devices. Hotspot control uses reflection:
 * setApEnabled and getApState look up WifiManager methods by name at runtime and turn any lookup
 * or invocation failure into false or 0. The singleton holds the first caller's context only
 * weakly. That context is used to register and unregister the WifiStateReceiver, which only logs
 * Wi-Fi and hotspot state broadcasts. Static helpers format the station IP and read the kernel ARP
 * table for the addresses of attached clients.
 */
package com.elmeto.ipdvhero.communication.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiUtil {
    public final static String TAG = "WifiUtil";
    /**
     * Held weakly, so it does not keep the context alive; registerReceivers and
     * unregisterReceivers dereference it and need it still reachable.
     */
    private WeakReference<Context> mContextWeakReference;
    private WifiManager mWifiManager;
    //AP状态发生变化
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    //下面是AP的状态返回值
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;
    //变化后的状态
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    private WifiStateReceiver mWifiStateReceiver;
    private static WifiUtil instance;


    /**
     * Lazy, unsynchronized singleton: only the context from the first call is kept, and later
     * context arguments are ignored.
     */
    public static WifiUtil getInstance(Context context) {
        if (null == instance) {
            instance = new WifiUtil(context);
        }
        return instance;
    }

    private WifiUtil(Context context) {
        mContextWeakReference = new WeakReference<>(context);
        // The service comes from the application context, so the manager stays usable even if the
        // weakly held context is collected.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 注册广播接收器
     */
    public void registerReceivers() {
        // Each call creates a new receiver and overwrites the field, so unregisterReceivers
        // removes only the most recent one.
        mWifiStateReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        mContextWeakReference.get().registerReceiver(mWifiStateReceiver, intentFilter);
    }

    public void unregisterReceivers() {
        // Must follow registerReceivers on the same, still reachable context, or the platform call
        // throws.
        mContextWeakReference.get().unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * @param enabled 是否开启AP
     */
    public boolean setApEnabled(boolean enabled, WifiConfiguration wifiConfig) {

        /**关闭Ap*/
        if (!enabled) {
            // Disabling ignores the invoked method's return value, so true only means that no
            // exception occurred; a null Method throws inside the try and yields false.
            try {
                Method errorcodeMethod = setWifiApEnabledMethod();
                errorcodeMethod.invoke(mWifiManager, wifiConfig, enabled);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        // When getWifiState reports 3, station Wi-Fi is switched off before the hotspot is
        // started.
        if (getWifiState() == 3) {
            setWifiEnable(false);
        }
        try {
            if (wifiConfig == null) {
                wifiConfig = new WifiConfiguration();
            }
            if (LogUtils.DEBUG) {
                Log.e(TAG, "setApEnabled: 设置AP成功");
            }
            Method method = setWifiApEnabledMethod();
            // Unlike the disable path, this returns the reflected method's own boolean result.
            boolean result = (boolean) method.invoke(mWifiManager, wifiConfig, enabled);
            return result;
        } catch (Exception e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "调用setWifiApEnabled失败：" + e.toString());
            }
            return false;
        }
    }

    public boolean setApEnabled(boolean enabled, String name, String pwd, boolean needOpenAuth) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        if (LogUtils.DEBUG){
            Log.e(TAG, "setApEnabled: AP的SSID =  "+name );
        }
        if (name != null && !name.isEmpty()) {
            wifiConfig.SSID = name;
        }
        if (pwd != null && !pwd.isEmpty()) {
            // pwd must carry the key inside double quotes, so "12345678" with its quotes yields
            // 12345678; a pwd without a quote pair makes substring throw, and nothing here catches
            // it.
            wifiConfig.preSharedKey = pwd.substring(pwd.indexOf("\"") + 1, pwd
                    .lastIndexOf("\""));

            wifiConfig.allowedProtocols.set(0);
            wifiConfig.allowedPairwiseCiphers.set(2);
            wifiConfig.allowedGroupCiphers.set(3);
            // Falls back to index 4 when KeyMgmt.strings has no WPA2_PSK entry; otherwise it uses
            // that entry's position.
            int keyNum = 4;
            for (int i = 0; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
                if (WifiConfiguration.KeyMgmt.strings[i].equals("WPA2_PSK")) {
                    keyNum = i;
                    break;
                }
            }
            wifiConfig.allowedKeyManagement.set(keyNum);
        } else {
            // Without a password, only key-management index 0 is set.
            wifiConfig.allowedKeyManagement.set(0);
        }

        wifiConfig.allowedAuthAlgorithms.set(0);
        // needOpenAuth is stored as hiddenSSID, so the three-argument overload, which passes true,
        // always asks for a hidden SSID.
        wifiConfig.hiddenSSID = needOpenAuth;
        return setApEnabled(enabled, wifiConfig);
    }

    public boolean setApEnabled(boolean enabled, String name, String pwd) {
        return setApEnabled(enabled, name, pwd, true);
    }

    /**
     * 获得AP当前的状态
     *
     * @return AP的状态
     */
    public int getApState() {
        try {
            Method method = getWifiApStateMethod();
            int ret = (Integer) method.invoke(mWifiManager);
            return ret;
        } catch (Exception e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "调用setWifiApEnabled失败：" + e.toString());
            }
            // 0 lies outside the WIFI_AP_STATE_ constants 10 to 14, so callers can tell a failed
            // lookup or call from a real state.
            return 0;
        }
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    public String getWifiName() {
        // getSSID normally returns the name wrapped in double quotes, and isDvConnected relies on
        // that.
        return mWifiManager.getConnectionInfo().getSSID();
    }

    public int getIpAddress() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    public boolean setWifiEnable(boolean enable) {
        return mWifiManager.setWifiEnabled(enable);
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    /**
     * 获取setWifiApEnabled方法
     */
    private Method setWifiApEnabledMethod() {
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
            return method;
        } catch (Exception e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "找不到方法： setWifiApEnabled");
            }
        }
        // Returns null when the method is absent; callers then invoke on null inside their try
        // blocks and report failure.
        return null;
    }

    /**
     * 获取getWifiApState方法
     */
    private Method getWifiApStateMethod() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            return method;
        } catch (Exception e) {
            if (LogUtils.DEBUG) {
                Log.e(TAG, "找不到方法：getWifiApStateMethod");
            }
        }
        return null;
    }

    public static String getStringIp() {

        int ipAddress = WifiUtil.getInstance(MainApplication.getContext()).getIpAddress();

        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    public boolean isDvConnected() {
        String wifiName = instance.getWifiName().trim();
        // The pattern requires the leading quote, so only SSIDs beginning with star-navi_ or
        // fanwei, in any letter case, match; find with ^ makes this a prefix test.
        Pattern pattern = Pattern.compile("^\"(star-navi_|fanwei)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(wifiName);

        return matcher.find();
    }

    public String getWifiMac() {
        try {
            // Any exception while reading the connection info yields null.
            return mWifiManager.getConnectionInfo().getBSSID();
        } catch (Exception e) {
            return null;
        }
    }
    public ArrayList<String> getScanWifiMacList(){
        ArrayList<String> list = new ArrayList<>();
        // Uses the results of the last completed scan and does not start a new one.
        List<ScanResult> scanResults = mWifiManager.getScanResults();

        for (ScanResult s:scanResults) {
            list.add(s.BSSID);

        }

        return list;
    }

    public  boolean isMacConnected(String mac){
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        if (bssid==null){
            return false;
        }else {
            // Exact, case-sensitive comparison, so mac must use the same letter case as the
            // reported BSSID.
            return bssid.equals(mac);
        }
    }
    public static ArrayList<String> getApClientList() {
        ArrayList<String> al = new ArrayList<>();
        BufferedReader br = null;

        try {
            String line;
            int mac_flag = 0;

            // Each ARP table line lists the IP address first and the hardware address in the
            // fourth space-separated field; the header line fails the MAC pattern and is skipped.
            br = new BufferedReader(new FileReader ("/proc/net/arp"));

            while((line = br.readLine())!= null)
            {
                String[] splitted = line.split(" +");
                if (splitted != null)
                {
                    // Basic sanity check
                    String Mac = splitted[3];
                    System.out.println("Mac : Outside If "+ Mac);

                    if (Mac.matches("..:..:..:..:..:..")){
                        mac_flag = mac_flag + 1;
                        System.out.println("Mac : " + Mac+ " IP Address : " + splitted[0]);
                        System.out.println("Mac_Count " + " " + mac_flag + " " + "MAC_ADDRESS " + " " + Mac);
                        // Stores the IP address, not the MAC, of each entry whose hardware address
                        // is well formed.
                        al.add(splitted[0]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any read error returns the partial list; finally still closes the reader.
            return al;
        }
        finally
        {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                }
            }
        }
        return al;

    }

    /**
     * 接收WIFI和AP变化的广播
     */
    public class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches read the same EXTRA_WIFI_AP_STATE key and log 0 when it is absent; no
            // state is stored or passed on.
            switch (action) {
                //wifi打开与关闭
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "wifi状态改变：" + intent.getIntExtra(EXTRA_WIFI_AP_STATE, 0));
                    }
                    break;
                //wifi热点状态变化
                case WIFI_AP_STATE_CHANGED_ACTION:
                    if (LogUtils.DEBUG) {
                        Log.e(TAG, "ap状态改变：" + intent.getIntExtra(EXTRA_WIFI_AP_STATE, 0));
                    }
                    break;
            }
        }
    }

}
