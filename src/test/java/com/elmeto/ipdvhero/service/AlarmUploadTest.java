/*
 * Checks that a camera alarm clip and a one-key clip reach the cloud. Before each test a fresh
 * local cloud server is started, the user signs in, DeviceService is created, the STS bean is
 * fetched and MyUploadService is created, in that order. The camera event is then triggered, and
 * on every pass of await the service starts that DeviceService queued are handed to the upload
 * service by hand, until the cloud lists at least one video for the user. After each test the
 * service is destroyed and the server stopped.
 */
package com.elmeto.ipdvhero.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.device.CameraTestBase;
import com.elmeto.ipdvhero.retrofit.bean.GetVidsResBean;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

import stub.cloud.CloudServer;

/**
 * The camera's alarm and one-key clips: fetched from the camera stand-in by the upload service and
 * listed by the cloud stand-in under the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AlarmUploadTest extends CameraTestBase {
    /**
     * A new server for each test, so every test starts with no videos listed.
     */
    private CloudServer mCloud;
    private MyUploadService mUpload;
    private ServiceController<DeviceService> mService;

    @Before
    public void signIn() throws Exception {
        mCloud = CloudServer.startLocal();
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, mCloud.getBaseUrl());
        // The login reply is posted to the main looper, so await has to run it before the user id
        // appears.
        UserLoad.getInstance().loginByWx(new Handler(Looper.getMainLooper()), "wx-open-id", "access", "union");
        await(() -> !PreferencesUtil.getUserId().isEmpty());
        mService = Robolectric.buildService(DeviceService.class).create();
        UserLoad.getInstance().requireSTS();
        // Uploads need the STS bean, so the upload service is created only after it is set.
        await(() -> DeviceService.getmSTSBean() != null);
        // The instance itself is kept because Robolectric only records service starts; the test
        // calls onStartCommand on it directly.
        mUpload = Robolectric.buildService(MyUploadService.class).create().get();
    }

    @After
    public void stopCloud() {
        // The service is destroyed before the server stops, so it ends while the server can still
        // answer.
        mService.destroy();
        mCloud.stop();
        System.clearProperty(RetrofitManager.CLOUD_URL_PROPERTY);
    }

    /**
     * Hands the upload service the intents that DeviceService started, as the phone would.
     */
    private void runStartedUploads() {
        Intent intent;
        // Drains the queue of started services; starts aimed at other services are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MyUploadService.class.getName().equals(intent.getComponent().getClassName())) {
                // flags 0 and startId 1 are passed for every start.
                mUpload.onStartCommand(intent, 0, 1);
            }
        }
    }

    private List<GetVidsResBean.VideoInfo> cloudVideos() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", PreferencesUtil.getUserId());
        // Lists the signed-in user's videos through the token client, blocking until the reply
        // arrives.
        return HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getVideoes(body).toBlocking().first().data;
    }

    @Test
    public void alarmClipIsUploadedAndListed() throws Exception {
        mCamera.startAlarm(true);
        // Each pass forwards any newly started uploads and then asks the cloud; the wait ends once
        // one video is listed.
        await(() -> {
            runStartedUploads();
            return cloudVideos().size() > 0;
        });
    }

    @Test
    public void oneKeyClipIsUploadedAndListed() throws Exception {
        // the preview's cloud service switch, which one-key uploads need
        PreferencesUtil.setCloudService(true);
        mCamera.oneKey();
        await(() -> {
            runStartedUploads();
            return cloudVideos().size() > 0;
        });
        // The one-key marker may show up in either the title or the name of the listed video.
        assertTrue(cloudVideos().get(0).title.contains("OneKey") || cloudVideos().get(0).name.contains("OneKey"));
    }
}
