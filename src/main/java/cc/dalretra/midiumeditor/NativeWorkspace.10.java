package cc.dalretra.midiumeditor;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorSession session;
    private final NativeEditorActivity activity;
    private final NativeAI ai;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private ScrollView contentScroll;
    private String tab = "编辑";
    private JSONObject processor = new JSONObject();
    private String renderedProcessor = "";
    private boolean processorReading, writing, parameterSending, parameterDragging, saveRequested;
    private boolean modelsExpanded;
    private int generation, slot, tunerTicks;
    private long lastTap;
    private String saveIdentity = "";
    private boolean processorChain = false;
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

private void deviceMaintenance() {
  // Labels and actions are matched by index, so both lists must keep the same order.
  menuPage(
      "设备维护",
      List.of(
          "MIDIUM 账号",
          "MIDIUM AI",
          "预设备份与导入",
          "软件与固件更新",
          "保存设备设置",
          "重新读取",
          "恢复出厂设置",
          "断开连接"),
      List.of(
          activity::openAccount,
          () -> ai.open(this),
          this::backupOptions,
          this::updatesPage,
          () -> post("/api/save", new JSONObject(), () -> Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show()),
          session::refresh,
          () -> new MaterialAlertDialogBuilder(activity)
              .setTitle(NativeLanguage.text("清除全部设置和预设？"))
              .setMessage(NativeLanguage.text("此操作无法撤销，请先导出备份。"))
              .setNegativeButton(NativeLanguage.text("取消"), null)
              .setPositiveButton(
                  NativeLanguage.text("恢复"),
                  (dialog, which) ->
                      post(
                          "/api/reset",
                          new JSONObject(),
                          () -> session.stop("设备已恢复默认设置，请重新连接")))
              .show(),
          () -> session.stop("")));
}

private void chooseProcessor() {
  String[] keys = {
    "OFF", "KPP", "NANO", "POD_BLACK", "GP", "POCKET", "SMART", "TONEX", "SPARK", "ZOOM", "QC"
  };
  // The names must stay index-aligned with keys.
  String[] names = {
    "关闭专用模式",
    "Kemper Player",
    "Nano Cortex",
    "POD Express Black",
    "GP-5 / GP-50",
    "Pocket Master",
    "Smart Box",
    "TONEX",
    "Spark",
    "Zoom",
    "Quad Cortex Mini"
  };
  JSONObject settings = session.state.optJSONObject("deviceSettings");
  JSONArray supported = settings == null ? null : settings.optJSONArray("processorModes");
  List<String> allowed = new ArrayList<>();
  List<String> visible = new ArrayList<>();
  for (int i = 0; i < keys.length; i++) {
    // OFF is always offered. A device-supplied mode list acts as a whitelist for the other keys.
    boolean ok = keys[i].equals("OFF");
    if (supported != null) {
      for (int j = 0; j < supported.length(); j++) {
        ok |= keys[i].equals(supported.optString(j));
      }
    } else {
      // Without a device list, every key is shown except POD_BLACK, which needs podSupport.
      ok |= !keys[i].equals("POD_BLACK") || settings != null && settings.optBoolean("podSupport");
    }
    if (ok) {
      allowed.add(keys[i]);
      visible.add(names[i]);
    }
  }
  List<Runnable> actions = new ArrayList<>();
  for (String key : allowed) {
    actions.add(
        () ->
            post(
                "/api/set_device_settings",
                Json.object("specialMode", key),
                () -> {
                  // Pages close before the refresh so that show rebuilds the workspace for the new
                  // mode.
                  closePages();
                  session.refresh();
                  show();
                }));
  }
  menuPage("专用模式", visible, actions);
}

private void cancelProcessorPoll() {
  if (processorPoll != null) main.removeCallbacks(processorPoll);
  processorPoll = null;
}

private void scheduleProcessorPoll(int owner, long delay) {
  // Cancelling first keeps at most one poll pending.
  cancelProcessorPoll();
  processorPoll =
      () -> {
        // The field is cleared before polling so cancelProcessorPoll no longer refers to a
        // callback that has already run.
        processorPoll = null;
        pollProcessor(owner);
      };
  main.postDelayed(processorPoll, delay);
}

private Runnable processorPoll;

private void readProcessor() {
  cancelProcessorPoll();
  JSONObject settings = session.state.optJSONObject("deviceSettings");
  if (settings == null || !settings.optBoolean("processorEditorSupport")) {
    body.addView(label("当前固件未提供 App 专用参数编辑。", 16));
    return;
  }
  // The mode button is added only to an empty body, so a re-read does not duplicate it.
  if (body.getChildCount() == 0) button("选择专用模式", this::chooseProcessor);
  // Only one state read runs at a time. A second call returns here while the first is still
  // pending.
  if (processorReading) return;
  processorReading = true;
  int owner = generation;
  session.request(
      "/api/processor_state?slot=" + slot,
      null,
      new Reply() {
        public void ok(Object value) {
          // The owner captured before the request is compared with generation, so a reply that
          // arrives after a newer generation is dropped and touches no state.
          if (owner != generation) return;
          processorReading = false;
          processor = (JSONObject) value;
          // A different identity means the preset changed before the save was confirmed, so the
          // pending save is given up with a warning.
          if (saveRequested && !saveIdentity.equals(processor.optString("identity"))) {
            saveRequested = false;
            Toast.makeText(activity, NativeLanguage.text("预设已切换，请核对保存结果"), Toast.LENGTH_SHORT).show();
          }
          // A saveStatus of 2 means saved, and any higher value is reported as a failure. Values
          // below 2 keep the save pending until a later read.
          if (saveRequested && processor.optInt("saveStatus") >= 2) {
            saveRequested = false;
            Toast.makeText(
                    activity,
                    NativeLanguage.text(
                        processor.optInt("saveStatus") == 2 ? "已保存" : "保存失败，请重试"),
                    Toast.LENGTH_SHORT)
                .show();
          }
          String signature = processorKey();
          // The whole page is rebuilt only when the signature changes and no parameter is being
          // dragged. Otherwise values update in place, so a rebuild never steals an active drag.
          if (!parameterDragging && !signature.equals(renderedProcessor)) {
            int scrollY = contentScroll == null ? 0 : contentScroll.getScrollY();
            renderedProcessor = signature;
            processorPage();
            // The scroll is restored in a post so it runs after the rebuilt views are laid out. An
            // immediate scrollTo would be clamped against the old height.
            if (contentScroll != null)
              contentScroll.post(() -> contentScroll.scrollTo(0, scrollY));
          } else if (!parameterDragging) refreshParameterValues();
          scheduleProcessorPoll(owner, 800);
        }

        public void fail(String message) {
          if (owner != generation) return;
          processorReading = false;
          error(message);
        }
      });
}

private void command(String op, JSONObject params) {
  // Inline models close even when the command is then rejected.
  if (Arrays.asList("preset", "model", "select", "scene").contains(op)) closeInlineModels();
  // Not connected always rejects the command. Busy or an active tuner rejects it only when op is
  // not tap, tuner, tunerSettings or select, which stay usable during sync and tuning.
  if (!processor.optBoolean("connected")
      || (processor.optBoolean("busy")
              || processor.optJSONObject("tuner") != null
                  && processor.optJSONObject("tuner").optBoolean("active"))
          && !Arrays.asList("tap", "tuner", "tunerSettings", "select").contains(op)) {
    error("效果器未连接或正在同步");
    return;
  }
  put(params, "mode", processor.optString("mode"));
  put(params, "identity", processor.optString("identity"));
  put(params, "op", op);
  // The identity at the moment of saving is kept so a later read can tell whether the preset
  // changed before the save finished.
  if (op.equals("save")) {
    saveRequested = true;
    saveIdentity = processor.optString("identity");
  }
  post("/api/processor_set", params, this::readProcessor);
}

private void pollProcessor(int owner) {
  // The poll stops without rescheduling when the app is backgrounded, the generation or tab
  // changed, the session disconnected, or a page is stacked. Something else must call
  // readProcessor to restart it.
  if (!activity.foreground()
      || owner != generation
      || !tab.equals("专用")
      || !session.connected
      || !pages.isEmpty()) return;
  // While inline models are expanded, the poll only reschedules itself and reads nothing.
  if (modelsExpanded) {
    scheduleProcessorPoll(owner, 800);
    return;
  }
  // Another request or a drag is in flight, so the poll retries after 200 ms instead of
  // overlapping it.
  if (writing || parameterSending || parameterDragging || processorReading) {
    scheduleProcessorPoll(owner, 200);
    return;
  }
  // While the tuner is active, only tuner data is polled; every fifth tick does a full read.
  JSONObject tuner = processor.optJSONObject("tuner");
  // The short-circuit means tunerTicks only advances while the tuner is active. Every fifth such
  // tick does a full read instead of the tuner-only request.
  if (tuner == null || !tuner.optBoolean("active") || ++tunerTicks % 5 == 0) {
    readProcessor();
    return;
  }
  processorReading = true;
  session.request(
      "/api/processor_state?tuner=1",
      null,
      new Reply() {
        public void ok(Object value) {
          if (owner != generation) return;
          // processorReading must be cleared before calling readProcessor, because readProcessor
          // returns early while the flag is set and would never start the full read.
          processorReading = false;
          JSONObject candidate = (JSONObject) value;
          // If the mode, the identity or the connected flag changed, the tuner-only reply cannot
          // be merged, so a full read replaces it.
          if (!candidate.optString("mode").equals(processor.optString("mode"))
              || !candidate
                  .optString("identity")
                  .equals(processor.optString("identity"))
              || candidate.optBoolean("connected") != processor.optBoolean("connected")) {
            readProcessor();
            return;
          }
          // Only the tuner field is merged into the current state. Everything else keeps the
          // values from the last full read.
          put(processor, "tuner", candidate.optJSONObject("tuner"));
          if (!processorKey().equals(renderedProcessor)) {
            renderedProcessor = processorKey();
            processorPage();
          } else refreshTuner();
          scheduleProcessorPoll(owner, 200);
        }

        public void fail(String message) {
          if (owner != generation) return;
          processorReading = false;
          readProcessor();
        }
      });
}

private GradientDrawable panelBackground(int color, int radiusDp, int strokeColor) {
  GradientDrawable drawable = new GradientDrawable();
  drawable.setColor(color);
  drawable.setCornerRadius(dp(radiusDp));
  // A stroke color of 0 means no border.
  if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
  return drawable;
}

/**
 * Weak keys let entries disappear with their buttons. The stored raw title is the untranslated
 * text.
 */
private final WeakHashMap<Button, String> rawButtonTitles =
    new WeakHashMap<>();

private String buttonTitle(Button button) {
  // Buttons not made by compactButton fall back to their displayed text.
  return rawButtonTitles.getOrDefault(button, button.getText().toString());
}

private Button compactButton(String raw, Runnable action) {
  MaterialButton button = new MaterialButton(activity);
  button.setText(NativeLanguage.text(raw));
  rawButtonTitles.put(button, raw);
  button.setAllCaps(false);
  // The arrow glyphs get a larger size than normal labels.
  button.setTextSize(raw.equals("‹") || raw.equals("›") ? 24 : 12);
  button.setTextColor(-1);
  button.setBackgroundTintList(ColorStateList.valueOf(0));
  button.setMinimumWidth(0);
  button.setMinWidth(0);
  button.setPadding(0, 0, 0, 0);
  button.setInsetTop(0);
  button.setInsetBottom(0);
  button.setRippleColor(ColorStateList.valueOf(0x25FFFFFF));
  button.setOnClickListener(
      v -> {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        action.run();
      });
  return button;
}

private ImageButton navigationArrow(boolean before, String description, Runnable action) {
  AppCompatImageButton button = new AppCompatImageButton(activity);
  button.setImageResource(R.drawable.native_nav_chevron);
  button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  button.setPadding(dp(4), dp(8), dp(4), dp(8));
  // One chevron drawable serves both directions by rotating it.
  button.setRotation(before ? 180 : 0);
  button.setContentDescription(NativeLanguage.text(description));
  button.setBackgroundColor(0);
  TypedValue value = new TypedValue();
  activity
      .getTheme()
      .resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
  button.setBackgroundResource(value.resourceId);
  button.setOnClickListener(
      v -> {
        v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        action.run();
      });
  return button;
}

private TextView plainLabel(String text, int sp, int color) {
  TextView view = new TextView(activity);
  view.setText(NativeLanguage.text(text));
  view.setTextSize(sp);
  view.setTextColor(color);
  return view;
}

private String processorName() {
  switch (processor.optString("mode")) {
    case "KPP":
      return "Kemper Player";
    case "NANO":
      return "Nano Cortex";
    case "POD_BLACK":
      return "POD Express Black";
    case "GP":
      return "GP-5 / GP-50";
    case "POCKET":
      return "Pocket Master";
    case "SMART":
      return "Smart Box";
    case "TONEX":
      return "TONEX Series";
    case "SPARK":
      return "Spark";
    case "QC":
      return "Quad Cortex Mini";
    default:
      // Unknown modes such as ZOOM show their raw key.
      return processor.optString("mode");
  }
}

private String parameterTitle(String title) {
  switch (title) {
    case "Gain":
      return "增益";
    case "Volume":
      return "音量";
    case "Bass":
      return "低频";
    case "Mid":
      return "中频";
    case "Treble":
      return "高频";
    case "Tone":
      return "音色";
    case "Presence":
      return "临场感";
    case "Depth":
      return "深度";
    case "Mix":
      return "混合";
    case "Noise Reduction":
      return "降噪量";
    case "Drive":
      return "驱动";
    case "Threshold":
      return "阈值";
    case "Attack":
      return "启动";
    case "Release":
      return "释放";
    case "Position":
      return "位置";
    case "Feedback":
      return "反馈";
    case "Time":
      return "时间";
    case "Level":
      return "电平";
    case "Trails":
      return "尾音保持";
    case "Decay":
      return "衰减";
    case "Capture Volume":
      return "Capture 音量";
    case "Mic":
      return "麦克风";
    case "Rate":
      return "速率";
    case "Makeup":
      return "补偿增益";
    case "TempoSync1":
    case "TempoSync":
      return "节拍同步";
    case "SyncSelect1":
      return "同步时值";
    case "WowFlutter":
      return "磁带抖动";
    default:
      // Titles without a translation are shown unchanged.
      return title;
  }
}

private void tapProcessor() {
  long now = SystemClock.elapsedRealtime();
  long interval = now - lastTap;
  lastTap = now;
  String mode = processor.optString("mode");
  // These modes send a bare tap with no computed tempo. lastTap is still updated above.
  if (mode.equals("KPP") || mode.equals("QC")) {
    command("tap", new JSONObject());
    return;
  }
  // Taps outside 200 to 2000 ms, roughly 300 to 30 BPM, only prompt for another tap. The first tap
  // always lands here because lastTap starts at 0.
  if (interval < 200 || interval > 2000) {
    Toast.makeText(activity, NativeLanguage.text("继续点击设置速度"), Toast.LENGTH_SHORT).show();
    return;
  }
  // The tap interval becomes BPM, for example 500 ms gives 60000 / 500 = 120.
  command("tap", Json.object("value", Math.round(60000d / interval)));
}

private int effectColor(JSONObject slot) {
  String icon = slot.optString("icon");
  // Checks run in order, so an icon matching several words takes the first color.
  if (icon.contains("compressor") || icon.contains("gate")) return 0xFF52C957;
  if (icon.contains("chorus") || icon.contains("waves")) return 0xFF6640D9;
  if (icon.contains("delay")) return 0xFF20C2AD;
  if (icon.contains("reverb")) return 0xFF19B0AB;
  if (icon.contains("amp") || icon.contains("distortion")) return 0xFFD69E4A;
  if (icon.contains("cab")) return 0xFFAB6EA3;
  return 0xFF5994D1;
}

private void selectChain(int value) {
  slot = value;
  processorChain = false;
  // Clearing the signature forces a full page rebuild on the next read.
  renderedProcessor = "";
  // QC switches scenes by value, while every other mode selects a slot by its id.
  command(
      processor.optString("mode").equals("QC") ? "scene" : "select",
      processor.optString("mode").equals("QC")
          ? Json.object("value", value)
          : Json.object("slot", value));
}

private void effectChainPage(boolean editable) {
  JSONArray slots = processor.optJSONArray("slots");
  if (slots == null) return;
  for (int i = 0; i < slots.length(); i++) {
    JSONObject row = slots.optJSONObject(i);
    int rowSlot = row.optInt("id");
    boolean active = row.optBoolean("on");
    int color = effectColor(row);
    LinearLayout shell = new LinearLayout(activity);
    shell.setGravity(Gravity.CENTER_VERTICAL);
    shell.setBackground(
        panelBackground(active ? 0xFF2A2A2A : 0xFF202020, 16, active ? 0xFF3B3B3B : 0xFF2E343D));
    shell.setClipToOutline(true);
    ImageView iconView = new ImageView(activity);
    String icon = row.optString("icon", "fx_waves");
    // Icon names outside lowercase letters, digits and underscores fall back to fx_waves.
    if (!icon.matches("[a-z0-9_]+")) icon = "fx_waves";
    iconView.setImageDrawable(
        NativeIcons.drawable(activity, icon));
    iconView.setColorFilter(active ? color : 0xFF656B75);
    iconView.setPadding(dp(16), dp(15), dp(16), dp(15));
    iconView.setBackgroundColor(0);
    iconView.setOnClickListener(v -> selectChain(rowSlot));
    shell.addView(iconView, new LinearLayout.LayoutParams(dp(56), dp(54)));
    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setGravity(Gravity.CENTER_VERTICAL);
    text.setPadding(dp(14), 0, dp(8), 0);
    TextView name = plainLabel(row.optString("label"), 13, active ? 0xFFE8EDF4 : 0xFF757C87);
    name.setTypeface(null, android.graphics.Typeface.BOLD);
    text.addView(name);
    TextView model =
        plainLabel(row.optString("modelName", "—"), 11, active ? 0xFFE8EDF4 : 0xFF656B75);
    model.setSingleLine(true);
    model.setEllipsize(TextUtils.TruncateAt.END);
    model.setPadding(0, dp(5), 0, 0);
    text.addView(model);
    text.setOnClickListener(
        v -> {
          v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
          selectChain(rowSlot);
        });
    shell.addView(text, new LinearLayout.LayoutParams(0, dp(54), 1));
    boolean toggle = row.optBoolean("toggle");
    AppCompatImageButton action = new AppCompatImageButton(activity);
    action.setImageResource(
        toggle ? R.drawable.native_power : R.drawable.native_nav_chevron);
    action.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    action.setPadding(dp(12), dp(15), dp(12), dp(15));
    action.setImageTintList(ColorStateList.valueOf(active ? 0xFFE8EDF4 : 0xFF929AA7));
    action.setBackgroundColor(0x18000000);
    if (!toggle) action.setRotation(180);
    action.setOnClickListener(
        v -> {
          v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
          // The toggle sends the opposite of the current on state.
          if (toggle) command("switch", Json.object("slot", rowSlot, "value", active ? 0 : 1));
          else selectChain(rowSlot);
        });
    // A toggle is enabled only when the page is editable and on is non-null. Chevron buttons are
    // always enabled.
    action.setEnabled(!toggle || editable && !row.isNull("on"));
    action.setContentDescription(
        NativeLanguage.text(row.optString("label") + (toggle ? "开关" : "参数")));
    shell.addView(action, new LinearLayout.LayoutParams(dp(44), dp(54)));
    LinearLayout.LayoutParams chainParams = new LinearLayout.LayoutParams(-1, dp(54));
    chainParams.bottomMargin = dp(8);
    body.addView(shell, chainParams);
  }
}

}
