// Stand-in for the Facebook SDK's GraphRequest: answers /me from the stand-in login's token
// (id, name, verified) instead of asking the Graph API.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    // 190 is the Graph API code for an invalid access token.
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(190, "Invalid OAuth access token.")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.getUserId());
                    me.put("name", "Facebook User " + accessToken.getUserId());
                    me.put("verified", "true");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(null));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
