package com.elmeto.ipdvhero.message;

import com.elmeto.ipdvhero.retrofit.core.RetrofitManager;
import com.elmeto.ipdvhero.service.DeviceService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stub.cloud.CloudServer;

import static org.junit.Assert.assertEquals;

/**
 * The cloud stand-in for the messages, settings and mall tests (the app signs in through
 * social.CloudUsers); other users act on the stand-in over HTTP, as their own phones would.
 */
public final class TestCloud {

    private static final Gson GSON = new Gson();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    public static CloudServer server;

    private TestCloud() {
    }

    /** Starts the stand-in and points the app at it. */
    public static void start() throws Exception {
        server = CloudServer.startLocal();
        System.setProperty(RetrofitManager.CLOUD_URL_PROPERTY, server.getBaseUrl());
    }

    public static void stop() {
        server.stop();
        System.clearProperty(RetrofitManager.CLOUD_URL_PROPERTY);
    }

    /** Another user signs in on the stand-in, named after openId; returns its id and token. */
    public static Map<String, Object> signIn(String openId) throws Exception {
        Map<String, Object> user = data(call(null, "/accounts/signin", "openid", openId, "reg-type", 1));
        data(call((String) user.get("token"), "/accounts/update", "name", openId));
        return user;
    }

    /** The app's own token, for acting as the app's user outside its screens. */
    public static String appToken() {
        return DeviceService.getToken();
    }

    /** POSTs a JSON body of key/value pairs as the user of token; returns the whole reply. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(String token, String path, Object... keyValues) throws Exception {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), GSON.toJson(body)));
        if (token != null) {
            request.header("authorization", "Token " + token);
        }
        return GSON.fromJson(CLIENT.newCall(request.build()).execute().body().string(), Map.class);
    }

    /** The data of a successful reply. */
    @SuppressWarnings("unchecked")
    public static <T> T data(Map<String, Object> reply) {
        assertEquals(String.valueOf(reply), 0.0, reply.get("code"));
        return (T) reply.get("data");
    }

    /** The stand-in's records of table whose field has value. */
    public static java.util.List<Map<String, Object>> records(String table, String field, Object value) {
        return stub.cloud.CloudRecords.find(server, table, field, value);
    }
}
