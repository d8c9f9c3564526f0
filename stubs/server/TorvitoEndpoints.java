// Part of the stub server that stands in for the app's backend: the rewards app's endpoints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import torvito.core.MCrypt;

/**
 * Answers the torvito backends from the server's state: notice, sign-in, profile, offers,
 * install reports, history, gems, tasks and affiliates. The URL paths are Link's; the operation
 * comes from the act and op parameters.
 */
public class TorvitoEndpoints {
    private final StubServer server;
    private final State state;

    private TorvitoEndpoints(StubServer server) {
        this.server = server;
        this.state = server.state;
    }

    public static void register(StubServer server) {
        TorvitoEndpoints endpoints = new TorvitoEndpoints(server);
        server.handle("/notice/", endpoints::notice);
        server.handle("/", endpoints::root);
        server.handle("/get_ad/", endpoints::ads);
        server.handle("/profile/", endpoints::profile);
        server.handle("/tasks/", endpoints::tasks);
        server.handle("/affiliates/", endpoints::affiliates);
        server.handle("/gem/", endpoints::gem);
        server.handle("/fyber/", endpoints::videoWatched);
    }

    private static JsonObject reply(boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject ok(String textKey) {
        return reply(true, state.text(textKey));
    }

    private JsonObject fail(String textKey) {
        return reply(false, state.text(textKey));
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String encrypt(int value) {
        try {
            return MCrypt.bytesToHex(new MCrypt().encrypt(String.valueOf(value)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An App-Hash is the encrypted time in seconds.
     */
    static boolean validHash(String hash) {
        try {
            return hash != null && new String(new MCrypt().decrypt(hash), StandardCharsets.US_ASCII).matches("\\d+");
        } catch (Exception e) {
            return false;
        }
    }

    private Object notice(StubServer.Request request) {
        return state.notice;
    }

    /**
     * Both root URLs (offers and rewards) land here: act=register for sign-in, act=profile for the
     * profile.
     */
    private Object root(StubServer.Request request) {
        if (!request.path.equals("/")) return null;
        String act = request.param("act");
        String op = String.valueOf(request.param("op"));
        if ("register".equals(act)) {
            switch (op) {
                case "reg":
                    return register(request);
                case "cr":
                    return login(request);
                case "lo":
                    return logout(request);
                case "civ":
                    return checkInvite(request);
                case "cig":
                    return state.topTier.contains(request.param("cc")) ? ok("top_tier") : fail("not_top_tier");
            }
        } else if ("profile".equals(act) && op.equals("gui")) {
            State.Member member = request.member();
            if (member == null) return fail("not_signed_in");
            member.country = request.param("ct");
            JsonObject reply = reply(true, "");
            reply.addProperty("tos", "https://www.example-app.example/terms-of-service/");
            reply.add("profile", profileOf(member));
            return reply;
        }
        return null;
    }

    private JsonObject loginReply(boolean success, String textKey, State.Member member) {
        JsonObject reply = fail(textKey);
        reply.addProperty("success", success);
        if (member != null) {
            reply.addProperty("id", member.id);
            reply.addProperty("prompt_email", member.email == null);
        }
        if (!success) {
            JsonObject reason = new JsonObject();
            reason.addProperty("em", state.text(textKey));
            reply.add("reason", reason);
        }
        return reply;
    }

    private void startSession(StubServer.Request request, State.Member member) {
        request.setCookie("session=" + state.openSession(member) + "; Path=/");
    }

    /**
     * One member per social id and per device. A valid invite code gives the newcomer the invite
     * bonus and the inviter a referral gem. A phone sign-up may come without an email; sign-in
     * then asks for one (prompt_email).
     */
    private Object register(StubServer.Request request) {
        State.Member member = state.findBySid(request.param("sid"));
        if (member == null) {
            String email = request.param("em");
            if (email != null && !email.contains("@")) return loginReply(false, "email_needed", null);
            if (state.findByUdid(request.param("udid")) != null) return loginReply(false, "device_taken", null);
            member = state.addMember(request.param("sid"), request.param("nm"), email, request.param("udid"));
            member.phone = request.param("phn");
            State.Member inviter = state.findByInviteCode(request.param("ivc"));
            if (inviter != null) {
                member.invitedBy = inviter.id;
                state.credit(member, state.rule("invite_bonus"), 0);
                inviter.referrals.add(member.id);
                state.credit(inviter, 0, state.rule("referral_gem"));
            }
        }
        startSession(request, member);
        return loginReply(true, "welcome", member);
    }

    private Object login(StubServer.Request request) {
        State.Member member = state.findBySid(request.param("sid"));
        if (member == null) return loginReply(false, "not_registered", null);
        if (member.banned) {
            JsonObject reply = loginReply(false, "banned", null);
            reply.addProperty("banned", true);
            return reply;
        }
        String email = request.param("em");
        if (email != null && email.contains("@")) member.email = email;
        startSession(request, member);
        return loginReply(true, "signed_in", member);
    }

    private Object logout(StubServer.Request request) {
        String token = request.cookie("session");
        if (token == null || state.sessions.remove(token) == null) return fail("not_signed_in");
        return ok("signed_out");
    }

    private Object checkInvite(StubServer.Request request) {
        State.Member inviter = state.findByInviteCode(request.param("ivc"));
        if (inviter == null) return fail("invite_bad");
        String bonus = String.valueOf(state.rule("invite_bonus"));
        JsonObject reply = reply(true, String.format(state.text("invite_ok"), inviter.name, bonus));
        reply.addProperty("fullname", inviter.name);
        reply.addProperty("coin", bonus);
        return reply;
    }

    private JsonObject profileOf(State.Member member) {
        int now = State.now();
        JsonObject profile = new JsonObject();
        profile.addProperty("uid", member.id);
        profile.addProperty("coin", String.format(Locale.UK, "%,d", member.coins));
        profile.addProperty("gems", String.valueOf(member.gems));
        profile.addProperty("u_mail", member.email);
        profile.addProperty("u_name", member.name);
        profile.addProperty("u_currency", state.rules.get("currency").getAsString());
        profile.addProperty("invite_code", member.inviteCode);
        profile.addProperty("invite_url", "https://app.rewards.example/?ivc=" + member.inviteCode);
        profile.addProperty("last_cashout", "0");
        profile.addProperty("lifetime_earned", String.format(Locale.UK, "%,d", member.lifetimeCoins));
        profile.addProperty("referral_gem", state.rule("referral_gem"));
        profile.addProperty("referral_gem_steps", state.rule("referral_gem_steps"));
        // Seconds until the next daily gem: the app counts down from it and sets its alarm by it.
        profile.addProperty("gem_reset_duration", Math.max(member.lastFreeGem + state.rule("gem_reset_duration") - now, 0));
        profile.addProperty("last_free_gem", String.valueOf(member.lastFreeGem));
        profile.addProperty("videos_watched", member.videosWatched);
        profile.addProperty("videos_gem", member.videosGem);
        profile.addProperty("max_vpn_click", encrypt(state.rule("max_vpn_click")));
        profile.addProperty("current_vpn_click", encrypt(member.vpnClicks));
        profile.addProperty("next_vpn_click_reset", now - now % 86400 + 86400);
        profile.addProperty("postback_gem", state.rule("postback_gem"));
        profile.addProperty("claim_gem", server.url() + "/gem/?op=claim");
        profile.addProperty("charge_credits", "0");
        profile.addProperty("default_referrer_coin", String.valueOf(state.rule("default_referrer_coin")));
        profile.addProperty("enable_referral_sdk", 0);
        profile.addProperty("geo", member.country == null ? "" : member.country);
        profile.addProperty("joined", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(member.joined * 1000L)));
        profile.addProperty("sid", member.sid);
        profile.addProperty("is_vip", member.vip);
        int completed = 0;
        for (State.Install install : member.installs.values()) {
            if (install.status.equals("completed")) completed++;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("installs", completed);
        stats.addProperty("click", member.clicks);
        profile.add("stats", stats);
        JsonObject doubleBonus = new JsonObject();
        doubleBonus.addProperty("available", !state.doubleBonusOn(member));
        doubleBonus.addProperty("max_coin", state.rule("double_bonus_max_coin"));
        doubleBonus.addProperty("countdown", Math.max(member.doubleBonusUntil - now, 0));
        doubleBonus.addProperty("start_link", server.url() + "/gem/?op=double");
        profile.add("double_bonus_dialog", doubleBonus);
        // The first-week quest: coins earned towards the goal, until the week is over.
        int questEnd = member.joined + state.rule("quest_days") * 86400;
        if (member.lifetimeCoins < state.rule("quest_coins") && questEnd > now) {
            JsonObject quest = new JsonObject();
            quest.addProperty("content", state.text("quest"));
            quest.addProperty("achievePercentage", member.lifetimeCoins * 100 / state.rule("quest_coins"));
            quest.addProperty("quest_end_time", questEnd);
            profile.add("quest", quest);
        }
        return profile;
    }

    /**
     * With App-Key (and App-Hash) every offer the device doesn't have; otherwise the signed-in
     * member's offers, leaving out the ones already taken up or skipped.
     */
    private Object ads(StubServer.Request request) {
        State.Member member = request.member();
        String appKey = request.header("App-Key");
        if (appKey != null) {
            if (!appKey.equals(state.notice.get("app_key").getAsString())) return fail("bad_app");
        } else if (member == null) {
            return fail("not_signed_in");
        }
        String hash = request.header("App-Hash");
        if ((appKey != null || hash != null) && !validHash(hash)) return fail("bad_app");

        Set<String> excluded = new HashSet<>();
        String fkw = request.param("fkw");
        if (fkw != null && !fkw.isEmpty()) {
            excluded.addAll(Arrays.asList(new String(Base64.getDecoder().decode(fkw), StandardCharsets.UTF_8).split(",")));
        }
        int limit = toInt(request.param("ads"), 24);
        boolean doubled = "1".equals(request.param("dbc")) && member != null && state.doubleBonusOn(member);
        JsonArray ads = new JsonArray();
        for (JsonObject offer : state.offers.values()) {
            String adId = offer.get("ad_id").getAsString();
            if (ads.size() >= limit || excluded.contains(offer.get("app_id").getAsString())) continue;
            if (member != null && member.installs.containsKey(adId)) continue;
            JsonObject ad = offer.deepCopy();
            ad.addProperty("tracking_link", server.url() + "/click/?aid=" + adId + "&sid=" + (member == null ? 0 : member.id) + "x" + adId);
            if (doubled) {
                int coins = offer.get("coins").getAsInt() * 2;
                ad.addProperty("coins", coins);
                ad.addProperty("coin", String.valueOf(coins));
                ad.addProperty("double_bonus", true);
            }
            ads.add(ad);
        }
        JsonObject reply = reply(true, "");
        reply.addProperty("reason", ads.size() == 0 ? state.text("no_offers") : "");
        reply.add("ads", ads);
        return reply;
    }

    private Object profile(StubServer.Request request) {
        String op = request.param("op");
        if ("gsl".equals(op)) {
            JsonObject reply = reply(true, "");
            reply.add("list", state.installSteps);
            return reply;
        }
        if (op == null && request.param("htype") == null) return null;
        State.Member member = request.member();
        if (member == null) return fail("not_signed_in");
        if (op == null) return history(member, request.param("htype"));
        String adId = request.param("aid");
        JsonObject offer = adId == null ? null : state.offers.get(adId);
        State.Install install = adId == null ? null : member.installs.get(adId);
        switch (op) {
            case "post_new_install_data":
                if (offer == null) return fail("unknown_offer");
                if (install != null && install.status.equals("completed")) return fail("offer_done");
                install = new State.Install();
                install.adId = adId;
                install.status = "pending";
                install.installedAt = toInt(request.param("dt"), State.now());
                member.installs.put(adId, install);
                return ok("install_saved");
            case "skip_ad":
                if (offer == null) return fail("unknown_offer");
                if (install == null) {
                    install = new State.Install();
                    install.adId = adId;
                    install.status = "skipped";
                    member.installs.put(adId, install);
                }
                return ok("skipped");
            case "open_ad":
                if (install == null || !(install.status.equals("pending") || install.status.equals("completed"))) {
                    return fail("unknown_offer");
                }
                return open(member, offer, install, "1".equals(request.param("rtn")));
            case "delete_installed_ad":
                if (install == null) return fail("unknown_offer");
                if (install.status.equals("pending")) install.status = "uninstalled";
                return ok("uninstalled");
            case "update_postback_status":
                install = member.installs.get(String.valueOf(request.param("pid")));
                if (install == null) return fail("unknown_offer");
                install.postbackChecked = true;
                return ok("postback_checked");
            case "uem":
                String email = request.param("em");
                if (email == null || !email.contains("@")) return fail("email_needed");
                member.email = email;
                return ok("email_saved");
        }
        return null;
    }

    /**
     * The first open completes the offer and pays its coins (twice over during a double bonus).
     * Later retention opens pay the retention coins once a day, up to the offer's day total.
     */
    private Object open(State.Member member, JsonObject offer, State.Install install, boolean retention) {
        install.opened = true;
        int coins = 0;
        if (install.status.equals("pending")) {
            coins = offer.get("coins").getAsInt() * (state.doubleBonusOn(member) ? 2 : 1);
            install.status = "completed";
            install.completedAt = State.now();
        } else if (retention && retentionLeft(offer, install) > 0 && install.lastRetentionDay != State.now() / 86400) {
            coins = offer.get("retention_coin").getAsInt();
            install.retentionDays++;
            install.lastRetentionDay = State.now() / 86400;
        }
        if (coins == 0) return ok("opened");
        state.credit(member, coins, 0);
        return reply(true, String.format(state.text("earned"), coins));
    }

    private static int retentionLeft(JsonObject offer, State.Install install) {
        if (!offer.has("retention") || !offer.get("retention").getAsBoolean()) return 0;
        return offer.get("retention_day_total").getAsInt() - install.retentionDays;
    }

    /**
     * Pending: installs still waiting, with a gem link once they are overdue, and completed offers
     * with retention days left. Referrer history lists the invited members.
     */
    private Object history(State.Member member, String type) {
        JsonArray pending = new JsonArray();
        JsonArray completed = new JsonArray();
        if ("referrer".equals(type)) {
            for (Integer id : member.referrals) {
                JsonObject referrer = new JsonObject();
                referrer.addProperty("r_name", state.members.get(id).name);
                completed.add(referrer);
            }
        } else {
            JsonObject failGem = state.notice.getAsJsonObject("fail_postback_gem");
            int overdue = failGem.get("min_use_minute").getAsInt() * 60;
            for (State.Install install : member.installs.values()) {
                JsonObject offer = state.offers.get(install.adId);
                JsonObject ad = offer.deepCopy();
                ad.addProperty("pid", install.adId);
                ad.addProperty("timestamp", install.installedAt);
                ad.addProperty("opened", install.opened);
                if (install.status.equals("pending")) {
                    boolean unqualified = !install.postbackChecked && State.now() - install.installedAt > overdue;
                    ad.addProperty("unqualified", unqualified);
                    if (unqualified && failGem.get("enable").getAsBoolean() && !install.gemClaimed) {
                        ad.addProperty("gem_url", server.url() + "/gem/?op=postback&aid=" + install.adId);
                        ad.addProperty("gems", state.rule("postback_gem"));
                    }
                    pending.add(ad);
                } else if (install.status.equals("completed")) {
                    // An offer with retention days left stays pending (its install step done)
                    // and opens once a day; the app drops pending offers that are also completed.
                    int left = retentionLeft(offer, install);
                    if (left > 0) {
                        ad.addProperty("retention_active", install.lastRetentionDay != State.now() / 86400);
                        ad.addProperty("day_total", offer.get("retention_day_total").getAsInt());
                        ad.addProperty("day_left", left);
                        pending.add(ad);
                    } else {
                        completed.add(ad);
                    }
                }
            }
        }
        JsonObject reply = reply(true, "");
        reply.add("pending", pending);
        reply.add("completed", completed);
        return reply;
    }

    private Object tasks(StubServer.Request request) {
        return "json".equals(request.param("view")) ? state.tasks : null;
    }

    private Object affiliates(StubServer.Request request) {
        if (!"get_affiliates".equals(request.param("op"))) return null;
        JsonObject reply = new JsonObject();
        reply.add("affiliates", state.affiliates);
        return reply;
    }

    /**
     * The gem links the profile and history hand out: the daily gem, the double bonus start and
     * the gem for an install whose postback never came.
     */
    private Object gem(StubServer.Request request) {
        State.Member member = request.member();
        if (member == null) return fail("not_signed_in");
        int now = State.now();
        switch (String.valueOf(request.param("op"))) {
            case "claim":
                if (now - member.lastFreeGem < state.rule("gem_reset_duration")) return fail("gem_wait");
                member.lastFreeGem = now;
                state.credit(member, 0, 1);
                return reply(true, String.format(state.text("gem_claimed"), 1));
            case "double":
                if (state.doubleBonusOn(member)) return fail("double_running");
                member.doubleBonusUntil = now + state.rule("double_bonus_seconds");
                return ok("double_started");
            case "postback":
                State.Install install = member.installs.get(String.valueOf(request.param("aid")));
                if (install == null || !install.status.equals("pending") || install.gemClaimed) return fail("unknown_offer");
                install.gemClaimed = true;
                state.credit(member, 0, state.rule("postback_gem"));
                return reply(true, String.format(state.text("gem_claimed"), state.rule("postback_gem")));
        }
        return null;
    }

    /**
     * The ad network's server-to-server call for a video watched to the end by member uid: a gem
     * for every video.per_gem videos.
     */
    private Object videoWatched(StubServer.Request request) {
        State.Member member = state.members.get(toInt(request.param("uid"), 0));
        if (member == null) return null;
        member.videosWatched++;
        if (member.videosWatched % state.notice.getAsJsonObject("video").get("per_gem").getAsInt() == 0) {
            member.videosGem++;
            state.credit(member, 0, 1);
        }
        return reply(true, "");
    }
}
