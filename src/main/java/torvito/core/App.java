package torvito.core;

import android.app.Application;

import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.DialogResponse;
import torvito.backend.model.HistoryResponse;
import torvito.common.CookieImageDownloader;
import torvito.common.Facebook;
import torvito.receiver.PushNotificationOpenedHandler;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OneSignal;
import com.orm.SugarContext;
import com.squareup.picasso.Picasso;

import moo.locker.LockManager;

public class App extends Application {
    private static App instance;
    private static Gson gson;
    private static Picasso picasso;
    private static Picasso picassoWithCookies;
    private static LockManager locker;

    public static App getInstance() {
        return instance;
    }

    /**
     * Responses that mix kinds of entries, or need defaults, are parsed by their own
     * deserializers.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer())
                    .registerTypeAdapter(AffiliatesResponse.class, new AffiliatesResponse.Deserializer())
                    .registerTypeAdapter(HistoryResponse.class, new HistoryResponse.Deserializer())
                    .registerTypeAdapter(DialogResponse.class, new DialogResponse.Deserializer())
                    .create();
        }
        return gson;
    }

    public static synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(instance).build();
        }
        return picasso;
    }

    /**
     * For images the server shows only to a signed-in member.
     */
    public static synchronized Picasso getPicassoWithCookies() {
        if (picassoWithCookies == null) {
            picassoWithCookies = new Picasso.Builder(instance).downloader(new CookieImageDownloader(instance)).build();
        }
        return picassoWithCookies;
    }

    public static synchronized LockManager getLocker() {
        if (locker == null) {
            locker = LockManager.createInstance(instance);
        }
        return locker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        Utils.initialize(this);
        ResourcesUtil.setContext(this);
        Facebook.initialize(this);
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new PushNotificationOpenedHandler(this))
                .init();
        // A member who signed in before stays signed in.
        ProfileBackend.refreshProfileState();
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
