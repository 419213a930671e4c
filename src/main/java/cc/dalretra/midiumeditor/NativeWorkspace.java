package cc.dalretra.midiumeditor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeTransfers transfers;
    private final NativeBackup backup;
    private final NativeClipboard clipboard;
    private final NativeAI ai;
    private final AppUpdates appUpdates;
    private final OfficialFirmware firmwareUpdates = new OfficialFirmware();
    private Button appUpdateAction, firmwareDownloadAction, managementButton;
    private JSONObject appRelease = new JSONObject(), firmwareRelease = new JSONObject(), pendingParameter;
    private LinearLayout root, body, embeddedFormHost;
    private Map<String, View> embeddedControls;
    private BottomNavigationView bottomNavigation;
    private ScrollView contentScroll;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable processorPoll, expressionObserver;
    private String tab = "编辑", editScope = "main", editAction = "press";
    private boolean writing, processorReading, processorChain, parameterDragging, parameterSending,
        saveRequested, addingBank, refreshingTuner, modelsExpanded;
    private int slot, editIndex = -1, editProfile, editorSlot, editorHeaderChildren,
        generation, pendingEditorScroll, tunerTicks, modelRevision, templateReturnDepth;
    private long lastTap;
    private JSONArray commandCatalog;
    private JSONObject editorContext, editorPreset, messageChoices;
    private JSONObject inlineEnabledOwner;
    private TextView tunerReadout, tunerCents, tunerReference, expressionPosition,
        expressionConnection,
        officialFirmwareInfo, firmwareVersionInfo, appVersionInfo, noAppUpdate, updatesInfo;
    private NativeTunerMeter tunerMeter;
    private MaterialSwitch tunerMute;
    private ProgressBar expressionProgress;
    private LinearLayout inlineModelPanel, templateReturnRoot;
    private final List<Button> expressionCalibrationButtons = new ArrayList<>();
    private final WeakHashMap<Button, String> rawButtonTitles = new WeakHashMap<>();
    private String layoutKey = "", messageContextKey = "", modelSearch = "";
    private final Set<Integer> draftMessageSlots = new HashSet<>();
    private JSONObject processor = new JSONObject();
    private final Map<Integer, NativeKnob> parameterKnobs = new HashMap<>();
    private final Map<Integer, Button> parameterValues = new HashMap<>();
    private String renderedProcessor = "", saveIdentity = "";
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    NativeWorkspace(NativeEditorActivity activity, NativeEditorSession session) {
        this.activity = activity;
        this.session = session;
        // Expression updates are ignored while in the background; nothing is replayed when the
        // activity returns.
        expressionObserver = () -> {
            if (this.activity.foreground()) refreshExpression();
        };
        session.expressionChanged = expressionObserver;
        transfers = new NativeTransfers(activity, session);
        backup = new NativeBackup(activity, session);
        clipboard = new NativeClipboard(activity, session);
        ai = new NativeAI(activity, session, activity.account());
        appUpdates = new AppUpdates(activity);
        // Preview sessions never check for updates.
        if (!session.preview) checkUpdates(false);
    }

    /**
     * user marks a check the user asked for. Background checks stay silent on failure, while a
     * user check shows every error, including a synchronous throw from the firmware check.
     */
    private void checkUpdates(final boolean user) {
        appUpdates.check(new Reply() {
            public void ok(Object t) { appRelease = (JSONObject) t; updateBadge(); refreshUpdatesInfo(); }
            public void fail(String m) { if (user) error(m); }
        });
        try {
            firmwareUpdates.check(session.model, new Reply() {
                public void ok(Object t) { firmwareRelease = (JSONObject) t; updateBadge(); refreshUpdatesInfo(); }
                public void fail(String m) { if (user) error(m); }
            });
        } catch (Exception ex) { if (user) error(ex.getMessage()); }
    }

    private void updateBadge() {
        // Either an App update or a newer firmware marks the management entry.
        boolean update = appRelease.optBoolean("available");
        String firmwareVersion = firmwareRelease.optString("version");
        try {
            // Versions are compared only when both have exactly three dot-separated parts.
            // Anything else, or a parse failure, adds nothing to the badge.
            if (firmwareVersion.split("\\.").length == 3 && session.version.split("\\.").length == 3) {
                update = update | AppUpdates.compare(firmwareVersion, session.version) > 0;
            }
        } catch (Exception ignored) {
            // An unparsable version leaves the badge as it is.
        }
        // The badge is set only while a bottom navigation view exists; the management button is
        // updated on its own.
        if (bottomNavigation != null) bottomNavigation.getOrCreateBadge(4).setVisible(update);
        if (managementButton != null) {
            SpannableString title = new SpannableString(update ? "管理 ●" : "管理");
            // In "管理 ●" the dot sits at index 3 (管 0, 理 1, space 2), so only the dot is tinted.
            if (update) title.setSpan(new ForegroundColorSpan(0xFF126FAE), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            managementButton.setText(NativeLanguage.text(title));
            managementButton.setTextColor("管理".equals(tab) ? 0xFF126FAE : 0xFF8B929F);
        }
    }

    private void updateDialog() {
        String latest = appRelease.optString("latest", "1.2.3");
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("App 更新"))
            .setMessage(NativeLanguage.text("当前版本 1.2.3 (64)\n官网版本 " + latest))
            .setNegativeButton(NativeLanguage.text("关闭"), null);
        // A downloaded package takes precedence. Downloading is offered only when a newer release
        // is available, and the install step follows right after the download succeeds.
        if (appUpdates.installReady()) {
            dialog.setPositiveButton(NativeLanguage.text("安装更新"), (d, i) -> installAppUpdate());
        } else if (appRelease.optBoolean("available")) {
            dialog.setPositiveButton(NativeLanguage.text("下载更新"), (d, i) -> {
                try {
                    appUpdates.download(new Reply() {
                        public void ok(Object t) {
                            try {
                                appUpdates.install(new Reply() {
                                    public void ok(Object r) {
                                        // Install can return without error but still need the user
                                        // to allow app installs; the user must then tap install
                                        // again.
                                        if (((JSONObject) r).optBoolean("permissionRequired")) error("请允许安装应用，然后再次点击安装");
                                    }
                                    public void fail(String m) { error(m); }
                                });
                            } catch (Exception ex) { error(ex.getMessage()); }
                        }
                        public void fail(String m) { error(m); }
                    });
                } catch (Exception ex) { error(ex.getMessage()); }
            });
        }
        dialog.show();
    }

    private MaterialSwitch nativeSwitch() {
        MaterialSwitch value = new MaterialSwitch(activity);
        value.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        // State lists match the first entry that fits. Checked must come before the empty set,
        // which matches every state.
        value.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{0xFF126FAE, 0xFF62626A}));
        return value;
    }

    /**
     * Compact below 360dp width, or below 420dp when the font scale is over 1.15. For example,
     * 400dp at scale 1.3 is compact.
     */
    private boolean compactUi() { Configuration c = activity.getResources().getConfiguration(); return c.screenWidthDp < 360 || c.screenWidthDp < 420 && c.fontScale > 1.15f; }

    /**
     * Rounds to whole pixels. At density 2.75, dp(49) = round(134.75) = 135.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(NativeLanguage.text(text)); view.setTextSize(size); view.setTextColor(0xFFE2E7F0); view.setPadding(dp(5), dp(12), dp(5), dp(12));
        return view;
    }

    private void button(String text, Runnable action) {
        Button value = new MaterialButton(activity);
        value.setText(NativeLanguage.text(text));
        // Keeps the untranslated title for each button. Weak keys let discarded buttons drop out
        // of the map.
        rawButtonTitles.put(value, text);
        value.setAllCaps(false); value.setBackgroundTintList(ColorStateList.valueOf(0xFF0D0D0D));
        value.setTextColor(0xFFE5E8EF); ((MaterialButton) value).setCornerRadius(dp(12));
        value.setOnClickListener(v -> action.run());
        body.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49)));
    }

    /**
     * While feature pages are open, the stack replaces the tab layout. The top page is rebuilt
     * only if it has lost its window; otherwise only its padding is refreshed, for example after a
     * width change.
     */
    void show() {
        if (!pages.isEmpty()) {
            ai.refreshPage();
            LinearLayout page = pages.peekLast().content;
            if (!page.isAttachedToWindow()) { renderPage(); return; }
            if (page.getParent() instanceof ScrollView) {
                // The side padding centers content at up to 720dp wide, with at least 16dp. For
                // example, 2400px at density 2 gives (2400-1440)/2 = 480px. At 1080px and density
                // 3 the result is negative, so 48px is used.
                int side = Math.max(dp(16), (activity.getResources().getDisplayMetrics().widthPixels - dp(720)) / 2);
                ((ScrollView) page.getParent()).setPadding(side, dp(8), side, dp(24));
                if (pages.peekLast().footer != null) pages.peekLast().footer.setPadding(side, dp(8), side, dp(12));
            }
            return;
        }
        closeInlineModels();
        // The editor always opens on an item, so index 0 stands in for "none selected" and the
        // back arrow below is shown.
        if (tab.equals("编辑") && editIndex < 0) editIndex = 0;
        // The key holds every input that shapes the layout. If it matches the previous key, the
        // rebuild keeps the scroll offset; any change starts at the top.
        String nextLayout = tab + ":" + bank() + ":" + page() + ":" + editScope + ":" + editProfile + ":" + editIndex;
        // Keep the scroll position when the same layout is rebuilt.
        pendingEditorScroll = contentScroll != null && nextLayout.equals(layoutKey)
            ? contentScroll.getScrollY() : 0;
        layoutKey = nextLayout;
        // Invalidates pending replies and stops processor polling before new views replace the old
        // ones, so late results cannot write into detached widgets.
        generation++; cancelProcessorPoll(); renderedProcessor = ""; processorReading = false;
        pendingParameter = null;
        parameterDragging = false; parameterSending = false;
        root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF262626);

        MaterialToolbar toolbar = new MaterialToolbar(activity); toolbar.setTitle(NativeLanguage.text(tab)); toolbar.setTitleTextColor(0xFFE5E8EF);
        if (tab.equals("编辑") && editIndex >= 0) { toolbar.setNavigationIcon(R.drawable.native_back); toolbar.setNavigationOnClickListener(v -> back()); }
        // The processor and editor tabs have no toolbar.
        if (!tab.equals("专用") && !tab.equals("编辑")) root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        ScrollView bodyHost = new ScrollView(activity);
        bodyHost.setVerticalScrollBarEnabled(false);
        contentScroll = bodyHost;
        body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14), 0, dp(14), dp(24));
        bodyHost.addView(body); root.addView(bodyHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(createDock(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity.dockHeight())));
        updateBadge();
        activity.setContentView(root);
        // The editor header and context reset before pedals() rebuilds them. Any tab not listed,
        // including "管理", falls to management().
        switch (tab) {
            case "编辑" -> { editorHeaderChildren = 0; editorContext = null; editorPreset = null; pedals(); }
            case "控制" -> controlsPage(); case "MIDI" -> midiPage(); case "设置" -> settings();
            case "专用" -> readProcessor(); default -> management();
        }
        if (java.util.Arrays.asList(new String[]{"控制", "MIDI", "设置", "管理"}).contains(tab)) decorateDashboard();
    }

    private LinearLayout createDock() {
        bottomNavigation = null;
        LinearLayout dock = new LinearLayout(activity);
        dock.setGravity(Gravity.CENTER_VERTICAL); dock.setPadding(dp(8), dp(5), dp(8), dp(5));
        dock.setBackgroundColor(0xFF0D0D0D); dock.setTag("native-dock");
        String[] labels = new String[]{"编辑", "控制", "专用", "MIDI", "设置", "管理"};
        // ids must stay in the same order and length as labels; icon i belongs to tab i.
        int[] ids = new int[]{R.drawable.native_tab_edit, R.drawable.native_nav_control,
            R.drawable.native_nav_processor, R.drawable.native_nav_midi,
            R.drawable.native_tab_settings, R.drawable.native_tab_manage};
        for (int i = 0; i < labels.length; i++) {
            final String item = labels[i];
            // Tab button with its icon drawn above the label.
            Button button = compactButton(item, () -> { closePages(); tab = item; show(); });
            button.setTextSize(10); button.setTextColor(item.equals(tab) ? 0xFF126FAE : 0xFF8B929F);
            // mutate() gives this button its own drawable state, so tinting one tab leaves the
            // others untouched.
            Drawable icon = ContextCompat.getDrawable(activity, ids[i]).mutate();
            icon.setTint(item.equals(tab) ? 0xFF126FAE : 0xFF7D8490);
            icon.setBounds(0, dp(4), dp(21), dp(25));
            button.setCompoundDrawables(null, icon, null, null);
            button.setCompoundDrawablePadding(dp(6));
            button.setGravity(Gravity.CENTER); button.setContentDescription(NativeLanguage.text("导航" + item));
            dock.addView(button, new LinearLayout.LayoutParams(0, dp(activity.dockHeight() - 10), 1));
            if (item.equals("管理")) managementButton = button;
        }
        return dock;
    }

    private void openPage(String title, LinearLayout body) {
        pages.addLast(new NativePage(title, body)); renderPage();
    }

    void openFeaturePage(String title, LinearLayout body, LinearLayout footer, Runnable onClose) {
        openFeaturePage(title, body, footer, onClose, null);
    }

    void openFeaturePage(String title, LinearLayout body, LinearLayout footer, Runnable onClose,
                         View headerAction) {
        pages.addLast(new NativePage(title, body, footer, onClose, headerAction)); renderPage();
    }

    /**
     * Pops newest first and runs each page's onClose, so a closing page sees the pages beneath it
     * still stacked.
     */
    private void closePages() {
        templateReturnRoot = null;
        while (!pages.isEmpty()) pages.removeLast().onClose.run();
    }

    /**
     * A page's content, footer and header action may still sit in the previous host. A view can
     * have only one parent, so each is detached before it is re-added.
     */
    private void renderPage() {
        NativePage page = pages.peekLast(); if (page == null) return;
        LinearLayout host = new LinearLayout(activity); host.setOrientation(LinearLayout.VERTICAL);
        host.setBackgroundColor(0xFF262626);
        MaterialToolbar toolbar = new MaterialToolbar(activity); toolbar.setTitle(NativeLanguage.text(page.title));
        toolbar.setTitleTextColor(0xFFE5E8EF); toolbar.setNavigationIcon(R.drawable.native_back);
        toolbar.setNavigationOnClickListener(v -> back());
        if (page.headerAction != null) {
            if (page.headerAction.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) page.headerAction.getParent()).removeView(page.headerAction);
            }
            Toolbar.LayoutParams action = new Toolbar.LayoutParams(
                dp(72), dp(40), Gravity.END | Gravity.CENTER_VERTICAL);
            action.rightMargin = dp(16); toolbar.addView(page.headerAction, action);
        }
        host.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        if (page.content.getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) page.content.getParent()).removeView(page.content);
        ScrollView scrollHost = new ScrollView(activity);
        scrollHost.setFillViewport(false);
        scrollHost.setVerticalScrollBarEnabled(false);
        // Same side padding as the main page body: content is centered and at most 720dp wide.
        int side = Math.max(dp(16), (activity.getResources().getDisplayMetrics().widthPixels - dp(720)) / 2);
        scrollHost.setPadding(side, dp(8), side, dp(24));
        scrollHost.addView(page.content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        host.addView(scrollHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (page.footer != null) {
            if (page.footer.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) page.footer.getParent()).removeView(page.footer);
            }
            page.footer.setPadding(side, dp(8), side, dp(12));
            host.addView(page.footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        host.addView(createDock(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity.dockHeight())));
        updateBadge();
        activity.setContentView(host);
    }

    /**
     * labels and actions are paired by index and must be the same length; each row captures its
     * own index.
     */
    private void menuPage(String title, List<String> labels, List<Runnable> actions) {
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(4), 0, dp(16));
        for (int i = 0; i < labels.size(); i++) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(18), 0, dp(18), 0);
            row.setBackground(panelBackground(0xFF0D0D0D, 14, 0));
            TextView text = plainLabel(labels.get(i), 15, 0xFFE8EDF2); text.setMaxLines(2);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView arrow = new ImageView(activity); arrow.setImageResource(R.drawable.native_back);
            arrow.setRotation(180); arrow.setColorFilter(0xFF9299A3);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.setContentDescription(NativeLanguage.text(labels.get(i)));
            row.setFocusable(true); final int selected = i;
            row.setOnClickListener(v -> actions.get(selected).run());
            LinearLayout.LayoutParams rows = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            rows.bottomMargin = dp(8); body.addView(row, rows);
        }
        openPage(title, body);
    }

    /**
     * The observer is reset only if it is still this workspace's own, so a newer workspace's
     * observer is left alone. The generation bump drops late replies, and
     * removeCallbacksAndMessages(null) clears everything posted on the main handler.
     */
    void dispose() {
        if (session.expressionChanged == expressionObserver) session.expressionChanged = () -> {};
        closePages(); clipboard.cancel(); ai.dispose(); backup.cancel(); appUpdates.cancel(); firmwareUpdates.cancel(); transfers.cancel();
        generation++; main.removeCallbacksAndMessages(null);
    }

    /**
     * Replies are tied to the generation that was current when they were made. Every rebuild in
     * show() and dispose() bumps generation, so answers to a screen that is gone are dropped.
     * Success also needs a live connection, but a failure is reported even when disconnected.
     */
    private Reply reply(Consumer<JSONObject> success) {
        final int owner = generation;
        return new Reply() {
            public void ok(Object value) { if (owner == generation && session.connected) success.accept((JSONObject) value); }
            public void fail(String message) { if (owner == generation) error(message); }
        };
    }

    /**
     * Errors that arrive while the activity is in the background are dropped, not queued.
     */
    private void error(String message) {
        if (activity.foreground()) new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("提示"))
            .setMessage(NativeLanguage.text(message))
            .setPositiveButton(NativeLanguage.text("好"), null).show();
    }

    /**
     * Bank and page default to 1 when the state has no value.
     */
    private int bank() { return session.state.optInt("bank", 1); }

    private int page() { return session.state.optInt("page", 1); }

    /**
     * Only one write can be in flight. A second post while one is pending is silently ignored, so
     * callers must not count on their success runnable running. writing is cleared on both ok and
     * fail.
     */
    private void post(String path, JSONObject form, Runnable success) {
        if (writing) return; writing = true;
        session.request(path, form, new Reply() {
            public void ok(Object value) {
                writing = false;
                if (session.connected) {
                    JSONObject response = (JSONObject) value;
                    // A restart hint ends the session, and success is then skipped on purpose.
                    if (response.optBoolean("restartRecommended")) {
                        session.stop("设置已保存，请等待踏板重启后重新连接");
                        return;
                    }
                    // saveRequested is cleared only when a save was actually sent, or when any
                    // post fails.
                    if (path.equals("/api/processor_set")
                        && form.optString("op").equals("save") && response.optBoolean("saveSent")) {
                        saveRequested = false;
                        Toast.makeText(activity, NativeLanguage.text("保存请求已发送"), Toast.LENGTH_SHORT).show();
                    }
                    success.run();
                    // These three writes change the shared pedal state, so the session refreshes
                    // only after success has run.
                    if (java.util.Arrays.asList(new String[]{"/api/set_message", "/api/set_action", "/api/set_preset"}).contains(path)) session.refresh();
                }
            }
            public void fail(String message) { writing = false; saveRequested = false; error(message); }
        });
    }

}
