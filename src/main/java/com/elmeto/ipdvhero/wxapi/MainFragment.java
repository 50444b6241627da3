/*
 * Hosts the app's main screen: three pager pages (content, social, device) under a bottom tab
 * strip, plus a side drawer whose entries open other screens or sign the user out. initView first
 * starts a permission screen, and only when it returns does onActivityResult ask the server for
 * the license text and the latest app version. UpdateService is bound so its force-update
 * callbacks drive a progress dialog and a retry-or-exit dialog. NetConnectReceiver callbacks retry
 * whichever of those two requests failed. EventBus events dim or light the floating button,
 * refresh the unread badges, reload the user name or sign out. Each onStart re-registers
 * receivers, recounts the badges and pulls the user's profile into the local database before
 * redrawing the avatar.
 */
package com.elmeto.ipdvhero.wxapi;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.facebook.login.LoginManager;
import com.obsalor.AppRedDotUtil;
import com.obsalor.NetConnectReceiver;
import com.obsalor.NotifyClickReceiver;
import com.squareup.picasso.Picasso;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.account.InfoActivity;
import com.elmeto.ipdvhero.account.LoginActivity;
import com.elmeto.ipdvhero.appupdate.MyUpdateReciver;
import com.elmeto.ipdvhero.appupdate.UpdateAppBean;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.appupdate.VersionUtil;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.daemon.DaemonEnv;
import com.elmeto.ipdvhero.device.DeviceFragment;
import com.elmeto.ipdvhero.device.DvPreviewActivity;
import com.elmeto.ipdvhero.friendpck.FriendListActivity;
import com.elmeto.ipdvhero.mall.goods.GoodsListActivity;
import com.elmeto.ipdvhero.me.MyContentFragment;
import com.elmeto.ipdvhero.message.MessageActivity;
import com.elmeto.ipdvhero.permission.LoginPermissionActivity;
import com.elmeto.ipdvhero.retrofit.bean.AppVersionResBean;
import com.elmeto.ipdvhero.retrofit.bean.LicenseInfoResBean;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.setting.BlackListActivity;
import com.elmeto.ipdvhero.setting.FamilyActivity;
import com.elmeto.ipdvhero.setting.HelpActivity;
import com.elmeto.ipdvhero.setting.SettingsActivity;
import com.elmeto.ipdvhero.social.SocialFragment;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.JudgeLanguageutil;
import com.elmeto.ipdvhero.utils.LatticeUtil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.utils.okhttputils.DataCallBack;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceManager;
import com.elmeto.ipdvhero.utils.okhttputils.ServiceUtil;
import com.elmeto.ipdvhero.utils.okhttputils.UserLoad;
import com.elmeto.ipdvhero.view.CustomLawDialog;
import com.elmeto.ipdvhero.view.FloatDragView;
import com.elmeto.ipdvhero.view.ImageCircleView;
import com.elmeto.ipdvhero.view.NoScrollViewPager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * UpdateService calls the ForceUpdateListener methods once mConnection has registered this
 * fragment. NetConnectReceiver calls the NetStatus methods. The OnClickListener part serves the
 * drawer entries wired in setListener.
 */
public class MainFragment extends BaseFragment
        implements UpdateService.ForceUpdateListener, NetConnectReceiver.NetStatus, View.OnClickListener {
    private static final String TAG = "MainFragment";

    /**
     * Fired from the watcher that getEditView attaches to edit_my, with the label's new text, each
     * time that text changes.
     */
    public interface TextChangeListener {
        void onTextChange(String text);
    }

    private NetConnectReceiver mNetConnectReceiver;
    private DrawerLayout drawerLayout;
    private ImageView fab;
    private NoScrollViewPager mPager;
    private TabLayout tabLayout;
    private ArrayList<Fragment> mFragments;
    private MyContentFragment myContentFragment;
    private SocialFragment socialFragment;
    private DeviceFragment deviceFragment;
    private ImageCircleView iv_circle;
    private TextView tv_username;
    private RelativeLayout mMall;
    private Context mContext;
    private UserDao mUserDao;
    private User user;
    private TextView edit_my;
    private TextChangeListener mTextChangeListener;
    /**
     * index and meIndex both start at -1. This class only stores them for others through the
     * getters and setters near the end and never reads them itself.
     */
    private int index = -1;
    private int meIndex = -1;
    private Toolbar mToolbar;
    private RelativeLayout msg_part; // 消息
    private RelativeLayout friendPart; // 好友
    private TextView message_count_tool_bar, message_count;
    private RelativeLayout blackListPart;
    private RelativeLayout helpPart;
    private RelativeLayout setPart;
    private RelativeLayout emergencyPart; // 应急
    private RelativeLayout signOutPart;
    private MyUpdateReciver myUpdateReciver;
    private NotifyClickReceiver mNotifyClickReceiver;  // 监听通知栏点击事件
    private ProgressDialog mForceUpdateDialog;   //强制升级进度对话框
    private AlertDialog alertDialog;
    // 是否有网络连接中断
    private boolean isAppNetError = false, isAppLawLoadingError = false;

    /**
     * Stays null until the service connects and is reset on disconnect, so onDestroyView can tell
     * whether it still has a binding to release.
     */
    private UpdateService mUpdateService;
    private UserLoad userLoad;
    private static final int PERMISSION_ACTIVITY_REQUEST_CODE = 1001;

    /**
     * Message code sent by onUpdateErrorException so that the retry dialog is built in
     * handleMessage on the handler's thread, not inside the service callback.
     */
    private final int UPDATE_ERROR = 2;     // 显示升级失败，重新升级dialog

    /**
     * On connect, registers this fragment as the force-update listener; without this step no
     * progress or failure callbacks arrive.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpdateService.MyBinder binder = (UpdateService.MyBinder) service;
            mUpdateService = binder.getService();
            mUpdateService.registerForceUpdateListener(MainFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpdateService = null;
        }
    };

    /**
     * Acts only if a force-update progress dialog has been created, meaning a forced download was
     * shown at some point. It replaces that dialog with one offering to download again or to quit
     * the app.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_ERROR:
                if (mForceUpdateDialog != null) {
                    if (mForceUpdateDialog.isShowing()) {
                        mForceUpdateDialog.dismiss();
                    }
                    // Closes any earlier alert first, so repeated errors never stack several
                    // dialogs.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.version_update)
                            .setMessage(R.string.network_exception)
                            .setPositiveButton(R.string.re_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // 通知重新下载安装包
                                    Intent it = new Intent();
                                    // Re-download is requested by broadcast; the download code is
                                    // expected to listen for this action.
                                    it.setAction("RE_DOWNLOAD_PK");
                                    mActivity.sendBroadcast(it);
                                }
                            })
                            .setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Lets the analytics SDK save its session data before the
                                    // process is killed on the next line.
                                    MobclickAgent.onKillProcess(mActivity.getApplicationContext());
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_main;
    }

    /**
     * Started for a result so that onActivityResult receives PERMISSION_ACTIVITY_REQUEST_CODE when
     * the screen closes.
     */
    private void showPermissionActivity() {
        OpenActivityUtil.openActivityForResult(mActivity, LoginPermissionActivity.class,
                PERMISSION_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Routes results by request code. The device page's permission result is forwarded to
     * deviceFragment so that its own handler runs. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LogUtils.DEBUG)
            Log.e("MainFragment", "onActivityResult: get result!!!! requestCode = " + requestCode);
        switch (requestCode) {

            // The license prompt, version check and file renames run only after the permission
            // screen returns, whatever its resultCode.
            case PERMISSION_ACTIVITY_REQUEST_CODE:
                //提示应用法律许可
                getAppLicense();
                //检查更新
                getCloudAppVersion();
                // The license and version requests above are asynchronous, so these renames run at
                // once and do not wait for either reply.
                PathUtil.renameFile();
                PathUtil.renameFiles(PathUtil.getDownloadPicture());
                PathUtil.renameFiles(PathUtil.getDownloadVideo());
                break;
            // Page 2's fragment owns this request code; this fragment only passes the result
            // along.
            case DeviceFragment.REQUEST_CODE_PERMISSION:
                deviceFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Opens the permission screen before anything else. It then registers receivers, starts the
     * device daemon, subscribes to EventBus, builds the three pages and the drawer, sets up the
     * floating button, binds UpdateService and selects the social page.
     */
    @Override
    protected void initView() {
        showPermissionActivity();

        mContext = MainApplication.getContext();
        registerReceiver();

        TextView config = (TextView) findViewById(R.id.config);
        // The config label is visible only in developer mode.
        if (PreferencesUtil.isDeveloper())
            config.setVisibility(View.VISIBLE);
        else config.setVisibility(View.GONE);

        DaemonEnv.initialize(mContext, DeviceService.class, 1000);

        // The guard keeps a second registration of the same subscriber from failing, since
        // EventBus throws when an object is registered twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mPager = (NoScrollViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_findfragment_title);
        iv_circle = (ImageCircleView) findViewById(R.id.iv_circle);
        tv_username = (TextView) findViewById(R.id.tv_username);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        RelativeLayout coordinate_view = (RelativeLayout) findViewById(R.id.coordinate_view);
        mMall = (RelativeLayout) findViewById(R.id.rl_mall);

        msg_part = (RelativeLayout) findViewById(R.id.msg_part);
        message_count = (TextView) findViewById(R.id.message_count);
        friendPart = (RelativeLayout) findViewById(R.id.friend_part);
        emergencyPart = (RelativeLayout) findViewById(R.id.emergency_part);

        blackListPart = (RelativeLayout) findViewById(R.id.rl_black_list);
        helpPart = (RelativeLayout) findViewById(R.id.rl_help);
        setPart = (RelativeLayout) findViewById(R.id.set_part);
        signOutPart = (RelativeLayout) findViewById(R.id.sign_out_part);

        myContentFragment = new MyContentFragment();
        socialFragment = new SocialFragment();
        // List order fixes the page indexes used everywhere else: 0 is the content page, 1 the
        // social page, 2 the device page. onBackPressed, the tab listener and the tab icons all
        // assume this order.
        mFragments = new ArrayList<>();
        mFragments.add(myContentFragment);
        mFragments.add(socialFragment);

        deviceFragment = new DeviceFragment();
        mFragments.add(deviceFragment);

        userLoad = UserLoad.getInstance();
        mUserDao = userLoad.getmUserDao();
        // With three pages, a limit of two on each side keeps every page alive whichever one is
        // current.
        mPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(mPager);

        TabsPageAdapter mFindFragmentPagerAdapter = new TabsPageAdapter(mActivity.getSupportFragmentManager());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        message_count_tool_bar = (TextView) findViewById(R.id.message_count_tool_bar);
        if (null != mToolbar) {
            ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);
        }
        // syncState draws the toolbar's drawer indicator in its current state, and adding the
        // toggle as a drawer listener keeps that indicator in step as the drawer opens and closes.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(mActivity, drawerLayout, mToolbar, R.string.open,
                R.string.close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        mPager.setNoScroll(true);

        // The drawer shows the cached name from the local database first; getMyInformation
        // replaces it later with server data.
        user = mUserDao.queryUser(PreferencesUtil.getUserId());
        if (null != user) {
            tv_username.setText(user.getUsername());
        }
        mPager.setAdapter(mFindFragmentPagerAdapter);
        // Tabs exist only once the adapter is set on the line above, so custom views are attached
        // here; the null checks cover a missing tab.
        TabLayout.Tab tabAt = tabLayout.getTabAt(0);
        if (tabAt != null)
            tabAt.setCustomView(getTabIcon(R.string.me, R.drawable.nav_menu_1, false));
        TabLayout.Tab tabAt1 = tabLayout.getTabAt(1);
        // Tab 1 starts with the highlighted icon and blue text to match setCurrentItem(1) at the
        // end of this method.
        if (tabAt1 != null)
            tabAt1.setCustomView(getTabIcon(R.string.social, R.drawable.nav_menu_2_pre, true));
        TabLayout.Tab tabAt2 = tabLayout.getTabAt(2);
        if (tabAt2 != null)
            tabAt2.setCustomView(getTabIcon(R.string.device, R.drawable.nav_menu_3, false));

        // fab设置
        fab = FloatDragView.addFloatDragView(mActivity, coordinate_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServiceUtil.sDvRegistered) {
                    OpenActivityUtil.openActivity(mActivity, DvPreviewActivity.class);
                } else {
                    ToastUtil.show(R.string.mainfragment_not_connect);
                }

            }
        });

        // An alpha of 0.5 marks the button as not connected and 1 marks it as connected;
        // onServiceEvent flips these later on CONNECTED and DISCONNECTED.
        fab.setAlpha(0.5f);
        if (ServiceUtil.sDvRegistered) {
            String userName = userLoad.getUserName();
            // When a device is already registered, the user name is sent to it at once.
            showName(userName);
            fab.setAlpha(1f);
        } else {
            fab.setAlpha(0.5f);
        }

        // 绑定升级服务
        Intent intent = new Intent(mActivity, UpdateService.class);
        // BIND_AUTO_CREATE starts UpdateService if it is not running; the binding is released in
        // onDestroyView.
        mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        mPager.setCurrentItem(1);
    }

    /**
     * Builds one bottom tab view from bottom_tab_layout. The unread badge is kept only on the "me"
     * tab, and isCustomColor paints the title blue, otherwise leaving the layout's own color.
     */
    private View getTabIcon(int titleResId, int drawableResId, boolean isCustomColor) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bottom_tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(getString(titleResId));

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(drawableResId);

        if (isCustomColor)
            tv.setTextColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
        if (titleResId == R.string.me)
            view.findViewById(R.id.message_count).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.message_count).setVisibility(View.GONE);
        return view;
    }


    /**
     * Each receiver is created and registered only while its field is null, so calls from both
     * initView and onStart register it once. The network receiver goes straight to the activity,
     * while the other two go through SystemUtil.registerAppReceiver.
     */
    private void registerReceiver() {
        // 注册网络连接广播接收者
        if (mNetConnectReceiver == null) {
            mNetConnectReceiver = new NetConnectReceiver(this);
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mActivity.registerReceiver(mNetConnectReceiver, mFilter);
        }

        // 注册app本地更新广播接收者
        if (myUpdateReciver == null) {
            myUpdateReciver = new MyUpdateReciver(mActivity);
            IntentFilter myUpdateFilter = new IntentFilter();
            myUpdateFilter.addAction(ConstantPool.APP_UPDATE_ACTION);
            myUpdateFilter.addAction(ConstantPool.APP_WIFI_COMING);
            SystemUtil.registerAppReceiver(mActivity, myUpdateReciver, myUpdateFilter);
        }

        // 注册接收通知条点击的广播
        if (mNotifyClickReceiver == null) {
            mNotifyClickReceiver = new NotifyClickReceiver();
            IntentFilter myFilter = new IntentFilter();
            myFilter.addAction("com.elmeto.ipdvhero.message.notification.click");
            myFilter.addAction("com.elmeto.ipdvhero.app.process.close");
            myFilter.addAction("com.elmeto.ipdvhero.aap.process.open");
            SystemUtil.registerAppReceiver(mActivity, mNotifyClickReceiver, myFilter);
        }
    }

    /**
     * Each field is nulled after it is unregistered, so the registerReceiver call in the next
     * onStart builds and registers fresh receivers.
     */
    private void unRegisterReceiver() {
        try {
            mActivity.unregisterReceiver(mNetConnectReceiver);
            mNetConnectReceiver = null;
            mActivity.unregisterReceiver(myUpdateReciver);
            myUpdateReciver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the tab strip as the TabLayout's first child, holding one view per tab, and makes
     * every tab view clickable or not.
     */
    public void setTabEnable(boolean enable) {
        if (tabLayout != null) {
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                if (tabView != null) {
                    tabView.setClickable(enable);
                }
            }
        }
    }


    /**
     * Asks the device for its resolution and takes the width from the text between the last '='
     * and the last 'x'. For a reply "resolution=1280x720", '=' is at index 10 and 'x' at 15, so
     * substring(11, 15) gives 1280. LatticeUtil then builds a bitmap of the user name for that
     * width and writes it to the device host and port on a new thread. A failed request is
     * ignored.
     */
    private void showName(final String userName) {
        String getResolutionUrl = PathUtil.getBasePath() + "getresolution.cgi?-act=get";

        ServiceManager.getWidthHeight(mActivity, getResolutionUrl, new DataCallBack() {
            @Override
            public void requestSuccess(String result) {
                if (result.contains("resolution")) {
                    int start = result.lastIndexOf("=");
                    int end = result.lastIndexOf("x");
                    String substring = result.substring(start + 1, end);
                    final int width = Integer.parseInt(substring);
                    final LatticeUtil latticeUtil = new LatticeUtil(userName, width);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(PathUtil.getIpdvhero() + "Lattice" +
                                    File.separator + "userName2.bmp");
                            latticeUtil.write(file, PathUtil.HOST, PathUtil.USERNAME_PORT,
                                    PathUtil.USERNAME_FILETYPE, null);
                        }
                    }).start();
                }
            }

            @Override
            public void requestFailure(int statusCode) {

            }
        });
    }


    /**
     * Fetches the license for the current language and handles the reply on the main thread. A
     * failure sets isAppLawLoadingError so that onNetComing can request it again.
     */
    private void getAppLicense() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("language", JudgeLanguageutil.getLanguage());
        HttpPackaging.getInstance(HttpPackaging.TYPE_TEST_TOKEN).getLicense(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LicenseInfoResBean>() {
                    @Override
                    protected void onError(ApiException e) {
                        isAppLawLoadingError = true;
                    }

                    @Override
                    public void onNext(LicenseInfoResBean baseResponse) {
                        isAppLawLoadingError = false;
                        int id = baseResponse.data.id;
                        int version = baseResponse.data.version;
                        String content = baseResponse.data.content;

                        // Element 0 holds the accepted version and element 1 the accepted id, with
                        // -1 meaning nothing has been accepted yet.
                        int[] appLawVersioID = PreferencesUtil.getAppLawVersioID();
                        int lawVersion = appLawVersioID[0];
                        int lawId = appLawVersioID[1];

                        // The dialog shows when nothing is stored, when the server version is
                        // newer, or when the id differs. With {3, 7} stored, a reply of version 4
                        // id 7 or version 3 id 8 shows it, while version 2 id 7 does not.
                        if (lawVersion == -1 || lawId == -1 ||
                                version > lawVersion || lawId != id) {
                            new CustomLawDialog(mActivity, id, version, content).show();
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Passes back presses to the content or social page and returns their answer. On the device
     * page it returns false.
     */
    public boolean onBackPressed() {
        boolean resultflag = false;
        if (mPager.getCurrentItem() == 0 && myContentFragment != null) {
            resultflag = myContentFragment.onBackPressed();
        } else if (mPager.getCurrentItem() == 1 && socialFragment != null) {
            resultflag = socialFragment.onBackPressed();
        }
        return resultflag;
    }

    /**
     * Runs on the main thread, so the cases below can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceEvent(EventBusEvent event) {
        switch (event.getEvent()) {
            // DISCONNECTED is also posted by signOut while a device is registered, which dims the
            // button before the activity closes.
            case "DISCONNECTED":
                fab.setAlpha(0.5f);
                break;
            case "CONNECTED":
                fab.setAlpha(1f);
                break;

            case "com.elmeto.ipdvhero.jpush.message.come":
                initRedDotCount();
                break;

            case "UPDATE_USERINFO_SUCCESS":
                // Another screen has changed the stored user, so the name is read from the
                // database again.
                user = mUserDao.queryUser(PreferencesUtil.getUserId());
                if (null != user) {
                    tv_username.setText(user.getUsername());
                }
                break;

            case "FACEBOOK_TOKEN_EXPIRES":
                // An expired Facebook token logs out exactly as the drawer's sign-out entry does.
                signOut();
                break;

            default:
                break;
        }
    }


    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    private String getLocalVersion() {
        // Returns the installed versionName, or null if the package lookup fails;
        // getCloudAppVersion compares it with the server's versions.
        String versionName = null;
        PackageManager manager;
        PackageInfo info;
        try {
            manager = mContext.getPackageManager();
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    public RelativeLayout getChangePart() {
        // Looked up again on every call instead of being cached; the same holds for getTabLayout,
        // getMeTitle and getDeviceTitle below.
        RelativeLayout change_part = (RelativeLayout) findViewById(R.id.right_part);
        return change_part;
    }

    // my编辑状态
    public TextView getEditView() {
        // Each call adds another watcher, alongside any added earlier. When the text equals the
        // edit_1 string the stored edit status becomes false, and any other text makes it true.
        // The text is then passed to mTextChangeListener, which must be set through
        // setTextChangeListener before the label first changes.
        edit_my = (TextView) findViewById(R.id.edit_my);
        edit_my.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.equals(getString(R.string.edit_1)))
                    PreferencesUtil.setMainfragmentEditStatus(false);
                else PreferencesUtil.setMainfragmentEditStatus(true);
                mTextChangeListener.onTextChange(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return edit_my;
    }

    public void setEditMy(String s) {
        // Looks the label up lazily, so this works even when getEditView has never been called;
        // showEdit and hideEdit do the same.
        if (null == edit_my) {
            edit_my = (TextView) findViewById(R.id.edit_my);
        }
        edit_my.setText(s);
    }

    public void showEdit() {
        if (null == edit_my) {
            edit_my = (TextView) findViewById(R.id.edit_my);
        }
        edit_my.setVisibility(View.VISIBLE);
    }

    public void hideEdit() {
        if (null == edit_my) {
            edit_my = (TextView) findViewById(R.id.edit_my);
        }
        edit_my.setVisibility(View.GONE);
    }

    /**
     * 获取服务器APP版本信息并提示软件更新
     */
    private void getCloudAppVersion() {
        // The reply is observed on an io thread, so onNext runs off the main thread. It stores the
        // server version, then calls VersionUtil.startUpdate with the local version and the
        // server's bucket, key, notes and checksum. A failure sets isAppNetError for a retry in
        // onNetComing.
        HashMap<String, Integer> map = new HashMap<>();
        map.put("os", 0);
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).getAppVersion(map)
                .observeOn(Schedulers.io())
                .subscribe(new MyObserver<AppVersionResBean>() {

                    @Override
                    public void onNext(AppVersionResBean versionResBean) {
                        isAppNetError = false;
                        String newestVer = versionResBean.data.version;
                        PreferencesUtil.setAppServerVersion(newestVer);
                        String version = getLocalVersion();
                        String bucket = versionResBean.data.bucket;
                        String key = versionResBean.data.key;
                        String content = versionResBean.data.detail;
                        String md5 = versionResBean.data.checksum;
                        String minVersion = versionResBean.data.minVersion;
                        boolean flag = versionResBean.data.forceUpdate;
                        // A non-empty minVersion for which VersionUtil.checkVersion(local,
                        // minVersion) returns true forces the update even when the server's
                        // forceUpdate flag is false.
                        if (!TextUtils.isEmpty(minVersion) && VersionUtil.checkVersion(version, minVersion)) {
                            flag = true;
                        }
                        VersionUtil.startUpdate(
                                mActivity,
                                newestVer,
                                version,
                                bucket,
                                key,
                                content,
                                flag,
                                VersionUtil.APP_TYPE,
                                md5);
                    }

                    @Override
                    protected void onError(ApiException e) {
                        isAppNetError = true;
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Recolors an existing custom tab view, blue when selected and gray otherwise, and swaps its
     * icon. Setting the same view back makes the tab show the change.
     */
    private void changeTabIcon(int index, int resId, boolean isColor) {
        TabLayout.Tab tabAt = tabLayout.getTabAt(index);
        if (tabAt != null) {
            View customView = tabAt.getCustomView();
            if (customView != null) {
                TextView tv = (TextView) customView.findViewById(R.id.title);
                ImageView iv = (ImageView) customView.findViewById(R.id.icon);
                if (isColor) {
                    tv.setTextColor(ContextCompat.getColor(mActivity, R.color.normal_blue));
                } else tv.setTextColor(ContextCompat.getColor(mActivity, R.color.gray));
                iv.setImageResource(resId);
                tabAt.setCustomView(customView);
            }
        }
    }

    /**
     * Uses the views that initView assigned, so it relies on initView having run first.
     */
    @Override
    protected void setListener() {
        iv_circle.setOnClickListener(this);
        friendPart.setOnClickListener(this);
        mMall.setOnClickListener(this);
        emergencyPart.setOnClickListener(this);
        blackListPart.setOnClickListener(this);
        helpPart.setOnClickListener(this);
        msg_part.setOnClickListener(this);
        setPart.setOnClickListener(this);
        signOutPart.setOnClickListener(this);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab gets its highlighted icon and blue text while the other two get
                // plain icons and gray. Then the header switches by page: content shows the change
                // part and the "me" tabs, social shows the device tab row, and device shows only
                // its title.
                switch (tab.getPosition()) {
                    case 0:
                        changeTabIcon(0, R.drawable.nav_menu_1_pre, true);
                        changeTabIcon(1, R.drawable.nav_menu_2, false);
                        changeTabIcon(2, R.drawable.nav_menu_3, false);

                        getChangePart().setVisibility(View.VISIBLE);
                        getMeTitle().setVisibility(View.VISIBLE);
                        getDeviceTitle().setVisibility(View.GONE);
                        getTabLayout().setVisibility(View.GONE);
                        // The content and social pages are told when they become current; the
                        // device page gets no such call.
                        myContentFragment.onPageChanged(true);
                        break;
                    case 1:
                        changeTabIcon(0, R.drawable.nav_menu_1, false);
                        changeTabIcon(1, R.drawable.nav_menu_2_pre, true);
                        changeTabIcon(2, R.drawable.nav_menu_3, false);

                        getChangePart().setVisibility(View.GONE);
                        getMeTitle().setVisibility(View.GONE);
                        getDeviceTitle().setVisibility(View.GONE);
                        getTabLayout().setVisibility(View.VISIBLE);
                        socialFragment.onPageChanged();
                        break;
                    case 2:
                        changeTabIcon(0, R.drawable.nav_menu_1, false);
                        changeTabIcon(1, R.drawable.nav_menu_2, false);
                        changeTabIcon(2, R.drawable.nav_menu_3_pre, true);

                        getChangePart().setVisibility(View.GONE);
                        getMeTitle().setVisibility(View.GONE);
                        getDeviceTitle().setVisibility(View.VISIBLE);
                        getTabLayout().setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Posts the edit-status reset event whenever a page other than the content page
            // becomes current.
            @Override
            public void onPageSelected(int position) {
                if (position != 0)
                    EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.edit.status.init"));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each drawer entry opens its screen and then closes the drawer after a short handler delay:
     * 50 ms, or 100 ms for settings. Sign-out closes no drawer because signOut finishes the
     * activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_circle:  // 头像，进入信息页
                OpenActivityUtil.openActivity(mActivity, null, InfoActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.msg_part:       //点击消息，进入消息页
                OpenActivityUtil.openActivity(mActivity, MessageActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.friend_part:               // 点击好友，进入好友列表页
                OpenActivityUtil.openActivity(mActivity, FriendListActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.emergency_part: // 点击应急
                OpenActivityUtil.openActivity(mActivity, FamilyActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.rl_mall: // 点击商城，进入商城列表页
                OpenActivityUtil.openActivity(mActivity, GoodsListActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.rl_black_list: // 点击黑名单,进入黑名单页
                OpenActivityUtil.openActivity(mActivity, BlackListActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.rl_help: // 点击帮助,进入帮助页
                OpenActivityUtil.openActivity(mActivity, HelpActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 50);
                break;
            case R.id.set_part: // 点击设置,进入系统设置页
                OpenActivityUtil.openActivity(mActivity, SettingsActivity.class);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();
                    }
                }, 100);
                break;
            case R.id.sign_out_part: // 点击注销
                signOut();
                break;
        }

    }

    /**
     * Runs only when the application is a MainApplication. The login type is read before
     * PreferencesUtil.loginOut and userLoad.close, because the database is closed after that. The
     * activity is finished whichever branch runs.
     */
    private void signOut() {
        Application application = mActivity.getApplication();
        // 退出登录
        if (application instanceof MainApplication) {
            // 取消红点提示
            AppRedDotUtil.getInstance().clearAllRedDot();

            // 获取登录方式
            User user = mUserDao.queryUser(PreferencesUtil.getUserId());
            // Stays -1 when no user is stored. No branch below matches -1, so no login screen
            // opens, and every branch that reads user.getMobile() runs only when user is not null.
            int regType = -1;
            if (user != null) {
                regType = user.getRegType();
            }

            PreferencesUtil.loginOut();
            // 关闭数据库
            userLoad.close();
            // 停止后台通信服务
            DeviceService.sendCommand(mActivity, DeviceService.DeviceServiceCommand.LOGINOUT);
            // The event reaches this fragment's own onServiceEvent as well, dimming the floating
            // button.
            if (ServiceUtil.sDvRegistered)
                EventBus.getDefault().post(new EventBusEvent("DISCONNECTED"));

            // 退出登录
            if (regType == 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("mobile", user.getMobile());
                OpenActivityUtil.openActivity(getActivity(), bundle, LoginActivity.class);
            } else if (regType == 1) {
                // 删除微信授权
                UMShareAPI.get(mActivity).deleteOauth(mActivity,
                        SHARE_MEDIA.WEIXIN, listener);
                OpenActivityUtil.openActivity(getActivity(), LoginActivity.class);
            } else if (regType == 2) {
                // 删除QQ授权
                UMShareAPI.get(mActivity).deleteOauth(mActivity,
                        SHARE_MEDIA.QQ, listener);
                OpenActivityUtil.openActivity(getActivity(), LoginActivity.class);
            } else if (regType == 3) {
                // 删除新浪微博授权
                UMShareAPI.get(mActivity).deleteOauth(mActivity,
                        SHARE_MEDIA.SINA, listener);
                OpenActivityUtil.openActivity(getActivity(), LoginActivity.class);
            } else if (regType == 5) {

                // 删除FaceBook信息
                LoginManager.getInstance().logOut();
                OpenActivityUtil.openActivity(getActivity(), LoginActivity.class);
            }  else if (regType == 4) {
                Bundle bundle = new Bundle();
                bundle.putLong("mobile", user.getMobile());
                OpenActivityUtil.openActivity(getActivity(), bundle, LoginActivity.class);
            }
            mActivity.finish();
        }

    }

    /**
     * Serves the pages straight from mFragments by position. FragmentPagerAdapter calls getItem
     * only for positions that have no fragment in the manager yet.
     */
    private class TabsPageAdapter extends FragmentPagerAdapter {

        TabsPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }

    public void setTextChangeListener(TextChangeListener listener) {
        mTextChangeListener = listener;
    }

    public NoScrollViewPager getPager() {
        return mPager;
    }

    public int getIndex() {
        return index;
    }

    public int getMeIndex() {
        return meIndex;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMeIndex(int meIndex) {
        this.meIndex = meIndex;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Returns the device header's tab row (R.id.tablayout_device), not the bottom tabLayout field.
     */
    public TabLayout getTabLayout() {
        return (TabLayout) findViewById(R.id.tablayout_device);
    }

    public TabLayout getMeTitle() {
        return (TabLayout) findViewById(R.id.tablayout_me);
    }

    public TextView getDeviceTitle() {
        return (TextView) findViewById(R.id.tv_title_device);
    }

    /**
     * Runs only while UpdateService is bound: it removes leftover failed download files and then
     * releases the binding.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUpdateService != null) {
            // 退出APP清空所有错误的下载文件
            mUpdateService.deleteErrorFilesForAppExit();
            // 退出APP断开服务
            mActivity.unbindService(mConnection);
        }
    }

    /**
     * Pairs with onStart: the two receivers that unRegisterReceiver handles are dropped here and
     * registered again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        unRegisterReceiver();
    }

    /**
     * Each time the fragment becomes visible, the badges are recounted and the profile is fetched
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver();
        initRedDotCount();
        getMyInformation();
    }

    /**
     * Applies the same rule to the drawer badge, the toolbar badge and the badge on tab 0: a count
     * of 0 or less hides them, 42 shows "42", and 150 shows "99+".
     */
    private void initRedDotCount() {
        int totalCount = AppRedDotUtil.getInstance().getRedDotCount();
        if (totalCount > 99) {
            message_count.setVisibility(View.VISIBLE);
            message_count_tool_bar.setVisibility(View.VISIBLE);
            message_count.setText("99+");
            message_count_tool_bar.setText("99+");
        } else if (totalCount <= 0) {
            message_count.setVisibility(View.GONE);
            message_count_tool_bar.setVisibility(View.GONE);
        } else {
            message_count.setVisibility(View.VISIBLE);
            message_count_tool_bar.setVisibility(View.VISIBLE);
            message_count.setText("" + totalCount);
            message_count_tool_bar.setText("" + totalCount);
        }

        TabLayout.Tab tabAt = tabLayout.getTabAt(0); // 获取"我"对应的红点
        if (tabAt != null) {
            View customView = tabAt.getCustomView();
            if (customView != null) {
                TextView tv = (TextView) customView.findViewById(R.id.message_count);
                if (totalCount <= 0) tv.setVisibility(View.GONE);
                else if (totalCount > 99) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText("99+");
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText("" + totalCount);
                }
            }
        }

    }

    /**
     * 获取我的信息
     */
    private void getMyInformation() {
        // bindToLifecycle ties the request to this fragment's lifecycle. doOnNext runs on an io
        // thread and writes each profile field into the local database, then posts to the handler
        // so the avatar and name are redrawn on the main thread. The subscriber's callbacks are
        // empty, so errors leave the cached data unchanged.
        if (LogUtils.DEBUG)
            Log.e(TAG, "getMyInformation: uid = " + PreferencesUtil.getUserId());
        HashMap<String, Object> map = new HashMap<>();
        map.put("uid", PreferencesUtil.getUserId());
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getUserInfo(map)
                .compose(this.<LoginResBean>bindToLifecycle())
                .observeOn(Schedulers.io())
                .doOnNext(new Action1<LoginResBean>() {
                    @Override
                    public void call(LoginResBean loginResBean) {
                        LoginResBean.UserInfo data = loginResBean.getData();
                        final String userName = data.name;
                        String email = data.email;

                        String country = data.country;
                        String province = data.province;
                        String city = data.city;

                        String description = data.description;
                        String userId = PreferencesUtil.getUserId();
                        // A random query suffix from 0 to 999 makes the stored URL differ between
                        // fetches, for example icon_url followed by "?417". Picasso caches by URL,
                        // so a new URL makes it load the image again.
                        String headPhotoAdr = data.icon_url + "?" + ((new Random()).nextInt(1000));
                        String age = "" + data.age;

                        mUserDao.update(userId, "username", userName);
                        mUserDao.update(userId, "email", email);

                        mUserDao.update(userId, "country", country);
                        mUserDao.update(userId, "province", province);
                        mUserDao.update(userId, "city", city);

                        mUserDao.update(userId, "description", description);
                        mUserDao.update(userId, "headPhotoAdr", headPhotoAdr);
                        mUserDao.update(userId, "age", age);
                        handler.post(new Runnable() {
                            public void run() {
                                // 数据库数据加载完成，更新图标
                                getUserIcon();
                                // 更新用户名称
                                if (ServiceUtil.sDvRegistered)
                                    showName(userName);
                            }
                        });

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MyObserver<LoginResBean>() {
                    @Override
                    public void onNext(LoginResBean loginResBean) {
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mActivity.unregisterReceiver(mNotifyClickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }


    /**
     * Reloads the user from the database. An empty photo path shows the default head; otherwise
     * Picasso loads the URL and falls back to the same default image on error.
     */
    private void getUserIcon() {
        user = mUserDao.queryUser(PreferencesUtil.getUserId());
        if (null != user) {
            String userIconPath = user.getHeadPhotoAdr();
            if (TextUtils.isEmpty(userIconPath))
                iv_circle.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.def_head));
            else {
                if (LogUtils.DEBUG)
                    Log.e(TAG, "getUserIcon: icon = " + userIconPath);
                Picasso.with(getContext()).load(userIconPath).error(R.drawable.def_head)
                        .into(iv_circle);
            }
            tv_username.setText(user.getUsername());
        }
    }

    /**
     * Reuses one dialog across calls. The maximum is 100, so progress values are percentages, and
     * the message names a firmware or an app update depending on UpdateAppBean.isAppFirmWare.
     */
    private void showForceUpdateDialog() {
        if (mForceUpdateDialog == null) {
            mForceUpdateDialog = new ProgressDialog(mActivity);
        }
        mForceUpdateDialog.setCanceledOnTouchOutside(false);
        mForceUpdateDialog.setMax(100);
        String updateString = getString(UpdateAppBean.isAppFirmWare ? R.string.firmware_updating : R.string.app_update_title);
        mForceUpdateDialog.setMessage(updateString);
        mForceUpdateDialog.setTitle(R.string.version_update);
        mForceUpdateDialog.setProgress(0);
        mForceUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mForceUpdateDialog.show();
    }


    /**
     * Creates the dialog if needed and shows it again if it was dismissed, so a later progress
     * callback reopens it.
     */
    private void updateForceDialog(final int progress) {
        if (mForceUpdateDialog == null) {
            showForceUpdateDialog();
        }
        if (!mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.show();
        }
        mForceUpdateDialog.setProgress(progress);
    }


    @Override
    public void onProgressUpdate(boolean isForce, int progress) {
        // isForce is not checked, so progress in any mode shows the dialog.
        updateForceDialog(progress);
    }

    @Override
    public void onFailedUpdate(boolean isForce) {
        // Closes both the progress dialog and any retry dialog left from handleMessage.
        if (mForceUpdateDialog != null && mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onFinishUpdate(boolean isForce) {
        if (mForceUpdateDialog != null && mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.dismiss();
        }
    }

    @Override
    public void onUpdateErrorException(boolean isForced) {
        // handleMessage shows its retry dialog only if mForceUpdateDialog was created before this
        // error.
        Message msg = handler.obtainMessage(UPDATE_ERROR);
        handler.sendMessage(msg);
    }

    @Override
    public void onStartUpdate(boolean isForce, boolean isForcedMode) {
        // Only forced mode shows the progress dialog up front; other modes show it when the first
        // progress callback arrives.
        if (isForcedMode) {
            showForceUpdateDialog();
        }
    }

    @Override
    public void onNetComing() {
        // Each flag is cleared before its retry and set again by that request's onError, so a
        // request that failed is retried once each time the network returns.
        if (isAppLawLoadingError) {
            isAppLawLoadingError = false;
            getAppLicense();
        }
        if (isAppNetError) {
            isAppNetError = false;
            getCloudAppVersion();
        }
    }

    @Override
    public void onNetDismiss() {

    }

    @Override
    public void onWifiNetComing() {

        // 广播通知WiFi已连接
        Intent intent = new Intent();
        // Announces the Wi-Fi connection with the action that myUpdateReciver is registered for in
        // registerReceiver.
        intent.setAction(ConstantPool.APP_WIFI_COMING);
        mActivity.sendBroadcast(intent);
    }


    /**
     * Passed to deleteOauth in signOut; each callback only logs in debug builds.
     */
    private UMAuthListener listener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            if (LogUtils.DEBUG)
                Log.e(TAG, "onStart: ------------------");
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (LogUtils.DEBUG)
                Log.e(TAG, "onComplete: -0-0-0-0-0-0-0-0");
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            if (LogUtils.DEBUG)
                Log.e(TAG, "onError: ---------");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            if (LogUtils.DEBUG)
                Log.e(TAG, "onCancel: -------------");
        }
    };

}
