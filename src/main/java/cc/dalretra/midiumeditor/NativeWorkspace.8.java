package cc.dalretra.midiumeditor;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeTransfers transfers;
    private LinearLayout body;
    private String tab = "编辑";

    private void dashboardRoutes() {
        var card = dashboardCard();
        card.addView(plainLabel("MIDI 路由", 16, 0xFFE5EAF1));
        var header = new LinearLayout(activity);
        var title = plainLabel("输入 → 输出", 10, 0xFF929EAF);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        for (var label : new String[]{"DIN", "USB", "BLE"}) {
            var column = plainLabel(label, 11, 0xFF929EAF);
            column.setGravity(Gravity.CENTER);
            header.addView(column, new LinearLayout.LayoutParams(dp(48), dp(40)));
        }
        card.addView(header);
        var matrix = session.state.optJSONArray("routes");
        for (int source = 0; source < 4; source++) {
            var row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            var input = plainLabel(new String[]{"踩钉", "DIN IN", "USB IN", "BLE IN"}[source], 12, 0xFFC7D0DC);
            input.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(input, new LinearLayout.LayoutParams(0, dp(44), 1));
            for (int output = 0; output < 3; output++) {
                // A missing matrix, a missing row or a missing entry all show as off.
                boolean enabled = matrix != null && matrix.optJSONArray(source) != null && matrix.optJSONArray(source).optBoolean(output);
                // Copies of the loop indices, because the lambda can only capture effectively
                // final locals.
                int sourceIndex = source;
                int outputIndex = output;
                boolean current = enabled;
                var button = compactButton(enabled ? "✓" : "−", () -> post("/api/set_route", Json.object(
                    "source", sourceIndex, "target", outputIndex, "enabled", current ? 0 : 1), session::refresh));
                button.setTextColor(enabled ? 0xFF126FAE : 0xFF68717F);
                button.setBackgroundTintList(ColorStateList.valueOf(enabled ? 0xFF2A2A2A : 0xFF24272D));
                ((MaterialButton) button).setCornerRadius(dp(10));
                var params = new LinearLayout.LayoutParams(dp(44), dp(36));
                params.rightMargin = dp(4);
                row.addView(button, params);
            }
            card.addView(row);
        }
        var cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(12);
        body.addView(card, cardParams);
    }

    private void decorateDashboard() {
        var buttons = new java.util.ArrayList<Button>();
        var maintenance = new java.util.ArrayList<Button>();
        for (int index = 0; index < body.getChildCount(); index++) {
            if (body.getChildAt(index) instanceof Button button) {
                var title = buttonTitle(button);
                // Buttons whose titles match these phrases go to the maintenance section at the
                // bottom. Everything else becomes a tile. Renaming a button in a page builder
                // moves it between the two.
                if (title.contains("清除") || title.contains("恢复默认") || title.contains("出厂") || title.equals("断开连接") || title.equals("重新读取") || title.equals("保存设备设置") || title.equals("开源许可")) maintenance.add(button);
                else buttons.add(button);
            }
        }
        // Removing all children first detaches the collected buttons, so they can be added back
        // below; Android refuses to add a view that still has a parent.
        body.removeAllViews();
        body.setPadding(dp(16), dp(8), dp(16), dp(20));
        if (tab.equals("控制")) {
            var exp = session.state.optJSONObject("exp");
            expressionSummary(exp == null ? new JSONObject() : exp);
            // These titles must match the page's button labels exactly. Their functions are
            // already shown by the summary, relay cards and the row added below.
            buttons.removeIf(button -> java.util.Arrays.asList("表情踏板", "继电器", "校准脚跟", "校准脚尖", "校准与更多控制").contains(buttonTitle(button)));
            var relay = session.state.optJSONObject("relay");
            var relays = relay == null ? null : relay.optJSONArray("items");
            if (relays != null) {
                dashboardSection("继电器 · 默认状态");
                var row = new LinearLayout(activity);
                for (int index = 0; index < relays.length(); index++) {
                    int target = index;
                    var card = dashboardCard();
                    // Labels are built as "0" plus the number, so items 1–9 read "01"–"09" and a
                    // tenth would read "010".
                    card.addView(plainLabel("0" + (index + 1), 27, 0xFF126FAE));
                    var state = plainLabel(relays.optJSONObject(index).optBoolean("defaultClosed") ? "默认闭合" : "默认断开", 12, 0xFF929EAF);
                    state.setPadding(0, dp(12), 0, 0);
                    card.addView(state);
                    card.setOnClickListener(view -> relaySettings(target));
                    var params = new LinearLayout.LayoutParams(0, -2, 1);
                    // Only the first card gets a right margin, so the spacing assumes a row of two
                    // relays.
                    params.rightMargin = index == 0 ? dp(12) : 0;
                    row.addView(card, params);
                }
                body.addView(row);
            }
        } else if (tab.equals("MIDI")) {
            var midi = session.state.optJSONObject("midiSettings");
            midiConnectionCard(midi == null ? new JSONObject() : midi);
            dashboardRoutes();
        } else if (tab.equals("设置")) {
            var appearance = session.state.optJSONObject("deviceSettings");
            dashboardSummary("自定义你的屏幕", "自定义背景", "裁剪、缩放与明暗调节");
            // Child 0 is the summary card just added, since removeAllViews ran before
            // dashboardSummary.
            body.getChildAt(0).setOnClickListener(view -> backgroundSettings());
            buttons.removeIf(button -> buttonTitle(button).equals("自定义背景"));
        } else {
            dashboardSummary("我的设备 · " + (session.connected ? "已连接" : "未连接"), session.model, "App 1.2.3   ·   固件 " + session.version);
        }
        if (tab.equals("管理")) {
            // This loops over a copy because buttons is modified inside the loop, which would
            // throw ConcurrentModificationException on the live list.
            for (var button : new java.util.ArrayList<>(buttons)) {
                if (buttonTitle(button).equals("MIDIUM AI")) {
                    var card = dashboardCard();
                    card.addView(plainLabel("MIDIUM AI", 20, 0xFFE8EEF7));
                    card.addView(label("描述需求，预览配置后再应用", 12));
                    card.setOnClickListener(view -> button.performClick());
                    body.addView(card);
                    buttons.remove(button);
                }
            }
        }
        // The spacer is added only when tiles follow it.
        if (!buttons.isEmpty()) body.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(18)));
        dashboardTiles(buttons);
        if (tab.equals("控制")) {
            // This row replaces the "校准与更多控制" tile removed above. It is placed after the tiles.
            var controls = settingAction("校准与更多控制  ›", this::controlSettings);
            controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            body.addView(controls, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        if (!maintenance.isEmpty()) {
            dashboardSection("维护与其他");
            for (var button : maintenance) {
                var params = new LinearLayout.LayoutParams(-1, dp(48));
                params.bottomMargin = dp(6);
                body.addView(button, params);
            }
        }
    }

    private void controlsPage() {
        // These titles are matched by decorateDashboard, which removes most of them on the control
        // tab.
        button("表情踏板", this::expressionSettings);
        button("继电器", this::relays);
        button("外接开关", this::externalSettings);
        button("波形引擎", this::waveforms);
        button("校准脚跟", () -> post("/api/set_exp", Json.object("calibrate", "heel"), session::refresh));
        button("校准脚尖", () -> post("/api/set_exp", Json.object("calibrate", "toe"), session::refresh));
        button("校准与更多控制", this::controlSettings);
    }

    private void midiPage() {
        button("外部 MIDI 控制", this::remoteMappings);
        button("消息与转换", this::controlSettings);
    }

    private void settings() {
        button("自定义背景", this::backgroundSettings);
        button("显示与语言", this::displaySettings);
        button("控制与 MIDI 设置", this::controlSettings);
        button("无线扩展", this::wirelessSettings);
        button("专用模式选项", this::processorSettings);
    }

    private void backgroundSettings() {
        // The first action opens background selection and the second posts a reset, matching the
        // label order.
        menuPage("自定义背景", List.of("选择静态图片", "恢复默认背景"), List.of(transfers::selectBackground, () -> post(
            "/api/background", Json.object("op", "reset"), () -> Toast.makeText(activity, NativeLanguage.text("已恢复默认背景"), Toast.LENGTH_SHORT).show())));
    }

    private void processorSettings() {
        // The explicit String[][] is needed because Arrays.asList given a single String[] would
        // spread its strings into a List<String> instead of a list holding one field.
        form("专用模式选项", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
                Arrays.asList(new String[][]{field("kppLevel", "KPP Level", "enum:1=Level 1|2=Level 2|3=Level 3")}), session::refresh);
    }

    private void displaySettings() {
        form("显示与语言", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
                Arrays.asList(field("language", "语言", "enum:ZH=中文|EN=English"),
                field("displayMode", "显示模式", "enum:SPECIAL=SPECIAL|EXT=EXT|CUSTOM=CUSTOM"),
                field("footswitchFeedbackEnabled", "踩钉全屏提示", "bool"),
                field("tapTileFlashEnabled", "TAP 闪烁", "bool")), session::refresh);
    }

    private void expressionSettings() {
        form("表情踏板", "/api/set_exp", new JSONObject(), session.state.optJSONObject("exp"),
                Arrays.asList(field("enabled", "启用", "bool"), field("targetType", "目标类型", "number"),
                field("targetFunction", "参数编号", "number"), field("channel", "MIDI 通道", "number"),
                field("cc", "CC 编号", "number"), field("minValue", "最小值", "number"),
                field("maxValue", "最大值", "number"), field("invert", "反向", "bool")), session::refresh);
    }

    private void globalMidiSettings() {
        form("全局 MIDI", "/api/set_midi_settings", new JSONObject(), session.state.optJSONObject("midiSettings"),
                Arrays.asList(field("deviceChannel", "设备通道", "number"), field("usbMode", "USB 模式", "enum:DEVICE=Device|HOST=Host"),
                field("clockSendEnabled", "发送 MIDI Clock", "bool"), field("tapFlashEnabled", "TAP 闪烁", "bool")),
                session::refresh);
    }

    private void wirelessSettings() {
        // The three actions pair with the three labels in order. Clearing all pairings asks for
        // confirmation first.
        menuPage("无线扩展", java.util.List.of("开关与信道", "已配对扩展踏板", "清除全部配对"), java.util.List.of(() -> form(
            "无线扩展", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
            Arrays.asList(field("espNowEnabled", "启用无线扩展", "bool"), field("espNowChannel", "信道（1–13）", "number")),
            session::refresh), this::extensionPeers, () -> new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("清除所有扩展踏板配对？"))
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setPositiveButton(NativeLanguage.text("清除"), (dialog, which) -> post("/api/set_device_settings",
                Json.object("clearEspNow", 1), session::refresh))
            .show()));
    }

    private void footBehaviorSettings() {
        var settings = session.state.optJSONObject("deviceSettings");
        var fields = new java.util.ArrayList<String[]>();
        // Only keys the device reports get a field. With no deviceSettings the form has no fields.
        if (settings != null && settings.has("dynamicColorEnabled")) fields.add(field("dynamicColorEnabled", "动态踩钉颜色", "bool"));
        if (settings != null && settings.has("resetOtherFootswitchCycles")) fields.add(field("resetOtherFootswitchCycles", "重置其他踩钉循环", "bool"));
        if (settings != null && settings.has("doubleTapIntervalMs")) fields.add(field("doubleTapIntervalMs", "双击间隔（毫秒）", "number"));
        form("踩钉行为", "/api/set_device_settings", new JSONObject(), settings, fields, session::refresh);
    }

    private void loopSettings() {
        form("音频 Loop", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
        Arrays.asList(
            field("loopView", "显示 Loop", "bool"),
            field("loop1Name", "Loop 1 名称", "text"),
            field("loop2Name", "Loop 2 名称", "text"),
            field("loop1Mode", "Loop 1 模式", "number"),
            field("loop2Mode", "Loop 2 模式", "number")
        ), session::refresh);
    }

    private void controlSettings() {
        var labels = new java.util.ArrayList<>(Arrays.asList(
            "EXT 外接开关", "专用模式选项", "无线扩展设置", "外部 MIDI 控制", "波形引擎", "已配对扩展踏板", "MIDI 路由",
            "全局 MIDI", "MIDI 转换规则", "表情踏板", "继电器", "颜色与触发", "SysEx"
        ));
        // Actions are paired with labels by position: "颜色与触发" opens footBehaviorSettings and
        // "SysEx" opens sysexSlots. Both lists must change together.
        var actions = new java.util.ArrayList<Runnable>(Arrays.asList(this::externalSettings, this::processorSettings,
            this::wirelessSettings, this::remoteMappings, this::waveforms, this::extensionPeers, this::routes, this::globalMidiSettings,
            this::converters, this::expressionSettings, this::relays, this::footBehaviorSettings, this::sysexSlots));
        if (session.model.equals("MIDIUM6")) {
            // Appended to both lists together to keep them paired.
            labels.add("音频 Loop");
            actions.add(this::loopSettings);
        }
        menuPage("控制与 MIDI 设置", labels, actions);
    }

    private void waveforms() {
        var engines = session.state.optJSONArray("waveforms");
        // Without a waveforms array the page does not open.
        if (engines == null) return;
        var titles = new String[engines.length()];
        for (int i = 0; i < titles.length; i++) titles[i] = "Engine " + (i + 1);
        var actions = new java.util.ArrayList<Runnable>();
        for (int i = 0; i < titles.length; i++) {
            int engine = i;
            // Titles are 1-based while the posted engine index is 0-based, so "Engine 3" posts
            // engine 2.
            actions.add(() -> form(titles[engine], "/api/set_waveform", Json.object("engine", engine), engines.optJSONObject(engine),
                    java.util.Arrays.asList(field("shape", "波形", "enum:0=正弦|1=三角|2=方波|3=上升锯齿|4=下降锯齿|5=随机"),
                    field("channel", "通道（1–16）", "number"), field("cc", "CC（0–127）", "number"),
                    field("minimum", "最小值", "number"), field("maximum", "最大值", "number"),
                    field("periodMs", "周期（100–60000 ms）", "number"), field("sync", "速度模式", "enum:0=固定时间|1=跟随 BPM"),
                    field("division", "时值", "enum:0=1/16|1=1/8|2=1/4|3=1/2|4=1 Bar|5=2 Bars|6=4 Bars")),
                    session::refresh));
        }
        menuPage("波形引擎", java.util.Arrays.asList(titles), actions);
    }

    private void extensionPeers() {
        session.request("/api/extension_peers", null, reply(response -> {
            var peers = response.optJSONArray("items");
            // A reply without items shows no dialog.
            if (peers == null) return;
            var paired = new java.util.ArrayList<JSONObject>();
            var labels = new java.util.ArrayList<String>();
            for (int index = 0; index < peers.length(); index++) {
                var peer = peers.optJSONObject(index);
                if (peer.optBoolean("paired")) {
                    paired.add(peer);
                    labels.add(peer.optString("name") + (peer.optBoolean("connected") ? " · 已连接" : " · 离线"));
                }
            }
            new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("无线扩展"))
                .setItems(NativeLanguage.items(labels.toArray(new String[0])), (dialog, which) -> {
                    // The index from the dialog maps into paired, which was filled in step with
                    // labels, so unpaired peers never shift the positions.
                    var peer = paired.get(which);
                    // Offline peers can be listed but cannot be assigned a group.
                    if (!peer.optBoolean("connected")) {
                        error("扩展踏板离线");
                        return;
                    }
                    form("分配扩展组", "/api/extension_peers", Json.object("peer", peer.optInt("slot")), peer,
                            Arrays.asList(new String[][]{field("profile", "扩展组", "enum:0=1|1=2|2=3|3=4")}), session::refresh);
                })
                .show();
        }));
    }

    private void converters() {
        var converters = session.state.optJSONArray("converters");
        // Without a converters array the page does not open.
        if (converters == null) return;
        var titles = new java.util.ArrayList<String>();
        var actions = new java.util.ArrayList<Runnable>();
        var labels = new String[]{"OFF","PC → PC","PC → CC","CC → CC","CC → PC","NOTE → CC","CC → NOTE","SYSEX → CC","通道转发"};
        int freeSlot = -1;
        for (int index = 0; index < converters.length(); index++) {
            var converter = converters.optJSONObject(index);
            // An explicit "configured" flag wins; without it, a slot counts as configured when
            // enabled or its type is non-zero.
            boolean configured = converter.optBoolean("configured", converter.optBoolean("enabled") || converter.optInt("type") != 0);
            if (!configured) {
                // Only the first unconfigured slot is kept as the target for a new rule. When
                // every slot is configured, no "添加规则" entry appears.
                if (freeSlot < 0) freeSlot = index;
                continue;
            }
            // The type is clamped to the nine labels, so type 12 shows "通道转发" and a negative type
            // shows "OFF".
            titles.add("#" + (index + 1) + " · " + labels[Math.max(0, Math.min(8, converter.optInt("type")))]);
            int target = index;
            actions.add(() -> converterEdit(target, converter));
        }
        if (freeSlot >= 0) {
            titles.add("添加规则");
            int target = freeSlot;
            // A new rule starts enabled with type 2, which the labels table shows as "PC → CC".
            actions.add(() -> converterEdit(target, Json.object("enabled", true, "type", 2,
                     "inputChannel", 1, "inputNumber", 1, "outputChannel", 1,
                     "outputNumber", 1, "outputValue", 0, "passOriginal", true, "inputSysEx", "")));
        }
        menuPage("MIDI 转换规则", titles, actions);
    }

}
