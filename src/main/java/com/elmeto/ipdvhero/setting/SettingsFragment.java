/*
 * Runs the settings screen: rows for theme, contact, service call, feedback and version check,
 * plus a version label that turns red when the stored server version is newer. initView binds
 * UpdateService, and once it connects the fragment registers as its ForceUpdateListener. Progress
 * callbacks from a non-silent download then drive a horizontal progress dialog. Tapping the
 * version row asks the server for the latest version, saves it, decides whether the update is
 * forced and hands off to VersionUtil.startUpdate. onDestroy undoes this by unregistering the
 * receiver, detaching the listener and unbinding the service.
 */
package com.elmeto.ipdvhero.setting;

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
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.BaseFragment;
import com.elmeto.ipdvhero.account.SharePreferenceUtil;
import com.elmeto.ipdvhero.appupdate.MyUpdateReciver;
import com.elmeto.ipdvhero.appupdate.UpdateAppBean;
import com.elmeto.ipdvhero.appupdate.UpdateService;
import com.elmeto.ipdvhero.appupdate.VersionUtil;
import com.elmeto.ipdvhero.common.OpenActivityUtil;
import com.elmeto.ipdvhero.retrofit.bean.AppVersionResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.CommonTitleBar;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.SystemUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.util.HashMap;

import rx.schedulers.Schedulers;

public class SettingsFragment extends BaseFragment implements View.OnClickListener ,UpdateService.ForceUpdateListener {

    private static final String TAG = "SettingsFragment";

    private TextView isUpdateGrade;
    private TextView tv_appverion;
    private Context mContext;
    private RelativeLayout rl_conactus ,rl_service, version_part,rl_feekback,rl_changeskin;
    private ProgressDialog mForceUpdateDialog;
    private MyUpdateReciver myUpdateReciver;
    /**
     * Set in onAttach. It is used for binding, the receiver, the dialogs and the theme restart.
     */
    private FragmentActivity mActivity;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private UpdateService mUpdateService;
    /**
     * Holds the stored theme read on the last theme toggle. Until a toggle it is false, so
     * initView shows the checkbox unchecked.
     */
    private boolean flag;//记录状态
    private CommonTitleBar mTitleBar;
    private AppCompatCheckBox mCheckBox;


    public SettingsFragment() {
    }

    @Override
    protected int setLayoutResouceId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    /**
     * Passed to bindService in initView and to unbindService in onDestroy. On connect it casts the
     * binder to UpdateService.MyBinder and registers this fragment for progress callbacks.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpdateService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mUpdateService = ((UpdateService.MyBinder) binder).getService();
            mUpdateService.registerForceUpdateListener(SettingsFragment.this);
        }
    };

    /**
     * 获取本地软件版本号
     */
    private String getLocalVersion() {
        // Returns the package's versionName, or null if the package lookup fails.
        String localVersion = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    @Override
    protected void initView() {
        // BIND_AUTO_CREATE creates the service if it is not already running. The same mConnection
        // must later go to unbindService.
        Intent i=new Intent(mActivity, UpdateService.class);
        mActivity.bindService(i,mConnection, Context.BIND_AUTO_CREATE);
        // mContext has to be set before setUpdateStatus below, which reads it.
        mContext = MainApplication.getContext();
        rl_conactus = (RelativeLayout) findViewById(R.id.rl_conactus);
        rl_service= (RelativeLayout)findViewById(R.id.rl_service);

        version_part = (RelativeLayout) findViewById(R.id.version_part);
        rl_feekback = (RelativeLayout) findViewById(R.id.rl_feekback);
        rl_changeskin = (RelativeLayout) findViewById(R.id.rl_changeskin);
        tv_appverion = (TextView) findViewById(R.id.tv_appverion);
        isUpdateGrade= (TextView) findViewById(R.id.isUpdateGrade);
        // Needs isUpdateGrade and tv_appverion, so it runs after they are found.
        setUpdateStatus();
        mTitleBar = (CommonTitleBar) findViewById(R.id.ct_settings);
        mCheckBox = (AppCompatCheckBox) findViewById(R.id.cb_theme);
        mCheckBox.setChecked(flag);
        myUpdateReciver=new MyUpdateReciver(mActivity);
        SystemUtil.registerAppReceiver(mActivity, myUpdateReciver, getIntentFilter());
    }

    private void setUpdateStatus(){
        //取本地保存的版本号
        String serverVersion = PreferencesUtil.getAppServerVersion();
        //拿最新服务器版本和本地版本进行对比,
        if(VersionUtil.checkVersion(PhoneUntil.getLocalVersion(mContext),serverVersion)){
            // A pending update shows the badge and paints the installed version red. The other
            // branch hides the badge and leaves the text colour unchanged.
            isUpdateGrade.setVisibility(View.VISIBLE);
            tv_appverion.setTextColor(ContextCompat.getColor(mContext,R.color.md_red_700));
            tv_appverion.setText(PhoneUntil.getLocalVersion(mActivity));
        }else{
            isUpdateGrade.setVisibility(View.GONE);
            tv_appverion.setText(PhoneUntil.getLocalVersion(mActivity));
        }
    }

    /**
     * Only APP_UPDATE_ACTION broadcasts reach MyUpdateReciver.
     */
    private IntentFilter getIntentFilter(){
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(ConstantPool.APP_UPDATE_ACTION);
        return timeFilter;
    }

    @Override
    protected void setListener() {
        version_part.setOnClickListener(this);
        rl_conactus.setOnClickListener(this);
        rl_service.setOnClickListener(this);
        rl_feekback.setOnClickListener(this);
        rl_changeskin.setOnClickListener(this);
        mTitleBar.setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_changeskin: {
                SharePreferenceUtil util=new SharePreferenceUtil(mActivity);
                // Reads the stored theme before the toggle, so the value written below is its
                // inverse. The checkbox flips on its own state, not on the stored value.
                flag=util.getTheme();

                mCheckBox.setChecked(!mCheckBox.isChecked());
                util.setTheme(!flag);
                // Finishes the activity and restarts it from its own launch intent with
                // transitions turned off, so the screen comes back with the new theme. setFlags
                // replaces any flags that intent already carried.
                mActivity.finish();
                Intent intent=mActivity.getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mActivity.overridePendingTransition(0,0);

            }
            break;
            case R.id.rl_conactus:

            OpenActivityUtil.openActivity(mActivity,TouchUsActivity.class);
                break;
            case R.id.rl_service:
                new AlertDialog.Builder(mActivity).setTitle(getString(R.string.service_title))
                        .setMessage(getString(R.string.service_content))
                        .setPositiveButton(getString(R.string.lable_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_DIAL only opens the dialer with the number filled in; it
                                // does not place the call.
                                Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+860000000000"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                        break;

            case R.id.rl_feekback:
                OpenActivityUtil.openActivity(mActivity,FeekBackActivity.class);
                break;
            case R.id.version_part:
                getCloudAppVersion();
                break;
            default:
                break;
        }
    }

    private void getCloudAppVersion() {
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("os", 0);

        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getAppVersion(hashMap)
                .observeOn(Schedulers.io())
                .subscribe(new MyObserver<AppVersionResBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Any API failure shows only the update_failed toast; nothing is retried.
                        ToastUtil.show(R.string.update_failed);
                    }

                    @Override
                    public void onNext(AppVersionResBean appVersionResBean) {
                        //具备网络IO操作
                        //拿到云端最新版本号
                        String serverVersion = appVersionResBean.data.version;

                        // Saved so that setUpdateStatus can compare against it on later openings
                        // of this screen without a request.
                        PreferencesUtil.setAppServerVersion(serverVersion);

                        //获取本地版本号
                        String localVersion = getLocalVersion();

                        //云端版本桶路径信息,用于查找最新的APP的所在桶
                        String bucket = appVersionResBean.data.bucket;
                        //云端APP key,用于查找app
                        String key = appVersionResBean.data.key;
                        String detail = appVersionResBean.data.detail;

                        String checksum = appVersionResBean.data.checksum;

                        //获取最低版本
                        String minVersion = appVersionResBean.data.minVersion;
                        //后台接口给出的是否强制升级
                        boolean forceUpdate = appVersionResBean.data.forceUpdate;
                        //低于最低版本则强制升级，否则以后台给出的为准
                        forceUpdate = !TextUtils.isEmpty(minVersion) && VersionUtil.checkVersion(localVersion, minVersion) ? true : forceUpdate;

                        // These log lines run only when LogUtils.DEBUG is set.
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: serverVersion = " + serverVersion);
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: localVersion = " + localVersion);
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: bucket = " + bucket);
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: key = " + key);
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: detail = " + detail);
                        if (LogUtils.DEBUG) Log.e(TAG, "onNext: minVersion = " + minVersion);

                        // forceUpdate is true here when minVersion is non-empty and
                        // checkVersion(localVersion, minVersion) is true; otherwise it keeps the
                        // server's flag. For example, local 1.2 with minVersion 1.5 is forced even
                        // if the server sent false. The update is offered only when checkVersion
                        // finds localVersion older than serverVersion.
                        if (VersionUtil.checkVersion(localVersion, serverVersion)) {
                            //本地低于服务器版本则弹出更新
                            VersionUtil.startUpdate(mContext, serverVersion, localVersion, bucket, key, detail, forceUpdate, VersionUtil.APP_TYPE,checksum);
                        }else {
                            // The installed version is current, so only a toast is shown.
                            ToastUtil.show(R.string.versioncuurent);
                        }

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //关闭Receiver
        try {
            if(null != myUpdateReciver){
            // Exceptions from unregistering are swallowed so the rest of the teardown still runs.
            mActivity.unregisterReceiver(myUpdateReciver);
            }
        } catch (Exception e) {
        }
        // A download goes on in the service: it stops reporting to this screen.
        if (mUpdateService != null) {
            mUpdateService.registerForceUpdateListener(null);
        }
        // Pairs with the bindService call in initView.
        mActivity.unbindService(mConnection);
    }

    /**
     * 显示新版本下载的数据进度条
     */
    private void showForceUpdateDialog() {

        // Creates the dialog once and reuses it. Each call resets progress to 0 on a 0–100 scale
        // and picks firmware or app wording from UpdateAppBean.isAppFirmWare.
        if (mForceUpdateDialog == null) {
            mForceUpdateDialog = new ProgressDialog(mActivity);
        }
        mForceUpdateDialog.setCanceledOnTouchOutside(false);
        mForceUpdateDialog.setMax(100);
        mForceUpdateDialog.setMessage(getString(UpdateAppBean.isAppFirmWare ? R.string.firmware_updating
                : R.string.app_update_title));
        mForceUpdateDialog.setTitle(getString(R.string.version_update));
        mForceUpdateDialog.setProgress(0);
        mForceUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mForceUpdateDialog.show();

    }

    /**
     * 更新下载进度
     *
     */
    private void updateForceDialog(int appProgressbar) {
        // Creates the dialog on the first progress report and reshows it if it was dismissed.
        // Progress is read on the 0–100 scale set above.
        if (mForceUpdateDialog == null) {
            showForceUpdateDialog();
        }
        if (!mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.show();
        }
        mForceUpdateDialog.setProgress(appProgressbar);

    }

    @Override
    public void onStartUpdate(boolean isSilent,boolean isForced) {

    }

    @Override
    public void onProgressUpdate(boolean isSilent,int progress) {
        // Silent downloads never touch the UI.
        if (!isSilent) {
            updateForceDialog(progress);
        }
    }

    @Override
    public void onFailedUpdate(boolean isSilent) {
        if (isSilent) {
            return;
        }
        // Dismisses only a dialog that exists and is showing. The object is kept, so a later
        // progress report reuses it.
        if (mForceUpdateDialog != null && mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.dismiss();
        }
    }

    @Override
    public void onFinishUpdate(boolean isSilent) {
        if (isSilent) {
            return;
        }
        // Same handling as a failed update: the dialog is dismissed but kept.
        if (mForceUpdateDialog != null && mForceUpdateDialog.isShowing()) {
            mForceUpdateDialog.dismiss();
        }
    }

    @Override
    public void onUpdateErrorException(boolean isSilent) {
        if (isSilent) {
            return;
        }
            // isAdded keeps the toast from firing once the fragment is no longer attached to its
            // activity.
            if(isAdded()){
                ToastUtil.show(R.string.update_failed);
            }
    }
}
