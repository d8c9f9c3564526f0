package moo.locker.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import moo.locker.common.WebViewCookieJar;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import torvito.core.Http;

/**
 * One OkHttp client sharing its cookies with the WebView. Requests are GETs with the params added
 * to the URL's query; where the system property server.url is set, its scheme, host and port
 * replace the URL's.
 */
public class ApiClient {

    public static String baseUrl;
    public static String userAgent;

    private final OkHttpClient client;
    String fanId;
    String gaId;

    ApiClient() {
        client = new OkHttpClient.Builder().cookieJar(new WebViewCookieJar()).build();
    }

    /**
     * The client AppCore.init made for the application.
     */
    public static ApiClient getInstance() {
        return AppCore.getApiClient();
    }

    public void setFanId(String fanId) {
        this.fanId = fanId;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }

    public RequestBuilder url(String url) {
        return new RequestBuilder(url);
    }

    public class RequestBuilder {
        private final String url;
        private Map<String, String> params;
        private String tag;
        private String method = "GET";

        RequestBuilder(String url) {
            this.url = url;
        }

        public RequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public RequestBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder head() {
            method = "HEAD";
            return this;
        }

        public Call newCall() {
            Request.Builder builder = new Request.Builder().url(buildUrl()).method(method, null).tag(tag);
            if (userAgent != null) {
                builder.header("User-Agent", userAgent);
            }
            return client.newCall(builder.build());
        }

        /**
         * The body string is the data of a successful result; a failed call or a status other than
         * 2xx gives Error.NETWORK.
         */
        public Result execute() {
            Response response = null;
            try {
                response = newCall().execute();
                if (!response.isSuccessful()) {
                    Logger.error(tag + " HTTP " + response.code());
                    return new Result(Error.NETWORK);
                }
                String body = response.body().string();
                Logger.debug(tag + ":" + body);
                return new Result(null, body);
            } catch (IOException | IllegalArgumentException e) {
                Logger.error(tag + ":" + e.getMessage());
                return new Result(Error.NETWORK);
            } finally {
                if (response != null) response.close();
            }
        }

        private HttpUrl buildUrl() {
            StringBuilder full = new StringBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() == null) continue;
                    char last = full.charAt(full.length() - 1);
                    if (full.indexOf("?") < 0) full.append('?');
                    else if (last != '?' && last != '&') full.append('&');
                    full.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                }
            }
            return Http.toServer(HttpUrl.get(full.toString()));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
