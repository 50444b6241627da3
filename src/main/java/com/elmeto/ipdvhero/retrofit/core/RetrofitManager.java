package com.elmeto.ipdvhero.retrofit.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit instances that HttpPackaging creates MyService from. All of them use the
 * RxJava 1 call adapter and Gson. The system property {@link #CLOUD_URL_PROPERTY} (for example
 * http://127.0.0.1:8080) replaces every base address and the storage endpoint, so the app can be
 * pointed at another cloud.
 */
public class RetrofitManager {

    public static final String CLOUD_URL_PROPERTY = "ipdvhero.cloud.url";
    private static final String BASE_URL = "https://api.ipdvhero.example/";
    private static final String TEST_BASE_URL = "https://test-api.ipdvhero.example/";
    private static final String WECHAT_BASE_URL = "https://api.weixin.qq.com/";
    private static final String SINA_BASE_URL = "https://api.weibo.com/";
    private static final String STORAGE_ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com";
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static Retrofit getRetrofit() {
        return build(BASE_URL, false, null);
    }

    public static Retrofit getTokenHeaderRetrofit(String token) {
        return build(BASE_URL, true, token);
    }

    public static Retrofit getTestRetrofit() {
        return build(TEST_BASE_URL, false, null);
    }

    public static Retrofit getTestTokenHeaderRetrofit(String token) {
        return build(TEST_BASE_URL, true, token);
    }

    public static Retrofit getWeChatRetrofit() {
        return build(WECHAT_BASE_URL, false, null);
    }

    public static Retrofit getSinaRetrofit() {
        return build(SINA_BASE_URL, false, null);
    }

    /**
     * Endpoint of the photo storage (OSS), without a trailing slash.
     */
    public static String getStorageEndpoint() {
        String url = System.getProperty(CLOUD_URL_PROPERTY);
        if (url == null || url.isEmpty()) return STORAGE_ENDPOINT;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * With withToken the token (even a null one, which the interceptor reports) is fixed into the
     * header interceptor.
     */
    private static Retrofit build(String baseUrl, boolean withToken, String token) {
        String url = System.getProperty(CLOUD_URL_PROPERTY);
        if (url != null && !url.isEmpty()) {
            baseUrl = url.endsWith("/") ? url : url + "/";
        }
        OkHttpClient client = sClient;
        if (withToken) {
            TokenHeaderHttpInterceptor interceptor = new TokenHeaderHttpInterceptor();
            interceptor.setToken(token);
            client = sClient.newBuilder().addInterceptor(interceptor).build();
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
