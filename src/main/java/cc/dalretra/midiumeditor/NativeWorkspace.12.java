package cc.dalretra.midiumeditor;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This holds the editor state for one processor slot. generation and modelRevision are tokens
 * captured by async requests, and a reply whose token no longer matches is ignored.
 */
final class NativeWorkspace {

    private final NativeEditorActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeEditorSession session;

    private JSONObject processor = new JSONObject();
    private int slot;

    private final Map<Integer, NativeKnob> parameterKnobs = new HashMap<>();
    private final Map<Integer, Button> parameterValues = new HashMap<>();
    /**
     * This is the latest parameter change not yet sent; a newer one replaces it.
     */
    private JSONObject pendingParameter;
    private boolean parameterSending;
    private boolean parameterDragging;

    private boolean modelsExpanded;
    private int generation;

    private LinearLayout inlineModelPanel;
    private int modelRevision;
    private String modelSearch = "";

    private NativeTunerMeter tunerMeter;
    private TextView tunerReadout;
    private TextView tunerCents;
    private TextView tunerReference;
    private MaterialSwitch tunerMute;
    // Set while the mute switch is updated from device state rather than by the user.
    private boolean refreshingTuner;

    private void renameProcessorPreset() {
        String ownerIdentity = processor.optString("identity");
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(processor.optJSONObject("preset").optString("name"));
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(NativeLanguage.text("预设名称"))
                .setView(input)
                .setNegativeButton(NativeLanguage.text("取消"), null)
                .setPositiveButton(NativeLanguage.text("保存"), null)
                .create();
        // The button's listener is replaced after show so that a rejected name keeps the dialog
        // open. The default handler would dismiss it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = input.getText().toString();
            // Preset names are limited to 1-16 printable ASCII characters.
            if (!name.matches("[ -~]{1,16}")) {
                input.setError("请输入 1–16 个英文字符");
                return;
            }
            // The save is refused if the processor identity differs from the one captured when the
            // dialog opened.
            boolean unchanged = ownerIdentity.equals(processor.optString("identity"));
            dialog.dismiss();
            if (!unchanged) {
                error("预设已变化，请重新编辑");
                return;
            }
            command("save", Json.object("name", name));
        }));
        dialog.show();
    }

    /**
     * This key tracks structure rather than continuous values. A parameter without options
     * contributes everything except its value, plus whether it has one, so moving it alone leaves
     * the key unchanged. Option parameters keep their value, and the tuner adds only its active
     * flag.
     */
    private String processorKey() {
        StringBuilder sb = new StringBuilder(processor.optString("mode") + "|" + processor.optString("identity")
                + "|" + slot + "|"
                + processor.optBoolean("busy") + "|" + processor.optBoolean("connected") + "|"
                + processor.optJSONObject("preset") + "|" + processor.optJSONArray("slots"));
        JSONArray parameters = processor.optJSONArray("parameters");
        if (parameters != null) {
            for (int index = 0; index < parameters.length(); index++) {
                JSONObject parameter = copy(parameters.optJSONObject(index));
                boolean hasValue = !parameter.isNull("value");
                if (parameter.optJSONArray("options") == null || parameter.optJSONArray("options").length() == 0) {
                    parameter.remove("value");
                }
                sb.append(parameter).append(hasValue);
            }
        }
        JSONObject tuner = processor.optJSONObject("tuner");
        if (tuner != null) {
            sb.append(tuner.optBoolean("active"));
        }
        return sb.toString();
    }

    /**
     * When the id is absent this returns an empty object, which isNull("value") treats as having
     * no value, so callers skip it.
     */
    private JSONObject currentParameter(int id) {
        JSONArray parameters = processor.optJSONArray("parameters");
        if (parameters != null) {
            for (int index = 0; index < parameters.length(); index++) {
                JSONObject parameter = parameters.optJSONObject(index);
                if (parameter.optInt("id") == id) {
                    return parameter;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Option parameters show the label whose value matches within 0.00001, or a dash if none does.
     * Others take decimals from step: 1 or more gives 0, 0.1 gives 1, 0.01 gives 2, smaller gives
     * 3. For example, step 0.1, value 3.14159 and unit "dB" give "3.1 dB". Locale.ROOT keeps the
     * decimal point a period.
     */
    private String parameterDisplay(JSONObject parameter, double value) {
        JSONArray options = parameter.optJSONArray("options");
        if (options != null && options.length() > 0) {
            for (int index = 0; index < options.length(); index++) {
                JSONObject option = options.optJSONObject(index);
                if (Math.abs(option.optDouble("value") - value) < 0.00001) {
                    return option.optString("label");
                }
            }
            return "—";
        }
        double step = parameter.optDouble("step", 0.01);
        int decimals = step >= 1 ? 0 : step >= 0.1 ? 1 : step >= 0.01 ? 2 : 3;
        String unit = parameter.optString("unit");
        return String.format(Locale.ROOT, "%." + decimals + "f", value) + (unit.isEmpty() ? "" : " " + unit);
    }

    /**
     * The reference is clamped to 425–455 Hz, so from 454 with delta +5 the request is 455. The
     * current mute state is resent as 1 or 0.
     */
    private void adjustTunerReference(int delta) {
        JSONObject tuner = processor.optJSONObject("tuner");
        if (tuner == null) {
            return;
        }
        command(
                "tunerSettings",
                Json.object(
                        "value",
                        Math.max(425.0, Math.min(455.0, tuner.optDouble("reference", 440.0) + delta)),
                        "muted",
                        tuner.optBoolean("muted") ? 1 : 0));
    }

    private void refreshParameterValues() {
        refreshTuner();
        for (Map.Entry<Integer, NativeKnob> entry : parameterKnobs.entrySet()) {
            JSONObject parameter = currentParameter(entry.getKey());
            if (parameter.isNull("value")) {
                continue;
            }
            entry.getValue().updateValue(parameter.optDouble("value"));
            Button valueText = parameterValues.get(entry.getKey());
            if (valueText != null) {
                valueText.setText(NativeLanguage.text(parameterDisplay(parameter, parameter.optDouble("value"))));
            }
        }
    }

    private void refreshTuner() {
        JSONObject tuner = processor.optJSONObject("tuner");
        if (tuner == null) {
            return;
        }
        if (tunerReadout != null) {
            String readout = tuner.optBoolean("signal") ? tuner.optString("note", "—") : "—";
            // Cents are shown only with a signal, signed with one decimal, e.g. "+3.2 cent".
            String cents = tuner.optBoolean("signal") && !tuner.isNull("cents")
                    ? String.format(Locale.ROOT, "%+.1f cent", tuner.optDouble("cents"))
                    : "";
            tunerReadout.setText(NativeLanguage.text(readout));
            if (tunerCents != null) {
                tunerCents.setText(NativeLanguage.text(cents));
            }
        }
        if (tunerMeter != null) {
            tunerMeter.update(tuner.optDouble("offset", 0), tuner.optBoolean("signal"));
        }
        if (tunerReference != null) {
            // The reference is rounded to whole hertz, e.g. 440.4 shows as "440 Hz".
            tunerReference.setText(
                    NativeLanguage.text(Math.round(tuner.optDouble("reference", 440)) + " Hz"));
        }
        if (tunerMute != null) {
            // setChecked notifies the switch's listener synchronously, so the flag must wrap the
            // call for the listener to tell device updates from user taps.
            refreshingTuner = true;
            tunerMute.setChecked(tuner.optBoolean("muted"));
            refreshingTuner = false;
        }
    }

    /**
     * This overwrites any unsent request, even one for a different parameter, so only the newest
     * queued change is ever sent.
     */
    private void queueParameter(int id, double value) {
        pendingParameter = Json.object(
                "mode",
                processor.optString("mode"),
                "identity",
                processor.optString("identity"),
                "op",
                "parameter",
                "slot",
                slot,
                "parameter",
                id,
                "value",
                value);
        flushParameter();
    }

    /**
     * Only one parameter request is in flight at a time. On success, parameterSending stays set
     * for another 65 ms, so a drag sends at most one value per round trip plus 65 ms, and values
     * queued meanwhile collapse into the newest one.
     */
    private void flushParameter() {
        if (parameterSending || pendingParameter == null) {
            return;
        }
        JSONObject request = pendingParameter;
        pendingParameter = null;
        // Replies from an older generation are dropped without touching any state.
        int owner = generation;
        parameterSending = true;
        session.request(
                "/api/processor_set",
                request,
                new Reply() {
                    @Override
                    public void ok(Object result) {
                        if (owner != generation) {
                            return;
                        }
                        main.postDelayed(
                                () -> {
                                    if (owner != generation) {
                                        return;
                                    }
                                    parameterSending = false;
                                    if (pendingParameter != null) {
                                        flushParameter();
                                        return;
                                    }
                                    // After the last queued value is sent, the processor is read
                                    // back only when no drag is in progress.
                                    if (!parameterDragging) {
                                        readProcessor();
                                    }
                                },
                                65);
                    }

                    // On failure the queue and any knob drag are abandoned, the error is shown and
                    // the state is read again.
                    @Override
                    public void fail(String message) {
                        if (owner != generation) {
                            return;
                        }
                        parameterSending = false;
                        pendingParameter = null;
                        parameterDragging = false;
                        for (NativeKnob knob : parameterKnobs.values()) {
                            knob.cancelGesture();
                        }
                        error(message);
                        readProcessor();
                    }
                });
    }

    /**
     * Parameters without a value cannot be edited, and nothing can be edited while the tuner is
     * active. Identity and slot are captured so that a choice made after the preset or slot
     * changed is refused instead of sent.
     */
    private void parameter(JSONObject parameter) {
        if (parameter.isNull("value")) {
            return;
        }
        if (processor.optJSONObject("tuner") != null && processor.optJSONObject("tuner").optBoolean("active")) {
            error("请先关闭调音表");
            return;
        }
        String ownerIdentity = processor.optString("identity");
        int ownerSlot = slot;
        JSONArray options = parameter.optJSONArray("options");
        if (options != null && options.length() > 0) {
            String[] labels = new String[options.length()];
            for (int index = 0; index < labels.length; index++) {
                labels[index] = options.optJSONObject(index).optString("label");
            }
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(NativeLanguage.text(parameter.optString("name")))
                    .setItems(NativeLanguage.items(labels), (dialog, which) -> {
                        if (ownerIdentity.equals(processor.optString("identity")) && ownerSlot == slot) {
                            command(
                                    "parameter",
                                    Json.object(
                                            "slot",
                                            slot,
                                            "parameter",
                                            parameter.optInt("id"),
                                            "value",
                                            options.optJSONObject(which).optDouble("value")));
                        } else {
                            error("预设或模型已变化，请重新编辑");
                        }
                    })
                    .show();
            return;
        }

        TextInputLayout layout = new TextInputLayout(activity);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setHint(NativeLanguage.text(parameterTitle(parameter.optString("name"))));
        layout.setHelperText(parameter.optString("min") + " — " + parameter.optString("max")
                + " " + parameter.optString("unit"));
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(parameter.optString("value"));
        layout.addView(input);
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(24), dp(8), dp(24), 0);
        content.addView(layout, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(NativeLanguage.text("调节参数"))
                .setView(content)
                .setNegativeButton(NativeLanguage.text("取消"), null)
                .setPositiveButton(NativeLanguage.text("确定"), null)
                .create();
        // As in the rename dialog, invalid input keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                double requested = Double.parseDouble(input.getText().toString());
                // Bounds are inclusive. NaN and infinities are refused, and unparsable text
                // reaches the same catch through NumberFormatException.
                if (!Double.isFinite(requested)
                        || requested < parameter.optDouble("min")
                        || requested > parameter.optDouble("max")) {
                    throw new Exception();
                }
                if (!ownerIdentity.equals(processor.optString("identity")) || ownerSlot != slot) {
                    dialog.dismiss();
                    error("预设或模型已变化，请重新编辑");
                    return;
                }
                dialog.dismiss();
                command("parameter", Json.object("slot", slot, "parameter", parameter.optInt("id"), "value", requested));
            } catch (Exception invalid) {
                layout.setError("请输入范围内的数值");
            }
        }));
        dialog.show();
    }

    /**
     * Bumping the revision invalidates every model request and retry already in flight.
     */
    private void closeInlineModels() {
        modelsExpanded = false;
        modelRevision++;
        if (inlineModelPanel != null) {
            inlineModelPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Opening reads the slot's state first and replaces processor with it, then loads models for
     * that identity.
     */
    private void toggleInlineModels() {
        if (modelsExpanded) {
            closeInlineModels();
            return;
        }
        if (inlineModelPanel == null) {
            return;
        }
        modelsExpanded = true;
        modelSearch = "";
        int revision = ++modelRevision;
        int selected = slot;
        int screen = generation;
        inlineModelPanel.setVisibility(View.VISIBLE);
        inlineModelPanel.removeAllViews();
        inlineModelPanel.addView(label("正在读取模型…", 14));
        session.request(
                "/api/processor_state?slot=" + selected,
                null,
                new Reply() {
                    @Override
                    public void ok(Object body) {
                        if (revision != modelRevision || screen != generation || selected != slot) {
                            return;
                        }
                        processor = (JSONObject) body;
                        loadInlineModels(
                                selected,
                                processor.optString("identity"),
                                revision,
                                screen,
                                0,
                                new ArrayList<>(),
                                true);
                    }

                    @Override
                    public void fail(String message) {
                        modelFailure(message, revision);
                    }
                });
    }

    private void modelFailure(String message, int revision) {
        if (revision != modelRevision || !modelsExpanded || inlineModelPanel == null) {
            return;
        }
        inlineModelPanel.removeAllViews();
        inlineModelPanel.addView(label(message, 13));
        // Closing first bumps the revision, so reopening starts with a fresh revision and an empty
        // search.
        inlineModelPanel.addView(compactButton("重新读取", () -> {
            closeInlineModels();
            toggleInlineModels();
        }));
    }

    /**
     * This loads one page of up to 80 models at offset and appends it to models, which carries
     * across pages. The panel is rebuilt from the whole list each time. allowRetry is true only
     * for the first call from toggleInlineModels.
     */
    private void loadInlineModels(
            int selected,
            String owner,
            int revision,
            int screen,
            int offset,
            List<JSONObject> models,
            boolean allowRetry) {
        session.request(
                "/api/processor_models?slot=" + selected + "&offset=" + offset + "&limit=80",
                null,
                new Reply() {
                    @Override
                    public void ok(Object body) {
                        // The reply is stale if the panel was closed or reopened, the screen
                        // generation changed or the slot switched.
                        if (revision != modelRevision || screen != generation || selected != slot || !modelsExpanded) {
                            return;
                        }
                        if (!owner.equals(processor.optString("identity"))) {
                            modelFailure("预设已变化，请重新读取", revision);
                            return;
                        }
                        JSONObject response = (JSONObject) body;
                        JSONArray items = response.optJSONArray("items");
                        // The first page may come back empty right after a state read; retry it once.
                        if ((items == null || items.length() == 0) && models.isEmpty() && allowRetry) {
                            main.postDelayed(
                                    () -> {
                                        // Only the revision is checked here. The retried call's ok
                                        // handler checks the rest.
                                        if (revision == modelRevision) {
                                            loadInlineModels(selected, owner, revision, screen, offset, models, false);
                                        }
                                    },
                                    250);
                            return;
                        }
                        if (items != null) {
                            for (int index = 0; index < items.length(); index++) {
                                models.add(items.optJSONObject(index));
                            }
                        }
                        inlineModelPanel.removeAllViews();
                        inlineModelPanel.addView(
                                compactButton("选择模型 · 收起", () -> closeInlineModels()));
                        if (models.isEmpty()) {
                            modelFailure("暂未读到模型", revision);
                            return;
                        }
                        EditText search = new EditText(activity);
                        search.setSingleLine();
                        search.setHint(NativeLanguage.text("搜索模型"));
                        search.setContentDescription(NativeLanguage.text("搜索模型"));
                        // The filter is kept in modelSearch so it survives the rebuild after
                        // loading more.
                        search.setText(modelSearch);
                        inlineModelPanel.addView(search, new LinearLayout.LayoutParams(-1, dp(46)));
                        ScrollView scroll = new ScrollView(activity);
                        LinearLayout list = new LinearLayout(activity);
                        list.setOrientation(LinearLayout.VERTICAL);
                        scroll.addView(list);
                        Consumer<String> render = filter -> {
                            list.removeAllViews();
                            for (JSONObject model : models) {
                                // This is a case-insensitive substring match, and an empty filter
                                // keeps every model.
                                if (!model.optString("label").toLowerCase(Locale.ROOT)
                                        .contains(filter.toLowerCase(Locale.ROOT))) {
                                    continue;
                                }
                                Button item = compactButton(model.optString("label", "—"), () -> {
                                    // The check is repeated on tap because the list can stay open
                                    // while the slot or preset changes.
                                    if (revision != modelRevision
                                            || selected != slot
                                            || !owner.equals(processor.optString("identity"))) {
                                        modelFailure("配置已变化，请重新读取", revision);
                                        return;
                                    }
                                    closeInlineModels();
                                    command(
                                            "model",
                                            Json.object(
                                                    "slot",
                                                    selected,
                                                    "modelId",
                                                    model.optString("value")));
                                });
                                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                                list.addView(item, new LinearLayout.LayoutParams(-1, dp(46)));
                            }
                            if (list.getChildCount() == 0) {
                                list.addView(label("未找到模型", 13));
                            }
                        };
                        render.accept(modelSearch);
                        search.addTextChangedListener(
                                new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(
                                            CharSequence value, int start, int count, int after) {}

                                    @Override
                                    public void onTextChanged(
                                            CharSequence value, int start, int before, int count) {
                                        modelSearch = value.toString();
                                        render.accept(modelSearch);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable value) {}
                                });
                        inlineModelPanel.addView(
                                scroll,
                                new LinearLayout.LayoutParams(-1, dp(Math.min(240, models.size() * 46))));
                        // A missing total reads as 0, which means no button. Later pages use
                        // models.size() as offset, e.g. 80 after the first full page.
                        if (models.size() < response.optInt("total")) {
                            // The click listener is attached afterwards because it refers to more,
                            // which a lambda in more's own initializer cannot do.
                            Button more = compactButton("加载更多", () -> {});
                            more.setOnClickListener(value -> {
                                more.setEnabled(false);
                                more.setText(NativeLanguage.text("正在读取…"));
                                loadInlineModels(
                                        selected,
                                        owner,
                                        revision,
                                        screen,
                                        models.size(),
                                        models,
                                        false);
                            });
                            inlineModelPanel.addView(more);
                        }
                    }

                    @Override
                    public void fail(String message) {
                        modelFailure(message, revision);
                    }
                });
    }

    /**
     * The choice is bound to the identity and slot current at the time of the call.
     */
    private void processorChoices(String title, int index, List<JSONObject> items) {
        processorChoices(title, index, items, processor.optString("identity"), slot);
    }

}
