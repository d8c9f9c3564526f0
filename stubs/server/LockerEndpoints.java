// Part of the stub server that stands in for the app's backend: the lock screen's own endpoints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lock screen shares the rewards app's notice, ads (ads=1) and ad events (op=skip_ad), which
 * TorvitoEndpoints answers for the signed-in member. Here: the coins for a clicked Facebook ad
 * (op=ude on the profile path), the search list and the search logs.
 */
public class LockerEndpoints {
    private final State state;
    private final Set<String> creditedAds = new HashSet<>();
    private final Map<Integer, List<Integer>> paidAt = new HashMap<>();

    private LockerEndpoints(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        LockerEndpoints endpoints = new LockerEndpoints(server.state);
        server.handle("/profile/", endpoints::updateCoin);
        server.handle("/lockscreen_search/", endpoints::search);
    }

    private static JsonObject reply(boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        return reply;
    }

    /**
     * The notice's fb.coin for the member, once per ad (trans_id) and for at most fb.limit ads in
     * fb.interval seconds, with a valid hash.
     */
    private Object updateCoin(StubServer.Request request) {
        if (!"ude".equals(request.param("op"))) return null;
        State.Member member = request.member();
        if (member == null) return reply(false, state.text("not_signed_in"));
        if (!TorvitoEndpoints.validHash(request.param("hash"))) return reply(false, state.text("bad_app"));
        JsonObject fb = state.notice.getAsJsonObject("fb");
        if (request.param("trans_id") == null) return reply(false, state.text("unknown_offer"));
        int now = State.now();
        synchronized (creditedAds) {
            List<Integer> paid = paidAt.computeIfAbsent(member.id, id -> new ArrayList<>());
            paid.removeIf(at -> at <= now - fb.get("interval").getAsInt());
            if (paid.size() >= fb.get("limit").getAsInt()) return reply(false, state.text("ad_limit"));
            if (!creditedAds.add(member.id + ":" + request.param("trans_id"))) {
                return reply(false, state.text("offer_done"));
            }
            paid.add(now);
        }
        int coins = fb.get("coin").getAsInt();
        state.credit(member, coins, 0);
        return reply(true, String.format(state.text("earned"), coins));
    }

    /**
     * op=get_search_list gives the offers as search entries; ty=installed logs an installed app
     * found through the search.
     */
    private Object search(StubServer.Request request) {
        if ("get_search_list".equals(request.param("op"))) {
            JsonArray list = new JsonArray();
            for (JsonObject offer : state.offers.values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("title", offer.get("title").getAsString());
                entry.addProperty("type", "offer");
                entry.addProperty("app_id", offer.get("app_id").getAsString());
                entry.addProperty("icon", offer.get("icon").getAsString());
                list.add(entry);
            }
            return list;
        }
        if ("installed".equals(request.param("ty"))) {
            return request.param("q") == null ? reply(false, state.text("unknown_offer")) : reply(true, "");
        }
        return null;
    }
}
