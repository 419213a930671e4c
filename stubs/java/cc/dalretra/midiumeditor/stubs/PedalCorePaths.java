// Stand-in for the pedal's handshake and state reads (a stand-in, not the device's firmware):
// GET /hello, /api/state and /api/editor_status, and the seed of the whole state document.
package cc.dalretra.midiumeditor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class PedalCorePaths implements PedalState.Paths {
    PedalCorePaths(PedalState pedal) throws Exception {
        boolean six = pedal.model.equals("MIDIUM6");
        JSONArray banks = new JSONArray();
        for (int bank = 1; bank <= 2; bank++) banks.put(pedal.newBank(bank));
        JSONArray globals = new JSONArray();
        for (int index = 0; index < pedal.switchCount() + pedal.comboCount(); index++) {
            globals.put(new JSONObject().put("actionMask", 0).put("preset", PedalState.newPreset("Global", "#347dd1")));
        }
        pedal.store.put("banks", banks).put("globals", globals).put("external", new JSONArray()
                .put(PedalState.newPreset("Wired 1", "#347dd1")).put(PedalState.newPreset("Wired 2", "#347dd1")));
        JSONObject settings = new JSONObject().put("specialMode", "OFF").put("podSupport", true)
                .put("processorEditorSupport", six).put("kppLevel", 3).put("zoomPresetCount", 50)
                .put("tonexPresetCount", 20).put("language", "ZH").put("displayMode", "SPECIAL")
                .put("footswitchFeedbackEnabled", true).put("tapTileFlashEnabled", true).put("espNowEnabled", true)
                .put("espNowChannel", 1).put("dynamicColorEnabled", true).put("resetOtherFootswitchCycles", false)
                .put("doubleTapIntervalMs", 300);
        if (six) settings.put("loopView", true).put("loop1Name", "Loop 1").put("loop2Name", "Loop 2")
                .put("loop1Mode", 0).put("loop2Mode", 0);
        JSONArray routes = new JSONArray();
        for (int source = 0; source < 4; source++) routes.put(new JSONArray().put(true).put(source != 1).put(false));
        JSONArray converters = new JSONArray();
        for (int index = 0; index < 8; index++) converters.put(new JSONObject().put("configured", false)
                .put("enabled", false).put("type", 0).put("inputChannel", 1).put("inputNumber", 0).put("inputSysEx", "")
                .put("outputChannel", 1).put("outputNumber", 0).put("outputValue", 0).put("passOriginal", true));
        JSONArray sysex = new JSONArray().put(new JSONObject().put("enabled", true).put("name", "SysEx 1").put("hex", "F0 7D 01 F7"));
        for (int index = 1; index < 50; index++) sysex.put(new JSONObject().put("enabled", false).put("name", "").put("hex", ""));
        JSONArray relays = new JSONArray();
        for (int index = 0; index < 2; index++) relays.put(new JSONObject().put("normallyClosed", false).put("defaultClosed", false));
        JSONArray waveforms = new JSONArray();
        for (int index = 0; index < 4; index++) waveforms.put(new JSONObject().put("shape", 0).put("channel", 1)
                .put("cc", 1 + index).put("minimum", 0).put("maximum", 127).put("periodMs", 1000).put("sync", 0).put("division", 2));
        pedal.state.put("bank", 1).put("page", 1).put("nativeEditorApi", 1).put("directEdit", true)
                .put("bankDeleteSupport", true).put("messageDelaySupport", true).put("expRestoreSupport", true)
                .put("expStatusSupport", true).put("midiRemoteSupport", true).put("channelForwarding", true)
                .put("channelFilter", true).put("converterCount", converters.length()).put("deviceSettings", settings)
                .put("midiSettings", new JSONObject().put("deviceChannel", 1).put("usbMode", "DEVICE")
                        .put("clockSendEnabled", false).put("tapFlashEnabled", true))
                .put("routes", routes).put("converters", converters).put("sysex", sysex)
                .put("exp", new JSONObject().put("enabled", true).put("targetType", 0).put("targetFunction", 0)
                        .put("channel", 1).put("cc", 11).put("minValue", 0).put("maxValue", 127).put("invert", false)
                        .put("connected", true).put("value", 64).put("raw", 2048))
                .put("relay", new JSONObject().put("interlock", false).put("items", relays))
                .put("waveforms", waveforms);
    }

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        if (request.is("GET", "/hello")) {
            return PedalState.ok(new JSONObject().put("protocol", 1).put("model", pedal.model).put("version", pedal.version)
                    .put("blePayload", 180).put("rxWindow", 8192).put("bleFastWrite", true).put("otaBinary", 1)
                    .put("presetImport", 1).put("longRelease", true).put("messageDelay", 1).put("expRestore", 1));
        }
        if (request.is("GET", "/api/state")) return PedalState.ok(new JSONObject(pedal.state.toString()));
        if (request.is("GET", "/api/editor_status")) {
            JSONObject exp = pedal.state.getJSONObject("exp");
            return PedalState.ok(new JSONObject().put("bank", pedal.state.get("bank")).put("page", pedal.state.get("page"))
                    .put("stamp", pedal.state.get("stamp")).put("exp", new JSONObject().put("connected", exp.get("connected"))
                            .put("value", exp.get("value")).put("raw", exp.get("raw"))));
        }
        return null;
    }
}
