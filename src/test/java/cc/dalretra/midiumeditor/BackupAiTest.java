package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dalretra.midiumeditor.stubs.CommunityService;
import cc.dalretra.midiumeditor.stubs.PedalState;
import cc.dalretra.midiumeditor.stubs.StandInPedal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupAiTest {
    private PedalHarness app;
    /** The picker or save request the app started last. */
    private Intent pending;

    @Test public void backupExportsAndRestoresAChosenSubsetAndRefusesChangedOrForeignFiles() throws Exception {
        app = PedalHarness.connected("MIDIUM6");
        menu("导航管理", "预设备份");
        for (String label : new String[] {"组合键", "扩展踏板", "Page 2"}) flip(label);
        for (int bank = 2; bank <= 16; bank++) flip("Bank " + bank);
        String file = export();
        assertTrue(file.startsWith("{\"format\":\"MIDIUM_PRESET_BACKUP\"") && file.contains("\"signature\":{\"algorithm\":\"CRC-32\""));

        PedalState pedal = app.pedal.state;
        post("/api/set_preset", "scope=main&bank=1&page=1&index=1&name=Changed");
        post("/api/set_action", "scope=main&bank=1&page=1&index=0&actionName=long&globalEnabled=1");
        post("/api/set_sysex", "index=0&name=Other");
        post("/api/set_preset", "scope=external&index=0&name=Mine");
        restore(file, "EXT");
        assertEquals("P1B", preset(pedal, "scope=main&bank=1&page=1&index=1").getString("name"));
        assertEquals(0, pedal.handle("GET", "/api/preset_export", "scope=global&index=0").body().getInt("actionMask"));
        assertEquals("SysEx 1", pedal.state.getJSONArray("sysex").getJSONObject(0).getString("name"));
        assertEquals("Mine", pedal.handle("GET", "/api/preset_export", "scope=external").body()
                .getJSONArray("presets").getJSONObject(0).getString("name"));

        app.click("重新选择文件");
        open(file.replace("\"P1B\"", "\"P1C\""));
        app.await(() -> app.find("备份文件已被修改") != null);

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        menu("设备维护", "断开连接");
        StandInPedal.install(RuntimeEnvironment.getApplication(), "MIDIUM4");
        app.click("重新搜索");
        app.await(() -> app.find("MIDIUM4-") != null);
        ViewGroup row = (ViewGroup) app.find("MIDIUM4-").getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        app.await(() -> app.find("导航管理") != null && app.find("正在读取配置…") == null);
        menu("导航管理", "预设备份", "导入 .MIDIUM 文件");
        open(file);
        app.await(() -> app.find("备份型号与当前连接不一致") != null);
    }

    @Test public void aBackupWithTheDefaultsRestoresWhole() throws Exception {
        app = PedalHarness.connected("MIDIUM4");
        menu("导航管理", "预设备份");
        String file = export();
        post("/api/set_preset", "scope=main&bank=2&page=2&index=3&name=Changed");
        post("/api/preset_import", "op=bankmeta&bank=1&name=Renamed");
        restore(file);
        assertEquals("P2D", preset(app.pedal.state, "scope=main&bank=2&page=2&index=3").getString("name"));
        assertEquals("Bank 1", app.pedal.state.state.getJSONArray("bankNames").getString(0));

        // A save that fails with no message of its own, after the link has ended, is told on the connection screen.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        menu("预设备份", "导出所选内容");
        Uri uri = answer(Intent.ACTION_CREATE_DOCUMENT);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        menu("设备维护", "断开连接");
        shadowOf(app.activity.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException(); }
        });
        shadowOf(app.activity).receiveResult(pending, Activity.RESULT_OK, new Intent().setData(uri));
        app.await(() -> app.find("无法保存文件") != null);
    }

    @Test public void aiAsksForLogInThenPlansAppliesAndUndoes() throws Exception {
        CommunityService.start();
        app = PedalHarness.connected("MIDIUM4");
        String name = "ai" + System.nanoTime() % 1000000, password = "correct horse 1";
        CommunityClient client = new CommunityClient(RuntimeEnvironment.getApplication());
        JSONObject code = send(client, "register-code", Json.object("email", name + "@mail.example", "username", name,
                "nickname", name, "password", password, "accepted", true));
        send(client, "verify-code", Json.object("challengeId", code.getString("challengeId"), "code", CommunityService.latestCode()));
        send(client, "logout", new JSONObject());
        app.click("导航管理");
        ((View) app.find("MIDIUM AI").getParent()).performClick();
        ask("把 A 命名为 Lead");
        app.await(() -> app.find("请先登录 MIDIUM 账号") != null);
        app.click("登录 MIDIUM 账号");
        Dialog login = dialog("登录 MIDIUM");
        field(login, "用户名").setText(name);
        field(login, "密码").setText(password);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(name + "@mail.example").dismiss();
        PedalState pedal = app.pedal.state;
        applyAndUndo("把 A 命名为 Lead", "将 Page 1 · A 命名为「Lead」。\n\n1. Page 1 · A：Lead",
                () -> name(pedal, 0).equals("Lead"), () -> name(pedal, 0).equals("P1A"));
        // The control-job and mode paths: a bank name, a toggle and a special mode.
        applyAndUndo("请把第二个踩钉改名为 Solo", "将 Page 1 · B 命名为「Solo」",
                () -> name(pedal, 1).equals("Solo"), () -> name(pedal, 1).equals("P1B"));
        applyAndUndo("Rename the bank to Live", "将当前 Bank 命名为「Live」",
                () -> pedal.state.optJSONArray("bankNames").optString(0).equals("Live"),
                () -> pedal.state.optJSONArray("bankNames").optString(0).equals("Bank 1"));
        applyAndUndo("Turn on MIDI clock sending", "开启 clockSendEnabled",
                () -> pedal.state.optJSONObject("midiSettings").optBoolean("clockSendEnabled"),
                () -> !pedal.state.optJSONObject("midiSettings").optBoolean("clockSendEnabled"));
        applyAndUndo("切换到 KPP 专用模式", "将专用模式切换为 KPP",
                () -> pedal.state.optJSONObject("deviceSettings").optString("specialMode").equals("KPP"),
                () -> pedal.state.optJSONObject("deviceSettings").optString("specialMode").equals("OFF"));
    }

    /** Asks for a change, applies the plan that reads so, and undoes it, checking the pedal after each. */
    private void applyAndUndo(String request, String plan, BooleanSupplier applied, BooleanSupplier undone) {
        ask(request);
        app.await(() -> app.find(plan) != null);
        app.click("应用方案");
        ((AlertDialog) dialog("应用上述修改？切换专用模式可能重启踏板。")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.await(() -> app.find("撤销本次修改") != null && app.find("撤销本次修改").isEnabled());
        assertTrue(applied.getAsBoolean());
        app.click("撤销本次修改");
        app.await(() -> app.find("撤销本次修改") == null);
        assertTrue(undone.getAsBoolean());
    }

    private static String name(PedalState pedal, int foot) {
        try {
            return preset(pedal, "scope=main&bank=1&page=1&index=" + foot).getString("name");
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private void menu(String... entries) { for (String entry : entries) app.click(entry); }

    /** Exports what the backup form selects, saved where the user chose, and returns the file's text. */
    private String export() {
        app.click("导出所选内容");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri uri = answer(Intent.ACTION_CREATE_DOCUMENT);
        shadowOf(app.activity.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(app.activity).receiveResult(pending, Activity.RESULT_OK, new Intent().setData(uri));
        app.await(() -> "备份已保存".equals(ShadowToast.getTextOfLatestToast()));
        return saved.toString(StandardCharsets.UTF_8);
    }

    /** Imports the file and restores it with these switches flipped, once confirmed. */
    private void restore(String file, String... switches) {
        app.click("导入 .MIDIUM 文件");
        open(file);
        app.await(() -> app.find("恢复所选内容") != null);
        for (String label : switches) flip(label);
        app.click("恢复所选内容");
        ((AlertDialog) dialog("覆盖所选内容？")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.await(() -> app.find("导入完成") != null);
    }

    /** Clicks the switch labelled exactly so. */
    private void flip(String label) {
        View view = view(app.root(), v -> v instanceof CompoundButton && ((TextView) v).getText().toString().equals(label));
        assertNotNull("no switch " + label, view);
        view.performClick();
    }

    /** Waits for the picker or save dialog the app asked for, and returns the place the user chose. */
    private Uri answer(String action) {
        app.await(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        pending = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, pending.getAction());
        return Uri.parse("content://files/" + System.nanoTime() + ".MIDIUM");
    }

    /** Answers the file picker with a file holding this text. */
    private void open(String text) {
        Uri uri = answer(Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(app.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(app.activity).receiveResult(pending, Activity.RESULT_OK, new Intent().setData(uri));
        app.idle();
    }

    private void post(String path, String form) {
        assertEquals("200", app.pedal.state.handle("POST", path, form).status() + "");
    }

    private static JSONObject preset(PedalState pedal, String place) throws Exception {
        JSONObject detail = pedal.handle("GET", "/api/preset_detail", place).body();
        return detail.getJSONObject("preset");
    }

    private void ask(String text) {
        ((EditText) app.find("AI 消息输入框")).setText(text);
        app.click("发送 AI 消息");
    }

    /** Waits for a showing dialog with a view that reads text. */
    private Dialog dialog(String text) {
        app.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && PedalHarness.find(dialog.getWindow().getDecorView(), text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field(Dialog dialog, String hint) {
        return (EditText) view(dialog.getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    private static View view(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
            View found = view(group.getChildAt(index), test);
            if (found != null) return found;
        }
        return null;
    }

    private JSONObject send(CommunityClient client, String action, JSONObject body) throws Exception {
        JSONObject[] result = new JSONObject[1];
        client.request(Json.object("action", action, "body", body), new Reply() {
            public void ok(Object value) { result[0] = ((JSONObject) value).optJSONObject("body"); }
            public void fail(String message) { throw new AssertionError(message); }
        });
        app.await(() -> result[0] != null);
        return result[0];
    }
}
