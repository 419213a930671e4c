// Stand-in for the pedal's backup export meta (a stand-in, not the device's firmware): model,
// switch and combo counts, the compact export encoding and the SysEx library. Preset exports of
// each scope and preset_import are answered by PedalEditPaths, midi_remote by PedalControlPaths.
package cc.dalretra.midiumeditor.stubs;

import org.json.JSONObject;

final class PedalBackupPaths implements PedalState.Paths {
    PedalBackupPaths(PedalState pedal) {}

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        if (!request.is("GET", "/api/preset_export") || !request.text("scope").equals("meta")) return null;
        return PedalState.ok(new JSONObject().put("model", pedal.model).put("format", "MIDIUM_PRESET_BACKUP")
                .put("switchCount", pedal.switchCount()).put("comboCount", pedal.comboCount())
                .put("exportEncoding", "compact2").put("sysex", pedal.state.getJSONArray("sysex")));
    }
}
