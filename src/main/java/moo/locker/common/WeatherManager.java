/*
 * Requests the current weather by GPS as soon as it is constructed. When a result arrives, it
 * caches the result as JSON with a timestamp in the default shared preferences, then hands it and
 * a one-character icon code to the callback. Failures are only logged, and the callback is not
 * called for them. release detaches the listener and callback so a late result is ignored.
 */
package moo.locker.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import moo.locker.core.AppCore;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;
import weather.WeatherErrorListener;
import weather.WeatherInfo;
import weather.WeatherListener;
import weather.YahooWeather;

public class WeatherManager implements WeatherListener, WeatherErrorListener {
    public interface WeatherCallback {
        void onWeatherLoaded(WeatherInfo weatherInfo, String weatherCode);
    }

    private Context context;
    private SharedPreferences preferences;
    private YahooWeather yahooWeather;
    private WeatherCallback callback;
    /**
     * The application context is kept rather than the caller's. The query starts at the end of the
     * constructor, so the exception listener, icons, unit and search mode must be set before that
     * call.
     */
    public WeatherManager(Context context, WeatherCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        int timeout = 5000;
        yahooWeather = YahooWeather.getInstance(timeout, timeout, true);
        yahooWeather.setExceptionListener(this);
        yahooWeather.setNeedDownloadIcons(true);
        yahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);
        yahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.GPS);
        yahooWeather.queryYahooWeatherByGPS(this.context, this);
    }

    /**
     * After release, onWeatherReady sees a null callback and neither caches nor reports a result.
     */
    public void release() {
        yahooWeather.setListener(null);
        callback = null;
        context = null;
    }

    // maps a weather condition code to the icon character
    private String weatherCodeToIcon(int code) {
        // Codes without a case, such as 3200, keep the "Not Available" text. Several code groups
        // share one icon; for example, 23 and 24 map to the same character as 0 to 2.
        String currentIcon = "Not Available";
        switch (code){
            case 0:
            case 1:
            case 2:
                currentIcon = "0";
                break;
            case 3:
            case 4:
            case 45:
            case 47:
                currentIcon = "9";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 25:
            case 41:
            case 42:
            case 43:
            case 46:
                currentIcon = "a";
                break;
            case 11:
            case 12:
            case 40:
                currentIcon = "7";
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                currentIcon = "b";
                break;
            case 23:
            case 24:
                currentIcon = "0";
                break;
            case 26:
            case 27:
            case 28:
                currentIcon = "5";
                break;
            case 29:
            case 44:
                currentIcon = "4";
                break;
            case 30:
                currentIcon = "2";
                break;
            case 31:
            case 33:
                currentIcon = "3";
                break;
            case 32:
            case 34:
            case 36:
                currentIcon = "1";
                break;
            case 35:
                currentIcon = "6";
                break;
            case 37:
            case 38:
            case 39:
                currentIcon = "8";
                break;

        }
        return currentIcon;
    }

    @Override
    public void onWeatherReady(WeatherInfo weatherInfo) {
        // Both a live callback and a non-null result are required, and nothing is stored
        // otherwise.
        if (callback != null && weatherInfo != null) {
            String icon = weatherCodeToIcon(weatherInfo.getCurrentCode());

            String responseStr = AppCore.getJsonParser().toJson(weatherInfo);
            // The callback is invoked only when preferences exist, after the cached JSON and the
            // current time in seconds are written with apply.
            if (preferences != null) {
                preferences.edit().putString("weather_response", responseStr)
                        .putInt("weather_timestamp", AppUtils.getNowSeconds()).apply();

                callback.onWeatherLoaded(weatherInfo, icon);
            }
        }
    }

    @Override
    public void onFailConnection(Exception exception) {
        Logger.error("Weather onFailConnection, e=" + exception.getMessage());
    }

    @Override
    public void onFailParsing(Exception exception) {
        Logger.error("Weather onFailParsing, e=" + exception.getMessage());
    }

    @Override
    public void onFailFindLocation(Exception exception) {
        Logger.error("Weather onFailFindLocation, e=" + exception.getMessage());
    }
}
