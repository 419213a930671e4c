/*
 * Hosts the editor as one activity that builds every view tree in code and swaps the whole content
 * view on each render(). render() shows a loading screen, hands off to a NativeWorkspace once the
 * shared session is connected, and otherwise draws a Bluetooth device picker. The session comes
 * from a ViewModel, so it survives activity re-creation, and its changed callback re-renders only
 * while the activity is started. Insets are applied in the overridden setContentView, which finds
 * views by string tags set by the builders. Export and import use the system document pickers;
 * pickerOpen allows one at a time, and results are matched by request code in onActivityResult.
 */
package cc.dalretra.midiumeditor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class NativeEditorActivity extends AppCompatActivity {
    /**
     * Shared with the ViewModel; its connected, working, state and message fields choose which
     * screen render() builds.
     */
    private NativeEditorSession session;
    private LinearLayout content;
    private TextView status;
    /**
     * connectionSurface and connectionRenderKey cache the last connection screen; renderConnection
     * skips a rebuild when its freshly built key equals the stored one, so clearing either forces
     * a rebuild.
     */
    private View connectionSurface;
    private String connectionRenderKey = "";
    private NativeAccount account;
    private NativeWorkspace workspace;
    /**
     * Bytes waiting for the create-document result, held only between saveFile and
     * onActivityResult.
     */
    private byte[] exportedBytes;
    private Consumer<Uri> picked;
    /**
     * True while a document picker is showing: blocks a second picker, stops onStop from
     * suspending the session, and holds off the delayed auto-scan.
     */
    private boolean pickerOpen;
    private boolean foreground;
    /**
     * Kept so onDestroy can tell whether the session still points at this instance's callback.
     */
    private Runnable sessionObserver;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeLanguage.initialize(this);
        // Back first lets the workspace pop its own navigation; at the root, a live or in-progress
        // connection sends the task to the background instead of finishing, so the link is kept.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (workspace != null && workspace.back()) return;
                if (session != null && (session.connected || session.working)) {
                    NativeDiagnostics.write("Back at root: retain connection in background");
                    moveTaskToBack(true);
                } else finish();
            }
        });
        // Edge-to-edge drawing; the padding for system bars is added by the insets listener
        // installed in setContentView.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.rgb(38, 38, 38));
        getWindow().setNavigationBarColor(Color.rgb(38, 38, 38));
        // Rules must be loaded before anything renders; a load failure is rethrown unchecked, so
        // creation fails rather than running without them.
        try { NativeRules.initialize(this); } catch (IOException error) { throw new IllegalStateException(error); }
        session = new ViewModelProvider(this).get(NativeSessionModel.class).session;
        account = new NativeAccount(this);
        if (!session.preview) account.restoreSession();
        // Changes that arrive while stopped are dropped; onStart calls render() itself to catch
        // up.
        sessionObserver = () -> { if (foreground) render(); };
        session.changed = sessionObserver;
        render();
    }

    /**
     * Every screen passes through here, so each new root gets its own insets listener. The base
     * padding is captured once so that repeated inset passes add bar sizes to it instead of piling
     * up.
     */
    @Override public void setContentView(View view) {
        final int startPad = view.getPaddingLeft(), topPad = view.getPaddingTop(),
                endPad = view.getPaddingRight(), bottomPad = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            View dock = v.findViewWithTag("native-dock");
            // The connection screen stays full-bleed behind the bars; only its tagged controls
            // column is padded, so the background image fills the window.
            if ("connection-screen".equals(v.getTag())) {
                v.setPadding(0, 0, 0, 0);
                View controls = v.findViewWithTag("connection-controls");
                if (controls != null) controls.setPadding(dp(8), dp(16) + bars.top, dp(8), dp(10) + bars.bottom);
            } else if (dock != null) {
                // The keyboard counts as open only when the IME inset is larger than the bottom
                // bar inset, e.g. bars.bottom 48 with ime.bottom 0 gives false.
                boolean keyboard = ime.bottom > bars.bottom;
                dock.setVisibility(
                        keyboard && v.findViewWithTag("ai-composer") != null ? View.GONE : View.VISIBLE);
                // With the keyboard open the root is lifted by the IME height and the dock drops
                // its bar padding; otherwise the dock itself absorbs the navigation bar.
                v.setPadding(startPad + bars.left, topPad + bars.top, endPad + bars.right,
                        bottomPad + (keyboard ? ime.bottom : 0));
                // The bar height is added to both the dock's bottom padding and its height, e.g.
                // dockHeight 68 dp plus a 48 px bar, so its buttons keep their full size above the
                // bar.
                int bottom = keyboard ? 0 : bars.bottom;
                dock.setPadding(dp(8), dp(5), dp(8), dp(5) + bottom);
                ViewGroup.LayoutParams params = dock.getLayoutParams();
                // Comparing first skips setLayoutParams, and the layout pass it requests, when the
                // height is already correct.
                if (params.height != dp(dockHeight()) + bottom) {
                    params.height = dp(dockHeight()) + bottom;
                    dock.setLayoutParams(params);
                }
            } else {
                // Screens without a dock pad by whichever is taller, the navigation bar or the
                // keyboard.
                v.setPadding(startPad + bars.left, topPad + bars.top, endPad + bars.right,
                        bottomPad + Math.max(bars.bottom, ime.bottom));
            }
            // Insets are consumed here, so child views never apply them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        super.setContentView(view);
        // Requests a fresh inset pass so the listener runs for the new root even when the window
        // insets have not changed.
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Dock height in dp: 54 when the screen is under 480 dp tall, else 68.
     */
    int dockHeight() {
        return getResources().getConfiguration().screenHeightDp < 480 ? 54 : 68;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(NativeLanguage.text(value));
        view.setTextSize(size);
        view.setTextColor(Color.rgb(226, 230, 238));
        view.setPadding(0, dp(9), 0, dp(9));
        return view;
    }

    private void button(String label, Runnable action, boolean enabled) {
        MaterialButton button = new MaterialButton(this);
        button.setText(NativeLanguage.text(label)); button.setAllCaps(false); button.setEnabled(enabled);
        button.setOnClickListener(view -> action.run()); content.addView(button,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
    }

    private void render() {
        // Once connected, the cached connection screen is dropped so that a later disconnect
        // builds it fresh.
        if (session.connected) { connectionSurface = null; connectionRenderKey = ""; }
        // Connected but with empty state: a loading screen is shown until the configuration
        // arrives and the session triggers another render.
        if (session.connected && session.state.length() == 0) {
            LinearLayout loading = new LinearLayout(this); loading.setOrientation(LinearLayout.VERTICAL);
            loading.setPadding(dp(24), dp(40), dp(24), dp(24));
            loading.addView(text("正在读取配置…", 18)); loading.addView(new ProgressBar(this)); setContentView(loading); return;
        }
        if (session.connected) {
            // The workspace is created once per connection and reused by later renders.
            if (workspace == null) workspace = new NativeWorkspace(this, session);
            workspace.show();
            return;
        } else if (workspace != null) { workspace.dispose(); workspace = null; freshScan(); }
        renderConnection();
    }

    private void renderConnection() {
        // The key joins the message, the working and scanning flags, and each shown device's name,
        // address and firmware, so any visible change forces a rebuild.
        StringBuilder key = new StringBuilder(session.message).append(session.working).append(session.link.isScanning());
        List<BleLink.Device> displayDevices = new ArrayList<>();
        for (BleLink.Device device : session.link.devices) {
            // Only names starting with MIDIUM4 or MIDIUM6 are listed, and only those enter the
            // key.
            if (!device.name.startsWith("MIDIUM4") && !device.name.startsWith("MIDIUM6")) continue;
            displayDevices.add(device);
            key.append(device.name).append(device.device == null ? "" : device.device.toString()).append(device.firmwareVersion);
        }
        if (connectionSurface != null && key.toString().equals(connectionRenderKey)) return;
        connectionRenderKey = key.toString();
        FrameLayout screen = new FrameLayout(this); screen.setTag("connection-screen"); connectionSurface = screen;
        ImageView background = new ImageView(this); background.setImageResource(R.drawable.connection_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        screen.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x22000000, 0x44000000, 0xb3000000}));
        screen.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout controls = new LinearLayout(this); controls.setTag("connection-controls");
        controls.setOrientation(LinearLayout.VERTICAL); controls.setGravity(Gravity.CENTER_HORIZONTAL);
        // Panel width is the screen width less 28 dp, capped at 560 dp, e.g. 1080 px at density 3
        // gives 1080 - 84 = 996 px, under the 1680 px cap.
        int panelWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(28), dp(560));
        screen.addView(controls, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("MIDIUM", 21); brand.setLetterSpacing(.13f); brand.setTypeface(null, Typeface.BOLD);
        top.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1));
        MaterialButton languageButton = new MaterialButton(this);
        languageButton.setText("中文 / EN");
        languageButton.setTextSize(13); languageButton.setTextColor(Color.WHITE); languageButton.setAllCaps(false);
        languageButton.setPadding(dp(8), 0, dp(8), 0); languageButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        languageButton.setContentDescription("app-language-toggle");
        languageButton.setEnabled(!session.working); languageButton.setOnClickListener(view -> {
            // Text is translated when views are built, so the key is cleared to force a full
            // rebuild in the new language.
            NativeLanguage.toggle(); connectionRenderKey = ""; render();
        }); top.addView(languageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        ImageButton profile = new ImageButton(this); profile.setImageResource(R.drawable.native_action_account);
        profile.setColorFilter(Color.WHITE); profile.setBackgroundColor(Color.TRANSPARENT);
        profile.setContentDescription(NativeLanguage.text("MIDIUM 账号")); profile.setOnClickListener(view -> account.open());
        top.addView(profile, new LinearLayout.LayoutParams(dp(44), dp(44))); controls.addView(top,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // Weighted spacer of .65 above the icon against weight 1 below, which puts the search
        // block a little above centre.
        controls.addView(new View(this), new LinearLayout.LayoutParams(1, 0, .65f));
        ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.connection_search);
        controls.addView(icon, new LinearLayout.LayoutParams(dp(100), dp(100)));
        TextView title = text(session.working ? "正在连接…" : "搜索 MIDIUM", 25); title.setGravity(Gravity.CENTER);
        controls.addView(title); TextView sub = text("开启踏板蓝牙 MIDI，选择设备连接", 14);
        sub.setGravity(Gravity.CENTER); sub.setTextColor(0xffdddddd); controls.addView(sub);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // The list gets 104 dp per device, at least 90 and at most 280: two devices give 208 dp,
        // while four would give 416, capped to 280 and scrolled.
        scroll.addView(list); int listHeight = Math.max(90, displayDevices.size() * 104); LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(Math.min(280, listHeight))); scrollParams.topMargin = dp(18);
        controls.addView(scroll, scrollParams);
        if (displayDevices.isEmpty()) {
            TextView empty = text(session.link.isScanning() ? "查找附近的踏板" : "未找到踏板，点击重新搜索", 16);
            empty.setPadding(dp(20), dp(24), dp(20), dp(24)); empty.setBackground(connectionCard());
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(82)));
        }
        for (BleLink.Device scanned : displayDevices) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10)); row.setBackground(connectionCard());
            // MIDIUM6 names get native_bank_six; all other listed names get native_bank_add.
            ImageView image = new ImageView(this); image.setImageResource(scanned.name.startsWith("MIDIUM6") ?
                    R.drawable.native_bank_six : R.drawable.native_bank_add); image.setColorFilter(0xffc7d8e6);
            image.setPadding(dp(6), dp(6), dp(6), dp(6)); row.addView(image, new LinearLayout.LayoutParams(dp(45), dp(54)));
            LinearLayout labels = new LinearLayout(this); labels.setPadding(dp(10), 0, 0, 0);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(scanned.name, 18); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            if (scanned.firmwareVersion != null) {
                TextView firmware = text("固件 v" + scanned.firmwareVersion, 12);
                firmware.setPadding(0, 0, 0, 0); firmware.setTextColor(0xffb3bbc6); labels.addView(firmware);
            }
            row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            MaterialButton connect = new MaterialButton(this); connect.setText(NativeLanguage.text(session.working ? "连接中" : "连接")); connect.setAllCaps(false);
            connect.setTextColor(Color.WHITE); connect.setTextSize(14); connect.setCornerRadius(dp(10));
            connect.setBackgroundTintList(ColorStateList.valueOf(NativeTheme.BLUE)); connect.setPadding(0, 0, 0, 0);
            // Connect buttons are disabled while a connection is in progress; a tap hands the
            // scanned device to the session.
            connect.setEnabled(!session.working); connect.setOnClickListener(view -> session.connect(scanned));
            row.addView(connect, new LinearLayout.LayoutParams(dp(76), dp(50)));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(92));
            cardParams.bottomMargin = dp(10); list.addView(row, cardParams);
        }
        MaterialButton rescan = new MaterialButton(this); rescan.setText(NativeLanguage.text("重新搜索")); rescan.setAllCaps(false);
        rescan.setTextColor(0xffe4e9ee); rescan.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        rescan.setEnabled(!session.working); rescan.setOnClickListener(view -> scan());
        controls.addView(rescan, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)));
        if (!session.message.isEmpty()) { TextView error = text(session.message, 14); error.setTextColor(0xffe5e8ef);
            error.setGravity(Gravity.CENTER); controls.addView(error); }
        controls.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1)); TextView version = text("v1.2.3 (64)", 12);
        version.setTextColor(0xffc3c5c9); version.setGravity(Gravity.CENTER);
        controls.addView(version, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30)));
        // Transparent bars let the background image show behind them, replacing the grey set in
        // onCreate.
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setContentView(screen);
    }

    private Drawable connectionCard() {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(0xef202020);
        drawable.setCornerRadius(dp(17)); return drawable;
    }

    /**
     * Android 12 and later needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
     * location. If any permission is missing, the whole set is requested and the grant result
     * re-enters scan().
     */
    private void scan() {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT} : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 7301); return;
            }
        }
        // Bluetooth switched off shows a dialog and does not scan.
        if (!session.link.enabled()) {
            new MaterialAlertDialogBuilder(this).setMessage(NativeLanguage.text("请先打开手机蓝牙")).setPositiveButton(NativeLanguage.text("好"), null).show();
            return;
        }
        session.scan();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // 7301 matches the request made in scan(); a single denial sets the session message and
        // re-renders instead of retrying, while full grants go back through scan(), which checks
        // the permissions again.
        if (request != 7301) return;
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) {
            session.message = "请允许蓝牙权限后重试"; render(); return;
        }
        scan();
    }

    /**
     * Ignored while another picker is open; the bytes are kept until the create-document result
     * arrives under 7303.
     */
    void saveFile(String name, byte[] bytes) {
        if (pickerOpen) return; exportedBytes = bytes; pickerOpen = true;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), 7303);
    }

    /**
     * Also false once the activity is finishing, so callers don't show UI that is being torn down.
     */
    boolean foreground() { return foreground && !isFinishing(); }

    NativeAccount account() { return account; }
    void openAccount() { account.open(); }

    /**
     * The receiver is called only for an OK result with a URI; a cancelled pick drops it without
     * calling it.
     */
    void pick(String mime, Consumer<Uri> receiver) {
        if (pickerOpen) return;
        picked = receiver; pickerOpen = true;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mime)
                .addCategory(Intent.CATEGORY_OPENABLE), 7302);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 7303) {
            // State is cleared before the write, so a cancel or a failure leaves no stale bytes
            // and unblocks the next picker.
            pickerOpen = false; byte[] bytes = exportedBytes; exportedBytes = null;
            if (result == RESULT_OK && data != null && data.getData() != null && bytes != null) try (
                    OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                // A null stream is turned into an exception so it takes the same path as a write
                // failure: the message (无法保存文件 when the error has none) goes into
                // session.message and the screen re-renders.
                if (out == null) throw new IOException("无法保存文件"); out.write(bytes);
                Toast.makeText(this, NativeLanguage.text("备份已保存"), Toast.LENGTH_SHORT).show();
            } catch (Exception error) { session.message = error.getMessage() == null ? "无法保存文件" : error.getMessage(); render(); }
            return;
        }
        if (request != 7302) return;
        // Same clearing for the open-document result: the receiver is taken and the field reset
        // before it runs.
        pickerOpen = false; Consumer<Uri> receiver = picked; picked = null;
        if (result == RESULT_OK && data != null && data.getData() != null && receiver != null)
            receiver.accept(data.getData());
    }

    /**
     * Waits 1200 ms, then checks the conditions again at run time, since the activity may have
     * stopped, opened a picker or started connecting in the meantime; preview sessions never
     * auto-scan.
     */
    private void freshScan() {
        if (session.preview) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (foreground && !pickerOpen && !session.connected && !session.working) scan();
        }, 1200);
    }

    /**
     * Resumes the session, redraws to catch up on changes dropped while stopped, then schedules a
     * scan.
     */
    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        session.resumeIfNeeded();
        render();
        freshScan();
    }

    @Override protected void onStop() {
        foreground = false;
        // The picker itself stops this activity, so the session is left running while it is open.
        if (!pickerOpen) session.suspend();
        super.onStop();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NativeDiagnostics.write("Configuration changed; session=" + System.identityHashCode(session)
                + " connected=" + session.connected);
        // The cache is cleared so that the connection screen is rebuilt with the new resources and
        // sizes.
        connectionSurface = null; connectionRenderKey = ""; render();
    }

    @Override protected void onDestroy() {
        // If another instance has already attached its own callback to the shared session, that
        // callback is left alone.
        if (session.changed == sessionObserver) session.changed = () -> {};
        if (workspace != null) workspace.dispose();
        super.onDestroy();
    }
}
