// Part of the stub server that stands in for the app's backend: the offers' tracking links.
package server;

import com.google.gson.JsonObject;

/**
 * The tracking links that the offer list hands out (/click/?aid=..&sid=<member>x<ad>): a hit,
 * from the offer page or HeadRequestService, counts as a click in the member's stats.
 */
public class HistoryEndpoints {

    public static void register(final StubServer server) {
        server.handle("/click/", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                return click(server.state, request);
            }
        });
    }

    private static Object click(State state, StubServer.Request request) {
        String adId = request.param("aid");
        String sid = String.valueOf(request.param("sid"));
        State.Member member = null;
        if (adId != null && state.offers.containsKey(adId) && sid.endsWith("x" + adId)) {
            try {
                member = state.members.get(Integer.parseInt(sid.substring(0, sid.length() - adId.length() - 1)));
            } catch (NumberFormatException e) {
                member = null;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", member != null);
        reply.addProperty("message", state.text(member != null ? "clicked" : "unknown_offer"));
        if (member != null) {
            synchronized (state) {
                member.clicks++;
            }
        }
        return reply;
    }
}
