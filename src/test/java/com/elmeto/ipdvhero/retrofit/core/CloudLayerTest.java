/*
 * Tests the Retrofit layer against one local cloud server that is started for the whole class and
 * shared by both tests, so data from one test stays for the other. One test posts a login for a
 * mobile number the server does not know and checks the ApiException it becomes. The other signs
 * in with loginByWx, creates DeviceService, compares requests made with and without a token,
 * fetches the STS bean, uploads a JPEG through UploadManager and lists it. The helpers error and
 * await turn an Observable failure and an async wait into assertions.
 */
package com.elmeto.ipdvhero.retrofit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.bean.VideoListResBean;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UploadListener;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;
import stub.cloud.CloudServer;

/**
 * The cloud layer against the cloud stand-in: server codes become ApiExceptions, the token
 * header carries the signed-in user, and a photo uploaded through UserLoad is listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CloudLayerTest {

    private static CloudServer sCloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = CloudServer.startLocal();
        // The cloud layer is pointed at the server through this system property, which must be set
        // before the first request.
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, sCloud.getBaseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        sCloud.stop();
        // Clearing the property stops later test classes from reaching the stopped server.
        System.clearProperty(RetrofitManager.CLOUD_URL_PROPERTY);
    }

    @Test
    public void serverCodeBecomesApiExceptionWithItsMessage() {
        HashMap<String, Object> body = new HashMap<>();
        // reg-type 0 with a mobile number, country code and password; on a fresh server this
        // number is unregistered.
        body.put("reg-type", 0);
        body.put("mobile", 13900000000L);
        body.put("country-code", 86);
        body.put("password", "secret");
        // Login is sent on the no-token client because the user has no token yet.
        ApiException e = error(HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).login(body));
        // The code is compared with the ServerCode ordinal, so the enum's order has to match the
        // server's numbering.
        assertEquals(ServerCode.MOBILE_UNREGISTERED.ordinal(), e.getCode());
        // The display message is the string resource named after the same enum constant.
        assertEquals(MainApplication.getContext().getString(R.string.MOBILE_UNREGISTERED), e.getDisplayMessage());
    }

    @Test
    public void signedInUserUploadsPhotoThatIsListed() throws Exception {
        final UserLoad userLoad = UserLoad.getInstance();
        // The login reply is handled through a Handler on the main looper, which await idles on
        // each pass.
        userLoad.loginByWx(new Handler(Looper.getMainLooper()), "wx-open-id", "access", "union");
        await(() -> !PreferencesUtil.getUserId().isEmpty());
        // Creates DeviceService, whose static getters give the token and the STS bean read further
        // down.
        Robolectric.buildService(DeviceService.class).create();
        final String uid = PreferencesUtil.getUserId();

        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", uid);
        // The same request without a token fails as UNAUTHENTICATED, which shows the token header
        // is what identifies the user.
        assertEquals(ServerCode.UNAUTHENTICATED.ordinal(),
                error(HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getUserInfo(body)).getCode());
        // toBlocking().first() waits on the calling thread for the first emitted reply.
        LoginResBean me = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getUserInfo(body).toBlocking().first();
        assertEquals(uid, me.getData().id);

        // Upload credentials are fetched asynchronously, so the next line waits until the STS bean
        // is set.
        userLoad.requireSTS();
        await(() -> DeviceService.getmSTSBean() != null);
        File photo = new File(MainApplication.getContext().getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 JPEG; its width of 40 is checked against the listing at the end.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A one-element array lets the anonymous listener hand its result back; onFailed writes
        // "failed" so the wait still ends and the URL check then fails.
        final String[] uploaded = new String[1];
        UploadManager.getInstance().addPhoto(photo.getPath(), new UploadListener() {
            public void onStart() { }
            public void onProgress(double progress) { }
            public void onPause() { }
            public void onSuccess(String url) {
                uploaded[0] = url;
            }
            public void onFinished() { }
            public void onFailed() {
                uploaded[0] = "failed";
            }
            public void onRetry() { }
            public void onRetryResume() { }
        }, false, PictureType.TRACK, "Shenzhen", false);
        await(() -> uploaded[0] != null);

        // ownerid is added to the same body, which still holds uid.
        body.put("ownerid", uid);
        VideoListResBean photos = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getPhotos(body).toBlocking().first();
        // Exactly one photo, since the other test on this shared server uploads none.
        assertEquals(1, photos.data.size());
        assertEquals(uploaded[0], photos.data.get(0).url);
        assertEquals(PictureType.TRACK.ordinal(), photos.data.get(0).type);
        assertEquals(40, photos.data.get(0).width);
    }

    /**
     * Expects the request to fail with a RuntimeException whose cause is an ApiException, and
     * returns that cause.
     */
    private static ApiException error(Observable<?> request) {
        try {
            request.toBlocking().first();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ApiException);
            return (ApiException) e.getCause();
        }
        // A request that succeeds fails the test.
        throw new AssertionError("request succeeded");
    }

    /** Runs the main looper until condition holds, at most 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 passes of 50 ms, about 10 s; each pass idles the main looper so work posted
        // to it can run, and the assertion after the loop fails the test on timeout.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
