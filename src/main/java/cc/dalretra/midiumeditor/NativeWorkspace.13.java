package cc.dalretra.midiumeditor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {

    private final NativeEditorActivity activity;

    private final NativeEditorSession session;

    private JSONObject processor = new JSONObject();

    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    private int slot;

    private LinearLayout embeddedFormHost;

    private Map<String, View> embeddedControls;

    private JSONObject inlineEnabledOwner;

    private void processorChoices(String endpoint, int offset, List<JSONObject> loaded, String expectedModel, int expectedSlot) {

        // Results are paged 80 at a time. `loaded` accumulates across pages, and "load more"
        // passes its current size as the next offset, so every page appends to the same list.
        session.request(

                "/api/processor_" + endpoint + "?slot=" + slot + "&offset=" + offset + "&limit=80",

                null,

                reply(data -> {

                    // The reply may arrive after the user switched processor or slot; loaded items
                    // would then belong to the wrong model, so the reply is dropped.
                    if (!expectedModel.equals(processor.optString("identity")) || expectedSlot != slot) {

                        error("预设已变化，请重新选择");

                        return;

                    }

                    JSONArray items = data.optJSONArray("items");

                    if (items != null) {

                        for (int index = 0; index < items.length(); index++) {

                            loaded.add(items.optJSONObject(index));

                        }

                    }

                    int total = data.optInt("total");

                    List<String> labels = new ArrayList<>();

                    for (JSONObject item : loaded) {

                        // Preset values are zero-based but are shown one-based: value 0 is listed
                        // as "1 · name". A blank label gets a placeholder.
                        labels.add((endpoint.equals("presets") ? (item.optInt("value") + 1) + " · " : "") + (item.optString("label").isEmpty() ? "名称未读取" : item.optString("label")));

                    }

                    JSONObject currentPreset = processor.optJSONObject("preset");

                    int selected = -1;

                    for (int index = 0; index < loaded.size(); index++) {

                        JSONObject item = loaded.get(index);

                        // The differing defaults (-1 and -2) keep an item without a value from
                        // matching a preset without an index.
                        if (endpoint.equals("presets") && currentPreset != null && item.optInt("value", -1) == currentPreset.optInt("index", -2)) {

                            selected = index;

                        } else if (endpoint.equals("models")) {

                            JSONArray slots = processor.optJSONArray("slots");

                            if (slots != null) {

                                for (int slotIndex = 0; slotIndex < slots.length(); slotIndex++) {

                                    JSONObject slotIdentity = slots.optJSONObject(slotIndex);

                                    // The model is marked current when the slot entry with the
                                    // expected id names this model. If several entries match, the
                                    // last one wins.
                                    if (slotIdentity.optInt("id") == expectedSlot && slotIdentity.has("modelId") && slotIdentity.optString("modelId").equals(item.optString("value"))) {

                                        selected = index;

                                    }

                                }

                            }

                        }

                    }

                    // More can be loaded only while fewer than `total` items are held. A missing
                    // total reads as 0, which hides the button.
                    showProcessorChoicePage(endpoint, labels, selected, loaded.size() < total, pageIndex -> {

                        // Checked again at tap time, because the list can stay open while the
                        // processor identity or slot changes underneath it.
                        if (!expectedModel.equals(processor.optString("identity")) || expectedSlot != slot) {

                            error("预设已变化，请重新选择");

                            return;

                        }

                        JSONObject chosen = loaded.get(pageIndex);

                        // The choice page is popped before the command is sent, so `show()`
                        // redraws the page beneath it.
                        pages.removeLast();

                        command(endpoint.equals("presets") ? "preset" : "model", endpoint.equals("presets") ? Json.object("value", chosen.optInt("value")) : Json.object("slot", slot, "modelId", chosen.optString("value")));

                        show();

                    }, () -> processorChoices(endpoint, loaded.size(), loaded, expectedModel, expectedSlot));

                }));

    }

    /**
     * The descriptor order is key, title, type; `form` reads the entries by these positions.
     */
    private static String[] field(String key, String title, String type) {

        return new String[]{key, title, type};

    }

    private void showProcessorChoicePage(String endpoint, List<String> labels, int selectedIndex, boolean canLoadMore, IntConsumer select, Runnable loadMore) {

        String title = endpoint.equals("presets") ? "选择预设" : "选择模型";

        // Loading more re-enters here with the same title. Replacing the top page keeps a single
        // choice page on the stack instead of stacking one per batch.
        if (!pages.isEmpty() && pages.peekLast().title.equals(title)) {

            pages.removeLast();

        }

        LinearLayout page = new LinearLayout(activity);

        page.setOrientation(LinearLayout.VERTICAL);

        EditText search = new EditText(activity);

        search.setSingleLine();

        search.setHint(NativeLanguage.text("搜索"));

        search.setTextSize(16);

        search.setPadding(dp(16), 0, dp(16), 0);

        search.setBackground(panelBackground(0xFF151515, 12, 0));

        page.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));

        LinearLayout listBox = new LinearLayout(activity);

        listBox.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);

        listParams.topMargin = dp(16);

        page.addView(listBox, listParams);

        // The one-element array lets the TextWatcher below call the render lambda. The list is
        // rebuilt on every keystroke.
        final Runnable[] render = new Runnable[1];

        render[0] = () -> {

            listBox.removeAllViews();

            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);

            for (int index = 0; index < labels.size(); index++) {

                // This is a case-insensitive substring match, and an empty query matches every
                // label. The loop keeps the original index, so `select` always receives a position
                // in the full `loaded` list, not in the filtered view.
                if (!labels.get(index).toLowerCase(Locale.ROOT).contains(query)) {

                    continue;

                }

                TextView item = plainLabel(labels.get(index) + (index == selectedIndex ? "   ✓" : ""), 16, index == selectedIndex ? 0xFFFFFFFF : 0xFFE5E8EE);

                item.setGravity(Gravity.CENTER_VERTICAL);

                item.setPadding(dp(16), 0, dp(16), 0);

                item.setBackground(panelBackground(index == selectedIndex ? 0xFF126FAE : 0xFF0D0D0D, 10, 0));

                int chosenIndex = index;

                item.setOnClickListener(item_view -> select.accept(chosenIndex));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(54));

                params.bottomMargin = dp(6);

                listBox.addView(item, params);

            }

            // Also reached when nothing is loaded at all. Clearing the search triggers a re-render
            // through the watcher.
            if (listBox.getChildCount() == 0) {

                TextView empty = label("没有匹配的项目", 15);

                empty.setGravity(Gravity.CENTER);

                empty.setTextColor(0xFFA3A3A3);

                listBox.addView(empty, new LinearLayout.LayoutParams(-1, dp(96)));

                Button clear = settingAction("清除搜索", () -> search.setText(""));

                clear.setGravity(Gravity.CENTER);

                listBox.addView(clear, new LinearLayout.LayoutParams(-1, dp(46)));

            }

            if (canLoadMore) {

                listBox.addView(compactButton("加载更多", loadMore), new LinearLayout.LayoutParams(-1, dp(48)));

            }

        };

        search.addTextChangedListener(new TextWatcher() {

            @Override

            public void beforeTextChanged(CharSequence value, int start, int count, int after) {

            }

            @Override

            public void onTextChanged(CharSequence value, int start, int before, int count) {

                render[0].run();

            }

            @Override

            public void afterTextChanged(Editable value) {

            }

        });

        render[0].run();

        openPage(title, page);

    }

    private void form(String title, String endpoint, JSONObject identity, JSONObject initialValues, List<String[]> descriptors, Runnable refresh) {

        // The owner is stamped only once. An owner that is already present is kept.
        if (!identity.has("_nativeOwner")) {

            put(identity, "_nativeOwner", session.connectionID());

        }

        // A null `initialValues` yields an empty object, so every control falls back to its
        // default.
        final JSONObject values = initialValues == null ? new JSONObject() : initialValues;

        LinearLayout page = new LinearLayout(activity);

        page.setOrientation(LinearLayout.VERTICAL);

        page.setPadding(dp(20), 0, dp(20), 0);

        Map<String, View> controls = new LinkedHashMap<>();

        for (String[] descriptor : descriptors) {

            // In embedded mode the enabled flag is not edited here. It is copied from
            // `inlineEnabledOwner` on submit.
            if (embeddedFormHost != null && descriptor[0].equals("enabled")) {

                continue;

            }

            if (descriptor[2].equals("bool")) {

                LinearLayout row = new LinearLayout(activity);

                row.setGravity(Gravity.CENTER_VERTICAL);

                row.addView(plainLabel(descriptor[1], 15, 0xFFE5E8EF), new LinearLayout.LayoutParams(0, -2, 1));

                MaterialSwitch toggle = nativeSwitch();

                toggle.setContentDescription(NativeLanguage.text(descriptor[1]));

                toggle.setChecked(values.optBoolean(descriptor[0]));

                controls.put(descriptor[0], toggle);

                row.addView(toggle);

                page.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));

                continue;

            }

            TextView fieldLabel = plainLabel(descriptor[1], 12, 0xFFA7A7A7);

            fieldLabel.setPadding(0, dp(12), 0, dp(6));

            page.addView(fieldLabel);

            View control;

            // Color fields are matched by key before the type checks. The tag holds the current
            // value that is submitted.
            if (descriptor[0].equals("color") || descriptor[0].equals("triggerColor")) {

                boolean triggerColor = descriptor[0].equals("triggerColor");

                MaterialButton palette = new MaterialButton(activity);

                palette.setTag(values.optString(descriptor[0], triggerColor ? "0" : "#347dd1"));

                palette.setText(NativeLanguage.text(triggerColor ? "选择触发颜色" : "选择踩钉颜色"));

                palette.setOnClickListener(view -> NativePalette.choose(activity, palette.getTag().toString(), triggerColor, color -> {

                    palette.setTag(color);

                    int fill = 0xFF30353E;

                    try {

                        if (triggerColor) {

                            // The trigger color is a one-based palette index string: "3" maps to
                            // `COLORS[2]`, and "0" keeps the neutral fill. Any parse failure also
                            // leaves the neutral fill.
                            if (Integer.parseInt(color) != 0) {

                                fill = Color.parseColor(NativePalette.COLORS[Integer.parseInt(color) - 1]);

                            }

                        } else {

                            fill = Color.parseColor(color);

                        }

                    } catch (Exception ignored) {

                    }

                    palette.setBackgroundTintList(ColorStateList.valueOf(fill));

                    // Dark text on light fills (luminance above 0.5) and white text otherwise.
                    palette.setTextColor(ColorUtils.calculateLuminance(fill) > 0.5 ? 0xFF000000 : 0xFFFFFFFF);

                }));

                control = palette;

            } else if (descriptor[2].startsWith("enum:")) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                List<String> titles = new ArrayList<>();

                List<String> identities = new ArrayList<>();

                // The format is "enum:id=Title|id|…". For example, "enum:0=Off|1=On" gives
                // identities [0, 1] and titles [Off, On]. An option without "=" shows its id as
                // its title.
                for (String option : descriptor[2].substring(5).split("\\|")) {

                    String[] pair = option.split("=", 2);

                    identities.add(pair[0]);

                    titles.add(pair.length == 2 ? pair[1] : pair[0]);

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, titles));

                // A value that is not in the list falls back to the first option.
                spinner.setSelection(Math.max(0, identities.indexOf(values.optString(descriptor[0]))));

                // The tag maps spinner position back to the identity on submit.
                spinner.setTag(identities);

            } else if (descriptor[2].equals("filters")) {

                control = new ChannelTargets(values.optInt(descriptor[0], 0), true);

            } else if (descriptor[2].equals("channels")) {

                // The default is the bit for the input channel: channel 1 gives 1, and channel 10
                // gives 1<<9 = 512.
                control = new ChannelTargets(values.optInt(descriptor[0], 1 << (values.optInt("inputChannel", 1) - 1)));

            } else if (descriptor[2].equals("bool")) {

                Switch toggle = new Switch(activity);

                toggle.setChecked(values.optBoolean(descriptor[0]));

                control = toggle;

            } else if (descriptor[2].equals("type")) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                List<String> values_list = editableMessageTypes();

                // A stored type missing from the editable list is appended, so opening the form
                // does not silently change it.
                if (!values_list.contains(values.optString(descriptor[0]))) {

                    values_list.add(values.optString(descriptor[0]));

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, values_list));

                spinner.setSelection(values_list.indexOf(values.optString(descriptor[0], "CC")));

            } else if (descriptor[0].equals("number") && endpoint.equals("/api/set_message") && commandChoices(values.optString("type")).length() > 0) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                JSONArray choices = commandChoices(values.optString("type"));

                List<String> titles = new ArrayList<>();

                List<String> values_list = new ArrayList<>();

                int selected_index = 0;

                for (int choice_index = 0; choice_index < choices.length(); choice_index++) {

                    JSONObject choice = choices.optJSONObject(choice_index);

                    titles.add(choice.optString("name"));

                    values_list.add(choice.optString("id"));

                    if (choice.optInt("id") == values.optInt("number")) {

                        selected_index = choice_index;

                    }

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, titles));

                spinner.setSelection(selected_index);

                spinner.setTag(values_list);

            } else {

                EditText text = new EditText(activity);

                control = text;

                text.setSingleLine(true);

                text.setSelectAllOnFocus(true);

                text.setImeOptions(EditorInfo.IME_ACTION_DONE);

                text.setOnFocusChangeListener((view, focused) -> view.setBackground(panelBackground(focused ? 0xFF222222 : 0xFF191919, 10, focused ? 0xFF126FAE : 0x00000000)));

                text.setTextSize(16);

                text.setTextColor(0xFFE5E8EF);

                text.setPadding(dp(12), 0, dp(12), 0);

                text.setBackground(panelBackground(0xFF191919, 10, 0));

                text.setText(values.optString(descriptor[0], ""));

                // Numeric fields accept signed integers.
                text.setInputType(descriptor[2].equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);

            }

            controls.put(descriptor[0], control);

            // Channel grids size to their content. Every other control is a fixed 46dp row.
            page.addView(control, new LinearLayout.LayoutParams(-1, descriptor[2].equals("channels") || descriptor[2].equals("filters") ? -2 : dp(46)));

        }

        if (endpoint.equals("/api/set_exp")) {

            page.addView(label("先踩到对应端点，再校准", 12));

            for (String point : new String[]{"heel", "toe"}) {

                // Calibration posts immediately and does not wait for Apply.
                page.addView(compactButton(point.equals("heel") ? "校准脚跟" : "校准脚尖", () -> post("/api/set_exp", Json.object("calibrate", point, "_nativeOwner", session.connectionID()), () -> Toast.makeText(activity, NativeLanguage.text("已校准"), Toast.LENGTH_SHORT).show())));

            }

        }

        // Runs only after every control exists, so it can look up any key in `controls`.
        configureFormControls(endpoint, identity, values, controls, page);

        if (endpoint.equals("/api/set_converter")) {

            // Assumes the converter's type field is an enum spinner, whose tag holds the list of
            // identities.
            Spinner typeSpinner = (Spinner) controls.get("type");

            // Holds the last applied type, so the output fields are reset only when the selection
            // actually leaves "8", not on the first sync.
            String[] previousType = {values.optString("type")};

            Runnable syncVisibility = () -> {

                String selectedType = ((List<?>) typeSpinner.getTag()).get(typeSpinner.getSelectedItemPosition()).toString();

                if (previousType[0].equals("8") && !selectedType.equals("8")) {

                    ((EditText) controls.get("outputNumber")).setText("1");

                    ((EditText) controls.get("outputValue")).setText("0");

                    ((EditText) controls.get("outputChannel")).setText("1");

                }

                previousType[0] = selectedType;

                for (String key : new String[]{"inputChannel", "inputNumber", "inputSysEx", "outputChannel", "outputNumber", "outputValue", "passOriginal", "outputChannels", "blockedTypes"}) {

                    View control = controls.get(key);

                    if (control == null) {

                        continue;

                    }

                    // Type "8" shows only the channel and type grids. Type "7" shows SysEx input
                    // and hides the input channel and number. Every other type shows the remaining
                    // fields.
                    boolean visible = key.equals("outputChannels") || key.equals("blockedTypes") ? selectedType.equals("8") : key.equals("inputSysEx") ? selectedType.equals("7") : key.equals("inputChannel") ? !selectedType.equals("7") : selectedType.equals("8") || (key.equals("inputNumber") && selectedType.equals("7")) ? false : true;

                    // Switches sit inside a row, so the whole row is hidden. A bare control also
                    // hides the label added just before it.
                    View block = control.getParent() instanceof View && control.getParent() != page ? (View) control.getParent() : control;

                    block.setVisibility(visible ? View.VISIBLE : View.GONE);

                    int blockIndex = page.indexOfChild(block);

                    if (block == control && blockIndex > 0) {

                        page.getChildAt(blockIndex - 1).setVisibility(visible ? View.VISIBLE : View.GONE);

                    }

                }

            };

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    syncVisibility.run();

                }

                @Override

                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            // The initial sync applies visibility for the saved type before the user interacts
            // with the form.
            syncVisibility.run();

            View syExControl = controls.get("inputSysEx");

            if (syExControl instanceof EditText) {

                EditText syExField = (EditText) syExControl;

                syExField.setSingleLine(false);

                syExField.setMinLines(3);

                // Layout params exist here because the control was already added to the page.
                syExControl.getLayoutParams().height = dp(100);

            }

            page.addView(textAction("删除规则", () -> post("/api/set_converter", Json.object("index", identity.optInt("index"), "op", "delete", "_nativeOwner", identity.optString("_nativeOwner")), () -> {

                JSONArray converters = session.state.optJSONArray("converters");

                if (converters != null) {

                    try {

                        // The slot is marked unconfigured rather than removed, so the indices of
                        // later converters stay the same.
                        converters.put(identity.optInt("index"), Json.object("configured", false, "enabled", false, "type", 0));

                    } catch (Exception ignored) {

                    }

                }

                // Two pops leave both the form and the stale converter list, and then the list is
                // reopened with the updated state.
                back();

                back();

                converters();

            })));

        }

        // When embedded, the form is placed into the host and no page is opened. The controls are
        // also exposed through `embeddedControls`.
        if (embeddedFormHost != null) {

            embeddedControls = controls;

            page.setPadding(0, 0, 0, 0);

            embeddedFormHost.addView(page, new LinearLayout.LayoutParams(-1, -2));

            // Captured now, so a later change to the field does not redirect this button.
            JSONObject inlineEnabledOwner = this.inlineEnabledOwner;

            Button submit = compactButton("应用消息", () -> {

                put(identity, "enabled", inlineEnabledOwner.optInt("enabled", 1));

                submitForm(endpoint, identity, controls, refresh);

            });

            submit.setTextColor(0xFFFFFFFF);

            submit.setBackgroundTintList(ColorStateList.valueOf(0xFF126FAE));

            submit.setBackground(panelBackground(0xFF126FAE, 12, 0));

            submit.setPadding(dp(22), 0, dp(22), 0);

            LinearLayout.LayoutParams submitLayout = new LinearLayout.LayoutParams(-2, dp(48));

            submitLayout.gravity = Gravity.END;

            submitLayout.topMargin = dp(12);

            embeddedFormHost.addView(submit, submitLayout);

            return;

        }

        page.setPadding(dp(16), dp(8), dp(16), dp(16));

        page.setBackground(panelBackground(0xFF0D0D0D, 16, 0));

        Button submit = textAction("应用", () -> submitForm(endpoint, identity, controls, () -> {

            Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show();

            refresh.run();

        }));

        submit.setGravity(Gravity.CENTER);

        submit.setTextColor(0xFFFFFFFF);

        submit.setPadding(dp(22), 0, dp(22), 0);

        submit.setBackgroundTintList(ColorStateList.valueOf(0xFF126FAE));

        ((MaterialButton) submit).setCornerRadius(dp(10));

        LinearLayout.LayoutParams submitLayout = new LinearLayout.LayoutParams(-2, dp(44));

        submitLayout.gravity = Gravity.END;

        submitLayout.topMargin = dp(14);

        page.addView(submit, submitLayout);

        // Giving the page focus keeps a text field from taking focus, and raising the keyboard,
        // when the page opens.
        page.setFocusableInTouchMode(true);

        page.requestFocus();

        openPage(title, page);

    }
}
