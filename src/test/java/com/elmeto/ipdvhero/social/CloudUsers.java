package com.elmeto.ipdvhero.social;

import static com.elmeto.ipdvhero.social.Screens.await;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.message.TestCloud;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UploadListener;
import com.elmeto.ipdvhero.utils.okhttputils.UploadManager;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Test helper for the social and Me screens: the cloud stand-in on loopback, users signed in
 * through the app's WeChat sign-in, their posts made through the app's uploads.
 */
public final class CloudUsers {
    private CloudUsers() {
    }

    public static void start() throws Exception {
        TestCloud.start();
    }

    public static void stop() {
        TestCloud.stop();
    }

    /** The stand-in's records of table whose field has value. */
    public static List<Map<String, Object>> records(String table, String field, Object value) {
        return TestCloud.records(table, field, value);
    }

    /** Signs in (a new openId signs up) and makes the app work as that user; returns the user id. */
    public static String signIn(String openId) throws Exception {
        final String before = PreferencesUtil.getUserId();
        UserLoad.getInstance().loginByWx(new Handler(Looper.getMainLooper()), openId, "access", "union-" + openId);
        await(() -> !PreferencesUtil.getUserId().isEmpty() && !PreferencesUtil.getUserId().equals(before));
        Robolectric.buildService(DeviceService.class).create();
        return PreferencesUtil.getUserId();
    }

    /** The signed-in user uploads a small video (one 64 x 36 frame); returns its id. */
    public static String postVideo(String title, int cateId) throws Exception {
        File file = new File(MainApplication.getContext().getCacheDir(), title.hashCode() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        final String[] result = new String[1];
        UserLoad.getInstance().uploadVideo(file.getName(), title, file.getPath(), "", null, cateId, listener(result));
        await(() -> result[0] != null);
        assertNotEquals("failed", result[0]);
        return result[0];
    }

    /** The signed-in user uploads a small picture of the type; returns its url. */
    public static String postPicture(PictureType type) throws Exception {
        final Object before = DeviceService.getmSTSBean();
        UserLoad.getInstance().requireSTS();
        await(() -> DeviceService.getmSTSBean() != null && DeviceService.getmSTSBean() != before);
        File file = new File(MainApplication.getContext().getCacheDir(), System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        final String[] result = new String[1];
        UploadManager.getInstance().addPhoto(file.getPath(), listener(result), false, type, "Shenzhen", false);
        await(() -> result[0] != null);
        assertNotEquals("failed", result[0]);
        return result[0];
    }

    /** The signed-in user asks other for friendship and other accepts; the other stays signed in. */
    public static void befriend(String otherOpenId, String otherId) throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("fuid", otherId);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).addFriend(request).toBlocking().first();
        signIn(otherOpenId);
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("mid", records("messages", "to", otherId).get(0).get("id"));
        answer.put("action", 1);
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).responseMessage(answer).toBlocking().first();
    }

    /**
     * The signed-in user's main screen, as the app opens it after sign-in (on the Social tab); the
     * services it binds answer with their binders, as Android would.
     */
    public static MainActivity mainScreen() throws Exception {
        bindServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The services that the screens bind answer with their binders, as Android would. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        UpdateService update = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class),
                new ComponentName(app, UpdateService.class), update.onBind(null));
        MyUploadService upload = Robolectric.buildService(MyUploadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MyUploadService.class),
                new ComponentName(app, MyUploadService.class), upload.onBind(null));
    }

    private static UploadListener listener(final String[] result) {
        return new UploadListener() {
            public void onStart() { }
            public void onProgress(double progress) { }
            public void onPause() { }
            public void onSuccess(String id) {
                result[0] = id;
            }
            public void onFinished() { }
            public void onFailed() {
                result[0] = "failed";
            }
            public void onRetry() { }
            public void onRetryResume() { }
        };
    }
}
