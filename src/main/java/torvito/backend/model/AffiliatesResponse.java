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

/**
 * Affiliate list response. The Deserializer fills only affiliates; success and message keep their
 * defaults.
 */
public class AffiliatesResponse extends Response {
    public Affiliate[] affiliates;

    public static class Deserializer implements JsonDeserializer<AffiliatesResponse> {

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
        public AffiliatesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject jo;
            try {
                jo = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AffiliatesResponse) gson.fromJson(json, Response.class);
            }

            AffiliatesResponse response = new AffiliatesResponse();
            // Requires an affiliates key holding an array; a missing key or a non-array value
            // throws.
            JsonArray jsonArray = jo.get("affiliates").getAsJsonArray();
            response.affiliates = getAffiliates(jsonArray, gson);

            return response;
        }

        /**
         * Converts each element to an Affiliate, keeping order. An empty array yields an empty
         * array, not null, and every element must be a JSON object.
         */
        private Affiliate[] getAffiliates(JsonArray jsonArray, Gson gson) {
            List<Affiliate> affiliateList = new ArrayList<>();
            if (jsonArray.size() == 0) {
                return affiliateList.toArray(new Affiliate[0]);
            }

            if (jsonArray.isJsonArray()) {
                for (JsonElement jsonElement : jsonArray.getAsJsonArray()) {
                    affiliateList.add(gson.fromJson((JsonObject) jsonElement, Affiliate.class));
                }
            }
            return affiliateList.toArray(new Affiliate[affiliateList.size()]);
        }
    }
}
