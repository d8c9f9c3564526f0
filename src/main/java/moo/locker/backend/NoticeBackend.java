/*
 * Downloads the notice document from the configured URL through ApiClient and parses it into a
 * NoticeResponse. On success it stores the raw body and a timestamp in seconds in PrefsStore.
 * getCachedResponse re-parses that stored body without network access, and isNewerVersion compares
 * two dotted version strings.
 */
package moo.locker.backend;

import com.google.gson.JsonSyntaxException;

import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.ApiClient;
import moo.locker.core.AppCore;
import moo.locker.core.Error;
import moo.locker.core.Result;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

public class NoticeBackend {

  private static Result wrapResponse(NoticeResponse response) {
    return new Result(null, response);
  }

  // Compares dotted version strings part by part; missing parts count as 0.
  public static boolean isNewerVersion(String myVersion, String notiVersion) {
    if (notiVersion == null) return false;
    if (notiVersion.equals(myVersion)) return false;

    // When varr runs out first, parsing throws before y is set, so both stay 0: "1.2" against
    // "1.2.5" ends false. When oarr runs out, y stays 0: "1.2.1" against "1.2" gives 1 > 0, so
    // true. Each part must be a decimal integer, since a NumberFormatException is not caught here.
    String[] varr = notiVersion.split("\\.");
    String[] oarr = myVersion.split("\\.");
    int vl = varr.length;
    int ol = oarr.length;
    for (int i = 0;  i < Math.max(ol, vl); i++) {
      int x = 0, y = 0;
      try {
        x = Integer.parseInt(varr[i]);
        y = Integer.parseInt(oarr[i]);
      } catch (IndexOutOfBoundsException e) {}
      if (x > y) {
        return true;
      } else if (x < y) {
        return false;
      }
    }
    return false;
  }

  public Result fetchNotice() {
    PrefsStore prefsStore = new PrefsStore(AppCore.getContext());
    Result result;

    // No request is sent while offline.
    if (!AppUtils.isNetworkConnected()) {
      return new Result(Error.OFFLINE);
    }

    String url = BackendConfig.noticeUrl;
    Result r = ApiClient.getInstance().url(url).tag(getTag(REQUEST_NOTICE)).execute();

    if (!r.isSuccess()) {
      result = new Result(Error.NETWORK);
    } else {
      String body = (String) r.getData();
      if (body != null) {

        NoticeResponse response = null;
        try {
          response = AppCore.getJsonParser().fromJson(body, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }

        // Both a syntax error and a null parse result map to DATA; the cache is written only for a
        // body that parsed.
        if (response == null) {
          result = new Result(Error.DATA);
        } else {
          prefsStore.putString("update_response", body);
          prefsStore.putString("update_timestamp", String.valueOf(AppUtils.getNowSeconds()));
          result = wrapResponse(response);
        }

      } else {
        result = new Result(Error.NETWORK);
      }
    }
    return result;
  }

  public static NoticeResponse getCachedResponse() {
    PrefsStore prefsStore = new PrefsStore(AppCore.getContext());
    String body = prefsStore.getString("update_response", null);
    NoticeResponse response = null;
    try {
      response = AppCore.getJsonParser().fromJson(body, NoticeResponse.class);
    } catch (JsonSyntaxException e) {
    }
    // A parsed response is passed through wrapResponse and read back via getData; a missing or
    // unparseable cache yields null.
    response = response != null ? (NoticeResponse) wrapResponse(response).getData() : null;
    return response;
  }

  private static final int REQUEST_NOTICE = 1;

  /**
   * REQUEST_NOTICE gives "NoticeBackend.get.tag"; any other type keeps the bare prefix.
   */
  private String getTag(int requestType) {
    String tag = "NoticeBackend.";
    switch (requestType) {
      case REQUEST_NOTICE:
        tag += "get.tag";
    }
    return tag;
  }
}
