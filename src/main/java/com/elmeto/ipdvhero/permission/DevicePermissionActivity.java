/*
 * Works out which device-setup steps are still unmet and drives each one to completion. The steps
 * are write access to system settings on API 23 and later, the location permission, and, once
 * location is granted, at least one enabled GPS or network location provider. permissions() is
 * rebuilt from the live system state, and onPermissionRequest starts the step that matches a
 * model's ID. Answers come back through onActivityResult after a settings screen closes, or
 * through the AndPermission rationale and result listeners. Each handler either calls onNext or
 * shows a toast, sets DeviceFragment.REQUEST_CODE_PERMISSION_FAILED as the result and finishes;
 * onIntroFinished instead returns REQUEST_CODE_PERMISSION_SUCCESS.
 */
package com.elmeto.ipdvhero.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.device.DeviceFragment;
import com.elmeto.ipdvhero.permission.bean.PermissionModel;
import com.elmeto.ipdvhero.utils.LocationUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

public class DevicePermissionActivity extends PermissionActivity {

    /**
     * Request code for the write-settings screen (or the app-details fallback); onActivityResult
     * checks Settings.System.canWrite again rather than reading resultCode.
     */
    private static final int REQUEST_CODE_MODIFY_PHONE_SETTINGS = 2311;
    /**
     * Request code for the location-settings screen opened by permissionListener after a grant; on
     * any API level, its return fails the flow if both providers are still off.
     */
    private static final int SETTING_GPS_CODE = 13;
    /**
     * Request code for the location-settings screen opened by step 7; below M its return always
     * advances without checking the providers.
     */
    private static final int GPS_REQUEST_CODE = 9527;

    @Override
    public List<PermissionModel> permissions() {

        // A satisfied step is left out, so an empty list means nothing is pending.
        List<PermissionModel> models = new ArrayList<>();

        // Settings.System.canWrite exists only from API 23, so older devices never get step 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                PermissionModel model = new PermissionModel();
                // Step 5 cannot be skipped; the ID set here is the one onPermissionRequest
                // switches on.
                model.setCanSkip(false);
                model.setPermissionID(5);
                model.setPermissionName(getString(R.string.permission_modify_phone_settings));
                model.setExplainMessage(getString(R.string.permission_modify_phone_settings_explain));
                model.setLayoutColor(ContextCompat.getColor(this, R.color.normal_blue));
                model.setIconicsColor(ContextCompat.getColor(this,R.color.md_pink_400));
                model.setIconicsString(getString(R.string.gmd_settings));
                models.add(model);
            }
        }

        // Steps 4 and 7 exclude each other: without the permission only step 4 is added, and the
        // provider check is deferred to permissionListener; with the permission, step 7 is added
        // only when both providers are off.
        if (!AndPermission.hasPermission(this, Permission.LOCATION)) {
            PermissionModel model = new PermissionModel();
            model.setCanSkip(false);
            model.setPermissionID(4);
            model.setPermissionName(getString(R.string.permission_location));
            model.setExplainMessage(getString(R.string.permission_location_explain));
            model.setLayoutColor(ContextCompat.getColor(this, R.color.gray));
            model.setIconicsColor(ContextCompat.getColor(this,R.color.md_green_400));
            model.setIconicsString(getString(R.string.gmd_location_on));
            models.add(model);
        }else {
            // Either provider being on is enough, e.g. GPS off with network on adds nothing.
            if (!LocationUtil.checkGPSIsOpen(this) && !LocationUtil.checkNetIsOpen(this)) {
                PermissionModel model = new PermissionModel();
                model.setCanSkip(false);
                model.setPermissionID(7);
                model.setPermissionName(getString(R.string.author_location));
                model.setExplainMessage(getString(R.string.permission_location_GPS_explain));
                model.setLayoutColor(ContextCompat.getColor(this, R.color.md_green_400));
                model.setIconicsColor(ContextCompat.getColor(this,R.color.md_white_1000));
                model.setIconicsString(getString(R.string.gmd_location_on));
                models.add(model);
            }
        }

        return models;
    }

    @Override
    public void onIntroFinished() {
        // DeviceFragment's success code is passed as the result code itself.
        setResult(DeviceFragment.REQUEST_CODE_PERMISSION_SUCCESS);
        finish();
    }

    @Override
    public void onPermissionRequest(@NonNull PermissionModel model) {
        // IDs match those assigned in permissions(); any other ID falls to default and does
        // nothing.
        int permissionID = model.getPermissionID();
        switch (permissionID) {
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        // Opens this package's write-settings page; if no activity resolves it, it
                        // falls back to the app-details page under the same request code, and if
                        // neither resolves, no screen opens.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.elmeto.ipdvhero"));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, REQUEST_CODE_MODIFY_PHONE_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CODE_MODIFY_PHONE_SETTINGS);
                            }
                        }
                    }
                } else {
                    // Below M no write grant is needed, so the step advances at once.
                    onNext();
                }
                break;
            case 4:
                // Request code 4 routes the rationale and the outcome to rationaleListener and
                // permissionListener below.
                AndPermission.with(this)
                        .requestCode(4)
                        .permission(Permission.LOCATION)
                        .rationale(rationaleListener)
                        .callback(permissionListener)
                        .start();
                break;
            case 7:
                // Both branches open the location-source settings under GPS_REQUEST_CODE; only the
                // pre-M dialog has a cancel button, which advances without any provider being
                // enabled, and the two messages differ.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new android.app.AlertDialog.Builder(this).setTitle(R.string.author_location)
                            .setMessage(R.string.gotosetting)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent,GPS_REQUEST_CODE);
                                }
                            }).setCancelable(false).show();
                } else {
                    new android.app.AlertDialog.Builder(this).setTitle(R.string.author_location)
                            .setMessage(R.string.gotosettingfive)
                            .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent,GPS_REQUEST_CODE);
                                }
                            }).setNegativeButton(R.string.lable_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onNext();
                        }
                    }).setCancelable(false).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied write grant ends the whole activity with the failure code, since step 5 cannot
        // be skipped.
        if (requestCode == REQUEST_CODE_MODIFY_PHONE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    onNext();
                } else {
                    ToastUtil.show(R.string.permission_failed);
                    setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                    finish();
                }
            }
        }else if (requestCode == SETTING_GPS_CODE) {
            // Reached from the dialog in permissionListener.onSucceed: if both providers are still
            // off the flow fails, otherwise it advances.
            if (!LocationUtil.checkGPSIsOpen(this) && !LocationUtil.checkNetIsOpen(this)) {
                ToastUtil.show(R.string.permission_failed);
                setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                finish();
            } else {
                onNext();
            }
        }else if (requestCode == 4) {
            // Request code 4 is the one given to AndPermission's setting dialog in onFailed; on
            // return the permission is checked again, and a grant is handed to onSucceed with an
            // empty list so the provider check still runs.
            if (AndPermission.hasPermission(this, Permission.LOCATION)) {
                permissionListener.onSucceed(4, new ArrayList<String>());
            } else {
                ToastUtil.show(R.string.permission_failed);
                setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                finish();
            }
        }else if(requestCode == GPS_REQUEST_CODE){
            // Below M the return advances unconditionally, the same as that dialog's cancel
            // button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!LocationUtil.checkGPSIsOpen(this) && !LocationUtil.checkNetIsOpen(this)) {
                    ToastUtil.show(R.string.permission_failed);
                    setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                    finish();
                } else {
                    onNext();
                }
            }else {
                onNext();
            }
        }
    }

    /**
     * Runs when AndPermission asks for a rationale on request 4: resume repeats the system
     * request, while cancel also ends the activity with the failure code; other request codes are
     * ignored.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            switch (requestCode) {
                case 4:
                    AlertDialog.newBuilder(DevicePermissionActivity.this)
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
                                    ToastUtil.show(R.string.permission_failed);
                                    setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                                    finish();
                                }
                            }).show();

                    break;
            }
        }
    };


    /**
     * Receives the outcome of the AndPermission request for code 4; other codes are ignored.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            switch (requestCode) {
                case 4:

                    // A grant alone does not finish location: with GPS and network both off, a
                    // non-cancelable dialog sends the user to location settings under
                    // SETTING_GPS_CODE, so the step resolves in onActivityResult.
                    if (!LocationUtil.checkGPSIsOpen(DevicePermissionActivity.this) && !LocationUtil.checkNetIsOpen(DevicePermissionActivity.this)) {
                        new android.app.AlertDialog.Builder(DevicePermissionActivity.this).setTitle(R.string.author_location)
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
            switch (requestCode) {
                case 4:
                    // On denial, AndPermission's setting dialog is opened with request code 4, so
                    // returning from it is handled in onActivityResult; its cancel button fails
                    // the flow instead.
                    AndPermission.defaultSettingDialog(DevicePermissionActivity.this, 4)
                            .setNegativeButton(getString(R.string.lable_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ToastUtil.show(R.string.permission_failed);
                                    setResult(DeviceFragment.REQUEST_CODE_PERMISSION_FAILED);
                                    finish();
                                }
                            }).show();
                    break;
            }
        }
    };
}
