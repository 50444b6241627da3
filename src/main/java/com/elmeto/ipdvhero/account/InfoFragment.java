/*
 * Shows the signed-in user's profile and lets the user edit it and change the avatar. initView
 * binds the views, builds three progress dialogs and two text watchers, locks the fields and calls
 * getMyData; the server reply, or the local database row on error, is rendered by setUser. The
 * title bar's right button acts by its current label: the edit label unlocks the fields, and the
 * save label validates input and sends it through updateMyInfo, which writes the reply into the
 * local DAO on an io thread before updating views on the main thread. For the avatar, camera or
 * gallery results go to EditPictureActivity under request code 111, and its result starts an
 * upload task whose progress reaches handleMessage. The fields gender, photoAdr, tempFile,
 * tempPhotoPath and userID carry values between these steps.
 */
package com.elmeto.ipdvhero.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.EditPictureActivity;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.bottomsheet.BottomSheet;
import com.elmeto.ipdvhero.bottomsheet.BottomSheetListener;
import com.elmeto.ipdvhero.bottomsheet.menu.BottomSheetMenu;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.text_watcher.MyTextWatcher;
import com.elmeto.ipdvhero.utils.ChooseCityInterface;
import com.elmeto.ipdvhero.utils.ChooseCityUtil;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.DialogUtil;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.FileUtils;
import com.elmeto.ipdvhero.utils.LatticeUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PermissionRequestCode;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.ImageCircleView;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Uses mActivity, handler, findViewById and bindToLifecycle inherited from BaseFragment, which
 * also calls the initView, setListener and setLayoutResouceId hooks overridden here.
 */
public class InfoFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "InfoFragment";
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells gallery, camera and
     * the editor (111) apart by them, so the three must stay distinct.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3021;// 从相册获取
    private static final int CAMERA_WITH_DATA = 1000; // 从相机获取
    private Context mContext;
    private ImageCircleView civ_info;
    private EditText et_name_info, et_age_info, et_phone_info, et_email_info, et_signature_info;
    /**
     * photoAdr holds either the local path of the edited photo (set in onActivityResult) or the
     * remote address from the user row (set in setUser and handleMessage); tempFile is the
     * editor's working file, and tempPhotoPath is where the camera writes its picture.
     */
    private String name, email, photoAdr, tempPhotoPath, tempFile;
    private LinearLayout malePart;
    private IconicsImageView maleIcon;
    private LinearLayout femalePart;
    private IconicsImageView femaleIcon;
    private TextView maleTextView, femaleTextView, noSexTextView;
    private LinearLayout mPhonePart;
    private View line;
    /**
     * Gender code sent as "sex": 0 male, 1 female, and any other value, including this default of
     * 2, renders the no-sex text instead of the two gender parts.
     */
    private int gender = 2;
    private String age;
    private String province;
    private String city;
    private UserLoad userLoad;
    private UserDao mUserDao;
    private DialogUtil dialogUtil_update, dialogUtil_upload, dialogUtil_showData;
    /**
     * True while the fields are unlocked, so the back button leaves edit mode instead of finishing
     * the activity.
     */
    private boolean isEdit = false;
    /**
     * Set from the user row in setUser; sent as "id" on save and used as the key for the
     * background DAO writes in getMyData.
     */
    private String userID;
    private CommonTitleBar mTitleBar;
    private String signature;
    private TextView tvCity, login_type;
    private MyTextWatcher mUsernameTextWatcher, mSignatureTextWatcher;
    /**
     * Registration type from setUser: 0 phone, 1 wx, 2 qq, 3 sina, 5 facebook, judging by the
     * label each value selects.
     */
    private int loginType;

    /**
     * Receives the upload task's messages through handler: 3 swaps the update dialog for the
     * upload dialog, 4 is success, 5 is upload failure and 100 a network error; any other code is
     * ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                if (!dialogUtil_upload.isDialogShowing())
                    dialogUtil_upload.showDialog();
                if (dialogUtil_update.isDialogShowing())
                    dialogUtil_update.dismissDialog();
                break;
            case 4:
                if (dialogUtil_update.isDialogShowing())
                    dialogUtil_update.dismissDialog();
                if (dialogUtil_upload.isDialogShowing())
                    dialogUtil_upload.dismissDialog();
                // Both files were named in onActivityResult from the editor's result; after a
                // successful upload they are removed from local storage.
                File file = new File(photoAdr);
                if (file.exists())
                    file.delete();

                File tempFiles = new File(tempFile);
                if (tempFiles.exists())
                    tempFiles.delete();

                //从本地数据库获取头像地址
                User user = mUserDao.queryUser(PreferencesUtil.getUserId());
                // The field now holds the stored address in place of the path of the file
                // deleted above.
                photoAdr = user.getHeadPhotoAdr();
                // Picasso falls back to the default head drawable if the address cannot be loaded.
                Picasso.with(mContext)
                        .load(photoAdr)
                        .error(R.drawable.def_head)
                        .into(civ_info);
                //更新主页头像
                EventBus.getDefault().post(new EventBusEvent("HEAD_PHOTO_UPLOAD_SUCCESS"));
                // Other screens learn of the change only through the EventBus post above; the
                // toast is just for the user.
                ToastUtil.show(getString(R.string.headphoto_upload_finish));
                break;
            case 5:
                if (dialogUtil_update.isDialogShowing())
                    dialogUtil_update.dismissDialog();
                if (dialogUtil_upload.isDialogShowing())
                    dialogUtil_upload.dismissDialog();
                ToastUtil.show(R.string.upload_failed);
                break;
            case 100:
                ToastUtil.show(R.string.network_exception);
                if (dialogUtil_update.isDialogShowing())
                    dialogUtil_update.dismissDialog();
                if (dialogUtil_upload.isDialogShowing())
                    dialogUtil_upload.dismissDialog();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached at attach time because initView builds dialogs and colors with mActivity.
        mActivity = getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Order matters: the dialogs must exist before getMyData shows dialogUtil_showData, and
     * showText(false) locks the fields before any data arrives.
     */
    @Override
    protected void initView() {
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_info);

        civ_info = (ImageCircleView) findViewById(R.id.civ_info);
        et_name_info = (EditText) findViewById(R.id.et_name_info);
        et_age_info = (EditText) findViewById(R.id.et_age_info);
        et_phone_info = (EditText) findViewById(R.id.et_phone_info);
        et_email_info = (EditText) findViewById(R.id.et_email_info);
        et_signature_info = (EditText) findViewById(R.id.et_signature_info);
        tvCity = (TextView) findViewById(R.id.tvCity);
        login_type = (TextView) findViewById(R.id.login_type);
        mPhonePart = (LinearLayout) findViewById(R.id.phone_part);
        line = (View) findViewById(R.id.line);

        malePart = (LinearLayout) findViewById(R.id.male_part);
        maleIcon = (IconicsImageView) findViewById(R.id.male_icon);
        maleTextView = (TextView) findViewById(R.id.male_text);
        femalePart = (LinearLayout) findViewById(R.id.female_part);
        femaleIcon = (IconicsImageView) findViewById(R.id.female_icon);
        femaleTextView = (TextView) findViewById(R.id.female_text);

        noSexTextView = (TextView) findViewById(R.id.tv_no_sex);

        // The UserLoad singleton supplies both the DAO used for all local reads and writes and the
        // photo upload task started in onActivityResult.
        userLoad = UserLoad.getInstance();
        mUserDao = userLoad.getmUserDao();

        // The application context is used for Picasso, resources, the input method service and the
        // FileProvider, while dialogs and colors use the activity.
        mContext = MainApplication.getContext();

        dialogUtil_update = new DialogUtil(mActivity, getString(R.string.updateing), true);
        dialogUtil_upload = new DialogUtil(mActivity, getString(R.string.uploading), true);
        dialogUtil_showData = new DialogUtil(mActivity, getString(R.string.com_facebook_loading), true);

        //过滤器
        SensitivewordFilter filter = SensitivewordFilter.getInstance(mActivity.getApplicationContext());
        // Both watchers share one sensitive-word filter; the second argument (1 for the name, 2
        // for the signature) selects their mode, and the save path rejects input when judgeText or
        // judgeSignature returns a negative value.
        mUsernameTextWatcher = new MyTextWatcher(et_name_info, 1, filter);
        mSignatureTextWatcher = new MyTextWatcher(et_signature_info, 2, filter);

        et_name_info.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));
        et_age_info.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));
        et_phone_info.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));
        et_email_info.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));
        et_signature_info.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));
        tvCity.setTextColor(ContextCompat.getColor(mActivity, R.color.md_black_1000));

        // setListener decides what the right button does by comparing its text, so this initial
        // label puts the screen in read-only mode.
        mTitleBar.setRightTxtBtn(getString(R.string.edit_info));
        showText(false);

        //获取用户信息
        getMyData(PreferencesUtil.getUserId());
    }

    //更新用户信息
    private void updateMyInfo(final HashMap<String, Object> map) {
        if (dialogUtil_upload.isDialogShowing())
            dialogUtil_upload.dismissDialog();
        if (!dialogUtil_update.isDialogShowing())
            dialogUtil_update.showDialog();

        // Uses the token-carrying HttpPackaging instance, unlike getMyData which asks for instance
        // type 0.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).updateUserInfo(map)
                .compose(bindToLifecycle())
                .observeOn(Schedulers.io())             //指定下游线程
                .doOnNext(new Action1<LoginResBean>() {

                    // Runs on an io thread because observeOn(Schedulers.io()) precedes doOnNext,
                    // so the DAO writes stay off the main thread; the views are touched only after
                    // the later observeOn switch.
                    @Override
                    public void call(LoginResBean loginResBean) {
                        LoginResBean.UserInfo info = loginResBean.getData();
                        String name = info.name;
                        String email = info.email;
                        String country = info.country;
                        String province = info.province;
                        String city = info.city;
                        String userId = PreferencesUtil.getUserId();
                        mUserDao.update(userId, "username", name);
                        mUserDao.update(userId, "email", email);
                        mUserDao.update(userId, "country", country);
                        mUserDao.update(userId, "province", province);
                        mUserDao.update(userId, "city", city);
                        mUserDao.update(userId, "sex", gender);

                        // Description and age come from the request map, not the reply, and sex
                        // and headPhotoAdr from the fragment's fields; age is the Integer parsed
                        // on save, -1 when the field was blank.
                        mUserDao.update(userId, "description", map.get("description"));
                        mUserDao.update(userId, "headPhotoAdr", photoAdr);
                        mUserDao.update(userId, "age", map.get("age"));
                        // showName is called here from the io thread; it only starts another
                        // asynchronous request.
                        if (ServiceUtil.sDvRegistered) {
                            showName(name);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())              //指定主线程处理onNext
                .subscribe(new MyObserver<LoginResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        if (dialogUtil_update.isDialogShowing())
                            dialogUtil_update.dismissDialog();
                        if (dialogUtil_upload.isDialogShowing())
                            dialogUtil_upload.dismissDialog();
                        ToastUtil.show(e.getDisplayMessage());
                    }

                    @Override
                    public void onCompleted() {
                        if (dialogUtil_update.isDialogShowing())
                            dialogUtil_update.dismissDialog();
                        if (dialogUtil_upload.isDialogShowing())
                            dialogUtil_upload.dismissDialog();
                    }

                    @Override
                    public void onNext(LoginResBean loginResBean) {
                        ToastUtil.show(getString(R.string.update_success));
                        isEdit = false;
                        if (gender == 0 || gender == 1) {
                            updateGenderPart(gender == 0);
                        } else {
                            noSexTextView.setVisibility(View.VISIBLE);
                            malePart.setVisibility(View.GONE);
                            femalePart.setVisibility(View.GONE);
                        }
                        showText(false);
                        mTitleBar.setRightTxtBtn(getString(R.string.edit_info));
                        EventBus.getDefault().post(new EventBusEvent(
                                "UPDATE_USERINFO_SUCCESS"));
                    }
                });
    }


    /**
     * Asks the device for its resolution and parses the width between the last '=' and the last
     * 'x'; for "resolution=1280x720" that substring is "1280", giving WIDTH 1280.
     */
    private void showName(final String  userName) {
        String url = PathUtil.getBasePath()+ "getresolution.cgi?-act=get";
        ServiceManager.getWidthHeight(mActivity, url, new DataCallBack() {
            @Override
            public void requestSuccess(String response) {
                if (response.contains("resolution")) {
                    int equalsIndex = response.lastIndexOf("=");
                    int xIndex = response.lastIndexOf("x");
                    int WIDTH = Integer.parseInt(response.substring(equalsIndex + 1, xIndex));
                    // LatticeUtil is built from the name and that width, and its write call runs
                    // on a new thread with the target bmp file and the PathUtil host, port and
                    // file type; a failed resolution request is ignored.
                    final LatticeUtil latticeUtil = new LatticeUtil(userName, WIDTH);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File TempFile = new File(PathUtil.getIpdvhero() + "Lattice" + File.separator + "userName2.bmp");
                            latticeUtil.write(TempFile, PathUtil.HOST, PathUtil.USERNAME_PORT, PathUtil.USERNAME_FILETYPE, null);
                        }
                    }).start();

                }
            }

            @Override
            public void requestFailure(int errorCode) {

            }
        });
    }

    /**
     * 切换编辑状态：可编辑时显示性别选项、城市选择和输入提示
     */
    private void showText(boolean isedit) {
        // In edit mode both gender parts become visible, and the female part gets a 40 left margin
        // back, since updateGenderPart(false) sets it to 0 for the read-only layout.
        if (isedit) {
            noSexTextView.setVisibility(View.GONE);
            malePart.setVisibility(View.VISIBLE);
            femalePart.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) femalePart.getLayoutParams();
            layoutParams.leftMargin = 40;
            femalePart.setLayoutParams(layoutParams);

            // The city picker is preloaded from the current "province-city" text: "-", which
            // setUser shows when both are empty, becomes two empty strings, otherwise "A-B" splits
            // into {"A", "B"}; the chosen pair is written back in the same "A-B" form that save
            // splits again.
            tvCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChooseCityUtil mChooseCityUtil =new ChooseCityUtil();
                    String[]  provinceOldString ;
                    if (tvCity.getText().toString().equals("-")){
                        provinceOldString = new String[]{"", ""};
                    }else {
                        provinceOldString = tvCity.getText().toString().split("-");
                    }
                    mChooseCityUtil.createDialog(mActivity, provinceOldString, new ChooseCityInterface() {
                        @Override
                        public void sure(String[] delivery) {
                            tvCity.setText(delivery[0] + "-" + delivery[1]);
                        }
                    });
                    mTitleBar.setRightTxtBtn(getString(R.string.save));
                }
            });

            // Hints are set only on empty fields, so existing values are never covered.
            if (tvCity.getText().equals("")) {
                tvCity.setHint(getString(R.string.input_address_please));
            }
            if (et_name_info.getText().toString().equals("")) {
                et_name_info.setHint(getString(R.string.input_name_please));
            }
            String mUsernameText = et_name_info.getText().toString();
            // Puts the cursor at the end of the current name so typing appends to it.
            et_name_info.setSelection(mUsernameText.length());

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                // Toggles the soft keyboard for the now-editable fields; the service may be
                // absent, hence the null check.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (et_age_info.getText().toString().equals("")) {
                et_age_info.setHint(getString(R.string.input_age_please));
            }
            if (et_email_info.getText().toString().equals("")) {
                et_email_info.setHint(getString(R.string.email_hint));
            }
            if (et_signature_info.getText().toString().equals("")) {
                et_signature_info.setHint(getString(R.string.input_signature_please));
            }
        }
        // Runs for both modes; the phone field is left out because setUser disables it for phone
        // logins and it is never made editable.
        malePart.setEnabled(isedit);
        femalePart.setEnabled(isedit);
        tvCity.setEnabled(isedit);
        et_name_info.setEnabled(isedit);
        et_age_info.setEnabled(isedit);
        et_email_info.setEnabled(isedit);
        et_signature_info.setEnabled(isedit);
    }

    /**
     * Shows the loading dialog and fetches the profile for userId; the error path falls back to
     * the local row, and the success path renders the server copy, then syncs it into the local
     * database on a background thread.
     */
    private void getMyData(String userId) {
        if (dialogUtil_showData != null) {
            dialogUtil_showData.showDialog();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", userId);
        HttpPackaging
                .getInstance(0)
                .getUserInfo(map)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LoginResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        if (dialogUtil_showData != null) {
                            dialogUtil_showData.dismissDialog();
                        }

                        //获取本地数据
                        User user = mUserDao.queryUser(PreferencesUtil.getUserId());
                        setUser(user);
                    }

                    // Empty because both onNext and onError already dismiss the loading dialog.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(LoginResBean loginResBean) {
                        if (dialogUtil_showData != null) {
                            dialogUtil_showData.dismissDialog();
                        }
                        // Resets the right button to the edit label, which also applies after a
                        // fetch triggered by the refresh label.
                        mTitleBar.setRightTxtBtn(getString(R.string.edit_info));
                        if (loginResBean != null) {
                            User user1 = new User();
                            user1.setRegType(loginResBean.getData().reg_type);
                            user1.setMobile(loginResBean.getData().mobile);

                            user1.setId(loginResBean.getData().id);
                            // Null text fields become "" and a null description becomes "-",
                            // matching the defaults setUser applies to local rows.
                            user1.setUsername(loginResBean.getData().name == null ? "" : loginResBean.getData().name);
                            user1.setSex(loginResBean.getData().sex);
                            user1.setEmail(loginResBean.getData().email == null ? "" : loginResBean.getData().email);
                            user1.setAge(loginResBean.getData().age);
                            user1.setDescription(loginResBean.getData().description == null ? "-" : loginResBean.getData().description);
                            user1.setProvince(loginResBean.getData().province == null ? "" : loginResBean.getData().province);
                            user1.setCity(loginResBean.getData().city == null ? "" : loginResBean.getData().city);
                            user1.setHeadPhotoAdr(loginResBean.getData().icon_url);
                            user1.setCountry(loginResBean.getData().country == null ? "" : loginResBean.getData().country);

                            setUser(user1);
                            final User userCloud = user1;
                            // The DAO query and writes run on a new thread so the main thread is
                            // not blocked.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    User one = mUserDao.queryUser(PreferencesUtil.getUserId());
                                    if (one != null) {
                                        // Local nulls become "" so the comparison below can call
                                        // equals without a null check.
                                        String username = one.getUsername() == null ? "" : one.getUsername();
                                        String email = one.getEmail() == null ? "" : one.getEmail();
                                        String country = one.getCountry() == null ? "" : one.getCountry();

                                        String province = one.getProvince() == null ? "" : one.getProvince();
                                        String city = one.getCity() == null ? "" : one.getCity();
                                        int sex = one.getSex();
                                        String description = one.getDescription() == null ? "" : one.getDescription();
                                        int age = one.getAge();

                                        // photoAdr here is the value setUser just derived,
                                        // including its "?N" suffix when the address was
                                        // non-empty; userID is likewise the id setUser read from
                                        // the server copy.
                                        mUserDao.update(userID, "headPhotoAdr", photoAdr);
                                        // The stored row is compared with the server copy. Any
                                        // difference rewrites all of these columns, not only the
                                        // one that changed.
                                        if (!username.equals(userCloud.getUsername()) || !email.equals(userCloud.getEmail()) || !country.equals(userCloud.getCountry())
                                                || !province.equals(userCloud.getProvince()) || !city.equals(userCloud.getCity()) ||
                                                sex != userCloud.getSex() || !description.equals(userCloud.getDescription()) ||
                                                userCloud.getAge() != age) {
                                            mUserDao.update(userID, "username", userCloud.getUsername());
                                            mUserDao.update(userID, "email", userCloud.getEmail());
                                            mUserDao.update(userID, "country", userCloud.getCountry());
                                            mUserDao.update(userID, "province", userCloud.getProvince());
                                            mUserDao.update(userID, "city", userCloud.getCity());
                                            mUserDao.update(userID, "sex", userCloud.getSex());

                                            mUserDao.update(userID, "description", userCloud.getDescription());
                                            mUserDao.update(userID, "age", userCloud.getAge());
                                        }
                                        // Pushes the name to the device only while
                                        // ServiceUtil.sDvRegistered is set.
                                        if (ServiceUtil.sDvRegistered) {
                                            showName(userCloud.getUsername());
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                });
    }

    /**
     * 设置登录的用户信息
     *
     * @param user 用户实例
     */
    private void setUser(User user) {
        // Reads the registration type, and for phone logins (0) shows the phone row with the
        // number, using "" when the number is 0; other known types hide the row and its divider,
        // and an unknown type such as 4 leaves the label and row as they were.
        loginType = user.getRegType();
        long mobile = user.getMobile();
        if (loginType == 0) {
            //手机号登录
            login_type.setText(getString(R.string.login_type_phone));
            mPhonePart.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            et_phone_info.setText(mobile == 0 ? "" : (mobile + ""));
            et_phone_info.setEnabled(false);
        } else if (loginType == 1) {
            login_type.setText(getString(R.string.login_type_wx));
            mPhonePart.setVisibility(View.GONE);
            line.setVisibility(View.GONE);

        } else if (loginType == 2) {
            login_type.setText(getString(R.string.login_type_qq));
            mPhonePart.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else if (loginType == 3) {
            login_type.setText(getString(R.string.login_type_sina));
            mPhonePart.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else if (loginType == 5) {
            login_type.setText(getString(R.string.login_type_facebook));
            mPhonePart.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

        // Kept for the save map and the background DAO writes in getMyData.
        userID = user.getId();
        String username = user.getUsername() == null ? "" : user.getUsername();
        et_name_info.setText(username);

        // updateGenderPart also sets the gender field, so a later save sends the shown value; for
        // other sex values the field keeps its previous value, 2 by default.
        int sex = user.getSex();
        if (sex == 0) {
            updateGenderPart(true);
        } else if (sex == 1) {
            updateGenderPart(false);
        } else {
            noSexTextView.setVisibility(View.VISIBLE);
            malePart.setVisibility(View.GONE);
            femalePart.setVisibility(View.GONE);
        }

        String email = user.getEmail() == null ? "" : user.getEmail();
        et_email_info.setText(email);

        // Age -1 shows "-", 0 shows empty, and any other value its digits, such as 25 as "25"; the
        // save path turns "" and "-" back into -1.
        int age = user.getAge();
        if (age == -1) {
            et_age_info.setText("-");
        } else {
            et_age_info.setText(age == 0 ? "" : (age + ""));
        }

        String description = user.getDescription() == null ? "-" : user.getDescription();
        et_signature_info.setText(description);

        String province = user.getProvince() == null ? "" : user.getProvince();
        String city = user.getCity() == null ? "" : user.getCity();
        // Both empty gives "-", the exact text the city picker in showText checks for.
        tvCity.setText(province + "-" + city);

        //头像地址
        photoAdr = user.getHeadPhotoAdr();
        // An empty address shows the default head bitmap; otherwise a random number from 0 to 999
        // is appended, such as ".../a.jpg?417", so the URL Picasso requests varies between calls.
        if (TextUtils.isEmpty(photoAdr)) {
            Resources res = mContext.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.def_head);
            civ_info.setImageBitmap(bmp);
        } else {
            int random = new Random().nextInt(1000);
            photoAdr = photoAdr + "?" + random;
            Picasso.with(mContext)
                    .load(photoAdr)
                    .error(R.drawable.def_head)
                    .into(civ_info);
        }
    }

    /**
     * An empty email counts as valid, since the field is optional; otherwise the whole string must
     * match the pattern.
     */
    private boolean judgeEmailAddress(String email) {
        if (TextUtils.isEmpty(email))
            return true;

        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$";
        return email.matches(regex);
    }


    /**
     * The avatar and gender parts go to this class's onClick; the title bar buttons get their own
     * listeners below.
     */
    @Override
    protected void setListener() {
        civ_info.setOnClickListener(this);
        malePart.setOnClickListener(this);
        femalePart.setOnClickListener(this);
        mTitleBar.setRightBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button acts by its label: the edit label unlocks the fields, the
                // refresh label refetches the profile, and any other label, in practice save, runs
                // validation and submits.
                if (mTitleBar.getRightTxt().equals(getString(R.string.edit_info))) {
                    isEdit = true;
                    showText(true);
                    mTitleBar.setRightTxtBtn(getString(R.string.save));
                    return;
                }
                if (mTitleBar.getRightTxt().equals(getString(R.string.refresh))) {
                    getMyData(PreferencesUtil.getUserId());
                    return;
                }
                // The name is taken without trimming and checked by its watcher; a negative result
                // stops the save.
                name = et_name_info.getText().toString();
                if (mUsernameTextWatcher.judgeText() < 0)//说明不合格
                    return;
                email = et_email_info.getText().toString().trim();
                signature = et_signature_info.getText().toString().trim();
                age = et_age_info.getText().toString().trim();
                // Only an exact two-part split updates province and city, so "Guangdong-Shenzhen"
                // gives those two values, while "-" or a name containing an extra dash leaves the
                // fields with their earlier values.
                String strings[] = tvCity.getText().toString().split("-");
                if (strings.length == 2) {
                    province = strings[0];
                    city = strings[1];
                }
                if (TextUtils.isEmpty(email)) {
                    email = "";
                }
                if (!judgeEmailAddress(email)) {
                    ToastUtil.show(R.string.re_enter_email);
                    return;
                }
                // Blank or "-" age becomes "-1" so the parseInt below gets a number, and setUser
                // shows it as "-" again.
                if (TextUtils.isEmpty(age) || age.equals("-"))
                    age = "-1";

                if (mSignatureTextWatcher.judgeSignature() < 0) {
                    return;
                }

                // Keys sent to the server; gender is whatever the last click or setUser left in
                // the field.
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", userID);
                map.put("name", name);
                map.put("email", email);
                map.put("description", signature);
                map.put("age",Integer.parseInt(age));
                map.put("province", province);
                map.put("city", city);
                map.put("sex", gender);

                // Reapplies the login type label with the same mapping setUser uses.
                if (loginType == 0){
                    login_type.setText(getString(R.string.login_type_phone));
                }else if (loginType == 1){
                    login_type.setText(getString(R.string.login_type_wx));
                }else if(loginType == 2){
                    login_type.setText(getString(R.string.login_type_qq));
                }else if(loginType == 3){
                    login_type.setText(getString(R.string.login_type_sina));
                }else if(loginType == 5){
                    login_type.setText(getString(R.string.login_type_facebook));
                }

                updateMyInfo(map);
            }
        });

        // In edit mode the back button only locks the fields again and restores the edit label; it
        // does not reload the stored values. Outside edit mode it finishes the activity.
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEdit) {
                    showText(false);
                    mTitleBar.setRightTxtBtn(getString(R.string.edit_info));
                    isEdit = false;
                } else {
                    mActivity.finish();
                }
            }
        });
    }


    /**
     * Builds a bottom sheet from the menu resource with gray icons for camera, album and cancel;
     * the cancel item has no case in the selection switch, so choosing it starts nothing.
     */
    private void showPop() {
        BottomSheetMenu menu = new BottomSheetMenu(mActivity);
        new MenuInflater(mActivity).inflate(R.menu.info_bottom_menu, menu);

        MenuItem camera = menu.findItem(R.id.take_photo);
        camera.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_camera))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));

        MenuItem album = menu.findItem(R.id.choose_photo);
        album.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_picture_o))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));

        MenuItem close = menu.findItem(R.id.cancel);
        close.setIcon(new IconicsDrawable(mActivity, getString(R.string.faw_window_close_o))
                .color(ContextCompat.getColor(mActivity, R.color.gray)));

        BottomSheet.Builder builder = new BottomSheet.Builder(mActivity, R.style.BottomSheet_Custom);
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(camera);
        menuItems.add(album);
        menuItems.add(close);
        builder.setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {
                if (LogUtils.DEBUG)
                    Log.e(TAG, "onSheetShown: -----------");
            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                switch (menuItem.getItemId()) {
                    case R.id.choose_photo:
                        //相册
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Below Android M, permissions are granted at install, so the picker
                            // opens directly. STORAGE and CAMERA must match the request codes handled
                            // in listener and rationaleListener.
                            if (!AndPermission.hasPermission(mActivity, Permission.STORAGE)) {
                                AndPermission.with(mActivity).permission(Permission.STORAGE)
                                        .requestCode(PermissionRequestCode.STORAGE)
                                        .rationale(rationaleListener)
                                        .callback(listener)
                                        .start();
                            } else {
                                getPictureFromPhoto();
                            }
                        } else {
                            getPictureFromPhoto();
                        }
                        break;
                    case R.id.take_photo:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Same pattern as the album case, for the camera: request the
                            // permission if missing, else open the camera directly; below Android
                            // M it opens at once.
                            if (!AndPermission.hasPermission(mContext, Permission.CAMERA)) {
                                AndPermission.with(mActivity)
                                        .requestCode(PermissionRequestCode.CAMERA)
                                        .permission(Permission.CAMERA)
                                        .rationale(rationaleListener)
                                        .callback(listener)
                                        .start();
                            } else {
                                getPictureFormCamera();
                            }
                        } else {
                            getPictureFormCamera();
                        }
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {

            }
        }).setMenuItems(menuItems);

        builder.show();
    }

    /**
     * Callback for both permission requests: on success it calls the same method the direct path
     * would have used, keyed by the request code.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            switch (requestCode) {
                case PermissionRequestCode.CAMERA:
                    getPictureFormCamera();
                    break;
                case PermissionRequestCode.STORAGE:
                    getPictureFromPhoto();
                    break;
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {

            switch (requestCode) {
                case PermissionRequestCode.CAMERA:
                    if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                        AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_CAMERA)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.no_camera_right)
                                .setPositiveButton(R.string.to_setting)
                                .setNegativeButton(R.string.lable_cancel, null)
                                .show();
                    }
                    break;
                case PermissionRequestCode.STORAGE:
                    if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                        AndPermission.defaultSettingDialog(mActivity, PermissionRequestCode.SETTING_STORAGE)
                                .setTitle(R.string.hint)
                                .setMessage(R.string.no_sdcard_right)
                                .setPositiveButton(R.string.to_setting)
                                .setNegativeButton(R.string.lable_cancel, null)
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Shown before asking again: resume repeats the permission request, and cancel ends it so the
     * failure callback handles the outcome.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            switch (requestCode) {
                case PermissionRequestCode.CAMERA:
                    AlertDialog.newBuilder(mActivity)
                            .setTitle(R.string.apply_camera_fail)
                            .setMessage(R.string.refuse_camera_right)
                            .setPositiveButton(R.string.again_apply, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rationale.resume();
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    rationale.cancel();
                                }
                            })
                            .show();
                    break;
                case PermissionRequestCode.STORAGE:
                    AlertDialog.newBuilder(mActivity)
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
                                    rationale.cancel();
                                }
                            })
                            .show();
                    break;
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is Activity.RESULT_CANCELED, so a cancelled camera, picker or editor changes
        // nothing.
        if (resultCode == 0) {
            return;
        }

        switch (resultCode) {
            case Activity.RESULT_OK:
                // 111 is the editor's return: it supplies the edited photo path and its working
                // file, and the upload task is started with handler so handleMessage can drive the
                // dialogs.
                if (requestCode == 111 && data != null) {
                    photoAdr = data.getStringExtra("photoPath");
                    tempFile = data.getStringExtra("filePath");

                    userLoad.startPhotoTask(handler, photoAdr, "icon", null, false, null, null, false);
                    return;
                }

                Bundle bundle = new Bundle();
                switch (requestCode) {
                    // The camera returns no data when EXTRA_OUTPUT is given, so its photo is found
                    // by the tempPhotoPath saved in getPictureFormCamera; the gallery's choice
                    // arrives as the intent's URI.
                    case CAMERA_WITH_DATA:
                        bundle.putInt("photoMode", 0);
                        bundle.putString("photoPath", tempPhotoPath);
                        break;
                    case PHOTO_PICKED_WITH_DATA:
                        Uri uri = data.getData();
                        bundle.putInt("photoMode", 1);
                        bundle.putParcelable("photoUri", uri);
                        break;
                }
                // Either source then goes to EditPictureActivity under request code 111, which
                // brings control back to the first branch above.
                Intent intent = new Intent(mActivity, EditPictureActivity.class);
                intent.putExtra("photoHead", bundle);
                startActivityForResult(intent, 111);
                break;
        }
    }

    /**
     * 从相册获取头像
     */
    private void getPictureFromPhoto() {
        // Opens the system picker over external images; the chosen URI comes back under
        // PHOTO_PICKED_WITH_DATA.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
    }

    /**
     * 从相机获取头像
     */
    private void getPictureFormCamera() {
        // Creates DCIM/Camera on external storage if missing and names a new jpg there; the path
        // is kept in tempPhotoPath for onActivityResult.
        File path = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        if (!path.exists())
            path.mkdirs();
        File file = new File(path, FileUtils.getNewFileName() + ".jpg");
        tempPhotoPath = file.getPath();
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri imageUri = FileProvider.getUriForFile(mContext, "com.elmeto.fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 21 the platform copies EXTRA_OUTPUT into the intent's ClipData for capture
        // intents, so the flag alone grants write access; API 16 to 20 need the ClipData set here,
        // and older versions grant the URI to every activity that can handle the intent.
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            ClipData clipData = ClipData.newUri(mContext.getContentResolver(), "A photo", imageUri);
            intent.setClipData(clipData);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList =
                    mContext.getPackageManager()
                            .queryIntentActivities(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, imageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA_WITH_DATA);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.civ_info:
                showPop();
                break;
            case R.id.male_part:
                gender = 0;
                noSexTextView.setVisibility(View.GONE);
                femalePart.setVisibility(View.VISIBLE);
                malePart.setVisibility(View.VISIBLE);
                femaleIcon.setColor(ContextCompat.getColor(mActivity, R.color.gray));
                femaleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.gray));
                maleIcon.setColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
                maleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
                break;
            case R.id.female_part:
                gender = 1;
                noSexTextView.setVisibility(View.GONE);
                femalePart.setVisibility(View.VISIBLE);
                malePart.setVisibility(View.VISIBLE);
                femaleIcon.setColor(ContextCompat.getColor(mActivity, R.color.md_pink_300));
                femaleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.md_pink_300));
                maleIcon.setColor(ContextCompat.getColor(mActivity, R.color.gray));
                maleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.gray));
                break;
            default:
                break;
        }
    }

    /**
     * 更新性别控件
     */
    private void updateGenderPart(boolean isMale) {
        noSexTextView.setVisibility(View.GONE);
        if (isMale) {
            gender = 0;
            malePart.setVisibility(View.VISIBLE);
            femalePart.setVisibility(View.GONE);
            maleIcon.setColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
            maleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
        } else {
            gender = 1;
            malePart.setVisibility(View.GONE);
            femalePart.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) femalePart.getLayoutParams();
            layoutParams.leftMargin = 0;
            femalePart.setLayoutParams(layoutParams);
            femaleIcon.setColor(ContextCompat.getColor(mActivity, R.color.md_pink_300));
            femaleTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.md_pink_300));
        }
    }

    @Override
    protected int setLayoutResouceId() {
        // The layout that holds every view id looked up in initView.
        return R.layout.fragment_info;
    }
}
