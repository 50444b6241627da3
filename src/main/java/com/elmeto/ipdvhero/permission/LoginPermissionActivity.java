/*
 * Works out which setup steps are still unmet at login and runs each in turn. The steps are
 * storage and overlay drawing on API 23 and later, a skippable step 3 handled by
 * IntentWrapper.whiteListMatters when PreferencesUtil.getAppcount() is 1, and a skippable location
 * permission. permissions() lists only the unmet steps, onPermissionRequest starts the one for a
 * model's ID, and progress returns through onActivityResult or the AndPermission listeners, which
 * call onNext. No path here sets a failure result: a refused location still advances, while a
 * refused storage or overlay grant simply does not call onNext. onIntroFinished returns RESULT_OK.
 */
package com.elmeto.ipdvhero.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.daemon.IntentWrapper;
import com.elmeto.ipdvhero.permission.bean.PermissionModel;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

public class LoginPermissionActivity extends PermissionActivity {

    private static final String TAG = "LoginPermissionActivity";
    /**
     * Request codes for the overlay and location-settings screens, kept apart from the
     * AndPermission request codes 1 and 4 that onActivityResult also sees.
     */
    private static final int SETTING_OVERLAY_CODE = 11;
    private static final int SETTING_GPS_CODE = 12;

    @Override
    public List<PermissionModel> permissions() {
        List<PermissionModel> models = new ArrayList<>();

        // Storage is asked for only from API 23; below that the step is never listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AndPermission.hasPermission(this, Permission.STORAGE)) {
                PermissionModel model = new PermissionModel();
                model.setCanSkip(false);
                model.setPermissionID(1);
                model.setPermissionName(getString(R.string.permission_storage));
                model.setExplainMessage(getString(R.string.permission_storage_explain));
                model.setLayoutColor(ContextCompat.getColor(this, R.color.normal_blue));
                model.setIconicsColor(ContextCompat.getColor(this,R.color.md_deep_orange_300));
                model.setIconicsString(getString(R.string.gmd_folder_special));
                models.add(model);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays exists only from API 23, which is why the check sits inside
            // the version guard.
            if (!Settings.canDrawOverlays(this)) {
                PermissionModel model = new PermissionModel();
                model.setCanSkip(false);
                model.setPermissionID(2);
                model.setPermissionName(getString(R.string.permission_overlay));
                model.setExplainMessage(getString(R.string.permission_overlay_explain));
                // The settings action is stored on the model and read back by onPermissionRequest
                // as the intent action.
                model.setUrl(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                model.setLayoutColor(ContextCompat.getColor(this, R.color.md_pink_300));
                model.setIconicsColor(ContextCompat.getColor(this,R.color.md_white_1000));
                model.setIconicsString(getString(R.string.gmd_class));
                models.add(model);
            }
        }

        // The step is added only when the count is exactly 1, with no check of any current state;
        // setCanSkip(true) lets it be passed over.
        if (PreferencesUtil.getAppcount() == 1) {
            PermissionModel model = new PermissionModel();
            model.setCanSkip(true);
            model.setPermissionID(3);
            model.setPermissionName(getString(R.string.permission_bootstrap_management));
            model.setExplainMessage(getString(R.string.permission_bootstrap_management_explain));
            model.setLayoutColor(ContextCompat.getColor(this, R.color.md_green_400));
            model.setIconicsColor(ContextCompat.getColor(this,R.color.md_pink_400));
            model.setIconicsString(getString(R.string.gmd_group_work));
            models.add(model);
        }

        // Location is skippable here, and no separate provider step is listed; providers are
        // checked only after a grant, in permissionListener.
        if (!AndPermission.hasPermission(this, Permission.LOCATION)) {
            PermissionModel model = new PermissionModel();
            model.setCanSkip(true);
            model.setPermissionID(4);
            model.setPermissionName(getString(R.string.permission_location));
            model.setExplainMessage(getString(R.string.permission_location_explain));
            model.setLayoutColor(ContextCompat.getColor(this, R.color.normal_blue));
            model.setIconicsColor(ContextCompat.getColor(this,R.color.md_pink_600));
            model.setIconicsString(getString(R.string.gmd_location_on));
            models.add(model);
        }

        return models;

    }

    @Override
    public void onIntroFinished() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPermissionRequest(@NonNull PermissionModel model) {
        // IDs match those set in permissions(); any other ID does nothing.
        int permissionID = model.getPermissionID();
        switch (permissionID) {
            case 1:
                AndPermission.with(this)
                        .requestCode(1)
                        .permission(Permission.STORAGE)
                        .callback(permissionListener)
                        .rationale(rationaleListener)
                        .start();
                break;
            case 2:
                // Nothing happens below M, but permissions() never lists step 2 there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        // The package URI targets this app's own overlay setting, and the action
                        // comes from model.getUrl().
                        startActivityForResult(
                                new Intent(model.getUrl(),
                                        Uri.parse("package:" + getPackageName())), SETTING_OVERLAY_CODE);
                    } else {
                        onNext();
                    }
                }
                break;
            case 3:
                // This call does not advance the step; onNext is not called here.
                IntentWrapper.whiteListMatters(this);
                break;
            case 4:
                AndPermission.with(this)
                        .requestCode(4)
                        .permission(Permission.LOCATION)
                        .rationale(rationaleListener)
                        .callback(permissionListener)
                        .start();
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTING_OVERLAY_CODE) {
            // The overlay grant is checked 500 ms after the settings screen returns, on a Handler
            // tied to the current thread's looper; if it is still missing, onNext is not called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(LoginPermissionActivity.this)) {
                            onNext();
                        }
                    }
                }
            }, 500);
        }else if (requestCode == SETTING_GPS_CODE){
            // Returning from location settings advances whether or not a provider was turned on,
            // which matches location being skippable.
            onNext();
        }else if(requestCode==8888){
            // A result with request code 8888 advances with no check.
            onNext();
        }else if(requestCode==1){
            // Request code 1 is the one given to AndPermission's setting dialog in onFailed; only
            // an actual grant advances.
            if (AndPermission.hasPermission(this, Permission.STORAGE)) {
                onNext();
            }
        }
    }

    /**
     * The two rationale dialogs differ in what cancel does: for storage it only cancels, so the
     * step stays open, while for location it also calls onNext, in line with its skippable model.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            switch (requestCode) {
                case 1:
                    AlertDialog.newBuilder(LoginPermissionActivity.this)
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
                            }).show();

                    break;
                case 4:
                    AlertDialog.newBuilder(LoginPermissionActivity.this)
                            .setTitle(R.string.apply_address_fail)
                            .setMessage(R.string.refuse_address_right)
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
                                    onNext();
                                }
                            }).show();

                    break;
            }
        }
    };


    /**
     * Receives the outcome of the AndPermission requests for codes 1 and 4.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            switch (requestCode) {
                case 1:
                    onNext();
                    break;
                case 4:

                    // A location grant with both providers off opens a non-cancelable dialog
                    // leading to location settings under SETTING_GPS_CODE; onActivityResult then
                    // advances either way.
                    if (!LocationUtil.checkGPSIsOpen(LoginPermissionActivity.this) && !LocationUtil.checkNetIsOpen(LoginPermissionActivity.this)) {
                        new android.app.AlertDialog.Builder(LoginPermissionActivity.this).setTitle(R.string.author_location)
                                .setMessage(R.string.gotosetting)
                                .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(intent, SETTING_GPS_CODE);

                                    }
                                }).setCancelable(false).show();
                    } else {
                        /*定位结束*/
                        onNext();
                    }
                    break;
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // A storage denial reopens the choice through AndPermission's setting dialog with
            // request code 1, whose return is checked in onActivityResult; a location denial just
            // advances.
            switch (requestCode) {
                case 1:
                    AndPermission.defaultSettingDialog(LoginPermissionActivity.this, 1).show();
                    break;
                case 4:
                    onNext();
                    break;
            }
        }
    };


}
