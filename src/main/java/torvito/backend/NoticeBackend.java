/*
 * Fetches the notice/update payload from the URL built by Link.getNoticeUrl. It caches the raw
 * JSON with its fetch time in shared preferences and serves that cache back on request. Both the
 * fetched and the cached path pass the parsed NoticeResponse through fillDefaults, so its nested
 * objects are never null. isNewerVersion compares dotted numeric version strings.
 */
package torvito.backend;

import torvito.backend.model.AdItem;
import torvito.backend.model.FailPostbackGem;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class NoticeBackend {
    /**
     * Reads the raw JSON that fetchUpdate saved. Gson returns null for a null string, so with
     * nothing cached the result is null; an unparsable cache also gives null.
     */
    public static NoticeResponse getCachedUpdate() {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(App.getInstance());
        String str = prefs.getString("update_response", null);
        NoticeResponse resp = null;
        try {
            resp = App.getGson().fromJson(str, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }
        return (resp != null) ? ((NoticeResponse) fillDefaults(resp).getData()) : null;
    }

    /**
     * Swaps null nested objects for empty instances so callers can dereference them. The cache
     * holds the raw server JSON, so this runs again on every read.
     */
    private static Result fillDefaults(NoticeResponse resp) {
        if (resp.adcolony_video == null) {
            resp.adcolony_video = new AdItem();
        }
        if (resp.fail_postback_gem == null) {
            resp.fail_postback_gem = new FailPostbackGem();
        }
        if (resp.code == null) {
            resp.code = new AdItem();
        }
        return new Result(null, resp);
    }

    // Returns true when newVer is a higher dot-separated version than oldVer
    public static boolean isNewerVersion(String oldVer, String newVer) {
        // Equal strings or a null newVer give false at once. Missing parts count as 0. For old
        // "1.2" and new "1.2.1", at i=2 new is 1 and old is 0, so the result is true. Reversed,
        // the lookup at i=2 on the shorter new array throws before old is parsed, so both stay 0
        // and the loop ends false. A non-numeric part throws NumberFormatException, which is not
        // caught here.
        if (newVer != null && !newVer.equals(oldVer)) {
            String[] newParts = newVer.split("\\.");
            String[] oldParts = oldVer.split("\\.");
            for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
                int newPart = 0;
                int oldPart = 0;
                try {
                    newPart = Integer.parseInt(newParts[i]);
                    oldPart = Integer.parseInt(oldParts[i]);
                } catch (IndexOutOfBoundsException e) {
                }
                if (newPart > oldPart) {
                    return true;
                }
                if (newPart < oldPart) {
                    return false;
                }
            }
        }
        return false;
    }

    public Result fetchUpdate() {
        Result result;
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(App.getInstance());
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        String url = Link.getNoticeUrl();
        // The parameter map is empty because every query parameter is already in the notice URL.
        result = Http.newRequest().url(url).params(new HashMap<>()).tag(getTag(1)).execute();
        if (result.isSuccess()) {
            String str = (String) result.getData();
            if (str != null) {
                NoticeResponse resp = null;
                try {
                    resp = App.getGson().fromJson(str, NoticeResponse.class);
                } catch (JsonSyntaxException e) {
                    // A parse failure is printed and leaves resp null, which gives DATA below
                    // without touching the cache.
                    e.printStackTrace();
                }
                if (resp != null) {
                    // The cache and its timestamp are replaced only after a successful parse, so a
                    // failed fetch keeps the previous payload.
                    prefs.putString("update_response", str);
                    prefs.putLong("update_timestamp", Utils.getNowSeconds());

                    return fillDefaults(resp);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Only id 1 gets a suffix; any other id gives the bare "NoticeBackend." tag.
     */
    private String getTag(int id) {
        StringBuilder sb = new StringBuilder();
        sb.append("NoticeBackend.");
        switch (id) {
            case 1:
                sb.append("get.tag");
                break;
        }
        return sb.toString();
    }
}
