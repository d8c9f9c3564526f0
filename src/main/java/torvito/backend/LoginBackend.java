/*
 * Runs the account calls (register, login, logout, invitation code and top-tier fetch). Each is
 * one synchronous HTTP request whose JSON reply is parsed into a response model and wrapped in a
 * Result. buildLoginParams and getTag share the same operation ids: 1 register, 2 login, 3 logout,
 * 4 invite, 5 top tier. register and loginWithRegistration post to the offers root and then call
 * login, which posts the same Bundle to the rewards root; that second call decides whether the
 * first reply is returned. Each public method checks connectivity first and returns OFFLINE
 * without it.
 */
package torvito.backend;

import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class LoginBackend {
    /**
     * act, view and ao go on every request. Id 5 adds op cig and the country code, and id 4 adds
     * op civ and the invitation code. All other ids add mrt=1. Id 3 is logout with op lo and no
     * account fields. Ids 1 and 2 also send sid from the bundle's "id" key, the email when
     * present, and the device id.
     */
    private static Map<String, String> buildLoginParams(int id, Bundle bundle) {
        Map<String, String> params = new HashMap<>();

        params.put("act", "register");
        params.put("view", "json");
        params.put("ao", "1");

        if (id == 5) {
            params.put("op", "cig");
            params.put("cc", Utils.getCountryCode());
        } else if (id == 4) {
            params.put("op", "civ");
            params.put("ivc", bundle.getString("invitation_code"));
        } else {
            params.put("mrt", "1");

            if (id == 3) {
                params.put("op", "lo");
            } else {
                params.put("sid", bundle.getString("id"));
                String email = bundle.getString("email");
                if (email != null) {
                    params.put("em", email);
                }
                params.put("imei", Utils.getDeviceId());
                if (id == 1) {
                    params.put("stf", Config.debugEnabled ? "1" : "0");
                    params.put("aty", "2");
                    params.put("app", "2");
                    params.put("op", "reg");
                    params.put("rt", "fb");
                    params.put("ivc", bundle.getString("invitation_code"));
                    params.put("nm", bundle.getString("name"));
                    params.put("sat", bundle.getString("access_token"));
                    params.put("udid", Utils.getAndroidId());
                    params.put("phm", Build.MODEL);
                    // A non-empty phone number switches rt from fb to ak and adds sty; an empty
                    // string counts as no phone number.
                    String phone_number = bundle.getString("phone_number");
                    if (phone_number != null && !phone_number.isEmpty()) {
                        params.put("sty", "accountkit");
                        params.put("phn", phone_number);
                        params.put("rt", "ak");
                    }
                } else if (id == 2) {
                    params.put("op", "cr");
                    // The "" default keeps equals from failing when the bundle has no "from" key;
                    // any value other than the two listed sends no sty.
                    String from = bundle.getString("from", "");
                    if (from.equals("facebook")) {
                        params.put("sty", "facebook");
                    } else if (from.equals("accountkit")) {
                        params.put("sty", "accountkit");
                        String phone_number = bundle.getString("phone_number");
                        if (phone_number != null && !phone_number.isEmpty()) {
                            params.put("phn", phone_number);
                        }
                    }
                    params.put("sat", bundle.getString("access_token"));
                }
            }
        }

        return params;
    }

    private static String getTag(int id) {
        StringBuilder sb = new StringBuilder();
        sb.append("LoginBackend.");
        switch (id) {
            case 1:
                sb.append("register");
                break;
            case 2:
                sb.append("login");
                break;
            case 3:
                sb.append("logout");
                break;
            case 4:
                sb.append("invite");
                break;
            case 5:
                sb.append("top_tier");
                break;
        }
        return sb.toString();
    }

    /**
     * Posts to the rewards root. An unparsable or null body falls through to NETWORK here, not
     * DATA as in the other methods.
     */
    public Result login(Bundle bundle) {
        LoginResponse resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.rewardsRootUrl).params(buildLoginParams(2, bundle)).tag(getTag(2)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null) {
                    return toResult(resp);
                }
            }
        }

        return new Result(Error.NETWORK);
    }

    public Result loginWithRegistration(Bundle bundle) {
        LoginResponse resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        // Only this call keeps cookies and skips the cache. It sends the login parameters (id 2),
        // not the registration ones, to the offers root.
        Result result = Http.newRequest().url(Link.offersRootUrl).keepCookies().noCache().params(buildLoginParams(2, bundle)).tag(getTag(2)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null) {
                    // The first reply is returned only if this second login succeeds. A failed
                    // login with an error returns that error, and one without an error gives DATA.
                    result = login(bundle);
                    if (result.isSuccess()) {
                        return toResult(resp);
                    } else if (result.getError() != null) {
                        return result;
                    }
                }
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    public Result register(Bundle bundle) {
        LoginResponse resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        // Sends the registration parameters (id 1). The parsed reply's contents are not checked,
        // only that it parsed.
        Result result = Http.newRequest().url(Link.offersRootUrl).params(buildLoginParams(1, bundle)).tag(getTag(1)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null) {
                    // login reuses this bundle with the id 2 parameters, so the bundle must also
                    // carry what login needs, such as access_token and from. Any login failure,
                    // including OFFLINE, is reported here as DATA.
                    result = login(bundle);
                    if (result.isSuccess()) {
                        return toResult(resp);
                    }
                }
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Any reply that parses is returned as data whatever its contents, so the caller must inspect
     * the InviteResponse.
     */
    public Result invite(Bundle bundle) {
        InviteResponse resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.offersRootUrl).params(buildLoginParams(4, bundle)).tag(getTag(4)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, InviteResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null) {
                    return new Result(null, resp);
                }
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Wraps the response with a null error, which callers read as success.
     */
    private Result toResult(LoginResponse resp) {
        return new Result(null, resp);
    }

    /**
     * An empty Bundle works because id 3 reads no bundle keys. Unlike invite and fetchTopTier, the
     * parsed reply must also report success, otherwise DATA is returned.
     */
    public Result logout() {
        Response resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.offersRootUrl).params(buildLoginParams(3, new Bundle())).tag(getTag(3)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, Response.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null && resp.isSuccess()) {
                    return new Result(null, resp);
                }
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Id 5 reads only the country code from Utils, so an empty Bundle is passed. Any parsed
     * Response is accepted as success.
     */
    public Result fetchTopTier() {
        Response resp = null;

        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        Result result = Http.newRequest().url(Link.offersRootUrl).params(buildLoginParams(5, new Bundle())).tag(getTag(5)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                try {
                    resp = App.getGson().fromJson(str, Response.class);
                } catch (JsonSyntaxException e) {
                }
                if (resp != null)
                    return new Result(null, resp);
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }
}
