// Stand-in for the pedal's control, MIDI and settings paths (a stand-in, not the device's
// firmware): expression, relays, waveforms, device and MIDI settings, routes, conversion rules,
// SysEx slots, wireless extension peers, external MIDI control and the custom background. Each
// write goes into the state document (or the lists kept here beside it), so a re-read shows it.
package cc.dalretra.midiumeditor.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

final class PedalControlPaths implements PedalState.Paths {
    /** Form keys that address or guard a write rather than being stored. */
    private static final Set<String> ENVELOPE = Set.of("_nativeOwner", "expectedStamp", "stamp", "index", "engine",
            "row", "peer", "op", "viewBank", "viewPage");
    private static final int WIDTH = 320, HEIGHT = 240;
    private final JSONArray peers = new JSONArray(), mappings = new JSONArray();
    private ByteArrayOutputStream upload;
    private long token, crc;
    /** The custom background as uploaded (RGB565, little-endian), or null for the default. */
    byte[] background;

    PedalControlPaths(PedalState pedal) {
        peers.put(new JSONObject(Map.of("slot", 0, "name", "EXT A", "paired", true, "connected", true, "profile", 0)))
                .put(new JSONObject(Map.of("slot", 1, "name", "EXT B", "paired", true, "connected", false, "profile", 1)));
        for (int row = 0; row < 8; row++) mappings.put(new JSONObject(Map.of("enabled", false, "cc", 64 + row, "value", 127,
                "bank", 1, "page", 1, "foot", row % (pedal.model.equals("MIDIUM6") ? 6 : 4), "action", 0)));
    }

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        JSONObject state = pedal.state;
        Map<String, String> form = request.form();
        boolean post = request.method().equals("POST");
        switch (request.path()) {
            case "/api/set_exp" -> {
                JSONObject exp = state.getJSONObject("exp");
                String point = form.get("calibrate");
                if (point == null) store(exp, form);
                else if (point.equals("heel") || point.equals("toe")) exp.put(point, exp.get("raw"));
                else return PedalState.error(400, "校准点无效");
            }
            case "/api/set_relay" -> {
                JSONObject relay = state.getJSONObject("relay"), item = item(relay.getJSONArray("items"), request.number("index"));
                store(item.put("interlock", relay.get("interlock")), form);
                relay.put("interlock", item.remove("interlock"));
            }
            case "/api/set_waveform" -> store(item(state.getJSONArray("waveforms"), request.number("engine")), form);
            case "/api/set_device_settings" -> {
                if (!form.containsKey("clearEspNow")) store(state.getJSONObject("deviceSettings"), form);
                else for (int index = 0; index < peers.length(); index++) peers.getJSONObject(index).put("paired", false).put("connected", false);
            }
            case "/api/set_midi_settings" -> store(state.getJSONObject("midiSettings"), form);
            case "/api/set_route" -> {
                JSONArray row = state.getJSONArray("routes").getJSONArray(request.number("source"));
                int target = request.number("target");
                if (target < 0 || target >= row.length()) return PedalState.error(400, "路由无效");
                row.put(target, flag(request.text("enabled")));
            }
            case "/api/set_converter" -> {
                JSONObject rule = item(state.getJSONArray("converters"), request.number("index"));
                if (request.text("op").equals("delete")) rule.put("configured", false).put("enabled", false).put("type", 0);
                else store(rule.put("configured", true), form);
            }
            case "/api/set_sysex" -> {
                JSONObject slot = item(state.getJSONArray("sysex"), request.number("index"));
                if (request.text("op").equals("delete")) slot.put("enabled", false).put("name", "").put("hex", "");
                else store(slot, form);
            }
            case "/api/extension_peers" -> {
                if (!post) return PedalState.ok(new JSONObject().put("items", new JSONArray(peers.toString())));
                JSONObject peer = null;
                for (int index = 0; index < peers.length(); index++) {
                    if (peers.getJSONObject(index).getInt("slot") == request.number("peer")) peer = peers.getJSONObject(index);
                }
                if (peer == null || !peer.getBoolean("connected")) return PedalState.error(409, "扩展踏板离线");
                store(peer, form);
            }
            case "/api/midi_remote" -> {
                if (!post) return PedalState.ok(new JSONObject().put("items", new JSONArray(mappings.toString())).put("stamp", state.get("stamp")));
                store(item(mappings, request.number("row")), form);
            }
            case "/api/background" -> {
                if (!post) return PedalState.ok(new JSONObject().put("width", WIDTH).put("height", HEIGHT).put("colorOrder", "le")
                        .put("custom", background != null));
                return background(pedal, request);
            }
            default -> {
                return null;
            }
        }
        pedal.changed();
        return PedalState.ok(new JSONObject().put("ok", true));
    }

    private PedalState.Answer background(PedalState pedal, PedalState.Request request) throws Exception {
        String op = request.text("op");
        if (op.equals("begin")) {
            if (request.number("width") != WIDTH || request.number("height") != HEIGHT) return PedalState.error(400, "图片尺寸不符");
            upload = new ByteArrayOutputStream();
            crc = Long.parseLong(request.text("crc"));
            return PedalState.ok(new JSONObject().put("token", ++token));
        }
        if (op.equals("reset")) background = null;
        else if (upload == null || Long.parseLong(request.text("token")) != token) return PedalState.error(409, "上传令牌无效");
        else if (op.equals("cancel")) upload = null;
        else if (op.equals("chunk")) {
            if (request.number("offset") != upload.size()) return PedalState.error(409, "上传位置不一致");
            String hex = request.text("hex");
            for (int index = 0; index + 1 < hex.length(); index += 2) upload.write(Integer.parseInt(hex.substring(index, index + 2), 16));
            return PedalState.ok(new JSONObject().put("received", upload.size()));
        } else if (op.equals("commit")) {
            byte[] image = upload.toByteArray();
            CRC32 check = new CRC32();
            check.update(image);
            upload = null;
            if (image.length != WIDTH * HEIGHT * 2 || check.getValue() != crc) return PedalState.error(400, "图片数据校验失败");
            background = image;
        } else return PedalState.error(400, "未知操作");
        pedal.changed();
        return PedalState.ok(new JSONObject().put("ok", true));
    }

    private static JSONObject item(JSONArray list, int index) throws Exception {
        if (index < 0 || index >= list.length()) throw new Exception("序号超出范围");
        return list.getJSONObject(index);
    }

    private static boolean flag(String text) {
        return text.equals("1") || text.equals("true");
    }

    /** Stores each form field, keeping the type the document already has for it. */
    private static void store(JSONObject target, Map<String, String> form) throws Exception {
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (ENVELOPE.contains(field.getKey())) continue;
            Object old = target.opt(field.getKey());
            String text = field.getValue();
            target.put(field.getKey(), old instanceof Boolean ? flag(text)
                    : !(old instanceof String) && text.matches("-?\\d{1,9}") ? Integer.parseInt(text) : text);
        }
    }
}
