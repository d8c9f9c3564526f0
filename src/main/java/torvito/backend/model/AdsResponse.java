package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Ad list response, parsed by the nested Deserializer, which fills success, message, reason and
 * ads by hand.
 */
public class AdsResponse extends Response {

    public Ad[] ads;
    /**
     * Stays empty, never null, when the JSON has no reason key.
     */
    public String ads_reason = "";
    public boolean no_offer;

    public static class Deserializer implements JsonDeserializer<AdsResponse> {
        /**
         * Gson invokes this call-back method during deserialization when it encounters a field of the
         * specified type.
         * <p>In the implementation of this call-back method, you should consider invoking
         * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
         * for any non-trivial field of the returned object. However, you should never invoke it on the
         * the same type passing {@code json} since that will cause an infinite loop (Gson will call your
         * call-back method again).
         *
         * @param json    The Json data being deserialized
         * @param typeOfT The type of the Object to deserialize to
         * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
         * @throws JsonParseException if json is not in the expected format of {@code typeofT}
         */
        @Override
        public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A new Gson instance with default settings parses the nested ad objects.
            Gson gson = new Gson();

            JsonObject jo;
            try {
                jo = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AdsResponse) gson.fromJson(json, Response.class);
            }

            AdsResponse response = new AdsResponse();
            // success and message must be present in the JSON; reason is optional.
            response.success = jo.get("success").getAsBoolean();
            response.message = jo.get("message").getAsString();
            if (jo.get("reason") != null)
                response.ads_reason = jo.get("reason").getAsString();

            List<Ad> ads = new ArrayList<>();
            JsonElement jsonArray = jo.get("ads");
            // A missing or non-array ads value gives an empty array, never null.
            if (jsonArray != null && jsonArray.isJsonArray()) {
                for (JsonElement jsonElement : jsonArray.getAsJsonArray()) {
                    ads.add(gson.fromJson((JsonObject) jsonElement, Ad.class));
                }
            }
            response.ads = ads.toArray(new Ad[ads.size()]);

            return response;
        }
    }
}
