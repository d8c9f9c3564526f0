package torvito.core;

import android.webkit.CookieManager;

import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.SyncCookieHandler;
import torvito.util.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Requests to the app's servers. Cookies live in the WebView cookie store through
 * SyncCookieHandler, so web pages and requests share one session.
 */
public class Http {
    private static OkHttpClient client;
    private static String userAgent;

    /**
     * Session cookies set by a keepCookies response are given a year's expiry, so they outlive
     * clearCookies and the process.
     */
    private static final Interceptor keepCookiesInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            Response.Builder builder = response.newBuilder().removeHeader("Set-Cookie");
            for (String header : response.headers("Set-Cookie")) {
                String lower = header.toLowerCase();
                if (!lower.contains("expires=") && !lower.contains("max-age=")) {
                    header += "; Max-Age=31536000";
                }
                builder.addHeader("Set-Cookie", header);
            }
            return builder.build();
        }
    };

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new SyncCookieHandler())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Null for a URL that does not parse.
     */
    private static HttpUrl resolve(String url) {
        return url == null ? null : toServer(HttpUrl.parse(url));
    }

    /**
     * The system property server.url (e.g. http://127.0.0.1:8080), when set, puts its scheme, host
     * and port in place of the URL's. The one place that reads it; ApiClient uses it too.
     */
    public static HttpUrl toServer(HttpUrl httpUrl) {
        String serverUrl = System.getProperty("server.url");
        HttpUrl server = serverUrl == null ? null : HttpUrl.parse(serverUrl);
        if (httpUrl != null && server != null) {
            httpUrl = httpUrl.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        }
        return httpUrl;
    }

    public static Request newRequest() {
        return new Request();
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * The Cookie header the rewards server gets, for loaders that don't go through Http.
     */
    public static String getCookies() {
        return CookieManager.getInstance().getCookie(resolve(Link.rewardsRootUrl).toString());
    }

    /**
     * Drops the session cookies only; cookies kept by keepCookies stay.
     */
    public static void clearCookies() {
        CookieManager.getInstance().removeSessionCookies(null);
    }

    public static void clearCookieTable() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static class Request {
        private String url;
        private Map<String, String> params;
        private String tag;
        private boolean keepCookies;
        private boolean noCache;
        private boolean appAuth;
        private boolean userAuth;

        public Request url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Sent as a form body; entries with a null value are left out. Without params the request
         * is a GET.
         */
        public Request params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Request tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Request keepCookies() {
            keepCookies = true;
            return this;
        }

        public Request noCache() {
            noCache = true;
            return this;
        }

        /**
         * The app proves itself with the notice's App-Key and the encrypted time in App-Hash.
         */
        public Request withAppAuth() {
            appAuth = true;
            return this;
        }

        /**
         * The member's session cookie goes with every request; this adds the App-Hash.
         */
        public Request withUserAuth() {
            userAuth = true;
            return this;
        }

        private okhttp3.Request build() {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(resolve(url)).tag(tag);
            if (params != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        form.add(param.getKey(), param.getValue());
                    }
                }
                builder.post(form.build());
            }
            if (userAgent != null) {
                builder.header("User-Agent", userAgent);
            }
            if (noCache) {
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }
            if (appAuth) {
                NoticeResponse notice = NoticeBackend.getCachedUpdate();
                if (notice != null && notice.app_key != null) {
                    builder.header("App-Key", notice.app_key);
                }
            }
            if (appAuth || userAuth) {
                String hash = Utils.encryptCurrentTime();
                if (hash != null) {
                    builder.header("App-Hash", hash);
                }
            }
            return builder.build();
        }

        /**
         * The body text on an HTTP 2xx; NETWORK for anything else, including a URL that does not
         * parse.
         */
        public Result<String> execute() {
            if (resolve(url) == null) {
                Logger.info("Http bad url: " + url);
                return new Result<>(Error.NETWORK);
            }
            Logger.log("Http " + tag + " " + url);
            OkHttpClient httpClient = getClient();
            if (keepCookies) {
                httpClient = httpClient.newBuilder().addNetworkInterceptor(keepCookiesInterceptor).build();
            }
            try (Response response = httpClient.newCall(build()).execute()) {
                if (response.isSuccessful()) {
                    return new Result<>(null, response.body().string());
                }
                Logger.info("Http " + tag + " failed: " + response.code());
            } catch (IOException e) {
                Logger.info("Http " + tag + " failed: " + e);
            }
            return new Result<>(Error.NETWORK);
        }

        /**
         * A call for the caller to run itself, e.g. to stream a download.
         */
        public Call newCall() {
            return getClient().newCall(build());
        }
    }
}
