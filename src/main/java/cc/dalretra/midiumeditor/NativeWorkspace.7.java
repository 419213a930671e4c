package cc.dalretra.midiumeditor;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private LinearLayout body;
    private TextView expressionConnection;
    private TextView expressionPosition;
    private ProgressBar expressionProgress;
    private JSONObject messageChoices;
    private String tab = "\u7f16\u8f91";
    private final List<Button> expressionCalibrationButtons = new ArrayList<>();
    /**
     * Weak keys let entries disappear once their buttons are no longer referenced.
     */
    private final WeakHashMap<Button, String> rawButtonTitles = new WeakHashMap<>();
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;

    /**
     * Loads the asset once and caches it. Any read or parse failure caches an empty object, so
     * later calls return empty arrays without retrying. An unknown type also yields an empty
     * array.
     */
    private JSONArray standardChoices(String type) {
        if (messageChoices == null) {
            try {
                try (InputStream input = activity.getAssets().open("native/message-choices.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) out.write(chunk, 0, count);
                messageChoices = new JSONObject(out.toString("UTF-8"));
                }
            } catch (Exception e) {
                messageChoices = new JSONObject();
            }
        }
        JSONArray choices = messageChoices.optJSONArray(type);
        return choices == null ? new JSONArray() : choices;
    }
    /**
     * The first choice with a matching value wins. With no match the fixed fallback label is
     * returned.
     */
    private String standardLabel(String type, int value) {
        JSONArray choices = standardChoices(type);
        for (int i = 0; i < choices.length(); i++) {
            if (choices.optJSONObject(i).optInt("value") == value) return choices.optJSONObject(i).optString("label");
        }
        return "未识别";
    }
    /**
     * Encodes choices as "enum:value=label|value=label". For example, values 1 and 2 labelled A
     * and B give "enum:1=A|2=B"; an empty array gives "enum:". '|' and '=' act as separators.
     */
    private String choiceField(JSONArray choices) {
        StringBuilder value = new StringBuilder("enum:");
        for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            if (index > 0) value.append('|');
            value.append(choice.optString("value")).append('=').append(choice.optString("label"));
        }
        return value.toString();
    }

    /**
     * Rebuilds the edit form for one special message. The message's number is always forced to the
     * spec id. The form only starts from the saved state when the state already holds this same
     * type and number; otherwise it starts from spec defaults.
     */
    private void specialMessageForm(JSONObject message, JSONObject state, JSONObject spec) {
        String messageType = message.optString("type");
        int defaultNumber = spec.optInt("id");
        put(message, "number", defaultNumber);
        boolean currentMessage = messageType.equals(state.optString("type")) && defaultNumber == state.optInt("number");
        JSONObject result = copy(state);
        // A new message starts at spec defaultValue, or at min when the spec has no defaultValue.
        int defaultValue = currentMessage ? state.optInt("value") : spec.optInt("defaultValue", spec.optInt("min"));
        // The saved value for number 0 (except QC_MINI) is shown shifted up by one. For KPP the
        // channel also counts in steps of five. Example: KPP, channel 2, stored value 3 gives 2*5
        // + 3 + 1 = 14. KPP numbers 23 and 24 get only the +1.
        if (currentMessage && defaultNumber == 0 && !messageType.equals("QC_MINI")) defaultValue =
            messageType.equals("KPP") ? state.optInt("channel") * 5 + defaultValue + 1 : defaultValue + 1;
        else if (currentMessage && messageType.equals("KPP") && (defaultNumber == 23 || defaultNumber == 24)) defaultValue += 1;
        put(result, "value", defaultValue);
        put(result, "enabled", currentMessage ? state.optBoolean("enabled") : true);
        JSONArray parameters = spec.optJSONArray("parameterOptions");
        JSONArray values = spec.optJSONArray("valueOptions");
        // NANO number 7 picks its value list by the current channel, keyed as a string; a new
        // message uses key "0". A missing key leaves values null, so the value falls back to a
        // plain number field.
        if (messageType.equals("NANO") && defaultNumber == 7) {
            JSONObject valuesByMode = spec.optJSONObject("valueOptionsByParameter");
            if (valuesByMode != null) values = valuesByMode.optJSONArray(String.valueOf(currentMessage ? state.optInt("channel", 0) : 0));
        }
        // An existing message keeps its channel (1 if absent). A new one takes the first parameter
        // option's value, or 1 when there are none.
        put(result, "channel", currentMessage ? state.optInt("channel", 1) :
            (parameters != null && parameters.length() > 0 ? parameters.optJSONObject(0).optInt("value") : 1));
        put(message, "_nativeSpecial", 1);
        put(message, "_min", spec.optInt("min"));
        put(message, "_max", spec.optInt("max"));
        List<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用", "bool"));
        // With no parameter options the channel is not editable, so it is written straight into
        // the message instead of the form.
        if (parameters != null && parameters.length() > 0) fields.add(field("channel", spec.optString("parameterLabel", "模块"), choiceField(parameters)));
        else put(message, "channel", result.optInt("channel", 1));
        // When the value is hidden, the adjusted default is sent fixed in the message.
        if (spec.optBoolean("showValue")) {
            String valueField = values != null && values.length() > 0 ? choiceField(values) : "number";
            fields.add(field("value", spec.optString("valueLabel", "设置"), valueField));
        } else put(message, "value", defaultValue);
        fields.add(field("dm", "延迟（毫秒）", "number"));
        // The form edits the delay under "dm" but reads it from the state's "delayMs".
        put(result, "dm", state.optInt("delayMs"));
        fields.add(field("cycleGroup", "循环分组（0 不参与）", "number"));
        form(spec.optString("displayName", spec.optString("name")), "/api/set_message", message, result, fields, session::refresh);
    }

    private void dashboardSection(String title) {
        TextView label = plainLabel(title, 15, 0xffe4e8ee);
        label.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(18);
        params.bottomMargin = dp(12);
        body.addView(label, params);
    }
    private LinearLayout dashboardCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(panelBackground(0xff0d0d0d, 14, 0xff333333));
        return card;
    }
    private void dashboardSummary(String label, String value, String detail) {
        LinearLayout card = dashboardCard();
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
            new int[] { 0xff0d0d0d, 0xff0d0d0d });
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), 0xff3b3b3b);
        card.setBackground(background);
        card.addView(plainLabel(label, 12, 0xffa0a0a0));
        // The settings tab uses a smaller number size than other tabs.
        TextView number = plainLabel(value, tab.equals("设置") ? 20 : 28, 0xffedf1f6);
        number.setTypeface(null, Typeface.BOLD);
        number.setPadding(0, dp(16), 0, dp(16));
        card.addView(number);
        card.addView(plainLabel(detail, 12, 0xffaeb4ae));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        body.addView(card, params);
    }
    /**
     * The first matching keyword wins. A title containing several keywords gets the subtitle of
     * the earliest check.
     */
    private String dashboardSubtitle(String title) {
        if (title.contains("背景")) return "裁剪、缩放与明暗调节";
        if (title.contains("备份")) return "保留你的预设与配置";
        if (title.contains("更新") || title.contains("固件")) return "版本与升级管理";
        if (title.contains("AI")) return "描述需求，预览后应用";
        if (title.contains("账号")) return "登录与账号管理";
        if (title.contains("表情")) return "输出范围与参数映射";
        if (title.contains("继电器")) return "双路触点与默认状态";
        if (title.contains("波形")) return "形状、速度与时值";
        if (title.contains("外部 MIDI")) return "消息与踩钉映射";
        if (title.contains("转换")) return "设置消息转换规则";
        if (title.contains("路由")) return "分配输入与输出";
        if (title.contains("无线")) return "扩展踏板与配对";
        if (title.contains("显示")) return "界面模式与踩钉提示";
        if (title.contains("专用")) return "效果器兼容选项";
        if (title.contains("校准")) return "记录表情踏板行程";
        if (title.contains("EXT")) return "分配外接开关动作";
        if (title.contains("SysEx")) return "管理自定义消息";
        return "设备配置";
    }
    /**
     * Order matters, and the first substring match wins. "控制与 MIDI 设置" hits 控制 before MIDI, so it
     * gets the control icon; "外部 MIDI" gets the MIDI icon.
     */
    private int dashboardIcon(String title) {
        if (title.contains("AI")) return R.drawable.native_action_ai;
        if (title.contains("账号")) return R.drawable.native_action_account;
        if (title.contains("表情") || title.contains("继电器") || title.contains("控制")) return R.drawable.native_nav_control;
        if (title.contains("波形") || title.contains("MIDI")) return R.drawable.native_nav_midi;
        if (title.contains("专用")) return R.drawable.native_nav_processor;
        if (title.contains("显示")) return R.drawable.native_display;
        if (title.contains("背景")) return R.drawable.native_action_background;
        if (title.contains("备份")) return R.drawable.native_action_backup;
        if (title.contains("固件") || title.contains("下载")) return R.drawable.native_action_update;
        if (title.contains("账号")) return android.R.drawable.ic_menu_myplaces;
        if (title.contains("AI")) return android.R.drawable.ic_menu_compass;
        return R.drawable.native_tab_settings;
    }

    /**
     * Does nothing unless the control tab is active and the expression card has been built. The
     * value is clamped to 0..127 to match the progress bar's max. While disconnected the position
     * shows a dash and both calibration buttons are disabled and dimmed.
     */
    private void refreshExpression() {
        if (!tab.equals("控制") || expressionProgress == null) return;
        JSONObject exp = session.state.optJSONObject("exp");
        boolean connected = exp != null && exp.optBoolean("connected");
        int value = connected ? Math.max(0, Math.min(127, exp.optInt("value"))) : 0;
        expressionProgress.setProgress(value);
        expressionPosition.setText(NativeLanguage.text(connected ? String.valueOf(value) : "—"));
        expressionConnection.setText(NativeLanguage.text(connected ? "已连接" : "未连接"));
        for (Button button : expressionCalibrationButtons) {
            button.setEnabled(connected);
            button.setAlpha(connected ? 1 : 0.4F);
        }
    }

    private void expressionSummary(JSONObject settings) {
        // The card is rebuilt on each render, so buttons from the previous build are dropped
        // before new ones are collected.
        expressionCalibrationButtons.clear();
        LinearLayout card = dashboardCard();
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(plainLabel("表情踏板", 17, 0xffe5eaf1), new LinearLayout.LayoutParams(0, -2, 1));
        expressionConnection = plainLabel("", 12, 0xff126fae);
        title.addView(expressionConnection);
        card.addView(title);
        LinearLayout telemetry = new LinearLayout(activity);
        telemetry.setGravity(Gravity.CENTER_VERTICAL);
        telemetry.addView(plainLabel(session.state.optBoolean("expStatusSupport") ? "实时位置" : "踏板位置",
            13, 0xff929eaf), new LinearLayout.LayoutParams(0, -2, 1));
        expressionPosition = plainLabel("—", 28, 0xffe5eaf1);
        telemetry.addView(expressionPosition);
        card.addView(telemetry, new LinearLayout.LayoutParams(-1, dp(54)));
        expressionProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        android.graphics.drawable.GradientDrawable track = new android.graphics.drawable.GradientDrawable();
        track.setColor(0xff242424);
        track.setCornerRadius(dp(6));
        android.graphics.drawable.GradientDrawable progress = new android.graphics.drawable.GradientDrawable();
        progress.setColor(0xff126fae);
        progress.setCornerRadius(dp(6));
        android.graphics.drawable.LayerDrawable bar = new android.graphics.drawable.LayerDrawable(new Drawable[] {
            track, new android.graphics.drawable.ClipDrawable(progress, Gravity.START,
                android.graphics.drawable.ClipDrawable.HORIZONTAL) });
        // These ids let ProgressBar find the track and the clipped fill layer. The clip level sets
        // how much of the fill shows.
        bar.setId(0, android.R.id.background);
        bar.setId(1, android.R.id.progress);
        expressionProgress.setProgressDrawable(bar);
        expressionProgress.setMax(127);
        expressionProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xff126fae));
        expressionProgress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff242424));
        card.addView(expressionProgress, new LinearLayout.LayoutParams(-1, dp(12)));
        LinearLayout range = new LinearLayout(activity);
        range.addView(plainLabel("脚跟  0", 11, 0xff929eaf), new LinearLayout.LayoutParams(0, dp(28), 1));
        TextView end = plainLabel("127  脚尖", 11, 0xff929eaf);
        end.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        range.addView(end);
        card.addView(range);
        if (!session.state.optBoolean("expStatusSupport"))
            card.addView(label("更新踏板固件以启用实时位置", 12));
        card.addView(settingAction("编辑映射", this::expressionSettings), new LinearLayout.LayoutParams(-1, dp(44)));
        card.addView(plainLabel("踩到对应端点后，点击校准。", 12, 0xff929eaf));
        LinearLayout calibration = new LinearLayout(activity);
        // Each lambda captures its own type, posting {"calibrate":"heel"} or {"calibrate":"toe"}.
        for (String type : new String[] {"heel", "toe"}) {
            Button button = compactButton(type.equals("heel") ? "校准脚跟" : "校准脚尖",
                () -> post("/api/set_exp", Json.object("calibrate", type), () -> {
                    Toast.makeText(activity, NativeLanguage.text("已校准"), Toast.LENGTH_SHORT).show(); session.refresh();
                }));
            expressionCalibrationButtons.add(button);
            button.setTextColor(0xffffffff);
            button.setTextSize(14);
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xff126fae));
            ((MaterialButton) button).setCornerRadius(dp(10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.topMargin = dp(12);
            if (type.equals("heel")) params.rightMargin = dp(6); else params.leftMargin = dp(6);
            calibration.addView(button, params);
        }
        card.addView(calibration);
        body.addView(card);
        // Fills in connection and position at once instead of waiting for the next refresh.
        refreshExpression();
    }

    /**
     * Lays the actions out two per row, starting a new row at each even index.
     */
    private void dashboardTiles(List<Button> actions) {
        LinearLayout row = null;
        for (int index = 0; index < actions.size(); index++) {
            Button action = actions.get(index);
            // Keyword matching for icon and subtitle runs on the stored raw title, falling back to
            // the button's current text.
            String title = rawButtonTitles.getOrDefault(action, action.getText().toString());
            if (index % 2 == 0) {
                row = new LinearLayout(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(12);
                body.addView(row, params);
            }
            LinearLayout tile = dashboardCard();
            ImageView icon = new ImageView(activity);
            icon.setImageResource(dashboardIcon(title));
            icon.setColorFilter(0xffffffff);
            icon.setPadding(dp(9), dp(9), dp(9), dp(9));
            icon.setBackground(panelBackground(0xff126fae, 12, 0));
            LinearLayout iconRow = new LinearLayout(activity);
            iconRow.setGravity(Gravity.CENTER_VERTICAL);
            iconRow.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            tile.addView(iconRow, new LinearLayout.LayoutParams(-1, dp(40)));
            TextView name = plainLabel(title.equals("控制与 MIDI 设置") ? "控制与 MIDI" : title, 15, 0xffe5eaf1);
            name.setTypeface(null, Typeface.BOLD);
            name.setMaxLines(2);
            name.setPadding(0, dp(14), 0, dp(8));
            tile.addView(name);
            TextView detail = plainLabel(dashboardSubtitle(title), 11, 0xff929eaf);
            detail.setMinLines(2);
            tile.addView(detail);
            tile.setMinimumHeight(dp(132));
            tile.setContentDescription(NativeLanguage.text(title));
            tile.setFocusable(true);
            tile.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                // The tile has no action of its own and forwards the click to the source button.
                action.performClick();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            int spacing = dp(6);
            if (index % 2 == 0) params.rightMargin = spacing; else params.leftMargin = spacing;
            row.addView(tile, params);
        }
        // With an odd count, an empty weighted view fills the last row so the final tile keeps
        // half width.
        if (actions.size() % 2 == 1) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }

    private void midiConnectionCard(JSONObject settings) {
        LinearLayout card = dashboardCard();
        LinearLayout row = new LinearLayout(activity);
        for (int index = 0; index < 2; index++) {
            boolean channel = index == 0;
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            TextView title = plainLabel(channel ? "设备通道" : "USB 模式", 11, 0xffa7a7a7);
            title.setPadding(0, 0, 0, dp(7));
            column.addView(title);
            NativeSpinner spinner = new NativeSpinner(activity);
            String[] values = channel ? new String[16] : new String[] { "Device", "Host" };
            if (channel) for (int value = 0; value < 16; value++) values[value] = "CH " + (value + 1);
            spinner.setAdapter(new NativeSelectAdapter(activity, values));
            spinner.setContentDescription(NativeLanguage.text(channel ? "修改设备通道" : "修改 USB 模式"));
            // Settings store the channel 1-based while the spinner is 0-based. For example,
            // deviceChannel 10 selects position 9, shown as "CH 10". Out-of-range values clamp to
            // CH 1 or CH 16. Any usbMode other than "HOST" selects Device.
            int selected = channel ? Math.max(0, Math.min(15, settings.optInt("deviceChannel", 1) - 1))
                : (settings.optString("usbMode", "DEVICE").equals("HOST") ? 1 : 0);
            spinner.setSelection(selected);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // setSelection also fires this listener with the initial position. Skipping an
                    // unchanged position avoids posting the current setting back.
                    if (position == selected) return;
                    // Converts back to a 1-based channel, or to the uppercase mode string the
                    // settings use.
                    post("/api/set_midi_settings", channel ? Json.object("deviceChannel", position + 1)
                        : Json.object("usbMode", position == 0 ? "DEVICE" : "HOST"), session::refresh);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            column.addView(spinner, new LinearLayout.LayoutParams(-1, dp(46)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (channel) params.rightMargin = dp(18);
            row.addView(column, params);
        }
        card.addView(row);
        body.addView(card);
    }
}
