/*
 * Builds and drives the whole on-screen editor for a connected pedal: a tabbed main view, a stack
 * of pushed feature pages, and forms that post JSON to session endpoints. show() rebuilds the
 * current tab from session.state. openPage() and openFeaturePage() push NativePage entries that
 * renderPage() draws and back() pops, running each page's onClose. Requests go through
 * session.request, and reply() plus the generation counter drop answers that arrive after the
 * screen was rebuilt; post() lets only one write run at a time. The processor tab polls its state
 * on the main Handler and throttles parameter changes through pendingParameter and
 * flushParameter().
 */
package cc.dalretra.midiumeditor;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one screen tree at a time: either the tab view that show() builds into root and body, or
 * the top NativePage drawn by renderPage(). Many fields are per-screen state that show() or
 * processorPage() resets, so handlers built for an older screen compare a captured generation,
 * identity or slot before acting.
 */
final class NativeWorkspace {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    private final NativeTransfers transfers;
    private final NativeBackup backup;
    private final NativeClipboard clipboard;
    private final NativeAI ai;
    private final AppUpdates appUpdates;
    private final OfficialFirmware firmwareUpdates = new OfficialFirmware();
    /**
     * Kept so that replies from the update checks can restyle these buttons later. The two update
     * buttons stay null until updatesPage() builds them, and managementButton is reassigned each
     * time createDock() runs.
     */
    private Button appUpdateAction, firmwareDownloadAction, managementButton;
    /**
     * pendingParameter is the latest parameter change not yet sent; a newer one replaces it.
     */
    private JSONObject appRelease = new JSONObject(), firmwareRelease = new JSONObject(), pendingParameter;
    /**
     * root is the layout that show() hands to setContentView; body is the vertical column inside
     * its ScrollView that each tab builder appends to. When embeddedFormHost is not null, form()
     * adds its controls to that host instead of opening a page, which is how the inline message
     * editor reuses the ordinary forms.
     */
    private LinearLayout root, body, embeddedFormHost;
    /**
     * Controls of the last form rendered inside the inline message card, keyed like form
     * descriptors; retainInlineCommon() reads the delay and cycle group fields from it before the
     * card is rebuilt.
     */
    private Map<String, View> embeddedControls;
    private BottomNavigationView bottomNavigation;
    private ScrollView contentScroll;
    /**
     * All delayed work (processor polls, the 65 ms gap between parameter sends, model retries) is
     * posted here, so dispose() can drop it with a single removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * processorPoll is the single pending poll, replaced or cancelled by scheduleProcessorPoll();
     * expressionObserver is the callback handed to the session, kept so dispose() can recognise
     * and detach it.
     */
    private Runnable processorPoll, expressionObserver;
    /**
     * tab holds the current dock label and chooses the builder in show(). editScope is one of
     * main, combo, external or extension. editAction is a key of NativePresetCodec.ACTIONS and
     * selects the action whose messages the editor shows.
     */
    private String tab = "编辑", editScope = "main", editAction = "press";
    /**
     * writing serialises post(). processorReading stops overlapping processor reads.
     * parameterDragging and parameterSending gate the parameter send queue. saveRequested waits
     * for a processor save result. addingBank blocks a second bank add. modelsExpanded pauses
     * processor polling while the model list is open.
     */
    private boolean writing, processorReading, processorChain, parameterDragging, parameterSending,
        saveRequested, addingBank, refreshingTuner, modelsExpanded;
    // refreshingTuner is set while the mute switch is updated from device state rather than by the user.
    private int slot, editIndex = -1, editProfile, editorSlot, editorHeaderChildren,
        generation, pendingEditorScroll, tunerTicks, modelRevision, templateReturnDepth;
    // templateReturnDepth is the page count at which the template picker hands back to the page that opened it.
    private long lastTap;
    /**
     * Lazily read catalogue of special message commands; it stays null until a read succeeds.
     */
    private JSONArray commandCatalog;
    /**
     * editorContext and editorPreset hold the last preset drawn by presetPage(); messageChoices
     * caches the parsed standard choices asset.
     */
    private JSONObject editorContext, editorPreset, messageChoices;
    /**
     * Target object of the current inline message card. Its enabled value follows the card's
     * switch, and the embedded form's apply button reads it.
     */
    private JSONObject inlineEnabledOwner;
    private TextView tunerReadout, tunerCents, tunerReference, expressionPosition,
        expressionConnection,
        officialFirmwareInfo, firmwareVersionInfo, appVersionInfo, noAppUpdate, updatesInfo;
    private NativeTunerMeter tunerMeter;
    private MaterialSwitch tunerMute;
    private ProgressBar expressionProgress;
    private LinearLayout inlineModelPanel, templateReturnRoot;
    /**
     * Filled by expressionSummary() so that refreshExpression() can enable the calibration buttons
     * only while the pedal reports a connection.
     */
    private final List<Button> expressionCalibrationButtons = new ArrayList<>();
    /**
     * Maps each button to the untranslated text it was created with. decorateDashboard() and
     * dashboardTiles() sort buttons by these raw titles, so the sorting works in whatever language
     * NativeLanguage shows. The weak keys let dropped buttons be collected.
     */
    private final WeakHashMap<Button, String> rawButtonTitles = new WeakHashMap<>();
    /**
     * layoutKey identifies the last layout show() built, so rebuilding the same layout can keep
     * its scroll position. messageContextKey identifies the preset and action whose draft slots
     * are kept. modelSearch survives re-renders of the inline model list.
     */
    private String layoutKey = "", messageContextKey = "", modelSearch = "";
    /**
     * Message slots added with the add button but not yet saved. presetPage() shows them as
     * visible rows until they are saved as enabled or the context changes.
     */
    private final Set<Integer> draftMessageSlots = new HashSet<>();
    private JSONObject processor = new JSONObject();
    /**
     * Both maps are keyed by parameter id and rebuilt by processorPage(); refreshParameterValues()
     * pushes new values into them without rebuilding the page.
     */
    private final Map<Integer, NativeKnob> parameterKnobs = new HashMap<>();
    private final Map<Integer, Button> parameterValues = new HashMap<>();
    /**
     * renderedProcessor is the processorKey() of the page currently drawn, and an empty string
     * forces the next read to redraw. saveIdentity is the processor identity at the moment a save
     * was sent.
     */
    private String renderedProcessor = "", saveIdentity = "";
    /**
     * Stack of pushed pages, with the last element on screen. While it is not empty, show() only
     * refreshes that page.
     */
    private final ArrayDeque<NativePage> pages = new ArrayDeque<>();

    /**
     * Creates the helper objects that share this activity and session, and registers the
     * expression callback. Outside preview sessions an update check starts at once, with its
     * failures kept silent.
     */
    NativeWorkspace(NativeEditorActivity activity, NativeEditorSession session) {
        this.activity = activity;
        this.session = session;
        // Runs on each expression change reported by the session but only touches views while the
        // activity is in the foreground; refreshExpression() itself returns unless the controls
        // tab is built.
        expressionObserver = () -> {
            if (this.activity.foreground()) refreshExpression();
        };
        session.expressionChanged = expressionObserver;
        transfers = new NativeTransfers(activity, session);
        backup = new NativeBackup(activity, session);
        clipboard = new NativeClipboard(activity, session);
        ai = new NativeAI(activity, session, activity.account());
        appUpdates = new AppUpdates(activity);
        if (!session.preview) checkUpdates(false);
    }

    /**
     * Starts the app check and the firmware check independently. Each success stores its release
     * object and refreshes the badge and the updates page. Errors reach the user only when user is
     * true, that is, when the check button was pressed.
     */
    private void checkUpdates(final boolean user) {
        appUpdates.check(new Reply() {
            public void ok(Object t) { appRelease = (JSONObject) t; updateBadge(); refreshUpdatesInfo(); }
            public void fail(String m) { if (user) error(m); }
        });
        // The firmware check can throw before any reply arrives, so it is wrapped separately and
        // its error follows the same user rule.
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
            // Only versions with exactly three dot-separated parts are compared. For example,
            // firmware 3.1.8 against device 3.1.7 makes compare() positive and lights the badge,
            // while a two-part version is skipped.
            if (firmwareVersion.split("\\.").length == 3 && session.version.split("\\.").length == 3) {
                update = update | AppUpdates.compare(firmwareVersion, session.version) > 0;
            }
        } catch (Exception ignored) {
            // An unparsable version leaves the badge as it is.
        }
        if (bottomNavigation != null) bottomNavigation.getOrCreateBadge(4).setVisible(update);
        if (managementButton != null) {
            SpannableString title = new SpannableString(update ? "管理 ●" : "管理");
            // The span covers character index 3 only, which is the dot after the two title
            // characters and the space, so only the marker turns blue.
            if (update) title.setSpan(new ForegroundColorSpan(NativeTheme.BLUE), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            managementButton.setText(NativeLanguage.text(title));
            // The label stays blue while the management tab is current, matching the colour rule
            // in createDock().
            managementButton.setTextColor("管理".equals(tab) ? NativeTheme.BLUE : 0xFF8B929F);
        }
    }

    /**
     * Offers one of three states: install an already downloaded package, download and then
     * install, or only close when no update is marked available.
     */
    private void updateDialog() {
        String latest = appRelease.optString("latest", "1.2.3");
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("App 更新"))
            .setMessage(NativeLanguage.text("当前版本 1.2.3 (64)\n官网版本 " + latest))
            .setNegativeButton(NativeLanguage.text("关闭"), null);
        if (appUpdates.installReady()) {
            dialog.setPositiveButton(NativeLanguage.text("安装更新"), (d, i) -> installAppUpdate());
        } else if (appRelease.optBoolean("available")) {
            dialog.setPositiveButton(NativeLanguage.text("下载更新"), (d, i) -> {
                try {
                    // The download reply chains straight into install(). A permissionRequired
                    // answer means the platform must first allow installs from this app, so the
                    // user is asked to allow it and press again.
                    appUpdates.download(new Reply() {
                        public void ok(Object t) {
                            try {
                                appUpdates.install(new Reply() {
                                    public void ok(Object r) {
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

    /**
     * Builds a switch whose thumb is always white and whose track is blue when checked. The empty
     * state set in second position catches every unchecked state, because a ColorStateList uses
     * the first entry that matches.
     */
    private MaterialSwitch nativeSwitch() {
        MaterialSwitch toggle = new MaterialSwitch(activity);
        toggle.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        toggle.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{NativeTheme.BLUE, 0xFF62626A}));
        return toggle;
    }

    /**
     * && binds tighter than ||, so the UI is compact below 360dp width, or below 420dp when the
     * font scale exceeds 1.15. For example, 400dp at scale 1.3 is compact and 400dp at 1.0 is not.
     */
    private boolean compactUi() { Configuration c = activity.getResources().getConfiguration(); return c.screenWidthDp < 360 || c.screenWidthDp < 420 && c.fontScale > 1.15f; }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(16) gives
     * 44.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Label with 12dp vertical padding and translated text; plainLabel() is the unpadded variant
     * with a chosen colour.
     */
    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(NativeLanguage.text(text)); view.setTextSize(size); view.setTextColor(0xFFE2E7F0); view.setPadding(dp(5), dp(12), dp(5), dp(12));
        return view;
    }

    /**
     * Adds a full-width button straight to body and records its raw title. Tab builders such as
     * controlsPage() call it, and decorateDashboard() later lifts these buttons out of body to
     * rearrange them.
     */
    private void button(String text, Runnable action) {
        Button button = new MaterialButton(activity);
        button.setText(NativeLanguage.text(text));
        rawButtonTitles.put(button, text);
        button.setAllCaps(false); button.setBackgroundTintList(ColorStateList.valueOf(0xFF0D0D0D));
        button.setTextColor(0xFFE5E8EF); ((MaterialButton) button).setCornerRadius(dp(12));
        button.setOnClickListener(v -> action.run());
        body.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49)));
    }

    /**
     * Redraws the current screen. With a page pushed, it only refreshes that page, re-rendering it
     * if its view was detached and re-centring its padding. Otherwise it rebuilds the whole tab
     * and invalidates work started by the previous build.
     */
    void show() {
        if (!pages.isEmpty()) {
            ai.refreshPage();
            LinearLayout page = pages.peekLast().content;
            // A page whose content lost its window, for example after the tab tree was set as the
            // content view, is rebuilt by renderPage().
            if (!page.isAttachedToWindow()) { renderPage(); return; }
            if (page.getParent() instanceof ScrollView) {
                // Centres content at most 720dp wide. On a 2000 px screen at density 2, (2000 -
                // 1440) / 2 gives 280 px per side; narrower screens fall back to 16dp.
                int side = Math.max(dp(16), (activity.getResources().getDisplayMetrics().widthPixels - dp(720)) / 2);
                ((ScrollView) page.getParent()).setPadding(side, dp(8), side, dp(24));
                if (pages.peekLast().footer != null) pages.peekLast().footer.setPadding(side, dp(8), side, dp(12));
            }
            return;
        }
        closeInlineModels();
        // The editor tab always shows a selected pedal, so a cleared index is reset to the first
        // one.
        if (tab.equals("编辑") && editIndex < 0) editIndex = 0;
        // Everything that changes the editor layout goes into the key. A rebuild with an equal key
        // is a refresh of the same layout and keeps its scroll position.
        String nextLayout = tab + ":" + bank() + ":" + page() + ":" + editScope + ":" + editProfile + ":" + editIndex;
        // Keep the scroll position when the same layout is rebuilt.
        pendingEditorScroll = contentScroll != null && nextLayout.equals(layoutKey)
            ? contentScroll.getScrollY() : 0;
        layoutKey = nextLayout;
        // Bumping generation makes reply() and the processor owner checks drop any answer
        // requested by the old screen. The poll, the in-flight read flag and the parameter queue
        // are reset because their views are about to be replaced.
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
        // The dock sits below the scroll view, with a fixed height taken from the activity.
        root.addView(createDock(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity.dockHeight())));
        updateBadge();
        activity.setContentView(root);
        // The default branch covers the management tab and any unexpected tab value.
        switch (tab) {
            // Header bookkeeping and the last shown preset are cleared before pedals() rebuilds
            // them, so presetPage() does not trim against a count from the previous build.
            case "编辑" -> { editorHeaderChildren = 0; editorContext = null; editorPreset = null; pedals(); }
            case "控制" -> controlsPage(); case "MIDI" -> midiPage(); case "设置" -> settings();
            case "专用" -> readProcessor(); default -> management();
        }
        // The dashboard tabs first add plain buttons through button(); decorateDashboard() then
        // turns them into cards and tiles.
        if (Arrays.asList(new String[]{"控制", "MIDI", "设置", "管理"}).contains(tab)) decorateDashboard();
    }

    /**
     * Builds the six-tab dock used by both the tab view and every pushed page. Pressing a tab
     * closes all pages, switches the tab and rebuilds, and the current tab is drawn blue.
     */
    private LinearLayout createDock() {
        // No BottomNavigationView is created here, so after this reset updateBadge() marks updates
        // only through managementButton.
        bottomNavigation = null;
        LinearLayout dock = new LinearLayout(activity);
        dock.setGravity(Gravity.CENTER_VERTICAL); dock.setPadding(dp(8), dp(5), dp(8), dp(5));
        dock.setBackgroundColor(0xFF0D0D0D); dock.setTag("native-dock");
        String[] labels = new String[]{"编辑", "控制", "专用", "MIDI", "设置", "管理"};
        int[] ids = new int[]{R.drawable.native_tab_edit, R.drawable.native_nav_control,
            R.drawable.native_nav_processor, R.drawable.native_nav_midi,
            R.drawable.native_tab_settings, R.drawable.native_tab_manage};
        for (int i = 0; i < labels.length; i++) {
            final String item = labels[i];
            // Tab button with its icon drawn above the label.
            Button button = compactButton(item, () -> { closePages(); tab = item; show(); });
            button.setTextSize(10); button.setTextColor(item.equals(tab) ? NativeTheme.BLUE : 0xFF8B929F);
            // mutate() gives this icon its own state, so tinting it does not change the shared
            // drawable.
            Drawable icon = ContextCompat.getDrawable(activity, ids[i]).mutate();
            icon.setTint(item.equals(tab) ? NativeTheme.BLUE : 0xFF7D8490);
            // The icon is offset 4dp from the top and drawn 21dp square above the label.
            icon.setBounds(0, dp(4), dp(21), dp(25));
            button.setCompoundDrawables(null, icon, null, null);
            button.setCompoundDrawablePadding(dp(6));
            button.setGravity(Gravity.CENTER); button.setContentDescription(NativeLanguage.text("导航" + item));
            dock.addView(button, new LinearLayout.LayoutParams(0, dp(activity.dockHeight() - 10), 1));
            // The management tab button is kept so updateBadge() can add the update marker to its
            // title.
            if (item.equals("管理")) managementButton = button;
        }
        return dock;
    }

    /**
     * Pushes a page with no footer, header action or close callback and draws it at once.
     */
    private void openPage(String title, LinearLayout body) {
        pages.addLast(new NativePage(title, body)); renderPage();
    }

    void openFeaturePage(String title, LinearLayout body, LinearLayout footer, Runnable onClose) {
        openFeaturePage(title, body, footer, onClose, null);
    }

    /**
     * Package-visible entry for pages that need a footer, a close callback or a toolbar action;
     * the page is drawn at once.
     */
    void openFeaturePage(String title, LinearLayout body, LinearLayout footer, Runnable onClose,
                         View headerAction) {
        pages.addLast(new NativePage(title, body, footer, onClose, headerAction)); renderPage();
    }

    /**
     * Pops every page, top first, running each onClose. It also cancels any pending template
     * return, so back() no longer treats pages as template levels.
     */
    private void closePages() {
        templateReturnRoot = null;
        while (!pages.isEmpty()) pages.removeLast().onClose.run();
    }

    /**
     * Draws the top page: a toolbar with back arrow and optional action, the content in a centred
     * scroll view, the optional footer and the dock. Views kept in a NativePage are detached from
     * their old host first, because the platform refuses to add a view that still has a parent.
     */
    private void renderPage() {
        NativePage page = pages.peekLast(); if (page == null) return;
        LinearLayout host = new LinearLayout(activity); host.setOrientation(LinearLayout.VERTICAL);
        host.setBackgroundColor(0xFF262626);
        MaterialToolbar toolbar = new MaterialToolbar(activity); toolbar.setTitle(NativeLanguage.text(page.title));
        toolbar.setTitleTextColor(0xFFE5E8EF); toolbar.setNavigationIcon(R.drawable.native_back);
        toolbar.setNavigationOnClickListener(v -> back());
        if (page.headerAction != null) {
            // The header action may still sit in the toolbar of an earlier render, so it is
            // detached first.
            if (page.headerAction.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.headerAction.getParent()).removeView(page.headerAction);
            }
            Toolbar.LayoutParams action = new Toolbar.LayoutParams(
                dp(72), dp(40), Gravity.END | Gravity.CENTER_VERTICAL);
            action.rightMargin = dp(16); toolbar.addView(page.headerAction, action);
        }
        host.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        if (page.content.getParent() instanceof ViewGroup)
            ((ViewGroup) page.content.getParent()).removeView(page.content);
        ScrollView scrollHost = new ScrollView(activity);
        // fillViewport false lets a short page keep its own height instead of stretching to the
        // screen.
        scrollHost.setFillViewport(false);
        scrollHost.setVerticalScrollBarEnabled(false);
        // Same side padding as the main page body: content is centered and at most 720dp wide.
        int side = Math.max(dp(16), (activity.getResources().getDisplayMetrics().widthPixels - dp(720)) / 2);
        scrollHost.setPadding(side, dp(8), side, dp(24));
        scrollHost.addView(page.content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        host.addView(scrollHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (page.footer != null) {
            if (page.footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.footer.getParent()).removeView(page.footer);
            }
            // The footer gets the same side padding as the content so the two line up.
            page.footer.setPadding(side, dp(8), side, dp(12));
            host.addView(page.footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        host.addView(createDock(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity.dockHeight())));
        updateBadge();
        activity.setContentView(host);
    }

    /**
     * Pushes a page of tappable rows where row i runs actions.get(i). Both lists must therefore
     * have the same length and order.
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
            // The index is copied into a final local so each row's listener keeps its own
            // position.
            row.setFocusable(true); final int selected = i;
            row.setOnClickListener(v -> actions.get(selected).run());
            LinearLayout.LayoutParams rows = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
            rows.bottomMargin = dp(8); body.addView(row, rows);
        }
        openPage(title, body);
    }

    /**
     * Tears down all background work. The expression callback is cleared only if the session still
     * holds this workspace's callback. Pages are closed, helpers cancelled, generation bumped so
     * late replies are ignored, and every posted runnable removed.
     */
    void dispose() {
        if (session.expressionChanged == expressionObserver) session.expressionChanged = () -> {};
        closePages(); clipboard.cancel(); ai.dispose(); backup.cancel(); appUpdates.cancel(); firmwareUpdates.cancel(); transfers.cancel();
        generation++; main.removeCallbacksAndMessages(null);
    }

    /**
     * Wraps a success handler so it runs only if the screen has not been rebuilt since the request
     * (same generation) and the session is still connected. Failures from a stale screen are
     * dropped silently.
     */
    private Reply reply(Consumer<JSONObject> success) {
        final int owner = generation;
        return new Reply() {
            public void ok(Object value) { if (owner == generation && session.connected) success.accept((JSONObject) value); }
            public void fail(String message) { if (owner == generation) error(message); }
        };
    }

    /**
     * Shows a message dialog only while the activity is in the foreground; otherwise the message
     * is dropped.
     */
    private void error(String message) {
        if (activity.foreground()) new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("提示"))
            .setMessage(NativeLanguage.text(message))
            .setPositiveButton(NativeLanguage.text("好"), null).show();
    }

    /**
     * Current bank from device state, 1-based, defaulting to 1 when missing; page() below follows
     * the same rule.
     */
    private int bank() { return session.state.optInt("bank", 1); }

    private int page() { return session.state.optInt("page", 1); }

    /**
     * Sends a write and runs success only after the device accepts it. Only one write can be in
     * flight: a call made while writing returns at once, and its request and callback are dropped.
     */
    private void post(String path, JSONObject form, Runnable success) {
        if (writing) return; writing = true;
        session.request(path, form, new Reply() {
            public void ok(Object value) {
                writing = false;
                if (session.connected) {
                    JSONObject response = (JSONObject) value;
                    // A settings change that needs a restart ends the session with a notice
                    // instead of running success.
                    if (response.optBoolean("restartRecommended")) {
                        session.stop("设置已保存，请等待踏板重启后重新连接");
                        return;
                    }
                    // Only a processor save whose response confirms saveSent clears the pending
                    // save flag here; otherwise readProcessor() watches saveStatus to report the
                    // result.
                    if (path.equals("/api/processor_set")
                        && form.optString("op").equals("save") && response.optBoolean("saveSent")) {
                        saveRequested = false;
                        Toast.makeText(activity, NativeLanguage.text("保存请求已发送"), Toast.LENGTH_SHORT).show();
                    }
                    success.run();
                    // Writes to messages, actions and preset metadata also refresh the whole
                    // session state, after the caller's own success step.
                    if (Arrays.asList(new String[]{"/api/set_message", "/api/set_action", "/api/set_preset"}).contains(path)) session.refresh();
                }
            }
            // A failed write also drops a pending processor save, so readProcessor() does not
            // report on it later.
            public void fail(String message) { writing = false; saveRequested = false; error(message); }
        });
    }



    /**
     * Builds the editor tab header: add-bank button, bank picker, bank arrows, save and disconnect
     * icons, then a row choosing page, combo or external scope and bank settings. The pedal tiles
     * come last, taken from session state for the main scope or fetched for the other scopes.
     */
    private void pedals() {
        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton add = new ImageButton(activity);
        add.setImageResource(R.drawable.native_bank_add);
        add.setBackgroundColor(0);
        add.setContentDescription(NativeLanguage.text("新建 Bank"));
        // Adding is allowed below 16 banks. A state without bankCount counts as 16, so the button
        // stays disabled until the count is known.
        add.setEnabled(!addingBank && session.state.optInt("bankCount", 16) < 16);
        add.setOnClickListener(v -> {
            // The flag guards against a second tap that arrives while the request is pending.
            if (addingBank) return;
            addingBank = true;
            add.setEnabled(false);
            Toast.makeText(activity, NativeLanguage.text("正在添加新 Bank…"), Toast.LENGTH_LONG).show();
            // The request carries the connection id as owner, which lets the device tell writes
            // from different connections apart.
            session.request("/api/bank_add", Json.object("_nativeOwner", session.connectionID()), new Reply() {
                @Override public void ok(Object response) {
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
        // The title is the two-digit bank number and its name; bank 3 named Clean becomes 03 Clean
        // followed by the drop-down mark.
        Button bank = compactButton(String.format(Locale.ROOT, "%02d", bank()) + " " + session.state.optString("bankName", "Bank " + bank()) + "  ⌄", () -> {
            int count = session.state.optInt("bankCount", 16);
            String[] items = new String[count];
            JSONArray names = session.state.optJSONArray("bankNames");
            // Without bankNames every entry falls back to Bank n. Dialog item i selects bank i + 1
            // on page 1.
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
            // Each arrow posts the neighbouring bank on page 1 and refreshes the session on
            // success.
            ImageButton arrow = navigationArrow(direction > 0, direction > 0 ? "下一 Bank" : "上一 Bank", () -> post("/api/set_bank", Json.object("bank", bank() + direction, "page", 1), session::refresh));
            // The previous arrow is disabled on bank 1 and the next arrow on the last bank, so
            // bank() + direction stays in range.
            arrow.setEnabled(direction < 0 ? bank() > 1 : bank() < session.state.optInt("bankCount", 16));
            nav.addView(arrow, new LinearLayout.LayoutParams(dp(34), dp(48)));
        }
        // Saves the current device settings; the toast appears only after the device answers.
        nav.addView(headerIcon(R.drawable.native_save, "保存设备设置", () -> post("/api/save", new JSONObject(), () -> Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show())), new LinearLayout.LayoutParams(dp(36), dp(48)));
        nav.addView(headerIcon(R.drawable.native_disconnect, "断开连接", () -> session.stop("")), new LinearLayout.LayoutParams(dp(34), dp(48)));
        body.addView(nav);
        LinearLayout workspace = new LinearLayout(activity);
        workspace.setGravity(Gravity.CENTER_VERTICAL);
        workspace.setPadding(dp(6), dp(6), dp(6), dp(6));
        workspace.setBackground(panelBackground(0xFF0D0D0D, 12, 0));
        Button tools = compactButton(editScope.equals("combo") ? "组合键" : "编辑 · Page " + page(), () -> {});
        tools.setContentDescription(NativeLanguage.text(editScope.equals("combo") ? "组合键" : "编辑 · Page " + page()));
        // On compact screens the page button shows only the page, while its content description
        // keeps the full label.
        if (compactUi() && !editScope.equals("combo")) tools.setText(NativeLanguage.text("Page " + page()));
        // Choices 0 and 1 switch the device to page 1 or 2 of the current bank. Choice 2 only
        // switches the local scope to combo and rebuilds, without a request.
        tools.setOnClickListener(v -> anchorChoices(v, new String[] {"Page 1", "Page 2", "组合键"}, index -> {
            editIndex = 0;
            editorSlot = 0;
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
        // The scope button is blue for main and combo. Tint 0 leaves it transparent while an
        // external or extension scope is shown.
        tools.setBackgroundTintList(ColorStateList.valueOf(editScope.equals("main") || editScope.equals("combo") ? NativeTheme.BLUE : 0));
        workspace.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        Button ext = compactButton("⌄  " + (editScope.equals("external") ? "EXT · 有线" : editScope.equals("extension") ? "EXT · " + (editProfile + 1) : "EXT"), () -> {});
        ext.setOnClickListener(v -> anchorChoices(v, new String[] {"机身踩钉", "有线 EXT", "无线扩展 1", "无线扩展 2", "无线扩展 3", "无线扩展 4"}, index -> {
            // Index 0 is the main pedals, 1 the wired external input, and 2 to 5 the four wireless
            // profiles; for example, index 4 selects extension profile 2.
            editScope = index == 0 ? "main" : index == 1 ? "external" : "extension";
            editProfile = Math.max(0, index - 2);
            // Scope changes rebuild locally, and the selection returns to the first pedal and
            // first message.
            editIndex = 0; editorSlot = 0; show();
        }));
        ((MaterialButton) ext).setCornerRadius(dp(9));
        ext.setTextSize(12);
        ext.setPadding(dp(12), 0, dp(12), 0);
        ext.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A2A));
        LinearLayout.LayoutParams extParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38));
        extParams.leftMargin = dp(10);
        workspace.addView(ext, extParams);
        // A zero-width spacer with weight 1 pushes the bank settings button to the right edge.
        workspace.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        Button settings = compactButton("Bank 设置", this::bankSettings);
        ((MaterialButton) settings).setCornerRadius(dp(9));
        settings.setTextSize(12);
        settings.setPadding(dp(12), 0, dp(12), 0);
        settings.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A2A));
        workspace.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        LinearLayout.LayoutParams workspaceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        workspaceParams.topMargin = dp(12);
        workspaceParams.bottomMargin = dp(14);
        body.addView(workspace, workspaceParams);
        // Main pedals come from the state already held. Combo needs nativeEditorApi 1. Other
        // scopes are fetched as summaries for the current bank and page.
        if (editScope.equals("main")) tiles(session.state.optJSONArray("presets"));
        else if (editScope.equals("combo") && session.state.optInt("nativeEditorApi") != 1) body.addView(label("请更新踏板固件以编辑组合键", 14));
        else session.request("/api/aux_presets?scope=" + editScope + "&profile=" + editProfile + "&summary=1&bank=" + bank() + "&page=" + page(), null, reply(response -> tiles(response.optJSONArray("presets"))));
    }

    /**
     * Counts the enabled messages of a preset across all actions, using the enabledCount field
     * that summaries send when present. A preset without actions counts 0.
     */
    private int enabledCount(JSONObject preset) {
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

    /**
     * Shows a popup under anchor. Each item's id is its index in title, so result receives the
     * chosen index.
     */
    private void anchorChoices(View anchor, String[] title, IntConsumer result) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        for (int i = 0; i < title.length; i++) menu.getMenu().add(0, i, i, title[i]);
        menu.setOnMenuItemClickListener(item -> {
            result.accept(item.getItemId());
            return true;
        });
        menu.show();
    }

    /**
     * Edits on the current preset: the name and colour form, copy, paste or re-read. Context and
     * preset are copied when the dialog opens, so the chosen action uses the preset as it was at
     * that moment.
     */
    private void editorTools() {
        JSONObject context = editorContext == null ? null : copy(editorContext);
        JSONObject presetSnapshot = editorPreset == null ? null : copy(editorPreset);
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("编辑工具"))
            .setItems(NativeLanguage.items(new String[] {"踩钉名称与颜色", "复制已保存踩钉", "粘贴踩钉", "重新读取"}), (dialog, item) -> {
                // Re-reading works without a loaded preset; the other items need both snapshots.
                if (item == 3) session.refresh();
                else if (context == null || presetSnapshot == null) error("请等待踩钉读取完成");
                else if (item == 1) clipboard.copyPreset(context);
                else if (item == 2) clipboard.pastePreset(context);
                else form("踩钉设置", "/api/set_preset", context, presetSnapshot, Arrays.asList(field("name", "名称", "text"), field("color", "踩钉颜色", "text"), field("kind", "类型", "enum:" + (presetSnapshot.optString("kind").equals("Tap") ? "Utility" : presetSnapshot.optString("kind", "Utility")) + "=普通|Tap=TAP")), session::refresh);
            }).show();
    }

    /**
     * Label for a pedal tile. Main pedals are letters from A, so index 2 is C. Combos use a fixed
     * pair list chosen by model, with a numbered fallback past its end. Other scopes are numbered
     * from 1.
     */
    private String footLabel(String scope, int index) {
        if (scope.equals("main")) return String.valueOf((char) ('A' + index));
        if (scope.equals("combo")) {
            String[] labels = session.model.equals("MIDIUM6") ? new String[] {"A+D", "B+E", "C+F", "D+E", "E+F", "A+B", "B+C"} : new String[] {"A+C", "B+D", "A+B", "C+D"};
            return index < labels.length ? labels[index] : "组合 " + (index + 1);
        }
        return "EXT " + (index + 1);
    }

    /**
     * Draws the pedal grid for the scope and then loads the selected pedal below it. An empty or
     * missing list draws nothing and loads nothing.
     */
    private void tiles(JSONArray presets) {
        if (presets == null || presets.length() == 0) return;
        // Clamps the selection into the list; index 7 with four presets becomes 3.
        editIndex = Math.max(0, Math.min(editIndex, presets.length() - 1));
        GridLayout grid = new GridLayout(activity);
        // Six pedals fill two rows of three; any other count uses two columns.
        int columns = presets.length() == 6 ? 3 : 2;
        grid.setColumnCount(columns);
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            MaterialCardView card = new MaterialCardView(activity);
            int color;
            // An unparsable or missing colour falls back to the default blue.
            try { color = Color.parseColor(preset.optString("color")); } catch (Exception ignored) { color = 0xFF347DD1; }
            card.setRadius(dp(14));
            card.setStrokeWidth(i == editIndex ? dp(2) : 0);
            card.setStrokeColor(0xFFFFFFFF);
            card.setCardElevation(0);
            card.setCardBackgroundColor(color);
            // White text is used when it reaches a 4.5:1 contrast ratio with the tile colour,
            // otherwise near-black.
            int contrast = ColorUtils.calculateContrast(0xFFFFFFFF, color) >= 4.5 ? 0xFFFFFFFF : 0xFF101010;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(10), dp(4), dp(10), dp(5));
            TextView foot = label(footLabel(editScope, i), 12);
            foot.setTextColor(contrast);
            content.addView(foot);
            TextView name = label(preset.optString("name", "未命名"), 15);
            // The name is set again without NativeLanguage.text so user names appear exactly as
            // stored; only the fallback is translated.
            name.setText(preset.optString("name", NativeLanguage.text("未命名")));
            name.setTextColor(contrast);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(0, 0, 0, dp(7));
            content.addView(name);
            content.addView(plainLabel(enabledCount(preset) + (compactUi() ? " 条消息" : " 条启用消息") + (preset.optString("kind").equals("Tap") ? " · TAP" : ""), 10, contrast));
            card.addView(content);
            final int index = i;
            // Tapping a tile selects it and rebuilds the tab, which then loads that pedal.
            card.setOnClickListener(v -> { editIndex = index; editorSlot = 0; show(); });
            card.setContentDescription(NativeLanguage.text(preset.optString("name", "踩钉") + "，长按修改名称和颜色"));
            // Remember where this tile was shown so the detail reply can be checked against it.
            final String scope = editScope;
            final int profile = editProfile;
            final int bank = bank(), page = page();
            final String owner = session.connectionID();
            // Long press edits name and colour for the position captured when the tile was drawn,
            // not the one current at press time.
            card.setOnLongClickListener(v -> {
                editFootAppearance(scope, profile, index, bank, page, owner);
                return true;
            });
            // Row and column come from the index; index 4 with three columns lands in row 1,
            // column 1. Width 0 with weight 1 shares the row evenly.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1.0F));
            cell.width = 0;
            // The tile grows 32dp per unit of font scale above 1, so scale 1.3 gives 108 + 10 =
            // 118dp. Smaller scales keep 108dp.
            cell.height = dp(Math.max(108, 108 + Math.round((activity.getResources().getConfiguration().fontScale - 1f) * 32)));
            cell.setMargins(dp(4), dp(6), dp(4), dp(6));
            grid.addView(card, cell);
        }
        body.addView(grid);
        // Everything added so far is the header that presetPage() keeps when it redraws the editor
        // below.
        editorHeaderChildren = body.getChildCount();
        preset(editScope, editProfile, editIndex);
    }

    /**
     * Fetches a pedal's full data before the name and colour sheet opens. It refuses if the
     * connection changed or any part of the requested position differs in the reply. The returned
     * stamp becomes expectedStamp so the save is tied to that version.
     */
    private void editFootAppearance(String scope, int profile, int index, int bank, int page, String owner) {
        session.request("/api/preset_detail?scope=" + scope + "&profile=" + profile + "&index=" + index + "&bank=" + bank + "&page=" + page, null, reply(response -> {
            if (!owner.equals(session.connectionID()) || response.optInt("bank") != bank || response.optInt("page") != page || !response.optString("scope").equals(scope) || response.optInt("index", -1) != index) {
                error("页面已变化，请重新进入");
                return;
            }
            JSONObject item = response.optJSONObject("preset");
            if (item == null) {
                error("踩钉数据不完整");
                return;
            }
            showFootAppearance(Json.object("scope", scope, "profile", profile, "index", index, "bank", bank, "page", page, "_nativeOwner", owner, "expectedStamp", response.optString("stamp")), item);
        }));
    }



    /**
     * Bottom sheet for editing a pedal's name and colour. The palette and the custom field share
     * colorEdit. Save posts base plus the two values, and on failure keeps the sheet open with the
     * error text.
     */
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
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)); nameParams.topMargin = dp(10); nameParams.bottomMargin = dp(14); panel.addView(name, nameParams);
        panel.addView(plainLabel("颜色", 12, 0xFF999999)); GridLayout palette = new GridLayout(activity); palette.setColumnCount(6);
        EditText colorEdit = new EditText(activity); colorEdit.setSingleLine(); colorEdit.setText(preset.optString("color", "#347dd1")); colorEdit.setTextSize(14); colorEdit.setTextColor(Color.WHITE); colorEdit.setBackground(panelBackground(0xFF181818, 8, 0)); colorEdit.setPadding(dp(10), 0, dp(10), 0);
        // Marks the palette button whose colour equals the text field, compared
        // case-insensitively.
        List<Button> colorButtons = new ArrayList<>(); Runnable refreshColors = () -> { for (int i = 0; i < colorButtons.size(); i++) colorButtons.get(i).setText(NativePalette.COLORS[i].equalsIgnoreCase(colorEdit.getText().toString()) ? "✓" : ""); };
        for (int i = 0; i < NativePalette.COLORS.length; i++) {
            final String value = NativePalette.COLORS[i]; Button c = compactButton("", () -> { colorEdit.setText(value); refreshColors.run(); }); c.setContentDescription(NativeLanguage.text("颜色 " + value)); ((MaterialButton)c).setCornerRadius(dp(8)); ((MaterialButton)c).setInsetTop(0); ((MaterialButton)c).setInsetBottom(0); c.setMinWidth(0); c.setMinimumWidth(0); c.setPadding(0, 0, 0, 0); c.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(value))); c.setTextColor(ColorUtils.calculateLuminance(Color.parseColor(value)) > 0.5 ? Color.BLACK : Color.WHITE); colorButtons.add(c);
            // Six palette colours per row; i / 6 and i % 6 give the cell.
            GridLayout.LayoutParams cp = new GridLayout.LayoutParams(GridLayout.spec(i/6), GridLayout.spec(i%6, 1.0F)); cp.width = 0; cp.height = dp(38); cp.setMargins(dp(4), dp(4), dp(4), dp(4)); palette.addView(c, cp);
        }
        refreshColors.run(); panel.addView(palette, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout manualRow = new LinearLayout(activity); manualRow.setGravity(Gravity.CENTER_VERTICAL); manualRow.addView(plainLabel("自定义颜色", 13, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, dp(48), 1)); manualRow.addView(colorEdit, new LinearLayout.LayoutParams(dp(120), dp(44))); panel.addView(manualRow);
        TextView warning = plainLabel("", 12, 0xFFFFFFFF); panel.addView(warning);
        Button save = compactButton("保存", () -> {});
        save.setTextColor(0xFFFFFFFF); save.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE)); save.setPadding(dp(16), 0, dp(16), 0); save.setSingleLine(true); ((MaterialButton)save).setCornerRadius(dp(10)); ((MaterialButton)save).setInsetTop(0); ((MaterialButton)save).setInsetBottom(0); LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(dp(88), dp(44)); saveParams.gravity = Gravity.END; saveParams.topMargin = dp(10); panel.addView(save, saveParams);
        save.setOnClickListener(clicked -> {
            String newName = name.getText().toString(), newColor = colorEdit.getText().toString();
            // The limit is 9 UTF-8 bytes: nine ASCII letters fit, three CJK characters at 3 bytes
            // each fit, and four do not.
            if (newName.getBytes(StandardCharsets.UTF_8).length > 9) { warning.setText(NativeLanguage.text("名称最多 9 个英文字符或 3 个汉字")); return; }
            // Only # followed by exactly six hex digits passes.
            if (!newColor.matches("#[0-9a-fA-F]{6}")) { warning.setText(NativeLanguage.text("颜色格式应为 #RRGGBB")); return; }
            // The sheet cannot be dismissed while the request runs; the failure branch re-enables
            // everything.
            JSONObject changes = copy(base); put(changes, "name", newName); put(changes, "color", newColor); save.setEnabled(false); cancel.setEnabled(false); dialog.setCancelable(false);
            session.request("/api/set_preset", changes, new Reply() { public void ok(Object response) { dialog.dismiss(); session.refresh(); Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show(); } public void fail(String message) { save.setEnabled(true); cancel.setEnabled(true); dialog.setCancelable(true); warning.setText(NativeLanguage.text(message)); } });
        });
        ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(panel); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Opened fully expanded, skipping the collapsed state, so the save button is visible.
        dialog.setContentView(root); dialog.setOnShowListener(shown -> { dialog.getBehavior().setSkipCollapsed(true); dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED); }); dialog.show();
    }

    /* ===== Bank 设置与删除 ===== */

    private void bankSettings() {
        // Bank number, state stamp and connection are captured when the page opens. Every request
        // from the page carries them, so the device can reject changes made against an older
        // state.
        int current=bank(); Object stamp=session.state.opt("stamp"); String owner=session.connectionID();
        JSONArray names=session.state.optJSONArray("bankNames"), bpms=session.state.optJSONArray("bankBpms");
        // Name and BPM come from the per-bank arrays at index bank - 1, with the single bankName
        // as fallback.
        JSONObject preset=Json.object("name",names==null?session.state.optString("bankName"):names.optString(current-1),"bpm",bpms==null?0:bpms.optInt(current-1));
        form("Bank 设置","/api/preset_import",Json.object("op","bankmeta","model",session.model,"bank",current,"expectedStamp",stamp,"_nativeOwner",owner),preset,Arrays.asList(field("name","名称","text"),field("bpm","BPM（0–300）","number")),session::refresh);
        // form() has just pushed its page, so the top page's content receives the extra actions
        // below the form.
        LinearLayout content=pages.peekLast().content;
        appendSettingAction(content,settingAction("复制 Bank",()->{
            List<String> labels=new ArrayList<>(); List<Runnable> actions=new ArrayList<>();
            // Lists every other bank as a copy target; each entry asks for confirmation before
            // overwriting.
            for(int target=1;target<=session.state.optInt("bankCount",16);target++) if(target!=current){int destination=target; labels.add("Bank "+target); actions.add(()->new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("覆盖 Bank "+destination+"？")).setMessage(NativeLanguage.text("将复制两页踩钉及 Bank 配置。")).setNegativeButton(NativeLanguage.text("取消"),null).setPositiveButton(NativeLanguage.text("复制"),(d,w)->post("/api/copy_bank",Json.object("from",current,"to",destination,"expectedStamp",stamp,"_nativeOwner",owner),session::refresh)).show());}
            menuPage("复制到",labels,actions);}));
        // The add entry appears only below 16 banks and carries the same stamp and owner.
        if(session.state.optInt("bankCount",16)<16)appendSettingAction(content,settingAction("新增 Bank",()->post("/api/bank_add",Json.object("expectedStamp",stamp,"_nativeOwner",owner),session::refresh)));
        // Deleting is enabled only when the firmware supports it and more than one bank exists.
        // After success all pages close and the editor returns to the first main pedal.
        Button delete=settingAction("删除 Bank",()->new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("删除 Bank "+current+"？")).setMessage(NativeLanguage.text("此 Bank 的两页踩钉、组合键和扩展配置将删除，后面的 Bank 依次前移。此操作不可撤销。")).setNegativeButton(NativeLanguage.text("取消"),null).setPositiveButton(NativeLanguage.text("删除"),(d,w)->{Toast.makeText(activity,NativeLanguage.text("正在删除 Bank…"),Toast.LENGTH_LONG).show();post("/api/bank_delete",Json.object("bank",current,"confirm","delete","expectedStamp",stamp,"_nativeOwner",owner),()->{closePages();editScope="main";editIndex=0;session.refresh();Toast.makeText(activity,NativeLanguage.text("Bank 已删除"),Toast.LENGTH_SHORT).show();});}).show()); delete.setTextColor(Color.WHITE); delete.setEnabled(session.state.optBoolean("bankDeleteSupport") && session.state.optInt("bankCount",1)>1); delete.setAlpha(delete.isEnabled()?1f:.4f);
        View divider = new View(activity); LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)); dividerParams.topMargin = dp(20); dividerParams.bottomMargin = dp(8); divider.setBackgroundColor(0xFF303030); content.addView(divider, dividerParams); appendSettingAction(content, delete);
        // A short reason explains why delete is disabled; when it is enabled no text is added.
        String reason=!session.state.optBoolean("bankDeleteSupport")?"更新踏板固件后可删除 Bank":session.state.optInt("bankCount",1)<=1?"至少保留一个 Bank":null; if(reason!=null)content.addView(label(reason,12));
    }

    /* ===== 两级选择 ===== */

    private void listPedals(String scope, int profile) {
        // Lets the user pick a pedal of a scope from a dialog. Main pedals come from state; other
        // scopes are fetched.
        if(scope.equals("combo")&&session.state.optInt("nativeEditorApi")!=1){error("请更新踏板固件以编辑组合键");return;}
        if(scope.equals("main")){choosePedal(scope,profile,session.state.optJSONArray("presets"));return;}
        session.request("/api/aux_presets?scope="+scope+"&profile="+profile+"&summary=1&bank="+bank()+"&page="+page(),null,reply(response->choosePedal(scope,profile,response.optJSONArray("presets"))));
    }

    private void choosePedal(String scope, int profile, JSONArray list) {
        // Entries are numbered from 1, so the first pedal named Lead is 1 · Lead.
        if(list==null)return; String[] names=new String[list.length()]; for(int i=0;i<names.length;i++)names[i]=(i+1)+" · "+list.optJSONObject(i).optString("name");
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("选择踩钉")).setItems(NativeLanguage.items(names),(d,w)->preset(scope,profile,w)).show();
    }

    /**
     * Loads one pedal's full data and opens its editor. A loading label is added below the header
     * and removed when presetPage() trims back to the header.
     */
    private void preset(String scope, int profile, int index) {
        int currentBank=bank(), currentPage=page();
        JSONObject target=Json.object("scope",scope,"profile",profile,"index",index,"bank",currentBank,"page",currentPage,"_nativeOwner",session.connectionID());
        body.addView(label("正在读取…",14)); session.request("/api/preset_detail?scope="+scope+"&profile="+profile+"&index="+index+"&bank="+currentBank+"&page="+currentPage,null,reply(response->{
            // The reply must match the requested bank, page, scope and index; otherwise the device
            // moved on and the data is not shown.
            if(response.optInt("bank")!=currentBank||response.optInt("page")!=currentPage||!response.optString("scope").equals(scope)||response.optInt("index",-1)!=index){error("设备页面已变化，请重新读取");return;}
            JSONObject data=response.optJSONObject("preset"); if(data==null){error("踩钉数据不完整");return;}
            // The stamp goes into the target so later writes name the version they were based on.
            if(response.has("stamp"))put(target,"expectedStamp",response.optString("stamp"));
            // The global action mask is copied into the preset data, where action() reads it.
            put(data,"globalActionMask",response.optInt("globalActionMask")); presetPage(target,data);
        }));
    }



    /**
     * Draws the message editor for one pedal and action below the editor header: trigger action
     * picker and cycle switch, one button per visible message slot, an add button for the first
     * unused slot, and the inline editor for the selected slot. It is re-entered with the same
     * data whenever the action, slot or drafts change.
     */
    private void presetPage(JSONObject context, JSONObject preset) {
        editorContext = context;
        editorPreset = preset;
        // When a header was counted, only the children after it are removed; without one the body
        // is cleared completely.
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
        // Without data for this action, a single notice replaces the editor.
        if (actionState == null) {
            body.addView(label("\u8bf7\u5347\u7ea7\u652f\u6301\u6b64\u52a8\u4f5c\u7684\u56fa\u4ef6", 14));
            return;
        }
        // The target for writes to this action carries the position fields from context plus
        // actionName.
        JSONObject actionTarget = copy(context);
        put(actionTarget, "actionName", editAction);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.BOTTOM);
        LinearLayout actionColumn = new LinearLayout(activity);
        actionColumn.setOrientation(LinearLayout.VERTICAL);
        TextView actionLabel = plainLabel("\u89e6\u53d1\u52a8\u4f5c", 12, -5789785);
        actionLabel.setPadding(0, 0, 0, dp(6));
        actionColumn.addView(actionLabel);
        Spinner actionSpinner = new NativeSpinner(activity);
        // The six labels are matched by position with NativePresetCodec.ACTIONS, so spinner
        // position n selects ACTIONS[n].
        String[] actionNames = {"\u6309\u4e0b", "\u91ca\u653e", "\u957f\u6309", "\u53cc\u51fb",
                "\u53d6\u6d88\u9009\u4e2d", "\u957f\u6309\u91ca\u653e"};
        actionSpinner.setBackgroundResource(0);
        actionSpinner.setPadding(0, 0, 0, 0);
        actionSpinner.setAdapter(new NativeSelectAdapter(activity, actionNames));
        // An action missing from ACTIONS selects position 0.
        actionSpinner.setSelection(Math.max(0, Arrays.asList(NativePresetCodec.ACTIONS).indexOf(editAction)));
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String action = NativePresetCodec.ACTIONS[position];
                // The spinner also reports its initial selection; comparing with editAction turns
                // that into a no-op instead of an endless redraw.
                if (!action.equals(editAction)) {
                    editAction = action;
                    editorSlot = 0;
                    // Redrawing reuses the preset already loaded; no request is made.
                    presetPage(context, preset);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, dp(48), 1.0F);
        // The height becomes wrap-content; the dp(48) passed to the constructor is
        // overridden.
        columnParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        columnParams.setMargins(0, 0, dp(16), 0);
        actionColumn.addView(actionSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        header.addView(actionColumn, columnParams);
        boolean cycleEnabled = actionState.optBoolean("cycleEnabled");
        MaterialSwitch cycleSwitch = nativeSwitch();
        cycleSwitch.setText(NativeLanguage.text("\u5faa\u73af"));
        cycleSwitch.setChecked(cycleEnabled);
        cycleSwitch.setOnCheckedChangeListener((button, checked) -> {
            // The revert below triggers this listener again with checked equal to the stored
            // value, and this check ignores that call.
            if (checked == cycleEnabled) {
                return;
            }
            // Show the stored state until the refresh brings the new one.
            cycleSwitch.setChecked(cycleEnabled);
            JSONObject fields = copy(actionTarget);
            put(fields, "cycleEnabled", checked ? 1 : 0);
            // The new state is posted, and the refreshed session state brings it back to the
            // switch.
            post("/api/set_action", fields, session::refresh);
        });
        header.addView(cycleSwitch);
        body.addView(header);
        JSONArray messages = actionState.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            return;
        }
        // Identifies the connection, position and action being edited. Draft slots belong to one
        // key and are cleared when another preset or action is shown.
        String contextKey = context.optString("_nativeOwner") + ":" + context.optString("bank") + ":"
                + context.optString("page") + ":" + context.optString("scope") + ":" + context.optString("profile")
                + ":" + context.optString("index") + ":" + editAction;
        if (!contextKey.equals(messageContextKey)) {
            draftMessageSlots.clear();
            messageContextKey = contextKey;
        }
        // A draft ends once its slot is enabled in the device data (it was saved) or no longer
        // exists.
        draftMessageSlots.removeIf(slot -> slot >= messages.length()
                || messages.optJSONObject(slot).optBoolean("enabled"));
        // Visible slots are the enabled or draft ones; firstFree is the lowest other slot. For
        // enabled flags [true, false, true, false] with no drafts, visible is [0, 2] and firstFree
        // is 1.
        List<Integer> visibleSlots = new ArrayList<>();
        int firstFree = -1;
        for (int index = 0; index < messages.length(); index++) {
            if (!draftMessageSlots.contains(index) && !messages.optJSONObject(index).optBoolean("enabled")) {
                if (firstFree < 0) {
                    firstFree = index;
                }
            } else {
                visibleSlots.add(index);
            }
        }
        // If the selected slot is no longer shown, the first visible slot is selected, or -1 when
        // there is none.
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
            // Drafts show a fixed title. Notes and HID keys are named from the standard choices,
            // with HID channel 2 using the media list; other types show their type name.
            if (draftMessageSlots.contains(slot)) {
                title = "\u65b0\u6d88\u606f";
            } else if (message.optString("type").equals("NOTE")) {
                title = standardLabel("notes", message.optInt("number"));
            } else {
                title = message.optString("type").equals("HID")
                        ? standardLabel(message.optInt("channel") == 2 ? "media" : "keys", message.optInt("number"))
                        : message.optString("type");
            }
            // The first tap selects a slot and redraws; a tap on the slot that is already selected
            // opens its menu.
            Button button = compactButton(caption.append(title).toString(), () -> {
                if (editorSlot == slot) {
                    messageMenu(context, preset, editAction, slot);
                    return;
                }
                editorSlot = slot;
                presetPage(context, preset);
            });
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setMaxLines(2);
            button.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            // Disabled, non-draft slots are drawn in a dimmer text colour.
            button.setTextColor(!message.optBoolean("enabled")
                    && !draftMessageSlots.contains(slot) ? -7169369 : -1183499);
            button.setBackgroundTintList(ColorStateList.valueOf(slot == editorSlot ? NativeTheme.BLUE : -15921907));
            ((MaterialButton) button).setCornerRadius(dp(12));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(88), dp(66));
            buttonParams.rightMargin = dp(8);
            slotRow.addView(button, buttonParams);
            // Long press starts a drag carrying a MessageDrag; if the platform cannot start the
            // drag, the menu opens instead.
            button.setOnLongClickListener(view -> {
                if (!view.startDragAndDrop(ClipData.newPlainText("MIDIUM message", String.valueOf(slot)),
                        new View.DragShadowBuilder(view), new MessageDrag(context, preset, editAction, slot), 0)) {
                    messageMenu(context, preset, editAction, slot);
                }
                return true;
            });
            // Only drags from the same preset and action are accepted, compared by the JSON text
            // of the context. Returning true for every event of such a drag keeps this view
            // receiving events until the drop.
            button.setOnDragListener((view, event) -> {
                if (!(event.getLocalState() instanceof MessageDrag)) {
                    return false;
                }
                MessageDrag drag = (MessageDrag) event.getLocalState();
                if (drag.context.toString().equals(context.toString()) && drag.action.equals(editAction)) {
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        // Dropping a slot on itself opens its menu. Otherwise the row moves: rows
                        // [a, b, c, d] moved from 0 to 2 become [b, c, d] after the remove and [b,
                        // c, a, d] after the insert.
                        if (drag.from == slot) {
                            messageMenu(context, preset, editAction, slot);
                        } else {
                            editMessageRows(drag.context, drag.preset, drag.action,
                                    rows -> rows.add(slot, rows.remove(drag.from)));
                        }
                    }
                    return true;
                }
                return false;
            });
        }
        // An add button exists only while an unused slot remains; it turns that slot into a draft
        // and selects it.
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
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76));
        scrollParams.topMargin = dp(8);
        scrollParams.bottomMargin = dp(10);
        body.addView(slotScroll, scrollParams);
        // Drafts are edited as enabled so that applying them saves an enabled message. The slot is
        // set on the shared target for the inline form.
        if (editorSlot >= 0) {
            JSONObject message = copy(messages.optJSONObject(editorSlot));
            if (draftMessageSlots.contains(editorSlot)) {
                put(message, "enabled", true);
            }
            put(actionTarget, "slot", editorSlot);
            inlineMessage(actionTarget, message);
        }
        // A scroll offset kept by show() is applied once, after layout, so the editor reopens
        // where the user was.
        int scroll = pendingEditorScroll;
        if (scroll > 0) {
            pendingEditorScroll = 0;
            contentScroll.post(() -> contentScroll.scrollTo(0, scroll));
        }
    }

    /**
     * Types offered by the inline type spinner and the type form field; some are added only for
     * one model or when the device reports support. messageForm() keeps its own list, which also
     * adds one mode when the device reports podMode.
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

    /**
     * Adds a labelled spinner to host. A negative selected index, such as indexOf() returns for a
     * missing item, selects the first option.
     */
    private Spinner inlineSelector(LinearLayout host, String title, List<String> options, int selected) {
        host.addView(plainLabel(title, 12, -5789785));
        Spinner spinner = new NativeSpinner(activity);
        spinner.setBackgroundResource(0);
        spinner.setPadding(0, 0, 0, 0);
        spinner.setAdapter(new NativeSelectAdapter(activity, options));
        spinner.setSelection(Math.max(0, selected));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(6);
        params.bottomMargin = dp(14);
        host.addView(spinner, params);
        return spinner;
    }

    /**
     * Copies typed delay and cycle group text into draft before the card is redrawn, so switching
     * type or command keeps them. The form key dm is stored under delayMs, the name the device
     * data uses.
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
     * Gives draft the starting fields of a newly chosen type. Channel is 1 except for KPP and EXP.
     * NOTE starts at number 60 with value 127, CLOCK at number 64 with value 120, and unlisted
     * types at 0 and 0.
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
        // A new TITLE message starts with empty title and heading text.
        if (type.equals("TITLE")) {
            put(draft, "title", "");
            put(draft, "heading", "");
        }
    }

    /**
     * Builds the inline card for one message: an enable switch, a type spinner and a field area
     * that renderInlineFields() fills. draft collects edits locally, and nothing is sent until the
     * embedded form's apply button is pressed.
     */
    private void inlineMessage(JSONObject context, JSONObject message) {
        JSONObject draft = copy(message);
        JSONObject target = copy(context);
        // target.enabled is kept in step with the switch and read by the embedded apply button
        // through inlineEnabledOwner.
        put(target, "enabled", message.optBoolean("enabled") ? 1 : 0);
        inlineEnabledOwner = target;
        LinearLayout card = dashboardCard();
        card.setBackground(panelBackground(-15921907, 18, 0));
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // The title numbers the slot from 1.
        titleRow.addView(plainLabel("\u6d88\u606f #" + (context.optInt("slot") + 1), 18, -1118482),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        MaterialSwitch enabled = nativeSwitch();
        enabled.setContentDescription(NativeLanguage.text("\u542f\u7528\u6d88\u606f"));
        enabled.setText(NativeLanguage.text(""));
        enabled.setChecked(message.optBoolean("enabled"));
        enabled.setOnCheckedChangeListener((button, checked) -> {
            put(target, "enabled", checked ? 1 : 0);
            put(draft, "enabled", checked);
        });
        card.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        LinearLayout enabledRow = new LinearLayout(activity);
        enabledRow.setGravity(Gravity.CENTER_VERTICAL);
        enabledRow.addView(plainLabel("\u542f\u7528\u6d88\u606f", 16, -1118482),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        enabledRow.addView(enabled);
        card.addView(enabledRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        List<String> types = editableMessageTypes();
        // The spinner's first entry is a template action rather than a message type.
        types.add(0, "TEMPLATE");
        // A stored type missing from the list is appended so the spinner can still show it.
        if (!types.contains(draft.optString("type"))) {
            types.add(draft.optString("type"));
        }
        Spinner typeSpinner = inlineSelector(card, "\u7c7b\u578b", types, types.indexOf(draft.optString("type", "CC")));
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        card.addView(fields);
        body.addView(card);
        // The fields are drawn once before the spinner listener is attached.
        renderInlineFields(target, draft, fields);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String type = types.get(position);
                if (type.equals("TEMPLATE")) {
                    // Template is an action, not a type: restore the current type first.
                    typeSpinner.setSelection(types.indexOf(draft.optString("type")));
                    // The spinner has already moved to the template entry, so the current type is
                    // restored first. Picking opens a page stack and returns here through the
                    // consumer.
                    retainInlineCommon(draft);
                    pickMessageTemplate(template -> {
                        // PC templates store the template's minimum as program number with value
                        // 0; other templates keep their controller number and start at the minimum
                        // value.
                        String templateType = template.optString("type");
                        put(draft, "type", templateType);
                        put(draft, "channel", 1);
                        put(draft, "number",
                                templateType.equals("PC") ? template.optInt("min") : template.optInt("number"));
                        put(draft, "value", templateType.equals("PC") ? 0 : template.optInt("min"));
                        put(draft, "enabled", true);
                        enabled.setChecked(true);
                        // Selecting the new type fires onItemSelected, which then returns early
                        // because the draft already has that type.
                        typeSpinner.setSelection(types.indexOf(templateType));
                        renderInlineFields(target, draft, fields);
                    });
                    return;
                }
                // Ignores the spinner's initial callback and re-selection of the current type.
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

    /**
     * Fills the card's field area for the draft's type. Types with catalogue commands get a
     * command spinner and the special form; EXP gets a mapping button plus delay and cycle fields;
     * the rest render the ordinary form into the host.
     */
    private void renderInlineFields(JSONObject target, JSONObject draft, LinearLayout embeddedFormHost) {
        embeddedFormHost.removeAllViews();
        embeddedFormHost.addView(label("\u529f\u80fd\u8bbe\u7f6e", 16));
        embeddedControls = null;
        String type = draft.optString("type");
        JSONObject fields = copy(target);
        put(fields, "type", type);
        Object zero = 0;
        // When the commands carry a category, a category spinner comes first and the command list
        // then shows only that category.
        if (commandChoices(type).length() > 0 && commandChoices(type).optJSONObject(0).has("category")) {
            nanoCategorySelector(embeddedFormHost, target, draft);
        }
        JSONArray commands;
        try {
            // The list is copied through its text, so appending the placeholder below never
            // changes the cached catalogue.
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
            if (selected < 0) {
                // Keep an unknown stored command selectable.
                selected = commands.length();
                // The placeholder keeps the stored number and value, with a 0 to 255 range and no
                // value field.
                commands.put(Json.object("id", draft.optInt("number"), "displayName",
                        "\u5f53\u524d\u529f\u80fd\uff08\u4fdd\u7559\uff09", "min", zero, "max", 255,
                        "showValue", false, "defaultValue", draft.optInt("value")));
                names.add("\u5f53\u524d\u529f\u80fd\uff08\u4fdd\u7559\uff09");
            }
            Spinner commandSpinner = inlineSelector(embeddedFormHost, "\u529f\u80fd", names, selected);
            LinearLayout values = new LinearLayout(activity);
            values.setOrientation(LinearLayout.VERTICAL);
            embeddedFormHost.addView(values);
            // The values area is drawn for the command that is selected at build time.
            renderInlineCommand(fields, draft, commands.optJSONObject(selected), values);
            commandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    JSONObject command = commands.optJSONObject(position);
                    int commandId = command.optInt("id");
                    // The initial selection callback carries the current number and does nothing.
                    if (commandId == draft.optInt("number")) {
                        return;
                    }
                    retainInlineCommon(draft);
                    put(draft, "number", commandId);
                    // The default is stored one lower for command 0 (except QC_MINI) and for KPP
                    // commands 23 and 24, because those values are shown 1-based: a default of 1
                    // is stored as 0. specialMessageForm() adds the one back for display and
                    // submitForm() removes it again.
                    int value = command.optInt("defaultValue", command.optInt("min"));
                    if (commandId == 0 && !type.equals("QC_MINI")) {
                        value--;
                    }
                    if (type.equals("KPP") && (commandId == 23 || commandId == 24)) {
                        value--;
                    }
                    JSONArray parameterOptions = command.optJSONArray("parameterOptions");
                    // Channel is 0 for KPP command 0; otherwise it is the first parameter option's
                    // value when the command has options, or 1.
                    put(draft, "channel",
                            !type.equals("KPP") || commandId != 0
                            ? parameterOptions != null && parameterOptions.length() > 0
                                    ? parameterOptions.optJSONObject(0).optInt("value") : 1
                            : 0);
                    put(draft, "value", value);
                    // Only the values area is redrawn; the command spinner stays in place.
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
                // Enabled comes from the card's switch, and delay and cycle group from the draft
                // just retained.
                put(expressionFields, "enabled", target.optInt("enabled", 1));
                put(expressionFields, "dm", draft.optInt("delayMs"));
                put(expressionFields, "cycleGroup", draft.optInt("cycleGroup"));
                expressionMessage(expressionFields, draft);
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            embeddedControls = new LinkedHashMap<>();
            String[][] inputs = {{"dm", "\u5ef6\u8fdf\uff08\u6beb\u79d2\uff09"},
                    {"cycleGroup", "\u5faa\u73af\u5206\u7ec4\uff080 \u4e0d\u53c2\u4e0e\uff09"}};
            for (String[] input : inputs) {
                embeddedFormHost.addView(label(input[1], 12));
                EditText text = new EditText(activity);
                text.setSingleLine();
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The dm field reads the draft's delayMs key; both fields default to 0.
                text.setText(draft.optString(input[0].equals("dm") ? "delayMs" : input[0], "0"));
                embeddedFormHost.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
                embeddedControls.put(input[0], text);
            }
        } else {
            // The ordinary form renders into this host while it is set.
            this.embeddedFormHost = embeddedFormHost;
            // The host is cleared in finally, so a later form() outside the card opens a page even
            // if this call throws.
            try {
                JSONObject formDraft = copy(draft);
                // Ordinary forms expect the delay under dm, using 0 when the draft has none.
                put(formDraft, "dm", draft.has("delayMs") ? draft.opt("delayMs") : zero);
                ordinaryMessageForm(fields, formDraft);
            } finally {
                this.embeddedFormHost = null;
            }
            if (type.equals("WAVEFORM")) {
                // WAVEFORM messages also get a shortcut to the engine settings.
                embeddedFormHost.addView(compactButton("\u5f15\u64ce\u8bbe\u7f6e", this::waveforms),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            }
        }
    }

    /**
     * Returns the category of the command with this id, or a fixed default category when no
     * command matches.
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
     * Without categories the whole list is returned; otherwise only the commands that share the
     * current number's category.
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


    /**
     * Adds the category spinner. Picking another category switches draft to that category's first
     * command, converts its default value as renderInlineFields() does, and redraws the whole
     * field area.
     */
    private void nanoCategorySelector(LinearLayout parent, JSONObject target, JSONObject draft) {
        String type = draft.optString("type");
        JSONArray commands = commandChoices(type);
        List<String> groups = new ArrayList<>();
        for (var i = 0; i < commands.length(); i++) { var group = commands.optJSONObject(i).optString("category"); if (!groups.contains(group)) groups.add(group); }
        String current = nanoCategory(type, draft.optInt("number"));
        inlineSelector(parent, "类别", groups, Math.max(0, groups.indexOf(current))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> list, View field, int row, long id) {
                // The initial callback, which reports the current category, and callbacks after
                // the view is detached are ignored.
                if (groups.get(row).equals(current) || !parent.isAttachedToWindow()) return;
                retainInlineCommon(draft);
                for (var i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.optJSONObject(i);
                    if (!command.optString("category").equals(groups.get(row))) continue;
                    var number = command.optInt("id");
                    put(draft, "number", number);
                    put(draft, "value", command.optInt("defaultValue", command.optInt("min")) - (number == 0 && !type.equals("QC_MINI") ? 1 : 0));
                    JSONArray options = command.optJSONArray("parameterOptions");
                    // Channel is the first parameter option's value when options exist; otherwise
                    // 0 for NANO or for KPP command 0, and 1 for everything else.
                    put(draft, "channel", options != null && options.length() > 0 ? options.optJSONObject(0).optInt("value") : type.equals("NANO") || type.equals("KPP") && number == 0 ? 0 : 1);
                    renderInlineFields(target, draft, parent);
                    return;
                }
            }
            public void onNothingSelected(AdapterView<?> list) { }
        });
    }

    /**
     * Looks up a NANO command by id, returning an empty object when none matches.
     */
    private JSONObject nanoCommand(int number) {
        JSONArray commands = commandChoices("NANO");
        for (var i = 0; i < commands.length(); i++) if (commands.optJSONObject(i).optInt("id") == number) return commands.optJSONObject(i);
        return new JSONObject();
    }

    /**
     * Adds dynamic choices to a NANO form. command here is the form's identity object, whose
     * number is the chosen command id. Command 7 makes the value list depend on the chosen module.
     * Command 10 reads the live processor state to list the parameters that can be chosen.
     */
    private void nanoFormChoices(JSONObject command, JSONObject seed, Map<String, View> fields, LinearLayout parent) {
        var id = command.optInt("number");
        if (id == 7) {
            Spinner module = (Spinner) fields.get("channel");
            Spinner parameter = (Spinner) fields.get("value");
            JSONObject options = nanoCommand(7).optJSONObject("valueOptionsByParameter");
            if (module == null || parameter == null || options == null) return;
            module.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> list, View field, int row, long identifier) {
                    // Spinner tags hold the option ids in the same order as the adapter labels, so
                    // a position maps to an id.
                    String moduleId = String.valueOf(((List<?>) module.getTag()).get(row));
                    JSONArray values = options.optJSONArray(moduleId);
                    // The previous value stays selected when it still exists in the new module's
                    // list; otherwise the first entry is chosen.
                    String previous = parameter.getTag() instanceof List<?> && parameter.getSelectedItemPosition() >= 0
                            ? String.valueOf(((List<?>) parameter.getTag()).get(parameter.getSelectedItemPosition())) : seed.optString("value");
                    List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
                    if (values != null) for (var i = 0; i < values.length(); i++) {
                        JSONObject item = values.optJSONObject(i);
                        ids.add(item.optString("value"));
                        labels.add(item.optString("label"));
                    }
                    parameter.setTag(ids);
                    parameter.setAdapter(new NativeSelectAdapter(activity, labels));
                    parameter.setSelection(Math.max(0, ids.indexOf(previous)));
                }
                public void onNothingSelected(AdapterView<?> list) { }
            });
        }
        if (id == 10) {
            Spinner parameter = (Spinner) fields.get("channel");
            if (parameter == null) return;
            // form() stores the connection id in the identity, so the reply can check that the
            // same connection is still open.
            var connection = command.optString("_nativeOwner");
            Button refresh = compactButton("重新读取模块参数", () -> { });
            parent.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            Runnable load = () -> {
                // The selected id, or the stored channel on first load, stays in the list while
                // loading so the selection survives.
                String previous = parameter.getTag() instanceof List<?> && parameter.getSelectedItemPosition() >= 0 && parameter.getSelectedItemPosition() < ((List<?>) parameter.getTag()).size() ? String.valueOf(((List<?>) parameter.getTag()).get(parameter.getSelectedItemPosition())) : seed.optString("channel", "0");
                NanoParameterIds ids = new NanoParameterIds();
                ids.add(previous);
                parameter.setTag(ids);
                parameter.setAdapter(new NativeSelectAdapter(activity, List.of("正在读取模块…")));
                parameter.setEnabled(false);
                refresh.setEnabled(false);
                // Only the reply's slots array is used; each entry names its slot id and model.
                session.request("/api/processor_state?slot=0", null, new Reply() {
                    private void finish(JSONObject state, String failure) {
                        activity.runOnUiThread(() -> {
                            // A reply for an older connection, or for a form that has left the
                            // screen, is ignored.
                            if (!connection.equals(session.connectionID()) || !parameter.isAttachedToWindow()) return;
                            refresh.setEnabled(true); JSONArray slots = state == null ? null : state.optJSONArray("slots"); NanoParameterIds parameterIDs = new NanoParameterIds();
                            List<String> labels = new ArrayList<>(); JSONObject models = nanoCommand(10).optJSONObject("modelParameters");
                            boolean loaded = state != null && state.optString("mode").equals("NANO") && state.optBoolean("connected");
                            // The five property slots map to FX1 to FX5 by their position in this
                            // array.
                            int[] propertySlots = {1, 2, 5, 6, 7};
                            if (loaded && slots != null && models != null) for (var fxSlot = 0; fxSlot < 5; fxSlot++) for (var i = 0; i < slots.length(); i++) {
                                JSONObject slot = slots.optJSONObject(i);
                                if (slot.optInt("id") != propertySlots[fxSlot]) continue;
                                JSONArray properties = models.optJSONArray(slot.optString("modelId"));
                                if (properties == null) continue;
                                for (var parameterIndex = 0; parameterIndex < properties.length(); parameterIndex++) {
                                    JSONObject item = properties.optJSONObject(parameterIndex);
                                    var local = item.optInt("value", -1);
                                    if (local < 0 || local >= 24) continue;
                                    // Parameter ids are encoded as FX slot * 24 + local index.
                                    String value = String.valueOf(fxSlot * 24 + local);
                                    parameterIDs.add(value);
                                    parameterIDs.allowed.add(value);
                                    labels.add("FX" + (fxSlot + 1) + " · " + item.optString("label"));
                                }
                            }
                            // The list is ready only when at least one parameter was read;
                            // submitForm() refuses to send until then.
                            parameterIDs.ready = !parameterIDs.isEmpty();
                            // A previous id not found on the device is kept at the top with a
                            // status label chosen by what went wrong. It is shown but is not in
                            // allowed, so it cannot be submitted.
                            if (!parameterIDs.contains(previous)) {
                                parameterIDs.add(0, previous);
                                labels.add(0, parameterIDs.ready ? "当前参数不可用，请重新选择" : failure != null ? "读取失败，请重试" : loaded ? "暂未读到模块参数，请稍后重试" : "请连接 Nano Cortex 并启用专用模式");
                            }
                            parameter.setTag(parameterIDs);
                            parameter.setAdapter(new NativeSelectAdapter(activity, labels));
                            parameter.setSelection(Math.max(0, parameterIDs.indexOf(previous)));
                            parameter.setEnabled(parameterIDs.ready);
                        });
                    }
                    public void fail(String message) { finish(null, message); }
                    public void ok(Object value) { finish((JSONObject) value, null); }
                });
            };
            refresh.setOnClickListener(view -> load.run());
            // The first load is posted so it runs after the form is attached; the detachment check
            // in the reply relies on that.
            parent.post(load);
        }
    }

    /**
     * Renders the special form for one command into form by setting embeddedFormHost for the
     * duration of the call.
     */
    private void renderInlineCommand(JSONObject target, JSONObject draft, JSONObject command, LinearLayout form) {
        form.removeAllViews();
        embeddedFormHost = form;
        try { specialMessageForm(copy(target), draft, command); }
        finally { embeddedFormHost = null; }
    }

    /**
     * Builds a short display name. triggerName wins; then come NOTE and HID names from the
     * standard lists, BANK wording, catalogue command names with a value label, CLOCK actions, and
     * finally type, number and value.
     */
    private String messageName(JSONObject message) {
        if (!message.optString("triggerName").isEmpty()) return message.optString("triggerName");
        String type = message.optString("type");
        var number = message.optInt("number");
        int value = message.optInt("value");
        if (type.equals("NOTE")) return "NOTE · " + standardLabel("notes", number);
        if (type.equals("HID")) {
            if (message.optInt("channel") == 2) return "HID · " + standardLabel("media", number);
            return "HID · " + (value == 0 ? "" : standardLabel("modifiers", value) + " + ") + standardLabel("keys", number);
        }
        if (type.equals("BANK")) return number == 0 ? "上一个 Bank" : number == 1 ? "下一个 Bank" : "指定 Bank " + value;
        JSONArray commands = commandChoices(type);
        for (var i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command.optInt("id") == number) {
                String name = command.optString("displayName", command.optString("name"));
                if (!command.optBoolean("showValue")) return name;
                // Command 0 values are shown 1-based, and KPP also folds the channel in as groups
                // of five: channel 2 with value 3 shows as 14.
                if (number == 0 && !type.equals("QC_MINI")) value = type.equals("KPP") ? value + message.optInt("channel") * 5 + 1 : value + 1;
                String label = String.valueOf(value); JSONArray values = command.optJSONArray("valueOptions"); JSONArray channels = command.optJSONArray("parameterOptions");
                if (values != null) for (var option = 0; option < values.length(); option++) if (values.optJSONObject(option).optInt("value") == value) label = values.optJSONObject(option).optString("label");
                if (channels != null) for (var c = 0; c < channels.length(); c++) if (channels.optJSONObject(c).optInt("value") == message.optInt("channel")) label = channels.optJSONObject(c).optString("label") + " · " + label;
                return name + " · " + label;
            }
        }
        // The action is the low two bits, capped at 2, so number 3 also reads as the third label.
        if (type.equals("CLOCK")) return "Clock · " + new String[]{"持续", "停止", "切换"}[Math.min(2, number & 3)];
        return type + " " + number + " · " + value;
    }

    /**
     * Handles the back arrow and returns false only when there is nothing left to leave: no pages
     * and already on the editor tab. While a template picker is open, pages above its starting
     * depth are popped one by one, and reaching that depth hands control back.
     */
    boolean back() {
        // Template levels are the pages above templateReturnDepth.
        if (templateReturnRoot != null && pages.size() > templateReturnDepth) {
            pages.removeLast().onClose.run();
            if (pages.size() == templateReturnDepth) finishTemplatePicker();
            else renderPage();
            return true;
        }
        if (pages.isEmpty()) {
            // With no pages, any other tab returns to the editor tab first.
            if (tab.equals("编辑")) return false;
            tab = "编辑";
            show();
            return true;
        }
        // Otherwise the top page closes; an empty stack rebuilds the tab, and a non-empty one
        // redraws the new top.
        pages.removeLast().onClose.run();
        if (pages.isEmpty()) show();
        else renderPage();
        return true;
    }

    /**
     * Dialog for one action of a pedal: toggle its message cycle, toggle sharing it across all
     * banks, or open one of its messages in a form.
     */
    private void action(JSONObject base, JSONObject preset, String action) {
        JSONObject actions = preset.optJSONObject("actions");
        JSONObject source = actions == null ? null : actions.optJSONObject(action);
        if (source == null) { error("固件不支持该动作，请更新固件"); return; }
        JSONObject draft = copy(base); put(draft, "actionName", action);
        JSONArray messages = source.optJSONArray("messages"); if (messages == null) return;
        String[] choices = new String[messages.length() + 2]; choices[0] = "消息循环：" + (source.optBoolean("cycleEnabled") ? "开启" : "关闭"); choices[1] = "所有 Bank 共用此动作";
        for (var i = 0; i < messages.length(); i++) choices[i + 2] = (i + 1) + " · " + messages.optJSONObject(i).optString("type") + " · " + (messages.optJSONObject(i).optBoolean("enabled") ? "开启" : "关闭");
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("动作消息")).setItems(NativeLanguage.items(choices), (dialog, which) -> {
            // Item 0 posts the flipped cycle flag for this action.
            if (which == 0) { put(draft, "cycleEnabled", !source.optBoolean("cycleEnabled")); post("/api/set_action", draft, () -> { }); return; }
            // The action's bit is 1 shifted by its index in ACTIONS, so index 2 gives mask 4. A
            // set bit means the action is shared, so 0 is sent to turn sharing off.
            if (which == 1) { if (!session.state.optBoolean("directEdit")) { error("请先更新踏板固件"); return; } var mask = 1 << Arrays.asList(NativePresetCodec.ACTIONS).indexOf(action); put(draft, "globalEnabled", (preset.optInt("globalActionMask") & mask) != 0 ? 0 : 1); post("/api/set_action", draft, () -> { }); return; }
            // The message form uses dm for the delay, so delayMs is copied to it.
            JSONObject message = copy(draft); int index = which - 2; put(message, "slot", index); JSONObject detail = copy(messages.optJSONObject(index)); put(detail, "dm", detail.optInt("delayMs")); messageForm(message, detail);
        }).show();
    }

    /**
     * Menu for one message slot: copy, paste, delete, and for main pedals trigger colour and name.
     * Every change other than copy goes through editMessageRows(), which writes the whole preset.
     */
    private void messageMenu(JSONObject base, JSONObject preset, String action, int index) {
        JSONObject message = preset.optJSONObject("actions").optJSONObject(action).optJSONArray("messages").optJSONObject(index);
        List<String> labels = new ArrayList<>(Arrays.asList("复制", "粘贴", "删除消息"));
        if (base.optString("scope").equals("main")) { labels.add("触发颜色"); labels.add("触发名称"); }
        new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("消息 #" + (index + 1))).setItems(NativeLanguage.items(labels.toArray(String[]::new)), (menu, which) -> {
            String label = labels.get(which);
            if (label.equals("复制")) { clipboard.copyMessage(message); return; }
            // Paste replaces the row with the clipboard message; a clipboard error is shown
            // instead.
            if (label.equals("粘贴")) { try { JSONObject pasted = clipboard.message(); editMessageRows(base, preset, action, messages -> messages.set(index, pasted)); } catch (Exception error) { error(error.getMessage()); } return; }
            // Deleting shifts later rows up and appends a disabled blank CC row, so the slot count
            // stays the same; rows [a, b, c] with b deleted become [a, c, blank].
            if (label.equals("删除消息")) { editMessageRows(base, preset, action, messages -> { messages.remove(index); messages.add(Json.object("enabled", false, "type", "CC", "kindId", 1, "channel", 1, "number", 0, "value", 0, "cycleGroup", 0, "delayMs", 0, "triggerName", "", "triggerColor", 0)); }); return; }
            // The palette returns the colour as a decimal id string, which is stored as an
            // integer.
            if (label.equals("触发颜色")) { NativePalette.choose(activity, message.optString("triggerColor", "0"), true, identity -> editMessageRows(base, preset, action, messages -> put(messages.get(index), "triggerColor", Integer.parseInt(identity)))); return; }
            EditText input = new EditText(activity); input.setSingleLine(); input.setText(message.optString("triggerName"));
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("触发名称")).setView(input).setNegativeButton(NativeLanguage.text("取消"), null).setPositiveButton(NativeLanguage.text("保存"), null).create();
            // The positive button's listener is replaced after the dialog shows so that an invalid
            // name keeps the dialog open with an error; the default listener would always dismiss
            // it.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> { String name = input.getText().toString(); if (name.getBytes(StandardCharsets.UTF_8).length > 9) { input.setError("名称最多 9 个字节"); return; } dialog.dismiss(); editMessageRows(base, preset, action, messages -> put(messages.get(index), "triggerName", name)); }));
            dialog.show();
        }).setNegativeButton(NativeLanguage.text("取消"), null).show();
    }

    /**
     * Edits a copy of the preset, rebuilds its message array from the transformed list and applies
     * that copy. Any JSON error is shown instead of thrown.
     */
    private void editMessageRows(JSONObject base, JSONObject preset, String action, Consumer<List<JSONObject>> transform) {
        try {
            // Missing actions or messages make getJSONObject throw, which ends in the error dialog
            // below.
            JSONObject next = copy(preset); JSONObject source = next.getJSONObject("actions").getJSONObject(action); JSONArray old = source.getJSONArray("messages"); List<JSONObject> messages = new ArrayList<>(); for (var i = 0; i < old.length(); i++) messages.add(old.getJSONObject(i)); transform.accept(messages); source.put("messages", new JSONArray(messages)); clipboard.applyPreset(base, next);
        } catch (Exception error) { error(error.getMessage()); }
    }

    /**
     * Parameter ids in spinner order. allowed holds only the ids read from the device, and ready
     * tells submitForm() that a read produced at least one.
     */
    private static final class NanoParameterIds extends ArrayList<String> {
        boolean ready;
        final Set<String> allowed = new HashSet<>();
    }



    /**
     * Type picker that leads to a message form. Regular types open a command list or the ordinary
     * form; the paste entry fills a form from the clipboard; the template entry walks the template
     * dialogs.
     */
    private void messageForm(JSONObject action, JSONObject message) {
        ArrayList<String> types = new ArrayList<>(Arrays.asList(
            "CC", "PC", "CC_TOGGLE", "NOTE", "SYSEX", "CLOCK", "RELAY",
            "HID", "BANK", "PAGE", "WAVEFORM", "TITLE", "EXP", "KPP",
            "QC_MINI", "GP", "SONIC", "ZOOM", "SPARK", "TONEX", "NANO"
        ));
        if (session.model.equals("MIDIUM6")) types.add("LOOP");
        JSONObject settings = session.state.optJSONObject("deviceSettings");
        if (settings != null && (settings.optBoolean("podSupport") || settings.has("podMode"))) {
            types.add("POD_BLACK");
        }
        // Pasting a message and the template library follow the types.
        types.add("粘贴消息"); types.add("模板库");
        new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("消息类型"))
            .setSingleChoiceItems(NativeLanguage.items(types.toArray(new String[0])),
                types.indexOf(message.optString("type")), (dialog, position) -> {
                    dialog.dismiss();
                    String type = types.get(position);
                    if (type.equals("粘贴消息")) {
                        try {
                            JSONObject clip = clipboard.message();
                            String clipType = clip.optString("type");
                            // A pasted message must be of a type this device offers. A catalogue
                            // command with its number opens the special form; anything else opens
                            // the ordinary form.
                            if (!types.contains(clipType)) {
                                error("当前设备不支持该消息类型"); return;
                            }
                            JSONObject base = copy(action);
                            put(base, "type", clipType);
                            JSONArray commands = commandChoices(clipType);
                            for (int i = 0; i < commands.length(); i++) {
                                if (commands.optJSONObject(i).optInt("id") == clip.optInt("number")) {
                                    specialMessageForm(base, clip, commands.optJSONObject(i)); return;
                                }
                            }
                            ordinaryMessageForm(base, clip);
                        } catch (Exception exception) { error(exception.getMessage()); }
                        return;
                    }
                    if (type.equals("模板库")) {
                        templatePicker(action, message, "brands", 0, 0); return;
                    }
                    JSONObject base = copy(action);
                    put(base, "type", type);
                    JSONArray commands = commandChoices(type);
                    if (commands.length() > 0) {
                        String[] names = new String[commands.length()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = commands.optJSONObject(i).optString("displayName",
                                commands.optJSONObject(i).optString("name"));
                        }
                        new MaterialAlertDialogBuilder(activity)
                            .setTitle(NativeLanguage.text("选择功能"))
                            .setItems(NativeLanguage.items(names), (listDialog, itemPosition) ->
                                specialMessageForm(base, message, commands.optJSONObject(itemPosition)))
                            .show();
                    } else ordinaryMessageForm(base, message);
                })
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .show();
    }

    /**
     * Starts the page-based template picker from the inline editor, remembering the current root
     * view and page depth so that back() and finishTemplatePicker() can return to it.
     */
    private void pickMessageTemplate(Consumer<JSONObject> consumer) {
        templateReturnRoot = root;
        templateReturnDepth = pages.size();
        templatePage("brands", 0, 0, session.connectionID(), consumer);
    }

    /**
     * Leaves the template picker. With no pages left, the saved inline root is shown again as it
     * was, keeping the user's unsaved card; otherwise the top remaining page is redrawn.
     */
    private void finishTemplatePicker() {
        LinearLayout returnRoot = templateReturnRoot;
        templateReturnRoot = null;
        if (pages.isEmpty()) {
            activity.setContentView(returnRoot);
        } else {
            renderPage();
        }
    }

    /**
     * One level of the template browser: brands, then products of a brand, then commands of a
     * product. Each level is a pushed page with a search box that filters items by name. A command
     * of type PC, CC or CC_TOGGLE pops all template pages and is handed to consumer.
     */
    private void templatePage(String level, int brand, int product,
                              String connectionID, Consumer<JSONObject> consumer) {
        NativeFormUi ui = new NativeFormUi(activity);
        LinearLayout content = ui.column();
        EditText search = new EditText(activity);
        search.setHint(NativeLanguage.text("搜索"));
        search.setSingleLine();
        search.setTextSize(16);
        search.setTextColor(Color.WHITE);
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(panelBackground(0xFF181818, 12, 0));
        content.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        LinearLayout list = ui.column();
        ui.action(content, list);

        ArrayList<JSONObject> items = new ArrayList<>();
        Runnable render = () -> {
            list.removeAllViews();
            // Filtering is a case-insensitive substring match on the trimmed query, so an empty
            // query shows all items.
            String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (JSONObject item : items) {
                String name = item.optString("name");
                if (!name.toLowerCase(Locale.ROOT).contains(needle)) continue;
                Button button = ui.button(name, false, () -> {
                    // Every tap checks that the connection that opened the picker is still the
                    // current one.
                    if (!connectionID.equals(session.connectionID())) {
                        error("连接已变化，请重新选择模板"); return;
                    }
                    if (level.equals("brands")) {
                        templatePage("products", item.optInt("id"), 0, connectionID, consumer);
                    } else if (level.equals("products")) {
                        templatePage("commands", brand, item.optInt("id"), connectionID, consumer);
                    } else {
                        if (!Arrays.asList("PC", "CC", "CC_TOGGLE").contains(item.optString("type"))) {
                            error("模板类型不支持"); return;
                        }
                        while (pages.size() > templateReturnDepth) pages.removeLast().onClose.run();
                        finishTemplatePicker();
                        consumer.accept(item);
                    }
                });
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setBackgroundTintList(ColorStateList.valueOf(0xFF0D0D0D));
                ui.action(list, button);
            }
            if (list.getChildCount() == 0) {
                list.addView(ui.text(items.isEmpty() ? "暂无模板" : "没有匹配的结果",
                    15, 0xFFB4B4B4));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
            public void afterTextChanged(Editable s) {}
        });
        openPage(level.equals("brands") ? "品牌" : level.equals("products") ? "设备" : "功能", content);
        // A one-element array lets the retry button inside the reply call the same loader.
        Runnable[] load = new Runnable[1];
        load[0] = () -> {
            list.removeAllViews();
            list.addView(ui.text("正在读取模板…", 15, 0xFFB4B4B4));
            // The same request path serves all three levels; the brand and device ids are 0 where
            // unused.
            session.request("/api/templates?level=" + level + "&brand=" + brand + "&device=" + product,
                null, new Reply() {
                    // Ignores replies once the connection changed or this page is no longer on top.
                    private boolean current() {
                        return connectionID.equals(session.connectionID())
                            && !pages.isEmpty() && pages.peekLast().content == content;
                    }
                    public void ok(Object value) {
                        if (!current()) return;
                        JSONArray result = ((JSONObject) value).optJSONArray("items");
                        items.clear();
                        if (result != null) {
                            for (int i = 0; i < result.length(); i++) {
                                // Entries that are not objects are skipped.
                                if (result.optJSONObject(i) != null) items.add(result.optJSONObject(i));
                            }
                        }
                        render.run();
                    }
                    public void fail(String message) {
                        if (!current()) return;
                        list.removeAllViews();
                        list.addView(ui.text(message, 15, 0xFFDDDDDD));
                        // Retry runs the loader again through the array holder.
                        ui.action(list, ui.button("重试", true, load[0]));
                    }
                });
        };
        load[0].run();
    }

    /**
     * Dialog version of the template browser, used by messageForm(); the final choice opens the
     * ordinary form for a PC, CC or CC_TOGGLE message.
     */
    private void templatePicker(JSONObject action, JSONObject message, String level,
                                int brand, int product) {
        session.request("/api/templates?level=" + level + "&brand=" + brand + "&device=" + product,
            null, reply(result -> {
                JSONArray items = result.optJSONArray("items");
                if (items == null) return;
                String[] names = new String[items.length()];
                for (int i = 0; i < names.length; i++) names[i] = items.optJSONObject(i).optString("name");
                new MaterialAlertDialogBuilder(activity)
                    .setTitle(NativeLanguage.text(level.equals("brands") ? "品牌"
                        : level.equals("products") ? "设备" : "功能"))
                    .setItems(NativeLanguage.items(names), (dialog, position) -> {
                        JSONObject item = items.optJSONObject(position);
                        if (level.equals("brands")) {
                            templatePicker(action, message, "products", item.optInt("id"), 0);
                        } else if (level.equals("products")) {
                            templatePicker(action, message, "commands", brand, item.optInt("id"));
                        } else {
                            String type = item.optString("type");
                            if (!Arrays.asList("PC", "CC", "CC_TOGGLE").contains(type)) {
                                error("模板类型不支持"); return;
                            }
                            JSONObject base = copy(action);
                            JSONObject updated = copy(message);
                            put(base, "type", type); put(updated, "type", type);
                            put(updated, "channel", 1); put(updated, "enabled", true);
                            // PC templates use the minimum as program number with value 0; CC
                            // templates use their number with the minimum as value.
                            put(updated, "number", type.equals("PC") ? item.optInt("min") : item.optInt("number"));
                            put(updated, "value", type.equals("PC") ? 0 : item.optInt("min"));
                            ordinaryMessageForm(base, updated);
                        }
                    }).setNegativeButton(NativeLanguage.text("取消"), null).show();
            }));
    }

    /**
     * Builds the form for a message type without catalogue commands. The payload keeps the stored
     * values only when the type is unchanged, and each case splits the stored packed fields into
     * the separate fields the form shows.
     */
    private void ordinaryMessageForm(JSONObject action, JSONObject message) {
        String type = action.optString("type");
        if (type.equals("EXP")) { expressionMessage(action, message); return; }
        JSONObject payload = type.equals(message.optString("type")) ? copy(message)
            : Json.object("enabled", true, "channel", 1, "number", 0,
                "value", 0, "dm", 0, "cycleGroup", 0);
        ArrayList<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用", "bool"));
        switch (type) {
            case "REALTIME" -> fields.add(field("number", "动作",
                "enum:0=Start|1=Continue|2=Stop|3=Clock Tick|4=Active Sensing|5=Reset"));
            case "NOTE" -> {
                if (!type.equals(message.optString("type"))) {
                    put(payload, "number", 60); put(payload, "value", 127);
                }
                fields.add(field("channel", "MIDI 通道", "number"));
                fields.add(field("number", "音名", choiceField(standardChoices("notes"))));
                fields.add(field("value", "力度（0–127）", "number"));
            }
            case "CLOCK" -> {
                // Bit 0x40 of a stored CLOCK number marks cycle participation, and the low two
                // bits are the action. A new CLOCK message takes part in cycles.
                put(payload, "clockCycle", !type.equals(message.optString("type")) ||
                    (payload.optInt("number") & 0x40) != 0);
                put(payload, "number", payload.optInt("number") & 3);
                // The stored BPM spans channel and value as (channel - 1) * 128 + value, so
                // channel 2 with value 10 gives 138. A new message starts at 120.
                put(payload, "value", type.equals(message.optString("type"))
                    ? (Math.max(1, payload.optInt("channel", 1)) - 1) * 128 + payload.optInt("value")
                    : 120);
                fields.add(field("number", "动作", "enum:0=持续发送|1=停止|2=切换"));
                fields.add(field("value", "BPM（30–300）", "number"));
                fields.add(field("clockCycle", "参与消息循环", "bool"));
            }
            case "BANK" -> {
                // BANK messages always use channel 1, set on the identity so submitForm() sends
                // it.
                put(action, "channel", 1);
                fields.add(field("number", "功能", "enum:0=上一个 Bank|1=下一个 Bank|2=指定 Bank"));
                JSONArray banks = new JSONArray();
                for (int i = 1; i <= session.state.optInt("bankCount", 16); i++) {
                    banks.put(Json.object("value", i, "label", "Bank " + i));
                }
                // The target bank is at least 1, since 0 is not a bank.
                if (payload.optInt("value") < 1) put(payload, "value", 1);
                fields.add(field("value", "目标 Bank", choiceField(banks)));
            }
            case "PAGE" -> fields.add(field("number", "页面", "enum:0=切换|1=Page 1|2=Page 2"));
            case "RELAY" -> {
                int raw = payload.optInt("number");
                // Bit 0x80 marks the newer modes 2 + ((raw >> 1) & 7); bit 0x40 alone marks mode
                // 1; otherwise mode 0. Bit 0 picks the relay. For example, raw 133 (0x85) gives
                // mode 4 on relay 2.
                int relayMode = (raw & 0x80) != 0 ? 2 + (((raw >> 1) & 7)) : (raw & 0x40) != 0 ? 1 : 0;
                put(payload, "relayAction", relayMode);
                put(payload, "number", raw & 1);
                // For mode 1 the stored BPM spans channel and value, as for CLOCK.
                if (relayMode == 1) put(payload, "value",
                    (Math.max(1, payload.optInt("channel", 1)) - 1) * 128 + payload.optInt("value"));
                // The enum lists modes in menu order, and the ids rather than positions are
                // stored.
                fields.add(field("relayAction", "模式", "enum:2=切换|3=点动|4=固定开|5=固定关|1=TAP ×4|6=双继电器|0=旧配置模式"));
                fields.add(field("number", "继电器", "enum:0=Relay 1|1=Relay 2"));
                fields.add(field("value", "双路状态 0–3 / TAP BPM", "number"));
            }
            case "HID" -> {
                if (!type.equals(message.optString("type"))) {
                    // A new HID message starts as keyboard key 0x2C with no modifier.
                    put(payload, "channel", 1); put(payload, "number", 0x2C); put(payload, "value", 0);
                }
                fields.add(field("channel", "设备", "enum:1=键盘|2=媒体控制"));
                fields.add(field("number", "按键",
                    choiceField(standardChoices(payload.optInt("channel") == 2 ? "media" : "keys"))));
                fields.add(field("value", "组合键", choiceField(standardChoices("modifiers"))));
            }
            case "SYSEX" -> {
                JSONArray sysex = session.state.optJSONArray("sysex");
                JSONArray options = new JSONArray();
                if (sysex != null) {
                    for (int i = 0; i < sysex.length(); i++) {
                        JSONObject entry = sysex.optJSONObject(i);
                        // Only occupied SysEx slots are offered. The option value is the slot
                        // index, and the label numbers it from 1.
                        if (sysexOccupied(entry)) options.put(Json.object("value", i,
                            "label", (i + 1) + " · " + entry.optString("name", "SysEx")));
                    }
                }
                fields.add(field("number", "SysEx", choiceField(options)));
            }
            case "WAVEFORM" -> {
                fields.add(field("number", "引擎", "enum:0=Engine 1|1=Engine 2|2=Engine 3|3=Engine 4"));
                fields.add(field("value", "动作", "enum:0=切换|1=启动循环|2=运行一次|3=停止|4=全部停止"));
            }
            case "TITLE" -> {
                fields.add(field("title", "标题", "text"));
                fields.add(field("heading", "副标题", "text"));
            }
            case "LOOP" -> {
                fields.add(field("number", "Loop", "enum:0=Loop 1|1=Loop 2"));
                fields.add(field("value", "动作", "enum:0=切换|1=开启|2=关闭"));
            }
            default -> {
                fields.add(field("channel", "通道 / 参数", "number"));
                fields.add(field("number", "编号", "number"));
                // PC messages have no value field; submitForm() also forces value 0 for them.
                if (!type.equals("PC")) fields.add(field("value", "数值", "number"));
            }
        }
        // Every ordinary message ends with delay and cycle group fields.
        fields.add(field("dm", "延迟（毫秒）", "number"));
        fields.add(field("cycleGroup", "循环分组（0 不参与）", "number"));
        // The form's own refresh is empty, because post() already refreshes the session after
        // message writes.
        form("编辑 " + type, "/api/set_message", action, payload, fields, () -> {});
    }

    /**
     * Menu of expression mapping targets. The last entry opens a second menu over the first eight
     * targets to build a restore message for one of them.
     */
    private void expressionMessage(JSONObject action, JSONObject message) {
        String[] labels = {"MIDI CC", "KPP", "Quad Cortex Mini", "GP / Sonicake",
            "Zoom", "Spark", "TONEX", "Nano Cortex", "恢复默认映射", "恢复指定参数"};
        ArrayList<Runnable> actions = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            final int type = i;
            actions.add(() -> {
                if (type == 9) {
                    ArrayList<Runnable> targetActions = new ArrayList<>();
                    for (int target = 0; target < 8; target++) {
                        final int item = target;
                        targetActions.add(() -> expressionFields(action, message, item, true));
                    }
                    menuPage("恢复目标", Arrays.asList(Arrays.copyOf(labels, 8)), targetActions);
                } else expressionFields(action, message, type, false);
            });
        }
        menuPage("表情映射", Arrays.asList(labels), actions);
    }

    /**
     * Form for an EXP message, either a live mapping of type or a restore of a target's parameter.
     * Mapping fields are unpacked from number and value; a stored restore is unpacked from the
     * packed channel, number and value.
     */
    private void expressionFields(JSONObject action, JSONObject message, int type,
                                  boolean restore) {
        JSONObject payload = copy(action);
        JSONObject editing = copy(message);
        // The delay comes from the identity's dm when present, otherwise from the message's
        // delayMs.
        put(editing, "dm", action.has("dm") ? action.opt("dm") : message.optInt("delayMs", 0));
        put(payload, "expType", restore ? 9 : type);
        put(editing, "expCc", message.optInt("number", 11));
        put(editing, "expChannel", Math.max(1, message.optInt("value", 1)));
        // The function id spans number as the low byte and value as the high byte, so number 5
        // with value 2 gives 517.
        put(editing, "expFunction", message.optInt("number") | message.optInt("value") << 8);
        put(editing, "rt", type);
        put(editing, "rf", 0); put(editing, "rch", 1); put(editing, "rcc", 11); put(editing, "rv", 127);
        // A stored restore message packs target type, parameter and value into channel/number/value.
        int state = message.optInt("channel");
        // The three fields form one 24-bit word; channel 0x88, number 0x12 and value 0x34 give
        // 0x881234.
        int fullValue = state << 16 | message.optInt("number") << 8 | message.optInt("value");
        // A restore is recognised when the top two bits of channel are 10 and bits 19 to 21 match
        // type. Then the low 7 bits are the restore value and bits 7 to 18 the detail.
        if (restore && (state & 0xC0) == 0x80 && ((fullValue >>> 19) & 7) == type) {
            int detail = (fullValue >>> 7) & 0xFFF;
            put(editing, "rv", fullValue & 0x7F);
            // For MIDI targets the detail is (channel - 1) * 128 + CC, so detail 300 gives channel
            // 3, CC 44.
            if (type == 0) { put(editing, "rch", detail / 128 + 1); put(editing, "rcc", detail % 128); }
            else {
                if (type == 1) {
                    if (detail == 0) detail = 0;
                    else if (detail <= 2048) detail = 0x1000 | (((detail - 1) / 256) << 8) | ((detail - 1) % 256);
                    else detail = (2 + (detail - 2049) / 256) << 12 | ((detail - 2049) % 256);
                }
                put(editing, "rf", detail);
            }
        }
        // A restore tells the device which target type it restores.
        if (restore) put(payload, "rt", type);
        ArrayList<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用消息", "bool"));
        if (type == 0) {
            fields.add(field(restore ? "rch" : "expChannel", "MIDI 通道（1–16）", "number"));
            fields.add(field(restore ? "rcc" : "expCc", "CC（0–127）", "number"));
        }
        if (restore) fields.add(field("rv", "恢复值（0–127）", "number"));
        fields.add(field("dm", "延迟（毫秒）", "number"));
        fields.add(field("cycleGroup", "循环分组", "number"));
        // Device targets are fetched for types 1 to 7. The characters '|' and '=' in names are
        // replaced because they separate entries and values in the enum descriptor.
        if (type > 0 && type < 8) {
            session.request("/api/expression_targets?type=" + type, null, reply(result -> {
                JSONArray items = result.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    error("请先连接对应效果器并读取参数"); return;
                }
                StringBuilder options = new StringBuilder("enum:");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (i > 0) options.append('|');
                    options.append(item.optInt("id")).append('=')
                        .append(item.optString("name").replace('|', '/').replace('=', '-'));
                }
                // The function field is inserted right after the enabled switch.
                fields.add(1, field(restore ? "rf" : "expFunction", "功能", options.toString()));
                form("表情映射", "/api/set_message", payload, editing, fields, () -> {});
            }));
        } else form("表情映射", "/api/set_message", payload, editing, fields, () -> {});
    }


    /**
     * Returns one named list from the bundled choices asset, read once. A failed read caches an
     * empty object, so every list then comes back empty.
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
     * Finds the label for a value in a standard list, with a fixed fallback when none matches.
     */
    private String standardLabel(String type, int value) {
        JSONArray choices = standardChoices(type);
        for (int i = 0; i < choices.length(); i++) {
            if (choices.optJSONObject(i).optInt("value") == value) return choices.optJSONObject(i).optString("label");
        }
        return "未识别";
    }
    /**
     * Builds an enum descriptor such as enum:60=C4|61=C#4 from value and label objects. form()
     * splits entries on '|', so labels must not contain that character.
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
     * Form for one catalogue command. The fixed parts stay in the identity (type, number, and
     * channel or value when they have no field); the editable parts go into result. Markers carry
     * the command's range so submitForm() can check it and convert the shown value back.
     */
    private void specialMessageForm(JSONObject message, JSONObject state, JSONObject spec) {
        String messageType = message.optString("type");
        int defaultNumber = spec.optInt("id");
        put(message, "number", defaultNumber);
        // Stored values are reused only when editing this same command; otherwise the command's
        // defaults apply and the message starts enabled.
        boolean currentMessage = messageType.equals(state.optString("type")) && defaultNumber == state.optInt("number");
        JSONObject result = copy(state);
        int defaultValue = currentMessage ? state.optInt("value") : spec.optInt("defaultValue", spec.optInt("min"));
        // Command 0 values are shown 1-based, and KPP also folds the channel in as groups of five:
        // channel 2 with value 3 shows as 14. KPP commands 23 and 24 are shown one higher as well.
        if (currentMessage && defaultNumber == 0 && !messageType.equals("QC_MINI")) defaultValue =
            messageType.equals("KPP") ? state.optInt("channel") * 5 + defaultValue + 1 : defaultValue + 1;
        else if (currentMessage && messageType.equals("KPP") && (defaultNumber == 23 || defaultNumber == 24)) defaultValue += 1;
        put(result, "value", defaultValue);
        put(result, "enabled", currentMessage ? state.optBoolean("enabled") : true);
        JSONArray parameters = spec.optJSONArray("parameterOptions");
        JSONArray values = spec.optJSONArray("valueOptions");
        if (messageType.equals("NANO") && defaultNumber == 7) {
            JSONObject valuesByMode = spec.optJSONObject("valueOptionsByParameter");
            // For NANO command 7 the value list depends on the stored module (channel), with
            // module 0 for a new message.
            if (valuesByMode != null) values = valuesByMode.optJSONArray(String.valueOf(currentMessage ? state.optInt("channel", 0) : 0));
        }
        put(result, "channel", currentMessage ? state.optInt("channel", 1) :
            (parameters != null && parameters.length() > 0 ? parameters.optJSONObject(0).optInt("value") : 1));
        put(message, "_nativeSpecial", 1);
        put(message, "_min", spec.optInt("min"));
        put(message, "_max", spec.optInt("max"));
        List<String[]> fields = new ArrayList<>();
        fields.add(field("enabled", "启用", "bool"));
        // Without parameter options the channel is fixed on the identity instead of being a field.
        if (parameters != null && parameters.length() > 0) fields.add(field("channel", spec.optString("parameterLabel", "模块"), choiceField(parameters)));
        else put(message, "channel", result.optInt("channel", 1));
        if (spec.optBoolean("showValue")) {
            String valueField = values != null && values.length() > 0 ? choiceField(values) : "number";
            fields.add(field("value", spec.optString("valueLabel", "设置"), valueField));
        } else put(message, "value", defaultValue);
        fields.add(field("dm", "延迟（毫秒）", "number"));
        put(result, "dm", state.optInt("delayMs"));
        fields.add(field("cycleGroup", "循环分组（0 不参与）", "number"));
        // Applying refreshes the session state.
        form(spec.optString("displayName", spec.optString("name")), "/api/set_message", message, result, fields, session::refresh);
    }

    private void dashboardSection(String title) {
        TextView label = plainLabel(title, 15, 0xffe4e8ee);
        label.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
    /**
     * Summary card with a small label, a large value and a detail line. The gradient has two equal
     * colours, so it is flat.
     */
    private void dashboardSummary(String label, String value, String detail) {
        LinearLayout card = dashboardCard();
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] { 0xff0d0d0d, 0xff0d0d0d });
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), 0xff3b3b3b);
        card.setBackground(background);
        card.addView(plainLabel(label, 12, 0xffa0a0a0));
        TextView number = plainLabel(value, tab.equals("设置") ? 20 : 28, 0xffedf1f6);
        number.setTypeface(null, Typeface.BOLD);
        number.setPadding(0, dp(16), 0, dp(16));
        card.addView(number);
        card.addView(plainLabel(detail, 12, 0xffaeb4ae));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        body.addView(card, params);
    }
    /**
     * Subtitle chosen by the first keyword found in the title, so the order of checks matters.
     * Titles without a match get the generic subtitle.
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
     * Icon chosen by the first keyword found, so a title containing a control keyword gets the
     * control icon even if it also contains MIDI.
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
     * Updates the live expression readout, returning unless the controls tab has built its
     * summary. The value is clamped to 0 to 127 and shown as a dash while no pedal is connected.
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

    /**
     * Expression card with connection state, live position bar and calibration buttons. It clears
     * and refills the calibration button list, then calls refreshExpression() to show current
     * values.
     */
    private void expressionSummary(JSONObject settings) {
        expressionCalibrationButtons.clear();
        LinearLayout card = dashboardCard();
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(plainLabel("表情踏板", 17, 0xffe5eaf1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        expressionConnection = plainLabel("", 12, NativeTheme.BLUE);
        title.addView(expressionConnection);
        card.addView(title);
        LinearLayout telemetry = new LinearLayout(activity);
        telemetry.setGravity(Gravity.CENTER_VERTICAL);
        telemetry.addView(plainLabel(session.state.optBoolean("expStatusSupport") ? "实时位置" : "踏板位置",
            13, 0xff929eaf), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        expressionPosition = plainLabel("—", 28, 0xffe5eaf1);
        telemetry.addView(expressionPosition);
        card.addView(telemetry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        expressionProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0xff242424);
        track.setCornerRadius(dp(6));
        GradientDrawable progress = new GradientDrawable();
        progress.setColor(NativeTheme.BLUE);
        progress.setCornerRadius(dp(6));
        android.graphics.drawable.LayerDrawable bar = new android.graphics.drawable.LayerDrawable(new Drawable[] {
            track, new android.graphics.drawable.ClipDrawable(progress, Gravity.START,
                android.graphics.drawable.ClipDrawable.HORIZONTAL) });
        // The layer ids let the ProgressBar find its background layer and its clipped progress
        // layer.
        bar.setId(0, android.R.id.background);
        bar.setId(1, android.R.id.progress);
        expressionProgress.setProgressDrawable(bar);
        // The maximum matches the 0 to 127 clamp in refreshExpression().
        expressionProgress.setMax(127);
        expressionProgress.setProgressTintList(ColorStateList.valueOf(NativeTheme.BLUE));
        expressionProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xff242424));
        card.addView(expressionProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));
        LinearLayout range = new LinearLayout(activity);
        range.addView(plainLabel("脚跟  0", 11, 0xff929eaf), new LinearLayout.LayoutParams(0, dp(28), 1));
        TextView end = plainLabel("127  脚尖", 11, 0xff929eaf);
        end.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        range.addView(end);
        card.addView(range);
        if (!session.state.optBoolean("expStatusSupport"))
            card.addView(label("更新踏板固件以启用实时位置", 12));
        card.addView(settingAction("编辑映射", this::expressionSettings), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        card.addView(plainLabel("踩到对应端点后，点击校准。", 12, 0xff929eaf));
        LinearLayout calibration = new LinearLayout(activity);
        for (String type : new String[] {"heel", "toe"}) {
            Button button = compactButton(type.equals("heel") ? "校准脚跟" : "校准脚尖",
                () -> post("/api/set_exp", Json.object("calibrate", type), () -> {
                    Toast.makeText(activity, NativeLanguage.text("已校准"), Toast.LENGTH_SHORT).show(); session.refresh();
                }));
            expressionCalibrationButtons.add(button);
            button.setTextColor(0xffffffff);
            button.setTextSize(14);
            button.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE));
            ((MaterialButton) button).setCornerRadius(dp(10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.topMargin = dp(12);
            if (type.equals("heel")) params.rightMargin = dp(6); else params.leftMargin = dp(6);
            calibration.addView(button, params);
        }
        card.addView(calibration);
        body.addView(card);
        refreshExpression();
    }

    /**
     * Lays out buttons as two tiles per row. Each tile shows the icon and subtitle chosen from the
     * raw title, and tapping it runs the original button's click listener. An odd count gets an
     * empty spacer so the last tile keeps half width.
     */
    private void dashboardTiles(List<Button> actions) {
        LinearLayout row = null;
        for (int index = 0; index < actions.size(); index++) {
            Button action = actions.get(index);
            String title = rawButtonTitles.getOrDefault(action, action.getText().toString());
            if (index % 2 == 0) {
                row = new LinearLayout(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(12);
                body.addView(row, params);
            }
            LinearLayout tile = dashboardCard();
            ImageView icon = new ImageView(activity);
            icon.setImageResource(dashboardIcon(title));
            icon.setColorFilter(0xffffffff);
            icon.setPadding(dp(9), dp(9), dp(9), dp(9));
            icon.setBackground(panelBackground(NativeTheme.BLUE, 12, 0));
            LinearLayout iconRow = new LinearLayout(activity);
            iconRow.setGravity(Gravity.CENTER_VERTICAL);
            iconRow.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            tile.addView(iconRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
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
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // performClick() runs the button's listener even though the button is no longer in
                // the layout.
                action.performClick();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            int spacing = dp(6);
            if (index % 2 == 0) params.rightMargin = spacing; else params.leftMargin = spacing;
            row.addView(tile, params);
        }
        if (actions.size() % 2 == 1) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }

    /**
     * Card with the device channel and USB mode spinners; each posts only when the chosen position
     * differs from the one shown at build time.
     */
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
            // Channels 1 to 16 map to positions 0 to 15, clamped, so a stored 20 selects CH 16.
            int selected = channel ? Math.max(0, Math.min(15, settings.optInt("deviceChannel", 1) - 1))
                : (settings.optString("usbMode", "DEVICE").equals("HOST") ? 1 : 0);
            spinner.setSelection(selected);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The initial callback reports the built selection and is ignored.
                    if (position == selected) return;
                    post("/api/set_midi_settings", channel ? Json.object("deviceChannel", position + 1)
                        : Json.object("usbMode", position == 0 ? "DEVICE" : "HOST"), session::refresh);
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            column.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (channel) params.rightMargin = dp(18);
            row.addView(column, params);
        }
        card.addView(row);
        body.addView(card);
    }


    /**
     * Grid of 4 sources by 3 outputs. Each cell posts the opposite of the state captured when the
     * card was built.
     */
    private void dashboardRoutes() {
        var card = dashboardCard();
        card.addView(plainLabel("MIDI 路由", 16, 0xFFE5EAF1));
        var header = new LinearLayout(activity);
        var title = plainLabel("输入 → 输出", 10, 0xFF929EAF);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        for (var label : new String[]{"DIN", "USB", "BLE"}) {
            var column = plainLabel(label, 11, 0xFF929EAF);
            column.setGravity(Gravity.CENTER);
            header.addView(column, new LinearLayout.LayoutParams(dp(48), dp(40)));
        }
        card.addView(header);
        var matrix = session.state.optJSONArray("routes");
        for (int source = 0; source < 4; source++) {
            var row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            var input = plainLabel(new String[]{"踩钉", "DIN IN", "USB IN", "BLE IN"}[source], 12, 0xFFC7D0DC);
            input.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(input, new LinearLayout.LayoutParams(0, dp(44), 1));
            for (int output = 0; output < 3; output++) {
                // A missing matrix or row counts as off.
                boolean enabled = matrix != null && matrix.optJSONArray(source) != null && matrix.optJSONArray(source).optBoolean(output);
                int sourceIndex = source;
                int outputIndex = output;
                boolean current = enabled;
                var button = compactButton(enabled ? "✓" : "−", () -> post("/api/set_route", Json.object(
                    "source", sourceIndex, "target", outputIndex, "enabled", current ? 0 : 1), session::refresh));
                button.setTextColor(enabled ? NativeTheme.BLUE : 0xFF68717F);
                button.setBackgroundTintList(ColorStateList.valueOf(enabled ? 0xFF2A2A2A : 0xFF24272D));
                ((MaterialButton) button).setCornerRadius(dp(10));
                var params = new LinearLayout.LayoutParams(dp(44), dp(36));
                params.rightMargin = dp(4);
                row.addView(button, params);
            }
            card.addView(row);
        }
        var cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(12);
        body.addView(card, cardParams);
    }

    /**
     * Rearranges a dashboard tab. The Button children of body are collected and sorted into tiles
     * or a maintenance list by raw title; body is then cleared and rebuilt with the tab's summary
     * cards first. Non-button children of body are dropped.
     */
    private void decorateDashboard() {
        var buttons = new ArrayList<Button>();
        var maintenance = new ArrayList<Button>();
        for (int index = 0; index < body.getChildCount(); index++) {
            if (body.getChildAt(index) instanceof Button button) {
                var title = buttonTitle(button);
                // Titles with clearing, default or factory words, and a few fixed titles, go to
                // the maintenance list.
                if (title.contains("清除") || title.contains("恢复默认") || title.contains("出厂") || title.equals("断开连接") || title.equals("重新读取") || title.equals("保存设备设置") || title.equals("开源许可")) maintenance.add(button);
                else buttons.add(button);
            }
        }
        body.removeAllViews();
        body.setPadding(dp(16), dp(8), dp(16), dp(20));
        if (tab.equals("控制")) {
            var exp = session.state.optJSONObject("exp");
            expressionSummary(exp == null ? new JSONObject() : exp);
            // These functions are shown by the expression card or the more-controls row instead of
            // as tiles.
            buttons.removeIf(button -> Arrays.asList("表情踏板", "继电器", "校准脚跟", "校准脚尖", "校准与更多控制").contains(buttonTitle(button)));
            var relay = session.state.optJSONObject("relay");
            var relays = relay == null ? null : relay.optJSONArray("items");
            if (relays != null) {
                dashboardSection("继电器 · 默认状态");
                var row = new LinearLayout(activity);
                for (int index = 0; index < relays.length(); index++) {
                    int target = index;
                    var card = dashboardCard();
                    // Relay cards are numbered 01, 02 and so on; each opens that relay's settings.
                    card.addView(plainLabel("0" + (index + 1), 27, NativeTheme.BLUE));
                    var state = plainLabel(relays.optJSONObject(index).optBoolean("defaultClosed") ? "默认闭合" : "默认断开", 12, 0xFF929EAF);
                    state.setPadding(0, dp(12), 0, 0);
                    card.addView(state);
                    card.setOnClickListener(view -> relaySettings(target));
                    var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    // Only the first relay card gets a right margin, spacing the two cards apart.
                    params.rightMargin = index == 0 ? dp(12) : 0;
                    row.addView(card, params);
                }
                body.addView(row);
            }
        } else if (tab.equals("MIDI")) {
            var midi = session.state.optJSONObject("midiSettings");
            midiConnectionCard(midi == null ? new JSONObject() : midi);
            dashboardRoutes();
        } else if (tab.equals("设置")) {
            var appearance = session.state.optJSONObject("deviceSettings");
            dashboardSummary("自定义你的屏幕", "自定义背景", "裁剪、缩放与明暗调节");
            // The summary card just added is the first child, and it opens the background
            // settings.
            body.getChildAt(0).setOnClickListener(view -> backgroundSettings());
            buttons.removeIf(button -> buttonTitle(button).equals("自定义背景"));
        } else {
            // The management summary shows connection state, model and the device firmware
            // version.
            dashboardSummary("我的设备 · " + (session.connected ? "已连接" : "未连接"), session.model, "App 1.2.3   ·   固件 " + session.version);
        }
        if (tab.equals("管理")) {
            // Iterates over a copy because matching buttons are removed from the list inside the
            // loop.
            for (var button : new ArrayList<>(buttons)) {
                if (buttonTitle(button).equals("MIDIUM AI")) {
                    var card = dashboardCard();
                    card.addView(plainLabel("MIDIUM AI", 20, 0xFFE8EEF7));
                    card.addView(label("描述需求，预览配置后再应用", 12));
                    // The AI card forwards its click to the original button.
                    card.setOnClickListener(view -> button.performClick());
                    body.addView(card);
                    buttons.remove(button);
                }
            }
        }
        // A small gap appears above the tiles only when there are tiles.
        if (!buttons.isEmpty()) body.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(18)));
        dashboardTiles(buttons);
        if (tab.equals("控制")) {
            var controls = settingAction("校准与更多控制  ›", this::controlSettings);
            controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            body.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        if (!maintenance.isEmpty()) {
            dashboardSection("维护与其他");
            for (var button : maintenance) {
                var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
                params.bottomMargin = dp(6);
                body.addView(button, params);
            }
        }
    }

    /**
     * The buttons added by these builders are later moved into dashboard tiles and lists by
     * decorateDashboard().
     */
    private void controlsPage() {
        button("表情踏板", this::expressionSettings);
        button("继电器", this::relays);
        button("外接开关", this::externalSettings);
        button("波形引擎", this::waveforms);
        button("校准脚跟", () -> post("/api/set_exp", Json.object("calibrate", "heel"), session::refresh));
        button("校准脚尖", () -> post("/api/set_exp", Json.object("calibrate", "toe"), session::refresh));
        button("校准与更多控制", this::controlSettings);
    }

    private void midiPage() {
        button("外部 MIDI 控制", this::remoteMappings);
        button("消息与转换", this::controlSettings);
    }

    private void settings() {
        button("自定义背景", this::backgroundSettings);
        button("显示与语言", this::displaySettings);
        button("控制与 MIDI 设置", this::controlSettings);
        button("无线扩展", this::wirelessSettings);
        button("专用模式选项", this::processorSettings);
    }

    private void backgroundSettings() {
        menuPage("自定义背景", List.of("选择静态图片", "恢复默认背景"), List.of(transfers::selectBackground, () -> post(
            "/api/background", Json.object("op", "reset"), () -> Toast.makeText(activity, NativeLanguage.text("已恢复默认背景"), Toast.LENGTH_SHORT).show())));
    }

    /**
     * Device setting forms pass an empty identity, and form() adds the connection owner.
     */
    private void processorSettings() {
        form("专用模式选项", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
                Arrays.asList(new String[][]{field("kppLevel", "KPP Level", "enum:1=Level 1|2=Level 2|3=Level 3")}), session::refresh);
    }

    private void displaySettings() {
        form("显示与语言", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
                Arrays.asList(field("language", "语言", "enum:ZH=中文|EN=English"),
                field("displayMode", "显示模式", "enum:SPECIAL=SPECIAL|EXT=EXT|CUSTOM=CUSTOM"),
                field("footswitchFeedbackEnabled", "踩钉全屏提示", "bool"),
                field("tapTileFlashEnabled", "TAP 闪烁", "bool")), session::refresh);
    }

    private void expressionSettings() {
        form("表情踏板", "/api/set_exp", new JSONObject(), session.state.optJSONObject("exp"),
                Arrays.asList(field("enabled", "启用", "bool"), field("targetType", "目标类型", "number"),
                field("targetFunction", "参数编号", "number"), field("channel", "MIDI 通道", "number"),
                field("cc", "CC 编号", "number"), field("minValue", "最小值", "number"),
                field("maxValue", "最大值", "number"), field("invert", "反向", "bool")), session::refresh);
    }

    private void globalMidiSettings() {
        form("全局 MIDI", "/api/set_midi_settings", new JSONObject(), session.state.optJSONObject("midiSettings"),
                Arrays.asList(field("deviceChannel", "设备通道", "number"), field("usbMode", "USB 模式", "enum:DEVICE=Device|HOST=Host"),
                field("clockSendEnabled", "发送 MIDI Clock", "bool"), field("tapFlashEnabled", "TAP 闪烁", "bool")),
                session::refresh);
    }

    private void wirelessSettings() {
        menuPage("无线扩展", List.of("开关与信道", "已配对扩展踏板", "清除全部配对"), List.of(() -> form(
            "无线扩展", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
            Arrays.asList(field("espNowEnabled", "启用无线扩展", "bool"), field("espNowChannel", "信道（1–13）", "number")),
            session::refresh), this::extensionPeers, () -> new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("清除所有扩展踏板配对？"))
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setPositiveButton(NativeLanguage.text("清除"), (dialog, which) -> post("/api/set_device_settings",
                Json.object("clearEspNow", 1), session::refresh))
            .show()));
    }

    /**
     * Only the settings the device reports are shown, so an older device may get a form with no
     * fields.
     */
    private void footBehaviorSettings() {
        var settings = session.state.optJSONObject("deviceSettings");
        var fields = new ArrayList<String[]>();
        if (settings != null && settings.has("dynamicColorEnabled")) fields.add(field("dynamicColorEnabled", "动态踩钉颜色", "bool"));
        if (settings != null && settings.has("resetOtherFootswitchCycles")) fields.add(field("resetOtherFootswitchCycles", "重置其他踩钉循环", "bool"));
        if (settings != null && settings.has("doubleTapIntervalMs")) fields.add(field("doubleTapIntervalMs", "双击间隔（毫秒）", "number"));
        form("踩钉行为", "/api/set_device_settings", new JSONObject(), settings, fields, session::refresh);
    }

    private void loopSettings() {
        form("音频 Loop", "/api/set_device_settings", new JSONObject(), session.state.optJSONObject("deviceSettings"),
        Arrays.asList(
            field("loopView", "显示 Loop", "bool"),
            field("loop1Name", "Loop 1 名称", "text"),
            field("loop2Name", "Loop 2 名称", "text"),
            field("loop1Mode", "Loop 1 模式", "number"),
            field("loop2Mode", "Loop 2 模式", "number")
        ), session::refresh);
    }

    /**
     * Labels and actions are paired by position; the extra audio loop entry is added to both lists
     * together for one model.
     */
    private void controlSettings() {
        var labels = new ArrayList<>(Arrays.asList(
            "EXT 外接开关", "专用模式选项", "无线扩展设置", "外部 MIDI 控制", "波形引擎", "已配对扩展踏板", "MIDI 路由",
            "全局 MIDI", "MIDI 转换规则", "表情踏板", "继电器", "颜色与触发", "SysEx"
        ));
        var actions = new ArrayList<Runnable>(Arrays.asList(this::externalSettings, this::processorSettings,
            this::wirelessSettings, this::remoteMappings, this::waveforms, this::extensionPeers, this::routes, this::globalMidiSettings,
            this::converters, this::expressionSettings, this::relays, this::footBehaviorSettings, this::sysexSlots));
        if (session.model.equals("MIDIUM6")) {
            labels.add("音频 Loop");
            actions.add(this::loopSettings);
        }
        menuPage("控制与 MIDI 设置", labels, actions);
    }

    /**
     * One menu entry per waveform engine; each form reads the engine's current state when it
     * opens.
     */
    private void waveforms() {
        var engines = session.state.optJSONArray("waveforms");
        if (engines == null) return;
        var titles = new String[engines.length()];
        for (int i = 0; i < titles.length; i++) titles[i] = "Engine " + (i + 1);
        var actions = new ArrayList<Runnable>();
        for (int i = 0; i < titles.length; i++) {
            int engine = i;
            actions.add(() -> form(titles[engine], "/api/set_waveform", Json.object("engine", engine), session.state.optJSONArray("waveforms").optJSONObject(engine),
                    Arrays.asList(field("shape", "波形", "enum:0=正弦|1=三角|2=方波|3=上升锯齿|4=下降锯齿|5=随机"),
                    field("channel", "通道（1–16）", "number"), field("cc", "CC（0–127）", "number"),
                    field("minimum", "最小值", "number"), field("maximum", "最大值", "number"),
                    field("periodMs", "周期（100–60000 ms）", "number"), field("sync", "速度模式", "enum:0=固定时间|1=跟随 BPM"),
                    field("division", "时值", "enum:0=1/16|1=1/8|2=1/4|3=1/2|4=1 Bar|5=2 Bars|6=4 Bars")),
                    session::refresh));
        }
        menuPage("波形引擎", Arrays.asList(titles), actions);
    }

    /**
     * Lists only paired extensions; an offline one cannot be assigned to a profile.
     */
    private void extensionPeers() {
        session.request("/api/extension_peers", null, reply(response -> {
            var peers = response.optJSONArray("items");
            if (peers == null) return;
            var paired = new ArrayList<JSONObject>();
            var labels = new ArrayList<String>();
            for (int index = 0; index < peers.length(); index++) {
                var peer = peers.optJSONObject(index);
                if (peer.optBoolean("paired")) {
                    paired.add(peer);
                    labels.add(peer.optString("name") + (peer.optBoolean("connected") ? " · 已连接" : " · 离线"));
                }
            }
            new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("无线扩展"))
                .setItems(NativeLanguage.items(labels.toArray(new String[0])), (dialog, which) -> {
                    var peer = paired.get(which);
                    if (!peer.optBoolean("connected")) {
                        error("扩展踏板离线");
                        return;
                    }
                    form("分配扩展组", "/api/extension_peers", Json.object("peer", peer.optInt("slot")), peer,
                            Arrays.asList(new String[][]{field("profile", "扩展组", "enum:0=1|1=2|2=3|3=4")}), session::refresh);
                })
                .show();
        }));
    }

    /**
     * Lists configured converter rules plus one add entry for the first free slot. A rule without
     * the configured flag counts as configured when it is enabled or has a non-zero type.
     */
    private void converters() {
        var converters = session.state.optJSONArray("converters");
        if (converters == null) return;
        var titles = new ArrayList<String>();
        var actions = new ArrayList<Runnable>();
        var labels = new String[]{"OFF","PC → PC","PC → CC","CC → CC","CC → PC","NOTE → CC","CC → NOTE","SYSEX → CC","通道转发"};
        int freeSlot = -1;
        for (int index = 0; index < converters.length(); index++) {
            var converter = converters.optJSONObject(index);
            boolean configured = converter.optBoolean("configured", converter.optBoolean("enabled") || converter.optInt("type") != 0);
            if (!configured) {
                if (freeSlot < 0) freeSlot = index;
                continue;
            }
            // The type indexes the label array, clamped to 0 to 8.
            titles.add("#" + (index + 1) + " · " + labels[Math.max(0, Math.min(8, converter.optInt("type")))]);
            int target = index;
            actions.add(() -> converterEdit(target, converter));
        }
        if (freeSlot >= 0) {
            titles.add("添加规则");
            int target = freeSlot;
            // A new rule starts enabled as type 2, with channels and numbers 1 and output value 0.
            actions.add(() -> converterEdit(target, Json.object("enabled", true, "type", 2,
                     "inputChannel", 1, "inputNumber", 1, "outputChannel", 1,
                     "outputNumber", 1, "outputValue", 0, "passOriginal", true, "inputSysEx", "")));
        }
        menuPage("MIDI 转换规则", titles, actions);
    }



    /**
     * Form for one converter rule. The type list and extra fields depend on what the device state
     * reports, and after applying, the rule list is reopened from fresh state.
     */
    private void converterEdit(int index, JSONObject item) {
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
        // After an apply, the list is rebuilt from the fresh state, as for the SysEx list.
        form("转换规则 " + (index + 1), "/api/set_converter", Json.object("index", index), item, fields, () -> reopenList("MIDI 转换规则", this::converters));
    }

    /**
     * Jumps to the editor tab on the wired external scope, closing any open pages.
     */
    private void externalSettings() {
        tab = "编辑";
        editScope = "external";
        editProfile = 0;
        editIndex = 0;
        closePages();
        show();
    }

    private void relays() {
        menuPage("继电器", List.of("Relay 1", "Relay 2"), List.of(() -> relaySettings(0), () -> relaySettings(1)));
    }

    /**
     * Opens one relay's form. interlock belongs to both relays but is copied onto this item so the
     * form can show it.
     */
    private void relaySettings(int index) {
        JSONObject config = session.state.optJSONObject("relay"); JSONArray items = config == null ? null : config.optJSONArray("items");
        if (items != null && index < items.length()) {
            JSONObject item = copy(items.optJSONObject(index));
            put(item, "interlock", config.optBoolean("interlock"));
            form("Relay " + (index + 1), "/api/set_relay", Json.object("index", index), item, Arrays.asList(
                field("normallyClosed", "常闭触点", "bool"),
                field("defaultClosed", "默认闭合", "bool"),
                field("interlock", "双路互锁", "bool")
            ), session::refresh);
        }
    }

    /**
     * A SysEx slot is occupied when enabled or holding non-blank hex text; a null slot is free.
     */
    private boolean sysexOccupied(JSONObject slot) {
        return slot != null && (slot.optBoolean("enabled") || !slot.optString("hex").trim().isEmpty());
    }

    private void refreshSysexLibrary() {
        reopenList("SysEx 存储", this::sysexSlots);
    }

    /**
     * Reloads the summary state, leaves the form with back(), then replaces the list page with one
     * rebuilt from the new state.
     */
    private void reopenList(String title, Runnable list) {
        // After back(), the list may be on top again. It is removed so list rebuilds it from the
        // fresh state instead of leaving a stale list below the new one.
        session.request("/api/state?summary=1", null, reply(response -> { session.state = response; back(); if (!pages.isEmpty() && pages.peekLast().title.equals(title)) pages.removeLast(); list.run(); }));
    }

    /**
     * Form for one SysEx slot, with a delete button for occupied slots. The stamp captured when
     * the form opens goes with the delete, so a library that changed meanwhile is refused.
     */
    private void sysexEdit(int index, JSONObject item) {
        String connectionID = session.connectionID();
        String expectedStamp = session.state.optString("stamp");
        form("SysEx " + (index + 1), "/api/set_sysex", Json.object("index", index, "_nativeOwner", connectionID), item, Arrays.asList(
            field("enabled", "启用", "bool"),
            field("name", "名称 / 备注", "text"),
            field("hex", "十六进制数据", "text")
        ), this::refreshSysexLibrary);
        JSONArray slots = session.state.optJSONArray("sysex");
        if (slots != null && sysexOccupied(slots.optJSONObject(index))) {
            Button delete = compactButton("删除 SysEx", () -> {
                // Firmware older than 3.1.7 cannot delete slots; this is checked with the version
                // compare before posting.
                if (AppUpdates.compare(session.version, "3.1.7") < 0) { error("请先升级踏板固件至 3.1.7，以支持删除及引用同步"); return; }
                post("/api/set_sysex", Json.object("index", index, "_nativeOwner", connectionID, "op", "delete", "expectedStamp", expectedStamp), () -> { Toast.makeText(activity, NativeLanguage.text("已删除 SysEx"), Toast.LENGTH_SHORT).show(); refreshSysexLibrary(); });
            });
            delete.setTextColor(Color.WHITE);
            delete.setBackgroundTintList(ColorStateList.valueOf(0xFF303030));
            delete.setPadding(dp(16), 0, dp(16), 0);
            ((MaterialButton) delete).setCornerRadius(dp(10));
            LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            deleteLayout.topMargin = dp(20);
            // form() has just pushed its page, so the button goes below that form.
            pages.peekLast().content.addView(delete, deleteLayout);
        }
    }

    /**
     * Lists occupied SysEx slots plus an add entry for the first free one; a new slot starts from
     * its stored data with enabled set.
     */
    private void sysexSlots() {
        JSONArray slots = session.state.optJSONArray("sysex");
        if (slots == null) return;
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>(); int firstFree = -1;
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            if (!sysexOccupied(slot)) { if (firstFree < 0) firstFree = index; continue; }
            labels.add((index + 1) + " · " + slot.optString("name", "SysEx")); int current = index;
            actions.add(() -> sysexEdit(current, copy(slot)));
        }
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
                // to the list as it was when the menu was built; after an apply the menu is rebuilt
                // from a fresh read.
                actions.add(() -> form(labels[current], "/api/midi_remote", Json.object("row", current, "stamp", response.opt("stamp")), mappings.optJSONObject(current), Arrays.asList(
                    field("enabled", "启用", "bool"),
                    field("cc", "CC（0–127）", "number"),
                    field("value", "触发值（0–127）", "number"),
                    field("bank", "Bank（1–16）", "number"),
                    field("page", "页面", "enum:1=Page 1|2=Page 2"),
                    field("foot", "踩钉编号（从 0 开始）", "number"),
                    field("action", "动作", "enum:0=按下|1=释放|2=长按|3=双击|4=取消选中|5=长按释放")
                ), () -> reopenList("外部 MIDI 控制", this::remoteMappings)));
            }
            menuPage("外部 MIDI 控制", Arrays.asList(labels), actions);
        }));
    }

    /**
     * One switch per source and output pair, each posting at once on change. The switches are
     * checked before their listeners are set, so building the page posts nothing.
     */
    private void routes() {
        LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
        JSONArray routes = session.state.optJSONArray("routes");
        if (routes == null) return;
        String[] sources = {"踩钉", "DIN IN", "USB IN", "BLE IN"}; String[] targets = {"DIN", "USB", "BLE"};
        for (int source = 0; source < 4; source++) for (int target = 0; target < 3; target++) {
            MaterialSwitch route = nativeSwitch(); route.setText(NativeLanguage.text(sources[source] + " → " + targets[target])); route.setChecked(routes.optJSONArray(source).optBoolean(target));
            int sourcePort = source, targetPort = target;
            route.setOnCheckedChangeListener((button, checked) -> post("/api/set_route", Json.object("source", sourcePort, "target", targetPort, "enabled", checked), session::refresh));
            page.addView(route, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        }
        openPage("MIDI 路由", page);
    }

    /**
     * Reads the bundled notices text and shows it in a scrolling, selectable dialog.
     */
    private void notices() {
        try (InputStream input = activity.getAssets().open("native/notices.txt"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            TextView text = label(output.toString("UTF-8"), 12); text.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(activity); scroll.addView(text);
            new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("开源许可")).setView(scroll).setPositiveButton(NativeLanguage.text("关闭"), null).show();
        } catch (Exception e) { error("许可信息读取失败"); }
    }

    /**
     * Updates the versions and buttons of the updates page; every field is null-checked because
     * the page may not have been built yet.
     */
    private void refreshUpdatesInfo() {
        if (appVersionInfo != null) appVersionInfo.setText(NativeLanguage.text("1.2.3 (64)"));
        if (firmwareVersionInfo != null) firmwareVersionInfo.setText(NativeLanguage.text(session.version));
        if (officialFirmwareInfo != null) officialFirmwareInfo.setText(NativeLanguage.text(firmwareRelease.optString("version", "未检查")));
        if (appUpdateAction != null) {
            boolean canUpdateApp = appRelease.optBoolean("available") || appUpdates.installReady();
            appUpdateAction.setVisibility(canUpdateApp ? View.VISIBLE : View.GONE);
            // The no-update text appears only after a check has answered (the available key
            // exists) and no update action is shown.
            noAppUpdate.setVisibility(appUpdateAction.getVisibility() != View.VISIBLE && appRelease.has("available") ? View.VISIBLE : View.GONE);
            if (firmwareDownloadAction != null) firmwareDownloadAction.setEnabled(!firmwareRelease.optString("version").isEmpty());
        }
    }

    /**
     * Adds a title and value row to card and returns the value view for later updates.
     */
    private TextView versionRow(LinearLayout card, String title) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(plainLabel(title, 16, 0xFFE8EDF2), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = plainLabel("", 16, 0xFFA3A8AF); row.addView(value); card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))); return value;
    }

    private Button settingAction(String label, Runnable action) {
        Button button = textAction(label, action); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(dp(14), 0, dp(14), 0); button.setBackgroundTintList(ColorStateList.valueOf(0xFF181818)); ((MaterialButton) button).setCornerRadius(dp(10)); return button;
    }

    private void appendSettingAction(LinearLayout card, Button button) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)); layout.topMargin = dp(10); card.addView(button, layout);
    }

    /**
     * Blue filled button with white text; the state lists switch to grey colours when it is
     * disabled.
     */
    private Button textAction(String label, Runnable action) {
        Button button = compactButton(label, action); button.setTextSize(16); button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{Color.WHITE, 0xFF999999})); button.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{NativeTheme.BLUE, 0xFF242424})); button.setGravity(Gravity.CENTER); button.setPadding(dp(18), 0, dp(18), 0); ((MaterialButton) button).setCornerRadius(dp(10)); return button;
    }

    /**
     * Builds and pushes the updates page: app version and update action, then firmware versions,
     * the official download and the local file upgrade. The fields it assigns let later check
     * replies update the page.
     */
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
        firmwareHeader.addView(checkUpdate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        page.addView(firmwareHeader);
        LinearLayout firmwareCard = dashboardCard();
        firmwareVersionInfo = versionRow(firmwareCard, "当前版本");
        officialFirmwareInfo = versionRow(firmwareCard, "官网版本");
        firmwareDownloadAction = textAction("下载官方固件", this::downloadOfficialFirmware); appendSettingAction(firmwareCard, firmwareDownloadAction);
        appendSettingAction(firmwareCard, settingAction("选择本地固件升级", transfers::selectFirmware));
        page.addView(firmwareCard);
        refreshUpdatesInfo();
        openPage("软件与固件更新", page);
    }

    private void installAppUpdate() {
        try { appUpdates.install(new Reply() {
            @Override public void ok(Object raw) {
                if (((JSONObject) raw).optBoolean("permissionRequired")) NativeWorkspace.this.error("请允许安装应用，然后再次点击安装更新");
            }
            @Override public void fail(String message) { NativeWorkspace.this.error(message); }
        }); } catch (Exception error) { error(error.getMessage()); }
    }

    /**
     * Downloads the official firmware for the current model and hands the bytes to the transfer
     * helper. Without a known version a silent check starts and the user is told to retry; a
     * connection change during the download rejects the bytes.
     */
    private void downloadOfficialFirmware() {
        String version = firmwareRelease.optString("version");
        if (version.isEmpty()) { checkUpdates(false); error("尚未取得官网版本，请检查更新后重试"); return; }
        String connectionID = session.connectionID();
        try {
            firmwareUpdates.download(session.model, version, (bytes, fileName, reply) -> {
                if (!session.connected || !connectionID.equals(session.connectionID())) { reply.fail("连接已变化，请重新下载固件"); return; }
                transfers.acceptFirmware(bytes);
                reply.ok(Json.object("ok", true));
            }, new Reply() { @Override public void ok(Object raw) {} @Override public void fail(String message) { NativeWorkspace.this.error(message); } });
        } catch (Exception error) { error(error.getMessage()); }
    }

    /**
     * Management tab buttons; decorateDashboard() turns the AI entry into a card and moves the
     * licence entry under maintenance.
     */
    private void management() {
        button("MIDIUM AI", () -> ai.open(this));
        button("预设备份", this::backupOptions);
        button("软件与固件更新", this::updatesPage);
        button("MIDIUM 账号", activity::openAccount);
        button("设备维护", this::deviceMaintenance);
        button("开源许可", this::notices);
    }

    private void backupOptions() { backup.open(this); }


/**
 * Maintenance menu; the reset asks for confirmation and ends the session after the device
 * confirms.
 */
private void deviceMaintenance() {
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

/**
 * Menu of processor modes this device supports, built from the parallel keys and names arrays. OFF
 * is always offered. With a processorModes list only listed modes appear; without one, every mode
 * appears except one that needs podSupport.
 */
private void chooseProcessor() {
  String[] keys = {
    "OFF", "KPP", "NANO", "POD_BLACK", "GP", "POCKET", "SMART", "TONEX", "SPARK", "ZOOM", "QC"
  };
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
    boolean ok = keys[i].equals("OFF");
    if (supported != null) {
      for (int j = 0; j < supported.length(); j++) {
        ok |= keys[i].equals(supported.optString(j));
      }
    } else {
      // && binds tighter than ||: any mode other than POD_BLACK passes, and POD_BLACK passes only
      // with podSupport.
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
                  // After the mode changes, pages close and the tab is rebuilt for the new mode.
                  closePages();
                  session.refresh();
                  show();
                }));
  }
  menuPage("专用模式", visible, actions);
}

/**
 * Removes the pending poll, if any, from the handler.
 */
private void cancelProcessorPoll() {
  if (processorPoll != null) main.removeCallbacks(processorPoll);
  processorPoll = null;
}

/**
 * Replaces any pending poll with one that runs after delay ms. The runnable clears the field
 * before polling, so a later cancel does not target a poll that already ran.
 */
private void scheduleProcessorPoll(int owner, long delay) {
  cancelProcessorPoll();
  processorPoll =
      () -> {
        processorPoll = null;
        pollProcessor(owner);
      };
  main.postDelayed(processorPoll, delay);
}

/**
 * Reads the processor state for the current slot. It redraws only when the signature changed,
 * otherwise just updating values, then schedules the next poll in 800 ms. Replies for an older
 * screen are dropped, and only one read runs at a time.
 */
private void readProcessor() {
  cancelProcessorPoll();
  JSONObject settings = session.state.optJSONObject("deviceSettings");
  if (settings == null || !settings.optBoolean("processorEditorSupport")) {
    body.addView(label("当前固件未提供 App 专用参数编辑。", 16));
    return;
  }
  // The mode button is added only to an empty body, that is, on the first read after show().
  if (body.getChildCount() == 0) button("选择专用模式", this::chooseProcessor);
  if (processorReading) return;
  processorReading = true;
  int owner = generation;
  session.request(
      "/api/processor_state?slot=" + slot,
      null,
      new Reply() {
        public void ok(Object value) {
          if (owner != generation) return;
          processorReading = false;
          processor = (JSONObject) value;
          // A save is watched across reads. If the identity changes first, the user is warned;
          // otherwise saveStatus 2 means saved and any higher status means it failed.
          if (saveRequested && !saveIdentity.equals(processor.optString("identity"))) {
            saveRequested = false;
            Toast.makeText(activity, NativeLanguage.text("预设已切换，请核对保存结果"), Toast.LENGTH_SHORT).show();
          }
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
          // While a parameter is dragged the page is neither rebuilt nor updated, so the bar under
          // the finger is not replaced.
          if (!parameterDragging && !signature.equals(renderedProcessor)) {
            int scrollY = contentScroll == null ? 0 : contentScroll.getScrollY();
            renderedProcessor = signature;
            processorPage();
            // The scroll position is restored after the rebuilt page is laid out.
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

/**
 * Sends a processor operation tagged with the current mode and identity, then re-reads the state.
 * Operations that change the module close the model list first.
 */
private void command(String op, JSONObject params) {
  if (Arrays.asList("preset", "model", "select", "scene").contains(op)) closeInlineModels();
  // Operations are refused while the processor is disconnected; while it is busy or tuning, only
  // tap, tuner, tuner settings and select pass.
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
  if (op.equals("save")) {
    // The identity at save time lets readProcessor() notice a preset change before the save result
    // arrives.
    saveRequested = true;
    saveIdentity = processor.optString("identity");
  }
  post("/api/processor_set", params, this::readProcessor);
}

/**
 * One poll tick. It stops when the screen is in the background, stale, on another tab,
 * disconnected or covered by a page. It waits 800 ms while the model list is open and 200 ms while
 * other work runs; otherwise it does a full read or, with the tuner on, a tuner-only read.
 */
private void pollProcessor(int owner) {
  if (!activity.foreground()
      || owner != generation
      || !tab.equals("专用")
      || !session.connected
      || !pages.isEmpty()) return;
  if (modelsExpanded) {
    scheduleProcessorPoll(owner, 800);
    return;
  }
  if (writing || parameterSending || parameterDragging || processorReading) {
    scheduleProcessorPoll(owner, 200);
    return;
  }
  // While the tuner is active, only tuner data is polled; every fifth tick does a full read.
  JSONObject tuner = processor.optJSONObject("tuner");
  // With the tuner active, tunerTicks counts polls and every fifth tick is a full read instead of
  // a tuner-only one.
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
          processorReading = false;
          JSONObject candidate = (JSONObject) value;
          // A change of mode, identity or connection means tuner-only data is not enough, so a
          // full read follows.
          if (!candidate.optString("mode").equals(processor.optString("mode"))
              || !candidate
                  .optString("identity")
                  .equals(processor.optString("identity"))
              || candidate.optBoolean("connected") != processor.optBoolean("connected")) {
            readProcessor();
            return;
          }
          put(processor, "tuner", candidate.optJSONObject("tuner"));
          // processorKey() includes the tuner's active flag, so turning the tuner off redraws the
          // page; otherwise only the tuner views update.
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

/**
 * Rounded rectangle background; a stroke colour of 0 means no border.
 */
private GradientDrawable panelBackground(int color, int radiusDp, int strokeColor) {
  GradientDrawable drawable = new GradientDrawable();
  drawable.setColor(color);
  drawable.setCornerRadius(dp(radiusDp));
  if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
  return drawable;
}

private String buttonTitle(Button button) {
  return rawButtonTitles.getOrDefault(button, button.getText().toString());
}

/**
 * Flat button used throughout. The raw title is recorded for dashboard sorting, the arrow glyphs
 * get a larger text size, and each click gives haptic feedback before the action.
 */
private Button compactButton(String raw, Runnable action) {
  MaterialButton button = new MaterialButton(activity);
  button.setText(NativeLanguage.text(raw));
  rawButtonTitles.put(button, raw);
  button.setAllCaps(false);
  button.setTextSize(raw.equals("‹") || raw.equals("›") ? 24 : 12);
  button.setTextColor(Color.WHITE);
  button.setBackgroundTintList(ColorStateList.valueOf(0));
  button.setMinimumWidth(0);
  button.setMinWidth(0);
  button.setPadding(0, 0, 0, 0);
  button.setInsetTop(0);
  button.setInsetBottom(0);
  button.setRippleColor(ColorStateList.valueOf(0x25FFFFFF));
  button.setOnClickListener(
      v -> {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        action.run();
      });
  return button;
}

/**
 * Chevron button; before rotates it by 180 degrees.
 */
private ImageButton navigationArrow(boolean before, String description, Runnable action) {
  AppCompatImageButton button = new AppCompatImageButton(activity);
  button.setImageResource(R.drawable.native_nav_chevron);
  button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  button.setPadding(dp(4), dp(8), dp(4), dp(8));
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
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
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

/**
 * Display name for the processor mode; an unknown mode shows its raw key.
 */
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
      return processor.optString("mode");
  }
}

/**
 * Translates known parameter names; unknown names are returned unchanged.
 */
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
      return title;
  }
}

/**
 * TAP for the processor. KPP and QC receive a plain tap for each press. For other modes the gap
 * between two presses becomes a BPM, so 500 ms gives 120. Gaps under 200 ms or over 2000 ms only
 * show a hint, and lastTap is updated either way so the next press is measured from this one.
 */
private void tapProcessor() {
  long now = SystemClock.elapsedRealtime();
  long interval = now - lastTap;
  lastTap = now;
  String mode = processor.optString("mode");
  if (mode.equals("KPP") || mode.equals("QC")) {
    command("tap", new JSONObject());
    return;
  }
  if (interval < 200 || interval > 2000) {
    Toast.makeText(activity, NativeLanguage.text("继续点击设置速度"), Toast.LENGTH_SHORT).show();
    return;
  }
  command("tap", Json.object("value", Math.round(60000d / interval)));
}

/**
 * Colour for a slot from keywords in its icon name, checked in order, with a default blue.
 */
private int effectColor(JSONObject slot) {
  String icon = slot.optString("icon");
  if (icon.contains("compressor") || icon.contains("gate")) return 0xFF52C957;
  if (icon.contains("chorus") || icon.contains("waves")) return 0xFF6640D9;
  if (icon.contains("delay")) return 0xFF20C2AD;
  if (icon.contains("reverb")) return 0xFF19B0AB;
  if (icon.contains("amp") || icon.contains("distortion")) return 0xFFD69E4A;
  if (icon.contains("cab")) return 0xFFAB6EA3;
  return 0xFF5994D1;
}

/**
 * Selects a slot locally and on the device; QC selects scenes by value, and other modes select
 * slots. Clearing renderedProcessor forces the next read to redraw.
 */
private void selectChain(int value) {
  slot = value;
  processorChain = false;
  renderedProcessor = "";
  command(
      processor.optString("mode").equals("QC") ? "scene" : "select",
      processor.optString("mode").equals("QC")
          ? Json.object("value", value)
          : Json.object("slot", value));
}

/**
 * Draws one row per processor slot with icon, label and model. Toggle slots get a power button;
 * others get an arrow that selects the slot.
 */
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
    // Icon names with characters other than lowercase letters, digits and underscores fall back to
    // the default icon.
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
    name.setTypeface(null, Typeface.BOLD);
    text.addView(name);
    TextView model =
        plainLabel(row.optString("modelName", "—"), 11, active ? 0xFFE8EDF4 : 0xFF656B75);
    model.setSingleLine(true);
    model.setEllipsize(TextUtils.TruncateAt.END);
    model.setPadding(0, dp(5), 0, 0);
    text.addView(model);
    text.setOnClickListener(
        v -> {
          v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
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
          v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          if (toggle) command("switch", Json.object("slot", rowSlot, "value", active ? 0 : 1));
          else selectChain(rowSlot);
        });
    // Arrows are always enabled; power buttons need an editable page and a known on state.
    action.setEnabled(!toggle || editable && !row.isNull("on"));
    action.setContentDescription(
        NativeLanguage.text(row.optString("label") + (toggle ? "开关" : "参数")));
    shell.addView(action, new LinearLayout.LayoutParams(dp(44), dp(54)));
    LinearLayout.LayoutParams chainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
    chainParams.bottomMargin = dp(8);
    body.addView(shell, chainParams);
  }
}



    /**
     * Rebuilds the processor tab from processor: header with mode, tuner and TAP, preset row, slot
     * grid, the selected slot's power switch and model, the hidden inline model list, parameter
     * controls and tuner readouts. Controls are interactive only while the processor is connected,
     * not busy and not tuning.
     */
    private void processorPage() {
        tunerMeter = null; tunerReference = tunerCents = tunerReadout = null; tunerMute = null;
        parameterKnobs.clear(); parameterValues.clear(); body.removeAllViews();
        JSONObject capabilities = processor.optJSONObject("capabilities");
        JSONObject tuner = processor.optJSONObject("tuner");
        boolean tunerActive = tuner != null && tuner.optBoolean("active"), interactive = processor.optBoolean("connected") && !processor.optBoolean("busy") && !tunerActive;
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(navigationArrow(false, "返回专用模式", this::chooseProcessor), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView modeTitle = plainLabel(processorName(), 16, -1446929); modeTitle.setTypeface(null, Typeface.BOLD);
        modeTitle.setIncludeFontPadding(false); modeTitle.setGravity(Gravity.CENTER_VERTICAL); modeTitle.setSingleLine(); modeTitle.setEllipsize(TextUtils.TruncateAt.END); modeTitle.setMaxWidth(dp(220));
        top.addView(modeTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        TextView dot = plainLabel("●", 9, processor.optBoolean("connected") ? NativeTheme.BLUE : -7630177); dot.setIncludeFontPadding(false); dot.setGravity(Gravity.CENTER);
        top.addView(dot, new LinearLayout.LayoutParams(dp(18), dp(44)));
        View topSpacer = new View(activity);
        top.addView(topSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        if (capabilities != null && capabilities.optBoolean("tuner")) {
            boolean tunerOn = tunerActive;
            // The tuner button sends the opposite of the tuner state at build time.
            Button tunerButton = compactButton("", () -> command("tuner", Json.object("value", tunerOn ? 0 : 1)));
            Drawable tunerIcon = ContextCompat.getDrawable(activity, R.drawable.native_tuner);
            tunerIcon.setBounds(0, 0, dp(24), dp(24));
            tunerButton.setCompoundDrawables(tunerIcon, null, null, null); tunerButton.setPadding(dp(6), 0, 0, 0);
            tunerButton.setContentDescription(NativeLanguage.text("调音表")); top.addView(tunerButton, new LinearLayout.LayoutParams(dp(36), dp(44)));
        }
        if (capabilities != null && capabilities.optBoolean("tap")) top.addView(compactButton("TAP", this::tapProcessor), new LinearLayout.LayoutParams(dp(40), dp(44)));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)); topParams.bottomMargin = dp(10);
        body.addView(top, topParams);
        JSONObject preset = processor.optJSONObject("preset");
        if (preset != null) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(8)); row.setBackground(panelBackground(Color.BLACK, 18, 0));
            // Preset indexes are 0-based and shown 1-based; the previous arrow is disabled at
            // index 0 and the next arrow at count - 1.
            ImageButton previousPreset = navigationArrow(false, "上一预设", () -> command("preset", Json.object("value", preset.optInt("index") - 1)));
            previousPreset.setContentDescription(NativeLanguage.text("上一预设"));
            previousPreset.setEnabled(interactive && preset.optInt("index") > 0); row.addView(previousPreset, new LinearLayout.LayoutParams(dp(28), dp(38)));
            row.addView(plainLabel(String.format(Locale.ROOT, "%02d", preset.optInt("index") + 1), 10, -7630177), new LinearLayout.LayoutParams(dp(22), LinearLayout.LayoutParams.WRAP_CONTENT));
            Button selector = compactButton(preset.optString("name", "选择预设"), () -> processorChoices("presets", 0, new ArrayList<>()));
            selector.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); selector.setTextSize(14); selector.setTextColor(-1249550); selector.setSingleLine(true); selector.setEllipsize(TextUtils.TruncateAt.END); selector.setEnabled(interactive);
            // Renaming is offered by long press only when the mode reports the rename capability.
            if (capabilities != null && capabilities.optBoolean("rename")) selector.setOnLongClickListener(v -> { renameProcessorPreset(); return true; });
            row.addView(selector, new LinearLayout.LayoutParams(0, dp(38), 1));
            if (capabilities != null && capabilities.optBoolean("save")) {
                Button save = compactButton("保存", () -> command("save", new JSONObject())); save.setTextColor(Color.WHITE); save.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE));
                ((MaterialButton) save).setCornerRadius(dp(8)); save.setEnabled(interactive); row.addView(save, new LinearLayout.LayoutParams(dp(36), dp(38)));
            }
            ImageButton nextPreset = navigationArrow(true, "下一预设", () -> command("preset", Json.object("value", preset.optInt("index") + 1)));
            nextPreset.setContentDescription(NativeLanguage.text("下一预设"));
            nextPreset.setEnabled(interactive && preset.optInt("index") < preset.optInt("count") - 1); row.addView(nextPreset, new LinearLayout.LayoutParams(dp(28), dp(38)));
            body.addView(row);
        }
        JSONArray slots = processor.optJSONArray("slots"); JSONObject selected = null;
        if (slots != null) {
            // The column count is half the slot count rounded up, kept between 1 and 5: 7 slots
            // give 4 columns and 12 slots give 5.
            int columns = Math.max(1, Math.min(5, (slots.length() + 1) / 2));
            GridLayout switchboard = new GridLayout(activity); switchboard.setColumnCount(columns);
            for (int index = 0; index < slots.length(); index++) {
                JSONObject value = slots.optJSONObject(index); int target = value.optInt("id");
                if (target == slot) selected = value;
                LinearLayout cell = new LinearLayout(activity); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(6), dp(10), dp(6), dp(8)); String icon = value.optString("icon", "fx_waves");
                ImageView slotIcon = new ImageView(activity); slotIcon.setImageDrawable(NativeIcons.drawable(activity, icon));
                int background = value.optBoolean("on") ? moduleColor(value) : Color.BLACK;
                // Active slots use the module colour, with dark text when white would fall below
                // 4.5:1 contrast; inactive slots are black with the icon's palette colour.
                int foreground = value.optBoolean("on") && ColorUtils.calculateContrast(Color.WHITE, background) < 4.5 ? -15724528 : Color.WHITE;
                slotIcon.setColorFilter(value.optBoolean("on") ? foreground : NativePalette.icon(icon));
                cell.addView(slotIcon, new LinearLayout.LayoutParams(dp(29), dp(29)));
                TextView label = plainLabel(value.optString("label").replace("NOISE GATE", "GATE").replace(" ", ""), 11, foreground); label.setGravity(Gravity.CENTER); label.setSingleLine(true);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); labelParams.topMargin = dp(9); cell.addView(label, labelParams);
                cell.setSelected(target == slot); cell.setBackground(panelBackground(background, 12, 0)); cell.setContentDescription(NativeLanguage.text(value.optString("label")));
                // Tapping a cell selects the slot and clears the signature so the next read
                // redraws.
                cell.setOnClickListener(v -> { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); slot = target; renderedProcessor = ""; command(processor.optString("mode").equals("QC") ? "scene" : "select", processor.optString("mode").equals("QC") ? Json.object("value", target) : Json.object("slot", target)); });
                GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams(GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1.0F));
                cellParams.width = 0; cellParams.height = dp(82); cellParams.setMargins(dp(3), dp(6), dp(3), dp(6));
                FrameLayout frame = new FrameLayout(activity); frame.addView(cell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A small white dot in the top corner marks the selected cell and is hidden from
                // accessibility services.
                if (target == slot) { View marker = new View(activity); GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(Color.WHITE); marker.setBackground(shape); marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.END); markerParams.topMargin = dp(8); markerParams.setMarginEnd(dp(8)); frame.addView(marker, markerParams); }
                switchboard.addView(frame, cellParams);
            }
            LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); switchParams.topMargin = dp(18); switchParams.bottomMargin = dp(18); body.addView(switchboard, switchParams);
        }
        if (selected != null) {
            LinearLayout switchRow = new LinearLayout(activity); switchRow.setGravity(Gravity.CENTER_VERTICAL);
            if (selected.optBoolean("toggle")) {
                LinearLayout powerPanel = new LinearLayout(activity); powerPanel.setOrientation(LinearLayout.VERTICAL); powerPanel.setGravity(Gravity.CENTER); powerPanel.setBackground(panelBackground(Color.BLACK, 14, 0));
                TextView enabled = plainLabel(selected.optString("label"), 13, -1643019); enabled.setGravity(Gravity.CENTER); powerPanel.addView(enabled, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                MaterialSwitch powerSwitch = nativeSwitch(); powerSwitch.setChecked(selected.optBoolean("on")); powerSwitch.setEnabled(interactive && !selected.isNull("on")); powerSwitch.setContentDescription(NativeLanguage.text(selected.optString("label") + "开关"));
                JSONObject pendingState = selected;
                // The switch is put back to the stored state at once, and the new state appears
                // after the command's re-read; the equality check ignores the revert.
                powerSwitch.setOnCheckedChangeListener((v, enabledValue) -> { if (enabledValue == pendingState.optBoolean("on")) return; powerSwitch.setChecked(pendingState.optBoolean("on")); command("switch", Json.object("slot", slot, "value", enabledValue ? 1 : 0)); });
                powerPanel.addView(powerSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40))); LinearLayout.LayoutParams powerParams = new LinearLayout.LayoutParams(dp(78), dp(76)); powerParams.rightMargin = dp(10); switchRow.addView(powerPanel, powerParams);
            }
            Button model = compactButton(selected.optString("modelName", "—"), this::toggleInlineModels); model.setTextSize(17); model.setTextColor(-1643019);
            model.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); model.setPadding(dp(16), 0, dp(16), 0); model.setSingleLine(); model.setEllipsize(TextUtils.TruncateAt.END); model.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK)); ((MaterialButton) model).setCornerRadius(dp(14));
            if (selected.optBoolean("models")) { Drawable forward = ContextCompat.getDrawable(activity, R.drawable.native_forward); forward.setBounds(0, 0, dp(14), dp(14)); model.setCompoundDrawables(null, null, forward, null); }
            // The model button needs an interactive page and a slot that offers models.
            model.setEnabled(interactive && selected.optBoolean("models")); switchRow.addView(model, new LinearLayout.LayoutParams(0, dp(76), 1));
            body.addView(switchRow);
        }
        inlineModelPanel = new LinearLayout(activity); inlineModelPanel.setOrientation(LinearLayout.VERTICAL); inlineModelPanel.setPadding(dp(12), dp(10), dp(12), dp(10));
        inlineModelPanel.setBackground(panelBackground(Color.BLACK, 12, 0)); inlineModelPanel.setVisibility(View.GONE); body.addView(inlineModelPanel);
        JSONArray parameters = processor.optJSONArray("parameters");
        if (parameters != null) for (int index = 0; index < parameters.length(); index++) {
            JSONObject parameter = parameters.optJSONObject(index); JSONArray options = parameter.optJSONArray("options");
            if (options != null && options.length() > 0) {
                JSONObject on = null, off = null;
                // A parameter with exactly two options labelled ON and OFF is shown as a switch;
                // other option lists use a spinner.
                if (options.length() == 2) for (int option = 0; option < 2; option++) { JSONObject value = options.optJSONObject(option); if (value.optString("label").equalsIgnoreCase("ON")) on = value; if (value.optString("label").equalsIgnoreCase("OFF")) off = value; }
                if (on != null && off != null) {
                    double onValue = on.optDouble("value"), offValue = off.optDouble("value");
                    MaterialSwitch switchControl = nativeSwitch();
                    switchControl.setText(NativeLanguage.text(parameterTitle(parameter.optString("name")))); switchControl.setTextColor(-1709327); switchControl.setChecked(!parameter.isNull("value") && parameter.optDouble("value") == onValue); switchControl.setEnabled(interactive && !parameter.isNull("value"));
                    // Switch changes go through the same queue as bar drags, so the latest change
                    // wins.
                    switchControl.setPadding(dp(14), 0, dp(14), 0); switchControl.setBackground(panelBackground(Color.BLACK, 12, 0)); switchControl.setOnCheckedChangeListener((v, enabledValue) -> queueParameter(parameter.optInt("id"), enabledValue ? onValue : offValue));
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); rowParams.topMargin = dp(12); body.addView(switchControl, rowParams); continue;
                }
                LinearLayout section = new LinearLayout(activity); section.setOrientation(LinearLayout.VERTICAL);
                TextView title = plainLabel(parameterTitle(parameter.optString("name")), 11, -5789785); title.setPadding(0, 0, 0, dp(7)); section.addView(title);
                NativeSpinner choice = new NativeSpinner(activity); List<String> names = new ArrayList<>(); int selectedIndex = 0;
                // Options are matched to the value within 0.00001, since values arrive as doubles.
                for (int option = 0; option < options.length(); option++) { JSONObject value = options.optJSONObject(option); names.add(value.optString("label")); if (!parameter.isNull("value") && Math.abs(value.optDouble("value") - parameter.optDouble("value")) < 0.00001) selectedIndex = option; }
                choice.setAdapter(new NativeSelectAdapter(activity, names)); choice.setSelection(selectedIndex); choice.setEnabled(interactive && !parameter.isNull("value")); choice.setContentDescription(NativeLanguage.text(parameterTitle(parameter.optString("name"))));
                // Captured so the spinner ignores its initial callback and any selection made
                // after the preset or slot changed.
                String identity = processor.optString("identity"); int targetSlot = slot;
                choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                        double value = options.optJSONObject(pos).optDouble("value"); if (parameter.isNull("value") || Math.abs(value - parameter.optDouble("value")) < 0.00001
                                || !identity.equals(processor.optString("identity")) || targetSlot != slot) return;
                        command("parameter", Json.object("slot", slot, "parameter", parameter.optInt("id"), "value", value));
                    }
                    @Override public void onNothingSelected(AdapterView<?> p) {}
                }); section.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); sectionParams.topMargin = dp(12); body.addView(section, sectionParams); continue;
            }
            FrameLayout controlFrame = new FrameLayout(activity); Button valueButton = compactButton(parameter.isNull("value") ? "—" : parameterDisplay(parameter, parameter.optDouble("value")), () -> parameter(currentParameter(parameter.optInt("id")))); valueButton.setTextColor(-1774603);
            // Dragging sets parameterDragging and queues each value. Releasing clears it and
            // re-reads unless a send is pending, since the send path re-reads on its own.
            NativeParameterBar knob = new NativeParameterBar(activity, parameterTitle(parameter.optString("name")), parameter.optDouble("value", 0), parameter.optDouble("min"), parameter.optDouble("max"), parameter.optDouble("step", 0.01), value -> { parameterDragging = true; valueButton.setText(NativeLanguage.text(parameterDisplay(parameter, value))); queueParameter(parameter.optInt("id"), value); },
                    () -> { parameterDragging = false; if (!parameterSending && pendingParameter == null) readProcessor(); });
            knob.setEnabled(interactive && !parameter.isNull("value")); valueButton.setEnabled(knob.isEnabled()); parameterKnobs.put(parameter.optInt("id"), knob); parameterValues.put(parameter.optInt("id"), valueButton);
            controlFrame.addView(knob, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); controlFrame.addView(valueButton, new FrameLayout.LayoutParams(dp(86), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END)); LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)); knobParams.topMargin = dp(12); body.addView(controlFrame, knobParams);
        }
        // A module without parameters gets a short notice instead.
        if (parameters == null || parameters.length() == 0) { TextView empty = plainLabel("此模块没有可调参数", 12, -7169369); empty.setPadding(0, dp(20), 0, dp(12)); body.addView(empty); }
        JSONObject modeCapabilities = processor.optJSONObject("capabilities");
        if (modeCapabilities != null && modeCapabilities.optBoolean("tuner")) {
            JSONObject tunerState = processor.optJSONObject("tuner"); boolean active = tunerState != null && tunerState.optBoolean("active");
            if (active && modeCapabilities.optBoolean("tunerDisplay")) {
                tunerReadout = label("—", 54); tunerReadout.setGravity(Gravity.CENTER); body.addView(tunerReadout);
                tunerMeter = new NativeTunerMeter(activity); body.addView(tunerMeter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));
                tunerCents = label("", 14); tunerCents.setGravity(Gravity.CENTER); body.addView(tunerCents); refreshTuner();
            }
            if (active && !modeCapabilities.optBoolean("tunerDisplay")) body.addView(label("请在效果器上查看调音结果", 14));
            if (active && processor.optString("mode").equals("NANO")) {
                LinearLayout adjustRow = new LinearLayout(activity); adjustRow.setGravity(Gravity.CENTER_VERTICAL);
                Button minus = compactButton("−", () -> adjustTunerReference(-1)), plus = compactButton("+", () -> adjustTunerReference(1));
                tunerReference = plainLabel("440 Hz", 17, -1118482); tunerReference.setGravity(Gravity.CENTER);
                adjustRow.addView(minus, new LinearLayout.LayoutParams(dp(52), dp(48))); adjustRow.addView(tunerReference, new LinearLayout.LayoutParams(0, dp(48), 1)); adjustRow.addView(plus, new LinearLayout.LayoutParams(dp(52), dp(48))); body.addView(adjustRow);
                tunerMute = nativeSwitch(); tunerMute.setText(NativeLanguage.text("静音"));
                // The switch is reverted at once under refreshingTuner, and the request carries
                // the stored reference with the new mute state.
                tunerMute.setOnCheckedChangeListener((v, enabled) -> { if (refreshingTuner) return; JSONObject state = processor.optJSONObject("tuner"); if (state == null) return; refreshingTuner = true; tunerMute.setChecked(state.optBoolean("muted")); refreshingTuner = false; command("tunerSettings", Json.object("value", state.optDouble("reference", 440), "muted", enabled ? 1 : 0)); });
                // The mute switch goes right after the readout when there is one, otherwise at the
                // end.
                if (tunerReadout != null) body.addView(tunerMute, body.indexOfChild(tunerReadout) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
                else body.addView(tunerMute, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
                refreshTuner();
            }
        }
    }



    /**
     * Renames the current processor preset by sending a save with a name. The dialog stays open on
     * invalid input and refuses if the preset identity changed while it was open.
     */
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
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = input.getText().toString();
            // Preset names are limited to 1-16 printable ASCII characters.
            if (!name.matches("[ -~]{1,16}")) {
                input.setError("请输入 1–16 个英文字符");
                return;
            }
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
     * Signature of what processorPage() draws. Continuous parameter values are left out, so their
     * changes only update values, while a value becoming known or unknown still counts through
     * hasValue. The tuner adds just its active flag.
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
     * Finds a parameter by id. A missing one is an empty object whose null value makes callers
     * skip it.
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
     * Formats a value for display. Option parameters show the matching label or a dash. Others use
     * decimals from the step (1 or more gives 0, 0.1 gives 1, 0.01 gives 2, smaller gives 3), so
     * 3.14159 with step 0.01 and unit dB reads 3.14 dB.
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
     * Moves the tuner reference by delta Hz, kept between 425 and 455, and keeps the mute state.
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

    /**
     * Pushes the latest values into the existing bars and value buttons without rebuilding;
     * parameters without a value are skipped.
     */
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

    /**
     * Updates whichever tuner views exist; readout and cents are blank without a signal.
     */
    private void refreshTuner() {
        JSONObject tuner = processor.optJSONObject("tuner");
        if (tuner == null) {
            return;
        }
        if (tunerReadout != null) {
            String readout = tuner.optBoolean("signal") ? tuner.optString("note", "—") : "—";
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
            tunerReference.setText(
                    NativeLanguage.text(Math.round(tuner.optDouble("reference", 440)) + " Hz"));
        }
        // refreshingTuner makes the mute switch listener ignore this programmatic change.
        if (tunerMute != null) {
            refreshingTuner = true;
            tunerMute.setChecked(tuner.optBoolean("muted"));
            refreshingTuner = false;
        }
    }

    /**
     * Replaces any unsent parameter change with this one and tries to send it, so only the latest
     * value waits.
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
     * Sends the pending parameter change if nothing is in flight. After a reply it waits 65 ms,
     * then sends whatever change arrived meanwhile, or re-reads once dragging has ended. Values
     * 10, 11 and 12 arriving during one send end with 10 sent first and then 12.
     */
    private void flushParameter() {
        if (parameterSending || pendingParameter == null) {
            return;
        }
        JSONObject request = pendingParameter;
        pendingParameter = null;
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
                                    if (!parameterDragging) {
                                        readProcessor();
                                    }
                                },
                                65);
                    }

                    @Override
                    public void fail(String message) {
                        if (owner != generation) {
                            return;
                        }
                        parameterSending = false;
                        // On failure the queue and any drag are abandoned, and the bars cancel
                        // their gestures before the error and a re-read.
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
     * Dialog to set one parameter: a list for option parameters, otherwise a numeric field checked
     * against min and max. Both refuse when the preset or slot changed after the dialog opened,
     * and neither opens while the tuner is active.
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
        content.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(NativeLanguage.text("调节参数"))
                .setView(content)
                .setNegativeButton(NativeLanguage.text("取消"), null)
                .setPositiveButton(NativeLanguage.text("确定"), null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                double requested = Double.parseDouble(input.getText().toString());
                if (!Double.isFinite(requested)
                        || requested < parameter.optDouble("min")
                        || requested > parameter.optDouble("max")) {
                    // Out-of-range and non-finite input jumps to the same catch as unparsable
                    // text, which shows the range error and keeps the dialog open.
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
     * Hides the model list and bumps modelRevision so pending model replies are ignored.
     */
    private void closeInlineModels() {
        modelsExpanded = false;
        modelRevision++;
        if (inlineModelPanel != null) {
            inlineModelPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the inline model list. Opening re-reads the processor state for the slot and then
     * loads models in pages of 80; every reply is checked against revision, screen generation and
     * slot.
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
                        // The fresh state replaces processor before the model pages load, and its
                        // identity becomes the owner of the list.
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
        inlineModelPanel.addView(compactButton("重新读取", () -> {
            closeInlineModels();
            toggleInlineModels();
        }));
    }

    /**
     * Loads one page of models at offset and appends it to models. It then redraws the panel with
     * a search box, the list, and a load-more button while fewer than total are loaded.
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
                        if (revision != modelRevision || screen != generation || selected != slot || !modelsExpanded) {
                            return;
                        }
                        // Models belong to the preset identity read when the list opened; a
                        // different identity ends the load.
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
                        search.setText(modelSearch);
                        inlineModelPanel.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
                        ScrollView scroll = new ScrollView(activity);
                        LinearLayout list = new LinearLayout(activity);
                        list.setOrientation(LinearLayout.VERTICAL);
                        scroll.addView(list);
                        Consumer<String> render = filter -> {
                            list.removeAllViews();
                            for (JSONObject model : models) {
                                if (!model.optString("label").toLowerCase(Locale.ROOT)
                                        .contains(filter.toLowerCase(Locale.ROOT))) {
                                    continue;
                                }
                                Button item = compactButton(model.optString("label", "—"), () -> {
                                    // A tap re-checks revision, slot and identity before sending
                                    // the model change.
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
                                list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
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
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(Math.min(240, models.size() * 46))));
                        if (models.size() < response.optInt("total")) {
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
     * Starts a preset or model choice bound to the current identity and slot.
     */
    private void processorChoices(String endpoint, int offset, List<JSONObject> loaded) {
        processorChoices(endpoint, offset, loaded, processor.optString("identity"), slot);
    }



    /**
     * Loads one more page of presets or models, appends it to loaded, and shows or replaces the
     * choice page. Both the load and the later pick check that identity and slot still match.
     */
    private void processorChoices(String endpoint, int offset, List<JSONObject> loaded, String expectedIdentity, int expectedSlot) {

        session.request(

                "/api/processor_" + endpoint + "?slot=" + slot + "&offset=" + offset + "&limit=80",

                null,

                reply(data -> {

                    if (!expectedIdentity.equals(processor.optString("identity")) || expectedSlot != slot) {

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

                        // Preset labels are numbered from 1, so stored value 4 becomes 5 · name;
                        // empty names get a placeholder.
                        labels.add((endpoint.equals("presets") ? (item.optInt("value") + 1) + " · " : "") + (item.optString("label").isEmpty() ? "名称未读取" : item.optString("label")));

                    }

                    JSONObject currentPreset = processor.optJSONObject("preset");

                    int selected = -1;

                    for (int index = 0; index < loaded.size(); index++) {

                        JSONObject item = loaded.get(index);

                        // The mark goes on the current preset, or for models on the model id of
                        // the expected slot.
                        if (endpoint.equals("presets") && currentPreset != null && item.optInt("value", -1) == currentPreset.optInt("index", -2)) {

                            selected = index;

                        } else if (endpoint.equals("models")) {

                            JSONArray slots = processor.optJSONArray("slots");

                            if (slots != null) {

                                for (int slotIndex = 0; slotIndex < slots.length(); slotIndex++) {

                                    JSONObject slotEntry = slots.optJSONObject(slotIndex);

                                    if (slotEntry.optInt("id") == expectedSlot && slotEntry.has("modelId") && slotEntry.optString("modelId").equals(item.optString("value"))) {

                                        selected = index;

                                    }

                                }

                            }

                        }

                    }

                    showProcessorChoicePage(endpoint, labels, selected, loaded.size() < total, pageIndex -> {

                        if (!expectedIdentity.equals(processor.optString("identity")) || expectedSlot != slot) {

                            error("预设已变化，请重新选择");

                            return;

                        }

                        JSONObject chosen = loaded.get(pageIndex);

                        // The choice page is popped directly, and the processor tab is rebuilt
                        // after the command is sent.
                        pages.removeLast();

                        command(endpoint.equals("presets") ? "preset" : "model", endpoint.equals("presets") ? Json.object("value", chosen.optInt("value")) : Json.object("slot", slot, "modelId", chosen.optString("value")));

                        show();

                    }, () -> processorChoices(endpoint, loaded.size(), loaded, expectedIdentity, expectedSlot));

                }));

    }

    /**
     * Form descriptor: key in the values object, label, and control type (bool, text, number,
     * enum:…, channels, filters or type).
     */
    private static String[] field(String key, String title, String type) {

        return new String[]{key, title, type};

    }

    /**
     * Pushes a searchable list page. A page with the same title on top is replaced, so load-more
     * refreshes in place.
     */
    private void showProcessorChoicePage(String endpoint, List<String> labels, int selectedIndex, boolean canLoadMore, IntConsumer select, Runnable loadMore) {

        String title = endpoint.equals("presets") ? "选择预设" : "选择模型";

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

        page.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout listBox = new LinearLayout(activity);

        listBox.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listParams.topMargin = dp(16);

        page.addView(listBox, listParams);

        final Runnable[] render = new Runnable[1];

        render[0] = () -> {

            listBox.removeAllViews();

            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);

            for (int index = 0; index < labels.size(); index++) {

                if (!labels.get(index).toLowerCase(Locale.ROOT).contains(query)) {

                    continue;

                }

                TextView item = plainLabel(labels.get(index) + (index == selectedIndex ? "   ✓" : ""), 16, index == selectedIndex ? 0xFFFFFFFF : 0xFFE5E8EE);

                item.setGravity(Gravity.CENTER_VERTICAL);

                item.setPadding(dp(16), 0, dp(16), 0);

                item.setBackground(panelBackground(index == selectedIndex ? NativeTheme.BLUE : 0xFF0D0D0D, 10, 0));

                int chosenIndex = index;

                item.setOnClickListener(v -> select.accept(chosenIndex));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));

                params.bottomMargin = dp(6);

                listBox.addView(item, params);

            }

            if (listBox.getChildCount() == 0) {

                TextView empty = label("没有匹配的项目", 15);

                empty.setGravity(Gravity.CENTER);

                empty.setTextColor(0xFFA3A3A3);

                listBox.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));

                Button clear = settingAction("清除搜索", () -> search.setText(""));

                clear.setGravity(Gravity.CENTER);

                listBox.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

            }

            if (canLoadMore) {

                listBox.addView(compactButton("加载更多", loadMore), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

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

    /**
     * Builds a form from descriptors seeded from initialValues, and on apply sends identity plus
     * the control values to endpoint. Inside the inline editor it renders into embeddedFormHost
     * with its own apply button; otherwise it pushes a page.
     */
    private void form(String title, String endpoint, JSONObject identity, JSONObject initialValues, List<String[]> descriptors, Runnable refresh) {

        // Every form write carries the connection that opened it.
        if (!identity.has("_nativeOwner")) {

            put(identity, "_nativeOwner", session.connectionID());

        }

        final JSONObject values = initialValues == null ? new JSONObject() : initialValues;

        LinearLayout page = new LinearLayout(activity);

        page.setOrientation(LinearLayout.VERTICAL);

        page.setPadding(dp(20), 0, dp(20), 0);

        Map<String, View> controls = new LinkedHashMap<>();

        for (String[] descriptor : descriptors) {

            // The inline card has its own enable switch, so embedded forms skip the enabled field.
            if (embeddedFormHost != null && descriptor[0].equals("enabled")) {

                continue;

            }

            if (descriptor[2].equals("bool")) {

                LinearLayout row = new LinearLayout(activity);

                row.setGravity(Gravity.CENTER_VERTICAL);

                row.addView(plainLabel(descriptor[1], 15, 0xFFE5E8EF), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                MaterialSwitch toggle = nativeSwitch();

                toggle.setContentDescription(NativeLanguage.text(descriptor[1]));

                toggle.setChecked(values.optBoolean(descriptor[0]));

                controls.put(descriptor[0], toggle);

                row.addView(toggle);

                page.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

                continue;

            }

            TextView fieldLabel = plainLabel(descriptor[1], 12, 0xFFA7A7A7);

            fieldLabel.setPadding(0, dp(12), 0, dp(6));

            page.addView(fieldLabel);

            View control;

            // Colour keys use a palette button whose tag holds the value. Trigger colours are 0
            // for none or a 1-based palette index; pedal colours are #RRGGBB strings.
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

                            if (Integer.parseInt(color) != 0) {

                                fill = Color.parseColor(NativePalette.COLORS[Integer.parseInt(color) - 1]);

                            }

                        } else {

                            fill = Color.parseColor(color);

                        }

                    } catch (Exception ignored) {

                    }

                    palette.setBackgroundTintList(ColorStateList.valueOf(fill));

                    palette.setTextColor(ColorUtils.calculateLuminance(fill) > 0.5 ? 0xFF000000 : 0xFFFFFFFF);

                }));

                control = palette;

            } else if (descriptor[2].startsWith("enum:")) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                List<String> titles = new ArrayList<>();

                List<String> identities = new ArrayList<>();

                // enum:0=A|1=B gives ids [0, 1] and titles [A, B]; an entry without '=' uses its
                // id as the title. The tag keeps the ids for submitForm().
                for (String option : descriptor[2].substring(5).split("\\|")) {

                    String[] pair = option.split("=", 2);

                    identities.add(pair[0]);

                    titles.add(pair.length == 2 ? pair[1] : pair[0]);

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, titles));

                spinner.setSelection(Math.max(0, identities.indexOf(values.optString(descriptor[0]))));

                spinner.setTag(identities);

            } else if (descriptor[2].equals("filters")) {

                control = new ChannelTargets(values.optInt(descriptor[0], 0), true);

            } else if (descriptor[2].equals("channels")) {

                // A new channel mask defaults to the input channel's bit, so input channel 3 gives
                // mask 4.
                control = new ChannelTargets(values.optInt(descriptor[0], 1 << (values.optInt("inputChannel", 1) - 1)));

            } else if (descriptor[2].equals("bool")) {

                Switch toggle = new Switch(activity);

                toggle.setChecked(values.optBoolean(descriptor[0]));

                control = toggle;

            } else if (descriptor[2].equals("type")) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                List<String> types = editableMessageTypes();

                if (!types.contains(values.optString(descriptor[0], "CC"))) {

                    types.add(values.optString(descriptor[0], "CC"));

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, types));

                spinner.setSelection(types.indexOf(values.optString(descriptor[0], "CC")));

            } else if (descriptor[0].equals("number") && endpoint.equals("/api/set_message") && commandChoices(values.optString("type")).length() > 0) {

                NativeSpinner spinner = new NativeSpinner(activity);

                control = spinner;

                JSONArray choices = commandChoices(values.optString("type"));

                List<String> titles = new ArrayList<>();

                List<String> ids = new ArrayList<>();

                int selectedIndex = 0;

                for (int choiceIndex = 0; choiceIndex < choices.length(); choiceIndex++) {

                    JSONObject choice = choices.optJSONObject(choiceIndex);

                    titles.add(choice.optString("name"));

                    ids.add(choice.optString("id"));

                    if (choice.optInt("id") == values.optInt("number")) {

                        selectedIndex = choiceIndex;

                    }

                }

                spinner.setBackgroundResource(0);

                spinner.setPadding(0, 0, 0, 0);

                spinner.setAdapter(new NativeSelectAdapter(activity, titles));

                spinner.setSelection(selectedIndex);

                spinner.setTag(ids);

            } else {

                EditText text = new EditText(activity);

                control = text;

                text.setSingleLine(true);

                text.setSelectAllOnFocus(true);

                text.setImeOptions(EditorInfo.IME_ACTION_DONE);

                text.setOnFocusChangeListener((view, focused) -> view.setBackground(panelBackground(focused ? 0xFF222222 : 0xFF191919, 10, focused ? NativeTheme.BLUE : 0x00000000)));

                text.setTextSize(16);

                text.setTextColor(0xFFE5E8EF);

                text.setPadding(dp(12), 0, dp(12), 0);

                text.setBackground(panelBackground(0xFF191919, 10, 0));

                text.setText(values.optString(descriptor[0], ""));

                // Number fields accept signed integers; other fields are plain text.
                text.setInputType(descriptor[2].equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);

            }

            controls.put(descriptor[0], control);

            // Channel and filter grids size to their content; other controls are 46dp high.
            page.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, descriptor[2].equals("channels") || descriptor[2].equals("filters") ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(46)));

        }

        if (endpoint.equals("/api/set_exp")) {

            page.addView(label("先踩到对应端点，再校准", 12));

            for (String point : new String[]{"heel", "toe"}) {

                page.addView(compactButton(point.equals("heel") ? "校准脚跟" : "校准脚尖", () -> post("/api/set_exp", Json.object("calibrate", point, "_nativeOwner", session.connectionID()), () -> Toast.makeText(activity, NativeLanguage.text("已校准"), Toast.LENGTH_SHORT).show())));

            }

        }

        configureFormControls(endpoint, identity, values, controls, page);

        // For converter rules the visible fields follow the type: type 8 shows output channels and
        // blocked types, and type 7 shows the SysEx input instead of input channel and number.
        // Leaving type 8 resets output number, value and channel to 1, 0 and 1.
        if (endpoint.equals("/api/set_converter")) {

            Spinner typeSpinner = (Spinner) controls.get("type");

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

                    boolean visible = key.equals("outputChannels") || key.equals("blockedTypes") ? selectedType.equals("8") : key.equals("inputSysEx") ? selectedType.equals("7") : key.equals("inputChannel") ? !selectedType.equals("7") : selectedType.equals("8") || (key.equals("inputNumber") && selectedType.equals("7")) ? false : true;

                    // Switches sit inside a row, which is hidden instead; a bare control also
                    // hides the label right before it.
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

            syncVisibility.run();

            View sysExControl = controls.get("inputSysEx");

            if (sysExControl instanceof EditText) {

                EditText sysExField = (EditText) sysExControl;

                sysExField.setSingleLine(false);

                sysExField.setMinLines(3);

                sysExControl.getLayoutParams().height = dp(100);

            }

            // Deleting marks the slot unconfigured in local state, pops the form and the list, and
            // rebuilds the list.
            page.addView(textAction("删除规则", () -> post("/api/set_converter", Json.object("index", identity.optInt("index"), "op", "delete", "_nativeOwner", identity.optString("_nativeOwner")), () -> {

                JSONArray converters = session.state.optJSONArray("converters");

                if (converters != null) {

                    try {

                        converters.put(identity.optInt("index"), Json.object("configured", false, "enabled", false, "type", 0));

                    } catch (Exception ignored) {

                    }

                }

                back();

                back();

                converters();

            })));

        }

        if (embeddedFormHost != null) {

            // The inline card reads these controls to keep delay and cycle group across redraws.
            embeddedControls = controls;

            page.setPadding(0, 0, 0, 0);

            embeddedFormHost.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Captured now, so the apply button uses the enable switch of the card that built this
            // form.
            JSONObject inlineEnabledOwner = this.inlineEnabledOwner;

            Button submit = compactButton("应用消息", () -> {

                put(identity, "enabled", inlineEnabledOwner.optInt("enabled", 1));

                submitForm(endpoint, identity, controls, refresh);

            });

            submit.setTextColor(0xFFFFFFFF);

            submit.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE));

            submit.setBackground(panelBackground(NativeTheme.BLUE, 12, 0));

            submit.setPadding(dp(22), 0, dp(22), 0);

            LinearLayout.LayoutParams submitLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));

            submitLayout.gravity = Gravity.END;

            submitLayout.topMargin = dp(12);

            embeddedFormHost.addView(submit, submitLayout);

            return;

        }

        page.setPadding(dp(16), dp(8), dp(16), dp(16));

        page.setBackground(panelBackground(0xFF0D0D0D, 16, 0));

        // After a successful apply a toast shows, then the caller's refresh runs.
        Button submit = textAction("应用", () -> submitForm(endpoint, identity, controls, () -> {

            Toast.makeText(activity, NativeLanguage.text("已保存"), Toast.LENGTH_SHORT).show();

            refresh.run();

        }));

        submit.setGravity(Gravity.CENTER);

        submit.setTextColor(0xFFFFFFFF);

        submit.setPadding(dp(22), 0, dp(22), 0);

        submit.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE));

        ((MaterialButton) submit).setCornerRadius(dp(10));

        LinearLayout.LayoutParams submitLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));

        submitLayout.gravity = Gravity.END;

        submitLayout.topMargin = dp(14);

        page.addView(submit, submitLayout);

        // The page takes focus so that no text field is focused when it opens.
        page.setFocusableInTouchMode(true);

        page.requestFocus();

        openPage(title, page);

    }

    /**
     * Adds type-specific behaviour to message forms: NANO choices, relay mode fields, bank target
     * visibility and HID key lists.
     */
    private void configureFormControls(String path, JSONObject seed, JSONObject data, Map<String, View> controls,
                                       LinearLayout form) {
        if (path.equals("/api/set_message") && seed.optString("type").equals("NANO")) nanoFormChoices(seed, data, controls, form);
        if (path.equals("/api/set_message") && seed.optString("type").equals("RELAY")) {
            Spinner action = (Spinner) controls.get("relayAction"); View number = controls.get("number");
            View numberLabel = form.getChildAt(form.indexOfChild(number) - 1);
            action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean first = true;
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position becomes the mode id through the tag, because the enum
                    // lists modes out of numeric order.
                    int value = Integer.parseInt(((List<?>) action.getTag()).get(position).toString()); View valueControl = controls.get("value");
                    int index = form.indexOfChild(valueControl); TextView title = (TextView) form.getChildAt(index - 1);
                    number.setVisibility(value == 6 ? View.GONE : View.VISIBLE); numberLabel.setVisibility(value == 6 ? View.GONE : View.VISIBLE);
                    // Mode 6 replaces the value field with a 0 to 3 state spinner, mode 1 with a
                    // BPM field, and other modes hide it. Only the first callback, at build time,
                    // uses the stored value; later mode changes start from defaults.
                    if (value == 6) {
                        Spinner combo = new NativeSpinner(activity);
                        combo.setBackgroundResource(0);
                        combo.setAdapter(new NativeSelectAdapter(activity, new String[]{"1 关 · 2 关", "1 开 · 2 关", "1 开 · 2 开", "1 关 · 2 开"}));
                        combo.setTag(Arrays.asList("0", "1", "2", "3")); combo.setSelection(first ? Math.max(0, Math.min(3, data.optInt("value"))) : 0);
                        form.removeView(valueControl); form.addView(combo, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))); controls.put("value", combo);
                        title.setText(NativeLanguage.text("组合状态")); title.setVisibility(View.VISIBLE);
                    } else if (value == 1) {
                        EditText editor = new EditText(activity); editor.setSingleLine(); editor.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // The stored BPM is clamped to 30 to 220 on first show, so 250 becomes
                        // 220.
                        editor.setText(String.valueOf(first ? Math.max(30, Math.min(220, data.optInt("value", 120))) : 120));
                        form.removeView(valueControl); form.addView(editor, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))); controls.put("value", editor);
                        title.setText(NativeLanguage.text("BPM")); title.setVisibility(View.VISIBLE);
                    } else {
                        valueControl.setVisibility(View.GONE); title.setVisibility(View.GONE);
                    }
                    first = false;
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        if (path.equals("/api/set_message") && seed.optString("type").equals("BANK")) {
            Spinner type = (Spinner) controls.get("number"); View value = controls.get("value");
            View title = form.getChildAt(form.indexOfChild(value) - 1);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The target bank field is shown only for the third choice, a specified bank.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { value.setVisibility(position == 2 ? View.VISIBLE : View.GONE); title.setVisibility(position == 2 ? View.VISIBLE : View.GONE); }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        if (path.equals("/api/set_message") && seed.optString("type").equals("HID")) {
            Spinner type = (Spinner) controls.get("channel"); Spinner key = (Spinner) controls.get("number"); View modifier = controls.get("value"); View modifierLabel = form.getChildAt(form.indexOfChild(modifier) - 1);
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean first = true;
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the device reloads the key list. The stored key is selected only on
                    // the first callback, and modifiers are hidden for media keys.
                    JSONArray choices = standardChoices(position == 1 ? "media" : "keys"); List<String> labels = new ArrayList<>(); List<String> values = new ArrayList<>();
                    for (int i = 0; i < choices.length(); i++) { labels.add(choices.optJSONObject(i).optString("label")); values.add(choices.optJSONObject(i).optString("value")); }
                    key.setAdapter(new NativeSelectAdapter(activity, labels)); key.setTag(values); key.setSelection(first ? Math.max(0, values.indexOf(data.optString("number"))) : 0); first = false;
                    modifier.setVisibility(position == 1 ? View.GONE : View.VISIBLE); modifierLabel.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }
    /**
     * Reads controls over a copy of fields, adjusts message and converter fields to what the
     * device stores, and posts. A validation failure shows an error and sends nothing.
     */
    private void submitForm(String path, JSONObject fields, Map<String, View> controls, Runnable done) {
        // NANO command 10 is sent only with a device-read parameter selected.
        if (path.equals("/api/set_message") && fields.optString("type").equals("NANO") && fields.optInt("number") == 10) {
            View value = controls.get("channel");
            if (!(value instanceof Spinner) || !(value.getTag() instanceof NanoParameterIds)
                    || !((NanoParameterIds) value.getTag()).ready
                    || ((Spinner) value).getSelectedItemPosition() < 0
                    || ((Spinner) value).getSelectedItemPosition() >= ((List<?>) value.getTag()).size()
                    || !((NanoParameterIds) value.getTag()).allowed.contains(((List<?>) value.getTag()).get(((Spinner) value).getSelectedItemPosition()))) {
                error("请先读取并选择 Nano 参数"); return;
            }
        }
        JSONObject values = copy(fields); for (Map.Entry<String, View> entry : controls.entrySet()) {
            View view = entry.getValue(); Object value;
            // Channel grids give their mask, switches 1 or 0, spinners with an id tag the id at
            // the selected position, palette buttons their tag, and text fields their text.
            if (view instanceof ChannelTargets) value = ((ChannelTargets) view).mask;
            else if (view instanceof CompoundButton) value = ((CompoundButton) view).isChecked() ? 1 : 0;
            else value = (view instanceof Spinner ? (view.getTag() instanceof List ? ((List<?>) view.getTag()).get(((Spinner) view).getSelectedItemPosition()) : ((Spinner) view).getSelectedItem()) :
                    view instanceof Button && view.getTag() instanceof String ? view.getTag() : ((EditText) view).getText()).toString();
            put(values, entry.getKey(), value);
        }
        // Preset names keep the same 9-byte limit as the appearance sheet.
        if (path.equals("/api/set_preset") && values.optString("name").getBytes(StandardCharsets.UTF_8).length > 9) { error("名称最多 9 个英文字符或 3 个汉字"); return; }
        if (path.equals("/api/set_message")) {
            String type = values.optString("type");
            if (type.equals("SYSEX")) {
                JSONArray slots = session.state.optJSONArray("sysex"); int slot = values.optInt("number", -1);
                // A SysEx message must point at an existing, occupied slot.
                if (slots == null || slot < 0 || slot >= slots.length() || !sysexOccupied(slots.optJSONObject(slot))) { error("请先添加并选择 SysEx"); return; }
            }
            if (type.equals("PC")) put(values, "value", 0);
            if (type.equals("PAGE")) { put(values, "channel", 1); put(values, "value", 0); }
            // BANK messages use channel 1, and any choice other than a specified bank sends value
            // 1.
            if (type.equals("BANK")) { put(values, "channel", 1); if (values.optInt("number") != 2) put(values, "value", 1); }
            if (type.equals("HID") && values.optInt("channel") == 2) put(values, "value", 0);
            if (values.has("_nativeSpecial")) {
                // The shown value is checked against the command's range before it is converted.
                int index = values.optInt("number"), shown = values.optInt("value", Integer.MIN_VALUE);
                if (shown < values.optInt("_min") || shown > values.optInt("_max")) { error("参数超出范围"); return; }
                // The shown number is 1-based; KPP splits it into a bank (channel) and a slot of five (value).
                if (index == 0 && !type.equals("QC_MINI")) {
                    // KPP splits a 1-based shown value into groups of five, so 14 gives value 3
                    // and channel 2; other types just subtract one.
                    put(values, "value", type.equals("KPP") ? (shown - 1) % 5 : shown - 1);
                    if (type.equals("KPP")) put(values, "channel", (shown - 1) / 5);
                }
                else if (type.equals("KPP") && (index == 23 || index == 24)) put(values, "value", shown - 1);
                // The markers only carried the range and are removed before the body reaches the
                // device.
                values.remove("_nativeSpecial"); values.remove("_min"); values.remove("_max");
            }
            if (type.equals("CLOCK")) put(values, "bpm", values.optString("value"));
            if (type.equals("RELAY")) {
                if (values.optInt("relayAction") == 1) put(values, "relayBpm", values.optString("value"));
                // The dual relay state must be 0 to 3, and its relay number is fixed at 0.
                if (values.optInt("relayAction") == 6) { int state = values.optInt("value", -1); if (state < 0 || state > 3) { error("双继电器状态必须为 0–3"); return; } put(values, "number", 0); }
            }
        }
        if (path.equals("/api/set_converter") && values.optInt("type") == 8) {
            // Channel forwarding rules keep only their input channel, output mask and filters,
            // never forward the original, and need at least one output channel.
            values.remove("inputNumber"); values.remove("inputSysEx"); values.remove("outputChannel"); values.remove("outputNumber"); values.remove("outputValue");
            put(values, "passOriginal", 0); if (values.optInt("outputChannels") == 0) { error("至少选择一个输出通道"); return; }
        }
        if (path.equals("/api/set_converter") && values.optInt("type") != 8) values.remove("blockedTypes");
        post(path, values, done);
    }
    /**
     * Reads the bundled command catalogue and caches it only after a successful parse. A failure
     * returns an empty array, and the next call tries again.
     */
    private JSONArray nativeCatalog() {
        JSONArray cached = this.commandCatalog; if (cached != null) return cached;
        try (InputStream in = activity.getAssets().open("native/commands.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
            while (true) { int read = in.read(buffer); if (read == -1) return this.commandCatalog = new JSONArray(out.toString("UTF-8")); out.write(buffer, 0, read); }
        } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * Finds the command group whose first command has this type. Most types get the cached group
     * itself; three types get filtered copies that follow the device's level, firmware version and
     * preset counts.
     */
    private JSONArray commandChoices(String type) {
        JSONArray catalog = nativeCatalog();
        for (int group = 0; group < catalog.length(); group++) {
            JSONArray commands = catalog.optJSONObject(group).optJSONArray("commands");
            if (commands != null && commands.length() != 0 && commands.optJSONObject(0).optString("type").equals(type)) {
                JSONObject settings = session.state.optJSONObject("deviceSettings");
                if (!type.equals("KPP") && !type.equals("ZOOM") && !type.equals("TONEX")) return commands;
                boolean level3 = settings != null && (settings.optBoolean("kppLevel3") || settings.optInt("kppLevel") == 3);
                boolean extended = false;
                try { extended = AppUpdates.compare(session.version, "3.1.3") >= 0 && level3; } catch (Exception ignored) {}
                JSONArray result = new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = copy(commands.optJSONObject(i)); int id = command.optInt("id");
                    if (type.equals("KPP")) {
                        // KPP commands 7 to 10 need level 3; 27 to 33 also need firmware 3.1.3 or
                        // later.
                        if (id >= 7 && id <= 10 && !level3 || id >= 27 && id <= 33 && !extended) continue;
                        if (!level3 && id == 0) put(command, "max", 50);
                        if (!level3 && id == 23) put(command, "max", 10);
                    }
                    if ((type.equals("ZOOM") || type.equals("TONEX")) && id == 0 && settings != null) {
                        String countKey = type.equals("ZOOM") ? "zoomPresetCount" : "tonexPresetCount";
                        // The preset command's max follows the reported count, capped at 128 or
                        // 150 by type; a count of 60 gives 60.
                        if (settings.optInt(countKey) > 0) put(command, "max", Math.min(type.equals("ZOOM") ? 128 : 150, settings.optInt(countKey)));
                    }
                    result.put(command);
                }
                return result;
            }
        }
        return new JSONArray();
    }
    /**
     * Colour for a processor module from the catalogue entry of the current mode, indexed by slot
     * id, with one model-specific override and a fixed fallback.
     */
    private int moduleColor(JSONObject module) {
        String mode = processor.optString("mode"); int id = module.optInt("id");
        if (mode.equals("POD_BLACK") && id == 7 && Arrays.asList("516", "574", "474").contains(module.optString("modelId"))) return -3046571;
        JSONArray catalog = nativeCatalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry.optString("mode").equals(mode)) {
                JSONArray colors = entry.optJSONArray("colors");
                if (colors != null && id >= 0 && id < colors.length()) return Color.parseColor(colors.optString(id));
            }
        }
        // Fallback colour when the mode has none for this module.
        return -9338247;
    }
    /**
     * Deep copy through the JSON text; null or an unparsable object gives an empty object.
     */
    private static JSONObject copy(JSONObject object) {
        try { if (object == null) return new JSONObject(); return new JSONObject(object.toString()); } catch (Exception e) { return new JSONObject(); }
    }
    /**
     * Turns JSON's checked exception, for example on a NaN value, into an unchecked one.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }
    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

    /**
     * A pushed page. The short constructor leaves footer and header action null and uses a no-op
     * close callback.
     */
    private record NativePage(String title, LinearLayout content, LinearLayout footer, Runnable onClose, View headerAction) {
        NativePage(String title, LinearLayout content) { this(title, content, null, () -> {}, null); }
    }

    /**
     * Drag payload: the source slot, plus the context, preset and action it came from.
     */
    private record MessageDrag(JSONObject context, JSONObject preset, String action, int from) {}

    /**
     * Grid of toggle buttons backed by a bit mask: 16 channels in four columns, or six message
     * types in two columns. Each tap flips its bit with XOR, so mask 0b101 with CH 2 tapped
     * becomes 0b111.
     */
    private final class ChannelTargets extends LinearLayout {
        int mask; ChannelTargets(int value) { this(value, false); } ChannelTargets(int value, boolean types) { super(NativeWorkspace.this.activity); mask = value; setOrientation(VERTICAL); int columns = types ? 2 : 4;
            GridLayout grid = new GridLayout(activity); grid.setColumnCount(columns); for (int i = 0; i < (types ? 6 : 16); i++) { int bit = 1 << i; Button item = compactButton(types ? new String[]{"音符", "CC", "PC", "弯音", "通道触后", "复音触后"}[i] : "CH " + (i + 1), () -> {}); item.setTextColor(Color.WHITE); item.setBackgroundTintList(ColorStateList.valueOf((mask & bit) != 0 ? NativeTheme.BLUE : 0xFF303030)); item.setOnClickListener(ignored -> { mask ^= bit; item.setBackgroundTintList(ColorStateList.valueOf((mask & bit) != 0 ? NativeTheme.BLUE : 0xFF303030)); }); GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / columns), GridLayout.spec(i % columns, 1f)); params.width = 0; params.height = dp(46); params.setMargins(dp(3), dp(3), dp(3), dp(3)); grid.addView(item, params); }
            addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); addView(label(types ? "选中的类型不从本条规则转发。音符包含 Note On / Note Off；SysEx 与实时消息不受此过滤影响。" : "仅转发外部收到的通道消息，输出接口遵循 MIDI 路由。需要保留原通道时，也勾选原通道。", 13)); }
    }


}
