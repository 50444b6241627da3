/*
 * Keeps the latest firmware release that a device can move to, and starts its install.
 * getCloudVersion asks the server for the release without a token and stores its key, bucket,
 * version, detail, force flag and checksum in the fields. It then broadcasts the version, detail
 * and force flag for the UI, and passes a forced release straight to VersionUtil.startUpdate.
 * releaseUpdate later starts a non-forced install from the same fields, so it depends on the
 * server reply having arrived first. Until then the fields are null and forceUpdate is false.
 * Subclasses implement update.
 */
package com.elmeto.ipdvhero.appupdate;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.retrofit.bean.FirmWareVersionResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.utils.ConstantPool;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.util.HashMap;

import rx.schedulers.Schedulers;

public abstract class IDevices {
    private static final String TAG = "IDevices";
    private String serverKey;
    private String serverBucket;
    private String serverVersion;
    private String serverDetail;
    /**
     * Only setLocalVersion writes it. The server reply leaves it unchanged, and both install paths
     * pass it to VersionUtil.startUpdate.
     */
    private String localVersion;
    private boolean forceUpdate;
    /**
     * Has no accessor. Only the server reply writes it, and both install paths pass it on to
     * VersionUtil.startUpdate.
     */
    private String checkSum;

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getServerBucket() {
        return serverBucket;
    }

    public void setServerBucket(String serverBucket) {
        this.serverBucket = serverBucket;
    }

    public String getServerDetail() {
        return serverDetail;
    }

    public void setServerDetail(String serverDetail) {
        this.serverDetail = serverDetail;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    /**
     * params go unchanged into the firmware version request, and type is passed through to
     * VersionUtil.startUpdate. Results are observed on an RxJava io thread, so the method returns
     * before the fields are set, and the fields and the broadcast are written off the calling
     * thread.
     */
    protected void getCloudVersion(final Context context, HashMap<String, Object> params, final int type) {

        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).
                getFirmWareVersion(params).observeOn(Schedulers.io()).subscribe(new MyObserver<FirmWareVersionResBean>() {
            @Override
            protected void onError(ApiException e) {
                // A failed request is only logged when LogUtils.DEBUG is set. The fields keep
                // their earlier values and no broadcast is sent.
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onError: " + e.getDisplayMessage());
                }

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(FirmWareVersionResBean firmWareVersionResBean) {
                // Every field is overwritten from the reply's data object before anything is sent,
                // so the broadcast and the install below both see this reply's values.
                serverKey = firmWareVersionResBean.data.key;
                serverBucket = firmWareVersionResBean.data.bucket;
                serverVersion = firmWareVersionResBean.data.version;
                serverDetail = firmWareVersionResBean.data.detail;
                forceUpdate = firmWareVersionResBean.data.forceUpdate;
                checkSum = firmWareVersionResBean.data.checksum;
                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onNext: checkSum = " + checkSum);
                }

                // The UI learns of the release only through this broadcast. Its extras carry the
                // version, detail and force flag, but not the key, bucket or checksum.
                Intent intent = new Intent();
                intent.setAction(ConstantPool.DEVICE_UPGRADLE_UI);
                intent.putExtra("version", serverVersion);
                intent.putExtra("detail", serverDetail);
                intent.putExtra("forceupdate", forceUpdate);
                MainApplication.getContext().sendBroadcast(intent);

                if (LogUtils.DEBUG) {
                    Log.e(TAG, "onNext: server firmWare = " + serverKey + ";" + serverBucket + ";" +
                            serverVersion + ";" + serverDetail + ";" + forceUpdate);
                }
                // A forced release starts at once, with the detail and true. A non-forced one
                // waits until releaseUpdate is called.
                if (forceUpdate) {
                    VersionUtil.startUpdate(context, serverVersion, localVersion,
                            serverBucket, serverKey, serverDetail, true, type, checkSum);
                }

            }
        });
    }


    public abstract void update(Context context);

    /**
     * Starts a non-forced install from the stored fields. It passes null for the detail and false,
     * where the forced path passes the detail and true.
     */
    public void releaseUpdate(Context context, int type) {

        //if the update is force ,do not need the step of update release;
        if (forceUpdate) {
            return;
        }
        if (LogUtils.DEBUG) {
            Log.e(TAG, "releaseUpdate: serverVersion = " + serverVersion);
        }
        VersionUtil.startUpdate(context, serverVersion, localVersion, serverBucket, serverKey, null, false, type, checkSum);

    }
}
