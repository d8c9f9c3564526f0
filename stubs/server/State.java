// Part of the stub server that stands in for the app's backend (not for a third-party SDK).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the server knows: the seed settings, offers, tasks and texts read from data.json, and the
 * members with their sessions, coins and gems, installs and invites.
 */
public class State {
    public static final String DATA_FILE = "stubs/server/data.json";

    public final JsonObject notice;
    public final JsonObject rules;
    public final Map<String, String> texts = new HashMap<>();
    public final List<String> topTier = new ArrayList<>();
    public final Map<String, JsonObject> offers = new LinkedHashMap<>();
    public final JsonObject installSteps;
    public final JsonArray tasks;
    public final JsonArray affiliates;
    public final JsonArray draws;
    public final JsonObject web;

    public final Map<Integer, Member> members = new LinkedHashMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    private int nextMemberId = 1001;

    public static class Member {
        public int id;
        public String sid;
        public String name;
        public String email;
        public String phone;
        public String udid;
        public String inviteCode;
        public Integer invitedBy;
        public String country;
        public int coins;
        public int gems;
        public int lifetimeCoins;
        public boolean banned;
        public boolean vip;
        public int joined;
        public int lastFreeGem;
        public int doubleBonusUntil;
        public int vpnClicks;
        public int clicks;
        public int videosWatched;
        public int videosGem;
        public final Map<String, Install> installs = new LinkedHashMap<>();
        public final List<Integer> referrals = new ArrayList<>();
        public final Map<Integer, Integer> drawTickets = new HashMap<>();
    }

    /**
     * One member's progress on one offer: pending, completed, skipped or uninstalled.
     */
    public static class Install {
        public String adId;
        public String status;
        public int installedAt;
        public int completedAt;
        public boolean opened;
        public boolean postbackChecked;
        public boolean gemClaimed;
        public int retentionDays;
        public int lastRetentionDay;
    }

    public State(JsonObject data) {
        Gson gson = new Gson();
        notice = data.getAsJsonObject("notice");
        rules = data.getAsJsonObject("rules");
        for (Map.Entry<String, JsonElement> text : data.getAsJsonObject("texts").entrySet()) {
            texts.put(text.getKey(), text.getValue().getAsString());
        }
        for (JsonElement country : data.getAsJsonArray("top_tier")) {
            topTier.add(country.getAsString());
        }
        for (JsonElement offer : data.getAsJsonArray("offers")) {
            offers.put(offer.getAsJsonObject().get("ad_id").getAsString(), offer.getAsJsonObject());
        }
        installSteps = data.getAsJsonObject("install_steps");
        tasks = data.getAsJsonArray("tasks");
        affiliates = data.getAsJsonArray("affiliates");
        draws = data.getAsJsonArray("draws");
        web = data.getAsJsonObject("web");
    }

    public static State load() {
        try (Reader reader = new FileReader(new File(DATA_FILE))) {
            return new State(new Gson().fromJson(reader, JsonObject.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public String text(String key) {
        return texts.get(key);
    }

    public int rule(String key) {
        return rules.get(key).getAsInt();
    }

    public synchronized Member findBySid(String sid) {
        for (Member member : members.values()) {
            if (sid != null && sid.equals(member.sid)) return member;
        }
        return null;
    }

    public synchronized Member findByUdid(String udid) {
        for (Member member : members.values()) {
            if (udid != null && udid.equals(member.udid)) return member;
        }
        return null;
    }

    public synchronized Member findByInviteCode(String code) {
        for (Member member : members.values()) {
            if (code != null && code.equalsIgnoreCase(member.inviteCode)) return member;
        }
        return null;
    }

    public synchronized Member addMember(String sid, String name, String email, String udid) {
        Member member = new Member();
        member.id = nextMemberId++;
        member.sid = sid;
        member.name = name;
        member.email = email;
        member.udid = udid;
        member.inviteCode = "MOO" + member.id;
        member.joined = now();
        members.put(member.id, member);
        return member;
    }

    public synchronized String openSession(Member member) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, member.id);
        return token;
    }

    public synchronized Member memberForSession(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : members.get(id);
    }

    public synchronized void credit(Member member, int coins, int gems) {
        member.coins += coins;
        member.lifetimeCoins += Math.max(coins, 0);
        member.gems += gems;
    }

    public boolean doubleBonusOn(Member member) {
        return member.doubleBonusUntil > now();
    }
}
