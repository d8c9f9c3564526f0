// Small stand-in for the weather client the lock screen used (its Yahoo weather service is gone).
package weather;

public interface WeatherListener {
    void onWeatherReady(WeatherInfo weatherInfo);
}
