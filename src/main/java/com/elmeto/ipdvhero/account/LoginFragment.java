/*
 * Runs the sign-in screen: phone or email with a password, plus QQ, Sina, WeChat, Twitter and
 * Facebook sign-in. Each of these hands its credentials to UserLoad together with the fragment's
 * handler, and handleMessage acts on the reply: code 1 opens MainActivity and code 2 closes the
 * progress dialog. initData chooses the path: a stored user id jumps straight to MainActivity;
 * otherwise it binds UpdateService, registers three receivers and asks the server for the app
 * version. The version reply fills shared fields that applySDCard and the storage permission
 * callback later pass to VersionUtil.startUpdate, while UpdateService reports progress and errors
 * back through the ForceUpdateListener methods, which drive a progress dialog and a retry dialog.
 * initView builds a country picker whose choice sets countCode, which is used to check and store
 * phone logins.
 */
package com.elmeto.ipdvhero.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obsalor.NetConnectReceiver;
import com.obsalor.NotifyClickReceiver;
import com.mikepenz.iconics.view.IconicsImageView;
import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.appupdate.MyUpdateReciver;
import com.elmeto.ipdvhero.appupdate.UpdateAppBean;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.appupdate.VersionUtil;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.AppVersionResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.EditTextWithDel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.SocializeUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import dmax.dialog.SpotsDialog;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

/**
 * Implements NetStatus so that a regained connection can retry a failed version check. Implements
 * ForceUpdateListener so that UpdateService can mirror download progress and errors in dialogs.
 * Implements OnClickListener so that one onClick handles every button on the screen.
 */
public class LoginFragment extends BaseFragment implements NetConnectReceiver.NetStatus, UpdateService.ForceUpdateListener, View.OnClickListener {
    private static final String TAG = "LoginFragment";
    private FragmentActivity mActivity;
    private Context mContext;
    private EditTextWithDel et_mobile;
    private EditText et_password;
    /**
     * Set just before a Facebook login starts and cleared after each onActivityResult. While it is
     * true, a result goes only to the Facebook callback manager and not to UMShareAPI.
     */
    private boolean isFaceBookLogin = false;
    private ImageButton bt_login_qq, bt_login_sina, bt_login_weixin, bt_login_twitter, bt_login_facebook;
    private SpotsDialog mSpotsDialog;
    private UserLoad userLoad;
    private TextView tv_usercountry_register;
    private TextView tv_country_code;
    private CallbackManager callbackManager;

    /**
     * Single-column country picker built in initPickView. It stays null until initView has run,
     * which showChooseCountryView checks.
     */
    private OptionsPickerView<String> mPickView;
    /**
     * Dialling code currently selected, held as a number. It starts from the default country in
     * initView, changes when the user picks a country, and prefixes the phone number checked at
     * login.
     */
    private int countCode;
    private String[] defaultCountryData;
    /**
     * Country table loaded lazily from CityData by whichever of getDefaultCountry or initView runs
     * first; later reads reuse the same object.
     */
    private CountryBean countryBean;
    /**
     * Names taken from countryBean and sorted by Chinese collation. Picker row indices refer to
     * positions in this sorted list, not to positions in countryBean.data.
     */
    private List<String> countryNames;
    private LinearLayout fragment_login;
    private LinearLayout countryPart;
    private Button bt_register_email;
    private Button loginButton;
    private Button registerButton;
    private Button forgetPasswordButton;
    private IconicsImageView showPasswordView;
    /**
     * False means the password field is masked; the eye icon in onClick toggles it.
     */
    private boolean isShowPassword;

    private MyUpdateReciver myUpdateReciver;
    /**
     * Set when the version request fails, so that onNetComing repeats the request once a
     * connection returns. It is cleared by a reply with data or when the retry starts.
     */
    private boolean isAppNetError = false;
    private NetConnectReceiver mNetConnectReceiver;
    private NotifyClickReceiver mNotifyClickReceiver;
    /**
     * This flag and the string fields down to checkSum are filled by the version reply in
     * getCloudAppVersion. They are read by applySDCard and permissionListener, so an update
     * started after permission is granted uses the same values the reply gave.
     */
    private boolean forceUpdate;
    private String bucket;
    private String key;
    private String detail;
    private String serverVersion;
    private String localVersion;
    /**
     * Message code sent by onUpdateErrorException and handled in handleMessage. It differs from
     * the codes 1 and 2, which handleMessage also handles.
     */
    private final int UPDATE_ERROR = 20;
    private String checkSum;
    /**
     * Retry-or-exit dialog for a failed forced download. It is rebuilt on each error and dismissed
     * by onFailedUpdate.
     */
    private AlertDialog alertDialog;
    /**
     * Progress dialog for a forced update. It is created on first use and reused afterwards; its
     * presence also gates the error dialog in handleMessage.
     */
    private ProgressDialog mForceUpdateDialog;
    /**
     * On connection it takes the running UpdateService from the binder and registers this fragment
     * as its force-update listener, so the service's progress and error callbacks below can be
     * delivered here.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mUpdateService = ((UpdateService.MyBinder) iBinder).getService();
            mUpdateService.registerForceUpdateListener(LoginFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service goes away, so onDestroy sees no binding and skips
            // unbinding.
            mUpdateService = null;
        }
    };
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * onDestroy treats a non-null value as proof that a binding exists.
     */
    private UpdateService mUpdateService;

    /**
     * Reads versionName of this app's own package through mContext, so mContext must already be
     * set, which initData does. If the package lookup fails it returns null, and that null is
     * passed on to VersionUtil unchanged.
     */
    private String getLocalVersion() {
        String localVersion = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Receives the outcome of the storage request made in applySDCard. Only request code STORAGE
     * is handled; any other code falls through without action.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            switch (requestCode) {
                case PermissionRequestCode.STORAGE:
                    // Permission granted: the update starts with the values the version reply
                    // stored earlier.
                    VersionUtil.startUpdate(mContext, serverVersion, localVersion, bucket, key, detail, forceUpdate, VersionUtil.APP_TYPE, checkSum);
                    break;
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            switch (requestCode) {
                case PermissionRequestCode.STORAGE:
                    // Permission refused: shows AndPermission's settings dialog. Its positive
                    // button leads to the system settings, and cancelling ends in the handler
                    // below.
                    AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.STORAGE)
                            .setTitle(R.string.apply_sdcard_fail)
                            .setMessage(R.string.apply_sdcard_fail_message)
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For a forced update the activity is closed 3000 ms after the
                                    // toast appears. Otherwise only a toast reports the refusal
                                    // and the screen stays usable.
                                    if (forceUpdate) {
                                        ToastUtil.show(R.string.loginfragment_update_permission_denied);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.finish();
                                            }
                                        }, 3000);
                                    } else {
                                        ToastUtil.show(R.string.loginfragment_update_permission_denied_failed);
                                    }
                                }
                            })
                            .setPositiveButton(R.string.to_setting)
                            .show();
                    break;
            }
        }
    };

    /**
     * Handles third-party results from UMShareAPI for QQ, Sina, WeChat and Twitter. Each branch
     * stores the platform tokens in PreferencesUtil and then calls the matching UserLoad method
     * with handler, whose reply message decides what handleMessage does.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (platform == SHARE_MEDIA.WEIXIN) {
                final String open_id = data.get("openid");
                final String access_token = data.get("access_token");
                // A missing expires_in becomes "0", which makes the stored expiry equal to the
                // current time instead of passing null to parseLong.
                final String validity = data.get("expires_in") != null ? data.get("expires_in") : "0";
                long validity_mils = Long.parseLong(validity);
                final String refresh_token = data.get("refresh_token");
                final String union_id = data.get("unionid");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                // expires_in counts seconds, hence the factor 1000. For example, 7200 gives a
                // stored expiry two hours from now, formatted with the Chinese date pattern above.
                Date date = new Date(System.currentTimeMillis() + validity_mils * 1000);
                PreferencesUtil.setAccessTokenInvalidTime(sdf.format(date));
                PreferencesUtil.setRefreshToken(refresh_token);
                PreferencesUtil.setAccessToken(access_token);
                userLoad.loginByWx(handler, open_id, access_token, union_id);
            } else if (platform == SHARE_MEDIA.TWITTER) {
                // Twitter shows only a toast here; its button is hidden in initView.
                ToastUtil.show("TWIITER");
            } else if (platform == SHARE_MEDIA.QQ) {
                final String open_id = data.get("openid");
                final String qq_access_token = data.get("access_token");
                final String union_id = data.get("unionid");
                PreferencesUtil.setAccessTokenQQ(qq_access_token);
                userLoad.loginByQQ(handler, open_id, qq_access_token, union_id);
            } else if (platform == SHARE_MEDIA.SINA) {
                final String open_id = data.get("uid");
                final String access_token = data.get("accessToken");
                final String validity = data.get("expiration") != null ? data.get("expiration") : "0";
                long validity_mils = Long.parseLong(validity);
                final String refresh_token = data.get("refreshToken");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                // Same expiry computation as WeChat, but five days earlier: 5 * 24 * 3600 * 1000 =
                // 432,000,000 ms, which still fits in an int, is subtracted from now plus
                // expiration seconds times 1000.
                Date date = new Date(System.currentTimeMillis() + validity_mils * 1000 - 5 * 24 * 3600 * 1000);
                PreferencesUtil.setAccessTokenInvalidTimeSina(sdf.format(date));
                PreferencesUtil.setRefreshTokenSina(refresh_token);
                PreferencesUtil.setAccessTokenSina(access_token);
                userLoad.loginBySina(handler, open_id, access_token);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // On error or cancel only the progress dialog is closed; nothing is stored and no
            // login call is made.
            SocializeUtils.safeCloseDialog(mSpotsDialog);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            SocializeUtils.safeCloseDialog(mSpotsDialog);
        }
    };

    /**
     * UMShareAPI instance obtained in initView. It starts QQ, Sina, WeChat and Twitter OAuth and
     * receives activity results in onActivityResult.
     */
    private UMShareAPI mUMShareAPI;

    @Override
    public void onResume() {
        // Closes a progress dialog left showing, for example when the user returns from a
        // third-party login app without a result.
        super.onResume();
        if (mSpotsDialog != null) {
            if (mSpotsDialog.isShowing()) {
                SocializeUtils.safeCloseDialog(mSpotsDialog);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Ignores messages once the fragment is detached, because every case touches mActivity or
        // dialogs. Code 2 only closes the progress dialog; code 1 closes it, opens MainActivity
        // and finishes this activity.
        if (!isAdded()) {
            return;
        }
        switch (msg.what) {
            case 2:
                if (mSpotsDialog != null) {
                    SocializeUtils.safeCloseDialog(mSpotsDialog);
                }
                break;

            case 1:
                SocializeUtils.safeCloseDialog(mSpotsDialog);
                OpenActivityUtil.openActivity(mActivity, MainActivity.class);
                mActivity.finish();
                break;

            // The error dialog is shown only when the force-update progress dialog exists, that
            // is, after a forced download has started. A previous error dialog is dismissed first
            // so only one is visible.
            case UPDATE_ERROR:
                if (mForceUpdateDialog != null) {
                    if (mForceUpdateDialog.isShowing()) {
                        mForceUpdateDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.version_update)
                            .setMessage(R.string.network_exception)
                            .setPositiveButton(R.string.re_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A retry is sent out as the broadcast action RE_DOWNLOAD_PK;
                                    // the download is restarted by whichever receiver handles that
                                    // action.
                                    Intent intent = new Intent();
                                    intent.setAction("RE_DOWNLOAD_PK");
                                    mActivity.sendBroadcast(intent);
                                }
                            }).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling a failed forced update ends the whole process,
                                    // after MobclickAgent has been told that the process is being
                                    // killed.
                                    MobclickAgent.onKillProcess(mActivity.getApplicationContext());
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).create();
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is captured when the fragment attaches, which is the earliest lifecycle step,
        // and later code reads it from this field.
        mActivity = getActivity();
    }

    @Override
    protected void initView() {
        DeviceService.setServiceEnable(getActivity(), true);
        showPasswordView = (IconicsImageView) findViewById(R.id.show_password);
        fragment_login = (LinearLayout) findViewById(R.id.fragment_login);
        et_mobile = (EditTextWithDel) findViewById(R.id.mobile_text);
        et_password = (EditText) findViewById(R.id.password_text);
        bt_login_qq = (ImageButton) findViewById(R.id.login_qq);
        bt_login_sina = (ImageButton) findViewById(R.id.login_sina);
        bt_login_weixin = (ImageButton) findViewById(R.id.login_weixin);
        bt_login_facebook = (ImageButton) findViewById(R.id.login_facebook);
        bt_login_twitter = (ImageButton) findViewById(R.id.login_twitter);
        tv_usercountry_register = (TextView) findViewById(R.id.tv_usercountry_register);
        tv_country_code = (TextView) findViewById(R.id.tv_country_code);
        bt_register_email = (Button) findViewById(R.id.bt_register_email);
        loginButton = (Button) findViewById(R.id.login_button);
        registerButton = (Button) findViewById(R.id.bt_login_register);
        forgetPasswordButton = (Button) findViewById(R.id.bt_forget_password);
        countryPart = (LinearLayout) findViewById(R.id.country_tv);

        // Index 0 is the displayed name. Index 1 is the code string, shown with a leading "+" and
        // parsed into countCode below.
        defaultCountryData = getDefaultCountry();
        tv_usercountry_register.setText(defaultCountryData[0]);
        tv_country_code.setText("+" + defaultCountryData[1]);

        if (countryBean == null) {
            countryBean = CityData.getCountryList();
        }
        countryNames = new ArrayList<>();
        for (CountryBean.CountryData countryData : countryBean.data) {
            countryNames.add(countryData.getCountryName());
        }
        countCode = Integer.parseInt(defaultCountryData[1]);

        // A caller can pass a bundle named "bundle" holding a long "mobile". Any non-zero value is
        // written into the account field as digits, so 0 means nothing to prefill.
        Bundle limitBundle = mActivity.getIntent().getBundleExtra("bundle");
        if (limitBundle != null) {
            long phone_or_email = limitBundle.getLong("mobile", 0);
            if (phone_or_email != 0) {
                et_mobile.setText(phone_or_email + "");
            }
        }

        // The progress dialog is shared by all login paths; handleMessage, the error callbacks and
        // onResume close it.
        mSpotsDialog = new SpotsDialog(mActivity, getString(R.string.logining));
        mUMShareAPI = UMShareAPI.get(mActivity);
        userLoad = UserLoad.getInstance();
        // Twitter sign-in is hidden, although setListener still attaches its listeners.
        bt_login_twitter.setVisibility(View.GONE);

        Collections.sort(countryNames, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                // A Collator for the CHINA locale orders names by that locale's rules; a new
                // instance is obtained for each comparison.
                Collator instance = Collator.getInstance(Locale.CHINA);
                return instance.compare(s, t1);
            }
        });
        initPickView();
    }

    private void initPickView() {
        // Stays -1 when the default name is not in the list. For a match, indexOf gives the first
        // position holding that name.
        int currentNation = -1;
        Iterator<String> iterator = countryNames.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (next.equals(defaultCountryData[0])) {
                currentNation = countryNames.indexOf(next);
            }
        }
        mPickView = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Guards against the text views being unset when the picker reports a choice.
                if (tv_usercountry_register == null || tv_country_code == null) {
                    return;
                }
                // options1 indexes the sorted countryNames. The code is then found by name in
                // countryBean.data, where the first match wins, and countCode keeps its old value
                // if nothing matches. For an entry whose code is "44", the label becomes "+44".
                String currentCountryName = countryNames.get(options1);
                tv_usercountry_register.setText(currentCountryName);
                for (CountryBean.CountryData countryData : countryBean.data) {
                    if (countryData.getCountryName().equals(currentCountryName)) {
                        countCode = Integer.parseInt(countryData.getCountryCode());
                        break;
                    }
                }
                tv_country_code.setText("+" + countCode);
            }
        })
                .setTitleText(getString(R.string.nation_choose))
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(currentNation)
                .setBgColor(Color.WHITE)
                .setTitleBgColor(Color.WHITE)
                .setTitleColor(ContextCompat.getColor(mActivity, R.color.gray))
                .setCancelColor(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .setSubmitColor(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .setTextColorCenter(ContextCompat.getColor(mActivity, R.color.normal_blue))
                .isRestoreItem(true)
                .isCenterLabel(false)
                .setBackgroundId(0x00000000)
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int option2, int options3) {
                        //返回的分别是三个级别的选中位置
                    }
                })
                .build();
        mPickView.setPicker(countryNames);
    }

    /**
     * Requests the latest version without a token, passing os = 0. A failure sets isAppNetError
     * for onNetComing. A reply with data copies its fields, may raise forceUpdate and calls
     * applySDCard when checkVersion is true.
     */
    private void getCloudAppVersion() {
        HashMap<String, Integer> argParams = new HashMap<>();
        argParams.put("os", 0);
        // observeOn(Schedulers.io()) means onNext and onError run on an io thread. Their work is
        // posted to the main thread through handler, where the version fields are also read.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getAppVersion(argParams)
                .observeOn(Schedulers.io())
                .subscribe(new MyObserver<AppVersionResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isAppNetError = true;
                            }
                        });
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(@NonNull final AppVersionResBean appVersionResBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                        // A reply without data returns here, leaving isAppNetError and the version
                        // fields as they were.
                        if (appVersionResBean.data == null) {
                            return;
                        }
                        isAppNetError = false;
                        serverVersion = appVersionResBean.data.version;
                        PreferencesUtil.setAppServerVersion(serverVersion);
                        localVersion = getLocalVersion();
                        bucket = appVersionResBean.data.bucket;
                        key = appVersionResBean.data.key;
                        detail = appVersionResBean.data.detail;
                        checkSum = appVersionResBean.data.checksum;
                        String minVersion = appVersionResBean.data.minVersion;
                        // The server's forceUpdate flag is taken first. The minVersion test below
                        // can only turn it on, never off, and an empty minVersion skips that test.
                        forceUpdate = appVersionResBean.data.forceUpdate;
                        if (!TextUtils.isEmpty(minVersion)) {
                            if (VersionUtil.checkVersion(localVersion, minVersion)) {
                                forceUpdate = true;
                            }
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: serverVersion = " + serverVersion);
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: localVersion = " + localVersion);
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: bucket = " + bucket);
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: key = " + key);
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: detail = " + detail);
                        }
                        if (LogUtils.DEBUG) {
                            Log.e(TAG, "onNext: minVersion = " + minVersion);
                        }
                        // An update is only started when checkVersion reports true for local
                        // against server. The same call is reached again from the permission
                        // callback with request code STORAGE.
                        if (VersionUtil.checkVersion(localVersion, serverVersion)) {
                            applySDCard();
                        }
                            }
                        });
                    }
                });
    }

    /**
     * Starts the update directly when storage access is already allowed. On Android M and later,
     * without the permission, it requests it, and permissionListener starts the update once it is
     * granted. Below M no runtime request is made and the update starts at once.
     */
    private void applySDCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AndPermission.hasPermission(mActivity, Permission.STORAGE)) {
                VersionUtil.startUpdate(mContext, serverVersion, localVersion, bucket, key, detail, forceUpdate, VersionUtil.APP_TYPE, checkSum);
            } else {
                AndPermission.with(mActivity)
                        .requestCode(PermissionRequestCode.STORAGE)
                        .permission(Permission.STORAGE)
                        .callback(permissionListener)
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                                com.yanzhenjie.alertdialog.AlertDialog.newBuilder(mActivity)
                                        .setTitle(R.string.apply_sdcard_fail)
                                        .setMessage(R.string.refuse_sdcard_right)
                                        .setPositiveButton(R.string.again_apply, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                rationale.resume();
                                            }
                                        })
                                        .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (forceUpdate) {
                                                    ToastUtil.show(R.string.loginfragment_update_permission_denied);
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mActivity.finish();
                                                        }
                                                    }, 3000);
                                                } else {
                                                    ToastUtil.show(R.string.loginfragment_update_permission_denied_failed);
                                                }
                                                // Ends the pending permission request so it does not
                                                // stay open.
                                                rationale.cancel();
                                            }
                                        }).show();
                            }
                        })
                        .start();
            }
        } else {
            VersionUtil.startUpdate(mContext, serverVersion, localVersion, bucket, key, detail, forceUpdate, VersionUtil.APP_TYPE, checkSum);
        }
    }

    /**
     * Looks up the SIM or network country ISO in the country table. If no region matches, the
     * first entry of the table is used. Index 0 holds the name and index 1 the dialling code as a
     * string.
     */
    private String[] getDefaultCountry() {
        String countryISO = PhoneUntil.getCurrentCountryIso(mActivity.getApplicationContext());
        String[] country = new String[2];
        if (countryBean == null) {
            countryBean = CityData.getCountryList();
        }
        for (CountryBean.CountryData countryData : countryBean.data) {
            // Matching is an exact, case-sensitive comparison of each entry's region code with the
            // ISO value.
            if (countryData.getRegionChar().equals(countryISO)) {
                country[0] = countryData.getCountryName();
                country[1] = countryData.getCountryCode();
                break;
            }
        }
        // An empty table leaves both slots null.
        if (country[1] == null && !countryBean.data.isEmpty()) {
            country[0] = countryBean.data.get(0).getCountryName();
            country[1] = countryBean.data.get(0).getCountryCode();
        }
        return country;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // mContext is set here, before getCloudAppVersion and getLocalVersion use it. A stored
        // user id skips this screen: setIsMainCheckVersion(true) is recorded, MainActivity opens
        // and this activity finishes. Otherwise the flag is recorded as false and the version
        // check runs from here.
        mContext = MainApplication.getContext();
        PreferencesUtil.setAppCount(1);
        if (judgeLogined()) {
            PreferencesUtil.setIsMainCheckVersion(true);
            OpenActivityUtil.openActivity(mActivity, MainActivity.class);
            mActivity.finish();
        } else {
            PreferencesUtil.setIsMainCheckVersion(false);
            // Binding hooks up the force-update listener. The receivers are registered before the
            // version request, so that a failure caused by a lost network can be retried by
            // onNetComing.
            Intent intent = new Intent(mActivity, UpdateService.class);
            mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            registerReceiver();
            getCloudAppVersion();
        }
    }

    private void registerReceiver() {
        // Each receiver is created and registered only while its field is null, so repeated calls
        // do not register it twice. NetConnectReceiver is given this fragment as its NetStatus and
        // listens for connectivity and Wi-Fi changes.
        if (myUpdateReciver == null) {
            myUpdateReciver = new MyUpdateReciver(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConstantPool.APP_UPDATE_ACTION);
            intentFilter.addAction(ConstantPool.APP_WIFI_COMING);
            SystemUtil.registerAppReceiver(mActivity, myUpdateReciver, intentFilter);
        }
        if (mNetConnectReceiver == null) {
            mNetConnectReceiver = new NetConnectReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mActivity.registerReceiver(mNetConnectReceiver, intentFilter);
        }
        if (mNotifyClickReceiver == null) {
            mNotifyClickReceiver = new NotifyClickReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elmeto.ipdvhero.message.notification.click");
            intentFilter.addAction("com.elmeto.ipdvhero.app.process.close");
            intentFilter.addAction("com.elmeto.ipdvhero.aap.process.open");
            SystemUtil.registerAppReceiver(mActivity, mNotifyClickReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        // Also called from onDestroy on the logged-in path, where nothing was registered; any
        // exception from unregistering is caught and ignored.
        try {
            mActivity.unregisterReceiver(myUpdateReciver);
            mActivity.unregisterReceiver(mNetConnectReceiver);
            mActivity.unregisterReceiver(mNotifyClickReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void setListener() {
        // Every social button gets a MyOnTouchListener as well as this class as click listener.
        // Facebook results are routed through callbackManager, which onActivityResult feeds.
        bt_login_qq.setOnTouchListener(new MyOnTouchListener());
        bt_login_sina.setOnTouchListener(new MyOnTouchListener());
        bt_login_weixin.setOnTouchListener(new MyOnTouchListener());
        bt_login_twitter.setOnTouchListener(new MyOnTouchListener());
        bt_login_facebook.setOnTouchListener(new MyOnTouchListener());

        showPasswordView.setOnClickListener(this);
        bt_register_email.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        bt_login_qq.setOnClickListener(this);
        bt_login_sina.setOnClickListener(this);
        bt_login_weixin.setOnClickListener(this);
        bt_login_facebook.setOnClickListener(this);
        bt_login_twitter.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        fragment_login.setOnClickListener(this);
        countryPart.setOnClickListener(this);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult != null) {
                            // The token and user id come from the access token. The extra Graph
                            // request reads token_for_business for that user id, and its value is
                            // passed to UserLoad as the union id.
                            final String token = loginResult.getAccessToken().getToken();
                            final String open_id = loginResult.getAccessToken().getUserId();
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "token_for_business"); // 逗号分隔的字段列表。
                            GraphRequest graphRequest = new GraphRequest(loginResult.getAccessToken(), open_id, parameters, HttpMethod.GET, new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    String stringResponse = response.getRawResponse();
                                    // union_id stays null when there is no raw response or the
                                    // response is not valid JSON, and optString yields an empty
                                    // string when the field is absent. The login call is made in
                                    // every case.
                                    String union_id = null;
                                    try {
                                        if (stringResponse != null) {
                                            JSONObject jsonObject = new JSONObject(stringResponse);
                                            union_id = jsonObject.optString("token_for_business");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    userLoad.loginByFaceBook(handler, token, open_id, union_id);
                                }
                            });
                            graphRequest.executeAsync();
                        }
                    }

                    @Override
                    public void onCancel() {
                        SocializeUtils.safeCloseDialog(mSpotsDialog);
                        ToastUtil.show(R.string.login_cancel);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        SocializeUtils.safeCloseDialog(mSpotsDialog);
                        ToastUtil.show(R.string.login_fail);
                    }
                });

    }

    private boolean judgeLogined() {
        String userId = PreferencesUtil.getUserId();
        // Any stored user id other than the empty string counts as signed in.
        return !userId.equals("");
    }

    private void hideInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the root view's window token, so the keyboard is hidden wherever focus
            // currently is.
            imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
        }
    }

    private void showChooseCountryView() {
        // Returns silently if initView has not yet built the picker.
        if (mPickView == null) {
            return;
        }
        mPickView.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's callbackManager always sees the result, while UMShareAPI sees it only when
        // the pending login was not Facebook. The flag is cleared afterwards, so the next result
        // goes to both again.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (!isFaceBookLogin) {
            mUMShareAPI.onActivityResult(requestCode, resultCode, data);
        }
        isFaceBookLogin = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Signs out of Facebook, releases UMShareAPI, unregisters the receivers and drops
        // userLoad. It unbinds the service only when a connection was made.
        LoginManager.getInstance().logOut();
        super.onDestroy();
        UMShareAPI.get(mActivity).release();
        unRegisterReceiver();
        userLoad = null;
        if (mUpdateService != null) {
            mActivity.unbindService(mConnection);
            mUpdateService = null;
        }
    }

    @Override
    public void onNetComing() {
        // Repeats the version request only after a failure. The flag is cleared right after the
        // call, so a new failure sets it again.
        if (isAppNetError) {
            getCloudAppVersion();
            isAppNetError = false;
        }
    }

    @Override
    public void onNetDismiss() {

    }

    @Override
    public void onWifiNetComing() {

    }

    @Override
    public void onStartUpdate(boolean currentApk, boolean forceUpdate) {
        // Reports for the current APK are ignored here; otherwise only a forced update opens the
        // progress dialog.
        if (currentApk) {
            return;
        }
        if (forceUpdate) {
            showForceUpdateDialog();
        }
    }

    private void showForceUpdateDialog() {
        if (mForceUpdateDialog == null) {
            mForceUpdateDialog = new ProgressDialog(mActivity);
        }
        // The dialog is reset to 0 of 100 on every call and cannot be dismissed by an outside
        // touch. Its message depends on UpdateAppBean.isAppFirmWare.
        mForceUpdateDialog.setCanceledOnTouchOutside(false);
        mForceUpdateDialog.setMax(100);
        mForceUpdateDialog.setMessage(getString(UpdateAppBean.isAppFirmWare ? R.string.firmware_updating : R.string.app_update_title));
        mForceUpdateDialog.setTitle(getString(R.string.version_update));
        mForceUpdateDialog.setProgress(0);
        mForceUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mForceUpdateDialog.show();
    }

    @Override
    public void onProgressUpdate(boolean currentApk, int percent) {
        // percent is shown against a maximum of 100, so 45 fills 45 of 100; current-APK reports
        // are skipped.
        if (!currentApk) {
            updateForceDialog(percent);
        }
    }

    @Override
    public void onFinishUpdate(boolean currentApk) {

    }

    @Override
    public void onFailedUpdate(boolean currentApk) {
        // A failure of a non-current download closes both the progress dialog and any error
        // dialog.
        if (currentApk) {
            return;
        }
        if (mForceUpdateDialog != null && mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void updateForceDialog(int percent) {
        // Creates and shows the dialog if progress arrives before onStartUpdate did, and shows it
        // again if it was hidden, before setting the value.
        if (mForceUpdateDialog == null) {
            showForceUpdateDialog();
        }
        if (!mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.show();
        }
        mForceUpdateDialog.setProgress(percent);
    }

    @Override
    public void onUpdateErrorException(boolean currentApk) {
        // Current-APK reports are ignored. Otherwise the message is handled by the UPDATE_ERROR
        // case of handleMessage, which offers a retry or exit.
        if (currentApk) {
            return;
        }
        final Message message1 = handler.obtainMessage(UPDATE_ERROR);
        handler.sendMessage(message1);
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_login;
    }

    private boolean isEmail(String string) {
        String regEx1 = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p;
        Matcher m;
        p = Pattern.compile(regEx1);
        m = p.matcher(string);
        return m.matches();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles the password: the eye-slash icon goes with masked text, the eye icon with
            // plain text.
            case R.id.show_password:
                if (isShowPassword) {
                    isShowPassword = false;
                    showPasswordView.setIcon(getString(R.string.faw_eye_slash));
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShowPassword = true;
                    showPasswordView.setIcon(getString(R.string.faw_eye));
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            // Both register buttons open RegisterActivity; isEmailRegister tells it whether this
            // is the email form (true) or the other form (false).
            case R.id.bt_register_email:
                Bundle bundle1 = new Bundle();
                bundle1.putBoolean("isEmailRegister", true);
                OpenActivityUtil.openActivity(mActivity, bundle1, RegisterActivity.class);
                break;
            case R.id.login_button:
                // Without a network only a toast appears and nothing is sent.
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                String accountString = et_mobile.getText().toString().trim();
                final String passwordString = et_password.getText().toString().trim();
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onLoginClick: num = +" + countCode + accountString);
                }
                // An account that looks like an email is sent as the email, with phone 0.
                // Otherwise it must pass the phone check with countCode: code 44 and "12345" are
                // checked as "+4412345" against "44". Passwords are trimmed and must have 6 to 20
                // characters inclusive, so 5 is rejected and 6 and 20 are accepted.
                if (isEmail(accountString)) {
                    if (!(passwordString.length() < 6 || passwordString.length() > 20)) {
                        userLoad.loginByAccount(handler, 0, accountString, passwordString);
                        SocializeUtils.safeShowDialog(mSpotsDialog);
                    } else {
                        ToastUtil.show(R.string.rule_password);
                    }
                } else {
                    if (PhoneUntil.checkPhoneNumber("+" + countCode + accountString, countCode + "")) {
                        if (!(passwordString.length() < 6 || passwordString.length() > 20)) {
                            // The number goes to UserLoad as a long without the country code,
                            // which is stored separately in PreferencesUtil. The progress dialog
                            // is shown after the request is issued, and handleMessage closes it.
                            long phone = Long.parseLong(accountString);
                            PreferencesUtil.setUserCountryCode(countCode);
                            userLoad.loginByAccount(handler, phone, null, passwordString);
                            SocializeUtils.safeShowDialog(mSpotsDialog);
                        } else {
                            ToastUtil.show(R.string.rule_password);
                        }
                    } else {
                        ToastUtil.show(R.string.re_enter_email_phone);
                    }
                }
                break;
            case R.id.bt_login_register:
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEmailRegister", false);
                OpenActivityUtil.openActivity(getActivity(), bundle, RegisterActivity.class);
                break;
            case R.id.bt_forget_password:
                OpenActivityUtil.openActivity(getActivity(), ForgetPwdActivity.class);
                break;
            case R.id.country_tv:
                hideInputKeyboard();
                // Hides the keyboard first and opens the picker after a 200 ms delay on handler,
                // which leaves time for the keyboard to close.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showChooseCountryView();
                    }
                }, 200);
                break;
            case R.id.fragment_login:
                // Tapping the background hides the keyboard using the layout's window token.
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(fragment_login.getWindowToken(), 0);
                }
                break;
            case R.id.login_qq:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                // Each social login checks the network and that the platform app is installed,
                // shows the progress dialog and then starts OAuth; the result arrives in
                // umAuthListener.
                if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.QQ)) {
                    SocializeUtils.safeShowDialog(mSpotsDialog);
                    mUMShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.QQ, umAuthListener);
                } else {
                    ToastUtil.show(R.string.not_have_qq);
                }
                break;
            case R.id.login_sina:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.SINA)) {
                    SocializeUtils.safeShowDialog(mSpotsDialog);
                    mUMShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.SINA, umAuthListener);
                } else {
                    ToastUtil.show(R.string.not_have_sina);
                }
                break;
            case R.id.login_weixin:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.WEIXIN)) {
                    SocializeUtils.safeShowDialog(mSpotsDialog);
                    mUMShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.WEIXIN, umAuthListener);
                } else {
                    ToastUtil.show(R.string.not_have_wx);
                }
                break;
            case R.id.login_facebook:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                // The flag must be set before the login starts, because onActivityResult uses it
                // to keep this result away from UMShareAPI. Only public_profile is requested.
                isFaceBookLogin = true;
                SocializeUtils.safeShowDialog(mSpotsDialog);
                LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
                break;
            case R.id.login_twitter:
                if (!ServiceUtil.getNetworkState()) {
                    ToastUtil.show(R.string.network_exception);
                    return;
                }
                // Twitter starts OAuth without showing the progress dialog.
                if (mUMShareAPI.isInstall(mActivity, SHARE_MEDIA.TWITTER)) {
                    mUMShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.TWITTER, umAuthListener);
                } else {
                    ToastUtil.show(R.string.not_have_twitter);
                }
                break;
        }
    }
}
