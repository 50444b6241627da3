/*
 * Converts any Throwable raised during a network call into an ApiException that carries a numeric
 * code and a localized message for display. handleException is the single entry point. It branches
 * on the exception's runtime type, picks a code and a string resource through the application
 * Context, and returns a new ApiException wrapping the original throwable. Server-side errors keep
 * their own code, while transport and parsing failures get the fixed codes 1000 to 1003.
 */
package com.elmeto.ipdvhero.retrofit.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

public class ExceptionEngine {

    private static final String TAG = "ExceptionEngine";
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;


    /**
     * Every branch assigns apiException, so the result is never null. Every branch also calls
     * getString on MainApplication.getContext(), so that context must already be available.
     */
    public static ApiException handleException(Throwable e) {
        if (LogUtils.DEBUG) {
            Log.e(TAG, "handleException: e = " + e.getMessage());
        }
        ApiException apiException;
        Context context = MainApplication.getContext();
        // HTTP errors and unknown hosts both end up as code 1003 with the generic network message,
        // whatever the HTTP status.
        if (e instanceof HttpException) {

            HttpException httpException = (HttpException) e;
            apiException = new ApiException(e, 1003);
            httpException.code();
            apiException.setDisplayMessage(context.getString(R.string.network_exception));
        } else if (e instanceof UnknownHostException) {
            apiException = new ApiException(e, 1003);
            apiException.setDisplayMessage(context.getString(R.string.network_exception));

        } else if (e instanceof ServerException) {
            String message;
            ServerException resultException = (ServerException) e;
            int errorResponseCode = resultException.getCode();
            if (LogUtils.DEBUG) {
                Log.e(TAG, "handleException: code = " + errorResponseCode);
            }
            // Server codes are compared with ServerCode ordinals, so this mapping depends on the
            // declaration order in ServerCode. Inserting or reordering constants there changes
            // which message each server code gets. For example, if FAILED is declared first, a
            // server code of 0 yields R.string.fail.
            if (errorResponseCode == ServerCode.FAILED.ordinal()) {
                message = context.getString(R.string.fail);
            } else if (errorResponseCode == ServerCode.MOBILE_REGISTERED.ordinal()) {
                message = context.getString(R.string.register_error);
            } else if (errorResponseCode == ServerCode.AUTH_CODE_TOO_FREQUENT.ordinal()) {
                message = context.getString(R.string.AUTH_CODE_TOO_FREQUENT);
            } else if (errorResponseCode == ServerCode.SIGN_UP_FAILED.ordinal()) {
                message = context.getString(R.string.SIGN_UP_FAILED);
            } else if (errorResponseCode == ServerCode.SIGN_IN_FAILED.ordinal()) {
                message = context.getString(R.string.SIGN_IN_FAILED);
            } else if (errorResponseCode == ServerCode.CAN_NOT_DELETE_VIDEO_IN_LIMIT_TIME.ordinal()) {
                message = context.getString(R.string.del_vid_not_permission);
            } else if (errorResponseCode == ServerCode.CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME.ordinal()) {
                message = context.getString(R.string.CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME);
            } else if (errorResponseCode == ServerCode.PHOTO_NOT_FOUND.ordinal()) {
                message = context.getString(R.string.picture_not_exist);
            } else if (errorResponseCode == ServerCode.VIDEO_NOT_FOUND.ordinal()) {
                message = context.getString(R.string.video_not_exit);
            } else if (errorResponseCode == ServerCode.ACCOUNT_OR_PASSWORD_INCORRECT.ordinal()) {
                message = context.getString(R.string.account_error);
            } else if (errorResponseCode == ServerCode.MOBILE_UNREGISTERED.ordinal()) {
                message = context.getString(R.string.MOBILE_UNREGISTERED);

            } else {
                // A server code with no matching constant falls back to the generic network
                // message but still keeps its own code below.
                message = context.getString(R.string.network_exception);

            }
            // The ServerException itself is wrapped and its code is passed through unchanged,
            // unlike the other branches, which assign fixed codes.
            apiException = new ApiException(resultException, resultException.getCode());
            apiException.setDisplayMessage(message);


        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            // Gson, org.json and java.text parse failures are treated alike and get code 1001.
            apiException = new ApiException(e, 1001);
            apiException.setDisplayMessage(context.getString(R.string.data_parse_failed));

        } else if (e instanceof ConnectException) {
            // A refused or failed connection gets its own code 1002 and a server-connection
            // message, separate from the unknown-host case above.
            apiException = new ApiException(e, 1002);
            apiException.setDisplayMessage(context.getString(R.string.server_conect_failed));

        } else {
            // Any throwable not matched above falls through to code 1000 with the generic network
            // message.
            apiException = new ApiException(e, 1000);
            apiException.setDisplayMessage(context.getString(R.string.network_exception));

        }
        return apiException;
    }
}
