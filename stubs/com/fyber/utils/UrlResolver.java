// Stand-in for the Fyber SDK's UrlResolver.
package com.fyber.utils;

public class UrlResolver {

    public static String resolve(String key) {
        return "https://service.fyber.com/" + key;
    }
}
