// Part of the stub server that stands in for the app's backend: the web pages the app shows.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The pages of the web fragments: cash-out, FAQ, community, invites, gigs and lucky draws. They
 * call the app's JavaScript bridges, and report results in the page variables the app reads
 * (moolocker, gigs_result, lucky_draw_result) as JSON strings. Links use Link's hosts.
 */
public class WebEndpoints {
    private static final String HOST = "https://app.rewards.example";
    private final State state;
    private final Map<Integer, JsonObject> gigs = new LinkedHashMap<>();
    private final Map<Integer, Integer> gigOwners = new HashMap<>();
    private final Map<Integer, Set<Integer>> gigSubmitters = new HashMap<>();
    private final Map<Integer, Integer> ticketsSold = new HashMap<>();
    private final Map<Integer, Integer> drawWinners = new HashMap<>();

    private WebEndpoints(StubServer server) {
        state = server.state;
        for (JsonElement gig : state.web.getAsJsonArray("gigs")) {
            gigs.put(gig.getAsJsonObject().get("id").getAsInt(), gig.getAsJsonObject().deepCopy());
        }
    }

    public static void register(StubServer server) {
        WebEndpoints endpoints = new WebEndpoints(server);
        server.handle("/cashout/", endpoints::cashout);
        server.handle("/profile/", endpoints::profile);
        server.handle("/tasks/", endpoints::tasks);
        server.handle("/task/", endpoints::task);
        server.handle("/manage_task/", endpoints::manageTask);
        server.handle("/redeem_draws/", endpoints::draws);
        server.handle("/redeem_draw/", endpoints::draw);
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "<script>" + script + "</script></body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String coins(int coins) {
        return String.format(Locale.UK, "%,d", coins);
    }

    /**
     * A page variable holding the given JSON as a string, so the app's evaluation gets the text.
     */
    private static String result(String name, JsonObject json) {
        return "var " + name + " = '" + json.toString().replace("\\", "\\\\").replace("'", "\\'") + "';";
    }

    private static String signIn() {
        return page("Sign in", "<p>Please sign in in the app.</p>", "");
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Options to cash out; a redeem (op=redeem, cty) takes the option's coins and reports them.
     */
    private Object cashout(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return signIn();
        String message = "";
        String script = "";
        if ("redeem".equals(request.param("op"))) {
            JsonObject option = null;
            for (JsonElement element : state.web.getAsJsonArray("cashout")) {
                if (element.getAsJsonObject().get("cty").getAsString().equals(request.param("cty"))) option = element.getAsJsonObject();
            }
            int cost = option == null ? 0 : option.get("coins").getAsInt();
            JsonObject redeem = new JsonObject();
            if (option == null || member.coins < cost) {
                message = "<p>Not enough coins for this reward.</p>";
                redeem.addProperty("credits", 0);
                redeem.addProperty("redeem", false);
            } else {
                state.credit(member, -cost, 0);
                message = "<p>Your " + esc(option.get("title").getAsString()) + " is on its way.</p>";
                redeem.addProperty("credits", cost);
                redeem.addProperty("redeem", true);
            }
            script = result("moolocker", redeem);
        }
        StringBuilder body = new StringBuilder(message + "<p>Balance: " + coins(member.coins) + " coins</p>");
        for (JsonElement element : state.web.getAsJsonArray("cashout")) {
            JsonObject option = element.getAsJsonObject();
            body.append("<form method=\"post\" action=\"/cashout/?op=redeem&amp;cty=").append(option.get("cty").getAsString())
                    .append("\"><button>").append(esc(option.get("title").getAsString())).append(" for ")
                    .append(coins(option.get("coins").getAsInt())).append(" coins</button></form>");
        }
        return page("Cash out", body.toString(), script);
    }

    /**
     * The FAQ (ty=faq), the community chart (ty=chart) and the invite page (ll=1); other profile
     * requests are the backends'.
     */
    private Object profile(StubServer.Request request) {
        String type = String.valueOf(request.param("ty"));
        boolean invites = "1".equals(request.param("ll"));
        if (!type.equals("faq") && !type.equals("chart") && !invites) return null;
        if (type.equals("faq")) {
            StringBuilder body = new StringBuilder();
            for (JsonElement element : state.web.getAsJsonArray("faq")) {
                JsonObject entry = element.getAsJsonObject();
                body.append("<h2 id=\"").append(entry.get("id").getAsString()).append("\">").append(esc(entry.get("q").getAsString()))
                        .append("</h2><p>").append(esc(entry.get("a").getAsString())).append("</p>");
            }
            body.append("<button onclick=\"faq.callIntercom()\">Contact us</button>");
            return page("Help", body.toString(), "");
        }
        State.Member member = request.member();
        if (member == null) return signIn();
        if (invites) {
            StringBuilder body = new StringBuilder("<p>Your invite code: <b>" + member.inviteCode + "</b></p><ul>");
            for (Integer id : member.referrals) {
                body.append("<li>").append(esc(state.members.get(id).name)).append("</li>");
            }
            body.append("</ul><button onclick=\"invite.performClick('share','')\">Invite friends</button>");
            return page("Invites", body.toString(), "");
        }
        List<State.Member> top = new ArrayList<>(state.members.values());
        top.sort((a, b) -> b.lifetimeCoins - a.lifetimeCoins);
        StringBuilder body = new StringBuilder("<ol>");
        for (State.Member each : top.subList(0, Math.min(10, top.size()))) {
            body.append("<li>").append(esc(String.valueOf(each.name))).append(": ").append(coins(each.lifetimeCoins)).append("</li>");
        }
        JsonObject dialog = new JsonObject();
        dialog.addProperty("title", "Community rules");
        dialog.addProperty("content", "Be kind. One account per person.");
        JsonArray buttons = new JsonArray();
        JsonObject ok = new JsonObject();
        ok.addProperty("type", "close");
        ok.addProperty("name", "Got it");
        buttons.add(ok);
        dialog.add("buttons", buttons);
        String json = dialog.toString().replace("\\", "\\\\").replace("'", "\\'");
        return page("Community", body + "</ol>", "community.showDialog('community_rules', '" + json + "');");
    }

    private boolean open(JsonObject gig) {
        return gig.get("slots").getAsInt() > 0;
    }

    private String gigLink(int id, String path) {
        JsonObject gig = gigs.get(id);
        return "<li><a href=\"javascript:gigs.performClick('" + HOST + path + id + "', " + id + ")\">" + esc(gig.get("title").getAsString())
                + "</a> " + gig.get("coin").getAsInt() + " coins</li>";
    }

    /**
     * Gig lists by tab: open (ty=0, or a category), submitted (3), created (1) and ended (2).
     */
    private Object tasks(StubServer.Request request) {
        if ("json".equals(request.param("view"))) return null;
        State.Member member = request.member();
        if (member == null) return signIn();
        int type = toInt(request.param("ty"));
        String category = request.param("cat");
        StringBuilder body = new StringBuilder("<ul>");
        for (Map.Entry<Integer, JsonObject> entry : gigs.entrySet()) {
            int id = entry.getKey();
            JsonObject gig = entry.getValue();
            boolean mine = Integer.valueOf(member.id).equals(gigOwners.get(id));
            boolean submitted = gigSubmitters.getOrDefault(id, new HashSet<>()).contains(member.id);
            boolean shown;
            switch (type) {
                case 3:
                    shown = submitted;
                    break;
                case 1:
                    shown = mine && open(gig);
                    break;
                case 2:
                    shown = mine && !open(gig);
                    break;
                default:
                    shown = !mine && !submitted && open(gig) && (category == null || category.equals(gig.get("cat").getAsString()));
            }
            if (shown) body.append(gigLink(id, mine ? "/manage_task/?tid=" : "/task/?tid="));
        }
        return page("Gigs", body + "</ul>", "");
    }

    /**
     * One gig; submitting it (op=submit) pays its coins once per member while slots last.
     */
    private Object task(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return signIn();
        int id = toInt(request.param("tid"));
        JsonObject gig = gigs.get(id);
        if (gig == null) return page("Gigs", "<p>This gig is gone.</p>", "");
        Set<Integer> submitters = gigSubmitters.computeIfAbsent(id, k -> new HashSet<>());
        String title = gig.get("title").getAsString();
        if ("submit".equals(request.param("op")) && open(gig) && !submitters.contains(member.id)
                && !Integer.valueOf(member.id).equals(gigOwners.get(id))) {
            submitters.add(member.id);
            gig.addProperty("slots", gig.get("slots").getAsInt() - 1);
            state.credit(member, gig.get("coin").getAsInt(), 0);
            JsonObject done = new JsonObject();
            done.addProperty("title", title);
            done.addProperty("coin", member.coins);
            return page(title, "<p>Submitted. You earned " + gig.get("coin").getAsInt() + " coins.</p>",
                    result("gigs_result", done) + "gigs.onActionComplete('open,submitted');");
        }
        String form = submitters.contains(member.id) ? "<p>You submitted this gig.</p>"
                : "<form method=\"post\" action=\"/task/?op=submit&amp;tid=" + id + "\"><input name=\"proof\"><button>Submit</button></form>";
        return page(title, "<p>" + esc(gig.get("steps").getAsString()) + "</p><p>" + gig.get("coin").getAsInt() + " coins, "
                + gig.get("slots").getAsInt() + " left</p>" + form, "");
    }

    /**
     * Creating a gig (op=create) and, with tid, the owner's gig with its submissions; op=end ends it.
     */
    private Object manageTask(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return signIn();
        int id = toInt(request.param("tid"));
        String op = String.valueOf(request.param("op"));
        if (op.equals("create")) {
            id = gigs.isEmpty() ? 1 : gigs.keySet().stream().max(Integer::compare).get() + 1;
            JsonObject gig = new JsonObject();
            gig.addProperty("id", id);
            gig.addProperty("cat", String.valueOf(request.param("cat")));
            gig.addProperty("title", String.valueOf(request.param("title")));
            gig.addProperty("coin", toInt(request.param("coin")));
            gig.addProperty("slots", toInt(request.param("slots")));
            gig.addProperty("steps", String.valueOf(request.param("steps")));
            gigs.put(id, gig);
            gigOwners.put(id, member.id);
            JsonObject created = new JsonObject();
            created.addProperty("title", gig.get("title").getAsString());
            created.addProperty("task_id", id);
            return page(gig.get("title").getAsString(), "<p>Your gig is live.</p>",
                    result("gigs_result", created) + "gigs.onActionComplete('created');");
        }
        JsonObject gig = gigs.get(id);
        if (gig == null || !Integer.valueOf(member.id).equals(gigOwners.get(id))) {
            return page("New gig", "<form method=\"post\" action=\"/manage_task/?op=create\"><input name=\"title\"><input name=\"cat\">"
                    + "<input name=\"coin\"><input name=\"slots\"><input name=\"steps\"><button>Create</button></form>", "");
        }
        String script = "";
        if (op.equals("end")) {
            gig.addProperty("slots", 0);
            script = "gigs.onActionComplete('created,ended');";
        }
        StringBuilder body = new StringBuilder("<p>" + gig.get("slots").getAsInt() + " slots left</p><ul>");
        for (Integer submitter : gigSubmitters.getOrDefault(id, new HashSet<>())) {
            body.append("<li>").append(esc(state.members.get(submitter).name)).append("</li>");
        }
        body.append("</ul><form method=\"post\" action=\"/manage_task/?op=end&amp;tid=").append(id).append("\"><button>End gig</button></form>");
        return page(gig.get("title").getAsString(), body.toString(), script);
    }

    private JsonObject drawOf(int id) {
        for (JsonElement draw : state.draws) {
            if (draw.getAsJsonObject().get("id").getAsInt() == id) return draw.getAsJsonObject();
        }
        return null;
    }

    /**
     * Buying tickets (op=buy, id, tickets) takes their coins; the last ticket draws the winner
     * among the ticket holders, weighted by tickets, seeded by the draw id.
     */
    private Object draws(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return signIn();
        String script = "";
        String message = "";
        if ("buy".equals(request.param("op"))) {
            int id = toInt(request.param("id"));
            int tickets = toInt(request.param("tickets"));
            JsonObject draw = drawOf(id);
            int sold = ticketsSold.getOrDefault(id, 0);
            if (draw == null || tickets <= 0 || drawWinners.containsKey(id) || sold + tickets > draw.get("tickets_needed").getAsInt()
                    || member.coins < tickets * draw.get("ticket_coin").getAsInt()) {
                message = "<p>These tickets can't be bought.</p>";
            } else {
                state.credit(member, -tickets * draw.get("ticket_coin").getAsInt(), 0);
                member.drawTickets.merge(id, tickets, Integer::sum);
                ticketsSold.put(id, sold + tickets);
                if (sold + tickets == draw.get("tickets_needed").getAsInt()) {
                    int pick = new Random(id).nextInt(sold + tickets);
                    for (State.Member holder : state.members.values()) {
                        pick -= holder.drawTickets.getOrDefault(id, 0);
                        if (pick < 0) {
                            drawWinners.put(id, holder.id);
                            break;
                        }
                    }
                }
                message = "<p>You bought " + tickets + " tickets.</p>";
                script = "luckyDraw.attachTag('lucky_draw', '" + id + "');";
            }
        }
        String view = String.valueOf(request.param("vw"));
        StringBuilder body = new StringBuilder(message + "<ul>");
        for (JsonElement element : state.draws) {
            JsonObject draw = element.getAsJsonObject();
            int id = draw.get("id").getAsInt();
            int left = draw.get("tickets_needed").getAsInt() - ticketsSold.getOrDefault(id, 0);
            String title = esc(draw.get("title").getAsString());
            if (view.equals("win")) {
                if (drawWinners.containsKey(id)) {
                    body.append("<li>").append(title).append(": ").append(esc(state.members.get(drawWinners.get(id)).name)).append("</li>");
                }
            } else if (view.equals("mmbr")) {
                if (member.drawTickets.containsKey(id)) {
                    body.append("<li><a href=\"javascript:luckyDraw.performClick('").append(HOST).append("/redeem_draw/?id=").append(id)
                            .append("')\">").append(title).append("</a>: ").append(member.drawTickets.get(id)).append(" tickets</li>");
                }
            } else if (!drawWinners.containsKey(id)) {
                body.append("<li>").append(title).append(", ").append(left).append(" tickets left <button onclick=\"luckyDraw.confirmTicket(")
                        .append(member.coins).append(", ").append(left).append(", ").append(draw.get("ticket_coin").getAsInt())
                        .append(", 'buy").append(id).append("', '").append(HOST).append("/redeem_draw/?id=").append(id)
                        .append("')\">Buy tickets</button></li>");
                script += "function buy" + id + "(n) { var f = document.getElementById('buy'); f.action = '/redeem_draws/?op=buy&id=" + id
                        + "&tickets=' + n; f.submit(); }";
            }
        }
        body.append("</ul><form id=\"buy\" method=\"post\"></form>");
        return page("Lucky draw", body.toString(), script);
    }

    /**
     * One draw: the member's tickets and, once drawn, the winner; a winner's page carries the win.
     */
    private Object draw(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return signIn();
        int id = toInt(request.param("id"));
        JsonObject draw = drawOf(id);
        if (draw == null) return page("Lucky draw", "<p>No such draw.</p>", "");
        String title = draw.get("title").getAsString();
        Integer winner = drawWinners.get(id);
        String body = "<p>Your tickets: " + member.drawTickets.getOrDefault(id, 0) + "</p>"
                + (winner == null ? "<p>Not drawn yet.</p>" : "<p>Winner: " + esc(state.members.get(winner).name) + "</p>");
        if (winner == null) return page(title, body, "");
        if (request.param("seed") != null) {
            return page(title, body + "<p>Seed " + id + ", " + draw.get("tickets_needed").getAsInt() + " tickets: the winning ticket is "
                    + new Random(id).nextInt(draw.get("tickets_needed").getAsInt()) + ".</p>", "");
        }
        JsonObject result = new JsonObject();
        if (winner == member.id) {
            result.addProperty("content", "the " + title);
            result.addProperty("link", HOST + "/cashout/?ty=redeem&cty=draw&did=" + id);
        }
        result.addProperty("provablyFairLink", HOST + "/redeem_draw/?id=" + id + "&seed=" + id);
        return page(title, body, result("lucky_draw_result", result));
    }
}
