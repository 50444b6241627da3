/*
 * Runs camera HTTP requests on one shared OkHttp client and turns each outcome into a DataCallBack
 * call on the main thread. doGet and doPost only build the Request. send enqueues it, reads the
 * reply on OkHttp's worker thread and passes a code to deliver: 0 is success with the body text, 1
 * means the connection or the body read failed, and 2 means the camera answered with a non-2xx
 * status.
 */
package com.elmeto.ipdvhero.utils.okhttputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PathUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends ServiceManager's commands to the camera over HTTP and hands the reply text to the
 * callback on the main thread.
 */
public class HttpDao {

    private static final String TAG = "HttpDao";
    private static volatile HttpDao sInstance;
    /**
     * One client serves every request, so connections and threads are shared; a reply that stays
     * silent for 30 s fails and is reported as code 1.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static HttpDao getInstance() {
        if (sInstance == null) {
            synchronized (HttpDao.class) {
                if (sInstance == null) {
                    sInstance = new HttpDao();
                }
            }
        }
        return sInstance;
    }

    public void doGet(Context context, String url, DataCallBack callBack) {
        send(new Request.Builder().url(url).get().build(), callBack);
    }

    /**
     * Deletes several camera files in one request: POST to deletefiles.cgi with one form field
     * "-name" per file name.
     */
    public void doPost(Context context, List<String> names, DataCallBack callBack) {
        FormBody.Builder body = new FormBody.Builder();
        for (String name : names) {
            // Repeating the key sends every name, e.g. [a.mp4, b.jpg] becomes
            // -name=a.mp4&-name=b.jpg, URL-encoded by FormBody.
            body.add("-name", name);
        }
        send(new Request.Builder().url(PathUtil.getDeleteFiles()).post(body.build()).build(), callBack);
    }

    private void send(Request request, final DataCallBack callBack) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (LogUtils.DEBUG) Log.e(TAG, "onFailure: " + call.request().url() + " " + e);
                deliver(callBack, 1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // The body is read here, on OkHttp's thread, because string() blocks and can
                    // be read only once; a missing body becomes "".
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    if (LogUtils.DEBUG) Log.e(TAG, "onResponse: " + call.request().url() + " " + e);
                    response.close();
                    deliver(callBack, 1, null);
                    return;
                }
                // A non-2xx reply still has its body read, but deliver drops the text whenever the
                // code is not 0.
                deliver(callBack, response.isSuccessful() ? 0 : 2, body);
                response.close();
            }
        });
    }

    /**
     * Every outcome is posted to the main looper, so DataCallBack methods run on the UI thread.
     */
    private void deliver(final DataCallBack callBack, final int failure, final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only requestSuccess is wrapped, so an exception from the callback's parsing is
                // printed instead of reaching the main thread.
                if (failure != 0) {
                    callBack.requestFailure(failure);
                    return;
                }
                try {
                    callBack.requestSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
