/*
 * Gives each camera test a CameraServer on a fresh temporary card folder, points PathUtil.HOST at
 * it and marks the camera as registered; after the test it clears that flag and stops the server.
 * Setup also grants storage, location and camera permissions. It wires bindService to a
 * MyUploadService and an UpdateService created here, and installs a MediaStore provider that
 * accepts inserts. Subclasses drive the app and call await, which runs the main looper in 20 ms
 * steps until a condition holds or the time limit fails the test.
 */
package com.elmeto.ipdvhero.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;

import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.service.MyUploadService;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.Callable;

import stub.device.CameraServer;

/**
 * Starts the camera stand-in on 127.0.0.2 with an empty memory card, as a camera the app has
 * already registered with; MyUploadService and UpdateService answer the screens' bindService.
 */
public abstract class CameraTestBase {
    /**
     * JUnit creates and deletes this folder around each test, so every test starts with an empty
     * card and no files carry over.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * Created in startCamera. Subclasses read its settings and files through it, and some stop it
     * earlier in the test.
     */
    protected CameraServer mCamera;

    @Before
    public void startCamera() throws Exception {
        mCamera = CameraServer.start("127.0.0.2", mTemp.newFolder("sd"), "127.0.0.1");
        // Must follow start, since the address is read from the running server.
        PathUtil.HOST = mCamera.address();
        // Tests begin as if registration had already happened; a subclass that wants to watch
        // registration clears this again.
        ServiceUtil.sDvRegistered = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        // Each binder comes from one service created here, so every matching bind in a test gets
        // the binder of that one instance.
        answerBind(MyUploadService.class, Robolectric.buildService(MyUploadService.class).create().get());
        answerBind(UpdateService.class, Robolectric.buildService(UpdateService.class).create().get());
        // the phone's gallery takes the files that the app adds to it (Robolectric's refuses _data)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            // Lives as long as this provider, which is registered anew for every test, so row ids
            // restart at 1.
            private long mRows;

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Each insert gets the next id: the first returns the uri with /1 appended, the
                // second with /2.
                return ContentUris.withAppendedId(uri, ++mRows);
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Queries return no cursor, and delete and update report zero rows; only inserts
                // are answered.
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    @After
    public void stopCamera() {
        // Reset here so the static flag set in startCamera does not carry into later tests.
        ServiceUtil.sDvRegistered = false;
        mCamera.stop();
    }

    /**
     * Has bindService hand out service's binder for service class, as the phone would.
     */
    private static void answerBind(Class<? extends Service> cls, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        // The Intent is built the same way, from the application and the class, as an explicit
        // bind for that class would be.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
    }

    /**
     * Runs the main looper until condition holds (at most 10 s).
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10000);
    }

    protected static void await(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is wall-clock time, so time spent in the condition, the looper and the
        // sleep all counts.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // Checked only after the condition fails, so a condition that is already true returns
            // at once; with 10000 ms, the first false check after 10 s fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the main-thread work posted by background threads, which is how their
            // results reach the views that the conditions read.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
