// The stub server's weather endpoint (for the weather client in stubs/weather): answers the
// weather of the place in weather.json nearest to the given location.
// GET /weather?lat=..&lon=..&u=c|f -> {"location": .., "temperature": .., "code": ..}
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeatherEndpoint {
    public static final String DATA_FILE = "stubs/server/weather.json";

    public static void register(StubServer server) {
        final JsonArray places;
        try (Reader reader = new FileReader(new File(DATA_FILE))) {
            places = new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("places");
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        server.handle("/weather", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                if (request.param("lat") == null || request.param("lon") == null) {
                    return null;
                }
                return weatherAt(places, Double.parseDouble(request.param("lat")),
                        Double.parseDouble(request.param("lon")), "f".equals(request.param("u")));
            }
        });
    }

    private static Map<String, Object> weatherAt(JsonArray places, double lat, double lon, boolean fahrenheit) {
        JsonObject nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            // Equirectangular distance: good enough to pick the nearest place.
            double dLat = Math.toRadians(place.get("lat").getAsDouble() - lat);
            double dLonDegrees = Math.abs(place.get("lon").getAsDouble() - lon) % 360;
            double dLon = Math.toRadians(Math.min(dLonDegrees, 360 - dLonDegrees)) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = place;
            }
        }
        int celsius = nearest.get("temperature").getAsInt();
        Map<String, Object> weather = new LinkedHashMap<>();
        weather.put("location", nearest.get("name").getAsString());
        weather.put("temperature", fahrenheit ? Math.round(celsius * 9f / 5f + 32f) : celsius);
        weather.put("code", nearest.get("code").getAsInt());
        return weather;
    }
}
