package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dalretra.midiumeditor.stubs.DownloadSite;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    interface Step { void run() throws Exception; }

    private static void refused(String message, Step step) {
        try { step.run(); fail("accepted"); } catch (Exception error) { assertEquals(message, error.getMessage()); }
    }

    private static byte[] image(String model, String version, int size) {
        byte[] data = new byte[size];
        data[0] = (byte) 0xe9; data[1] = 1; data[12] = 9; data[32] = '2'; data[33] = 'T'; data[34] = (byte) 0xcd; data[35] = (byte) 0xab;
        System.arraycopy(version.getBytes(StandardCharsets.UTF_8), 0, data, 48, version.length());
        System.arraycopy(model.getBytes(StandardCharsets.UTF_8), 0, data, 80, model.length());
        return data;
    }

    private static String sha(byte[] data) throws Exception { return OfficialFirmware.hex(MessageDigest.getInstance("SHA-256").digest(data)); }

    @Test public void firmwareManifestAndImageChecks() throws Exception {
        byte[] data = image("midium6", "3.2.0", 400);
        JSONObject manifest = Json.object("model", "MIDIUM6", "version", "3.2.0", "url", "https://vendor.example/downloads/MIDIUM6-3.2.0-OTA.bin",
            "sha256", sha(data).toUpperCase(), "size", 400);
        OfficialFirmware.Release release = OfficialFirmware.parse(manifest.toString().getBytes(StandardCharsets.UTF_8), "MIDIUM6");
        OfficialFirmware.validate(data, release);
        refused("官网清单无效或型号不匹配", () -> OfficialFirmware.parse(manifest.toString().getBytes(StandardCharsets.UTF_8), "MIDIUM4"));
        refused("设备型号无效", () -> OfficialFirmware.parse(manifest.toString().getBytes(StandardCharsets.UTF_8), "MIDIUM8"));
        Object[][] broken = {{"url", "http://vendor.example/downloads/MIDIUM6-3.2.0-OTA.bin"}, {"url", "https://vendor.example/downloads/MIDIUM6-3.1.0-OTA.bin"},
            {"sha256", "abc"}, {"size", 287}, {"version", "03.2.0"}};
        for (Object[] change : broken) {
            JSONObject bad = new JSONObject(manifest.toString()).put((String) change[0], change[1]);
            refused("官网清单无效或型号不匹配", () -> OfficialFirmware.parse(bad.toString().getBytes(StandardCharsets.UTF_8), "MIDIUM6"));
        }
        refused("字段无效：size", () -> OfficialFirmware.parse(new JSONObject(manifest.toString()).put("size", 6 * 1024 * 1024).toString().getBytes(StandardCharsets.UTF_8), "MIDIUM6"));
        byte[] header = data.clone(); header[33] = 'X';
        refused("固件格式或长度不正确", () -> OfficialFirmware.validate(header, release));
        refused("固件格式或长度不正确", () -> OfficialFirmware.validate(Arrays.copyOf(data, 401), release));
        byte[] changed = data.clone(); changed[300] = 1;
        refused("固件型号、版本或校验失败", () -> OfficialFirmware.validate(changed, release));
        refused("固件型号、版本或校验失败", () -> OfficialFirmware.validate(image("midium4", "3.2.0", 400), release));
    }

    @Test public void appFeedAndVersionOrder() throws Exception {
        assertTrue(AppUpdates.compare("3.2.0", "3.1.7") > 0);
        assertTrue(AppUpdates.compare("3.1.10", "3.1.9") > 0);
        assertEquals(0, AppUpdates.compare("3.1", "3.1.0"));
        assertTrue(AppUpdates.compare("1.2.3", "1.3") < 0);
        refused("For input string: \"x\"", () -> AppUpdates.compare("3.x.0", "3.1.7"));
        byte[] apk = "PK\u0003\u0004rest".getBytes(StandardCharsets.ISO_8859_1);
        JSONObject feed = Json.object("version", "1.3.0", "url", "https://vendor.example/downloads/app/midium-editor-1.3.0.apk", "sha256", sha(apk), "size", apk.length);
        assertEquals("1.3.0", AppUpdates.parse(feed.toString().getBytes(StandardCharsets.UTF_8)).version);
        for (Object[] change : new Object[][]{{"url", "https://vendor.example/downloads/app/midium-editor-1.2.0.apk"}, {"sha256", "00"}, {"size", 3}}) {
            JSONObject bad = new JSONObject(feed.toString()).put((String) change[0], change[1]);
            refused("App 更新清单无效", () -> AppUpdates.parse(bad.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test public void writeWindowSendsOneChunkAtATime() {
        WriteWindow window = new WriteWindow(new byte[500]);
        assertEquals(244, window.next(244).length);
        assertNull(window.next(244));
        window.acknowledged(); assertEquals(244, window.next(244).length);
        window.acknowledged(); assertEquals(12, window.next(244).length);
        assertFalse(window.complete());
        window.acknowledged(); assertTrue(window.complete()); assertNull(window.next(244));
        refused("没有待确认分包", window::acknowledged);
        refused("无效分包", () -> new WriteWindow(new byte[1]).next(245));
        refused("无效发送窗口", () -> new WriteWindow(new byte[8193]));
    }

    private static View dialog(String text) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == null || !latest.isShowing() ? null : PedalHarness.find(latest.getWindow().getDecorView(), text);
    }

    private static void tap(PedalHarness app, String text) {
        app.await(() -> dialog(text) != null);
        dialog(text).performClick();
        app.idle();
    }

    private static PedalHarness manage(String model) throws Exception {
        DownloadSite.start();
        PedalHarness app = PedalHarness.connected(model);
        app.click("管理");
        return app;
    }

    private static PedalHarness updatesPage() throws Exception {
        PedalHarness app = manage("MIDIUM6");
        app.click("软件与固件更新");
        return app;
    }

    @Test public void checkShowsTheSiteVersionAndTheManageDot() throws Exception {
        PedalHarness app = updatesPage();
        app.click("检查更新");
        app.await(() -> app.find(DownloadSite.FIRMWARE) != null && app.find("管理 ●") != null);
        assertNotNull(app.find("3.1.7"));
    }

    @Test public void officialFirmwareDownloadsAndUploadsWithProgress() throws Exception {
        PedalHarness app = updatesPage();
        app.await(() -> app.find("下载官方固件").isEnabled());
        app.click("下载官方固件");
        tap(app, "上传更新");
        app.await(() -> dialog("升级完成，等待踏板重启") != null);
        // The progress dialog closed at the finish; its bar and text stopped at 99 %.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> texts(shown.getWindow().getDecorView()).contains("[正在上传 99%]")));
        // The pedal restarts on the new image: the link drops, and the next scan and connection show its version.
        ShadowDialog.getLatestDialog().dismiss();
        app.await(() -> app.find("重新搜索") != null);
        app.click("重新搜索");
        app.await(() -> app.find("固件 v" + DownloadSite.FIRMWARE) != null);
        app.click("连接");
        app.await(() -> app.find("管理") != null);
        app.click("管理");
        app.click("软件与固件更新");
        // The firmware card's rows: 当前版本, then 官网版本.
        View official = (View) app.find("官网版本").getParent();
        ViewGroup card = (ViewGroup) official.getParent();
        ViewGroup current = (ViewGroup) card.getChildAt(card.indexOfChild(official) - 1);
        assertEquals(DownloadSite.FIRMWARE, ((TextView) current.getChildAt(1)).getText().toString());
    }

    @Test public void aLocalFileIsRefusedOnABadHeaderAndOfferedOtherwise() throws Exception {
        PedalHarness app = updatesPage();
        for (byte[] data : new byte[][]{new byte[400], image("midium6", "3.1.8", 400)}) {
            File file = File.createTempFile("local", ".bin");
            Files.write(file.toPath(), data);
            app.click("选择本地固件升级");
            Intent picker = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            app.idle();
            app.await(() -> dialog(data[0] == 0 ? "不是有效的 MIDIUM 固件" : "型号已校验") != null);
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test public void appUpdateDownloadsThenInstallsOnceAllowed() throws Exception {
        PedalHarness app = updatesPage();
        app.await(() -> app.find("更新 App") != null);
        app.click("更新 App");
        tap(app, "下载更新");
        app.await(() -> dialog("请允许安装应用，然后再次点击安装") != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.click("更新 App");
        tap(app, "安装更新");
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, Arrays.copyOf(app.activity.getContentResolver().openInputStream(view.getData()).readAllBytes(), 4));
    }

    @Test public void maintenanceSavesRereadsResetsAndDisconnects() throws Exception {
        PedalHarness app = manage("MIDIUM6");
        app.click("设备维护");
        app.click("保存设备设置");
        app.await(() -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        app.pedal.state.state.put("probe", 1);
        app.click("重新读取");
        Field field = NativeEditorActivity.class.getDeclaredField("session");
        field.setAccessible(true);
        app.await(() -> ((NativeEditorSession) get(field, app.activity)).state.has("probe"));
        app.click("恢复出厂设置");
        tap(app, "恢复");
        app.await(() -> app.find("设备已恢复默认设置，请重新连接") != null);
        app.await(() -> app.find("MIDIUM6-") != null);
        assertFalse(app.pedal.state.state.has("probe"));
        app.click("连接");
        app.await(() -> app.find("管理") != null);
        app.click("管理");
        app.click("设备维护");
        app.click("断开连接");
        app.await(() -> app.find("搜索 MIDIUM") != null);
    }

    private static String texts(View view) {
        String result = view instanceof TextView ? "[" + ((TextView) view).getText() + "]" : "";
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) result += texts(((ViewGroup) view).getChildAt(index));
        return result;
    }

    private static Object get(Field field, Object owner) {
        try { return field.get(owner); } catch (IllegalAccessException error) { throw new AssertionError(error); }
    }

    @Test public void noticesNameTheShippedLibraries() throws Exception {
        PedalHarness app = manage("MIDIUM4");
        app.click("开源许可");
        app.await(() -> dialog("开源许可 / Open-source notices") != null);
        String text = ((TextView) dialog("开源许可 / Open-source notices")).getText().toString();
        assertTrue(text.contains("Rhino") && text.contains("Mozilla Public License") && text.contains("Material Components"));
    }
}
