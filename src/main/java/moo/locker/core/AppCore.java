package moo.locker.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import moo.locker.backend.model.AdsResponse;
import moo.locker.database.DaoMaster;
import moo.locker.database.DaoSession;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.ScreenSize;

/**
 * Shared state of the lock screen: the application context, one Gson, the image loader, the DAO
 * session and the flags. init does the start-up work once per application context.
 */
public class AppCore {

    public static boolean DEBUG = false;
    public static boolean testMode = false;
    public static boolean isStaging = false;
    public static boolean noticeLoaded = false;
    public static boolean isOverlayShowing = false;

    private static AppCore instance;
    private static Context appContext;
    private static DaoSession daoSession;
    private static ApiClient apiClient;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer())
            .create();

    public static synchronized void init(Context context) {
        Context ctx = context.getApplicationContext();
        if (ctx == appContext) return;
        appContext = ctx;
        AppResources.init(ctx);
        ScreenSize.measureScreen(ctx);
        new AppUtils(ctx);
        apiClient = new ApiClient();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ctx, "moolocker-db", null);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static AppCore getInstance() {
        if (instance == null) {
            instance = new AppCore();
        }
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * The Facebook placement id, or null while none was set, which turns the fb ads off.
     */
    public String getAdConfig() {
        String fanId = apiClient.fanId;
        return (fanId == null || fanId.isEmpty()) ? null : fanId;
    }

    public static Gson getJsonParser() {
        return gson;
    }

    public static Picasso getImageLoader() {
        return Picasso.with(appContext);
    }

    /**
     * Null until init has run.
     */
    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static DaoSession openDaoSession(Context context) {
        init(context);
        return daoSession;
    }
}
