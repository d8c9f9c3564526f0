/*
 * Builds a history response from a JSON object, splitting its pending and completed arrays into
 * mixed lists of Ad, Referrer and Cashback objects. The deserializer reads success and message
 * directly, then passes each array through processData, which picks a class for each element by
 * the first key rule it satisfies. ProfileBackend.fetchHistory later tells the elements apart with
 * instanceof.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class HistoryResponse extends Response {
    public Object[] pending;
    public Object[] completed;

    public static class Deserializer implements JsonDeserializer<HistoryResponse> {
        @Override
        public HistoryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A new default Gson does the nested parses, so they map fields by name without
            // adapters registered on other Gson instances.
            Gson gson = new Gson();

            JsonObject jo;
            try {
                jo = (JsonObject) json;
            } catch (ClassCastException e) {
                return (HistoryResponse) gson.fromJson(json, Response.class);
            }

            HistoryResponse historyResponse = new HistoryResponse();
            // All four keys are read without presence checks, so each must exist, and success and
            // message must be non-null primitives.
            historyResponse.success = jo.get("success").getAsBoolean();
            historyResponse.message = jo.get("message").getAsString();

            List<Object> pendingList = processData(jo.get("pending").getAsJsonArray(), gson);
            historyResponse.pending = pendingList.toArray(new Object[pendingList.size()]);

            List<Object> completeList = processData(jo.get("completed").getAsJsonArray(), gson);
            historyResponse.completed = completeList.toArray(new Object[completeList.size()]);

            return historyResponse;
        }

        /**
         * Rules are tried in order: a non-empty ad_id gives an Ad, otherwise a non-empty r_name
         * gives a Referrer, otherwise an id key with a non-empty name gives a Cashback, and
         * anything else is dropped. A null JSON value throws UnsupportedOperationException on
         * getAsString, which is caught, so {"ad_id":null,"id":1,"name":"y"} becomes a Cashback.
         */
        private List<Object> processData(JsonArray jsonArray, Gson gson) {
            List<Object> objectList = new ArrayList<>();
            for (JsonElement jsonElement : jsonArray) {
                // Each element must be a JSON object, or this cast fails.
                JsonObject jo = (JsonObject) jsonElement;

                if (jo.has("ad_id")) {
                    String adId = null;
                    try {
                        adId = jo.get("ad_id").getAsString();
                    } catch (UnsupportedOperationException e) {
                        // do nothing
                    }
                    if (adId != null && !adId.isEmpty()) {
                        objectList.add(gson.fromJson(jo, Ad.class));
                        continue;
                    }
                }
                if (jo.has("r_name")) {
                    String referrerName = null;
                    try {
                        referrerName = jo.get("r_name").getAsString();
                    } catch (UnsupportedOperationException e) {
                        // do nothing
                    }
                    if (referrerName != null && !referrerName.isEmpty()) {
                        objectList.add(gson.fromJson(jo, Referrer.class));
                        continue;
                    }
                }
                // Both id and name must be present; it is the name value that must be non-empty.
                if (jo.has("id") && jo.has("name")) {
                    String cashbackName = null;
                    try {
                        cashbackName = jo.get("name").getAsString();
                    } catch (UnsupportedOperationException e) {
                        // do nothing
                    }
                    if (cashbackName != null && !cashbackName.isEmpty()) {
                        objectList.add(gson.fromJson(jo, Cashback.class));
                    }
                }
            }
            return objectList;
        }
    }
}
