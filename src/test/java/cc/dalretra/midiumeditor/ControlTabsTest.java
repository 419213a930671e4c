/*
 * Exercises the Control, MIDI and Settings tabs against a connected PedalHarness. Each test opens
 * a tab, fills forms by their labels and presses apply, then polls the pedal's JSON state until
 * the saved value appears. Helpers find an input as the sibling that follows its label. The dialog
 * helper waits for a refusal message and closes it, leaving the form open so a test can correct
 * one field and apply again. The last tests call NativeResponse.token and the nested crop view
 * directly, to check the upload token range and the RGB565 pixel packing.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlTabsTest {
    /**
     * Set by open at the start of each test; every helper below reads it, so open must run first.
     */
    private PedalHarness app;

    /**
     * Connects to the given model, then clicks the navigation entry labelled "导航" plus the tab
     * name, e.g. "导航控制" for the Control tab.
     */
    private void open(String model, String tab) {
        app = PedalHarness.connected(model);
        app.click("导航" + tab);
    }

    /**
     * optJSONObject hands back the object held in the pedal's document, not a copy. A test can
     * therefore both check it and change it in place, as the expression test does with put, and
     * the card then shows the new value.
     */
    private JSONObject state(String key) { return app.pedal.state.state.optJSONObject(key); }

    /**
     * Array counterpart of state; returns null when the key is missing or holds no array.
     */
    private JSONArray list(String key) { return app.pedal.state.state.optJSONArray(key); }

    /** A list the stand-in keeps beside the document, read back as the app reads it. */
    private JSONObject item(String path, int index) {
        // Goes through the pedal's GET handler rather than the document, so the test reads the
        // items in the shape the app receives them.
        return app.pedal.state.handle("GET", path, "").body().optJSONArray("items").optJSONObject(index);
    }

    /** The control a form places after its label (in the page, or in a switch's row). */
    private View control(String label) {
        View title = app.find(label);
        assertNotNull("no field " + label, title);
        ViewGroup parent = (ViewGroup) title.getParent();
        // Relies on the layout placing each input directly after its label in the same parent;
        // inside a switch's row the next child is the switch itself.
        return parent.getChildAt(parent.indexOfChild(title) + 1);
    }

    /**
     * Does not idle, unlike choose and toggle; the typed text is only read when apply is clicked.
     */
    private void type(String label, String text) { ((EditText) control(label)).setText(text); }

    private void choose(String label, int position) {
        ((Spinner) control(label)).setSelection(position);
        // Idling lets the spinner's selection listener run, and that listener can rebuild the
        // form. For example, choosing conversion type 8 removes the output number field.
        app.idle();
    }

    private void toggle(String label) {
        control(label).performClick();
        // Idles after the click so the switch's listener has run before the next step reads the
        // form.
        app.idle();
    }

    /**
     * Clicks each label in turn, which walks down nested menus one level per entry.
     */
    private void menu(String... entries) { for (String entry : entries) app.click(entry); }

    private void back() {
        // Goes through the OnBackPressedDispatcher, as a system back would, then idles so the
        // previous page is rebuilt before the next find.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.idle();
    }

    /** Waits for the latest dialog to show this text, then closes it. */
    private void dialog(String text) {
        // Polls instead of checking once, because the refusal dialog only shows after the click's
        // pending work has run.
        app.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && PedalHarness.find(dialog.getWindow().getDecorView(), text) != null;
        });
        // Dismissing leaves the form behind with its typed values, so the next type replaces just
        // one field.
        ShadowDialog.getLatestDialog().dismiss();
        app.idle();
    }

    @Test
    public void expressionCardShowsTheLivePositionAndCalibratesHeelAndToe() throws Exception {
        open("MIDIUM4", "控制");
        // The card first shows the exp value the pedal starts with. After put changes it to 100,
        // the card must show 100 with no click.
        assertNotNull(app.find("64"));
        state("exp").put("value", 100).put("raw", 3900);
        app.await(() -> app.find("100") != null);
        // Each calibrate button stores the raw reading at the moment of its click: toe takes 3900,
        // then heel takes 150 once raw has been changed.
        app.click("校准脚尖");
        app.await(() -> state("exp").optInt("toe") == 3900);
        state("exp").put("raw", 150);
        app.click("校准脚跟");
        app.await(() -> state("exp").optInt("heel") == 150);
    }

    @Test
    public void editMappingSavesTheExpressionForm() {
        open("MIDIUM4", "控制");
        app.click("编辑映射");
        type("CC 编号", "7");
        toggle("反向");
        app.click("应用");
        // CC 7 and the invert toggle must both land in the exp object from a single apply.
        app.await(() -> state("exp").optInt("cc") == 7 && state("exp").optBoolean("invert"));
    }

    @Test
    public void relayCardOpensItsFormAndShowsTheSavedDefault() {
        open("MIDIUM4", "控制");
        ((View) app.find("02").getParent()).performClick();
        app.idle();
        toggle("默认闭合");
        toggle("双路互锁");
        app.click("应用");
        app.await(() -> state("relay").optBoolean("interlock")
            && state("relay").optJSONArray("items").optJSONObject(1).optBoolean("defaultClosed"));
        back();
        // Back from the form, the card itself now shows the saved default.
        assertNotNull(app.find("默认闭合"));
    }

    @Test
    public void externalSwitchOpensTheEditTabInTheExternalScope() {
        open("MIDIUM6", "控制");
        // The menu entry and the "外接开关" tile must both open the Edit tab in the wired EXT scope,
        // with its header and the EXT 2 entry shown.
        menu("校准与更多控制", "EXT 外接开关");
        app.await(() -> app.find("⌄  EXT · 有线") != null && app.find("EXT 2") != null);
        app.click("导航控制");
        app.click("外接开关");
        app.await(() -> app.find("⌄  EXT · 有线") != null && app.find("EXT 2") != null);
    }

    @Test
    public void waveformEngineRefusesAMinimumAboveItsMaximumThenSaves() {
        open("MIDIUM4", "控制");
        menu("波形引擎", "Engine 2");
        type("最小值", "100");
        // A minimum of 100 above a maximum of 10 is refused before anything is saved. The form
        // stays open so the maximum and the shape can be fixed.
        type("最大值", "10");
        app.click("应用");
        dialog("最小值不能大于最大值");
        type("最大值", "120");
        choose("波形", 2);
        app.click("应用");
        // The live waveforms array, polled until the save lands.
        JSONArray engines = list("waveforms");
        app.await(() -> engines.optJSONObject(1).optInt("maximum") == 120 && engines.optJSONObject(1).optInt("shape") == 2);
        // Still 100 from the refused attempt, which shows that the dialog kept the typed minimum.
        assertEquals(100, engines.optJSONObject(1).optInt("minimum"));
        back();
        app.click("Engine 2");
        // Only the period changes here. Maximum 120 and shape 2 must survive, so the reopened form
        // carries the saved values and sends them all back.
        type("周期（100–60000 ms）", "2000");
        app.click("应用");
        app.await(() -> engines.optJSONObject(1).optInt("periodMs") == 2000);
        assertEquals(120, engines.optJSONObject(1).optInt("maximum"));
        assertEquals(2, engines.optJSONObject(1).optInt("shape"));
    }

    @Test
    public void wirelessSwitchChannelPairedPedalsAndClearingAllPairings() {
        open("MIDIUM4", "控制");
        menu("校准与更多控制", "无线扩展设置", "开关与信道");
        // One toggle turns the wireless extension off, as the await on espNowEnabled being false
        // expects, and channel 6 saves in the same apply.
        toggle("启用无线扩展");
        type("信道", "6");
        app.click("应用");
        app.await(() -> !state("deviceSettings").optBoolean("espNowEnabled") && state("deviceSettings").optInt("espNowChannel") == 6);
        back();
        app.click("已配对扩展踏板");
        app.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog peers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the paired-pedals list. Extension group position 2 must then
        // save as profile 2 on peer 0.
        peers.getListView().performItemClick(null, 0, 0);
        app.idle();
        choose("扩展组", 2);
        app.click("应用");
        app.await(() -> item("/api/extension_peers", 0).optInt("profile") == 2);
        back();
        app.click("清除全部配对");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.await(() -> !item("/api/extension_peers", 0).optBoolean("paired") && !item("/api/extension_peers", 1).optBoolean("paired"));
    }

    @Test
    public void externalMidiControlKeepsTheAudioLoopCcsFreeOnAMidium6() {
        open("MIDIUM6", "控制");
        menu("校准与更多控制", "外部 MIDI 控制");
        app.await(() -> app.find("映射 1") != null);
        app.click("映射 1");
        toggle("启用");
        // On a MIDIUM6, CC 20 is refused with the audio-loop message, and the retry with 30 saves
        // together with foot 5.
        type("CC（0–127）", "20");
        app.click("应用");
        dialog("CC20 / CC21 已保留给音频 Loop");
        type("CC（0–127）", "30");
        type("踩钉编号", "5");
        app.click("应用");
        app.await(() -> item("/api/midi_remote", 0).optBoolean("enabled") && item("/api/midi_remote", 0).optInt("cc") == 30);
        assertEquals(5, item("/api/midi_remote", 0).optInt("foot"));
        // After a save the form closes and the mapping list returns, which shows that mapping 7
        // exists.
        app.await(() -> app.find("CC（0–127）") == null && app.find("映射 7") != null);
        app.click("映射 1");
        // Reopening mapping 1 shows the saved CC 30. Changing only the trigger value to 99 must
        // keep enabled, cc 30 and foot 5.
        assertEquals("30", ((EditText) control("CC（0–127）")).getText().toString());
        type("触发值", "99");
        app.click("应用");
        app.await(() -> item("/api/midi_remote", 0).optInt("value") == 99);
        JSONObject first = item("/api/midi_remote", 0);
        assertTrue(first.optBoolean("enabled"));
        assertEquals(30, first.optInt("cc"));
        assertEquals(5, first.optInt("foot"));
        app.await(() -> app.find("CC（0–127）") == null && app.find("映射 7") != null);
        app.click("映射 7");
        toggle("启用");
        app.click("应用");
        // Mapping 7 is index 6. Enabling it must leave mapping 1's CC at 30.
        app.await(() -> item("/api/midi_remote", 6).optBoolean("enabled"));
        assertEquals(30, item("/api/midi_remote", 0).optInt("cc"));
    }

    @Test
    public void routingPageAndGlobalMidiSave() {
        open("MIDIUM4", "控制");
        menu("校准与更多控制", "MIDI 路由", "DIN IN → USB");
        // Clicking "DIN IN → USB" must set routes[1][1] to true.
        app.await(() -> list("routes").optJSONArray(1).optBoolean(1));
        back();
        app.click("全局 MIDI");
        toggle("发送 MIDI Clock");
        app.click("应用");
        app.await(() -> state("midiSettings").optBoolean("clockSendEnabled"));
    }

    @Test
    public void conversionRulesAddEditAndDeleteWithChannelAndTypeFilters() {
        open("MIDIUM4", "控制");
        menu("校准与更多控制", "MIDI 转换规则", "添加规则");
        choose("转换类型", 7);
        // Type 7 with a SysEx string that lacks F0 and F7 is refused. Choosing type 8 then removes
        // the output number field from the form.
        type("输入完整 SysEx", "01 02 03");
        app.click("应用");
        dialog("SysEx 必须包含 F0 和 F7");
        choose("转换类型", 8);
        assertNull(app.find("输出编号"));
        // This click leaves no output channel selected, which the refusal shows, so the form
        // starts with only CH 1 on.
        app.click("CH 1");
        app.click("应用");
        dialog("至少选择一个输出通道");
        app.click("CH 3");
        app.click("CH 4");
        app.click("PC");
        app.click("应用");
        JSONArray rules = list("converters");
        app.await(() -> rules.optJSONObject(0).optInt("type") == 8);
        // 12 = 4 + 8: CH 3 and CH 4 as bits 2 and 3, with CH n at bit n−1 and bit 0 for CH 1
        // cleared. The PC filter stores blockedTypes 4.
        assertEquals(12, rules.optJSONObject(0).optInt("outputChannels"));
        assertEquals(4, rules.optJSONObject(0).optInt("blockedTypes"));
        assertFalse(rules.optJSONObject(0).optBoolean("passOriginal"));
        app.await(() -> app.find("#1 · 通道转发") != null);
        // A second rule applied with its defaults saves as type 2, listed as "#2 · PC → CC", and
        // leaves rule 1 at type 8.
        app.click("添加规则");
        app.click("应用");
        app.await(() -> app.find("#2 · PC → CC") != null);
        assertEquals(2, rules.optJSONObject(1).optInt("type"));
        assertEquals(8, rules.optJSONObject(0).optInt("type"));
        app.click("#1 · 通道转发");
        // Reopening rule 1 and switching it to type 3 brings back the output number field, which
        // takes 9.
        choose("转换类型", 3);
        type("输出编号", "9");
        app.click("应用");
        app.await(() -> rules.optJSONObject(0).optInt("type") == 3 && rules.optJSONObject(0).optInt("outputNumber") == 9);
        menu("#1 · CC → CC", "删除规则");
        // Deleting clears configured on slot 0 instead of removing it from the array, and the list
        // drops every "#1" entry.
        app.await(() -> !rules.optJSONObject(0).optBoolean("configured"));
        assertNotNull(app.find("添加规则"));
        assertNull(app.find("#1"));
    }

    @Test
    public void sysexSlotChecksItsHexSavesAndDeletes() {
        open("MIDIUM4", "控制");
        menu("校准与更多控制", "SysEx", "1 · SysEx 1");
        type("十六进制数据", "F0 7D 1");
        // A malformed hex string is refused. A full "F0 … F7" string with a name then saves, and
        // the slot is relabelled "1 · Lead".
        app.click("应用");
        dialog("SysEx 必须为不超过 128 字节的十六进制数据");
        type("十六进制数据", "F0 7D 02 F7");
        type("名称 / 备注", "Lead");
        app.click("应用");
        JSONArray slots = list("sysex");
        app.await(() -> slots.optJSONObject(0).optString("hex").equals("F0 7D 02 F7") && app.find("1 · Lead") != null);
        menu("1 · Lead", "删除 SysEx");
        // Deleting keeps the slot but disables it and empties its hex.
        app.await(() -> !slots.optJSONObject(0).optBoolean("enabled") && slots.optJSONObject(0).optString("hex").isEmpty());
    }

    @Test
    public void processorOptionsColourAndTriggerAndAudioLoopSave() {
        open("MIDIUM6", "控制");
        menu("校准与更多控制", "专用模式选项");
        choose("KPP Level", 0);
        app.click("应用");
        // Spinner position 0 saves kppLevel 1, so position and stored level differ by one.
        app.await(() -> state("deviceSettings").optInt("kppLevel") == 1);
        back();
        app.click("颜色与触发");
        type("双击间隔", "250");
        app.click("应用");
        app.await(() -> state("deviceSettings").optInt("doubleTapIntervalMs") == 250);
        back();
        app.click("音频 Loop");
        type("Loop 1 名称", "Amp");
        app.click("应用");
        app.await(() -> state("deviceSettings").optString("loop1Name").equals("Amp"));
    }

    @Test
    public void midiTabSetsDeviceChannelUsbModeAndTheRoutingMatrix() {
        open("MIDIUM4", "MIDI");
        ((Spinner) app.find("修改设备通道")).setSelection(9);
        // Spinner positions are zero-based and channels start at 1: position 9 saves deviceChannel
        // 10 and shows "CH 10".
        app.await(() -> state("midiSettings").optInt("deviceChannel") == 10);
        app.await(() -> app.find("CH 10") != null);
        ((Spinner) app.find("修改 USB 模式")).setSelection(1);
        // Position 1 saves usbMode "HOST", which the page shows as "Host".
        app.await(() -> state("midiSettings").optString("usbMode").equals("HOST"));
        app.await(() -> app.find("Host") != null);
        ViewGroup row = (ViewGroup) app.find("BLE IN").getParent();
        // The fourth child of the "BLE IN" row is the cell whose click sets routes[3][2].
        row.getChildAt(3).performClick();
        app.await(() -> list("routes").optJSONArray(3).optBoolean(2));
    }

    @Test
    public void midiTabTilesOpenExternalControlAndConversionMenus() {
        open("MIDIUM4", "MIDI");
        app.click("外部 MIDI 控制");
        app.await(() -> app.find("映射 8") != null);
        back();
        app.click("消息与转换");
        // The "消息与转换" tile opens the menu that lists the conversion rules entry.
        assertNotNull(app.find("MIDI 转换规则"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customBackgroundCropsAndUploadsAPickedImageThenRestoresTheDefault() throws Exception {
        open("MIDIUM4", "设置");
        ((View) app.find("自定义你的屏幕").getParent()).performClick();
        app.idle();
        app.click("选择静态图片");
        // Choosing a static image must launch ACTION_OPEN_DOCUMENT. The test answers that request
        // with a green 64×48 PNG served from a registered content URI.
        app.await(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/green.png");
        shadowOf(app.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The crop dialog's positive button uploads the image, and the confirmation dialog
        // follows; GET /api/background must then report custom.
        app.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("背景已保存");
        assertTrue(app.pedal.state.handle("GET", "/api/background", "").body().optBoolean("custom"));
        app.click("恢复默认背景");
        // Restoring the default is reported by a toast, not a dialog, and custom becomes false.
        app.await(() -> "已恢复默认背景".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.pedal.state.handle("GET", "/api/background", "").body().optBoolean("custom"));
    }

    @Test
    public void displayAndLanguageSave() {
        open("MIDIUM4", "设置");
        app.click("显示与语言");
        choose("语言", 1);
        toggle("踩钉全屏提示");
        app.click("应用");
        // Language position 1 saves "EN", and the footswitch-feedback toggle turns that setting
        // off.
        app.await(() -> state("deviceSettings").optString("language").equals("EN")
            && !state("deviceSettings").optBoolean("footswitchFeedbackEnabled"));
    }

    @Test
    public void uploadTokenIsAWholeUnsigned32BitNumber() throws Exception {
        // 4294967295 is 2^32−1, the largest accepted token. Zero, 2^32, a fraction, a string and
        // JSON null must each throw IOException.
        assertEquals(4294967295L, NativeResponse.token(new JSONObject().put("token", 4294967295L)));
        for (Object bad : new Object[] {0, 4294967296L, 1.5, "7", JSONObject.NULL}) {
            try {
                NativeResponse.token(new JSONObject().put("token", bad));
                fail("accepted " + bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundCropCoversTheScreenClampsThePanAndPacksRgb565() throws Exception {
        // Left half red, right half blue; covering 320x240 shows the middle, red left and blue right.
        Bitmap image = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 100, blue);
        // CropView is a nested class the test can only reach by reflection; it is built with the
        // image and a 320×240 screen.
        Class<?> type = Class.forName("cc.dalretra.midiumeditor.NativeTransfers$CropView");
        Constructor<?> make = type.getDeclaredConstructor(android.content.Context.class, Bitmap.class, int.class, int.class);
        make.setAccessible(true);
        Object crop = make.newInstance(RuntimeEnvironment.getApplication(), image, 320, 240);
        Method output = type.getDeclaredMethod("output", String.class);
        output.setAccessible(true);
        // output gives 320×240 pixels of 2 bytes each, in little-endian order for "le" and
        // big-endian order for "be".
        byte[] little = (byte[]) output.invoke(crop, "le"), big = (byte[]) output.invoke(crop, "be");
        assertEquals(320 * 240 * 2, little.length);
        // left is row 120, column 0 (120×320×2 = 76800), and right is column 319 of the same row
        // (+638). Covering 240 rows scales the 400×100 image by 2.4 to 960×240; the centred 320
        // columns then take source x of about 133–267.
        int left = 120 * 320 * 2, right = left + 319 * 2;
        // In RGB565, red is 0xF800, stored little-endian as 00 F8, and blue is 0x001F, stored as
        // 1F 00; big-endian red is F8 00.
        assertArrayEquals(new byte[] {0x00, (byte) 0xf8, 0x1f, 0x00},
            new byte[] {little[left], little[left + 1], little[right], little[right + 1]});
        assertArrayEquals(new byte[] {(byte) 0xf8, 0x00}, Arrays.copyOfRange(big, left, left + 2));
        // A pan far to the right stops at the image's left edge, so the whole screen shows red.
        type.getDeclaredField("x").setFloat(crop, 10_000);
        byte[] panned = (byte[]) output.invoke(crop, "le");
        assertArrayEquals(new byte[] {0x00, (byte) 0xf8}, Arrays.copyOfRange(panned, right, right + 2));
    }
}
