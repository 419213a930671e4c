package cc.dalretra.midiumeditor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeTransfers transfers;
    private final NativeBackup backup;
    private final NativeAI ai;
    private final AppUpdates appUpdates;
    private TextView appVersionInfo;
    private TextView firmwareVersionInfo;
    private TextView noAppUpdate;
    private TextView officialFirmwareInfo;
    private Button appUpdateAction;
    private Button firmwareDownloadAction;
    private final OfficialFirmware firmwareUpdates = new OfficialFirmware();
    private JSONObject appRelease = new JSONObject();
    private JSONObject firmwareRelease = new JSONObject();
    private String tab = "编辑";
    private String editScope = "main";
    private int editIndex = -1;
    private int editProfile = 0;
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    private void converterEdit(int index, JSONObject item) {
        // Firmware that reports converterCount gets two extra types (6 and 7) and the SysEx input
        // field. Type 8 and the multi-channel output appear only with channelForwarding.
        String typeEnum = session.state.has("converterCount")
            ? "enum:0=OFF|1=PC → PC|2=PC → CC|3=CC → CC|4=CC → PC|5=NOTE → CC|6=CC → NOTE|7=SYSEX → CC"
            : "enum:0=OFF|1=PC → PC|2=PC → CC|3=CC → CC|4=CC → PC|5=NOTE → CC";
        if (session.state.optBoolean("channelForwarding")) typeEnum += "|8=通道转发";
        List<String[]> fields = new ArrayList<>(Arrays.asList(
            field("enabled", "启用", "bool"),
            field("type", "转换类型", typeEnum),
            field("inputChannel", "输入通道（1–16）", "number"),
            field("inputNumber", "输入编号（0–127）", "number"),
            field("outputChannel", "输出通道（1–16）", "number"),
            field("outputNumber", "输出编号（0–127）", "number"),
            field("outputValue", "输出数值 / 力度（0–127）", "number"),
            field("passOriginal", "转发原消息", "bool")
        ));
        if (session.state.has("converterCount")) fields.add(field("inputSysEx", "输入完整 SysEx：F0 … F7，最多 128 字节", "text"));
        if (session.state.optBoolean("channelForwarding")) fields.add(field("outputChannels", "输出通道（可多选）", "channels"));
        if (session.state.optBoolean("channelFilter")) fields.add(field("blockedTypes", "不转发的消息", "filters"));
        form("转换规则 " + (index + 1), "/api/set_converter", Json.object("index", index), item, fields, session::refresh);
    }

    private void externalSettings() {
        tab = "编辑";
        editScope = "external";
        // The editor switches to the external scope at profile 0, item 0, before show() redraws
        // it.
        editProfile = 0;
        editIndex = 0;
        show();
    }

    private void relays() {
        menuPage("继电器", List.of("Relay 1", "Relay 2"), List.of(() -> relaySettings(0), () -> relaySettings(1)));
    }

    private void relaySettings(int index) {
        JSONObject config = session.state.optJSONObject("relay"); JSONArray items = config == null ? null : config.optJSONArray("items");
        // If the relay config is missing or the index is past the end, nothing opens.
        if (items != null && index < items.length()) {
            JSONObject item = copy(items.optJSONObject(index));
            // interlock lives on the relay config, not on each item. It is copied into each
            // relay's form so it can be edited from either one.
            put(item, "interlock", config.optBoolean("interlock"));
            form("Relay " + (index + 1), "/api/set_relay", Json.object("index", index), item, Arrays.asList(
                field("normallyClosed", "常闭触点", "bool"),
                field("defaultClosed", "默认闭合", "bool"),
                field("interlock", "双路互锁", "bool")
            ), session::refresh);
        }
    }

    private boolean sysexOccupied(JSONObject slot) {
        // A slot counts as occupied if it is enabled or has non-blank hex. A disabled slot whose
        // hex is only whitespace is treated as free.
        return slot != null && (slot.optBoolean("enabled") || !slot.optString("hex").trim().isEmpty());
    }

    private void refreshSysexLibrary() {
        // After back(), the SysEx slot list may be on top again. It is removed so sysexSlots()
        // rebuilds it from the fresh state instead of leaving a stale list below the new one.
        session.request("/api/state?summary=1", null, reply(response -> { session.state = response; back(); if (!pages.isEmpty() && pages.peekLast().title.equals("SysEx 存储")) pages.removeLast(); sysexSlots(); }));
    }

    private void sysexEdit(int index, JSONObject item) {
        // These are captured when the editor opens. A later delete then carries the connection and
        // state stamp this slot's data came from, not whatever the state holds at tap time.
        String connectionID = session.connectionID();
        String expectedStamp = session.state.optString("stamp");
        form("SysEx " + (index + 1), "/api/set_sysex", Json.object("index", index, "_nativeOwner", connectionID), item, Arrays.asList(
            field("enabled", "启用", "bool"),
            field("name", "名称 / 备注", "text"),
            field("hex", "十六进制数据", "text")
        ), this::refreshSysexLibrary);
        JSONArray slots = session.state.optJSONArray("sysex");
        // Delete is offered only if the slot is occupied in session.state. A new draft from "add"
        // never gets it, even though its own enabled flag is set.
        if (slots != null && sysexOccupied(slots.optJSONObject(index))) {
            Button delete = compactButton("删除 SysEx", () -> {
                // compare() < 0 means the pedal firmware is older than 3.1.7. The request is then
                // not sent at all.
                if (AppUpdates.compare(session.version, "3.1.7") < 0) { error("请先升级踏板固件至 3.1.7，以支持删除及引用同步"); return; }
                post("/api/set_sysex", Json.object("index", index, "_nativeOwner", connectionID, "op", "delete", "expectedStamp", expectedStamp), () -> { Toast.makeText(activity, NativeLanguage.text("已删除 SysEx"), Toast.LENGTH_SHORT).show(); refreshSysexLibrary(); });
            });
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundTintList(ColorStateList.valueOf(0xFF303030));
            delete.setPadding(dp(16), 0, dp(16), 0);
            ((MaterialButton) delete).setCornerRadius(dp(10));
            LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(-1, dp(44));
            deleteLayout.topMargin = dp(20);
            // This relies on form() having just pushed its page onto pages, so the button lands
            // below that form's fields.
            pages.peekLast().content.addView(delete, deleteLayout);
        }
    }

    private void sysexSlots() {
        JSONArray slots = session.state.optJSONArray("sysex");
        if (slots == null) return;
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>(); int firstFree = -1;
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            // Free slots are skipped in the list, but the lowest free index is kept as the target
            // for "add".
            if (!sysexOccupied(slot)) { if (firstFree < 0) firstFree = index; continue; }
            // Labels are 1-based, so index 2 named "Lead" shows as "3 · Lead". current gives each
            // lambda its own index.
            labels.add((index + 1) + " · " + slot.optString("name", "SysEx")); int current = index;
            actions.add(() -> sysexEdit(current, copy(slot)));
        }
        // The add entry appears only while a free slot exists. The draft starts from that slot's
        // current contents with enabled forced on.
        if (firstFree >= 0) { labels.add("＋ 添加 SysEx"); int target = firstFree; actions.add(() -> { JSONObject draft = copy(slots.optJSONObject(target)); put(draft, "enabled", true); sysexEdit(target, draft); }); }
        menuPage("SysEx 存储", labels, actions);
    }

    private void remoteMappings() {
        session.request("/api/midi_remote", null, reply(response -> {
            JSONArray mappings = response.optJSONArray("items");
            if (mappings == null) return;
            String[] labels = new String[mappings.length()]; for (int index = 0; index < labels.length; index++) labels[index] = "映射 " + (index + 1);
            List<Runnable> actions = new ArrayList<>();
            for (int index = 0; index < mappings.length(); index++) {
                int current = index;
                // The stamp from this fetch is sent back with the row. Each edit therefore refers
                // to the list as it was when the menu was built.
                actions.add(() -> form(labels[current], "/api/midi_remote", Json.object("row", current, "stamp", response.opt("stamp")), mappings.optJSONObject(current), Arrays.asList(
                    field("enabled", "启用", "bool"),
                    field("cc", "CC（0–127）", "number"),
                    field("value", "触发值（0–127）", "number"),
                    field("bank", "Bank（1–16）", "number"),
                    field("page", "页面", "enum:1=Page 1|2=Page 2"),
                    field("foot", "踩钉编号（从 0 开始）", "number"),
                    field("action", "动作", "enum:0=按下|1=释放|2=长按|3=双击|4=取消选中|5=长按释放")
                ), session::refresh));
            }
            menuPage("外部 MIDI 控制", Arrays.asList(labels), actions);
        }));
    }

    private void routes() {
        LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
        JSONArray routes = session.state.optJSONArray("routes");
        // If there is no routes array, no page opens at all.
        if (routes == null) return;
        String[] sources = {"踩钉", "DIN IN", "USB IN", "BLE IN"}; String[] targets = {"DIN", "USB", "BLE"};
        // routes is read as a 4×3 matrix indexed [source][target], in the same order as the two
        // label arrays.
        for (int source = 0; source < 4; source++) for (int target = 0; target < 3; target++) {
            MaterialSwitch route = nativeSwitch(); route.setText(NativeLanguage.text(sources[source] + " → " + targets[target])); route.setChecked(routes.optJSONArray(source).optBoolean(target));
            int sourcePort = source, targetPort = target;
            // Each toggle posts at once and then refreshes the session; there is no separate save
            // step.
            route.setOnCheckedChangeListener((button, checked) -> post("/api/set_route", Json.object("source", sourcePort, "target", targetPort, "enabled", checked), session::refresh));
            page.addView(route, new LinearLayout.LayoutParams(-1, dp(52)));
        }
        openPage("MIDI 路由", page);
    }

    private void notices() {
        // Both streams are closed by try-with-resources. Any read or decode failure ends in the
        // single error message.
        try (InputStream input = activity.getAssets().open("native/notices.txt"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            TextView text = label(output.toString("UTF-8"), 12); text.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(activity); scroll.addView(text);
            new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("开源许可")).setView(scroll).setPositiveButton(NativeLanguage.text("关闭"), null).show();
        } catch (Exception e) { error("许可信息读取失败"); }
    }

    private void refreshUpdatesInfo() {
        if (appVersionInfo != null) appVersionInfo.setText(NativeLanguage.text("1.2.3 (64)"));
        if (firmwareVersionInfo != null) firmwareVersionInfo.setText(NativeLanguage.text(session.version));
        if (officialFirmwareInfo != null) officialFirmwareInfo.setText(NativeLanguage.text(firmwareRelease.optString("version", "未检查")));
        // These views stay null until updatesPage builds them; they are all assigned there
        // together.
        if (appUpdateAction != null) {
            // The app update button shows when a release is available or appUpdates.installReady()
            // is true.
            boolean canUpdateApp = appRelease.optBoolean("available") || appUpdates.installReady();
            appUpdateAction.setVisibility(canUpdateApp ? View.VISIBLE : View.GONE);
            // "No update" appears only after a check has set the available key and the button is
            // hidden. Before any check, neither is shown.
            noAppUpdate.setVisibility(appUpdateAction.getVisibility() != View.VISIBLE && appRelease.has("available") ? View.VISIBLE : View.GONE);
            // Firmware download stays disabled until a release version is known.
            if (firmwareDownloadAction != null) firmwareDownloadAction.setEnabled(!firmwareRelease.optString("version").isEmpty());
        }
    }

    private TextView versionRow(LinearLayout card, String title) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(plainLabel(title, 16, 0xFFE8EDF2), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = plainLabel("", 16, 0xFFA3A8AF); row.addView(value); card.addView(row, new LinearLayout.LayoutParams(-1, dp(46))); return value;
    }

    private Button settingAction(String label, Runnable action) {
        Button button = textAction(label, action); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(dp(14), 0, dp(14), 0); button.setBackgroundTintList(ColorStateList.valueOf(0xFF181818)); ((MaterialButton) button).setCornerRadius(dp(10)); return button;
    }

    private void appendSettingAction(LinearLayout card, Button button) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(46)); layout.topMargin = dp(10); card.addView(button, layout);
    }

    private Button textAction(String label, Runnable action) {
        // ColorStateList uses the first matching state. The empty state matches everything, so it
        // must stay last: white on blue when enabled, grey on dark grey when disabled.
        Button button = compactButton(label, action); button.setTextSize(16); button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{Color.WHITE, 0xFF999999})); button.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{0xFF126FAE, 0xFF242424})); button.setGravity(Gravity.CENTER); button.setPadding(dp(18), 0, dp(18), 0); ((MaterialButton) button).setCornerRadius(dp(10)); return button;
    }

    private void updatesPage() {
        LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);

        page.addView(label("App 更新", 13));
        LinearLayout appCard = dashboardCard();
        appVersionInfo = versionRow(appCard, "当前版本");
        noAppUpdate = label("暂无新版本", 16); noAppUpdate.setTextColor(0xFFA3A8AF);
        appCard.addView(noAppUpdate);
        appUpdateAction = textAction("更新 App", this::updateDialog); appendSettingAction(appCard, appUpdateAction);
        page.addView(appCard);

        LinearLayout firmwareHeader = new LinearLayout(activity);
        firmwareHeader.setGravity(Gravity.CENTER_VERTICAL); firmwareHeader.setBaselineAligned(false);
        firmwareHeader.setPadding(0, dp(14), 0, dp(4));
        TextView firmwareTitle = plainLabel("固件更新", 13, 0xFFE5E8EF);
        firmwareTitle.setGravity(Gravity.CENTER_VERTICAL);
        firmwareHeader.addView(firmwareTitle, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button checkUpdate = compactButton("检查更新", () -> checkUpdates(true));
        checkUpdate.setTextColor(Color.WHITE); checkUpdate.setTextSize(13); checkUpdate.setContentDescription(NativeLanguage.text("检查 App 与固件更新")); checkUpdate.setPadding(dp(12), 0, 0, 0); checkUpdate.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        firmwareHeader.addView(checkUpdate, new LinearLayout.LayoutParams(-2, dp(44)));
        page.addView(firmwareHeader);
        LinearLayout firmwareCard = dashboardCard();
        firmwareVersionInfo = versionRow(firmwareCard, "当前版本");
        officialFirmwareInfo = versionRow(firmwareCard, "官网版本");
        firmwareDownloadAction = textAction("下载官方固件", this::downloadOfficialFirmware); appendSettingAction(firmwareCard, firmwareDownloadAction);
        appendSettingAction(firmwareCard, settingAction("选择本地固件升级", transfers::selectFirmware));
        page.addView(firmwareCard);
        // This runs after every view field is assigned, so the page opens with current values.
        refreshUpdatesInfo();
        openPage("软件与固件更新", page);
    }

    private void installAppUpdate() {
        try { appUpdates.install(new Reply() {
            @Override public void ok(Object raw) {
                // A permissionRequired reply means nothing was installed yet, so the user must
                // grant permission and tap again.
                if (((JSONObject) raw).optBoolean("permissionRequired")) NativeWorkspace.this.error("请允许安装应用，然后再次点击安装更新");
            }
            @Override public void fail(String message) { NativeWorkspace.this.error(message); }
        }); } catch (Exception error) { error(error.getMessage()); }
    }

    private void downloadOfficialFirmware() {
        String version = firmwareRelease.optString("version");
        // Without a known release version, a check is started and the user is asked to retry; no
        // download begins.
        if (version.isEmpty()) { checkUpdates(false); error("尚未取得官网版本，请检查更新后重试"); return; }
        String connectionID = session.connectionID();
        try {
            firmwareUpdates.download(session.model, version, (bytes, fileName, reply) -> {
                // The connection ID is captured before the download starts. If the pedal
                // disconnected or a different session took over meanwhile, the bytes are refused,
                // so firmware is never handed to a device other than the one shown.
                if (!session.connected || !connectionID.equals(session.connectionID())) { reply.fail("连接已变化，请重新下载固件"); return; }
                transfers.acceptFirmware(bytes);
                reply.ok(Json.object("ok", true));
            }, new Reply() { @Override public void ok(Object raw) {} @Override public void fail(String message) { NativeWorkspace.this.error(message); } });
        } catch (Exception error) { error(error.getMessage()); }
    }

    private void management() {
        button("MIDIUM AI", () -> ai.open(this));
        button("预设备份", this::backupOptions);
        button("软件与固件更新", this::updatesPage);
        button("MIDIUM 账号", activity::openAccount);
        button("设备维护", this::deviceMaintenance);
    }

    private void backupOptions() { backup.open(this); }
}
