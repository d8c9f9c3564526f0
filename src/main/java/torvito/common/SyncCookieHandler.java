/*
 * OkHttp CookieJar backed by the WebView CookieManager, so cookies from HTTP responses reach
 * WebViews and cookies stored by WebViews are sent on HTTP requests. Response cookies are also
 * handed to LockManager.setCookies. For each request it reads the stored cookie string for the
 * URL, parses it back into Cookie objects and appends a language cookie.
 */
package torvito.common;

import android.webkit.CookieManager;

import torvito.core.Logger;
import torvito.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import moo.locker.LockManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {

    private CookieManager cookieManager = CookieManager.getInstance();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        LockManager.setCookies(url, cookies);
        for (Cookie cookie : cookies) {
            Logger.log("cookie:saveFromResponse:" + cookie.toString());
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookiesString = null;
        try {
            // An IllegalStateException here is treated the same as having no stored cookies.
            cookiesString = cookieManager.getCookie(urlString);
        } catch (IllegalStateException e) {
            // ignored
        }

        if (cookiesString != null && !cookiesString.isEmpty()) {
            // The stored string holds name=value pairs separated by ";", e.g. "a=1; b=2" gives two
            // entries, and Cookie.parse binds each one to this url.
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null && cookie.value() != null && cookie.name() != null) {
                    cookies.add(cookie);
                }
            }
            // The lang cookie is added only when stored cookies exist, so an empty store sends no
            // cookies at all, not even lang.
            cookies.add(defaultCookie());
            return cookies;
        } else {
            return Collections.emptyList();
        }
    }

    public static Cookie defaultCookie() {
        return new Cookie.Builder().domain("app.example").path("/").name("lang").value(Utils.getLanguageCode()).httpOnly().secure().build();
    }
}
