// Stand-in for the pedal's side of the editor protocol (the pedal is a device, not rebuilt here):
// one in-memory state document that answers the app's requests. Each write is applied to the
// document, so a re-read shows it, and every change moves the stamp that editor_status reports.
// The Paths classes beside it answer the paths of each area of the app.
package cc.dalretra.midiumeditor.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PedalState {
    /** A reply: an HTTP-like status and its JSON body. */
    public record Answer(int status, JSONObject body) {}

    /** One request: GET or POST, the path without its query, the query and the form body. */
    public record Request(String method, String path, Map<String, String> query, Map<String, String> form) {
        String text(String key) { return form.containsKey(key) ? form.get(key) : query.getOrDefault(key, ""); }
        int number(String key) { return Integer.parseInt(text(key)); }
    }

    /** The paths of one area; answers null for a path it does not serve. */
    interface Paths {
        Answer handle(PedalState pedal, Request request) throws Exception;
    }

    public final String model;
    public final String version;
    /** What GET /api/state?summary=1 returns. */
    public final JSONObject state = new JSONObject();
    private final List<Paths> areas;
    private long stamp = 1;

    public PedalState(String model, String version) {
        this.model = model;
        this.version = version;
        areas = List.of(new PedalControlPaths(this));
        try {
            state.put("stamp", String.valueOf(stamp));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Marks the document changed, so the app's editor_status poll reloads the state. */
    void changed() throws Exception {
        state.put("stamp", String.valueOf(++stamp));
    }

    static Answer ok(JSONObject body) { return new Answer(200, body); }

    static Answer error(int status, String message) throws Exception {
        return new Answer(status, new JSONObject().put("error", message));
    }

    /** Answers one text request line and its form body. */
    public Answer handle(String method, String target, String body) {
        int mark = target.indexOf('?');
        Request request = new Request(method, mark < 0 ? target : target.substring(0, mark),
                form(mark < 0 ? "" : target.substring(mark + 1)), form(body));
        try {
            for (Paths area : areas) {
                Answer answer = area.handle(this, request);
                if (answer != null) return answer;
            }
            return error(404, "未知请求 " + request.path());
        } catch (Exception error) {
            try {
                return error(400, String.valueOf(error.getMessage()));
            } catch (Exception ignored) {
                return new Answer(500, new JSONObject());
            }
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
