// Small stand-in for the weather client's WeatherInfo: the current conditions at a place.
package weather;

public class WeatherInfo {
    private final String locationName;
    private final int temperature;
    private final int currentCode;

    WeatherInfo(String locationName, int temperature, int currentCode) {
        this.locationName = locationName;
        this.temperature = temperature;
        this.currentCode = currentCode;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getTemperature() {
        return temperature;
    }

    /**
     * The current condition code, 0 to 47 (the old Yahoo weather codes).
     */
    public int getCurrentCode() {
        return currentCode;
    }
}
