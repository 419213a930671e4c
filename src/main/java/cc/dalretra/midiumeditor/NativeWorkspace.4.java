package cc.dalretra.midiumeditor;

import android.content.ClipData;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWorkspace {
    private LinearLayout body;
    private ScrollView contentScroll;
    private JSONObject editorContext;
    private int editorHeaderChildren;
    private JSONObject editorPreset;
    private int editorSlot;
    private Map<String, View> embeddedControls;
    private LinearLayout embeddedFormHost;
    private JSONObject inlineEnabledOwner;
    private int pendingEditorScroll;
    private String editAction = "press";
    private String messageContextKey = "";
    private final Set<Integer> draftMessageSlots = new HashSet<>();
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;

    private void presetPage(JSONObject context, JSONObject preset) {
        editorContext = context;
        editorPreset = preset;
        // When header rows exist they stay, and only the rows after them are rebuilt.
        if (editorHeaderChildren > 0) {
            // Keep the header rows, drop everything below them.
            while (body.getChildCount() > editorHeaderChildren) {
                body.removeViewAt(editorHeaderChildren);
            }
        } else {
            body.removeAllViews();
        }
        JSONObject actions = preset.optJSONObject("actions");
        JSONObject actionState = actions == null ? null : actions.optJSONObject(editAction);
        // Without state for this action the page shows only a notice, with no header and no slots.
        if (actionState == null) {
            body.addView(label("\u8bf7\u5347\u7ea7\u652f\u6301\u6b64\u52a8\u4f5c\u7684\u56fa\u4ef6", 14));
            return;
        }
        JSONObject actionTarget = copy(context);
        put(actionTarget, "actionName", editAction);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(80);
        LinearLayout actionColumn = new LinearLayout(activity);
        actionColumn.setOrientation(1);
        TextView actionLabel = plainLabel("\u89e6\u53d1\u52a8\u4f5c", 12, -5789785);
        actionLabel.setPadding(0, 0, 0, dp(6));
        actionColumn.addView(actionLabel);
        Spinner actionSpinner = new NativeSpinner(activity);
        String[] actionNames = {"\u6309\u4e0b", "\u91ca\u653e", "\u957f\u6309", "\u53cc\u51fb",
                "\u53d6\u6d88\u9009\u4e2d", "\u957f\u6309\u91ca\u653e"};
        actionSpinner.setBackgroundResource(0);
        actionSpinner.setPadding(0, 0, 0, 0);
        actionSpinner.setAdapter(new NativeSelectAdapter(activity, actionNames));
        // An action missing from ACTIONS gives -1, which is clamped to the first entry.
        actionSpinner.setSelection(Math.max(0, Arrays.asList(NativePresetCodec.ACTIONS).indexOf(editAction)));
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // NativePresetCodec.ACTIONS and actionNames must share the same order, because a
                // position in one is used as an index into the other.
                String action = NativePresetCodec.ACTIONS[position];
                // The spinner reports its initial selection after setAdapter. Rebuilding only on a
                // real change stops the page from redrawing itself endlessly.
                if (!action.equals(editAction)) {
                    editAction = action;
                    editorSlot = 0;
                    presetPage(context, preset);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, dp(48), 1.0F);
        // The height becomes wrap-content (-2); the dp(48) passed to the constructor is
        // overridden.
        columnParams.height = -2;
        columnParams.setMargins(0, 0, dp(16), 0);
        actionColumn.addView(actionSpinner, new LinearLayout.LayoutParams(-1, dp(46)));
        header.addView(actionColumn, columnParams);
        boolean cycleEnabled = actionState.optBoolean("cycleEnabled");
        MaterialSwitch cycleSwitch = nativeSwitch();
        cycleSwitch.setText(NativeLanguage.text("\u5faa\u73af"));
        cycleSwitch.setChecked(cycleEnabled);
        cycleSwitch.setOnCheckedChangeListener((button, checked) -> {
            // setChecked below fires this listener again with the stored value. This early return
            // keeps that second call from posting.
            if (checked == cycleEnabled) {
                return;
            }
            // Show the stored state until the refresh brings the new one.
            cycleSwitch.setChecked(cycleEnabled);
            JSONObject fields = copy(actionTarget);
            put(fields, "cycleEnabled", checked ? 1 : 0);
            post("/api/set_action", fields, session::refresh);
        });
        header.addView(cycleSwitch);
        body.addView(header);
        JSONArray messages = actionState.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            return;
        }
        // Drafts belong to one owner, bank, page, scope, profile, index and action. Any change in
        // this key discards them, so a draft never follows the user onto another control.
        String contextKey = context.optString("_nativeOwner") + ":" + context.optString("bank") + ":"
                + context.optString("page") + ":" + context.optString("scope") + ":" + context.optString("profile")
                + ":" + context.optString("index") + ":" + editAction;
        if (!contextKey.equals(messageContextKey)) {
            draftMessageSlots.clear();
            messageContextKey = contextKey;
        }
        // Drop drafts whose slot no longer exists or whose stored message is now enabled. Such a
        // message is shown as a normal slot, so its draft mark is no longer needed.
        draftMessageSlots.removeIf(slot -> slot >= messages.length()
                || messages.optJSONObject(slot).optBoolean("enabled"));
        List<Integer> visibleSlots = new ArrayList<>();
        int firstFree = -1;
        // Visible slots are the enabled messages plus the drafts. firstFree is the lowest slot
        // that is neither, and the add button claims it. Example: enabled flags [true, false,
        // true, false] with no drafts give visible [0, 2] and firstFree 1.
        for (int index = 0; index < messages.length(); index++) {
            if (!draftMessageSlots.contains(index) && !messages.optJSONObject(index).optBoolean("enabled")) {
                if (firstFree < 0) {
                    firstFree = index;
                }
            } else {
                visibleSlots.add(index);
            }
        }
        // Keep the selected slot only while it is still shown. Otherwise fall back to the first
        // visible slot, or -1 when none is visible, which skips the inline editor below.
        if (!visibleSlots.contains(editorSlot)) {
            editorSlot = visibleSlots.isEmpty() ? -1 : visibleSlots.get(0);
        }
        HorizontalScrollView slotScroll = new HorizontalScrollView(activity);
        slotScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout slotRow = new LinearLayout(activity);
        for (Integer boxedSlot : visibleSlots) {
            int slot = boxedSlot;
            JSONObject message = messages.optJSONObject(slot);
            StringBuilder caption = new StringBuilder("#").append(slot + 1).append("\n");
            String title;
            if (draftMessageSlots.contains(slot)) {
                title = "\u65b0\u6d88\u606f";
            } else if (message.optString("type").equals("NOTE")) {
                title = standardLabel("notes", message.optInt("number"));
            } else {
                title = message.optString("type").equals("HID")
                        ? standardLabel(message.optInt("channel") == 2 ? "media" : "keys", message.optInt("number"))
                        : message.optString("type");
            }
            Button button = compactButton(caption.append(title).toString(), () -> {
                // Tapping the already selected slot opens its menu. Tapping any other slot selects
                // it and redraws the page.
                if (editorSlot == slot) {
                    messageMenu(context, preset, editAction, slot);
                    return;
                }
                editorSlot = slot;
                presetPage(context, preset);
            });
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setMaxLines(2);
            button.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
            button.setTextColor(!message.optBoolean("enabled")
                    && !draftMessageSlots.contains(slot) ? -7169369 : -1183499);
            button.setBackgroundTintList(ColorStateList.valueOf(slot == editorSlot ? -15568978 : -15921907));
            ((MaterialButton) button).setCornerRadius(dp(12));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(88), dp(66));
            buttonParams.rightMargin = dp(8);
            slotRow.addView(button, buttonParams);
            button.setOnLongClickListener(view -> {
                // If the drag cannot start, the long press opens the slot menu instead. Returning
                // true marks the long press as handled either way.
                if (!view.startDragAndDrop(ClipData.newPlainText("MIDIUM message", String.valueOf(slot)),
                        new View.DragShadowBuilder(view), new MessageDrag(context, preset, editAction, slot), 0)) {
                    messageMenu(context, preset, editAction, slot);
                }
                return true;
            });
            button.setOnDragListener((view, event) -> {
                if (!(event.getLocalState() instanceof MessageDrag)) {
                    return false;
                }
                MessageDrag drag = (MessageDrag) event.getLocalState();
                // Accept only drags from this same context (compared as JSON text) and action.
                // Returning false for any other drag means this button does not take part in it.
                if (drag.context.toString().equals(context.toString()) && drag.action.equals(editAction)) {
                    // 3 is the drop event.
                    if (event.getAction() == 3) {
                        if (drag.from == slot) {
                            messageMenu(context, preset, editAction, slot);
                        } else {
                            // Remove then insert moves one message and shifts the rest. Example:
                            // rows [a, b, c, d] dragged from 0 to 2 become [b, c, a, d].
                            editMessageRows(drag.context, drag.preset, drag.action,
                                    rows -> rows.add(slot, rows.remove(drag.from)));
                        }
                    }
                    return true;
                }
                return false;
            });
        }
        if (firstFree >= 0) {
            int addSlot = firstFree;
            Button add = compactButton("+\n\u6dfb\u52a0\u6d88\u606f", () -> {
                draftMessageSlots.add(addSlot);
                editorSlot = addSlot;
                presetPage(context, preset);
            });
            add.setContentDescription(NativeLanguage.text("\u6dfb\u52a0\u6d88\u606f"));
            add.setBackgroundTintList(ColorStateList.valueOf(-15921907));
            ((MaterialButton) add).setCornerRadius(dp(12));
            slotRow.addView(add, new LinearLayout.LayoutParams(dp(88), dp(66)));
        }
        slotScroll.addView(slotRow);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, dp(76));
        scrollParams.topMargin = dp(8);
        scrollParams.bottomMargin = dp(10);
        body.addView(slotScroll, scrollParams);
        if (editorSlot >= 0) {
            JSONObject message = copy(messages.optJSONObject(editorSlot));
            // A draft slot is stored as disabled, but its editor starts with enabled set.
            if (draftMessageSlots.contains(editorSlot)) {
                put(message, "enabled", true);
            }
            // The slot index tells the inline editor which message of the action it edits.
            put(actionTarget, "slot", editorSlot);
            inlineMessage(actionTarget, message);
        }
        // The scroll request is used once. It is posted so that it runs after the rebuilt views
        // have been laid out.
        int scroll = pendingEditorScroll;
        if (scroll > 0) {
            pendingEditorScroll = 0;
            contentScroll.post(() -> contentScroll.scrollTo(0, scroll));
        }
    }

    /**
     * Each call returns a new list, so the caller may insert into it. LOOP, POD_BLACK and REALTIME
     * are added only when the model or device state reports support.
     */
    private List<String> editableMessageTypes() {
        List<String> types = new ArrayList<>(Arrays.asList("CC", "CC_TOGGLE", "PC", "NOTE", "SYSEX", "CLOCK",
                "RELAY", "HID", "PAGE", "WAVEFORM", "BANK", "KPP", "QC_MINI", "GP", "SONIC", "ZOOM", "SPARK", "TONEX",
                "NANO", "TITLE", "EXP"));
        if (session.model.equals("MIDIUM6")) {
            types.add("LOOP");
        }
        JSONObject deviceSettings = session.state.optJSONObject("deviceSettings");
        if (deviceSettings != null && deviceSettings.optBoolean("podSupport")) {
            types.add("POD_BLACK");
        }
        if (session.state.optBoolean("realtimeSupport")) {
            types.add("REALTIME");
        }
        return types;
    }

    private Spinner inlineSelector(LinearLayout host, String title, List<String> options, int selected) {
        host.addView(plainLabel(title, 12, -5789785));
        Spinner spinner = new NativeSpinner(activity);
        spinner.setBackgroundResource(0);
        spinner.setPadding(0, 0, 0, 0);
        spinner.setAdapter(new NativeSelectAdapter(activity, options));
        // A missing selection (-1) shows the first option.
        spinner.setSelection(Math.max(0, selected));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(6);
        params.bottomMargin = dp(14);
        host.addView(spinner, params);
        return spinner;
    }

    /**
     * The delay and cycle-group inputs exist only in the EXP form. Their text is copied into the
     * draft before a rebuild so the entered values survive. "dm" is stored under "delayMs". The
     * values are stored as text, not numbers.
     */
    private void retainInlineCommon(JSONObject draft) {
        if (embeddedControls == null) {
            return;
        }
        for (String key : new String[] {"dm", "cycleGroup"}) {
            View control = embeddedControls.get(key);
            if (control instanceof EditText) {
                put(draft, key.equals("dm") ? "delayMs" : key, ((EditText) control).getText().toString());
            }
        }
    }

    /**
     * Only type, channel, number and value are reset, plus empty title fields for TITLE. Delay and
     * cycle group stay in the draft. KPP and EXP use channel 0; every other type uses channel 1.
     */
    private void resetInlineType(JSONObject draft, String type) {
        put(draft, "type", type);
        put(draft, "channel", !type.equals("KPP") && !type.equals("EXP") ? 1 : 0);
        put(draft, "number",
                type.equals("NOTE") ? 60
                : type.equals("HID") ? 44 : type.equals("RELAY") ? 128 : type.equals("CLOCK") ? 64
                : type.equals("EXP") ? 11 : 0);
        int value;
        if (type.equals("NOTE")) {
            value = 127;
        } else if (type.equals("CLOCK")) {
            value = 120;
        } else if (type.equals("BANK") || type.equals("EXP")) {
            value = 1;
        } else {
            value = 0;
        }
        put(draft, "value", value);
        if (type.equals("TITLE")) {
            put(draft, "title", "");
            put(draft, "heading", "");
        }
    }

    private void inlineMessage(JSONObject context, JSONObject message) {
        JSONObject draft = copy(message);
        JSONObject target = copy(context);
        // target holds enabled as 1/0 for posting, while the draft holds a boolean. The switch
        // listener keeps both in step.
        put(target, "enabled", message.optBoolean("enabled") ? 1 : 0);
        inlineEnabledOwner = target;
        LinearLayout card = dashboardCard();
        card.setBackground(panelBackground(-15921907, 18, 0));
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(16);
        titleRow.addView(plainLabel("\u6d88\u606f #" + (context.optInt("slot") + 1), 18, -1118482),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        MaterialSwitch enabled = nativeSwitch();
        enabled.setContentDescription(NativeLanguage.text("\u542f\u7528\u6d88\u606f"));
        enabled.setText(NativeLanguage.text(""));
        enabled.setChecked(message.optBoolean("enabled"));
        enabled.setOnCheckedChangeListener((button, checked) -> {
            put(target, "enabled", checked ? 1 : 0);
            put(draft, "enabled", checked);
        });
        card.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(42)));
        LinearLayout enabledRow = new LinearLayout(activity);
        enabledRow.setGravity(16);
        enabledRow.addView(plainLabel("\u542f\u7528\u6d88\u606f", 16, -1118482),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        enabledRow.addView(enabled);
        card.addView(enabledRow, new LinearLayout.LayoutParams(-1, dp(52)));
        List<String> types = editableMessageTypes();
        // TEMPLATE at index 0 is an action, not a type. A stored type missing from the list is
        // appended so it stays selectable.
        types.add(0, "TEMPLATE");
        if (!types.contains(draft.optString("type"))) {
            types.add(draft.optString("type"));
        }
        Spinner typeSpinner = inlineSelector(card, "\u7c7b\u578b", types, types.indexOf(draft.optString("type", "CC")));
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(1);
        card.addView(fields);
        body.addView(card);
        renderInlineFields(target, draft, fields);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String type = types.get(position);
                if (type.equals("TEMPLATE")) {
                    // Template is an action, not a type: restore the current type first.
                    typeSpinner.setSelection(types.indexOf(draft.optString("type")));
                    retainInlineCommon(draft);
                    pickMessageTemplate(template -> {
                        String templateType = template.optString("type");
                        put(draft, "type", templateType);
                        put(draft, "channel", 1);
                        // A PC template puts its min in number and 0 in value. Other templates
                        // take their number and put min in value.
                        put(draft, "number",
                                templateType.equals("PC") ? template.optInt("min") : template.optInt("number"));
                        put(draft, "value", templateType.equals("PC") ? 0 : template.optInt("min"));
                        put(draft, "enabled", true);
                        enabled.setChecked(true);
                        typeSpinner.setSelection(types.indexOf(templateType));
                        renderInlineFields(target, draft, fields);
                    });
                    return;
                }
                if (type.equals(draft.optString("type"))) {
                    return;
                }
                retainInlineCommon(draft);
                resetInlineType(draft, type);
                renderInlineFields(target, draft, fields);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void renderInlineFields(JSONObject target, JSONObject draft, LinearLayout embeddedFormHost) {
        embeddedFormHost.removeAllViews();
        embeddedFormHost.addView(label("\u529f\u80fd\u8bbe\u7f6e", 16));
        embeddedControls = null;
        String type = draft.optString("type");
        JSONObject fields = copy(target);
        put(fields, "type", type);
        Object zero = 0;
        if (commandChoices(type).length() > 0 && commandChoices(type).optJSONObject(0).has("category")) {
            nanoCategorySelector(embeddedFormHost, target, draft);
        }
        JSONArray commands;
        try {
            // Parsing the text gives an independent array, so appending the placeholder below does
            // not change the array commandChoices returned.
            commands = new JSONArray(commandsInCategory(type, draft.optInt("number")).toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        if (commands.length() > 0) {
            int selected = -1;
            List<String> names = new ArrayList<>();
            for (int index = 0; index < commands.length(); index++) {
                JSONObject command = commands.optJSONObject(index);
                names.add(command.optString("displayName", command.optString("name")));
                if (command.optInt("id") == draft.optInt("number")) {
                    selected = index;
                }
            }
            // A stored number matching no command gets a placeholder entry at the end of the list.
            // selected points at that entry.
            if (selected < 0) {
                // Keep an unknown stored command selectable.
                selected = commands.length();
                commands.put(Json.object("id", draft.optInt("number"), "displayName",
                        "\u5f53\u524d\u529f\u80fd\uff08\u4fdd\u7559\uff09", "min", zero, "max", 255,
                        "showValue", false, "defaultValue", draft.optInt("value")));
                names.add("\u5f53\u524d\u529f\u80fd\uff08\u4fdd\u7559\uff09");
            }
            Spinner commandSpinner = inlineSelector(embeddedFormHost, "\u529f\u80fd", names, selected);
            LinearLayout values = new LinearLayout(activity);
            values.setOrientation(1);
            embeddedFormHost.addView(values);
            renderInlineCommand(fields, draft, commands.optJSONObject(selected), values);
            commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    JSONObject command = commands.optJSONObject(position);
                    int commandId = command.optInt("id");
                    // The spinner also reports its initial selection. An unchanged id keeps the
                    // stored value and channel.
                    if (commandId == draft.optInt("number")) {
                        return;
                    }
                    retainInlineCommon(draft);
                    put(draft, "number", commandId);
                    // The value starts at defaultValue, or at min when there is none. It is
                    // lowered by one for command 0 on every type except QC_MINI, and for KPP
                    // commands 23 and 24. Example: a defaultValue of 1 is stored as 0.
                    int value = command.optInt("defaultValue", command.optInt("min"));
                    if (commandId == 0 && !type.equals("QC_MINI")) {
                        value--;
                    }
                    if (type.equals("KPP") && (commandId == 23 || commandId == 24)) {
                        value--;
                    }
                    JSONArray parameterOptions = command.optJSONArray("parameterOptions");
                    // KPP command 0 uses channel 0. Any other command uses the value of its first
                    // parameter option, or 1 when it has none.
                    put(draft, "channel",
                            !type.equals("KPP") || commandId != 0
                            ? parameterOptions != null && parameterOptions.length() > 0
                                    ? parameterOptions.optJSONObject(0).optInt("value") : 1
                            : 0);
                    put(draft, "value", value);
                    renderInlineCommand(fields, draft, command, values);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            return;
        }
        if (type.equals("EXP")) {
            embeddedFormHost.addView(compactButton("\u7f16\u8f91\u8868\u60c5\u6620\u5c04", () -> {
                retainInlineCommon(draft);
                JSONObject expressionFields = copy(fields);
                // When the target has no enabled value, the mapping editor receives 1.
                put(expressionFields, "enabled", target.optInt("enabled", 1));
                put(expressionFields, "dm", draft.optInt("delayMs"));
                put(expressionFields, "cycleGroup", draft.optInt("cycleGroup"));
                expressionMessage(expressionFields, draft);
            }), new LinearLayout.LayoutParams(-1, dp(48)));
            embeddedControls = new LinkedHashMap<>();
            String[][] inputs = {{"dm", "\u5ef6\u8fdf\uff08\u6beb\u79d2\uff09"},
                    {"cycleGroup", "\u5faa\u73af\u5206\u7ec4\uff080 \u4e0d\u53c2\u4e0e\uff09"}};
            for (String[] input : inputs) {
                embeddedFormHost.addView(label(input[1], 12));
                EditText text = new EditText(activity);
                text.setSingleLine();
                text.setInputType(2);
                text.setText(draft.optString(input[0].equals("dm") ? "delayMs" : input[0], "0"));
                embeddedFormHost.addView(text, new LinearLayout.LayoutParams(-1, dp(46)));
                embeddedControls.put(input[0], text);
            }
        } else {
            // The ordinary form renders into this host while it is set.
            this.embeddedFormHost = embeddedFormHost;
            try {
                JSONObject formDraft = copy(draft);
                // The ordinary form reads the delay under "dm". It is 0 when the draft has no
                // delay.
                put(formDraft, "dm", draft.has("delayMs") ? draft.opt("delayMs") : zero);
                ordinaryMessageForm(fields, formDraft);
            } finally {
                this.embeddedFormHost = null;
            }
            if (type.equals("WAVEFORM")) {
                embeddedFormHost.addView(compactButton("\u5f15\u64ce\u8bbe\u7f6e", this::waveforms),
                        new LinearLayout.LayoutParams(-1, dp(44)));
            }
        }
    }

    /**
     * Returns the category of the command whose id matches number. When no id matches, it returns
     * a fixed fallback category.
     */
    private String nanoCategory(String type, int number) {
        JSONArray choices = commandChoices(type);
        for (int index = 0; index < choices.length(); index++) {
            if (choices.optJSONObject(index).optInt("id") == number) {
                return choices.optJSONObject(index).optString("category");
            }
        }
        return "\u9884\u8bbe";
    }

    /**
     * Choices without a category on their first entry are returned whole. Otherwise only the
     * commands in the current number's category are returned.
     */
    private JSONArray commandsInCategory(String type, int number) {
        JSONArray choices = commandChoices(type);
        if (choices.length() == 0 || !choices.optJSONObject(0).has("category")) {
            return choices;
        }
        JSONArray result = new JSONArray();
        String category = nanoCategory(type, number);
        for (int index = 0; index < choices.length(); index++) {
            if (choices.optJSONObject(index).optString("category").equals(category)) {
                result.put(choices.optJSONObject(index));
            }
        }
        return result;
    }
}
