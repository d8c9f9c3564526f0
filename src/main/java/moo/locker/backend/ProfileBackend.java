/*
 * Reports a coin change to the profile endpoint. updateCoin packs its arguments into a Bundle, and
 * buildParams turns them into the parameter map along with fixed view and act values. ApiClient
 * then runs the request under a per-type tag, and the body is parsed into a Response and wrapped
 * in a Result.
 */
package moo.locker.backend;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Response;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Error;
import moo.locker.core.Logger;
import moo.locker.core.Result;
import moo.locker.util.AppUtils;

public class ProfileBackend {

  private final Context context;

  public ProfileBackend(Context ctx) {
    context = ctx;
  }

  /**
   * adId is sent as an encoded trans_id, only when non-null; the "fnd" param carries device info
   * instead. Returns OFFLINE, NETWORK for failed requests or null bodies, and DATA for unparseable
   * or unsuccessful responses.
   */
  public Result updateCoin(int amount, String adTitle, String adId) {
    Result result;
    if (!AppUtils.isNetworkConnected()) {
      return new Result(Error.OFFLINE);
    }

    Logger.info("ProfileBackend updateCoin, amount=" + amount);

    // These Bundle keys are the ones buildParams reads back; amount is sent as its decimal string,
    // so 50 becomes "50".
    Bundle bundle = new Bundle();
    bundle.putString("other_coin", String.valueOf(amount));
    bundle.putString("fb_native_title", adTitle);
    bundle.putString("fb_id", adId);

    Result r = ApiClient.getInstance()
        .url(BackendConfig.profileUrl)
        .params(buildParams(REQUEST_UPDATE_COIN, bundle))
        .tag(getTag(REQUEST_UPDATE_COIN))
        .execute();

    if (!r.isSuccess()) {
      result = new Result(Error.NETWORK);
    } else {
      String body = (String) r.getData();
      if (body != null) {
        Response response = null;
        try {
          response = AppCore.getJsonParser().fromJson(body, Response.class);
        } catch (JsonSyntaxException e) {
        }
        // A response that parses but reports failure is treated the same as one that fails to
        // parse.
        if (response == null || !response.isSuccess()) {
          result = new Result(Error.DATA);
        } else {
          result = new Result(null, response);
        }
      } else {
        result = new Result(Error.NETWORK);
      }
    }

    return result;
  }

  private Map<String, String> buildParams(int requestType, Bundle extra) {
    // A null Bundle becomes an empty one so the getString defaults below apply: empty strings, and
    // no trans_id.
    if (extra == null) {
      extra = new Bundle();
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("view", "json");
    params.put("act", "profile");

    if (requestType == REQUEST_UPDATE_COIN) {
      params.put("op", "ude");
      params.put("ulc", extra.getString("other_coin", ""));
      params.put("ao", "1");
      params.put("fnt", extra.getString("fb_native_title", ""));
      // Slashes in the device info are replaced with dashes, and a null country code is sent as
      // "-".
      params.put("fnd", AppUtils.getDeviceInfo().replace("/", "-"));
      String ct = AppUtils.getCountryCode();
      params.put("ct", ct == null ? "-" : ct);
      if (extra.getString("fb_id", null) != null) {
        params.put("trans_id",AppUtils.encodeValue(extra.getString("fb_id", null)));
      }
      params.put("dv", "2");
        // If building the hash throws, the stack trace is printed and the request goes out without
        // a hash parameter.
        try {
            params.put("hash", AppUtils.getEncodedTimestamp());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    } else if (requestType == REQUEST_CLOUD) {
      params.put("op", "clo");
    }

    return params;
  }

  private static final int REQUEST_UPDATE_COIN = 3;

  /**
   * Only REQUEST_UPDATE_COIN gets a suffix, giving "ProfileBackend.update.coin"; other types keep
   * the bare prefix.
   */
  private String getTag(int requestType) {
    String tag = "ProfileBackend.";
    switch (requestType) {
      case REQUEST_UPDATE_COIN:
        tag += "update.coin";
        break;
    }
    return tag;
  }

  private static final int REQUEST_CLOUD = 2;
}
