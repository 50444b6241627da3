/*
 * Hosts the main screen's fragment and ties the activity's lifecycle to push, analytics and a
 * lock-screen flag. createFragment builds the MainFragment, starts JPush and sets the push alias
 * to the stored user id, and activity results are passed on to that fragment. A receiver
 * registered in onCreate and unregistered in onDestroy keeps PhoneUntil.isLocked in step with
 * screen-off and unlock events. Back closes the drawer first, then lets the fragment take it, and
 * exits the whole app only on a second press within two seconds.
 */
package com.elmeto.ipdvhero;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elmeto.ipdvhero.account.BaseActivity;
import com.elmeto.ipdvhero.utils.EventBusEvent;
import com.elmeto.ipdvhero.utils.PhoneUntil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.elmeto.ipdvhero.wxapi.MainFragment;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity {

    private MainFragment mainFragment;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long firstTime = 0;

    /**
     * The screen going off locks a phone that needs a password to unlock, and the user unlocking it
     * ends that; meanwhile MyReceiver shows pushes over the lock screen.
     */
    private final BroadcastReceiver mLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, here user-present, clears the flag; screen-off sets it only when
            // the keyguard needs a credential.
            PhoneUntil.isLocked = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && checkPasswordToUnLock();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter lockFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        lockFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mLockReceiver, lockFilter);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        // An open drawer takes the back press first; the fragment comes next, and exit handling
        // runs only if it returns false.
        if (drawerLayout.isDrawerOpen(findViewById(R.id.nav))) {
            drawerLayout.closeDrawers();
        }else
        if (mainFragment != null && mainFragment.onBackPressed()) {
        } else if ((System.currentTimeMillis() - firstTime) < 2000) {
            MainApplication mainApplication = (MainApplication) getApplication();
            mainApplication.finishAllActivities();
            // Open activities are finished first, then System.exit ends the whole process.
            System.exit(0);
        } else {
            ToastUtil.show(R.string.mainactivity_finish);
            firstTime = System.currentTimeMillis();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mainFragment is set by createFragment, so results reach the fragment it built.
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Fragment createFragment() {
        mainFragment = new MainFragment();

        JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);

        // Binds this device to the stored user id for pushes; the callback ignores the outcome.
        JPushInterface.setAlias(this, PreferencesUtil.getUserId(), new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String s, Set<String> set) {
            }
        });
        return mainFragment;
    }

    /**
     * Used below API 16: calls the hidden LockPatternUtils.isSecure by reflection; any failure,
     * such as the class or method being absent, yields false.
     */
    private boolean isSecured(){
        boolean isSecured=false;
        try {
            final Class<?> lockPatternUtilClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            final Constructor<?> lockPatternUtilConstructor = lockPatternUtilClass.getConstructor(Context.class);
            Object lockPatternUtil = lockPatternUtilConstructor.newInstance(getApplicationContext());
            final Method method = lockPatternUtilClass.getMethod("isSecure");
            isSecured= (Boolean)method.invoke(lockPatternUtil);
        } catch (Exception e) {

        }
        return isSecured;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean checkPasswordToUnLock()
    {
        boolean isLocked=false;
        if (Build.VERSION.SDK_INT >= 16) {
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            // From API 16 the public KeyguardManager call answers whether unlocking needs a PIN,
            // pattern or password.
            isLocked = km.isKeyguardSecure();
        }else{
            isLocked=isSecured();
        }
        return isLocked;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLockReceiver);
        // The destroy event and the analytics shutdown happen only when a user id is stored.
        if(!TextUtils.isEmpty(PreferencesUtil.getUserId())){
            EventBus.getDefault().post(new EventBusEvent("com.elmeto.ipdvhero.mainactivity.destroy"));
            MobclickAgent.onKillProcess(getApplicationContext());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library sees each visible session of this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
