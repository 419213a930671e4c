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

import org.json.JSONArray;
import org.json.JSONObject;

public final class PedalState {
    /** A reply: an HTTP-like status and its JSON body. */
    public record Answer(int status, JSONObject body) {}

    /** One request: GET or POST, the path without its query, the query and the form body. */
    public record Request(String method, String path, Map<String, String> query, Map<String, String> form) {
        String text(String key) { return form.containsKey(key) ? form.get(key) : query.getOrDefault(key, ""); }
        int number(String key) { return Integer.parseInt(text(key)); }
        int number(String key, int fallback) { return has(key) ? number(key) : fallback; }
        boolean has(String key) { return form.containsKey(key) || query.containsKey(key); }
        boolean flag(String key) { return text(key).equals("1") || text(key).equals("true"); }
        boolean is(String method, String path) { return method().equals(method) && path().equals(path); }
    }

    /** The paths of one area; answers null for a path it does not serve. */
    interface Paths {
        Answer handle(PedalState pedal, Request request) throws Exception;
    }

    public final String model;
    /** The firmware version; an accepted firmware update replaces it. */
    public String version;
    /** What GET /api/state?summary=1 returns. */
    public final JSONObject state = new JSONObject();
    /**
     * The rest of the document, which the summary leaves out: banks (name, bpm, pages of main
     * presets, combos, extension profiles), globals (shared actions per switch and combo) and
     * external (the two wired EXT presets). Presets are kept as NativePresetCodec expands them.
     */
    public final JSONObject store = new JSONObject();
    /** Message types by kind id, the id a preset packet carries. */
    static final List<String> TYPES = List.of("PC", "CC", "CC_TOGGLE", "NOTE", "SYSEX", "CLOCK", "RELAY", "HID",
            "PAGE", "WAVEFORM", "BANK", "KPP", "QC_MINI", "GP", "SONIC", "ZOOM", "SPARK", "TONEX", "NANO", "LOOP",
            "TITLE", "EXP", "POD_BLACK");
    static final String[] ACTIONS = {"press", "release", "long", "double", "disengage", "longRelease"};
    private List<Paths> areas;
    private long stamp = 1;

    public PedalState(String model, String version) {
        this.model = model;
        this.version = version;
        try {
            state.put("stamp", String.valueOf(stamp));
            seed();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Each area seeds its own part of the document. */
    private void seed() throws Exception {
        areas = List.of(new PedalCorePaths(this), new PedalEditPaths(this), new PedalMaintenancePaths(this),
                new PedalBackupPaths(this), new PedalControlPaths(this), new PedalProcessor(this));
        view();
    }

    /** Back to the seed document; the stamp keeps moving. */
    void reset() throws Exception {
        for (String key : List.copyOf(state.keySet())) if (!key.equals("stamp")) state.remove(key);
        for (String key : List.copyOf(store.keySet())) store.remove(key);
        seed();
        changed();
    }

    /** Marks the document changed, so the app's editor_status poll reloads the state. */
    void changed() throws Exception {
        view();
        state.put("stamp", String.valueOf(++stamp));
    }

    int switchCount() { return model.equals("MIDIUM6") ? 6 : 4; }

    int comboCount() { return model.equals("MIDIUM6") ? 7 : 5; }

    JSONArray banks() { return store.optJSONArray("banks"); }

    JSONObject bank(int number) throws Exception {
        if (number < 1 || number > banks().length()) throw new Exception("Bank 不存在");
        return banks().getJSONObject(number - 1);
    }

    /**
     * One of the 16 bank slots. A slot past the banks in use starts as a new bank would and keeps
     * what is written to it (in the store's "spare" slots).
     */
    JSONObject slot(int number) throws Exception {
        if (number <= banks().length() || number > 16) return bank(number);
        if (!store.has("spare")) store.put("spare", new JSONObject());
        JSONObject spare = store.getJSONObject("spare");
        if (!spare.has(String.valueOf(number))) spare.put(String.valueOf(number), newBank(number));
        return spare.getJSONObject(String.valueOf(number));
    }

    /** The presets of one scope; main and combo and extension belong to a bank, external does not. */
    JSONArray presets(String scope, int bank, int page, int profile) throws Exception {
        switch (scope) {
            case "main": if (page < 1 || page > 2) throw new Exception("页面无效");
                return slot(bank).getJSONArray("pages").getJSONArray(page - 1);
            case "combo": return slot(bank).getJSONArray("combos");
            case "extension": if (profile < 0 || profile > 3) throw new Exception("扩展组无效");
                return slot(bank).getJSONArray("extensions").getJSONArray(profile);
            case "external": return store.getJSONArray("external");
            default: throw new Exception("范围无效");
        }
    }

    JSONObject preset(String scope, int bank, int page, int profile, int index) throws Exception {
        JSONArray presets = presets(scope, bank, page, profile);
        if (index < 0 || index >= presets.length()) throw new Exception("踩钉不存在");
        return presets.getJSONObject(index);
    }

    static JSONObject message(boolean enabled, String type, int channel, int number, int value) throws Exception {
        return new JSONObject().put("enabled", enabled).put("type", type).put("kindId", TYPES.indexOf(type))
                .put("channel", channel).put("number", number).put("value", value).put("cycleGroup", 0)
                .put("triggerColor", 0).put("triggerName", "").put("delayMs", 0);
    }

    /** A preset with every action holding nine disabled messages. */
    static JSONObject newPreset(String name, String color) throws Exception {
        JSONObject actions = new JSONObject();
        for (String action : ACTIONS) {
            JSONArray messages = new JSONArray();
            for (int slot = 0; slot < 9; slot++) messages.put(message(false, "CC", 1, 0, 0));
            actions.put(action, new JSONObject().put("cycleEnabled", false).put("messages", messages));
        }
        return new JSONObject().put("name", name).put("color", color).put("kind", "Utility").put("actions", actions);
    }

    /** A bank whose main presets each send a program change and a volume change on press. */
    JSONObject newBank(int number) throws Exception {
        String[] colors = {"#347dd1", "#d13434", "#34d17a", "#d1a634", "#9b34d1", "#34c3d1"};
        JSONArray pages = new JSONArray();
        for (int page = 1; page <= 2; page++) {
            JSONArray main = new JSONArray();
            for (int index = 0; index < switchCount(); index++) {
                JSONObject preset = newPreset("P" + page + (char) ('A' + index), colors[index]);
                preset.getJSONObject("actions").getJSONObject("press").getJSONArray("messages")
                        .put(0, message(true, "PC", 1, (page - 1) * switchCount() + index, 0)).put(1, message(true, "CC", 1, 7, 100));
                main.put(preset);
            }
            pages.put(main);
        }
        JSONArray combos = new JSONArray();
        for (int index = 0; index < comboCount(); index++) combos.put(newPreset("Combo " + (index + 1), "#347dd1"));
        JSONArray extensions = new JSONArray();
        for (int profile = 0; profile < 4; profile++) {
            JSONArray presets = new JSONArray();
            for (int index = 0; index < (profile < 2 ? 4 : 6); index++) presets.put(newPreset("G" + (profile + 1) + "-" + (index + 1), "#347dd1"));
            extensions.put(presets);
        }
        return new JSONObject().put("name", "Bank " + number).put("bpm", 120).put("pages", pages)
                .put("combos", combos).put("extensions", extensions);
    }

    /** What the tiles show of a preset. */
    static JSONObject summary(JSONObject preset) throws Exception {
        int count = 0;
        JSONObject actions = preset.getJSONObject("actions");
        for (String action : ACTIONS) {
            JSONObject item = actions.optJSONObject(action);
            if (item == null) continue;
            JSONArray messages = item.getJSONArray("messages");
            for (int slot = 0; slot < messages.length(); slot++) if (messages.getJSONObject(slot).optBoolean("enabled")) count++;
        }
        return new JSONObject().put("name", preset.get("name")).put("color", preset.get("color"))
                .put("kind", preset.optString("kind", "Utility")).put("enabledCount", count);
    }

    static JSONArray summaries(JSONArray presets) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < presets.length(); index++) result.put(summary(presets.getJSONObject(index)));
        return result;
    }

    /** Rebuilds the summary's view of the stored banks for the current bank and page. */
    private void view() throws Exception {
        JSONArray banks = banks();
        int bank = Math.max(1, Math.min(banks.length(), state.optInt("bank", 1)));
        JSONArray names = new JSONArray(), bpms = new JSONArray();
        for (int index = 0; index < banks.length(); index++) {
            names.put(banks.getJSONObject(index).getString("name"));
            bpms.put(banks.getJSONObject(index).getInt("bpm"));
        }
        state.put("bankCount", banks.length()).put("bank", bank).put("bankName", names.get(bank - 1))
                .put("bankNames", names).put("bankBpms", bpms)
                .put("presets", summaries(presets("main", bank, state.optInt("page", 1), 0)))
                .put("comboPresets", summaries(presets("combo", bank, 1, 0)))
                .put("externalPresets", summaries(presets("external", bank, 1, 0)));
    }

    static Answer ok(JSONObject body) { return new Answer(200, body); }

    static Answer ok() throws Exception { return ok(new JSONObject().put("ok", true)); }

    static Answer error(int status, String message) throws Exception {
        return new Answer(status, new JSONObject().put("error", message));
    }

    /** An error answer that cannot throw, for the transport. */
    static Answer refuse(int status, String message) {
        try {
            return error(status, message);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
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
            return refuse(400, String.valueOf(error.getMessage()));
        }
    }

    /** Answers one binary request (only /api/ota_binary sends them); the transport has checked its CRC. */
    public Answer binary(long offset, byte[] data) {
        try {
            return maintenance().binary(offset, data);
        } catch (Exception error) {
            return refuse(400, String.valueOf(error.getMessage()));
        }
    }

    private PedalMaintenancePaths maintenance() {
        for (Paths area : areas) if (area instanceof PedalMaintenancePaths) return (PedalMaintenancePaths) area;
        throw new IllegalStateException();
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
