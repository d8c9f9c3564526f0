// Stand-in for the Fyber SDK's UrlBuilder.
package com.fyber.utils;

import android.net.Uri;

import com.fyber.credentials.Credentials;

import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {
    private final String resourceUrl;
    private final Credentials credentials;
    private final Map<String, String> keyValues = new LinkedHashMap<>();
    private boolean install;

    private UrlBuilder(String resourceUrl, Credentials credentials) {
        this.resourceUrl = resourceUrl;
        this.credentials = credentials;
    }

    public static UrlBuilder newBuilder(String resourceUrl, Credentials credentials) {
        return new UrlBuilder(resourceUrl, credentials);
    }

    public UrlBuilder addKeyValues(Map<String, String> keyValues) {
        if (keyValues != null) {
            this.keyValues.putAll(keyValues);
        }
        return this;
    }

    public UrlBuilder markAsInstall(boolean install) {
        this.install = install;
        return this;
    }

    public UrlBuilder build() {
        return this;
    }

    public String buildUrl() {
        Uri.Builder builder = Uri.parse(resourceUrl).buildUpon();
        if (credentials != null) {
            builder.appendQueryParameter("appid", credentials.getAppId());
            if (credentials.getUserId() != null) {
                builder.appendQueryParameter("uid", credentials.getUserId());
            }
        }
        if (install) {
            builder.appendQueryParameter("install", "1");
        }
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
