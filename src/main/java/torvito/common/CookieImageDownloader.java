/*
 * Picasso image downloader that opens each connection the library's usual way and then adds
 * Http.getCookies as a Cookie header, so image requests carry the same cookies as the app's other
 * HTTP calls.
 */
package torvito.common;

import android.content.Context;
import android.net.Uri;

import torvito.core.Http;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CookieImageDownloader extends UrlConnectionDownloader {
    public CookieImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);
        connection.setRequestProperty("Cookie", Http.getCookies());
        return connection;
    }
}
