// Stand-in for the pedal's editing paths (a stand-in, not the device's firmware): banks, preset
// details in the compact encoding, preset, action and message writes, preset packets uploaded in
// chunks, preset exports, the template library and expression targets. Every write lands in the
// PedalState document.
package cc.dalretra.midiumeditor.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

final class PedalEditPaths implements PedalState.Paths {
    private static final List<String> KINDS = Arrays.asList(null, "Drive", "Delay", "Reverb", "Mod", "Tap", "Relay", "Utility");
    /** The open preset upload: its token, target, announced size and crc, and the bytes so far. */
    private long token;
    private JSONObject target;
    private ByteArrayOutputStream upload;

    PedalEditPaths(PedalState pedal) throws Exception {
        pedal.store.put("templates", new JSONObject()
                .put("brands", new JSONArray().put(item(1, "Acme Audio")).put(item(2, "Nova FX")))
                .put("products", new JSONObject()
                        .put("1", new JSONArray().put(item(11, "Echo One")).put(item(12, "Verb Two")))
                        .put("2", new JSONArray().put(item(21, "Drive Box"))))
                .put("commands", new JSONObject()
                        .put("11", new JSONArray().put(template("Preset 1", "PC", 0, 0)).put(template("Preset 2", "PC", 0, 1))
                                .put(template("Bypass", "CC", 102, 127)).put(template("Tap", "CC_TOGGLE", 93, 127)))
                        .put("12", new JSONArray().put(template("Hall", "PC", 0, 0)).put(template("Mix", "CC", 7, 64)))
                        .put("21", new JSONArray().put(template("Boost", "CC", 80, 127)).put(template("Tuner", "SYSEX", 0, 0)))));
        pedal.store.put("expressionTargets", new JSONObject()
                .put("1", new JSONArray().put(item(4097, "Wah Pedal")).put(item(4354, "Volume")))
                .put("7", new JSONArray().put(item(1, "Gain")).put(item(2, "Level"))));
    }

    private static JSONObject item(int id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static JSONObject template(String name, String type, int number, int min) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("number", number).put("min", min).put("max", 127);
    }

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        JSONObject state = pedal.state;
        switch (request.method() + " " + request.path()) {
            case "POST /api/bank_add": {
                if (pedal.banks().length() >= 16) return PedalState.error(409, "最多 16 个 Bank");
                pedal.banks().put(pedal.newBank(pedal.banks().length() + 1));
                state.put("bank", pedal.banks().length()).put("page", 1);
                break;
            }
            case "POST /api/set_bank": {
                pedal.bank(request.number("bank"));
                if (request.number("page") < 1 || request.number("page") > 2) return PedalState.error(400, "页面无效");
                state.put("bank", request.number("bank")).put("page", request.number("page"));
                break;
            }
            case "POST /api/copy_bank": {
                JSONObject copy = new JSONObject(pedal.bank(request.number("from")).toString());
                pedal.bank(request.number("to"));
                pedal.banks().put(request.number("to") - 1, copy);
                break;
            }
            case "POST /api/bank_delete": {
                if (!request.text("confirm").equals("delete")) return PedalState.error(400, "请确认删除");
                if (pedal.banks().length() <= 1) return PedalState.error(409, "至少保留一个 Bank");
                pedal.bank(request.number("bank"));
                pedal.banks().remove(request.number("bank") - 1);
                state.put("bank", Math.min(state.getInt("bank"), pedal.banks().length()));
                break;
            }
            case "GET /api/aux_presets": {
                return PedalState.ok(place(request).put("presets", PedalState.summaries(presets(pedal, request))));
            }
            case "GET /api/preset_detail": {
                JSONObject preset = pedal.preset(request.text("scope"), request.number("bank"), request.number("page", 1),
                        request.number("profile", 0), request.number("index"));
                int global = global(pedal, request.text("scope"), request.number("index"));
                return PedalState.ok(place(request).put("index", request.number("index")).put("stamp", state.get("stamp"))
                        .put("encoding", request.text("encoding"))
                        .put("globalActionMask", global < 0 ? 0 : globals(pedal).getJSONObject(global).getInt("actionMask"))
                        .put("preset", encode(preset, request.text("encoding"))));
            }
            case "GET /api/preset_export": {
                String encoding = request.text("encoding");
                if (request.text("scope").equals("global")) {
                    JSONObject global = globals(pedal).getJSONObject(request.number("index"));
                    return PedalState.ok(new JSONObject().put("scope", "global").put("index", request.number("index"))
                            .put("encoding", encoding).put("actionMask", global.get("actionMask"))
                            .put("preset", encode(global.getJSONObject("preset"), encoding)));
                }
                if (request.text("scope").equals("meta")) return null;
                JSONArray presets = presets(pedal, request), encoded = new JSONArray();
                for (int index = 0; index < presets.length(); index++) {
                    JSONObject preset = presets.getJSONObject(index);
                    int global = global(pedal, request.text("scope"), index);
                    if (request.text("view").equals("effective") && global >= 0) preset = effective(pedal, preset, global);
                    encoded.put(encode(preset, encoding));
                }
                JSONObject answer = place(request).put("encoding", encoding).put("presets", encoded);
                if (request.has("bank")) answer.put("name", pedal.slot(request.number("bank")).get("name"))
                        .put("bpm", pedal.slot(request.number("bank")).get("bpm"));
                return PedalState.ok(answer);
            }
            case "POST /api/set_preset": {
                JSONObject preset = target(pedal, request);
                for (String key : new String[] {"name", "color", "kind"}) if (request.has(key)) preset.put(key, request.text(key));
                break;
            }
            case "POST /api/set_action": {
                JSONObject preset = target(pedal, request);
                JSONObject action = action(preset, request.text("actionName"));
                if (request.has("cycleEnabled")) action.put("cycleEnabled", request.flag("cycleEnabled"));
                if (request.has("globalEnabled")) {
                    int global = global(pedal, request.text("scope"), request.number("index"));
                    if (global < 0) return PedalState.error(400, "此范围不支持共用动作");
                    JSONObject shared = globals(pedal).getJSONObject(global);
                    int bit = 1 << Arrays.asList(PedalState.ACTIONS).indexOf(request.text("actionName"));
                    shared.put("actionMask", request.flag("globalEnabled") ? shared.getInt("actionMask") | bit : shared.getInt("actionMask") & ~bit);
                    if (request.flag("globalEnabled")) shared.getJSONObject("preset").getJSONObject("actions")
                            .put(request.text("actionName"), new JSONObject(action.toString()));
                }
                break;
            }
            case "POST /api/set_message": {
                JSONArray messages = action(target(pedal, request), request.text("actionName")).getJSONArray("messages");
                int slot = request.number("slot");
                if (slot < 0 || slot >= messages.length()) return PedalState.error(400, "消息位置无效");
                messages.put(slot, message(request, messages.getJSONObject(slot)));
                break;
            }
            case "POST /api/preset_import": {
                JSONObject answer = importStep(pedal, request);
                if (answer != null) return PedalState.ok(answer);
                break;
            }
            case "GET /api/templates": {
                JSONObject templates = pedal.store.getJSONObject("templates");
                String level = request.text("level");
                JSONArray items = level.equals("brands") ? templates.getJSONArray("brands")
                        : templates.getJSONObject(level).optJSONArray(request.text(level.equals("products") ? "brand" : "device"));
                return PedalState.ok(new JSONObject().put("items", items == null ? new JSONArray() : items));
            }
            case "GET /api/expression_targets": {
                JSONArray items = pedal.store.getJSONObject("expressionTargets").optJSONArray(request.text("type"));
                return PedalState.ok(new JSONObject().put("items", items == null ? new JSONArray() : items));
            }
            default:
                return null;
        }
        pedal.changed();
        return PedalState.ok(new JSONObject().put("ok", true).put("stamp", state.get("stamp")));
    }

    /** Where a request points: scope, bank, page and profile, echoed in the answer. */
    private static JSONObject place(PedalState.Request request) throws Exception {
        return new JSONObject().put("scope", request.text("scope")).put("bank", request.number("bank", 0))
                .put("page", request.number("page", 1)).put("profile", request.number("profile", 0));
    }

    private static JSONArray presets(PedalState pedal, PedalState.Request request) throws Exception {
        return pedal.presets(request.text("scope"), request.number("bank", 1), request.number("page", 1), request.number("profile", 0));
    }

    private static JSONObject target(PedalState pedal, PedalState.Request request) throws Exception {
        return pedal.preset(request.text("scope"), request.number("bank", 1), request.number("page", 1),
                request.number("profile", 0), request.number("index"));
    }

    private static JSONObject action(JSONObject preset, String name) throws Exception {
        JSONObject action = preset.getJSONObject("actions").optJSONObject(name);
        if (action == null) throw new Exception("动作无效");
        return action;
    }

    private static JSONArray globals(PedalState pedal) { return pedal.store.optJSONArray("globals"); }

    /** The shared-action index of a main or combo switch: combos follow the main switches; -1 elsewhere. */
    private static int global(PedalState pedal, String scope, int index) {
        return scope.equals("main") ? index : scope.equals("combo") ? pedal.switchCount() + index : -1;
    }

    /** The preset as it plays: actions shared across banks replace its own. */
    private static JSONObject effective(PedalState pedal, JSONObject preset, int global) throws Exception {
        JSONObject shared = globals(pedal).getJSONObject(global), result = new JSONObject(preset.toString());
        for (int bit = 0; bit < PedalState.ACTIONS.length; bit++) if ((shared.getInt("actionMask") & 1 << bit) != 0) {
            result.getJSONObject("actions").put(PedalState.ACTIONS[bit], shared.getJSONObject("preset").getJSONObject("actions").get(PedalState.ACTIONS[bit]));
        }
        return result;
    }

    /** compact1/compact2 write each message as an array, as NativePresetCodec.expand reads it. */
    static JSONObject encode(JSONObject preset, String encoding) throws Exception {
        JSONObject result = new JSONObject(preset.toString());
        if (!encoding.equals("compact1") && !encoding.equals("compact2")) return result;
        for (String name : PedalState.ACTIONS) {
            JSONObject action = result.getJSONObject("actions").optJSONObject(name);
            if (action == null) continue;
            JSONArray messages = action.getJSONArray("messages"), compact = new JSONArray();
            for (int slot = 0; slot < messages.length(); slot++) {
                JSONObject message = messages.getJSONObject(slot);
                JSONArray row = new JSONArray().put(message.getBoolean("enabled") ? 1 : 0).put(message.get("type"))
                        .put(message.get("kindId")).put(message.get("channel")).put(message.get("number")).put(message.get("value"))
                        .put(message.get("cycleGroup")).put(message.optInt("triggerColor")).put(message.optString("triggerName"))
                        .put(message.optString("title")).put(message.optString("heading"));
                if (encoding.equals("compact2")) row.put(message.optInt("delayMs"));
                compact.put(row);
            }
            action.put("messages", compact);
        }
        return result;
    }

    /** Builds a stored message from the editor's fields, packing them as the app unpacks them. */
    private static JSONObject message(PedalState.Request request, JSONObject old) throws Exception {
        String type = request.text("type");
        if (!PedalState.TYPES.contains(type)) throw new Exception("消息类型不支持");
        int channel = request.number("channel", 1), number = request.number("number", 0), value = request.number("value", 0);
        if (type.equals("CLOCK")) {
            int bpm = request.number("bpm", 120);
            channel = bpm / 128 + 1;
            value = bpm % 128;
            number = number & 3 | (request.flag("clockCycle") ? 0x40 : 0);
        } else if (type.equals("RELAY") && request.has("relayAction")) {
            int mode = request.number("relayAction");
            if (mode == 1) {
                int bpm = request.number("relayBpm", 120);
                channel = bpm / 128 + 1;
                value = bpm % 128;
            } else channel = 1;
            number = mode == 0 ? number & 1 : mode == 1 ? 0x40 | number & 1 : 0x80 | (mode - 2) << 1 | number & 1;
        } else if (type.equals("EXP")) {
            int target = request.number("expType", 0);
            if (target == 9) {
                int restore = request.number("rt"), function = request.number("rf", 0), detail = function;
                if (restore == 0) detail = (request.number("rch", 1) - 1) * 128 + request.number("rcc", 0);
                else if (restore == 1 && function != 0) detail = function >> 12 == 1
                        ? 1 + (function >> 8 & 15) * 256 + (function & 255) : 2049 + ((function >> 12) - 2) * 256 + (function & 255);
                int packed = 0x80 << 16 | restore << 19 | detail << 7 | request.number("rv", 127) & 127;
                channel = packed >> 16 & 255;
                number = packed >> 8 & 255;
                value = packed & 255;
            } else {
                channel = target;
                int function = request.number("expFunction", 0);
                number = target == 0 ? request.number("expCc", 11) : function & 255;
                value = target == 0 ? request.number("expChannel", 1) : function >> 8;
            }
        }
        JSONObject message = PedalState.message(request.flag("enabled"), type, channel, number, value)
                .put("cycleGroup", request.number("cycleGroup", 0)).put("delayMs", request.number("dm", request.number("delayMs", 0)))
                .put("triggerColor", old.optInt("triggerColor")).put("triggerName", old.optString("triggerName"));
        if (type.equals("TITLE")) message.put("title", request.text("title")).put("heading", request.text("heading"));
        return message;
    }

    /** preset_import: bank name and BPM, a SysEx slot, the import capabilities, and chunked preset packets. */
    private JSONObject importStep(PedalState pedal, PedalState.Request request) throws Exception {
        switch (request.text("op")) {
            case "bankmeta": {
                JSONObject bank = pedal.slot(request.number("bank"));
                if (request.has("name")) bank.put("name", request.text("name"));
                if (request.has("bpm")) bank.put("bpm", request.number("bpm"));
                return null;
            }
            case "sysex": {
                JSONArray slots = pedal.state.getJSONArray("sysex");
                if (request.number("index") < 0 || request.number("index") >= slots.length()) throw new Exception("SysEx 位置无效");
                slots.put(request.number("index"), new JSONObject().put("enabled", request.flag("enabled"))
                        .put("name", request.text("name")).put("hex", request.text("hex")));
                return null;
            }
            case "capabilities":
                return new JSONObject().put("model", pedal.model).put("presetImport", 1).put("messageDelay", 1)
                        .put("expRestore", 1).put("longRelease", true);
            case "begin": {
                if (!request.text("model").equals(pedal.model)) throw new Exception("型号不匹配");
                if (request.text("scope").equals("global")) globals(pedal).getJSONObject(request.number("index"));
                else target(pedal, request);
                target = new JSONObject().put("scope", request.text("scope")).put("bank", request.number("bank", 1))
                        .put("page", request.number("page", 1)).put("profile", request.number("profile", 0))
                        .put("index", request.number("index")).put("size", request.number("size")).put("crc", request.text("crc"))
                        .put("actionMask", request.number("actionMask", -1));
                upload = new ByteArrayOutputStream();
                token = token % 100000 + 1;
                return new JSONObject().put("token", token);
            }
            case "chunk": {
                open(request);
                if (request.number("offset") != upload.size()) throw new Exception("导入位置不一致");
                String hex = request.text("hex");
                for (int index = 0; index + 1 < hex.length(); index += 2) upload.write(Integer.parseInt(hex.substring(index, index + 2), 16));
                if (upload.size() > target.getInt("size")) throw new Exception("导入数据过多");
                return new JSONObject().put("received", upload.size());
            }
            case "commit": {
                open(request);
                byte[] packet = upload.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(packet);
                if (packet.length != target.getInt("size") || !String.format("%08x", crc.getValue()).equals(target.getString("crc"))) {
                    throw new Exception("导入数据校验失败");
                }
                JSONObject preset = decode(packet);
                if (target.getString("scope").equals("global")) {
                    JSONObject shared = globals(pedal).getJSONObject(target.getInt("index")).put("preset", preset);
                    if (target.getInt("actionMask") >= 0) shared.put("actionMask", target.getInt("actionMask"));
                } else pedal.presets(target.getString("scope"), target.getInt("bank"), target.getInt("page"), target.getInt("profile"))
                        .put(target.getInt("index"), preset);
                token = token % 100000 + 1;
                upload = null;
                return null;
            }
            case "cancel":
                if (request.number("token") == token) upload = null;
                return new JSONObject().put("ok", true);
            default:
                throw new Exception("未知导入操作");
        }
    }

    private void open(PedalState.Request request) throws Exception {
        if (upload == null || Long.parseLong(request.text("token")) != token) throw new Exception("导入会话无效");
    }

    /** Reads a preset packet as NativePresetCodec.packet writes it (MP0 version 1, 2 or 3). */
    static JSONObject decode(byte[] packet) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(packet);
        byte[] head = in.readNBytes(4);
        if (head.length < 4 || head[0] != 'M' || head[1] != 'P' || head[2] != '0' || head[3] < '1' || head[3] > '3') {
            throw new Exception("预设数据格式无效");
        }
        int kind = in.read();
        int color = in.read() << 16 | in.read() << 8 | in.read();
        JSONObject preset = PedalState.newPreset(text(in), String.format("#%06x", color))
                .put("kind", kind > 0 && kind < KINDS.size() ? KINDS.get(kind) : "Utility");
        for (int action = 0; action < (head[3] == '3' ? 6 : 5); action++) {
            JSONObject item = preset.getJSONObject("actions").getJSONObject(PedalState.ACTIONS[action]).put("cycleEnabled", in.read() == 1);
            JSONArray messages = item.getJSONArray("messages");
            for (int slot = 0; slot < 9; slot++) {
                boolean enabled = in.read() == 1;
                int type = in.read(), channel = in.read(), number = in.read(), value = in.read();
                if (type < 0 || type >= PedalState.TYPES.size()) throw new Exception("预设数据格式无效");
                JSONObject message = PedalState.message(enabled, PedalState.TYPES.get(type), channel, number, value)
                        .put("cycleGroup", in.read()).put("triggerColor", in.read());
                if (head[3] != '1') message.put("delayMs", in.read() | in.read() << 8);
                message.put("triggerName", text(in));
                String title = text(in), heading = text(in);
                if (type == 20) message.put("title", title).put("heading", heading);
                messages.put(slot, message);
            }
        }
        if (in.available() != 0) throw new Exception("预设数据格式无效");
        return preset;
    }

    private static String text(ByteArrayInputStream in) throws Exception {
        int length = in.read();
        byte[] bytes = in.readNBytes(Math.max(0, length));
        if (length < 0 || bytes.length != length) throw new Exception("预设数据不完整");
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
