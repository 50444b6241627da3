/*
 * Rewrites every outgoing OkHttp request to add JSON content headers, the current app language, a
 * fixed product header and an authorization header built from the token last given to setToken.
 * Before building the request, it checks the token's stored expiration and asks DeviceService to
 * refresh the token when needed.
 */
package com.elmeto.ipdvhero.retrofit.core;

import android.text.TextUtils;
import android.util.Log;

import com.elmeto.ipdvhero.MainApplication;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.JudgeLanguageutil;
import com.elmeto.ipdvhero.utils.LogUtils;
import com.elmeto.ipdvhero.utils.PreferencesUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenHeaderHttpInterceptor implements Interceptor {
    private static final String TAG = "TokenHeaderHttpIntercep";
    private String token;

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request.Builder requestBuilder = chain.request().newBuilder();
        String language = JudgeLanguageutil.getRealLanguage();
        if (LogUtils.DEBUG)
            Log.e(TAG, "intercept: token present = " + !TextUtils.isEmpty(token));
        // An expiration of 0, like an empty token, goes to the else branch, so the refresh command
        // is sent.
        long expiration = PreferencesUtil.getTokenExpiration();
        // 令牌缺失或将在30分钟内过期时通知服务刷新
        if (!TextUtils.isEmpty(token) && expiration != 0) {
            // Minutes left, truncated by integer division: 45 minutes ahead gives 45 and no
            // refresh; 20 minutes gives 20, which is 30 or less, so the refresh is sent. A token
            // that has already expired gives a negative number, which also triggers the refresh.
            long time = (expiration - System.currentTimeMillis()) / (1000 * 60);
            if (time <= 30) {
                DeviceService.sendCommand(MainApplication.getContext(), DeviceService.DeviceServiceCommand.TOKEN_NULL);
            }
        } else
            DeviceService.sendCommand(MainApplication.getContext(), DeviceService.DeviceServiceCommand.TOKEN_NULL);
        requestBuilder.addHeader("Content-type", "application/json");
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("authorization", "Token " + token);
        requestBuilder.addHeader("Accept-Language", language);
        requestBuilder.addHeader("Sn-Product", "0");
        return chain.proceed(requestBuilder.build());
    }
}
