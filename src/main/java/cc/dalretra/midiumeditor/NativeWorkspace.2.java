package cc.dalretra.midiumeditor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeClipboard clipboard;
    private LinearLayout body;
    private String editScope = "main";
    private int editIndex = -1;
    private int editProfile = 0;
    private int editorSlot;
    private int editorHeaderChildren;
    private JSONObject editorContext;
    private JSONObject editorPreset;

    private boolean addingBank;

    private void pedals() {
        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton add = new ImageButton(activity);
        add.setImageResource(R.drawable.native_bank_add);
        add.setBackgroundColor(0);
        add.setContentDescription(NativeLanguage.text("新建 Bank"));
        // Adding is allowed only while no add request is in flight and fewer than 16 banks exist.
        // A missing bankCount counts as 16, so the button starts disabled.
        add.setEnabled(!addingBank && session.state.optInt("bankCount", 16) < 16);
        add.setOnClickListener(v -> {
            // Second guard for taps that arrive before the disabled state takes effect.
            if (addingBank) return;
            addingBank = true;
            add.setEnabled(false);
            Toast.makeText(activity, NativeLanguage.text("正在添加新 Bank…"), Toast.LENGTH_LONG).show();
            session.request("/api/bank_add", Json.object("_nativeOwner", session.connectionID()), new Reply() {
                @Override public void ok(Object response) {
                    // Success leaves this button disabled. Only the enabled check when pedals()
                    // builds the row, or a failure, turns it back on.
                    addingBank = false;
                    Toast.makeText(activity, NativeLanguage.text("已添加新 Bank"), Toast.LENGTH_SHORT).show();
                    editScope = "main";
                    editIndex = 0;
                    session.refresh();
                }
                @Override public void fail(String message) { addingBank = false; add.setEnabled(true); error(message); }
            });
        });
        nav.addView(add, new LinearLayout.LayoutParams(dp(34), dp(48)));
        Button bank = compactButton(String.format(Locale.ROOT, "%02d", bank()) + " " + session.state.optString("bankName", "Bank " + bank()) + "  ⌄", () -> {
            int count = session.state.optInt("bankCount", 16);
            String[] items = new String[count];
            JSONArray names = session.state.optJSONArray("bankNames");
            // List entries are 1-based ("01 Bank 1"), while the dialog index i is 0-based, hence
            // bank i + 1 below.
            for (int i = 0; i < count; i++) items[i] = String.format(Locale.ROOT, "%02d", i + 1) + " " + (names == null ? "Bank " + (i + 1) : names.optString(i));
            new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("选择 Bank")).setItems(NativeLanguage.items(items), (dialog, i) ->
                    post("/api/set_bank", Json.object("bank", i + 1, "page", 1), session::refresh)).show();
        });
        bank.setTextSize(14);
        bank.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        bank.setPadding(dp(12), 0, dp(8), 0);
        ((MaterialButton) bank).setCornerRadius(dp(12));
        bank.setSingleLine();
        bank.setEllipsize(TextUtils.TruncateAt.END);
        bank.setBackgroundTintList(ColorStateList.valueOf(0xFF0D0D0D));
        nav.addView(bank, new LinearLayout.LayoutParams(0, dp(48), 1));
        for (int direction : new int[] {-1, 1}) {
            // The loop runs -1 then 1, giving a previous arrow then a next arrow, each moving
            // bank() by its direction.
            ImageButton arrow = navigationArrow(direction > 0, direction > 0 ? "下一 Bank" : "上一 Bank", () -> post("/api/set_bank", Json.object("bank", bank() + direction, "page", 1), session::refresh));
            // Arrows are disabled at the ends of the range 1..bankCount, so no request goes
            // outside it.
            arrow.setEnabled(direction < 0 ? bank() > 1 : bank() < session.state.optInt("bankCount", 16));
            nav.addView(arrow, new LinearLayout.LayoutParams(dp(34), dp(48)));
        }
        nav.addView(headerIcon(R.drawable.native_save, "保存设备设置", () -> post("/api/save", new JSONObject(), () -> Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show())), new LinearLayout.LayoutParams(dp(36), dp(48)));
        nav.addView(headerIcon(R.drawable.native_disconnect, "断开连接", () -> session.stop("")), new LinearLayout.LayoutParams(dp(34), dp(48)));
        body.addView(nav);
        LinearLayout workspace = new LinearLayout(activity);
        workspace.setGravity(Gravity.CENTER_VERTICAL);
        workspace.setPadding(dp(6), dp(6), dp(6), dp(6));
        workspace.setBackground(panelBackground(0xFF0D0D0D, 12, 0));
        // The empty action is a placeholder; the real click listener is set just below.
        Button tools = compactButton(editScope.equals("combo") ? "组合键" : "编辑 · Page " + page(), () -> {});
        tools.setContentDescription(NativeLanguage.text(editScope.equals("combo") ? "组合键" : "编辑 · Page " + page()));
        if (compactUi() && !editScope.equals("combo")) tools.setText(NativeLanguage.text("Page " + page()));
        tools.setOnClickListener(v -> anchorChoices(v, new String[] {"Page 1", "Page 2", "组合键"}, index -> {
            editIndex = 0;
            editorSlot = 0;
            // Combo is a local view switch with no request. Page choices 0 and 1 map to device
            // pages 1 and 2.
            if (index == 2) {
                editScope = "combo";
                show();
            } else {
                editScope = "main";
                post("/api/set_bank", Json.object("bank", bank(), "page", index + 1), session::refresh);
            }
        }));
        ((MaterialButton) tools).setCornerRadius(dp(9));
        tools.setTextColor(0xFFFFFFFF);
        tools.setTextSize(12);
        tools.setPadding(dp(10), 0, dp(10), 0);
        // Transparent tint marks that the EXT scopes are active instead of this button's.
        tools.setBackgroundTintList(ColorStateList.valueOf(editScope.equals("main") || editScope.equals("combo") ? 0xFF126FAE : 0));
        workspace.addView(tools, new LinearLayout.LayoutParams(-2, dp(38)));
        Button ext = compactButton("⌄  " + (editScope.equals("external") ? "EXT · 有线" : editScope.equals("extension") ? "EXT · " + (editProfile + 1) : "EXT"), () -> {});
        ext.setOnClickListener(v -> anchorChoices(v, new String[] {"机身踩钉", "有线 EXT", "无线扩展 1", "无线扩展 2", "无线扩展 3", "无线扩展 4"}, index -> {
            // Menu index 0 is main, 1 is external, and 2..5 are extension profiles. Example: index
            // 4 gives profile 2, shown as "EXT · 3".
            editScope = index == 0 ? "main" : index == 1 ? "external" : "extension";
            editProfile = Math.max(0, index - 2);
            editIndex = 0; editorSlot = 0; show();
        }));
        ((MaterialButton) ext).setCornerRadius(dp(9));
        ext.setTextSize(12);
        ext.setPadding(dp(12), 0, dp(12), 0);
        ext.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A2A));
        LinearLayout.LayoutParams extParams = new LinearLayout.LayoutParams(-2, dp(38));
        extParams.leftMargin = dp(10);
        workspace.addView(ext, extParams);
        workspace.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        Button settings = compactButton("Bank 设置", this::bankSettings);
        ((MaterialButton) settings).setCornerRadius(dp(9));
        settings.setTextSize(12);
        settings.setPadding(dp(12), 0, dp(12), 0);
        settings.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A2A));
        workspace.addView(settings, new LinearLayout.LayoutParams(-2, dp(38)));
        LinearLayout.LayoutParams workspaceParams = new LinearLayout.LayoutParams(-1, dp(50));
        workspaceParams.topMargin = dp(12);
        workspaceParams.bottomMargin = dp(14);
        body.addView(workspace, workspaceParams);
        // Main tiles come from session state. Combo needs nativeEditorApi 1. Other scopes fetch a
        // summary list for the current bank and page.
        if (editScope.equals("main")) tiles(session.state.optJSONArray("presets"));
        else if (editScope.equals("combo") && session.state.optInt("nativeEditorApi") != 1) body.addView(label("请更新踏板固件以编辑组合键", 14));
        else session.request("/api/aux_presets?scope=" + editScope + "&profile=" + editProfile + "&summary=1&bank=" + bank() + "&page=" + page(), null, reply(response -> tiles(response.optJSONArray("presets"))));
    }

    private int enabledCount(JSONObject preset) {
        // A server-supplied count wins. Otherwise enabled messages are counted across every action
        // group, and missing actions count as 0.
        if (preset.has("enabledCount")) return preset.optInt("enabledCount");
        JSONObject grouped = preset.optJSONObject("actions");
        if (grouped == null) return 0;
        int count = 0;
        for (String action : NativePresetCodec.ACTIONS) {
            JSONObject item = grouped.optJSONObject(action);
            JSONArray messages = item == null ? null : item.optJSONArray("messages");
            if (messages == null) continue;
            for (int i = 0; i < messages.length(); i++) if (messages.optJSONObject(i).optBoolean("enabled")) count++;
        }
        return count;
    }

    private ImageButton headerIcon(int resource, String label, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(resource);
        button.setBackgroundColor(0);
        button.setContentDescription(NativeLanguage.text(label));
        button.setPadding(dp(5), dp(8), dp(5), dp(8));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void anchorChoices(View anchor, String[] title, IntConsumer result) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Each item id equals its position, so the callback receives the index into title.
        for (int i = 0; i < title.length; i++) menu.getMenu().add(0, i, i, title[i]);
        menu.setOnMenuItemClickListener(item -> {
            result.accept(item.getItemId());
            return true;
        });
        menu.show();
    }

    private void editorTools() {
        // These are captured when the dialog opens, so reassigning editorContext or editorPreset
        // afterwards does not change what the chosen item acts on.
        JSONObject context = editorContext == null ? null : copy(editorContext);
        JSONObject presetSnapshot = editorPreset == null ? null : copy(editorPreset);
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("编辑工具"))
            .setItems(NativeLanguage.items(new String[] {"踩钉名称与颜色", "复制已保存踩钉", "粘贴踩钉", "重新读取"}), (dialog, item) -> {
                // Re-reading works before loading finishes; the other items need both snapshots.
                if (item == 3) session.refresh();
                else if (context == null || presetSnapshot == null) error("请等待踩钉读取完成");
                else if (item == 1) clipboard.copyPreset(context);
                else if (item == 2) clipboard.pastePreset(context);
                else form("踩钉设置", "/api/set_preset", context, presetSnapshot, Arrays.asList(field("name", "名称", "text"), field("color", "踩钉颜色", "text"), field("kind", "类型", "enum:" + (presetSnapshot.optString("kind").equals("Tap") ? "Utility" : presetSnapshot.optString("kind", "Utility")) + "=普通|Tap=TAP")), session::refresh);
            }).show();
    }

    private String footLabel(String scope, int index) {
        // Index 0 gives "A" and index 5 gives "F".
        if (scope.equals("main")) return String.valueOf((char) ('A' + index));
        if (scope.equals("combo")) {
            String[] labels = session.model.equals("MIDIUM6") ? new String[] {"A+D", "B+E", "C+F", "D+E", "E+F", "A+B", "B+C"} : new String[] {"A+C", "B+D", "A+B", "C+D"};
            // Combos beyond the model's label list fall back to a 1-based "组合 n".
            return index < labels.length ? labels[index] : "组合 " + (index + 1);
        }
        return "EXT " + (index + 1);
    }

    private void tiles(JSONArray presets) {
        // With no presets nothing is drawn and preset() is not called.
        if (presets == null || presets.length() == 0) return;
        // Clamps the selection into range. Example: -1 becomes 0, and 9 with 6 presets becomes 5.
        editIndex = Math.max(0, Math.min(editIndex, presets.length() - 1));
        GridLayout grid = new GridLayout(activity);
        // Six presets give a 3×2 grid; any other count uses two columns.
        int columns = presets.length() == 6 ? 3 : 2;
        grid.setColumnCount(columns);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            MaterialCardView card = new MaterialCardView(activity);
            int color;
            // An empty or unparseable color falls back to the default blue.
            try { color = Color.parseColor(preset.optString("color")); } catch (Exception ignored) { color = 0xFF347DD1; }
            card.setRadius(dp(14));
            card.setStrokeWidth(i == editIndex ? dp(2) : 0);
            card.setStrokeColor(0xFFFFFFFF);
            card.setCardElevation(0);
            card.setCardBackgroundColor(color);
            // White text is used when it reaches a 4.5:1 contrast ratio, otherwise near-black.
            int contrast = ColorUtils.calculateContrast(0xFFFFFFFF, color) >= 4.5 ? 0xFFFFFFFF : 0xFF101010;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(10), dp(4), dp(10), dp(5));
            TextView foot = label(footLabel(editScope, i), 12);
            foot.setTextColor(contrast);
            content.addView(foot);
            TextView name = label(preset.optString("name", "未命名"), 15);
            // The text is set again so a stored name shows exactly as stored, and only the
            // fallback goes through NativeLanguage.
            name.setText(preset.optString("name", NativeLanguage.text("未命名")));
            name.setTextColor(contrast);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, 0, 0, dp(7));
            content.addView(name);
            content.addView(plainLabel(enabledCount(preset) + (compactUi() ? " 条消息" : " 条启用消息") + (preset.optString("kind").equals("Tap") ? " · TAP" : ""), 10, contrast));
            card.addView(content);
            final int index = i;
            card.setOnClickListener(v -> { editIndex = index; editorSlot = 0; show(); });
            card.setContentDescription(NativeLanguage.text(preset.optString("name", "踩钉") + "，长按修改名称和颜色"));
            // Remember where this tile was shown so the detail reply can be checked against it.
            final String scope = editScope;
            final int profile = editProfile;
            final int bank = bank(), page = page();
            final String owner = session.connectionID();
            card.setOnLongClickListener(v -> {
                editFootAppearance(scope, profile, index, bank, page, owner);
                return true;
            });
            // Row is i / columns and column is i % columns; with three columns, i = 4 lands at row
            // 1, column 1. Width 0 with weight 1 splits the width evenly.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1.0F));
            cell.width = 0;
            // Height grows 32dp per unit of font scale above 1 and never drops below 108dp.
            // Example: scale 1.3 gives 108 + round(9.6) = 118.
            cell.height = dp(Math.max(108, 108 + Math.round((activity.getResources().getConfiguration().fontScale - 1f) * 32)));
            cell.setMargins(dp(4), dp(6), dp(4), dp(6));
            grid.addView(card, cell);
        }
        body.addView(grid);
        // Taken after the grid is added and before preset() runs, so anything preset() adds lies
        // beyond this count.
        editorHeaderChildren = body.getChildCount();
        preset(editScope, editProfile, editIndex);
    }

    private void editFootAppearance(String scope, int profile, int index, int bank, int page, String owner) {
        session.request("/api/preset_detail?scope=" + scope + "&profile=" + profile + "&index=" + index + "&bank=" + bank + "&page=" + page, null, reply(response -> {
            // The reply is dropped if the connection changed or its bank, page, scope or index
            // differs from the tile. A missing index reads as -1 and is also rejected.
            if (!owner.equals(session.connectionID()) || response.optInt("bank") != bank || response.optInt("page") != page || !response.optString("scope").equals(scope) || response.optInt("index", -1) != index) {
                error("页面已变化，请重新进入");
                return;
            }
            JSONObject item = response.optJSONObject("preset");
            if (item == null) {
                error("踩钉数据不完整");
                return;
            }
            // The reported stamp travels with the tile's location and owner into the appearance
            // editor.
            showFootAppearance(Json.object("scope", scope, "profile", profile, "index", index, "bank", bank, "page", page, "_nativeOwner", owner, "expectedStamp", response.optString("stamp")), item);
        }));
    }

}
