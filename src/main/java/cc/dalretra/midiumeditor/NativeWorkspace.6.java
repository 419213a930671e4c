package cc.dalretra.midiumeditor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeClipboard clipboard;

    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    private LinearLayout root;
    private LinearLayout templateReturnRoot;
    private int templateReturnDepth;

    private void messageForm(JSONObject action, JSONObject message) {
        ArrayList<String> types = new ArrayList<>(Arrays.asList(
            "CC", "PC", "CC_TOGGLE", "NOTE", "SYSEX", "CLOCK", "RELAY",
            "HID", "BANK", "PAGE", "WAVEFORM", "TITLE", "EXP", "KPP",
            "QC_MINI", "GP", "SONIC", "ZOOM", "SPARK", "TONEX", "NANO"
        ));
        // LOOP is offered only on the MIDIUM6 model.
        if (session.model.equals("MIDIUM6")) types.add("LOOP");
        JSONObject settings = session.state.optJSONObject("deviceSettings");
        // Pod support counts as enabled if the flag is true or a podMode key exists at all.
        if (settings != null && (settings.optBoolean("podSupport") || settings.has("podMode"))) {
            types.add("POD_BLACK");
        }
        new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("消息类型"))
            .setSingleChoiceItems(NativeLanguage.items(types.toArray(new String[0])),
                types.indexOf(message.optString("type")), (dialog, position) -> {
                    dialog.dismiss();
                    String type = types.get(position);
                    if (type.equals("粘贴消息")) {
                        try {
                            JSONObject clip = clipboard.message();
                            String clipType = clip.optString("type");
                            // A pasted message is refused when this device does not offer its
                            // type.
                            if (!types.contains(clipType)) {
                                error("当前设备不支持该消息类型"); return;
                            }
                            JSONObject base = copy(action);
                            put(base, "type", clipType);
                            JSONArray commands = commandChoices(clipType);
                            for (int i = 0; i < commands.length(); i++) {
                                // A clipboard number matching a command id reopens that command's
                                // special form.
                                if (commands.optJSONObject(i).optInt("id") == clip.optInt("number")) {
                                    specialMessageForm(base, clip, commands.optJSONObject(i)); return;
                                }
                            }
                            ordinaryMessageForm(base, clip);
                        } catch (Exception exception) { error(exception.getMessage()); }
                        return;
                    }
                    if (type.equals("模板库")) {
                        templatePicker(action, message, "brands", 0, 0); return;
                    }
                    JSONObject base = copy(action);
                    put(base, "type", type);
                    JSONArray commands = commandChoices(type);
                    if (commands.length() > 0) {
                        String[] names = new String[commands.length()];
                        for (int i = 0; i < names.length; i++) {
                            // The display name is preferred, with the plain name as the fallback.
                            names[i] = commands.optJSONObject(i).optString("displayName",
                                commands.optJSONObject(i).optString("name"));
                        }
                        new MaterialAlertDialogBuilder(activity)
                            .setTitle(NativeLanguage.text("选择功能"))
                            .setItems(NativeLanguage.items(names), (listDialog, itemPosition) ->
                                specialMessageForm(base, message, commands.optJSONObject(itemPosition)))
                            .show();
                    } else ordinaryMessageForm(base, message);
                })
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .show();
    }

    private void pickMessageTemplate(Consumer<JSONObject> consumer) {
        // The current root and page depth are saved so the picker can unwind to exactly this
        // point.
        templateReturnRoot = root;
        templateReturnDepth = pages.size();
        templatePage("brands", 0, 0, session.connectionID(), consumer);
    }

    private void finishTemplatePicker() {
        LinearLayout returnRoot = templateReturnRoot;
        // Cleared before use so a later picker cannot restore a stale root.
        templateReturnRoot = null;
        // With no pages left, the saved root view comes back. Otherwise the top page is redrawn.
        if (pages.isEmpty()) {
            activity.setContentView(returnRoot);
        } else {
            renderPage();
        }
    }

    private void templatePage(String level, int brand, int product,
                              String connectionID, Consumer<JSONObject> consumer) {
        NativeFormUi ui = new NativeFormUi(activity);
        LinearLayout content = ui.column();
        EditText search = new EditText(activity);
        search.setHint(NativeLanguage.text("搜索"));
        search.setSingleLine();
        search.setTextSize(16);
        search.setTextColor(Color.WHITE);
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(panelBackground(0xFF181818, 12, 0));
        content.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout list = ui.column();
        ui.action(content, list);

        ArrayList<JSONObject> items = new ArrayList<>();
        Runnable render = () -> {
            list.removeAllViews();
            // The match is a case-insensitive substring, so an empty search lists every item.
            String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (JSONObject item : items) {
                String name = item.optString("name");
                if (!name.toLowerCase(Locale.ROOT).contains(needle)) continue;
                Button button = ui.button(name, false, () -> {
                    // A template chosen after the connection changed is refused, since the list
                    // came from the old connection.
                    if (!connectionID.equals(session.connectionID())) {
                        error("连接已变化，请重新选择模板"); return;
                    }
                    if (level.equals("brands")) {
                        templatePage("products", item.optInt("id"), 0, connectionID, consumer);
                    } else if (level.equals("products")) {
                        templatePage("commands", brand, item.optInt("id"), connectionID, consumer);
                    } else {
                        // Only PC, CC and CC_TOGGLE templates can be applied.
                        if (!Arrays.asList("PC", "CC", "CC_TOGGLE").contains(item.optString("type"))) {
                            error("模板类型不支持"); return;
                        }
                        while (pages.size() > templateReturnDepth) pages.removeLast().onClose.run();
                        finishTemplatePicker();
                        consumer.accept(item);
                    }
                });
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setBackgroundTintList(ColorStateList.valueOf(0xFF0D0D0D));
                ui.action(list, button);
            }
            if (list.getChildCount() == 0) {
                // The placeholder tells an empty template list apart from a search with no
                // matches.
                list.addView(ui.text(items.isEmpty() ? "暂无模板" : "没有匹配的结果",
                    15, 0xFFB4B4B4));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // The page is opened before the first request, because a reply is accepted only while this
        // content is the top page.
        openPage(level.equals("brands") ? "品牌" : level.equals("products") ? "设备" : "功能", content);
        // The one-element array lets the retry button rerun the same loader from inside it.
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            list.removeAllViews();
            list.addView(ui.text("正在读取模板…", 15, 0xFFB4B4B4));
            session.request("/api/templates?level=" + level + "&brand=" + brand + "&device=" + product,
                null, new Reply() {
                    // Ignores replies once the connection changed or this page is no longer on top.
                    private boolean current() {
                        return connectionID.equals(session.connectionID())
                            && !pages.isEmpty() && pages.peekLast().content == content;
                    }
                    public void ok(Object value) {
                        if (!current()) return;
                        JSONArray result = ((JSONObject) value).optJSONArray("items");
                        // Items are cleared before refilling so that a retry does not duplicate
                        // entries.
                        items.clear();
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                // Entries that are not JSON objects are skipped.
                                if (result.optJSONObject(i) != null) items.add(result.optJSONObject(i));
                            }
                        }
                        render.run();
                    }
                    public void fail(String message) {
                        if (!current()) return;
                        list.removeAllViews();
                        list.addView(ui.text(message, 15, 0xFFDDDDDD));
                        ui.action(list, ui.button("重试", true, load[0]));
                    }
                });
        };
        load[0].run();
    }

    private void templatePicker(JSONObject action, JSONObject message, String level,
                                int brand, int product) {
        session.request("/api/templates?level=" + level + "&brand=" + brand + "&device=" + product,
            null, reply(result -> {
                JSONArray items = result.optJSONArray("items");
                // A reply without an items array leaves the dialog closed.
                if (items == null) return;
                String[] names = new String[items.length()];
                for (int i = 0; i < names.length; i++) names[i] = items.optJSONObject(i).optString("name");
                new MaterialAlertDialogBuilder(activity)
                    .setTitle(NativeLanguage.text(level.equals("brands") ? "品牌"
                        : level.equals("products") ? "设备" : "功能"))
                    .setItems(NativeLanguage.items(names), (dialog, position) -> {
                        JSONObject item = items.optJSONObject(position);
                        if (level.equals("brands")) {
                            templatePicker(action, message, "products", item.optInt("id"), 0);
                        } else if (level.equals("products")) {
                            templatePicker(action, message, "commands", brand, item.optInt("id"));
                        } else {
                            String type = item.optString("type");
                            if (!Arrays.asList("PC", "CC", "CC_TOGGLE").contains(type)) {
                                error("模板类型不支持"); return;
                            }
                            JSONObject base = copy(action);
                            JSONObject updated = copy(message);
                            put(base, "type", type); put(updated, "type", type);
                            put(updated, "channel", 1); put(updated, "enabled", true);
                            // For PC the template's min is the program number and the value is 0.
                            // For CC the template number is used, with min as the value.
                            put(updated, "number", type.equals("PC") ? item.optInt("min") : item.optInt("number"));
                            put(updated, "value", type.equals("PC") ? 0 : item.optInt("min"));
                            ordinaryMessageForm(base, updated);
                        }
                    }).setNegativeButton(NativeLanguage.text("取消"), null).show();
            }));
    }

    private void ordinaryMessageForm(JSONObject action, JSONObject message) {
        String type = action.optString("type");
        if (type.equals("EXP")) { expressionMessage(action, message); return; }
        // Stored fields are kept only when the type is unchanged. Switching type starts from
        // neutral defaults.
        JSONObject payload = type.equals(message.optString("type")) ? copy(message)
            : Json.object("enabled", true, "channel", 1, "number", 0,
                "value", 0, "dm", 0, "cycleGroup", 0);
        ArrayList<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用", "bool"));
        switch (type) {
            case "REALTIME" -> fields.add(field("number", "动作",
                "enum:0=Start|1=Continue|2=Stop|3=Clock Tick|4=Active Sensing|5=Reset"));
            case "NOTE" -> {
                if (!type.equals(message.optString("type"))) {
                    put(payload, "number", 60); put(payload, "value", 127);
                }
                fields.add(field("channel", "MIDI 通道", "number"));
                fields.add(field("number", "音名", choiceField(standardChoices("notes"))));
                fields.add(field("value", "力度（0–127）", "number"));
            }
            case "CLOCK" -> {
                // A new clock message joins the cycle by default. A stored one keeps bit 0x40 of
                // its number as the cycle flag.
                put(payload, "clockCycle", !type.equals(message.optString("type")) ||
                    (payload.optInt("number") & 0x40) != 0);
                // Only the low two bits select the clock action, so the cycle flag is stripped
                // here.
                put(payload, "number", payload.optInt("number") & 3);
                // The BPM is split across channel and value as (channel − 1) × 128 + value.
                // Channel 2 with value 0 reads 128. A new clock starts at 120.
                put(payload, "value", type.equals(message.optString("type"))
                    ? (Math.max(1, payload.optInt("channel", 1)) - 1) * 128 + payload.optInt("value")
                    : 120);
                fields.add(field("number", "动作", "enum:0=持续发送|1=停止|2=切换"));
                fields.add(field("value", "BPM（30–300）", "number"));
                fields.add(field("clockCycle", "参与消息循环", "bool"));
            }
            case "BANK" -> {
                // Bank actions are pinned to channel 1 on the action itself, not on the payload.
                put(action, "channel", 1);
                fields.add(field("number", "功能", "enum:0=上一个 Bank|1=下一个 Bank|2=指定 Bank"));
                JSONArray banks = new JSONArray();
                // Bank choices run 1..bankCount, with 16 used when the state has no count.
                for (int i = 1; i <= session.state.optInt("bankCount", 16); i++) {
                    banks.put(Json.object("value", i, "label", "Bank " + i));
                }
                // Bank numbers start at 1, so 0 or a negative value is lifted to 1.
                if (payload.optInt("value") < 1) put(payload, "value", 1);
                fields.add(field("value", "目标 Bank", choiceField(banks)));
            }
            case "PAGE" -> fields.add(field("number", "页面", "enum:0=切换|1=Page 1|2=Page 2"));
            case "RELAY" -> {
                int raw = payload.optInt("number");
                // With bit 0x80 set, bits 1–3 add to 2 to give the mode. With only 0x40 set the
                // mode is TAP (1), and otherwise the legacy mode (0). Raw 0x85 gives mode 4 on
                // relay 2.
                int relayMode = (raw & 0x80) != 0 ? 2 + (((raw >> 1) & 7)) : (raw & 0x40) != 0 ? 1 : 0;
                put(payload, "relayAction", relayMode);
                // Bit 0 selects the relay.
                put(payload, "number", raw & 1);
                // TAP BPM is spread across channel and value like the clock BPM.
                if (relayMode == 1) put(payload, "value",
                    (Math.max(1, payload.optInt("channel", 1)) - 1) * 128 + payload.optInt("value"));
                fields.add(field("relayAction", "模式", "enum:2=切换|3=点动|4=固定开|5=固定关|1=TAP ×4|6=双继电器|0=旧配置模式"));
                fields.add(field("number", "继电器", "enum:0=Relay 1|1=Relay 2"));
                fields.add(field("value", "双路状态 0–3 / TAP BPM", "number"));
            }
            case "HID" -> {
                if (!type.equals(message.optString("type"))) {
                    put(payload, "channel", 1); put(payload, "number", 0x2C); put(payload, "value", 0);
                }
                fields.add(field("channel", "设备", "enum:1=键盘|2=媒体控制"));
                fields.add(field("number", "按键",
                    choiceField(standardChoices(payload.optInt("channel") == 2 ? "media" : "keys"))));
                fields.add(field("value", "组合键", choiceField(standardChoices("modifiers"))));
            }
            case "SYSEX" -> {
                JSONArray sysex = session.state.optJSONArray("sysex");
                JSONArray options = new JSONArray();
                if (sysex != null) {
                    for (int i = 0; i < sysex.length(); i++) {
                        JSONObject entry = sysex.optJSONObject(i);
                        // Only occupied slots are offered. The stored value is the zero-based slot
                        // index, while the label counts from 1.
                        if (sysexOccupied(entry)) options.put(Json.object("value", i,
                            "label", (i + 1) + " · " + entry.optString("name", "SysEx")));
                    }
                }
                fields.add(field("number", "SysEx", choiceField(options)));
            }
            case "WAVEFORM" -> {
                fields.add(field("number", "引擎", "enum:0=Engine 1|1=Engine 2|2=Engine 3|3=Engine 4"));
                fields.add(field("value", "动作", "enum:0=切换|1=启动循环|2=运行一次|3=停止|4=全部停止"));
            }
            case "TITLE" -> {
                fields.add(field("title", "标题", "text"));
                fields.add(field("heading", "副标题", "text"));
            }
            case "LOOP" -> {
                fields.add(field("number", "Loop", "enum:0=Loop 1|1=Loop 2"));
                fields.add(field("value", "动作", "enum:0=切换|1=开启|2=关闭"));
            }
            default -> {
                fields.add(field("channel", "通道 / 参数", "number"));
                fields.add(field("number", "编号", "number"));
                // Program change carries no value field.
                if (!type.equals("PC")) fields.add(field("value", "数值", "number"));
            }
        }
        fields.add(field("dm", "延迟（毫秒）", "number"));
        fields.add(field("cycleGroup", "循环分组（0 不参与）", "number"));
        form("编辑 " + type, "/api/set_message", action, payload, fields, () -> {});
    }

    private void expressionMessage(JSONObject action, JSONObject message) {
        String[] labels = {"MIDI CC", "KPP", "Quad Cortex Mini", "GP / Sonicake",
            "Zoom", "Spark", "TONEX", "Nano Cortex", "恢复默认映射", "恢复指定参数"};
        ArrayList<Runnable> actions = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            final int type = i;
            actions.add(() -> {
                // Index 9 is the last label and opens a second menu of targets 0–7. The first
                // eight labels are reused, which leaves out both restore entries.
                if (type == 9) {
                    ArrayList<Runnable> targetActions = new ArrayList<>();
                    for (int target = 0; target < 8; target++) {
                        final int item = target;
                        targetActions.add(() -> expressionFields(action, message, item, true));
                    }
                    menuPage("恢复目标", Arrays.asList(Arrays.copyOf(labels, 8)), targetActions);
                } else expressionFields(action, message, type, false);
            });
        }
        menuPage("表情映射", Arrays.asList(labels), actions);
    }

    private void expressionFields(JSONObject action, JSONObject message, int type,
                                  boolean restore) {
        JSONObject payload = copy(action);
        JSONObject editing = copy(message);
        // An existing delay on the action wins. Otherwise delayMs from the message is used,
        // defaulting to 0.
        put(editing, "dm", action.has("dm") ? action.opt("dm") : message.optInt("delayMs", 0));
        // Restore edits are always sent as type 9, and the real target travels separately in rt.
        put(payload, "expType", restore ? 9 : type);
        put(editing, "expCc", message.optInt("number", 11));
        // The channel is clamped to at least 1, so a stored value of 0 or a missing value still
        // shows a valid MIDI channel.
        put(editing, "expChannel", Math.max(1, message.optInt("value", 1)));
        // The function id is rebuilt as number | value << 8. Number 5 and value 2 give 517.
        put(editing, "expFunction", message.optInt("number") | message.optInt("value") << 8);
        put(editing, "rt", type);
        put(editing, "rf", 0); put(editing, "rch", 1); put(editing, "rcc", 11); put(editing, "rv", 127);
        // A stored restore message packs target type, parameter and value into channel/number/value.
        int state = message.optInt("channel");
        int fullValue = state << 16 | message.optInt("number") << 8 | message.optInt("value");
        if (restore && (state & 0xC0) == 0x80 && ((fullValue >>> 19) & 7) == type) {
            int detail = (fullValue >>> 7) & 0xFFF;
            put(editing, "rv", fullValue & 0x7F);
            // For MIDI CC the detail packs the channel and CC as channel index × 128 + CC. A
            // detail of 385 gives channel 4 and CC 1.
            if (type == 0) { put(editing, "rch", detail / 128 + 1); put(editing, "rcc", detail % 128); }
            else {
                // For type 1 a detail of 0 stays 0. Details 1–2048 become 0x1000 | page << 8 |
                // index, so 300 gives 0x112B. Higher details start at page 2 in bits 12 and up, so
                // 2049 gives 0x2000.
                if (type == 1) {
                    if (detail == 0) detail = 0;
                    else if (detail <= 2048) detail = 0x1000 | (((detail - 1) / 256) << 8) | ((detail - 1) % 256);
                    else detail = (2 + (detail - 2049) / 256) << 12 | ((detail - 2049) % 256);
                }
                put(editing, "rf", detail);
            }
        }
        if (restore) put(payload, "rt", type);
        ArrayList<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用消息", "bool"));
        if (type == 0) {
            fields.add(field(restore ? "rch" : "expChannel", "MIDI 通道（1–16）", "number"));
            fields.add(field(restore ? "rcc" : "expCc", "CC（0–127）", "number"));
        }
        if (restore) fields.add(field("rv", "恢复值（0–127）", "number"));
        fields.add(field("dm", "延迟（毫秒）", "number"));
        fields.add(field("cycleGroup", "循环分组", "number"));
        // Only targets 1–7 need a parameter list from the connected device. MIDI CC and default
        // restore use the fixed fields.
        if (type > 0 && type < 8) {
            session.request("/api/expression_targets?type=" + type, null, reply(result -> {
                JSONArray items = result.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    error("请先连接对应效果器并读取参数"); return;
                }
                StringBuilder options = new StringBuilder("enum:");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (i > 0) options.append('|');
                    options.append(item.optInt("id")).append('=')
                        .append(item.optString("name").replace('|', '/').replace('=', '-'));
                }
                // Inserted at index 1 so the function choice comes right after the enable toggle.
                fields.add(1, field(restore ? "rf" : "expFunction", "功能", options.toString()));
                form("表情映射", "/api/set_message", payload, editing, fields, () -> {});
            }));
        } else form("表情映射", "/api/set_message", payload, editing, fields, () -> {});
    }
}
