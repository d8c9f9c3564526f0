/*
 * Runs the Facebook SDK login flow and passes its outcome to a Listener as a Bundle of profile
 * fields. login registers a callback on the shared CallbackManager and starts a read-permission
 * login. The hosting activity passes its activity results to handleActivityResult so the SDK can
 * deliver the login result to that callback. On success a Graph "me" request fetches the profile
 * asynchronously, and its completion calls either onLogin or onLoginError.
 */
package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torvito.core.Config;
import torvito.core.Result;
import torvito.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    /**
     * The field is static so that results passed through handleActivityResult reach the callback
     * that login registered on the same manager.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static void login(final Activity activity, final Listener listener) {
        final LoginManager loginManager = LoginManager.getInstance();

        loginManager.registerCallback(callbackManager, new FacebookCallback() {
            protected void handleLoginResult(final LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Graph errors are reported with a null exception and a message built from
                        // the error code and error text.
                        if (response.getError() != null) {
                            listener.onLoginError(null, "Error code:" + response.getError().getErrorCode() + "\nError message:" + response.getError().getErrorMessage());
                        } else {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("from", "facebook");
                                // When Config.fbIdOverride is set it replaces the Graph id, and
                                // the name is then left empty.
                                bundle.putString("id", Config.fbIdOverride == null ? object.getString("id") : Config.fbIdOverride);
                                bundle.putString("name", Config.fbIdOverride == null ? object.getString("name") : "");
                                // If "verified" is missing, a JSONException is thrown and the
                                // login is reported through onLoginError instead.
                                bundle.putString("verified", object.getString("verified"));

                                if (object.has("email")) {
                                    bundle.putString("email", Config.fbEmailOverride == null ? object.getString("email") : Config.fbEmailOverride);
                                } else {
                                    bundle.putString("email", object.getString("id") + "@facebook.com");
                                }
                                bundle.putString("access_token", token.getToken());

                                listener.onLogin(bundle);
                            } catch (JSONException e) {
                                listener.onLoginError(e, "JSONException:" + e.getMessage());
                            }
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // The handler above reads verified with getString, so removing it from this list
                // would turn every login into a JSONException error.
                parameters.putString("fields", "id, name, email, verified");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onSuccess(Object o) {
                handleLoginResult((LoginResult) o);
            }

            // A cancelled login calls neither listener method.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                // An authorization failure logs out first if a current access token is still
                // present, so the next attempt starts with no token.
                if (e instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        loginManager.logOut();
                    }
                }
                // When there is no network, or the SDK message is one of these three strings
                // (compared without regard to case), the app's generic network message is sent
                // with a null exception; any other error passes the SDK message on with the
                // exception.
                if (!Utils.isNetworkConnected() || e.getMessage().equalsIgnoreCase("CONNECTION_FAILURE: CONNECTION_FAILURE")
                        || e.getMessage().equalsIgnoreCase("net::ERR_NAME_NOT_RESOLVED")
                        || e.getMessage().equalsIgnoreCase("Couldn't find the URL.")) {
                    listener.onLoginError(null, Result.getMessage(torvito.core.Error.NETWORK));
                } else {
                    listener.onLoginError(e, "error:" + e.getMessage());
                }
            }
        });
        // Starts the login UI, and the result arrives later through handleActivityResult.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without a data Intent are dropped and never reach the SDK.
        if (callbackManager != null && data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onLogin receives from, id, name, verified, email and access_token. The exception passed to
     * onLoginError is null for Graph and network errors.
     */
    public interface Listener {
        void onLogin(Bundle bundle);

        void onLoginError(Exception ex, String debug);
    }

}
