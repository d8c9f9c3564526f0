/*
 * Loads, fetches and updates the user's profile and offer history over HTTP. The raw profile JSON
 * is kept in one ProfileTable row with id 1, and the last parsed copy is kept in a static cache.
 * Most network methods check connectivity, build parameters and a tag from the same integer type,
 * parse the body with the app's Gson, and wrap the outcome in a Result holding either data or an
 * Error code. saveProfile and clearProfile refresh profileState so that it mirrors whether row 1
 * exists.
 */
package torvito.backend;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;

import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Quest;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBackend {

    /**
     * Last parsed profile, shared by all instances. loadProfile returns it unchanged when row 1 is
     * missing, including after clearProfile, which deletes the row but leaves this field as it
     * was.
     */
    private static ProfileResponse cachedProfile;
    /**
     * 1 when row 1 was found at the last check and 0 otherwise; hasProfile reads it without
     * touching the database.
     */
    private static int profileState;
    private final Context context;

    public ProfileBackend(Context context) {
        this.context = context;
    }

    public static void refreshProfileState() {
        try {
            profileState = ProfileTable.findById(ProfileTable.class, 1L) == null ? 0 : 1;
        } catch (SQLiteCantOpenDatabaseException e) {
            // The can't-open subclass is caught first and forces 0. Any other SQLite error is
            // swallowed and keeps the previous state.
            profileState = 0;
        } catch (SQLiteException e) {
        }
    }

    /**
     * Re-reads row 1 on every call and replaces the cache with the parsed, demo-adjusted result.
     * When the row is absent it returns whatever was cached earlier, which may be null.
     */
    public static ProfileResponse loadProfile() {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile != null) {
            ProfileResponse response = null;
            try {
                response = App.getGson().fromJson(profile.getJson(), ProfileResponse.class);
            } catch (JsonSyntaxException e) {

            }
            // A syntax error leaves response null, and that null overwrites the cache, so a
            // corrupt stored row makes this return null even after an earlier good load.
            cachedProfile = applyDemoQuest(response);
        }
        return cachedProfile;
    }

    public static boolean hasProfile() {
        return profileState == 1;
    }

    public static void setProfileState(boolean state) {
        profileState = state ? 1 : 0;
    }

    public static void clearProfile() {
        ProfileTable.deleteAll(ProfileTable.class);
        refreshProfileState();
    }

    public Result fetchProfile(Bundle extras) {
        // The stored profile is loaded before the connectivity check, so the cache is refreshed
        // from the database even when this returns OFFLINE. It also remains the response if the
        // fetched body fails to parse.
        ProfileResponse response = loadProfile();

        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);

        final Map<String, String> params = this.buildRequestParams(2, extras);
        Result result = Http.newRequest()
                .url(Link.rewardsRootUrl)
                .params(params)
                .tag(getRequestTag(2))
                .execute();

        if (result.isSuccess()) {
            String json = (String) result.getData();
            if (json != null) {
                try {
                    response = App.getGson().fromJson(json, ProfileResponse.class);
                } catch (JsonSyntaxException e) {

                }
                // Only a parsed response flagged successful replaces the cache, and it is
                // persisted only when it carries a profile, under that profile's uid.
                if (response != null && response.success) {
                    cachedProfile = response;
                    if (response.profile != null) {
                        // The raw server JSON is stored, so the demo quest applied below reaches
                        // the cached object but not the saved row.
                        saveProfile(json, response.profile.uid);
                    }
                }
                // A response whose success flag is false is still returned with no error, so
                // callers must check its success field.
                return new Result(null, applyDemoQuest(response));
            }
        }

        // A failed request or null body is reported as NETWORK, replacing whatever error the Http
        // result carried.
        return new Result(Error.NETWORK);
    }

    /**
     * When Config.demoQuest is set, overwrites the quest with fixed values, creating one if
     * absent. It mutates and returns the same object; a response without a profile is left as is.
     */
    private static ProfileResponse applyDemoQuest(ProfileResponse response) {
        if (Config.demoQuest && response != null && response.profile != null) {
            if (response.profile.quest == null) response.profile.quest = new Quest();

            response.profile.quest.content = "Earn 1,700/2,000 coins Ends in %s";
            response.profile.quest.achievePercentage = 85;
            response.profile.quest.quest_end_time = Utils.getNowSeconds() + 432000;
        }
        return response;
    }

    /**
     * Reuses row 1 or creates it with id 1, then overwrites uid and JSON and refreshes
     * profileState so that hasProfile turns true.
     */
    private void saveProfile(String json, int uid) {
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile == null) {
            profile = new ProfileTable();
            profile.setId(1L);
        }
        profile.setUid(uid);
        profile.setJson(json);
        profile.save();
        refreshProfileState();
    }

    /**
     * Always adds view=json, then the keys for the given type; type 6 and any unlisted value get
     * only view=json. A null extras becomes an empty Bundle so that the getString calls below read
     * their defaults.
     */
    private Map<String, String> buildRequestParams(int type, Bundle extras) {
        if (extras == null)
            extras = new Bundle();

        Map<String, String> params = new HashMap<>();
        params.put("view", "json");

        if (type == 2) {
            params.put("op", "gui");
            params.put("act", "profile");
            String countryCode = Utils.getCountryCode();
            // Both a null code and the literal text null fall back to MY, while type 3 below uses
            // a dash instead.
            if (countryCode == null || countryCode.equals("null")) countryCode = "MY";
            params.put("ct", countryCode);
            params.put("app_type", Utils.getNetworkStatus());

            SharedPreferencesUtil pref = new SharedPreferencesUtil(context);
            // sdk=1 is sent only while no enable_referral value is stored, because the default
            // read is -1, or while the stored value is negative.
            int enableReferral = pref.getInt("enable_referral", -1);
            if (enableReferral < 0)
                params.put("sdk", "1");

        } else if (type == 3) {
            params.put("act", "profile");
            params.put("op", "ude");
            params.put("ulc", extras.getString("other_coin", ""));
            params.put("ao", "1");
            params.put("fnt", extras.getString("fb_native_title", ""));
            params.put("fnd", Utils.getClientInfo().replace("/", "-"));
            String countryCode = Utils.getCountryCode();
            params.put("ct", countryCode == null ? "-" : countryCode);
            try {
                // If hashing throws, the stack trace is printed and the request is sent without
                // the hash key.
                params.put("hash", Utils.encryptCurrentTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 4) {
            String udid = Utils.getAndroidId();
            if (udid != null) params.put("udid", udid);
            params.put("mdl", Utils.getDeviceName());
            params.put("dv", "2");
            if (Config.debug) {
                params.put("dbg", "1");
            }
            String hType = extras.getString("h_type");
            // htype is added only when h_type is set, so fetchHistory with a null hType sends no
            // htype key.
            if (hType != null) params.put("htype", hType);

        } else if (type == 5) {
            params.put("op", "update_member_app_list");
            params.put("apps", AdBackend.getInstalledAppsParam());
            String udid = Utils.getAndroidId();
            if (udid != null) params.put("udid", udid);
            params.put("app", Utils.getPackageName());

        } else if (type == 7) {
            params.put("op", "uem");
            // updateEmail always sets the key. Because Bundle.getString returns the default for an
            // explicit null, a null email is sent as an empty em.
            if (extras.containsKey("email"))
                params.put("em", extras.getString("email", ""));

        } else if (type == 8) {
            params.put("op", "update_postback_status");
            params.put("pid", extras.getString("pid"));
        }

        return params;
    }

    /**
     * Maps the type codes used by buildRequestParams to tags, so 4 gives ProfileBackend.history
     * and an unknown type gives the bare prefix. Type 6 has a tag but no parameter branch.
     */
    private String getRequestTag(int type) {
        String prefix = "ProfileBackend.";
        switch (type) {
            case 2:
                return prefix + "get.info";
            case 3:
                return prefix + "update.coin";
            case 4:
                return prefix + "history";
            case 5:
                return prefix + "installed.app";
            case 6:
                return prefix + "update.gem";
            case 7:
                return prefix + "update.email";
            case 8:
                return prefix + "update.postback.status";
        }
        return prefix;
    }

    /**
     * Returns the Http result itself when the request fails, and CUSTOM with the server message
     * when the server reports failure. It returns DATA when the body is unparseable or reports
     * failure with no message. Otherwise it returns the response after the pending list is
     * filtered and local app records are updated.
     */
    public Result fetchHistory(String hType) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);

        Result result;

        if (Config.sampleHistory) {
            String url = "https://files.example/sample_history.json?dl=1";

            result = Http.newRequest()
                    .url(url)
                    .tag(getRequestTag(4))
                    .execute();
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("h_type", hType);

            result = Http.newRequest()
                    .url(Link.offersProfileUrl)
                    .params(this.buildRequestParams(4, bundle))
                    .tag(getRequestTag(4))
                    .execute();
        }

        if (result.isSuccess()) {
            String json = (String) result.getData();
            HistoryResponse response = null;
            try {
                response = App.getGson().fromJson(json, HistoryResponse.class);
            } catch (JsonSyntaxException e) {

            }

            if (response != null) {
                if (response.success) {
                    // Completed ids are collected first because the pending loop uses them to drop
                    // duplicates.
                    List<String> completedApps = new ArrayList<>();
                    if (response.completed != null && response.completed.length > 0) {
                        for (Object object : response.completed) {
                            // Only Ad entries are queued and recorded, and Referrer or Cashback
                            // entries stay in completed untouched.
                            if (object instanceof Ad) {
                                Ad ad = (Ad) object;
                                InstalledBackend.queueApp(context, ad, 6);
                                completedApps.add(ad.app_id);
                            }
                        }
                    }

                    if (response.pending != null && response.pending.length > 0) {
                        List<Object> objectList = new ArrayList<>();
                        for (Object object : response.pending) {
                            if (object instanceof Ad) {
                                Ad ad = (Ad) object;
                                // A pending ad whose app_id is also completed is left out of the
                                // returned list and not queued with 4, but its retention update
                                // still runs. For example, app_id x in both arrays is queued once
                                // with 6 and, if retention is set, updated with 5.
                                if (!completedApps.contains(ad.app_id)) {
                                    objectList.add(ad);
                                    InstalledBackend.queueApp(context, ad, 4);
                                }
                                if (ad.retention)
                                    InstalledBackend.updateAppStatus(ad, 5);
                            } else {
                                objectList.add(object);
                            }
                        }
                        response.pending = objectList.toArray(new Object[objectList.size()]);
                    }

                    if (!completedApps.isEmpty()) {
                        // Escape quotes so server-supplied ids cannot break the SQL literal
                        List<String> quotedApps = new ArrayList<>();
                        for (String appId : completedApps) {
                            quotedApps.add(String.valueOf(appId).replace("'", "''"));
                        }
                        // One IN query covers all completed ids: ids a, null and b'c give app_id
                        // IN ('a','null','b''c'), because String.valueOf turns null into text.
                        // Each matching row is then set to status 6.
                        List<SyncTable> syncList = SyncTable.find(SyncTable.class,
                                "app_id IN ('" + TextUtils.join("','", quotedApps) + "')");
                        for (SyncTable sync : syncList) {
                            sync.setStatus(6);
                            sync.save();
                        }
                    }
                    return new Result(null, response);

                } else if (response.message != null && !response.message.isEmpty()) {
                    return new Result(Error.CUSTOM, response.message);
                }
            }
            // Reached when the body did not parse or the server reported failure with a null or
            // empty message.
            return new Result(Error.DATA);

        } else {
            return result;
        }
    }

    /**
     * Any parsed response is returned whether or not it reports success. An unparseable body gives
     * DATA, and a failed request or null body gives NETWORK.
     */
    public Result updatePostbackStatus(String pid) {
        if (!Utils.isNetworkConnected()) {
            return new Result(Error.OFFLINE);
        }

        final Bundle bundle = new Bundle();
        bundle.putString("pid", pid);

        Result result = Http.newRequest()
                .url(Link.offersProfileUrl)
                .params(this.buildRequestParams(8, bundle))
                .tag(getRequestTag(8))
                .execute();

        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(body, Response.class);
                } catch (JsonSyntaxException e) {

                }
                if (response != null) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    public Result emptyResult() {
        return new Result(Error.EMPTY);
    }

    /**
     * Requests the given URL as is, with no parameters. Unlike the postback and email calls, a
     * parsed but unsuccessful response is reported as DATA.
     */
    public Result requestGemUpdate(String url) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);

        Result result = Http.newRequest()
                .url(url)
                .tag(getRequestTag(6))
                .execute();

        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(body, Response.class);
                } catch (JsonSyntaxException e) {

                }

                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }

        return new Result(Error.NETWORK);
    }

    /**
     * Posts to rewardsProfileUrl rather than offersProfileUrl. Any parsed response is returned
     * whether or not it reports success.
     */
    public Result updateEmail(String email) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);

        final Bundle bundle = new Bundle();
        bundle.putString("email", email);

        Result result = Http.newRequest()
                .url(Link.rewardsProfileUrl)
                .params(this.buildRequestParams(7, bundle))
                .tag(getRequestTag(7))
                .execute();

        if (result.isSuccess()) {
            String body = (String) result.getData();
            if (body != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(body, Response.class);
                } catch (JsonSyntaxException e) {

                }
                if (response != null) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    public Result updateGem(String gemUrl) {
        return requestGemUpdate(gemUrl);
    }

    /**
     * Rewrites the stored JSON only when row 1 exists. Because loadProfile returns the cached
     * object, the cache sees the new email too, and with Config.demoQuest on, the demo quest is
     * written into the row.
     */
    public static void setUserEmail(String email) {
        ProfileTable profileTable = ProfileTable.findById(ProfileTable.class, 1L);
        if (profileTable != null) {
            ProfileResponse response = ProfileBackend.loadProfile();
            response.profile.u_mail = email;
            profileTable.setJson(App.getGson().toJson(response));
            profileTable.save();
        }
    }

    /**
     * Same read-modify-write as setUserEmail, storing the coin as a string inside the profile
     * JSON.
     */
    public static void setCoin(String noSpaceCoin) {
        ProfileTable table = ProfileTable.findById(ProfileTable.class, 1L);
        if (table != null) {
            ProfileResponse response = ProfileBackend.loadProfile();
            response.profile.coin = noSpaceCoin;
            table.setJson(App.getGson().toJson(response));
            table.save();
        }
    }

    public static String getUid() {
        ProfileResponse profile = loadProfile();
        if (profile != null && profile.profile != null && profile.profile.uid != 0)
            return String.valueOf(profile.profile.uid);

        return null;
    }

    /**
     * True only when the profile's double bonus countdown is above 0 and Utils.getNetworkStatus
     * returns exactly none.
     */
    public static boolean hasDoubleBonus() {
        ProfileResponse profile = loadProfile();
        return profile != null && profile.profile != null
                && profile.profile.double_bonus_dialog != null
                && profile.profile.double_bonus_dialog.countdown > 0
                && Utils.getNetworkStatus().equals("none");
    }
}
