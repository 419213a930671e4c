// Stand-in for the pedal's backup and AI reads (a stand-in, not the device's firmware): the export
// meta (model, counts, encoding, SysEx library) and the external MIDI control mappings. Preset
// exports of each scope and preset_import are answered by PedalEditPaths.
package cc.dalretra.midiumeditor.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class PedalBackupPaths implements PedalState.Paths {
    PedalBackupPaths(PedalState pedal) throws Exception {
        JSONArray mappings = new JSONArray();
        for (int row = 0; row < 8; row++) mappings.put(new JSONObject().put("enabled", false).put("cc", 0).put("value", 127)
                .put("bank", 1).put("page", 1).put("foot", 0).put("action", 0));
        pedal.store.put("midiRemote", mappings);
    }

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        if (request.is("GET", "/api/preset_export") && request.text("scope").equals("meta")) {
            return PedalState.ok(new JSONObject().put("model", pedal.model).put("format", "MIDIUM_PRESET_BACKUP")
                    .put("switchCount", pedal.switchCount()).put("comboCount", pedal.comboCount())
                    .put("exportEncoding", "compact2").put("sysex", pedal.state.getJSONArray("sysex")));
        }
        if (request.is("GET", "/api/midi_remote")) {
            return PedalState.ok(new JSONObject().put("items", pedal.store.getJSONArray("midiRemote")).put("stamp", pedal.state.get("stamp")));
        }
        return null;
    }
}
