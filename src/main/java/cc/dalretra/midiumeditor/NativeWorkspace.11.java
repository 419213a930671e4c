package cc.dalretra.midiumeditor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private JSONObject processor = new JSONObject(); private int slot; private LinearLayout body;
    private final Map<Integer, NativeKnob> parameterKnobs = new HashMap<>();
    private final Map<Integer, Button> parameterValues = new HashMap<>();
    private JSONObject pendingParameter;
    private boolean parameterSending, parameterDragging;
    private LinearLayout inlineModelPanel;
    private NativeTunerMeter tunerMeter; private TextView tunerReference, tunerCents, tunerReadout; private MaterialSwitch tunerMute; private boolean refreshingTuner;
    private String renderedProcessor = "";

    /**
     * Rebuilds the whole processor page from the current processor JSON. The view references and
     * the knob maps are reset first, so nothing keeps pointing at views removed from the previous
     * render.
     */
    private void processorPage() {
        // Tuner views are recreated only when the tuner is active. Nulling them here lets later
        // code treat null as "not shown", and the placement of the mute switch below relies on
        // that.
        tunerMeter = null; tunerReference = tunerCents = tunerReadout = null; tunerMute = null;
        parameterKnobs.clear(); parameterValues.clear(); body.removeAllViews();
        JSONObject capabilities = processor.optJSONObject("capabilities");
        JSONObject tuner = processor.optJSONObject("tuner");
        // Controls accept input only while the device is connected, not busy, and not in tuner
        // mode.
        boolean tunerActive = tuner != null && tuner.optBoolean("active"), interactive = processor.optBoolean("connected") && !processor.optBoolean("busy") && !tunerActive;
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(navigationArrow(false, "返回专用模式", this::chooseProcessor), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView modeTitle = plainLabel(processorName(), 16, -1446929); modeTitle.setTypeface(null, Typeface.BOLD);
        modeTitle.setIncludeFontPadding(false); modeTitle.setGravity(Gravity.CENTER_VERTICAL); modeTitle.setSingleLine(); modeTitle.setEllipsize(TextUtils.TruncateAt.END); modeTitle.setMaxWidth(dp(220));
        top.addView(modeTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        TextView dot = plainLabel("●", 9, processor.optBoolean("connected") ? -15568978 : -7630177); dot.setIncludeFontPadding(false); dot.setGravity(Gravity.CENTER);
        top.addView(dot, new LinearLayout.LayoutParams(dp(18), dp(44)));
        View topSpacer = new View(activity);
        top.addView(topSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        if (capabilities != null && capabilities.optBoolean("tuner")) {
            // Captures the tuner state at render time. A tap sends 0 when the tuner is on and 1
            // when it is off.
            boolean tunerOn = tunerActive;
            Button tunerButton = compactButton("", () -> command("tuner", Json.object("value", tunerOn ? 0 : 1)));
            Drawable tunerIcon = ContextCompat.getDrawable(activity, R.drawable.native_tuner);
            tunerIcon.setBounds(0, 0, dp(24), dp(24));
            tunerButton.setCompoundDrawables(tunerIcon, null, null, null); tunerButton.setPadding(dp(6), 0, 0, 0);
            tunerButton.setContentDescription(NativeLanguage.text("调音表")); top.addView(tunerButton, new LinearLayout.LayoutParams(dp(36), dp(44)));
        }
        if (capabilities != null && capabilities.optBoolean("tap")) top.addView(compactButton("TAP", this::tapProcessor), new LinearLayout.LayoutParams(dp(40), dp(44)));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, dp(58)); topParams.bottomMargin = dp(10);
        body.addView(top, topParams);
        JSONObject preset = processor.optJSONObject("preset");
        if (preset != null) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(8)); row.setBackground(panelBackground(Color.BLACK, 18, 0));
            // The preset index is zero-based. This button is enabled only above index 0, so it
            // never asks for -1.
            ImageButton previousPreset = navigationArrow(false, "上一预设", () -> command("preset", Json.object("value", preset.optInt("index") - 1)));
            previousPreset.setContentDescription(NativeLanguage.text("上一预设"));
            previousPreset.setEnabled(interactive && preset.optInt("index") > 0); row.addView(previousPreset, new LinearLayout.LayoutParams(dp(28), dp(38)));
            // Shows the index one-based as two digits. For example, index 4 is shown as "05".
            row.addView(plainLabel(String.format(Locale.ROOT, "%02d", preset.optInt("index") + 1), 10, -7630177), new LinearLayout.LayoutParams(dp(22), LinearLayout.LayoutParams.WRAP_CONTENT));
            Button selector = compactButton(preset.optString("name", "选择预设"), () -> processorChoices("presets", 0, new ArrayList<>()));
            selector.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); selector.setTextSize(14); selector.setTextColor(-1249550); selector.setSingleLine(true); selector.setEllipsize(TextUtils.TruncateAt.END); selector.setEnabled(interactive);
            if (capabilities != null && capabilities.optBoolean("rename")) selector.setOnLongClickListener(v -> { renameProcessorPreset(); return true; });
            row.addView(selector, new LinearLayout.LayoutParams(0, dp(38), 1));
            if (capabilities != null && capabilities.optBoolean("save")) {
                Button save = compactButton("保存", () -> command("save", new JSONObject())); save.setTextColor(Color.WHITE); save.setBackgroundTintList(ColorStateList.valueOf(-15568978));
                ((MaterialButton) save).setCornerRadius(dp(8)); save.setEnabled(interactive); row.addView(save, new LinearLayout.LayoutParams(dp(36), dp(38)));
            }
            ImageButton nextPreset = navigationArrow(true, "下一预设", () -> command("preset", Json.object("value", preset.optInt("index") + 1)));
            nextPreset.setContentDescription(NativeLanguage.text("下一预设"));
            // Enabled only while index < count - 1. A missing count reads as 0, which keeps this
            // button disabled.
            nextPreset.setEnabled(interactive && preset.optInt("index") < preset.optInt("count") - 1); row.addView(nextPreset, new LinearLayout.LayoutParams(dp(28), dp(38)));
            body.addView(row);
        }
        JSONArray slots = processor.optJSONArray("slots"); JSONObject selected = null;
        if (slots != null) {
            // Uses half the slot count as columns, rounded up and clamped to 1..5. So 7 slots give
            // 4 columns in 2 rows, 12 slots give 5 columns in 3 rows, and 0 slots give 1 column.
            int columns = Math.max(1, Math.min(5, (slots.length() + 1) / 2));
            GridLayout switchboard = new GridLayout(activity); switchboard.setColumnCount(columns);
            for (int index = 0; index < slots.length(); index++) {
                JSONObject value = slots.optJSONObject(index); int target = value.optInt("id");
                // Only the slot whose id matches the current slot gets the switch and model row
                // below. If no id matches, that row is skipped.
                if (target == slot) selected = value;
                LinearLayout cell = new LinearLayout(activity); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(6), dp(10), dp(6), dp(8)); String icon = value.optString("icon", "fx_waves");
                ImageView slotIcon = new ImageView(activity); slotIcon.setImageDrawable(NativeIcons.drawable(activity, icon));
                int background = value.optBoolean("on") ? moduleColor(value) : Color.BLACK;
                // On a lit cell, the icon and label turn dark when white would reach a contrast
                // ratio under 4.5 against the module color. Unlit cells are black with a white
                // label, and the icon uses its palette color.
                int on = value.optBoolean("on") && ColorUtils.calculateContrast(Color.WHITE, background) < 4.5 ? -15724528 : Color.WHITE;
                slotIcon.setColorFilter(value.optBoolean("on") ? on : NativePalette.icon(icon));
                cell.addView(slotIcon, new LinearLayout.LayoutParams(dp(29), dp(29)));
                // "NOISE GATE" must be replaced before spaces are stripped. Otherwise the text
                // would already be "NOISEGATE" and would not match.
                TextView label = plainLabel(value.optString("label").replace("NOISE GATE", "GATE").replace(" ", ""), 11, on); label.setGravity(Gravity.CENTER); label.setSingleLine(true);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT); labelParams.topMargin = dp(9); cell.addView(label, labelParams);
                cell.setSelected(target == slot); cell.setBackground(panelBackground(background, 12, 0)); cell.setContentDescription(NativeLanguage.text(value.optString("label")));
                // Clearing renderedProcessor makes the next state update rebuild the page for the
                // new slot. QC mode selects a scene with "value", while other modes select a slot
                // with "slot".
                cell.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); slot = target; renderedProcessor = ""; command(processor.optString("mode").equals("QC") ? "scene" : "select", processor.optString("mode").equals("QC") ? Json.object("value", target) : Json.object("slot", target)); });
                // Cells fill rows left to right. With 4 columns, index 5 goes to row 1, column 1.
                // Weight 1 with width 0 makes the columns share the width evenly.
                GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams(GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1.0F));
                cellParams.width = 0; cellParams.height = dp(82); cellParams.setMargins(dp(3), dp(6), dp(3), dp(6));
                FrameLayout frame = new FrameLayout(activity); frame.addView(cell, new FrameLayout.LayoutParams(-1, -1));
                // The dot only marks the selected cell visually. It is hidden from accessibility
                // because the cell itself is already marked selected.
                if (target == slot) { View marker = new View(activity); GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(Color.WHITE); marker.setBackground(shape); marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.END); markerParams.topMargin = dp(8); markerParams.setMarginEnd(dp(8)); frame.addView(marker, markerParams); }
                switchboard.addView(frame, cellParams);
            }
            LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT); switchParams.topMargin = dp(18); switchParams.bottomMargin = dp(18); body.addView(switchboard, switchParams);
        }
        if (selected != null) {
            LinearLayout switchRow = new LinearLayout(activity); switchRow.setGravity(Gravity.CENTER_VERTICAL);
            if (selected.optBoolean("toggle")) {
                LinearLayout powerPanel = new LinearLayout(activity); powerPanel.setOrientation(LinearLayout.VERTICAL); powerPanel.setGravity(Gravity.CENTER); powerPanel.setBackground(panelBackground(Color.BLACK, 14, 0));
                TextView enabled = plainLabel(selected.optString("label"), 13, -1643019); enabled.setGravity(Gravity.CENTER); powerPanel.addView(enabled, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
                // A JSON null "on" means the state is unknown, so the switch is disabled.
                MaterialSwitch powerSwitch = nativeSwitch(); powerSwitch.setChecked(selected.optBoolean("on")); powerSwitch.setEnabled(interactive && !selected.isNull("on")); powerSwitch.setContentDescription(NativeLanguage.text(selected.optString("label") + "开关"));
                JSONObject pendingState = selected;
                // The switch is reset to the reported state and the change is only sent as a
                // command, so the UI follows the device. The equality check makes that reset call
                // return immediately instead of sending again.
                powerSwitch.setOnCheckedChangeListener((v, enabledValue) -> { if (enabledValue == pendingState.optBoolean("on")) return; powerSwitch.setChecked(pendingState.optBoolean("on")); command("switch", Json.object("slot", slot, "value", enabledValue ? 1 : 0)); });
                powerPanel.addView(powerSwitch, new LinearLayout.LayoutParams(-2, dp(40))); LinearLayout.LayoutParams powerParams = new LinearLayout.LayoutParams(dp(78), dp(76)); powerParams.rightMargin = dp(10); switchRow.addView(powerPanel, powerParams);
            }
            // Opens or closes the inline model list. It is enabled only when the slot reports
            // models.
            Button model = compactButton(selected.optString("modelName", "—"), this::toggleInlineModels); model.setTextSize(17); model.setTextColor(-1643019);
            model.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); model.setPadding(dp(16), 0, dp(16), 0); model.setSingleLine(); model.setEllipsize(TextUtils.TruncateAt.END); model.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK)); ((MaterialButton) model).setCornerRadius(dp(14));
            if (selected.optBoolean("models")) { Drawable forward = ContextCompat.getDrawable(activity, R.drawable.native_forward); forward.setBounds(0, 0, dp(14), dp(14)); model.setCompoundDrawables(null, null, forward, null); }
            model.setEnabled(interactive && selected.optBoolean("models")); switchRow.addView(model, new LinearLayout.LayoutParams(0, dp(76), 1));
            body.addView(switchRow);
        }
        // Recreated on every render and starts hidden, so a model list from the previous render
        // never stays open.
        inlineModelPanel = new LinearLayout(activity); inlineModelPanel.setOrientation(LinearLayout.VERTICAL); inlineModelPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
        inlineModelPanel.setBackground(panelBackground(Color.BLACK, 12, 0)); inlineModelPanel.setVisibility(View.GONE); body.addView(inlineModelPanel);
        JSONArray parameters = processor.optJSONArray("parameters");
        if (parameters != null) for (int index = 0; index < parameters.length(); index++) {
            JSONObject parameter = parameters.optJSONObject(index); JSONArray options = parameter.optJSONArray("options");
            if (options != null && options.length() > 0) {
                JSONObject on = null, off = null;
                // Only a parameter with exactly two options labelled ON and OFF, in any case,
                // becomes a switch. Anything else becomes a dropdown.
                if (options.length() == 2) for (int option = 0; option < 2; option++) { JSONObject value = options.optJSONObject(option); if (value.optString("label").equalsIgnoreCase("ON")) on = value; if (value.optString("label").equalsIgnoreCase("OFF")) off = value; }
                if (on != null && off != null) {
                    double onValue = on.optDouble("value"), offValue = off.optDouble("value");
                    MaterialSwitch switchControl = nativeSwitch();
                    // A null value leaves the switch unchecked and disabled. Checked needs an
                    // exact match with the ON option's value.
                    switchControl.setText(NativeLanguage.text(parameterTitle(parameter.optString("name")))); switchControl.setTextColor(-1709327); switchControl.setChecked(!parameter.isNull("value") && parameter.optDouble("value") == onValue); switchControl.setEnabled(interactive && !parameter.isNull("value"));
                    // Switch changes are queued, unlike the dropdown below, which sends its
                    // command directly.
                    switchControl.setPadding(dp(14), 0, dp(14), 0); switchControl.setBackground(panelBackground(Color.BLACK, 12, 0)); switchControl.setOnCheckedChangeListener((v, enabledValue) -> queueParameter(parameter.optInt("id"), enabledValue ? onValue : offValue));
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(54)); rowParams.topMargin = dp(12); body.addView(switchControl, rowParams); continue;
                }
                LinearLayout section = new LinearLayout(activity); section.setOrientation(LinearLayout.VERTICAL);
                TextView title = plainLabel(parameterTitle(parameter.optString("name")), 11, -5789785); title.setPadding(0, 0, 0, dp(7)); section.addView(title);
                NativeSpinner choice = new NativeSpinner(activity); List<String> names = new ArrayList<>(); int selectedIndex = 0;
                // Option values are compared with a 1e-5 tolerance. If nothing matches, the first
                // option stays selected.
                for (int option = 0; option < options.length(); option++) { JSONObject value = options.optJSONObject(option); names.add(value.optString("label")); if (!parameter.isNull("value") && Math.abs(value.optDouble("value") - parameter.optDouble("value")) < 0.00001) selectedIndex = option; }
                choice.setAdapter(new NativeSelectAdapter(activity, names)); choice.setSelection(selectedIndex); choice.setEnabled(interactive && !parameter.isNull("value")); choice.setContentDescription(NativeLanguage.text(parameterTitle(parameter.optString("name"))));
                // The identity and slot are captured at render time. A selection that fires after
                // the processor or slot has changed is then ignored.
                String identity = processor.optString("identity"); int targetSlot = slot;
                choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                        // Selecting the value that is already current sends nothing. This also
                        // covers the callback that setSelection can trigger while the view is
                        // being set up.
                        double value = options.optJSONObject(pos).optDouble("value"); if (parameter.isNull("value") || Math.abs(value - parameter.optDouble("value")) < 0.00001
                                || !identity.equals(processor.optString("identity")) || targetSlot != slot) return;
                        command("parameter", Json.object("slot", slot, "parameter", parameter.optInt("id"), "value", value));
                    }
                    @Override public void onNothingSelected(AdapterView<?> p) {}
                }); section.addView(choice, new LinearLayout.LayoutParams(-1, dp(46)));
                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT); sectionParams.topMargin = dp(12); body.addView(section, sectionParams); continue;
            }
            // Shows "—" while the value is unknown. A tap opens the parameter using its latest
            // state, looked up by id.
            FrameLayout controlFrame = new FrameLayout(activity); Button valueButton = compactButton(parameter.isNull("value") ? "—" : parameterDisplay(parameter, parameter.optDouble("value")), () -> parameter(currentParameter(parameter.optInt("id")))); valueButton.setTextColor(-1774603);
            // A null value starts the bar at 0, and a missing step defaults to 0.01. Each drag
            // step updates the label right away and queues the value.
            NativeParameterBar knob = new NativeParameterBar(activity, parameterTitle(parameter.optString("name")), parameter.optDouble("value", 0), parameter.optDouble("min"), parameter.optDouble("max"), parameter.optDouble("step", 0.01), value -> { parameterDragging = true; valueButton.setText(NativeLanguage.text(parameterDisplay(parameter, value))); queueParameter(parameter.optInt("id"), value); },
                    () -> { parameterDragging = false; if (!parameterSending && pendingParameter == null) readProcessor(); });
            // Registered by parameter id. The maps are cleared at the start of every render, so
            // they hold only views that are on screen.
            knob.setEnabled(interactive && !parameter.isNull("value")); valueButton.setEnabled(knob.isEnabled()); parameterKnobs.put(parameter.optInt("id"), knob); parameterValues.put(parameter.optInt("id"), valueButton);
            // The value button sits over the right 86 dp of the bar.
            controlFrame.addView(knob, new FrameLayout.LayoutParams(-1, -1)); controlFrame.addView(valueButton, new FrameLayout.LayoutParams(dp(86), -1, Gravity.END)); LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(-1, dp(50)); knobParams.topMargin = dp(12); body.addView(controlFrame, knobParams);
        }
        if (parameters == null || parameters.length() == 0) { TextView empty = plainLabel("此模块没有可调参数", 12, -7169369); empty.setPadding(0, dp(20), 0, dp(12)); body.addView(empty); }
        JSONObject modeCapabilities = processor.optJSONObject("capabilities");
        if (modeCapabilities != null && modeCapabilities.optBoolean("tuner")) {
            JSONObject tunerState = processor.optJSONObject("tuner"); boolean active = tunerState != null && tunerState.optBoolean("active");
            // Readout, meter and cents appear only when the device can report tuner data.
            // Otherwise a hint to read the device is shown instead.
            if (active && modeCapabilities.optBoolean("tunerDisplay")) {
                tunerReadout = label("—", 54); tunerReadout.setGravity(Gravity.CENTER); body.addView(tunerReadout);
                tunerMeter = new NativeTunerMeter(activity); body.addView(tunerMeter, new LinearLayout.LayoutParams(-1, dp(30)));
                tunerCents = label("", 14); tunerCents.setGravity(Gravity.CENTER); body.addView(tunerCents); refreshTuner();
            }
            if (active && !modeCapabilities.optBoolean("tunerDisplay")) body.addView(label("请在效果器上查看调音结果", 14));
            // Reference adjustment and mute are offered only in NANO mode.
            if (active && processor.optString("mode").equals("NANO")) {
                LinearLayout adjustRow = new LinearLayout(activity); adjustRow.setGravity(Gravity.CENTER_VERTICAL);
                Button minus = compactButton("−", () -> adjustTunerReference(-1)), plus = compactButton("+", () -> adjustTunerReference(1));
                // Starts at 440 Hz and is updated from the state by refreshTuner.
                tunerReference = plainLabel("440 Hz", 17, -1118482); tunerReference.setGravity(Gravity.CENTER);
                adjustRow.addView(minus, new LinearLayout.LayoutParams(dp(52), dp(48))); adjustRow.addView(tunerReference, new LinearLayout.LayoutParams(0, dp(48), 1)); adjustRow.addView(plus, new LinearLayout.LayoutParams(dp(52), dp(48))); body.addView(adjustRow);
                tunerMute = nativeSwitch(); tunerMute.setText(NativeLanguage.text("静音"));
                // Like the slot switch, this resets to the reported mute state and sends a
                // command. refreshingTuner stops that reset from re-entering the listener. The
                // current reference, defaulting to 440, is sent along with the new mute value.
                tunerMute.setOnCheckedChangeListener((v, enabled) -> { if (refreshingTuner) return; JSONObject state = processor.optJSONObject("tuner"); if (state == null) return; refreshingTuner = true; tunerMute.setChecked(state.optBoolean("muted")); refreshingTuner = false; command("tunerSettings", Json.object("value", state.optDouble("reference", 440), "muted", enabled ? 1 : 0)); });
                // Places the mute switch directly under the readout, above the meter. It is
                // appended at the end when there is no readout.
                if (tunerReadout != null) body.addView(tunerMute, body.indexOfChild(tunerReadout) + 1, new LinearLayout.LayoutParams(-1, dp(52)));
                else body.addView(tunerMute, new LinearLayout.LayoutParams(-1, dp(52)));
                // Runs again so the reference and mute views created just above show the current
                // state.
                refreshTuner();
            }
        }
    }

}
