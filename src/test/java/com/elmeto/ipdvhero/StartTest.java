package com.elmeto.ipdvhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elmeto.ipdvhero.social.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.elmeto.ipdvhero.account.LoginActivity;
import com.elmeto.ipdvhero.message.TestCloud;
import com.elmeto.ipdvhero.permission.LoginPermissionActivity;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.setting.SettingsActivity;
import com.elmeto.ipdvhero.social.CloudUsers;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.mikepenz.iconics.IconicsDrawable;

import stub.device.CameraServer;


/**
 * The README's start run: with the cloud and camera stand-ins up, App and the launcher
 * come from the manifest; a user registered on the cloud stand-in signs in through the login
 * screen and reaches the main screen. Both screens are saved as PNG files under target/screenshots.
 * The walkthrough's Allow opens the permission library's declared screen, and Settings opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private static final String EMAIL = "start@example.com";
    private static final String PASSWORD = "secret12";
    private static CameraServer sCamera;

    @BeforeClass
    public static void startStandIns() throws Exception {
        sCamera = CameraServer.start("127.0.0.3", new File("target/camera-sd"), "127.0.0.1");
        CloudUsers.start();
        TestCloud.call(null, "/common/verify/getcode", "type", 0, "email", EMAIL);
        TestCloud.call(null, "/accounts/signup", "email", EMAIL, "password", PASSWORD,
                "code", TestCloud.records("codes", "id", EMAIL).get(0).get("code"));
    }

    @AfterClass
    public static void stopStandIns() {
        CloudUsers.stop();
        sCamera.stop();
    }

    @Test
    public void launcherSignsInToMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        CloudUsers.bindServices();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        screenshot(login, "first-screen.png");
        // the eye icon draws with its font, packed from the typeface library's assets
        IconicsDrawable eye = (IconicsDrawable) ((ImageView) login.findViewById(R.id.show_password)).getDrawable();
        assertNotNull(eye.getIcon().getTypeface().getTypeface(login));

        ((EditText) login.findViewById(R.id.mobile_text)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password_text)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        final Intent[] next = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
                if (MainActivity.class.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        assertTrue(login.isFinishing());
        assertTrue(!PreferencesUtil.getUserId().isEmpty());

        // the phone runs the service that the sign-in started
        Robolectric.buildService(DeviceService.class).create();
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // the drawer shows the signed-in user
        await(() -> EMAIL.equals(((TextView) main.findViewById(R.id.tv_username)).getText().toString()));
        screenshot(main, "main-screen.png");

        // the walkthrough's Allow opens AndPermission's screen, which a phone finds in the manifest
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity walkthrough = Robolectric.buildActivity(LoginPermissionActivity.class,
                started(main, LoginPermissionActivity.class.getName())).setup().get();
        walkthrough.findViewById(R.id.permission_request).performClick();
        assertNotNull(started(walkthrough, "com.yanzhenjie.permission.PermissionActivity"));

        // Settings, from the drawer, with the version that the cloud's newest release left
        await(() -> !PreferencesUtil.getAppServerVersion().isEmpty());
        main.findViewById(R.id.set_part).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                started(main, SettingsActivity.class.getName())).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) settings.findViewById(R.id.tv_appverion)).getText().toString());
    }

    /** The last intent among those started since the last look that opens screen, or null. */
    private static Intent started(Activity activity, String screen) {
        Intent found = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (screen.equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }


    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
