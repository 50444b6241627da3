package com.elmeto.ipdvhero.device;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elmeto.ipdvhero.Config;
import com.elmeto.ipdvhero.communication.MessageEvent;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a firmware package to the port that the camera's sysupgrade.cgi opened (its length, 4 bytes
 * big-endian, then its bytes; the camera answers Success); the camera then installs it and restarts.
 */
public class WriteFirmware {
    private static final String TAG = "WriteFirmware";

    /**
     * Writes file to host:port; handler, when given, gets the percent sent as arg1 of message 0.
     * Success posts DEVICE_UPGRADLE_SUCCESS and UPDATE_HERO_SUCCRSS, failure DV_UPGRADE_FAILED.
     */
    public static void write(Handler handler, Context context, File file, String host, int port) {
        try (Socket socket = new Socket(); InputStream in = new FileInputStream(file)) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt((int) file.length());
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                if (handler != null) {
                    handler.obtainMessage(0, (int) (sent * 100 / file.length()), 0).sendToTarget();
                }
            }
            out.flush();
            if (!String.valueOf(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()).contains("Success")) {
                throw new IOException("refused");
            }
        } catch (IOException e) {
            if (LogUtils.DEBUG) Log.e(TAG, "write: " + e);
            EventBus.getDefault().post(new EventBusEvent(EventBusEvent.DV_UPGRADE_FAILED));
            return;
        }
        EventBus.getDefault().post(new EventBusEvent(EventBusEvent.UPDATE_HERO_SUCCRSS));
        EventBus.getDefault().post(new MessageEvent(Config.DEVICE_UPGRADLE_SUCCESS));
    }
}
