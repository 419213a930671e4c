package cc.dalretra.midiumeditor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private JSONArray commandCatalog;
    private JSONObject processor = new JSONObject();
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private void configureFormControls(String path, JSONObject seed, JSONObject data, Map<String, View> controls,
                                       LinearLayout form) {
        if (path.equals("/api/set_message") && seed.optString("type").equals("NANO")) nanoFormChoices(seed, data, controls, form);
        if (path.equals("/api/set_message") && seed.optString("type").equals("RELAY")) {
            Spinner action = (Spinner) controls.get("relayAction"); View number = controls.get("number");
            View numberLabel = form.getChildAt(form.indexOfChild(number) - 1);
            action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The first callback restores the saved value; later action changes reset to
                // defaults.
                boolean first = true;
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int value = Integer.parseInt(((List<?>) action.getTag()).get(position).toString()); View value0 = controls.get("value");
                    // The value control is looked up again each time because the branches below
                    // replace it. Its label is always the view directly before it.
                    int index = form.indexOfChild(value0); TextView title = (TextView) form.getChildAt(index - 1);
                    number.setVisibility(value == 6 ? View.GONE : View.VISIBLE); numberLabel.setVisibility(value == 6 ? View.GONE : View.VISIBLE);
                    if (value == 6) {
                        Spinner combo = new NativeSpinner(activity);
                        combo.setBackgroundResource(0);
                        combo.setAdapter(new NativeSelectAdapter(activity, new String[]{"1 关 · 2 关", "1 开 · 2 关", "1 开 · 2 开", "1 关 · 2 开"}));
                        // The 0–3 clamp matches the state check in submitForm.
                        combo.setTag(Arrays.asList("0", "1", "2", "3")); combo.setSelection(first ? Math.max(0, Math.min(3, data.optInt("value"))) : 0);
                        // The new view goes in at the same index so its label stays above it, and
                        // the map entry is replaced so submitForm reads the new control.
                        form.removeView(value0); form.addView(combo, index, new LinearLayout.LayoutParams(-1, dp(46))); controls.put("value", combo);
                        title.setText(NativeLanguage.text("组合状态")); title.setVisibility(View.VISIBLE);
                    } else if (value == 1) {
                        EditText editor = new EditText(activity); editor.setSingleLine(); editor.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // A stored tempo is clamped to 30–220, and 120 is used when none is
                        // stored.
                        editor.setText(String.valueOf(first ? Math.max(30, Math.min(220, data.optInt("value", 120))) : 120));
                        form.removeView(value0); form.addView(editor, index, new LinearLayout.LayoutParams(-1, dp(46))); controls.put("value", editor);
                        title.setText(NativeLanguage.text("BPM")); title.setVisibility(View.VISIBLE);
                    } else {
                        value0.setVisibility(View.GONE); title.setVisibility(View.GONE);
                    }
                    first = false;
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        if (path.equals("/api/set_message") && seed.optString("type").equals("BANK")) {
            Spinner type = (Spinner) controls.get("number"); View value = controls.get("value");
            View title = form.getChildAt(form.indexOfChild(value) - 1);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Only position 2 shows a value; submitForm forces value 1 for every other number.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { value.setVisibility(position == 2 ? View.VISIBLE : View.GONE); title.setVisibility(position == 2 ? View.VISIBLE : View.GONE); }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        if (path.equals("/api/set_message") && seed.optString("type").equals("HID")) {
            Spinner type = (Spinner) controls.get("channel"); Spinner key = (Spinner) controls.get("number"); View modifier = controls.get("value"); View modifierLabel = form.getChildAt(form.indexOfChild(modifier) - 1);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean first = true;
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    JSONArray choices = standardChoices(position == 1 ? "media" : "keys"); List<String> labels = new ArrayList<>(); List<String> values = new ArrayList<>();
                    for (int i = 0; i < choices.length(); i++) { labels.add(choices.optJSONObject(i).optString("label")); values.add(choices.optJSONObject(i).optString("value")); }
                    // indexOf gives -1 for an unknown key, so Math.max falls back to the first
                    // entry.
                    key.setAdapter(new NativeSelectAdapter(activity, labels)); key.setTag(values); key.setSelection(first ? Math.max(0, values.indexOf(data.optString("number"))) : 0); first = false;
                    modifier.setVisibility(position == 1 ? View.GONE : View.VISIBLE); modifierLabel.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }
    private void submitForm(String path, JSONObject fields, Map<String, View> controls, Runnable done) {
        // Nano parameter 10 needs the id list loaded and the selected id in its allowed set. The
        // position is range-checked before get().
        if (path.equals("/api/set_message") && fields.optString("type").equals("NANO") && fields.optInt("number") == 10) {
            View value = controls.get("channel");
            if (!(value instanceof Spinner) || !(value.getTag() instanceof NanoParameterIds)
                    || !((NanoParameterIds) value.getTag()).ready
                    || ((Spinner) value).getSelectedItemPosition() < 0
                    || ((Spinner) value).getSelectedItemPosition() >= ((List<?>) value.getTag()).size()
                    || !((NanoParameterIds) value.getTag()).allowed.contains(((List<?>) value.getTag()).get(((Spinner) value).getSelectedItemPosition()))) {
                error("请先读取并选择 Nano 参数"); return;
            }
        }
        // This starts from a copy of the fields, so keys with no control are still sent, and
        // control values overwrite them.
        JSONObject values = copy(fields); for (Map.Entry<String, View> entry : controls.entrySet()) {
            View view = entry.getValue(); Object value;
            // Channel targets send their bit mask as an int and checkboxes send 1 or 0. All other
            // values are sent as strings.
            if (view instanceof ChannelTargets) value = ((ChannelTargets) view).mask;
            else if (view instanceof CompoundButton) value = ((CompoundButton) view).isChecked() ? 1 : 0;
            else value = (view instanceof Spinner ? (view.getTag() instanceof List ? ((List<?>) view.getTag()).get(((Spinner) view).getSelectedItemPosition()) : ((Spinner) view).getSelectedItem()) :
                    view instanceof Button && view.getTag() instanceof String ? view.getTag() : ((EditText) view).getText()).toString();
            put(values, entry.getKey(), value);
        }
        // The limit counts UTF-8 bytes: 9 ASCII letters, or 3 CJK characters at 3 bytes each.
        if (path.equals("/api/set_preset") && values.optString("name").getBytes(StandardCharsets.UTF_8).length > 9) { error("名称最多 9 个英文字符或 3 个汉字"); return; }
        if (path.equals("/api/set_message")) {
            String type = values.optString("type");
            if (type.equals("SYSEX")) {
                JSONArray slots = session.state.optJSONArray("sysex"); int slot = values.optInt("number", -1);
                // The slot number must index an occupied entry of the device's sysex list.
                if (slots == null || slot < 0 || slot >= slots.length() || !sysexOccupied(slots.optJSONObject(slot))) { error("请先添加并选择 SysEx"); return; }
            }
            if (type.equals("PC")) put(values, "value", 0);
            if (type.equals("PAGE")) { put(values, "channel", 1); put(values, "value", 0); }
            if (type.equals("BANK")) { put(values, "channel", 1); if (values.optInt("number") != 2) put(values, "value", 1); }
            if (type.equals("HID") && values.optInt("channel") == 2) put(values, "value", 0);
            if (values.has("_nativeSpecial")) {
                // A missing value defaults to Integer.MIN_VALUE, so it always fails the range
                // check below.
                int index = values.optInt("number"), shown = values.optInt("value", Integer.MIN_VALUE);
                if (shown < values.optInt("_min") || shown > values.optInt("_max")) { error("参数超出范围"); return; }
                // The shown number is 1-based; KPP splits it into a bank (channel) and a slot of five (value).
                if (index == 0 && !type.equals("QC_MINI")) {
                    // Example: a shown value of 12 gives KPP channel 2 and value 1 (11 / 5 and 11
                    // % 5); any other type gets value 11.
                    put(values, "value", type.equals("KPP") ? (shown - 1) % 5 : shown - 1);
                    if (type.equals("KPP")) put(values, "channel", (shown - 1) / 5);
                }
                else if (type.equals("KPP") && (index == 23 || index == 24)) put(values, "value", shown - 1);
                // Helper keys are removed so they are not posted.
                values.remove("_nativeSpecial"); values.remove("_min"); values.remove("_max");
            }
            if (type.equals("CLOCK")) put(values, "bpm", values.optString("value"));
            if (type.equals("RELAY")) {
                if (values.optInt("relayAction") == 1) put(values, "relayBpm", values.optString("value"));
                // Dual-relay states must be 0–3, and number is forced to 0.
                if (values.optInt("relayAction") == 6) { int state = values.optInt("value", -1); if (state < 0 || state > 3) { error("双继电器状态必须为 0–3"); return; } put(values, "number", 0); }
            }
        }
        // Type 8 drops the single-mapping fields, never passes the original through, and needs at
        // least one output channel bit set.
        if (path.equals("/api/set_converter") && values.optInt("type") == 8) {
            values.remove("inputNumber"); values.remove("inputSysEx"); values.remove("outputChannel"); values.remove("outputNumber"); values.remove("outputValue");
            put(values, "passOriginal", 0); if (values.optInt("outputChannels") == 0) { error("至少选择一个输出通道"); return; }
        }
        // Only type 8 keeps blockedTypes.
        if (path.equals("/api/set_converter") && values.optInt("type") != 8) values.remove("blockedTypes");
        post(path, values, done);
    }
    private JSONArray nativeCatalog() {
        // A failed load returns an empty array without caching it, so the next call tries the
        // asset again.
        JSONArray cached = this.commandCatalog; if (cached != null) return cached;
        try (InputStream in = activity.getAssets().open("native/commands.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
            // Bytes are gathered first and decoded as UTF-8 once, so multi-byte characters split
            // across reads stay whole.
            while (true) { int read = in.read(buffer); if (read == -1) return this.commandCatalog = new JSONArray(out.toString("UTF-8")); out.write(buffer, 0, read); }
        } catch (Exception e) { return new JSONArray(); }
    }
    private JSONArray commandChoices(String type) {
        JSONArray catalog = nativeCatalog();
        for (int group = 0; group < catalog.length(); group++) {
            JSONArray commands = catalog.optJSONObject(group).optJSONArray("commands");
            // A group matches when its first command has the requested type.
            if (commands != null && commands.length() != 0 && commands.optJSONObject(0).optString("type").equals(type)) {
                JSONObject settings = session.state.optJSONObject("deviceSettings");
                // Other types get the cached array itself, so callers must not modify it.
                if (!type.equals("KPP") && !type.equals("ZOOM") && !type.equals("TONEX")) return commands;
                boolean level3 = settings != null && (settings.optBoolean("kppLevel3") || settings.optInt("kppLevel") == 3);
                boolean extended = false;
                // If the version cannot be compared, extended stays false.
                try { extended = AppUpdates.compare(session.version, "3.1.3") >= 0 && level3; } catch (Exception ignored) {}
                JSONArray result = new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    // Each command is copied so that the max overrides never change the cached
                    // catalog.
                    JSONObject command = copy(commands.optJSONObject(i)); int id = command.optInt("id");
                    if (type.equals("KPP")) {
                        // && binds tighter than ||, so ids 7–10 need level 3 and ids 27–33 need
                        // level 3 plus version 3.1.3 or later.
                        if (id >= 7 && id <= 10 && !level3 || id >= 27 && id <= 33 && !extended) continue;
                        if (!level3 && id == 0) put(command, "max", 50);
                        if (!level3 && id == 23) put(command, "max", 10);
                    }
                    if ((type.equals("ZOOM") || type.equals("TONEX")) && id == 0 && settings != null) {
                        String countKey = type.equals("ZOOM") ? "zoomPresetCount" : "tonexPresetCount";
                        // The device's preset count only applies when it is positive, and it is
                        // capped at 128 for ZOOM and 150 for TONEX.
                        if (settings.optInt(countKey) > 0) put(command, "max", Math.min(type.equals("ZOOM") ? 128 : 150, settings.optInt(countKey)));
                    }
                    result.put(command);
                }
                return result;
            }
        }
        return new JSONArray();
    }
    private int moduleColor(JSONObject module) {
        String mode = processor.optString("mode"); int id = module.optInt("id");
        if (mode.equals("POD_BLACK") && id == 7 && Arrays.asList("516", "574", "474").contains(module.optString("modelId"))) return -3046571;
        JSONArray catalog = nativeCatalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry.optString("mode").equals(mode)) {
                JSONArray colors = entry.optJSONArray("colors");
                // Colours are indexed by module id. parseColor throws on a malformed entry.
                if (colors != null && id >= 0 && id < colors.length()) return Color.parseColor(colors.optString(id));
            }
        }
        // Fallback colour when the mode has none for this module.
        return -9338247;
    }
    private static JSONObject copy(JSONObject object) {
        // The copy is deep because it goes through the JSON text. Null or a failed parse gives an
        // empty object.
        try { if (object == null) return new JSONObject(); return new JSONObject(object.toString()); } catch (Exception e) { return new JSONObject(); }
    }
    private static void put(JSONObject object, String key, Object value) {
        // The checked JSONException is rethrown unchecked, so a bad key or value stops the caller.
        try { object.put(key, value); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }
    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }

    private record NativePage(String title, LinearLayout content, LinearLayout footer, Runnable onClose, View headerAction) {
        NativePage(String value, LinearLayout view) { this(value, view, null, () -> {}, null); }
    }

    /**
     * Holds ids in spinner order. A selection is only accepted once ready is set and the id is in
     * allowed.
     */
    private static final class NanoParameterIds extends ArrayList<String> { boolean ready; final Set<String> allowed = new HashSet<>(); }

    private record MessageDrag(JSONObject context, JSONObject preset, String action, int from) {}

    private final class ChannelTargets extends LinearLayout {
        /**
         * Bit i of mask belongs to button i. There are 16 channels in 4 columns or 6 types in 2,
         * so CH 3 is bit 2 (value 4).
         */
        int mask; ChannelTargets(int value) { this(value, false); } ChannelTargets(int value, boolean types) { super(NativeWorkspace.this.activity); mask = value; setOrientation(VERTICAL); int columns = types ? 2 : 4;
            // Each click flips its bit with XOR and recolours the button to match.
            GridLayout grid = new GridLayout(activity); grid.setColumnCount(columns); for (int i = 0; i < (types ? 6 : 16); i++) { int bit = 1 << i; Button item = compactButton(types ? new String[]{"音符", "CC", "PC", "弯音", "通道触后", "复音触后"}[i] : "CH " + (i + 1), () -> {}); item.setTextColor(-1); item.setBackgroundTintList(ColorStateList.valueOf((mask & bit) != 0 ? 0xFF126FAE : 0xFF303030)); item.setOnClickListener(ignored -> { mask ^= bit; item.setBackgroundTintList(ColorStateList.valueOf((mask & bit) != 0 ? 0xFF126FAE : 0xFF303030)); }); GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1f)); params.width = 0; params.height = dp(46); params.setMargins(dp(3), dp(3), dp(3), dp(3)); grid.addView(item, params); }
            addView(grid, new LayoutParams(-1, -2)); addView(label(types ? "选中的类型不从本条规则转发。音符包含 Note On / Note Off；SysEx 与实时消息不受此过滤影响。" : "仅转发外部收到的通道消息，输出接口遵循 MIDI 路由。需要保留原通道时，也勾选原通道。", 13)); }
    }

}
