// Small stand-in for the weather client's error listener.
package weather;

public interface WeatherErrorListener {
    void onFailConnection(Exception e);

    void onFailParsing(Exception e);

    void onFailFindLocation(Exception e);
}
