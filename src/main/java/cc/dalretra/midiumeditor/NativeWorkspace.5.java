package cc.dalretra.midiumeditor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeClipboard clipboard;
    private String tab = "编辑";
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    private LinearLayout embeddedFormHost;

    /**
     * Builds the category spinner from the command list, keeping first-seen order. Picking a new
     * category switches the draft to the first command in it and resets number, value and channel.
     */
    private void nanoCategorySelector(LinearLayout parent, JSONObject original, JSONObject draft) {
        String mark = draft.optString("type");
        JSONArray commands = commandChoices(mark);
        List<String> groups = new ArrayList<>();
        for (var i = 0; i < commands.length(); i++) { var group = commands.optJSONObject(i).optString("category"); if (!groups.contains(group)) groups.add(group); }
        String current = nanoCategory(mark, draft.optInt("number"));
        inlineSelector(parent, "类别", groups, Math.max(0, groups.indexOf(current))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> list, View field, int row, long id) {
                // Spinners report the initial selection too, so a row equal to the current
                // category is ignored rather than resetting the draft. Events after the form is
                // detached are dropped.
                if (groups.get(row).equals(current) || !parent.isAttachedToWindow()) return;
                retainInlineCommon(draft);
                for (var i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.optJSONObject(i);
                    if (!command.optString("category").equals(groups.get(row))) continue;
                    var number = command.optInt("id");
                    put(draft, "number", number);
                    // Values of command 0 are stored one lower than shown, except for QC_MINI, to
                    // match the +1 in messageName. For example, a default of 1 is stored as 0 and
                    // displayed as 1.
                    put(draft, "value", command.optInt("defaultValue", command.optInt("min")) - (number == 0 && !mark.equals("QC_MINI") ? 1 : 0));
                    JSONArray options = command.optJSONArray("parameterOptions");
                    // The && binds tighter than ||, so channel 0 applies to every NANO command but
                    // only to command 0 of KPP. The first parameter option wins whenever one
                    // exists.
                    put(draft, "channel", options != null && options.length() > 0 ? options.optJSONObject(0).optInt("value") : mark.equals("NANO") || mark.equals("KPP") && number == 0 ? 0 : 1);
                    renderInlineFields(original, draft, parent);
                    return;
                }
            }
            public void onNothingSelected(AdapterView<?> list) { }
        });
    }

    /**
     * Returns an empty object for an unknown id, so callers get null from optJSONObject instead of
     * an exception.
     */
    private JSONObject nanoCommand(int number) {
        JSONArray commands = commandChoices("NANO");
        for (var i = 0; i < commands.length(); i++) if (commands.optJSONObject(i).optInt("id") == number) return commands.optJSONObject(i);
        return new JSONObject();
    }

    private void nanoFormChoices(JSONObject command, JSONObject seed, Map<String, View> fields, LinearLayout parent) {
        var id = command.optInt("number");
        if (id == 7) {
            Spinner module = (Spinner) fields.get("channel");
            Spinner parameter = (Spinner) fields.get("value");
            JSONObject options = nanoCommand(7).optJSONObject("valueOptionsByParameter");
            if (module == null || parameter == null || options == null) return;
            module.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> list, View field, int row, long identifier) {
                    // Each spinner's tag holds the ids parallel to its adapter rows, so a row
                    // position maps to an id through the tag.
                    String modulePosition = String.valueOf(((List<?>) module.getTag()).get(row));
                    JSONArray values = options.optJSONArray(modulePosition);
                    // Keeps the chosen parameter across module changes and falls back to the seed
                    // value on the first fill. If that id is missing from the new list, the
                    // selection falls back to row 0.
                    String previous = parameter.getTag() instanceof List<?> && parameter.getSelectedItemPosition() >= 0
                            ? String.valueOf(((List<?>) parameter.getTag()).get(parameter.getSelectedItemPosition())) : seed.optString("value");
                    List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
                    if (values != null) for (var i = 0; i < values.length(); i++) {
                        JSONObject item = values.optJSONObject(i);
                        ids.add(item.optString("value"));
                        labels.add(item.optString("label"));
                    }
                    parameter.setTag(ids);
                    parameter.setAdapter(new NativeSelectAdapter(activity, labels));
                    parameter.setSelection(Math.max(0, ids.indexOf(previous)));
                }
                public void onNothingSelected(AdapterView<?> list) { }
            });
        }
        if (id == 10) {
            Spinner parameter = (Spinner) fields.get("channel");
            if (parameter == null) return;
            // Captured so a reply arriving after a reconnect is discarded.
            var connection = command.optString("_nativeOwner");
            // Starts with an empty action. The real click handler is set once load exists, because
            // load itself disables this button.
            Button refresh = compactButton("重新读取模块参数", () -> { });
            parent.addView(refresh, new LinearLayout.LayoutParams(-1, dp(44)));
            Runnable load = () -> {
                String previous = parameter.getTag() instanceof List<?> && parameter.getSelectedItemPosition() >= 0 && parameter.getSelectedItemPosition() < ((List<?>) parameter.getTag()).size() ? String.valueOf(((List<?>) parameter.getTag()).get(parameter.getSelectedItemPosition())) : seed.optString("channel", "0");
                // While loading, the tag holds only the previous id, so the stored value survives
                // a save made mid-request.
                NanoParameterIds ids = new NanoParameterIds();
                ids.add(previous);
                parameter.setTag(ids);
                parameter.setAdapter(new NativeSelectAdapter(activity, List.of("正在读取模块…")));
                parameter.setEnabled(false);
                refresh.setEnabled(false);
                session.request("/api/processor_state?slot=0", null, new Reply() {
                    private void finish(JSONObject state, String failure) {
                        activity.runOnUiThread(() -> {
                            if (!connection.equals(session.connectionID()) || !parameter.isAttachedToWindow()) return;
                            refresh.setEnabled(true); JSONArray slots = state == null ? null : state.optJSONArray("slots"); NanoParameterIds parameterIDs = new NanoParameterIds();
                            List<String> labels = new ArrayList<>(); JSONObject models = nanoCommand(10).optJSONObject("modelParameters");
                            boolean loaded = state != null && state.optString("mode").equals("NANO") && state.optBoolean("connected");
                            // FX1 to FX5 map to processor slot ids 1, 2, 5, 6 and 7. Looping over
                            // FX first keeps labels in FX order whatever order the slots arrive
                            // in.
                            int[] propertySlots = {1, 2, 5, 6, 7};
                            if (loaded && slots != null && models != null) for (var fxSlot = 0; fxSlot < 5; fxSlot++) for (var i = 0; i < slots.length(); i++) {
                                JSONObject slot = slots.optJSONObject(i);
                                if (slot.optInt("id") != propertySlots[fxSlot]) continue;
                                JSONArray properties = models.optJSONArray(slot.optString("modelId"));
                                if (properties == null) continue;
                                for (var parameterIndex = 0; parameterIndex < properties.length(); parameterIndex++) {
                                    JSONObject item = properties.optJSONObject(parameterIndex);
                                    var local = item.optInt("value", -1);
                                    // Local indexes are kept within 0..23 so each encoded id is
                                    // unique. For example, FX3 (fxSlot 2) with local 5 encodes as
                                    // 53.
                                    if (local < 0 || local >= 24) continue;
                                    // Parameter ids are encoded as FX slot * 24 + local index.
                                    String value = String.valueOf(fxSlot * 24 + local);
                                    parameterIDs.add(value);
                                    parameterIDs.allowed.add(value);
                                    labels.add("FX" + (fxSlot + 1) + " · " + item.optString("label"));
                                }
                            }
                            parameterIDs.ready = !parameterIDs.isEmpty();
                            // An id that was not read is put back at the front so the saved value
                            // is not lost. It never enters allowed, which marks only ids actually
                            // read. Its label reports why, in priority order: stale pick, failed
                            // request, empty read, not connected.
                            if (!parameterIDs.contains(previous)) {
                                parameterIDs.add(0, previous);
                                labels.add(0, parameterIDs.ready ? "当前参数不可用，请重新选择" : failure != null ? "读取失败，请重试" : loaded ? "暂未读到模块参数，请稍后重试" : "请连接 Nano Cortex 并启用专用模式");
                            }
                            parameter.setTag(parameterIDs);
                            parameter.setAdapter(new NativeSelectAdapter(activity, labels));
                            parameter.setSelection(Math.max(0, parameterIDs.indexOf(previous)));
                            // Stays disabled when nothing was read, so the placeholder row cannot
                            // be replaced by a guess.
                            parameter.setEnabled(parameterIDs.ready);
                        });
                    }
                    public void fail(String message) { finish(null, message); }
                    public void ok(Object value) { finish((JSONObject) value, null); }
                });
            };
            refresh.setOnClickListener(view -> load.run());
            // Posted rather than run directly, so the first request starts after the current
            // rendering pass.
            parent.post(load);
        }
    }

    /**
     * embeddedFormHost is set only for the duration of this call, and finally clears it even if
     * rendering throws.
     */
    private void renderInlineCommand(JSONObject command, JSONObject original, JSONObject draft, LinearLayout form) {
        form.removeAllViews();
        embeddedFormHost = form;
        try { specialMessageForm(copy(command), original, draft); }
        finally { embeddedFormHost = null; }
    }

    private String messageName(JSONObject message) {
        if (!message.optString("triggerName").isEmpty()) return message.optString("triggerName");
        String type = message.optString("type");
        var number = message.optInt("number");
        int value = message.optInt("value");
        if (type.equals("NOTE")) return "NOTE · " + standardLabel("notes", number);
        if (type.equals("HID")) {
            if (message.optInt("channel") == 2) return "HID · " + standardLabel("media", number);
            // Channel 2 marks a media key. Otherwise a nonzero value names modifiers shown before
            // the key.
            return "HID · " + (value == 0 ? "" : standardLabel("modifiers", value) + " + ") + standardLabel("keys", number);
        }
        if (type.equals("BANK")) return number == 0 ? "上一个 Bank" : number == 1 ? "下一个 Bank" : "指定 Bank " + value;
        JSONArray commands = commandChoices(type);
        for (var i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command.optInt("id") == number) {
                String name = command.optString("displayName", command.optString("name"));
                if (!command.optBoolean("showValue")) return name;
                // Undoes the zero-based storage of command 0. KPP also folds in the channel in
                // steps of 5, so value 2 on channel 1 shows as 8.
                if (number == 0 && !type.equals("QC_MINI")) value = type.equals("KPP") ? value + message.optInt("channel") * 5 + 1 : value + 1;
                String label = String.valueOf(value); JSONArray values = command.optJSONArray("valueOptions"); JSONArray channels = command.optJSONArray("parameterOptions");
                // Option labels are matched against the adjusted value, not the stored one.
                if (values != null) for (var i2 = 0; i2 < values.length(); i2++) if (values.optJSONObject(i2).optInt("value") == value) label = values.optJSONObject(i2).optString("label");
                if (channels != null) for (var c = 0; c < channels.length(); c++) if (channels.optJSONObject(c).optInt("value") == message.optInt("channel")) label = channels.optJSONObject(c).optString("label") + " · " + label;
                return name + " · " + label;
            }
        }
        // number & 3 gives 0..3, and 3 is clamped to the last label.
        if (type.equals("CLOCK")) return "Clock · " + new String[]{"持续", "停止", "切换"}[Math.min(2, number & 3)];
        return type + " " + number + " · " + value;
    }

    /**
     * Returns false only when no page is open and the edit tab is already showing, leaving the key
     * to the caller. Pages opened above templateReturnDepth belong to the template picker, and
     * popping back to that depth finishes it.
     */
    boolean back() {
        if (templateReturnRoot != null && pages.size() > templateReturnDepth) {
            pages.removeLast().onClose.run();
            if (pages.size() == templateReturnDepth) finishTemplatePicker();
            else renderPage();
            return true;
        }
        if (pages.isEmpty()) {
            if (tab.equals("编辑")) return false;
            tab = "编辑";
            show();
            return true;
        }
        pages.removeLast().onClose.run();
        if (pages.isEmpty()) show();
        else renderPage();
        return true;
    }

    private void action(JSONObject base, JSONObject bank, String action) {
        JSONObject actions = bank.optJSONObject("actions");
        JSONObject source = actions == null ? null : actions.optJSONObject(action);
        if (source == null) { error("固件不支持该动作，请更新固件"); return; }
        JSONObject draft = copy(base); put(draft, "actionName", action);
        JSONArray messages = source.optJSONArray("messages"); if (messages == null) return;
        // Rows 0 and 1 are the cycle and shared-action toggles, so message rows are offset by 2.
        String[] choices = new String[messages.length() + 2]; choices[0] = "消息循环：" + (source.optBoolean("cycleEnabled") ? "开启" : "关闭"); choices[1] = "所有 Bank 共用此动作";
        for (var i = 0; i < messages.length(); i++) choices[i + 2] = (i + 1) + " · " + messages.optJSONObject(i).optString("type") + " · " + (messages.optJSONObject(i).optBoolean("enabled") ? "开启" : "关闭");
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("动作消息")).setItems(NativeLanguage.items(choices), (dialog, which) -> {
            if (which == 0) { put(draft, "cycleEnabled", !source.optBoolean("cycleEnabled")); post("/api/set_action", draft, () -> { }); return; }
            // The action's bit is its position in NativePresetCodec.ACTIONS. The request asks for
            // the opposite of the current bit.
            if (which == 1) { if (!session.state.optBoolean("directEdit")) { error("请先更新踏板固件"); return; } var mask = 1 << java.util.Arrays.asList(NativePresetCodec.ACTIONS).indexOf(action); put(draft, "globalEnabled", (bank.optInt("globalActionMask") & mask) != 0 ? 0 : 1); post("/api/set_action", draft, () -> { }); return; }
            // The delay is sent again under the key dm.
            JSONObject message = copy(draft); int index = which - 2; put(message, "slot", index); JSONObject detail = copy(messages.optJSONObject(index)); put(detail, "dm", detail.optInt("delayMs")); messageForm(message, detail);
        }).show();
    }

    private void messageMenu(JSONObject base, JSONObject bank, String action, int index) {
        JSONObject message = bank.optJSONObject("actions").optJSONObject(action).optJSONArray("messages").optJSONObject(index);
        List<String> labels = new ArrayList<>(Arrays.asList("复制", "粘贴", "删除消息"));
        if (base.optString("scope").equals("main")) { labels.add("触发颜色"); labels.add("触发名称"); }
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("消息 #" + (index + 1))).setItems(NativeLanguage.items(labels.toArray(String[]::new)), (menu, which) -> {
            String label = labels.get(which);
            if (label.equals("复制")) { clipboard.copyMessage(message); return; }
            if (label.equals("粘贴")) { try { JSONObject pasted = clipboard.message(); editMessageRows(base, bank, action, messages -> messages.set(index, pasted)); } catch (Exception error) { error(error.getMessage()); } return; }
            // Deleting keeps the row count: later messages move up one place and a disabled CC row
            // is appended at the end.
            if (label.equals("删除消息")) { editMessageRows(base, bank, action, messages -> { messages.remove(index); messages.add(Json.object("enabled", false, "type", "CC", "kindId", 1, "channel", 1, "number", 0, "value", 0, "cycleGroup", 0, "delayMs", 0, "triggerName", "", "triggerColor", 0)); }); return; }
            if (label.equals("触发颜色")) { NativePalette.choose(activity, message.optString("triggerColor", "0"), true, identity -> editMessageRows(base, bank, action, messages -> put(messages.get(index), "triggerColor", Integer.parseInt(identity)))); return; }
            EditText input = new EditText(activity); input.setSingleLine(); input.setText(message.optString("triggerName"));
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("触发名称")).setView(input).setNegativeButton(NativeLanguage.text("取消"), null).setPositiveButton(NativeLanguage.text("保存"), null).create();
            // The save handler is replaced after showing so an overlong name keeps the dialog
            // open. The limit is 9 UTF-8 bytes, so three CJK characters already fill it.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> { String name = input.getText().toString(); if (name.getBytes(StandardCharsets.UTF_8).length > 9) { input.setError("名称最多 9 个字节"); return; } dialog.dismiss(); editMessageRows(base, bank, action, messages -> put(messages.get(index), "triggerName", name)); }));
            dialog.show();
        }).setNegativeButton(NativeLanguage.text("取消"), null).show();
    }

    /**
     * Edits a copy of the bank, rebuilds its message array from the transformed list and applies
     * that copy. Any JSON error is shown instead of thrown.
     */
    private void editMessageRows(JSONObject base, JSONObject bank, String action, Consumer<List<JSONObject>> transform) {
        try {
            JSONObject next = copy(bank); JSONObject source = next.getJSONObject("actions").getJSONObject(action); JSONArray old = source.getJSONArray("messages"); List<JSONObject> messages = new ArrayList<>(); for (var i = 0; i < old.length(); i++) messages.add(old.getJSONObject(i)); transform.accept(messages); source.put("messages", new JSONArray(messages)); clipboard.applyPreset(base, next);
        } catch (Exception error) { error(error.getMessage()); }
    }

    /**
     * Ids parallel to the parameter spinner rows. allowed holds only ids read from the processor,
     * and ready is set when at least one was read.
     */
    private static final class NanoParameterIds extends ArrayList<String> {
        boolean ready;
        final Set<String> allowed = new HashSet<>();
    }

    /**
     * Page count at which the template picker hands back to the page that opened it.
     */
    private int templateReturnDepth;

    private LinearLayout templateReturnRoot;

}
