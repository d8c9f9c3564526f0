// Part of the stub server that stands in for the app's backend (not for a third-party SDK).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The APK file the notice names (update, upgrade or migrate), and the gem link a push carries
 * (bg_link, op=push with the push id pid; one gem per push and member).
 */
public class UpdateEndpoints {
    private final State state;
    private final Set<String> pushGems = new HashSet<>();

    private UpdateEndpoints(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        UpdateEndpoints endpoints = new UpdateEndpoints(server.state);
        server.handle("/update/", endpoints::apk);
        server.handle("/gem/", endpoints::pushGem);
    }

    /**
     * A small zip standing in for the APK, made for the notice's version.
     */
    private Object apk(StubServer.Request request) throws IOException {
        for (String key : new String[]{"update", "upgrade", "migrate"}) {
            JsonElement url = state.notice.get(key);
            if (url != null && !url.isJsonNull() && request.path.equals(URI.create(url.getAsString()).getPath())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry("version.txt"));
                    zip.write(state.notice.get("version").getAsString().getBytes(StandardCharsets.UTF_8));
                }
                return bytes.toByteArray();
            }
        }
        return null;
    }

    private Object pushGem(StubServer.Request request) {
        if (!"push".equals(request.param("op"))) return null;
        State.Member member = request.member();
        if (member == null) return reply(false, state.text("not_signed_in"));
        if (!pushGems.add(member.id + ":" + request.param("pid"))) return reply(false, state.text("gem_wait"));
        state.credit(member, 0, 1);
        return reply(true, String.format(state.text("gem_claimed"), 1));
    }

    private static JsonObject reply(boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        return reply;
    }
}
