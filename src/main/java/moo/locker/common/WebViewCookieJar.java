/*
 * Backs an OkHttp client with the WebView cookie store. Response cookies are written into
 * CookieManager under the full request URL. For each request, the stored cookies are read back,
 * parsed, and a language cookie is appended.
 */
package moo.locker.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

// Shares cookies between OkHttp and the WebView cookie store
public class WebViewCookieJar implements CookieJar {

    private CookieManager cookieManager;

    public WebViewCookieJar() {
        cookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String stringUrl = url.toString();

        for (Cookie cookie : cookies) {
            // Each cookie is written in its Set-Cookie form, so attributes such as path and expiry
            // reach CookieManager as well as name and value.
            cookieManager.setCookie(stringUrl, cookie.toString());
        }

    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String stringUrl = url.toString();
        String cookiesString = cookieManager.getCookie(stringUrl);
        List<Cookie> cookies;
        if(cookiesString != null && !cookiesString.isEmpty()) {
            Logger.log("cookiesString length:" + cookiesString.length());
            // CookieManager joins pairs with semicolons. For example, "a=1; b=2" splits into two
            // entries, which gives two parsed cookies plus the language cookie, three in all.
            String[] cookieHeaders = cookiesString.split(";");
            cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                // An entry that is not in name=value form parses to null and is left out.
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }

            // The language cookie is sent only when the store already has cookies for this URL.
            // With none, the request gets an empty list and no language cookie.
            cookies.add(makeCookie(cookiesString));

        } else {
            // This list is immutable, so callers must not add to it.
            cookies = Collections.emptyList();
        }

        return cookies;
    }

    // Cookie carrying the app language
    private Cookie makeCookie(String cookiesString) {
        // The value is read from AppUtils.getLanguageCode on every request, so a language change
        // shows up on the next call.
        return new Cookie.Builder()
                .domain("cookie-host.example")
                .path("/")
                .name("lang")
                .value(AppUtils.getLanguageCode())
                .httpOnly()
                .secure()
                .build();
    }
}
