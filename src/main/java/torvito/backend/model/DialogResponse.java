package torvito.backend.model;

import torvito.core.App;
import torvito.core.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server-driven dialog content, parsed by the Deserializer so that list keeps the key order of the
 * JSON.
 */
@SuppressWarnings("unused")
public class DialogResponse {
    public String title;
    public String content;
    public String cover;
    public Map<String, String> list;
    public DialogButtonResponse[] buttons;
    public boolean isTextMarkdown;

    public static class Deserializer implements JsonDeserializer<DialogResponse> {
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
        public DialogResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();

            JsonObject jo;
            try {
                jo = (JsonObject) json;
            } catch (ClassCastException e) {
                return gson.fromJson(json, DialogResponse.class);
            }
            Logger.debug("jo:" + jo.toString());

            DialogResponse response = new DialogResponse();

            // Each text field is read only when its key is present; otherwise it stays null.
            if (jo.has("title")) {
                response.title = jo.get("title").getAsString();
            }

            if (jo.has("content")) {
                response.content = jo.get("content").getAsString();
            }

            if (jo.has("cover")) {
                response.cover = jo.get("cover").getAsString();
            }

            if (jo.has("buttons")) {
                Logger.debug("buttons:" + jo.get("buttons").getAsJsonArray());
                // Buttons are parsed with App.getGson rather than the local instance.
                response.buttons = App.getGson().fromJson(jo.get("buttons").getAsJsonArray().toString(), DialogButtonResponse[].class);
            }

            // Defaults to false when the key is absent.
            response.isTextMarkdown = jo.has("isTextMarkdown") && jo.get("isTextMarkdown").getAsBoolean();

            if (jo.has("list")) {
                response.list = processData(jo.getAsJsonObject("list"));
            }

            return response;
        }


        /**
         * Copies entries into a LinkedHashMap so list keeps the order of the JSON keys. Every
         * value must be a primitive readable as a string.
         */
        private Map<String, String> processData(JsonObject jo) {
            Map<String, String> output = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                String field = entry.getKey();
                String value = entry.getValue().getAsString();
                output.put(field, value);
            }
            return output;
        }
    }
}
