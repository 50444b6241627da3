/*
 * Sets up the app's third-party SDKs when the process starts. The static block registers
 * share-platform keys with PlatformConfig as soon as the class loads, before onCreate runs.
 * onCreate then sets up UMConfigure and UMShareAPI first and the EMClient chat client second. The
 * chat client is started only in the process whose name equals the package name, found by matching
 * this process id against the running-process list.
 */
package com.elmeto.ipdvhero;

import android.app.ActivityManager;
import android.util.Log;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.util.Iterator;
import java.util.List;

public class App extends MainApplication {
    static {
        // Runs once per process at class load, so the keys are in place before UMShareAPI is first
        // obtained in onCreate.
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://api.weibo.com/oauth2/default.html");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUApp();
        initEMClient();
    }

    /**
     * 初始化友盟
     */
    private void initUApp() {
        UMConfigure.init(this,null,null, UMConfigure.DEVICE_TYPE_PHONE,null);
        UMConfigure.setLogEnabled(true);
        com.umeng.socialize.Config.DEBUG = true;
        UMShareAPI.get(this);
    }

    /**
     * 初始化环信
     */
    private void initEMClient() {

        EMOptions options = new EMOptions();

        // 默认添加好友时，是不需要验证的，改成需要验证
        options.setAcceptInvitationAlways(false);
        options.setAutoTransferMessageAttachments(true);
        options.setAutoDownloadThumbnail(true);

        String currentProcessName = getAppName(android.os.Process.myPid());

        // onCreate runs in every process the app starts, so only the process named after the
        // package goes on to init EMClient; a process whose name can't be found is skipped too.
        if (currentProcessName == null || !currentProcessName.equalsIgnoreCase(getPackageName())) {
            Log.e("APP:", "enter the service process!");
            return;
        }

        // 初始化, 进程名必须是包名
        EMClient.getInstance().init(this, options);
        EMClient.getInstance().setDebugMode(true);
    }

    /**
     * Walks the running processes and returns the name of the one whose pid matches, or null if
     * none does.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return processName;
    }

}
