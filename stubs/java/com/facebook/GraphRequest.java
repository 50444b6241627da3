// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not used here): answers for the signed-in user of this machine.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for a user node. The stand-in answers on the main thread with the user's id and,
 * of the fields asked for, token_for_business: the business-wide id made up for this machine
 * (see LoginManager).
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject node = new JSONObject();
                try {
                    node.put("id", graphPath);
                    String fields = parameters == null ? null : parameters.getString("fields");
                    if (fields != null && fields.contains("token_for_business") && accessToken != null) {
                        node.put("token_for_business", "business_" + accessToken.getUserId());
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(node.toString()));
                }
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
