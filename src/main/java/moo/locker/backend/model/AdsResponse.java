package moo.locker.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response {
  public Ad[] ads;
  public String reason = "";
  public boolean no_offer;

  /**
   * Builds the response by hand so that a missing or non-array "ads" gives an empty array instead
   * of null.
   */
  public static class Deserializer implements JsonDeserializer<AdsResponse> {
    @Override public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      Gson gson = new Gson();
      JsonObject obj;

      try {
        obj = (JsonObject) json;
      } catch (ClassCastException e) {
        return gson.fromJson(json, AdsResponse.class);
      }

      AdsResponse res = new AdsResponse();
      // "success" and "message" must be present: get() returns null for a missing key and this
      // line then throws.
      res.success = obj.get("success").getAsBoolean();
      res.message = obj.get("message").getAsString();

      // "reason" is optional and otherwise keeps its empty default.
      if (obj.get("reason") != null) res.reason = obj.get("reason").getAsString();

      List<Ad> list = new ArrayList<>();
      JsonElement ads = obj.get("ads");
      if (ads != null && ads.isJsonArray()) {
        for (JsonElement elem : ads.getAsJsonArray()) {
          list.add(gson.fromJson((JsonObject) elem, Ad.class));
        }
      }
      res.ads = list.toArray(new Ad[list.size()]);
      return res;
    }
  }
}
