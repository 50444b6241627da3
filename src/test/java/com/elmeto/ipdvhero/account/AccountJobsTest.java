/*
 * Drives the sign-in, registration, password reset, country picker, profile, avatar and video
 * publishing screens under Robolectric against a local cloud server that is started once for the
 * class and whose base URL is handed over as a system property. Before each test the app is signed
 * out and UpdateService is bound. Helpers create accounts directly through HttpPackaging, read
 * issued verification codes from the server's "codes" records, and poll with await until
 * background work shows up in preferences, the user store, a toast or a started intent. Tests that
 * need a session call signIn, which also waits until DeviceService holds the new token, so later
 * token-bearing requests carry it.
 */
package com.elmeto.ipdvhero.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elmeto.ipdvhero.social.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import com.elmeto.ipdvhero.EditPictureActivity;
import com.elmeto.ipdvhero.retrofit.bean.GetVidsResBean;
import com.elmeto.ipdvhero.service.MyUploadService;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import stub.cloud.CloudServer;
import stub.cloud.CloudRecords;

/**
 * The account jobs from the screens a user reaches them from, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Shared by every test and by issuedCode, which queries its records; it is set in startCloud
     * before any test runs.
     */
    private static CloudServer sCloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = CloudServer.startLocal();
        // The server must be started first so its base URL is known; the URL is published under
        // RetrofitManager's key before any test builds a request.
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, sCloud.getBaseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        sCloud.stop();
        // System properties are JVM-wide, so clearing the key after stopping keeps this class's
        // URL from reaching a later class run in the same JVM.
        System.clearProperty(RetrofitManager.CLOUD_URL_PROPERTY);
    }

    /**
     * Signed out as sign-out leaves the app, and UpdateService bound as a phone binds it
     * (Robolectric hands bindService the binder given here).
     */
    @Before
    public void signedOut() {
        // Clears the stored login and closes the user store, so no user id from an earlier test is
        // present; signInWithEmailAndPassword relies on this when it expects an empty id after a
        // wrong password.
        PreferencesUtil.loginOut();
        UserLoad.getInstance().close();
        UpdateService update = Robolectric.buildService(UpdateService.class).create().get();
        // The binder comes from onBind of a service built here, so a bindService call for the
        // UpdateService component receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UpdateService.class), update.onBind(new Intent()));
    }

    /** A stored user id goes straight on to the main screen. */
    @Test
    public void storedUserSkipsLogin() {
        PreferencesUtil.setUserId("u1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a user id stored, setup alone makes LoginActivity start MainActivity and finish,
        // with no click.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * E-mail sign-in stores the user and opens the main screen; a wrong password shows the
     * cloud's error.
     */
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        signUp("ann@example.com", "secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mobile_text, "ann@example.com");
        // The wrong password goes first; the same screen is then reused with the right one.
        type(login, R.id.password_text, "wrong12");
        login.findViewById(R.id.login_button).performClick();
        await(() -> getString(R.string.account_error).equals(lastToast()));
        // A refused sign-in must leave no user id behind.
        assertEquals("", PreferencesUtil.getUserId());

        type(login, R.id.password_text, "secret1");
        login.findViewById(R.id.login_button).performClick();
        // awaitStarted polls until the screen has started an activity and returns that intent.
        Intent main = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String uid = PreferencesUtil.getUserId();
        assertEquals("ann@example.com", UserLoad.getInstance().getmUserDao().queryUser(uid).getEmail());
    }

    /**
     * The picker opens on the phone's country, any region with a dialling code (Brazil was
     * once missing and crashed the launcher), and sets the dialling code of the one picked.
     */
    @Test
    public void countryPickerSetsDiallingCode() {
        // The picker's starting country comes from the default locale, set here to English in
        // Brazil.
        java.util.Locale.setDefault(new java.util.Locale("en", "BR"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Brazil", text(login, R.id.tv_usercountry_register));
        assertEquals("+55", text(login, R.id.tv_country_code));
        // pickCountry turns the wheel to the entry with this exact displayed name and confirms.
        pickCountry(login, "United Kingdom");
        assertEquals("United Kingdom", text(login, R.id.tv_usercountry_register));
        assertEquals("+44", text(login, R.id.tv_country_code));
    }

    /** With no SIM and a language without a region, the sign-in and password screens open. */
    @Test
    public void screensOpenWithoutCountry() {
        // Locale.ENGLISH has no region, so the screens have no country to start from and show the
        // code the assertions expect.
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertEquals("+93", text(login, R.id.tv_country_code));
        Activity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        assertTrue(forget.findViewById(R.id.bt_commit).isShown());
        assertEquals("+93", text(forget, R.id.tv_country_code));
    }

    /** A social button signs in through the platform stand-in and the cloud. */
    @Test
    public void socialSignIn() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_qq).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        // The stored user, looked up by the stored id, is expected to carry registration type 2
        // after this button.
        assertEquals(2, UserLoad.getInstance().getmUserDao().queryUser(PreferencesUtil.getUserId()).getRegType());
    }

    /** Register by e-mail with the code sent to it, then sign in with the new account. */
    @Test
    public void registerThenSignIn() throws Exception {
        Bundle bundle = new Bundle();
        // RegisterActivity reads a Bundle from the "bundle" extra; isEmailRegister true selects
        // e-mail registration.
        bundle.putBoolean("isEmailRegister", true);
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("bundle", bundle)).setup().get();
        type(register, R.id.et_register_account, "bob@example.com");
        register.findViewById(R.id.bt_register_code).performClick();
        // The code request is asynchronous, so the test polls until the server records a code for
        // the address.
        await(() -> issuedCode("bob@example.com") != null);
        type(register, R.id.et_register_code, issuedCode("bob@example.com"));
        type(register, R.id.et_register_password, "bobpass");
        register.findViewById(R.id.bt_register).performClick();
        // The screen finishing is the only success signal checked here.
        await(register::isFinishing);

        // Signs in through UserLoad rather than the screen, passing 0 as the number with the
        // e-mail as signIn does; success shows up as a stored user id.
        UserLoad.getInstance().loginByAccount(new android.os.Handler(Looper.getMainLooper()), 0, "bob@example.com", "bobpass");
        await(() -> !PreferencesUtil.getUserId().isEmpty());
    }

    /** A wrong code is refused; the right one leads to the new password, which then signs in. */
    @Test
    public void forgotPasswordResetsIt() throws Exception {
        HashMap<String, Object> phone = new HashMap<>();
        // The phone account uses the "mobile" and "country-code" keys, so signUp looks its code up
        // under "+86 13800138000".
        phone.put("mobile", 13800138000L);
        phone.put("country-code", 86);
        signUp(phone, "oldpass");
        Activity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        pickCountry(forget, "China");
        type(forget, R.id.et_username_phone, "13800138000");
        forget.findViewById(R.id.bt_identifying_forgetcode).performClick();
        await(() -> issuedCode("+86 13800138000") != null);
        String code = issuedCode("+86 13800138000");
        // Picks a code that always differs from the issued one: "1111" if the issued code is
        // "0000", otherwise "0000".
        type(forget, R.id.et_identifying_forgetcode, code.equals("0000") ? "1111" : "0000");
        forget.findViewById(R.id.bt_commit).performClick();
        await(() -> getString(R.string.captcha_wrong).equals(lastToast()));
        // A refused code also empties the code field.
        assertEquals("", text(forget, R.id.et_identifying_forgetcode));

        type(forget, R.id.et_identifying_forgetcode, code);
        forget.findViewById(R.id.bt_commit).performClick();
        Intent next = awaitStarted(forget);
        // The intent started after the right code opens ResetPwdActivity, so the reset screen gets
        // whatever extras the forget screen put in it.
        Activity reset = Robolectric.buildActivity(ResetPwdActivity.class, next).setup().get();
        type(reset, R.id.et_new_password, "newpass");
        type(reset, R.id.et_new_password_again, "newpass");
        reset.findViewById(R.id.bt_reset).performClick();
        await(reset::isFinishing);

        // The country code is stored first for the phone sign-in that follows, which passes the
        // number with a null e-mail.
        PreferencesUtil.setUserCountryCode(86);
        UserLoad.getInstance().loginByAccount(new android.os.Handler(Looper.getMainLooper()), 13800138000L, null, "newpass");
        await(() -> !PreferencesUtil.getUserId().isEmpty());
    }

    /** A profile edit is saved to the cloud and read back from it. */
    @Test
    public void editProfile() throws Exception {
        signIn("cat@example.com");
        Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Editing waits until the loaded profile has filled the e-mail field.
        await(() -> "cat@example.com".equals(text(info, R.id.et_email_info)));
        // The first click on the title's right area comes before typing and the second comes
        // after, followed by waiting for update_success.
        info.findViewById(R.id.title_right_area).performClick();
        type(info, R.id.et_name_info, "Cat");
        type(info, R.id.et_age_info, "30");
        info.findViewById(R.id.female_part).performClick();
        info.findViewById(R.id.title_right_area).performClick();
        await(() -> getString(R.string.update_success).equals(lastToast()));

        // Read back from the cloud with the session token, not from the screen, so the assertions
        // check what was saved; the female option is expected to give sex 1.
        LoginResBean.UserInfo me = userInfo();
        assertEquals("Cat", me.name);
        assertEquals(30, me.age);
        assertEquals(1, me.sex);
    }

    /** A profile changed on another phone is copied into the stored user when the screen opens. */
    @Test
    public void profileScreenStoresCloudProfile() throws Exception {
        signIn("fay@example.com");
        HashMap<String, Object> edit = new HashMap<>();
        edit.put("name", "Fay");
        // Changes the name on the cloud directly; toBlocking().first() waits for the reply before
        // the screen opens.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).updateUserInfo(edit).toBlocking().first();
        Robolectric.buildActivity(InfoActivity.class).setup();
        await(() -> "Fay".equals(UserLoad.getInstance().getmUserDao().queryUser(PreferencesUtil.getUserId()).getUsername()));
        // Copying the cloud profile keeps the stored e-mail.
        assertEquals("fay@example.com", UserLoad.getInstance().getmUserDao().queryUser(PreferencesUtil.getUserId()).getEmail());
    }

    /** A camera photo goes through the editor (crop, filter) and becomes the cloud avatar; pictures decode as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeAvatar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and the camera permission are set before the take-photo entry is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        signIn("dan@example.com");
        // the storage credentials that DeviceService fetches for a new session (the process of
        // an earlier test's session still holds its own)
        DeviceService.STSBean before = DeviceService.getmSTSBean();
        UserLoad.getInstance().requireSTS();
        // The await compares by reference with the bean captured before, so any newly set
        // credentials object ends the wait.
        await(() -> DeviceService.getmSTSBean() != before);
        Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.civ_info).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // find walks the sheet's view tree for the TextView whose text is the menu_take_photo
        // string.
        find(sheet.getWindow().getDecorView(), TextView.class, info.getString(R.string.menu_take_photo)).performClick();
        Intent capture = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // the camera app writes the photo where the FileProvider address points ("external" root)
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                output.getPath().substring("/external/".length())))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK for the capture intent makes InfoActivity continue as when the
        // camera app returns.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The intent InfoActivity starts after the photo arrives opens the picture editor.
        Intent editIntent = shadowOf(info).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(EditPictureActivity.class, editIntent).setup().get();
        await(() -> ((ImageView) edit.findViewById(R.id.pictureShow)).getDrawable() != null);
        edit.findViewById(R.id.ib_jianqie).performClick();
        // Runs the tasks posted to the main looper after entering crop mode, before the crop is
        // confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.crop_ok).performClick();
        edit.findViewById(R.id.bt_guolv).performClick();
        edit.findViewById(R.id.filterLOMO).performClick();
        edit.findViewById(R.id.filter_ok).performClick();
        edit.findViewById(R.id.bt_edit_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Handing the editor's result intent back for editIntent lets InfoActivity go on to upload
        // the edited picture.
        shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        await(() -> getString(R.string.headphoto_upload_finish).equals(lastToast()));
        // The upload counts only when the cloud profile has an icon URL.
        assertNotNull(userInfo().icon_url);
    }

    /** Confirming the filter panel with no filter picked keeps the picture shown. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filterConfirmedWithoutAFilterKeepsThePicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle photoHead = new Bundle();
        // EditPictureActivity reads the path from the "photoPath" key of the "photoHead" bundle
        // extra.
        photoHead.putString("photoPath", photo.getPath());
        Activity edit = Robolectric.buildActivity(EditPictureActivity.class,
                new Intent().putExtra("photoHead", photoHead)).setup().get();
        ImageView picture = (ImageView) edit.findViewById(R.id.pictureShow);
        // Waits until the file is decoded into a BitmapDrawable with a bitmap.
        await(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        edit.findViewById(R.id.bt_guolv).performClick();
        // Confirms the filter panel without any filter chosen.
        edit.findViewById(R.id.filter_ok).performClick();
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    /** A recorded video is published with its title, description and private switch. */
    @Test
    public void publishVideo() throws Exception {
        signIn("eve@example.com");
        PreferencesUtil.setCloudService(true);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (OutputStream out = new FileOutputStream(video)) {
            // 4096 zero bytes stand as the clip; its content is never decoded here.
            out.write(new byte[4096]);
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", "clip");
        bundle.putString("name", video.getName());
        bundle.putString("url", video.getPath());
        // UploadActivity reads title, name, url and flag from the Bundle in the "bundle" extra.
        bundle.putBoolean("flag", true);
        Activity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("bundle", bundle)).setup().get();
        type(upload, R.id.et_upload_title, "Morning ride");
        type(upload, R.id.et_upload_content, "along the river");
        upload.findViewById(R.id.swtich_secret).performClick();
        TextView publish = (TextView) upload.findViewById(R.id.tv_title_right);
        // Checks that the publish text is visible and its clickable area was laid out with a width
        // above zero.
        assertTrue(publish.isShown() && upload.findViewById(R.id.title_right_area).getWidth() > 0);
        assertEquals(getString(R.string.publish), publish.getText().toString());
        upload.findViewById(R.id.title_right_area).performClick();
        assertTrue(upload.isFinishing());

        Intent service = shadowOf(upload).getNextStartedService();
        // Builds the service from the intent the screen started and delivers one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(MyUploadService.class, service).create().startCommand(0, 1);
        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", PreferencesUtil.getUserId());
        GetVidsResBean.VideoInfo[] mine = new GetVidsResBean.VideoInfo[1];
        await(() -> {
            List<GetVidsResBean.VideoInfo> list = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN)
                    .getVideoes(body).toBlocking().first().data;
            // The assignment inside the condition stores the first video, and the expression is
            // true only once the list has a non-null first entry.
            return list != null && !list.isEmpty() && (mine[0] = list.get(0)) != null;
        });
        assertEquals("Morning ride", mine[0].title);
        assertEquals("along the river", mine[0].description);
        assertTrue(mine[0].isPrivate);
    }

    // --------------------------------------------------------------------------------------------

    private static String getString(int id) {
        // Resolves strings through MainApplication's context, the same strings the app's toasts
        // use.
        return MainApplication.getContext().getString(id);
    }

    /** Makes a cloud account with a code sent to the e-mail or phone. */
    private static void signUp(HashMap<String, Object> account, String password) {
        HashMap<String, Object> getCode = new HashMap<>(account);
        getCode.put("type", 0);
        // Requests a code with type 0 for the same account fields and blocks until the server
        // answers.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getVerificationCode(getCode).toBlocking().first();
        // Builds the key the server files codes under: the e-mail, or "+" country code, a space
        // and the number, e.g. 86 and 13800138000 give "+86 13800138000".
        String target = account.containsKey("email") ? (String) account.get("email")
                : "+" + account.get("country-code") + " " + account.get("mobile");
        HashMap<String, Object> signUp = new HashMap<>(account);
        // If no code was recorded, issuedCode returns null and that is sent as the code.
        signUp.put("code", issuedCode(target));
        signUp.put("password", password);
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).register(signUp).toBlocking().first();
    }

    private static void signUp(String email, String password) {
        // Wraps the e-mail in the account map the general signUp expects.
        HashMap<String, Object> account = new HashMap<>();
        account.put("email", email);
        signUp(account, password);
    }

    private static void signIn(String email) throws Exception {
        // Every signIn account uses the password "secret1".
        signUp(email, "secret1");
        // the service that keeps the session's token and storage credentials, which the sign-in
        // screen starts
        Robolectric.buildService(DeviceService.class).create();
        UserLoad.getInstance().loginByAccount(new android.os.Handler(Looper.getMainLooper()), 0, email, "secret1");
        await(() -> !PreferencesUtil.getUserId().isEmpty());
        String token = UserLoad.getInstance().getmUserDao().queryUser(PreferencesUtil.getUserId()).getToken();
        // Waits until DeviceService reports the stored user's token, so later TYPE_TOKEN requests
        // carry it.
        await(() -> token.equals(DeviceService.getToken()));
    }

    /** The verification code the stand-in last sent to a phone ("+cc mobile") or e-mail. */
    private static String issuedCode(String target) {
        List<Map<String, Object>> codes = CloudRecords.find(sCloud, "codes", "id", target);
        // Returns null when nothing was recorded, which lets callers poll with await.
        return codes.isEmpty() ? null : (String) codes.get(0).get("code");
    }

    private static LoginResBean.UserInfo userInfo() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", PreferencesUtil.getUserId());
        // TYPE_TOKEN sends the session token, so the caller must be signed in; the call blocks for
        // the reply.
        return HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getUserInfo(body).toBlocking().first().getData();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Read as a String so it compares directly with expected texts.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the country picker, turns its wheel to the name and confirms. */
    private static void pickCountry(Activity activity, String name) {
        activity.findViewById(R.id.country_tv).performClick();
        // Advances the main looper by 300 ms so tasks posted with a delay up to then run before
        // the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = find(picker.getWindow().getDecorView(), NumberPicker.class, null);
        // The name's index in the displayed values is used as the wheel value, which only matches
        // when the wheel's values start at zero.
        wheel.setValue(java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(name));
        // The confirm button is found by the platform's OK string, not by an id.
        find(picker.getWindow().getDecorView(), Button.class, activity.getString(android.R.string.ok)).performClick();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches any view of the type; a given text is compared through a TextView
        // cast, so it works only for TextView types such as Button.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            // Depth-first, in child order: the first match found is returned.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither this view nor any descendant matches.
        return null;
    }

    /** The text of the last toast, which ToastUtil shows in its own view. */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // ToastUtil shows its own view, so the text is read from item_toast_tv_toast inside it;
        // null if no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.item_toast_tv_toast)).getText().toString();
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array keeps the intent across polls; once it is set, the short-circuit
        // stops further calls to getNextStartedActivity, which would consume later intents.
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
