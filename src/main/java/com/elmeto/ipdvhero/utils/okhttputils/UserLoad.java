/*
 * Holds one user session per process: the DAOs opened on the application context, the sign-in that
 * stores the returned user and token, the STS credentials that build the storage client, and the
 * uploads. Sign-in and STS replies arrive through HttpPackaging observers and are then passed to
 * DeviceService as commands. Photos go straight to the storage client, but only after requireSTS
 * has succeeded. Videos first ask the server for an upload address and auth on a background task,
 * then hand the file to a VOD client. The task maps are returned live, not copied, so outside code
 * sees each entry until this class removes it.
 */
package com.elmeto.ipdvhero.utils.okhttputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.BelnoVia.bean.FileInfoDao;
import com.BelnoVia.bean.LetterInfoDao;
import com.BelnoVia.bean.LetterUserDao;
import com.BelnoVia.bean.MessageInfoDao;
import com.BelnoVia.bean.User;
import com.BelnoVia.bean.UserDao;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.PictureType;
import com.elmeto.ipdvhero.retrofit.bean.AuthDataResBean;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.bean.STSResBean;
import com.elmeto.ipdvhero.retrofit.core.ApiException;
import com.elmeto.ipdvhero.retrofit.core.HttpPackaging;
import com.elmeto.ipdvhero.retrofit.core.MyObserver;
import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PreferencesUtil;
import com.elmeto.ipdvhero.utils.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The signed-in user's session: the local database DAOs, the sign-in calls that store the user
 * and its token, the STS credentials of the photo storage, and the photo and video uploads with
 * the task maps that UploadManager controls (all keyed by the local file path).
 */
public class UserLoad {

    private static final String TAG = "UserLoad";
    /**
     * Storage bucket of photos and head icons.
     */
    private static final String PHOTO_BUCKET = "hero-photo";
    /**
     * Messages to the sign-in screen's handler.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_FAILED = 2;
    /**
     * Messages to the head icon screen's handler.
     */
    private static final int PHOTO_UPLOADING = 3;
    private static final int PHOTO_SUCCESS = 4;
    private static final int PHOTO_FAILED = 5;
    private static final int PHOTO_NO_NET = 100;

    /**
     * Volatile for the double-checked lock in getInstance; close clears it under the same lock.
     */
    private static volatile UserLoad sInstance;
    private final Context mContext;
    private final UserDao mUserDao;
    private final FileInfoDao mFileInfoDao;
    private final MessageInfoDao mMessageInfoDao;
    private final LetterInfoDao mLetterInfoDao;
    private final LetterUserDao mLetterUserDao;
    /**
     * Built by requireSTS from the latest credentials; while it is null, startPhotoTask fails with
     * code 5.
     */
    private OSS mOss;
    /**
     * Set when STS fails and also when a photo upload finds no client; cleared only by a
     * successful requireSTS.
     */
    private boolean isGetSTSError;
    /**
     * Only stored here; the getter and setter let other screens share the flag.
     */
    private boolean needRefreshPhoneFile;
    /**
     * Optional; when it is null, no-network failures still reach the upload's own handler or
     * listener.
     */
    private APKDownLoadStatusListener mApkDownLoadStatusListener;
    /**
     * Photo tasks by local file path; guarded by locking the map itself, so other code that
     * touches it should lock it too.
     */
    private final HashMap<String, OSSAsyncTask> uploadPhotoClientStorer = new HashMap<>();
    /**
     * VOD clients by file path, added when the file is handed to a client and removed when that
     * upload succeeds or fails.
     */
    private final HashMap<String, VODUploadClient> uploadClientStorer = new HashMap<>();
    /**
     * Pending auth requests by file path, present only until the request returns on the main
     * thread.
     */
    private final HashMap<String, AsyncTask<Void, Void, Void>> uploadTaskStorer = new HashMap<>();
    /**
     * Upload auth, address and video id by file path, kept from the server reply until the upload
     * ends.
     */
    private final HashMap<String, AuthDataResBean.AuthInfo> url_auths_addrees = new HashMap<>();

    /**
     * Told when an upload can't start because the phone has no network.
     */
    public interface APKDownLoadStatusListener {
        void noNet();
    }

    public static UserLoad getInstance() {
        if (sInstance == null) {
            synchronized (UserLoad.class) {
                if (sInstance == null) {
                    // Always the application context, so the session never holds an activity.
                    sInstance = new UserLoad(MainApplication.getContext());
                }
            }
        }
        return sInstance;
    }

    private UserLoad(Context context) {
        mContext = context;
        mUserDao = new UserDao(context);
        mFileInfoDao = new FileInfoDao(context);
        mMessageInfoDao = new MessageInfoDao(context);
        mLetterInfoDao = new LetterInfoDao(context);
        mLetterUserDao = new LetterUserDao(context);
    }

    /**
     * Closes the database at sign-out; the next getInstance opens a new session.
     */
    public void close() {
        // Takes the same lock as getInstance, so a concurrent getInstance either returns this
        // instance before it is cleared or builds a fresh one afterwards.
        synchronized (UserLoad.class) {
            mUserDao.close();
            sInstance = null;
        }
    }

    public UserDao getmUserDao() {
        return mUserDao;
    }

    public FileInfoDao getmFileInfoDao() {
        return mFileInfoDao;
    }

    public MessageInfoDao getmMessageInfoDao() {
        return mMessageInfoDao;
    }

    public LetterInfoDao getmLetterInfoDao() {
        return mLetterInfoDao;
    }

    public LetterUserDao getmLetterUserDao() {
        return mLetterUserDao;
    }

    /**
     * The signed-in user's name, "" when no user is stored.
     */
    public String getUserName() {
        // Queries the database on every call; nothing is cached.
        User user = mUserDao.queryUser(PreferencesUtil.getUserId());
        return user == null || user.getUsername() == null ? "" : user.getUsername();
    }

    public boolean getNeedRefreshPhoneFile() {
        return needRefreshPhoneFile;
    }

    public void setNeedRefreshPhoneFile(boolean needRefreshPhoneFile) {
        this.needRefreshPhoneFile = needRefreshPhoneFile;
    }

    public void setApkDownLoadStatusListener(APKDownLoadStatusListener listener) {
        mApkDownLoadStatusListener = listener;
    }

    /**
     * True when the last STS request failed, so uploads have no storage credentials.
     */
    public boolean isGetSTSError() {
        return isGetSTSError;
    }

    /**
     * These getters return the live maps, so a caller's changes alter the bookkeeping of running
     * uploads.
     */
    public HashMap<String, OSSAsyncTask> getUploadPhotoClientStorer() {
        return uploadPhotoClientStorer;
    }

    public HashMap<String, VODUploadClient> getUploadClientStorer() {
        return uploadClientStorer;
    }

    public HashMap<String, AsyncTask<Void, Void, Void>> getUploadTaskStorer() {
        return uploadTaskStorer;
    }

    public HashMap<String, AuthDataResBean.AuthInfo> getUrl_auths_addrees() {
        return url_auths_addrees;
    }

    /*------------------------------------------- 登录 --------------------------------------------*/

    /**
     * Signs in by password: by e-mail when email is not null, else by phone number.
     */
    public void loginByAccount(Handler handler, long phone, String email, String password) {
        // reg-type tells the server which identity fields to expect: an e-mail sign-in sends
        // email, and a phone sign-in sends mobile with the stored country code.
        HashMap<String, Object> map = new HashMap<>();
        if (email != null) {
            map.put("reg-type", 4);
            map.put("email", email);
        } else {
            map.put("reg-type", 0);
            map.put("mobile", phone);
            map.put("country-code", PreferencesUtil.getCountryCode());
        }
        map.put("password", password);
        // openId is null for password sign-ins, so a newly stored user gets a password but no
        // openid.
        login(handler, map, password, null);
    }

    public void loginByWx(Handler handler, String openId, String accessToken, String unionId) {
        login(handler, thirdPartyParams(1, openId, accessToken, unionId), null, openId);
    }

    public void loginByQQ(Handler handler, String openId, String accessToken, String unionId) {
        login(handler, thirdPartyParams(2, openId, accessToken, unionId), null, openId);
    }

    public void loginBySina(Handler handler, String openId, String accessToken) {
        login(handler, thirdPartyParams(3, openId, accessToken, null), null, openId);
    }

    /**
     * Takes the access token before the open id, unlike the other sign-ins, so callers must pass
     * them in this order.
     */
    public void loginByFaceBook(Handler handler, String accessToken, String openId, String unionId) {
        login(handler, thirdPartyParams(5, openId, accessToken, unionId), null, openId);
    }

    private HashMap<String, Object> thirdPartyParams(int regType, String openId, String accessToken, String unionId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("reg-type", regType);
        map.put("openid", openId);
        map.put("access-token", accessToken);
        // unionid is sent only when the platform supplied one; the Sina sign-in never passes one.
        if (unionId != null) map.put("unionid", unionId);
        return map;
    }

    /**
     * Stores the signed-in user with its token and tells DeviceService, which then keeps the
     * token and the STS credentials fresh. A sign-in from the screen reports to its handler; a
     * renewal by DeviceService (null handler) that fails signs the user out.
     */
    private void login(final Handler handler, HashMap<String, Object> map, final String password, final String openId) {
        // Uses the no-token client, since the token is what this call obtains.
        HttpPackaging.getInstance(HttpPackaging.TYPE_NO_TOKEN).login(map).subscribe(new MyObserver<LoginResBean>() {
            @Override
            public void onNext(LoginResBean loginResBean) {
                LoginResBean.UserInfo info = loginResBean.getData();
                // The user row and the user id are stored before DeviceService is told, so they
                // are already in place when its commands arrive.
                saveUser(info, password, openId);
                PreferencesUtil.setUserId(info.id);
                PreferencesUtil.setTokenExpiration(info.expiration);
                DeviceService.sendCommand(mContext, DeviceService.DeviceServiceCommand.LOGIN);
                DeviceService.sendCommand(mContext, DeviceService.DeviceServiceCommand.UPDATETOKEN);
                // A renewal has no screen to tell, so it stops after notifying DeviceService.
                if (handler != null) handler.sendEmptyMessage(LOGIN_SUCCESS);
            }

            @Override
            protected void onError(ApiException e) {
                if (LogUtils.DEBUG) Log.e(TAG, "login: " + e.getCode() + " " + e.getDisplayMessage());
                // Only a sign-in from the screen shows the error as a toast.
                if (handler != null) {
                    ToastUtil.show(e.getDisplayMessage());
                    handler.sendEmptyMessage(LOGIN_FAILED);
                } else {
                    DeviceService.sendCommand(mContext, DeviceService.DeviceServiceCommand.LOGINFAILED);
                }
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    private void saveUser(LoginResBean.UserInfo info, String password, String openId) {
        // A known user keeps its stored profile. Only the token is updated, plus the password when
        // one was given, so a third-party renewal never clears a saved password.
        if (mUserDao.queryUser(info.id) != null) {
            mUserDao.update(info.id, "token", info.token);
            if (password != null) mUserDao.update(info.id, "password", password);
            return;
        }
        // First sign-in on this phone: the whole profile from the reply is stored.
        User user = new User();
        user.setId(info.id);
        user.setToken(info.token);
        user.setPassword(password);
        user.setOpenid(openId);
        user.setRegType(info.reg_type);
        user.setUsername(info.name);
        user.setEmail(info.email);
        user.setMobile(info.mobile);
        user.setSex(info.sex);
        user.setAge(info.age);
        user.setCountry(info.country);
        user.setProvince(info.province);
        user.setCity(info.city);
        user.setDescription(info.description);
        user.setHeadPhotoAdr(info.icon_url);
        mUserDao.add(user);
    }

    /*------------------------------------------ STS ---------------------------------------------*/

    /**
     * Fetches storage credentials, builds the storage client from them and hands them to
     * DeviceService, which asks again before they expire.
     */
    public void requireSTS() {
        // Uses the token client, so a signed-in user is needed.
        HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getSTS().subscribe(new MyObserver<STSResBean>() {
            @Override
            public void onNext(STSResBean stsResBean) {
                STSResBean.STSData data = stsResBean.getData();
                DeviceService.STSBean bean = new DeviceService.STSBean();
                bean.setACCESS_KEY(data.accessKey);
                bean.setACCESS_KEY_SECRET(data.accessKeySecret);
                bean.setACCESS_SECURITY_TOKEN(data.securityToken);
                bean.setEXPIRED_TIME(data.expiration);
                // DeviceService gets both forms of the expiry: the text as received and the epoch
                // milliseconds from parseExpiration.
                bean.setLONG_EXPIRED_TIME(parseExpiration(data.expiration));
                ClientConfiguration configuration = new ClientConfiguration();
                // Path-style access puts the bucket in the request path instead of the endpoint's
                // host name.
                configuration.setPathStyleAccessEnable(true);
                // Each success replaces the client, so uploads started later use the newest
                // credentials.
                mOss = new OSSClient(mContext, RetrofitManager.getStorageEndpoint(),
                        new OSSStsTokenCredentialProvider(data.accessKey, data.accessKeySecret, data.securityToken),
                        configuration);
                isGetSTSError = false;
                DeviceService.sendCommand(mContext, DeviceService.DeviceServiceCommand.UPDATESTS, bean);
            }

            @Override
            protected void onError(ApiException e) {
                if (LogUtils.DEBUG) Log.e(TAG, "requireSTS: " + e.getDisplayMessage());
                // Any earlier client is kept; only the flag changes.
                isGetSTSError = true;
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    /**
     * The expiry comes as UTC "yyyy-MM-ddTHH:mm:ssZ"; an unreadable one counts as expired now.
     */
    private static long parseExpiration(String expiration) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The Z is matched as a literal letter, so the zone must be set here for the time to be
        // read as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expiration).getTime();
        } catch (ParseException | NullPointerException e) {
            return System.currentTimeMillis();
        }
    }

    /*----------------------------------------- 上传 ----------------------------------------------*/

    /**
     * Uploads a photo to the storage. kind "icon" makes it the user's head icon (reported to
     * handler: 3 uploading, 4 done, 5 failed, 100 no network); otherwise it is a cloud photo of
     * the given type, reported to listener with its URL. reload is not used by this upload.
     */
    public void startPhotoTask(final Handler handler, final String filePath, String kind, final UploadListener listener,
                               boolean reload, PictureType type, String address, boolean isPrivate) {
        // Without a network the upload never starts: the shared listener is told, then the handler
        // gets 100 and the listener gets onFailed.
        if (!ServiceUtil.getNetworkState()) {
            if (mApkDownLoadStatusListener != null) mApkDownLoadStatusListener.noNet();
            photoFailed(handler, listener, PHOTO_NO_NET);
            return;
        }
        if (mOss == null) {
            // No storage client means requireSTS has not succeeded, so isGetSTSError reports the
            // missing credentials.
            isGetSTSError = true;
            photoFailed(handler, listener, PHOTO_FAILED);
            return;
        }
        final String userId = PreferencesUtil.getUserId();
        final boolean isIcon = "icon".equals(kind);
        // Each user has one icon object, e.g. user 42 always writes icon/42.jpg, so a new icon
        // overwrites the old one. Photos get the time in milliseconds before the file name, so
        // uploading the same file twice gives two objects.
        final String key = isIcon ? "icon/" + userId + ".jpg"
                : "photo/" + userId + "/" + System.currentTimeMillis() + "-" + new File(filePath).getName();
        PutObjectRequest request = new PutObjectRequest(PHOTO_BUCKET, key, filePath);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("image/jpeg");
        // The type is sent as its enum position; a null type also sends 0, the same as the first
        // constant.
        metadata.addUserMetadata("x-oss-meta-type", String.valueOf(type == null ? 0 : type.ordinal()));
        metadata.addUserMetadata("x-oss-meta-private", String.valueOf(isPrivate));
        if (address != null) metadata.addUserMetadata("x-oss-meta-address", encode(address));
        request.setMetadata(metadata);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Progress is a percentage, e.g. 512 of 2048 bytes gives 25.0; a total of 0 is
                // skipped to avoid dividing by zero.
                if (listener != null && totalSize > 0) listener.onProgress(currentSize * 100.0 / totalSize);
            }
        });
        // Start is signalled before the request is queued, so a screen sees 3 before 4, 5 or any
        // progress.
        if (handler != null) handler.sendEmptyMessage(PHOTO_UPLOADING);
        if (listener != null) listener.onStart();
        // The lock is held across queuing and put, and the completion callbacks take the same
        // lock, so an entry cannot be removed before it has been added.
        synchronized (uploadPhotoClientStorer) {
        OSSAsyncTask task = mOss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                synchronized (uploadPhotoClientStorer) { uploadPhotoClientStorer.remove(filePath); }
                // Builds the object's public URL from the bucket and key, without a signature.
                String url = mOss.presignPublicObjectURL(PHOTO_BUCKET, key);
                // For icons, the stored user row points at the new URL before the screen is told.
                if (isIcon) mUserDao.update(userId, "headPhotoAdr", url);
                if (handler != null) handler.sendEmptyMessage(PHOTO_SUCCESS);
                if (listener != null) listener.onSuccess(url);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (LogUtils.DEBUG) Log.e(TAG, "startPhotoTask: " + clientException + " " + serviceException);
                synchronized (uploadPhotoClientStorer) { uploadPhotoClientStorer.remove(filePath); }
                // A service exception means the storage answered and refused, reported as 5; a
                // failure with only a client-side exception is shown as no network, 100.
                photoFailed(handler, listener, serviceException != null ? PHOTO_FAILED : PHOTO_NO_NET);
            }
        });
        uploadPhotoClientStorer.put(filePath, task);
        }
    }

    private static void photoFailed(Handler handler, UploadListener listener, int what) {
        if (handler != null) handler.sendEmptyMessage(what);
        if (listener != null) listener.onFailed();
    }

    /**
     * Header values must be ASCII, so a place name is sent URL-encoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Uploads a video: the cloud creates its record and returns the upload address and auth
     * (kept in url_auths_addrees), then the VOD client sends the file there. filePath keys every
     * map, so UploadManager can pause, resume or cancel it; listener gets the video id on success.
     */
    public void uploadVideo(final String fileName, final String title, final String filePath, final String description,
                            final HashMap<String, Object> extras, final int cateId, final UploadListener listener) {
        // Unlike startPhotoTask, listener is not null-checked here or in any callback below, so
        // callers must pass one.
        if (!ServiceUtil.getNetworkState()) {
            if (mApkDownLoadStatusListener != null) mApkDownLoadStatusListener.noNet();
            listener.onFailed();
            return;
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // extras go in first, so name, title, description and cate-id overwrite any extra
                // with the same key.
                HashMap<String, Object> map = new HashMap<>();
                if (extras != null) map.putAll(extras);
                map.put("name", fileName);
                map.put("title", title);
                map.put("description", description);
                map.put("cate-id", cateId);
                try {
                    // Blocks this background thread until the server returns the record; any error
                    // arrives as a RuntimeException.
                    AuthDataResBean bean = HttpPackaging.getInstance(HttpPackaging.TYPE_TOKEN).getAuthData(map).toBlocking().first();
                    url_auths_addrees.put(filePath, bean.data);
                } catch (RuntimeException e) {
                    // A failed request leaves no entry under filePath, and onPostExecute reads
                    // that as failure.
                    if (LogUtils.DEBUG) Log.e(TAG, "uploadVideo: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread; the entry is removed first because the auth request is
                // over, whatever its result.
                uploadTaskStorer.remove(filePath);
                AuthDataResBean.AuthInfo auth = url_auths_addrees.get(filePath);
                if (auth == null) {
                    listener.onFailed();
                    return;
                }
                // The auth entry stays in url_auths_addrees for the whole upload, until
                // forgetVideo drops it at the end.
                startVodClient(filePath, auth, listener);
            }
        };
        // Stored before execute, so the task can be found and cancelled while the request is still
        // running.
        uploadTaskStorer.put(filePath, task);
        task.execute();
    }

    private void startVodClient(final String filePath, final AuthDataResBean.AuthInfo auth, final UploadListener listener) {
        final VODUploadClient client = new VODUploadClientImpl(mContext);
        client.init(new VODUploadCallback() {
            @Override
            public void onUploadStarted(UploadFileInfo info) {
                // The client receives the address and auth per file, at the moment it reports that
                // the file has started.
                client.setUploadAuthAndAddress(info, auth.auth, auth.address);
                listener.onStart();
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                // The same percentage as for photos, e.g. 3 of 12 MB gives 25.0; a total of 0 is
                // skipped.
                if (totalSize > 0) listener.onProgress(uploadedSize * 100.0 / totalSize);
            }

            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                // Entries are dropped before the listener runs, so a listener that starts a new
                // upload of the same file keeps that upload's entries.
                forgetVideo(filePath);
                listener.onSuccess(auth.vid);
            }

            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                if (LogUtils.DEBUG) Log.e(TAG, "onUploadFailed: " + code + " " + message);
                forgetVideo(filePath);
                listener.onFailed();
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // Retries keep the map entries; only success or failure ends the upload.
                listener.onRetry();
            }

            @Override
            public void onUploadRetryResume() {
                listener.onRetryResume();
            }
        });
        client.addFile(filePath);
        // Registered before start, so UploadManager can reach the client from the first callback
        // on.
        uploadClientStorer.put(filePath, client);
        client.start();
    }

    private void forgetVideo(String filePath) {
        uploadClientStorer.remove(filePath);
        url_auths_addrees.remove(filePath);
    }
}
