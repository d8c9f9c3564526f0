// Small stand-in for the weather client's YahooWeather (its Yahoo service is gone). It asks the
// server at the System property server.url for the weather at the device's last known location:
// GET {server.url}/weather?lat=..&lon=..&u=c|f -> {"location": .., "temperature": .., "code": ..}.
// Listeners are called on the main thread.
package weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class YahooWeather {
    private static final String TAG = "YahooWeather";
    private static YahooWeather instance;

    public enum UNIT {
        CELSIUS,
        FAHRENHEIT
    }

    public enum SEARCH_MODE {
        GPS,
        PLACE_NAME
    }

    private final int connectTimeout;
    private final int socketTimeout;
    private final boolean debug;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeatherListener listener;
    private WeatherErrorListener exceptionListener;
    private UNIT unit = UNIT.CELSIUS;
    private SEARCH_MODE searchMode = SEARCH_MODE.GPS;

    private YahooWeather(int connectTimeout, int socketTimeout, boolean debug) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.debug = debug;
    }

    /**
     * The one instance, made with these timeouts (ms) on first use.
     */
    public static synchronized YahooWeather getInstance(int connectTimeout, int socketTimeout, boolean debug) {
        if (instance == null) {
            instance = new YahooWeather(connectTimeout, socketTimeout, debug);
        }
        return instance;
    }

    public void setExceptionListener(WeatherErrorListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * Sets the weather listener; null stops answers from reaching the last one.
     */
    public void setListener(WeatherListener listener) {
        this.listener = listener;
    }

    /**
     * Whether to download condition icons: the stand-in's answers carry none.
     */
    public void setNeedDownloadIcons(boolean needDownloadIcons) {
    }

    public void setUnit(UNIT unit) {
        this.unit = unit;
    }

    public void setSearchMode(SEARCH_MODE searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Queries the weather at the device's last known location (GPS search mode).
     */
    public void queryYahooWeatherByGPS(Context context, WeatherListener listener) {
        this.listener = listener;
        final Location location = lastKnownLocation(context);
        if (location == null) {
            fail(0, new Exception("No location found"));
            return;
        }
        final String query = String.format(Locale.US, "/weather?lat=%.4f&lon=%.4f&u=%s",
                location.getLatitude(), location.getLongitude(), unit == UNIT.CELSIUS ? "c" : "f");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = get(query);
                } catch (IOException e) {
                    fail(1, e);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    final WeatherInfo info = new WeatherInfo(json.getString("location"),
                            json.getInt("temperature"), json.getInt("code"));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (YahooWeather.this.listener != null) {
                                YahooWeather.this.listener.onWeatherReady(info);
                            }
                        }
                    });
                } catch (JSONException e) {
                    fail(2, e);
                }
            }
        }).start();
    }

    private Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            if (debug) {
                Log.d(TAG, "location", e);
            }
        }
        return null;
    }

    private String get(String query) throws IOException {
        String serverUrl = System.getProperty("server.url");
        if (serverUrl == null) {
            throw new IOException("server.url is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + query).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(socketTimeout);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * kind: 0 location, 1 connection, 2 parsing.
     */
    private void fail(final int kind, final Exception e) {
        if (debug) {
            Log.d(TAG, "weather failed", e);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exceptionListener == null) {
                    return;
                }
                if (kind == 0) {
                    exceptionListener.onFailFindLocation(e);
                } else if (kind == 1) {
                    exceptionListener.onFailConnection(e);
                } else {
                    exceptionListener.onFailParsing(e);
                }
            }
        });
    }
}
