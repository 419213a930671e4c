// Stand-in for the amp/effect processor behind the pedal in its dedicated (专用) mode, as the
// pedal reports it; a stand-in, not a real processor. Its state is store.processor of the pedal's
// document: presets, slots with power and model, each slot's parameters, a tap tempo and a tuner
// that reads a played frequency ("hz") against the reference pitch. Each processor_set op changes
// what the next processor_state returns; the mode is the document's deviceSettings.specialMode.
package cc.dalretra.midiumeditor.stubs;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PedalProcessor implements PedalState.Paths {
    /** Per slot: label, icon, models, parameters ("Name:min:max:step:unit" or "Name=LABEL|LABEL"). */
    private static final String[][] SLOTS = {
        {"GATE", "kpp_gate", "Noise Gate|Expander", "Threshold:-90:0:1:dB,Release:0:10:0.1:"},
        {"COMP", "kpp_compressor", "Studio Comp|Opto Comp|Limiter", "Threshold:-40:0:1:dB,Attack:0:10:0.1:,Makeup:0:12:0.5:dB"},
        {"DRIVE", "kpp_distortion", "Green Drive|Fuzz|Treble Booster|Metal", "Drive:0:10:0.1:,Tone:0:10:0.1:,Level:-12:12:0.5:dB"},
        {"AMP", "kpp_amp", "", "Gain:0:10:0.1:,Bass:0:10:0.1:,Mid:0:10:0.1:,Treble:0:10:0.1:,Volume:-20:6:0.5:dB"},
        {"CAB", "kpp_cab", "1x12 Open|2x12 Closed|4x12 Vintage|4x12 Modern", "Mic=Dynamic|Condenser|Ribbon,Position:0:10:0.1:"},
        {"MOD", "kpp_chorus", "Chorus|Flanger|Phaser|Tremolo", "Rate:0.1:10:0.1:Hz,Depth:0:10:0.1:,Mix:0:100:1:%"},
        {"DELAY", "kpp_delay", "Digital Delay|Tape Echo|Analog Delay", "Time:20:2000:1:ms,Feedback:0:100:1:%,TempoSync=OFF|ON,SyncSelect1=1/4|1/8|1/8.|1/16"},
        {"REVERB", "kpp_reverb", "Room|Hall|Plate|Spring", "Decay:0.1:10:0.1:s,Mix:0:100:1:%,Trails=OFF|ON"},
    };
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    PedalProcessor(PedalState pedal) throws Exception {
        JSONArray presets = new JSONArray(), slots = new JSONArray();
        String[] styles = {"Clean", "Crunch", "Lead", "Rhythm", "Solo", "Ambient", "Blues", "Funk", "Metal", "Jazz"};
        for (int index = 0; index < 100; index++) presets.put(styles[index % 10] + " " + (index / 10 + 1));
        JSONObject parameters = new JSONObject();
        for (int id = 0; id < SLOTS.length; id++) {
            slots.put(new JSONObject().put("id", id).put("label", SLOTS[id][0]).put("icon", SLOTS[id][1])
                .put("on", id != 1 && id != 5).put("toggle", id != 3).put("models", true)
                .put("modelId", "0").put("modelName", models(id).get(0)));
            JSONArray list = new JSONArray();
            for (String spec : SLOTS[id][3].split(",")) {
                JSONObject parameter = new JSONObject().put("id", list.length());
                if (spec.contains("=")) {
                    String[] labels = spec.substring(spec.indexOf('=') + 1).split("\\|");
                    JSONArray options = new JSONArray();
                    for (int option = 0; option < labels.length; option++) options.put(new JSONObject().put("label", labels[option]).put("value", option));
                    parameter.put("name", spec.substring(0, spec.indexOf('='))).put("options", options).put("value", 0);
                } else {
                    String[] part = spec.split(":", -1);
                    double min = Double.parseDouble(part[1]), max = Double.parseDouble(part[2]), step = Double.parseDouble(part[3]);
                    parameter.put("name", part[0]).put("min", min).put("max", max).put("step", step).put("unit", part[4])
                        .put("value", min + Math.round((max - min) / 2 / step) * step);
                }
                list.put(parameter);
            }
            parameters.put(String.valueOf(id), list);
        }
        // The tuner's played frequency is seeded at a fixed 111.0 Hz and no op changes it. Against
        // the 440 reference, processor_state reports it as A2 about 16 cents sharp, and only the
        // tunerSettings reference moves that reading. A real tuner reads the pitch of the
        // instrument being played.
        pedal.store.put("processor", new JSONObject().put("preset", 0).put("presets", presets).put("slot", 0).put("slots", slots)
            .put("parameters", parameters).put("saveStatus", 0).put("tempo", 120).put("taps", 0)
            .put("tuner", new JSONObject().put("active", false).put("hz", 111.0).put("reference", 440).put("muted", false)));
    }

    /** A slot's model names: the amp has ten families of nine, the others their own list. */
    private static List<String> models(int slot) {
        if (!SLOTS[slot][2].isEmpty()) return Arrays.asList(SLOTS[slot][2].split("\\|"));
        String[] families = {"Glass", "Warm", "Bright", "Dark", "Vintage", "Modern", "British", "American", "Boutique", "High Gain"};
        String[] names = new String[90];
        for (int index = 0; index < names.length; index++) names[index] = families[index / 9] + " " + (index % 9 + 1);
        return Arrays.asList(names);
    }

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        if (!request.path().startsWith("/api/processor_")) return null;
        JSONObject doc = pedal.store.getJSONObject("processor");
        String mode = pedal.state.getJSONObject("deviceSettings").optString("specialMode", "OFF");
        if (mode.equals("OFF")) return PedalState.error(409, "专用模式未开启");
        switch (request.path()) {
            case "/api/processor_state":
                return PedalState.ok(state(doc, mode, request.number("slot", doc.getInt("slot"))));
            case "/api/processor_presets":
            case "/api/processor_models": {
                JSONArray all = doc.getJSONArray("presets"), items = new JSONArray();
                List<String> names = request.path().endsWith("models") ? models(slot(doc, request.number("slot")).getInt("id")) : null;
                int total = names != null ? names.size() : all.length(), offset = request.number("offset");
                for (int index = offset; index < Math.min(total, offset + request.number("limit")); index++)
                    items.put(new JSONObject().put("value", names != null ? String.valueOf(index) : index).put("label", names != null ? names.get(index) : all.getString(index)));
                return PedalState.ok(new JSONObject().put("total", total).put("items", items));
            }
            case "/api/processor_set":
                set(doc, request);
                return PedalState.ok();
            default:
                return null;
        }
    }

    private static JSONObject slot(JSONObject doc, int id) throws Exception {
        JSONArray slots = doc.getJSONArray("slots");
        if (id < 0 || id >= slots.length()) throw new Exception("模块编号无效");
        return slots.getJSONObject(id);
    }

    private static JSONObject state(JSONObject doc, String mode, int slot) throws Exception {
        JSONObject tuner = doc.getJSONObject("tuner"), reply = new JSONObject();
        int preset = doc.getInt("preset");
        // The played pitch against the reference: semitones from A4, the nearest note and its cents.
        double semitones = 12 * Math.log(tuner.getDouble("hz") / tuner.getDouble("reference")) / Math.log(2);
        long nearest = Math.round(semitones);
        double cents = (semitones - nearest) * 100;
        boolean signal = tuner.getBoolean("active") && tuner.getDouble("hz") > 0;
        reply.put("mode", mode).put("identity", mode + ":" + preset).put("connected", true).put("busy", false)
            .put("capabilities", new JSONObject().put("tuner", true).put("tunerDisplay", true).put("tap", true).put("rename", true).put("save", true))
            .put("preset", new JSONObject().put("index", preset).put("count", doc.getJSONArray("presets").length()).put("name", doc.getJSONArray("presets").getString(preset)))
            .put("slots", doc.getJSONArray("slots")).put("slot", slot).put("saveStatus", doc.getInt("saveStatus")).put("tempo", doc.getInt("tempo")).put("taps", doc.getInt("taps"))
            .put("parameters", doc.getJSONObject("parameters").optJSONArray(String.valueOf(slot)))
            .put("tuner", new JSONObject().put("active", tuner.getBoolean("active")).put("signal", signal)
                .put("note", NOTES[Math.floorMod(nearest + 9, 12)] + (4 + Math.floorDiv(nearest + 9, 12)))
                .put("cents", cents).put("offset", cents / 50).put("reference", tuner.getDouble("reference")).put("muted", tuner.getBoolean("muted")));
        return reply;
    }

    private static void set(JSONObject doc, PedalState.Request request) throws Exception {
        String op = request.text("op");
        if (!op.equals("save")) doc.put("saveStatus", 0);
        switch (op) {
            case "select":
                doc.put("slot", slot(doc, request.number("slot")).getInt("id"));
                break;
            case "scene":
                doc.put("slot", slot(doc, request.number("value")).getInt("id"));
                break;
            case "switch":
                slot(doc, request.number("slot")).put("on", request.number("value") == 1);
                break;
            case "model": {
                JSONObject slot = slot(doc, request.number("slot"));
                List<String> names = models(slot.getInt("id"));
                int model = Integer.parseInt(request.text("modelId"));
                if (model < 0 || model >= names.size()) throw new Exception("未知模型");
                slot.put("modelId", String.valueOf(model)).put("modelName", names.get(model));
                break;
            }
            case "preset":
                if (request.number("value") < 0 || request.number("value") >= doc.getJSONArray("presets").length()) throw new Exception("预设编号无效");
                doc.put("preset", request.number("value"));
                break;
            case "save":
                if (request.has("name")) doc.getJSONArray("presets").put(doc.getInt("preset"), request.text("name"));
                doc.put("saveStatus", 2);
                break;
            case "parameter": {
                JSONArray parameters = doc.getJSONObject("parameters").getJSONArray(String.valueOf(slot(doc, request.number("slot")).getInt("id")));
                int id = request.number("parameter");
                if (id < 0 || id >= parameters.length()) throw new Exception("参数编号无效");
                JSONObject parameter = parameters.getJSONObject(id);
                double value = Double.parseDouble(request.text("value"));
                JSONArray options = parameter.optJSONArray("options");
                if (options != null ? value != Math.rint(value) || value < 0 || value >= options.length()
                        : value < parameter.getDouble("min") || value > parameter.getDouble("max")) throw new Exception("参数超出范围");
                parameter.put("value", value);
                break;
            }
            case "tap":
                if (request.has("value")) doc.put("tempo", request.number("value"));
                doc.put("taps", doc.getInt("taps") + 1);
                break;
            case "tuner":
                doc.getJSONObject("tuner").put("active", request.number("value") == 1);
                break;
            case "tunerSettings": {
                double reference = Double.parseDouble(request.text("value"));
                if (reference < 425 || reference > 455) throw new Exception("参考音高超出范围");
                doc.getJSONObject("tuner").put("reference", reference).put("muted", request.number("muted") == 1);
                break;
            }
            default:
                throw new Exception("未知操作 " + op);
        }
    }
}
