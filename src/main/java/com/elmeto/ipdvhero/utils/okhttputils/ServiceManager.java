/*
 * Wraps each device command as a static method that takes a prepared URL and a DataCallBack, runs
 * a connectivity gate, and then hands the request to the HttpDao singleton. The gate in
 * isNetWorkUnavailable asks ServiceUtil for the network state. Only when that reports no
 * connection does it consult shouldRequest and isAp, which read the shared
 * ServiceUtil.sDvRegistered flag and the Wi-Fi AP state. A request blocked by the gate never
 * reaches HttpDao; the callback gets requestFailure(1) unless the URL was null.
 */
package com.elmeto.ipdvhero.utils.okhttputils;

import android.content.Context;
import android.util.Log;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.communication.util.WifiUtil;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.util.List;

/**
 * 所有下命令的方法都包装在这里面,并对网络连接情况做出了筛选
 */
public class ServiceManager {

	/**
	 * 升级固件
	 */
	public static void upgradeSys(Context context, String url, DataCallBack callBack) {
		// Most wrappers below repeat this shape: return early when the gate says no, otherwise
		// issue a GET whose result arrives on callBack.
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	/**
	 * 更改密码
	 */
	public static void changeDevicePassword(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getWarnState(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void formatDevice(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void startCrash(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void showTime(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getRecordState(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	/**
	 * 开启警笛
	 */
	public static void warnStart(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}


	/**
	 * 预览截取比例
	 */
	public static void previewScale(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getMode(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	/**
	 * 获取sd卡容量
	 */
	public static void storeageInfo(Context context, String url, DataCallBack callBack) {
		// Goes straight to doGet without calling isNetWorkUnavailable, so this command never
		// receives the requestFailure(1) that the other wrappers can produce.
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getVideoStyle(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void stopRecord(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void startRecord(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void setRecordMode(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void setMode(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void setLogo(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void setUserName(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getWidthHeight(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void capture(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void setCaptureMode(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void silence(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void distortion(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getDistortionStatus(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void reset(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void closeAll(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void openAll(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getVersion(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getBatteryEnergy(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void closeDv(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void closeWiFi(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void getDeviceFile(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void deleteDeviceFile(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	public static void deleteDeviceFiles(Context context, List<String> urls, DataCallBack callBack) {
		// urls must hold at least one entry, because get(0) is read before anything else, and that
		// first URL alone decides the gate for the whole batch; the list is then sent as a single
		// POST.
		if(isNetWorkUnavailable(callBack, urls.get(0))){
			return;
		}
		HttpDao.getInstance().doPost(context, urls, callBack);
	}

	public static void getCloudFile(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack, url)){
		}
	}

	/**
	 * 一键传输
	 */
	public static void oneKeyTransmission(Context context, String url, DataCallBack callBack) {
		if(isNetWorkUnavailable(callBack,url)){
			return;
		}
		HttpDao.getInstance().doGet(context, url, callBack);
	}

	/**
	 * Returns true to block the request. When the network state is true it returns false at once.
	 * When the network state is false: a non-null URL that passes shouldRequest is let through
	 * (false); a non-null URL that fails it triggers requestFailure(1) and returns true; a null
	 * URL is only logged in debug builds and returns true without touching the callback. Example:
	 * offline, AP state 13, device not registered, URL without "client.cgi" gives failure code 1
	 * and no HTTP call.
	 */
	private static boolean isNetWorkUnavailable(DataCallBack callBack, String url) {
		if(!ServiceUtil.getNetworkState()){
			if (url != null) {
				if(shouldRequest(url)){
					return false;
				} else {
					callBack.requestFailure(1);
				}
			} else {
				if (LogUtils.DEBUG) {
					Log.e("====" , "isNetWorkUnavailable: ");
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Any one of the three conditions is enough to allow the request. So with the AP on and the
	 * device unregistered, a URL containing "client.cgi" still goes through.
	 */
	public static boolean shouldRequest(String url) {
		//无网环境且设备AP已使能且设备未注册,那么请求行车记录仪的命令不再往下走
		return !isAp() || ServiceUtil.sDvRegistered || url.contains("client.cgi");
	}

	/**
	 * Compares the raw state from WifiUtil against 13, so any other state value is treated as AP
	 * off.
	 */
	public static boolean isAp() {
		//13: 设备AP已开启
		return WifiUtil.getInstance(MainApplication.getContext()).getApState() == 13;
	}

}
