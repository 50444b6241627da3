package com.elmeto.ipdvhero.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elmeto.ipdvhero.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Activity base: applies the theme stored by the settings screen, then hosts the fragment that
 * createFragment returns. An activity that returns null sets its own content view.
 */
public abstract class BaseActivity extends RxAppCompatActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (new SharePreferenceUtil(this).getTheme()) {
            setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            if (fragment != null) {
                fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        }
    }
}
