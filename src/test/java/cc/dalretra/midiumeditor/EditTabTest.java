/*
 * Runs Edit-tab jobs through the app on a connected MIDIUM6 harness. Each test clicks, types or
 * picks through menus and dialogs, then reads the pedal's stored banks or state document to see
 * what was saved. apply detects a save by waiting for the document's "stamp" to grow, and then for
 * the "正在读取…" indicator to go, so later finds see the refreshed page. settle idles four rounds to
 * let chained UI work finish. Anchored menus and drops are reached by reflection into Android's
 * window manager and drag internals.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Edit tab's jobs, clicked through the app against the stand-in pedal. */
@RunWith(RobolectricTestRunner.class)
public class EditTabTest {
    private PedalHarness app;

    @Before
    public void connect() {
        // Waiting for "消息 #1" makes every test start from a loaded Edit page.
        app = PedalHarness.connected("MIDIUM6");
        app.await(() -> app.find("消息 #1") != null);
    }

    private JSONObject doc() { return app.pedal.state.state; }

    /**
     * Callers count banks from 1, while the store's array counts from 0, so bank(1) reads index 0.
     */
    private JSONObject bank(int bank) { return app.pedal.state.store.optJSONArray("banks").optJSONObject(bank - 1); }

    /** Message slot of foot A's press action, page 1 of bank 1. */
    private JSONObject slot(int slot) {
        // Page index 0, foot index 0, press action, then the given message index.
        return bank(1).optJSONArray("pages").optJSONArray(0).optJSONObject(0).optJSONObject("actions")
                .optJSONObject("press").optJSONArray("messages").optJSONObject(slot);
    }

    private View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Picks an entry of the latest list dialog. */
    private void item(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int index = 0; index < list.getCount(); index++) {
            // Clicks every entry that starts with the text, so a prefix that matches several
            // entries clicks each of them.
            if (list.getItemAtPosition(index).toString().startsWith(text)) list.performItemClick(null, index, index);
        }
        settle();
    }

    /** Picks an entry of the latest anchored menu, the newest window the window manager holds. */
    private void menu(int index) throws Exception {
        // The menu's popup is not a dialog, so ShadowDialog cannot see it. The test reads
        // WindowManagerGlobal's private mViews list and takes the last view added, which must be
        // the menu.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field field = global.getDeclaredField("mViews");
        field.setAccessible(true);
        List<?> windows = (List<?>) field.get(global.getMethod("getInstance").invoke(null));
        View popup = (View) windows.get(windows.size() - 1);
        ((ListView) all(popup, ListView.class, new ArrayList<>()).get(0)).performItemClick(null, index, index);
        settle();
    }

    /**
     * A single idle can post further work, so the test idles four times.
     */
    private void settle() { for (int round = 0; round < 4; round++) app.idle(); }

    private void await(String text) { app.await(() -> app.find(text) != null); }

    private static List<View> all(View view, Class<?> type, List<View> found) {
        // Collects only shown views, so hidden spinners and fields do not shift the indexes that
        // spinner and the trigger-name edit rely on.
        if (view.isShown() && type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * The index is a position in a depth-first walk of the whole page, so any added or removed
     * spinner shifts it.
     */
    private Spinner spinner(int index) { return (Spinner) all(app.root(), Spinner.class, new ArrayList<>()).get(index); }

    private void choose(int spinner, String label) {
        Spinner view = spinner(spinner);
        // Matches the label exactly; with no match the selection is left as it was.
        for (int index = 0; index < view.getCount(); index++) if (view.getItemAtPosition(index).toString().equals(label)) view.setSelection(index);
        settle();
    }

    /** Types into the edit field that follows the label. */
    private void type(String label, String text) {
        View title = app.find(label);
        ViewGroup parent = (ViewGroup) title.getParent();
        ((EditText) parent.getChildAt(parent.indexOfChild(title) + 1)).setText(text);
    }

    /** Clicks and waits until the pedal's document has changed and the page is read again. */
    private void apply(View view) {
        // The stamp is kept as a string and parsed. The await only ends once the click has made
        // the pedal raise it.
        long stamp = Long.parseLong(doc().optString("stamp"));
        view.performClick();
        app.await(() -> Long.parseLong(doc().optString("stamp")) > stamp);
        settle();
        // The app reads the page again after a save; waiting for its reading indicator to go keeps
        // finds from seeing the old page.
        app.await(() -> app.find("正在读取…") == null);
    }

    private void apply(String text) { apply(app.find(text)); }

    /**
     * Confirms through apply, so the confirmation must cause a save.
     */
    private void positive() { apply(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); }

    @Test
    public void newBankIsAddedAndShown() throws Exception {
        app.click("新建 Bank");
        await("03 Bank 3");
        // Starts from two banks, so adding one makes bankCount 3 and shows "03 Bank 3".
        assertEquals(3, doc().getInt("bankCount"));
    }

    @Test
    public void chooseBankAndStepWithTheArrows() {
        app.click("01 Bank 1");
        // Picks bank 2 from the bank list. The previous arrow must then step back to bank 1.
        item("02 Bank 2");
        await("02 Bank 2");
        app.click("上一 Bank");
        await("01 Bank 1");
        assertEquals(1, doc().optInt("bank"));
    }

    @Test
    public void pageTwoAndComboKeys() throws Exception {
        app.click("编辑 · Page 1");
        // Page menu entry 1 switches to page 2, shown by foot label P2A. Entry 2 of the page 2
        // menu shows the combo keys.
        menu(1);
        await("P2A");
        assertEquals(2, doc().optInt("page"));
        app.click("编辑 · Page 2");
        menu(2);
        await("Combo 1");
        assertNotNull(app.find("A+D"));
    }

    @Test
    public void extScopesListTheirOwnPresets() throws Exception {
        app.click("⌄  EXT");
        // Scope menu entry 1 lists the wired presets. Entry 3 shows "G2-4" under the header "⌄
        // EXT · 2".
        menu(1);
        await("Wired 2");
        app.click("⌄  EXT");
        menu(3);
        await("G2-4");
        assertNotNull(app.find("⌄  EXT · 2"));
    }

    @Test
    public void saveDeviceSettings() {
        app.click("保存设备设置");
        settle();
        // This save reports through a toast, so the test checks that instead of the stamp.
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameAndColourOfAFoot() throws Exception {
        // A long press on foot B's label opens the foot dialog; the name field is found by its
        // current text "P1B".
        app.find("P1B，").performLongClick();
        app.await(() -> ShadowDialog.getLatestDialog() != null && PedalHarness.find(dialog(), "P1B") != null);
        ((EditText) PedalHarness.find(dialog(), "P1B")).setText("Verse");
        PedalHarness.find(dialog(), "颜色 " + NativePalette.COLORS[2]).performClick();
        apply(PedalHarness.find(dialog(), "保存"));
        await("Verse");
        // Foot B is index 1 of page 1.
        JSONObject foot = bank(1).getJSONArray("pages").getJSONArray(0).getJSONObject(1);
        assertEquals(NativePalette.COLORS[2], foot.getString("color"));
    }

    @Test
    public void bankNameAndBpm() throws Exception {
        app.click("Bank 设置");
        type("名称", "Live");
        type("BPM（0–300）", "96");
        apply("应用");
        // bpm is read from stored bank 1, while the name is read from the document's bankName.
        assertEquals(96, bank(1).getInt("bpm"));
        assertEquals("Live", doc().getString("bankName"));
    }

    @Test
    public void bankCopyAddAndDelete() throws Exception {
        // The name is written straight into the store, so the copy into Bank 2 can be seen through
        // bank(2).
        bank(1).put("name", "Songs");
        app.click("Bank 设置");
        app.click("复制 Bank");
        app.click("Bank 2");
        positive();
        assertEquals("Songs", bank(2).getString("name"));
        // Back closes the copy screen. Adding makes 3 banks, deleting returns the count to 2, and
        // bank 1 keeps "Songs".
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        apply("新增 Bank");
        assertEquals(3, doc().getInt("bankCount"));
        app.click("删除 Bank");
        positive();
        assertEquals(2, doc().getInt("bankCount"));
        assertEquals("Songs", bank(1).getString("name"));
    }

    @Test
    public void triggerActionAndCycle() throws Exception {
        // Spinner 0 picks the long-press action, so the cycle toggle saves into the "long" action.
        choose(0, "长按");
        await("添加消息");
        apply("循环");
        assertTrue(bank(1).getJSONArray("pages").getJSONArray(0).getJSONObject(0).getJSONObject("actions")
                .getJSONObject("long").getBoolean("cycleEnabled"));
    }

    @Test
    public void addAMessage() throws Exception {
        app.click("添加消息");
        await("消息 #3");
        type("编号", "20");
        apply("应用消息");
        // Slots 0 and 1 are in use, so the added message is slot 2. The names constructor keeps
        // only enabled, type and number for the comparison.
        assertEquals("{\"enabled\":true,\"type\":\"CC\",\"number\":20}", new JSONObject(slot(2), new String[] {"enabled", "type", "number"}).toString());
    }

    @Test
    public void dragReordersMessages() throws Exception {
        View from = app.find("#1"), to = app.find("#2");
        from.performLongClick();
        // The long click starts a local drag. The drop is built with DragEvent's hidden obtain,
        // carrying the view root's mLocalDragState as its local state, so the drop handler knows
        // which row was dragged.
        Object root = View.class.getMethod("getViewRootImpl").invoke(from);
        java.lang.reflect.Field state = root.getClass().getDeclaredField("mLocalDragState");
        state.setAccessible(true);
        DragEvent drop = (DragEvent) DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class, float.class,
                int.class, Object.class, android.content.ClipDescription.class, android.content.ClipData.class, android.view.SurfaceControl.class,
                Class.forName("com.android.internal.view.IDragAndDropPermissions"), boolean.class)
                .invoke(null, DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, state.get(root), null, null, null, null, false);
        long stamp = Long.parseLong(doc().optString("stamp"));
        // Dropping #1 onto #2 swaps them: slot 0 holds PC before the drop and CC after it.
        to.dispatchDragEvent(drop);
        app.await(() -> Long.parseLong(doc().optString("stamp")) > stamp);
        assertEquals("CC", slot(0).getString("type"));
        assertEquals("PC", slot(1).getString("type"));
    }

    @Test
    public void copyPasteAndDeleteAMessage() throws Exception {
        app.click("#1");
        item("复制");
        app.click("#2");
        app.click("#2");
        item("粘贴");
        app.await(() -> slot(1).optString("type").equals("PC"));
        settle();
        app.click("#2");
        item("删除消息");
        // Deleting disables slot 1 in place instead of shifting the slots, so slot 0 keeps PC.
        app.await(() -> !slot(1).optBoolean("enabled"));
        assertEquals("PC", slot(0).getString("type"));
    }

    @Test
    public void triggerColourAndName() throws Exception {
        app.click("#1");
        item("触发颜色");
        // The button "颜色 3" saves triggerColor 3.
        PedalHarness.find(dialog(), "颜色 3").performClick();
        app.await(() -> slot(0).optInt("triggerColor") == 3);
        settle();
        app.click("#1");
        item("触发名称");
        ((EditText) all(dialog(), EditText.class, new ArrayList<>()).get(0)).setText("Solo");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await(() -> slot(0).optString("triggerName").equals("Solo"));
    }

    @Test
    public void inlineEditorWritesTheMessage() throws Exception {
        choose(1, "NOTE");
        choose(2, "E4");
        apply("应用消息");
        // E4 saves as note number 64, four semitones above C4 at 60.
        assertEquals(64, slot(0).getInt("number"));
        assertEquals("NOTE", slot(0).getString("type"));
    }

    @Test
    public void templateBrandDeviceFunction() throws Exception {
        choose(1, "TEMPLATE");
        await("Acme Audio");
        app.click("Acme Audio");
        await("Echo One");
        app.click("Echo One");
        await("Bypass");
        app.click("Bypass");
        apply("应用消息");
        // The brand, device and function picks resolve to number 102 and value 127.
        assertEquals(102, slot(0).getInt("number"));
        assertEquals(127, slot(0).getInt("value"));
    }

    @Test
    public void nanoParametersAreReadAgain() throws Exception {
        // The document must report the NANO mode before the NANO type is picked; a fresh parameter
        // read then fills spinner 4 with 10 entries.
        doc().getJSONObject("deviceSettings").put("specialMode", "NANO");
        choose(1, "NANO");
        choose(2, "参数");
        app.click("重新读取模块参数");
        app.await(() -> spinner(4).getCount() == 10 && spinner(4).isEnabled());
        assertEquals("FX3 · Level", spinner(4).getItemAtPosition(5).toString());
        spinner(4).setSelection(5);
        settle();
        apply("应用消息");
        // "FX3 · Level" saves as channel 49 and number 10.
        assertEquals(49, slot(0).getInt("channel"));
        assertEquals(10, slot(0).getInt("number"));
        // The stored message opens again on its own parameter, so a change of value keeps it.
        app.await(() -> spinner(4).isEnabled() && spinner(4).getSelectedItem().toString().equals("FX3 · Level"));
        // Changing only the value to 77 must keep channel 49, because the stored message reopens
        // on its own parameter.
        type("数值", "77");
        apply("应用消息");
        assertEquals(49, slot(0).getInt("channel"));
        assertEquals(77, slot(0).getInt("value"));
    }

    @Test
    public void expressionMapping() throws Exception {
        choose(1, "EXP");
        app.click("编辑表情映射");
        app.click("KPP");
        await("功能");
        choose(0, "Volume");
        apply("应用");
        // KPP function 0x1102 goes out as number 0x02 and value 0x11, target type 1 in the channel.
        assertEquals(1, slot(0).getInt("channel"));
        // The function is rebuilt as number | value << 8 = 0x02 | 0x11 << 8 = 0x1102.
        assertEquals(0x1102, slot(0).getInt("number") | slot(0).getInt("value") << 8);
    }

    @Test
    public void waveformEngineSettings() throws Exception {
        choose(1, "WAVEFORM");
        app.click("引擎设置");
        app.click("Engine 2");
        choose(0, "三角");
        apply("应用");
        // "三角" saves shape 1 on engine 2, which is index 1.
        assertEquals(1, doc().getJSONArray("waveforms").getJSONObject(1).getInt("shape"));
    }

    @Test
    public void anInvalidValueIsRefusedWithItsMessage() throws Exception {
        type("编号", "200");
        // Clicked without apply, because a refused value saves nothing and the stamp never rises;
        // slot 0 keeps number 0.
        app.click("应用消息");
        assertNotNull(PedalHarness.find(dialog(), "number 必须在 0–127 之间"));
        assertEquals(0, slot(0).getInt("number"));
    }
}
