package cc.dalretra.midiumeditor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private LinearLayout body;
    private String editScope = "main";
    private int editIndex = -1;
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    private void showFootAppearance(JSONObject base, JSONObject preset) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), 0, dp(20), dp(20));
        root.setBackground(panelBackground(0xFF262626, 24, 0)); root.setClipToOutline(true);
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = textAction("取消", dialog::dismiss); cancel.setTextColor(Color.WHITE);
        cancel.setSingleLine(true); cancel.setPadding(0, 0, 0, 0); cancel.setMinWidth(0); cancel.setMinimumWidth(0); cancel.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        header.addView(cancel, new LinearLayout.LayoutParams(dp(60), dp(56)));
        TextView title = plainLabel("名称与颜色", 18, 0xFFFFFFFF); title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(60), 1)); root.addView(header);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(16), dp(16), dp(16), dp(16)); panel.setBackground(panelBackground(0xFF0D0D0D, 16, 0));
        panel.addView(plainLabel("名称", 12, 0xFF999999)); EditText name = new EditText(activity); name.setSingleLine(); name.setText(preset.optString("name")); name.setTextSize(16); name.setTextColor(Color.WHITE); name.setPadding(dp(12), 0, dp(12), 0); name.setBackground(panelBackground(0xFF181818, 10, 0));
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dp(46)); nameParams.topMargin = dp(10); nameParams.bottomMargin = dp(14); panel.addView(name, nameParams);
        panel.addView(plainLabel("颜色", 12, 0xFF999999)); GridLayout palette = new GridLayout(activity); palette.setColumnCount(6);
        EditText colorEdit = new EditText(activity); colorEdit.setSingleLine(); colorEdit.setText(preset.optString("color", "#347dd1")); colorEdit.setTextSize(14); colorEdit.setTextColor(Color.WHITE); colorEdit.setBackground(panelBackground(0xFF181818, 8, 0)); colorEdit.setPadding(dp(10), 0, dp(10), 0);
        // Button i belongs to NativePalette.COLORS[i], because both lists are filled in the same
        // order. The match ignores case, so a typed "#347DD1" still checks the "#347dd1" swatch.
        List<Button> colorButtons = new ArrayList<>(); Runnable refreshColors = () -> { for (int i = 0; i < colorButtons.size(); i++) colorButtons.get(i).setText(NativePalette.COLORS[i].equalsIgnoreCase(colorEdit.getText().toString()) ? "✓" : ""); };
        for (int i = 0; i < NativePalette.COLORS.length; i++) {
            // Light swatches (luminance above 0.5) get a black check mark so it stays visible.
            final String value = NativePalette.COLORS[i]; Button c = compactButton("", () -> { colorEdit.setText(value); refreshColors.run(); }); c.setContentDescription(NativeLanguage.text("颜色 " + value)); ((MaterialButton)c).setCornerRadius(dp(8)); ((MaterialButton)c).setInsetTop(0); ((MaterialButton)c).setInsetBottom(0); c.setMinWidth(0); c.setMinimumWidth(0); c.setPadding(0, 0, 0, 0); c.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(value))); c.setTextColor(ColorUtils.calculateLuminance(Color.parseColor(value)) > 0.5 ? Color.BLACK : Color.WHITE); colorButtons.add(c);
            // Swatch i goes to row i/6 and column i%6, so i=7 lands in row 1, column 1. Width 0
            // with weight 1 splits each row into six equal cells.
            GridLayout.LayoutParams cp = new GridLayout.LayoutParams(GridLayout.spec(i/6), GridLayout.spec(i%6, 1.0F)); cp.width = 0; cp.height = dp(38); cp.setMargins(dp(4), dp(4), dp(4), dp(4)); palette.addView(c, cp);
        }
        refreshColors.run(); panel.addView(palette, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout manualRow = new LinearLayout(activity); manualRow.setGravity(Gravity.CENTER_VERTICAL); manualRow.addView(plainLabel("自定义颜色", 13, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, dp(48), 1)); manualRow.addView(colorEdit, new LinearLayout.LayoutParams(dp(120), dp(44))); panel.addView(manualRow);
        TextView warning = plainLabel("", 12, 0xFFFFFFFF); panel.addView(warning);
        Button save = compactButton("保存", () -> {});
        save.setTextColor(0xFFFFFFFF); save.setBackgroundTintList(ColorStateList.valueOf(0xFF126FAE)); save.setPadding(dp(16), 0, dp(16), 0); save.setSingleLine(true); ((MaterialButton)save).setCornerRadius(dp(10)); ((MaterialButton)save).setInsetTop(0); ((MaterialButton)save).setInsetBottom(0); LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(dp(88), dp(44)); saveParams.gravity = Gravity.END; saveParams.topMargin = dp(10); panel.addView(save, saveParams);
        save.setOnClickListener(clicked -> {
            String newName = name.getText().toString(), newColor = colorEdit.getText().toString();
            // The limit counts UTF-8 bytes, not characters: ASCII takes 1 byte and common Chinese
            // characters take 3. So "Verse" (5 bytes) passes, while four Chinese characters (12
            // bytes) are rejected.
            if (newName.getBytes(StandardCharsets.UTF_8).length > 9) { warning.setText(NativeLanguage.text("名称最多 9 个英文字符或 3 个汉字")); return; }
            // The whole string must be "#" followed by exactly six hex digits, so "#FFF" and
            // "347dd1" are rejected.
            if (!newColor.matches("#[0-9a-fA-F]{6}")) { warning.setText(NativeLanguage.text("颜色格式应为 #RRGGBB")); return; }
            // While the request is in flight, the sheet cannot be cancelled or saved again. Only
            // fail() re-enables these controls, and ok() dismisses the sheet.
            JSONObject changes = copy(base); put(changes, "name", newName); put(changes, "color", newColor); save.setEnabled(false); cancel.setEnabled(false); dialog.setCancelable(false);
            session.request("/api/set_preset", changes, new Reply() { public void ok(Object response) { dialog.dismiss(); session.refresh(); Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show(); } public void fail(String message) { save.setEnabled(true); cancel.setEnabled(true); dialog.setCancelable(true); warning.setText(NativeLanguage.text(message)); } });
        });
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(panel); root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // The sheet opens fully expanded and skips the collapsed state when dragged down.
        dialog.setContentView(root); dialog.setOnShowListener(shown -> { dialog.getBehavior().setSkipCollapsed(true); dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED); }); dialog.show();
    }

    /* ===== Bank 设置与删除 ===== */

    private void bankSettings() {
        // The stamp and owner are read once, when the page opens. Every action below sends these
        // same values, not the state at the time of the click.
        int current=bank(); Object stamp=session.state.opt("stamp"); String owner=session.connectionID();
        JSONArray names=session.state.optJSONArray("bankNames"), bpms=session.state.optJSONArray("bankBpms");
        // Banks are numbered from 1 but the name and BPM arrays are indexed from 0. Without the
        // arrays, the single bankName is used and BPM falls back to 0.
        JSONObject preset=Json.object("name",names==null?session.state.optString("bankName"):names.optString(current-1),"bpm",bpms==null?0:bpms.optInt(current-1));
        form("Bank 设置","/api/preset_import",Json.object("op","bankmeta","model",session.model,"bank",current,"expectedStamp",stamp,"_nativeOwner",owner),preset,Arrays.asList(field("name","名称","text"),field("bpm","BPM（0–300）","number")),session::refresh);
        // The extra actions go into the content of the page that form has just opened.
        LinearLayout content=pages.peekLast().content;
        appendSettingAction(content,settingAction("复制 Bank",()->{
            List<String> labels=new ArrayList<>(); List<Runnable> actions=new ArrayList<>();
            // The current bank is never offered as a target. The copy into destination gives the
            // dialog lambda an effectively final value.
            for(int target=1;target<=session.state.optInt("bankCount",16);target++) if(target!=current){int destination=target; labels.add("Bank "+target); actions.add(()->new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("覆盖 Bank "+destination+"？")).setMessage(NativeLanguage.text("将复制两页踩钉及 Bank 配置。")).setNegativeButton(NativeLanguage.text("取消"),null).setPositiveButton(NativeLanguage.text("复制"),(d,w)->post("/api/copy_bank",Json.object("from",current,"to",destination,"expectedStamp",stamp,"_nativeOwner",owner),session::refresh)).show());}
            menuPage("复制到",labels,actions);}));
        // New banks can be added only while there are fewer than 16.
        if(session.state.optInt("bankCount",16)<16)appendSettingAction(content,settingAction("新增 Bank",()->post("/api/bank_add",Json.object("expectedStamp",stamp,"_nativeOwner",owner),session::refresh)));
        // Delete is enabled only with firmware support and more than one bank. After a delete the
        // later banks shift down, so open pages are closed and editing resets to main, index 0.
        Button delete=settingAction("删除 Bank",()->new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("删除 Bank "+current+"？")).setMessage(NativeLanguage.text("此 Bank 的两页踩钉、组合键和扩展配置将删除，后面的 Bank 依次前移。此操作不可撤销。")).setNegativeButton(NativeLanguage.text("取消"),null).setPositiveButton(NativeLanguage.text("删除"),(d,w)->{Toast.makeText(activity,NativeLanguage.text("正在删除 Bank…"),Toast.LENGTH_LONG).show();post("/api/bank_delete",Json.object("bank",current,"confirm","delete","expectedStamp",stamp,"_nativeOwner",owner),()->{closePages();editScope="main";editIndex=0;session.refresh();Toast.makeText(activity,NativeLanguage.text("Bank 已删除"),Toast.LENGTH_SHORT).show();});}).show()); delete.setTextColor(Color.WHITE); delete.setEnabled(session.state.optBoolean("bankDeleteSupport") && session.state.optInt("bankCount",1)>1); delete.setAlpha(delete.isEnabled()?1f:.4f);
        // Here dp names the divider's LayoutParams, while dp(...) still calls the pixel conversion
        // method.
        View divider = new View(activity); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, dp(1)); dp.topMargin = dp(20); dp.bottomMargin = dp(8); divider.setBackgroundColor(0xFF303030); content.addView(divider, dp); appendSettingAction(content, delete);
        // These reasons mirror the conditions that disable delete, and the firmware check takes
        // priority.
        String reason=!session.state.optBoolean("bankDeleteSupport")?"更新踏板固件后可删除 Bank":session.state.optInt("bankCount",1)<=1?"至少保留一个 Bank":null; if(reason!=null)content.addView(label(reason,12));
    }

    /* ===== 两级选择 ===== */

    private void listPedals(String scope, int profile) {
        // Combo editing requires nativeEditorApi to equal exactly 1.
        if(scope.equals("combo")&&session.state.optInt("nativeEditorApi")!=1){error("请更新踏板固件以编辑组合键");return;}
        // Main presets come from the cached state. Other scopes fetch a summary list from the
        // device.
        if(scope.equals("main")){choosePedal(scope,profile,session.state.optJSONArray("presets"));return;}
        session.request("/api/aux_presets?scope="+scope+"&profile="+profile+"&summary=1&bank="+bank()+"&page="+page(),null,reply(response->choosePedal(scope,profile,response.optJSONArray("presets"))));
    }

    private void choosePedal(String scope, int profile, JSONArray list) {
        // A null list shows nothing. The labels count from 1, but preset() receives the 0-based
        // position.
        if(list==null)return; String[] names=new String[list.length()]; for(int i=0;i<names.length;i++)names[i]=(i+1)+" · "+list.optJSONObject(i).optString("name");
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("选择踩钉")).setItems(NativeLanguage.items(names),(d,w)->preset(scope,profile,w)).show();
    }

    private void preset(String scope, int profile, int index) {
        // The bank and page are captured before the request so the reply can be compared with what
        // was asked for.
        int currentBank=bank(), currentPage=page();
        JSONObject target=Json.object("scope",scope,"profile",profile,"index",index,"bank",currentBank,"page",currentPage,"_nativeOwner",session.connectionID());
        body.addView(label("正在读取…",14)); session.request("/api/preset_detail?scope="+scope+"&profile="+profile+"&index="+index+"&bank="+currentBank+"&page="+currentPage,null,reply(response->{
            // A reply for a different bank, page, scope or index is discarded rather than shown. A
            // reply with no index defaults to -1, so it never matches.
            if(response.optInt("bank")!=currentBank||response.optInt("page")!=currentPage||!response.optString("scope").equals(scope)||response.optInt("index",-1)!=index){error("设备页面已变化，请重新读取");return;}
            JSONObject data=response.optJSONObject("preset"); if(data==null){error("踩钉数据不完整");return;}
            // The expected stamp is sent only if the device returned one.
            if(response.has("stamp"))put(target,"expectedStamp",response.optString("stamp"));
            put(data,"globalActionMask",response.optInt("globalActionMask")); presetPage(target,data);
        }));
    }

}
