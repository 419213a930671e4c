package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The 专用 tab's jobs, each from the start against the stand-in pedal and its processor. */
@RunWith(RobolectricTestRunner.class)
public class ProcessorTabTest {
    /**
     * Null until nano() or PedalHarness.connected runs in the current test; every helper below
     * dereferences it.
     */
    private PedalHarness app;

    private JSONObject processor() {
        return app.pedal.state.store.optJSONObject("processor");
    }

    /**
     * Parameters are grouped by slot number as a string key, each group an array indexed by
     * parameter id; a missing entry makes optDouble return NaN, which never equals a number, so an
     * await on it keeps looping until the value arrives or the deadline fails the test.
     */
    private double parameter(int slot, int id) {
        return processor().optJSONObject("parameters").optJSONArray(String.valueOf(slot)).optJSONObject(id).optDouble("value");
    }

    /** Connects a MIDIUM6, opens 专用 and chooses Nano Cortex, as a new user does. */
    private void nano() {
        app = PedalHarness.connected("MIDIUM6");
        app.click("导航专用");
        // The mode chooser only exists once the tab has been built, so the click on the next line
        // must wait for it.
        app.await(() -> app.find("选择专用模式") != null);
        app.click("选择专用模式");
        app.click("Nano Cortex");
        // Both the mode name and the first preset's name must show before any test touches the
        // tab.
        app.await(() -> app.find("Nano Cortex") != null && app.find("Clean 1") != null);
    }

    /**
     * Opens a slot's editor and waits until one of that slot's own parameter labels is visible.
     */
    private void slot(String label, String parameter) {
        app.click(label);
        app.await(() -> app.find(parameter) != null);
    }

    /** The text field of the latest dialog, found by its starting text. */
    private EditText dialogField(String text) {
        // Searches only the latest dialog's window, so the same text elsewhere on screen cannot
        // match; the cast fails if the first match is not an EditText.
        return (EditText) PedalHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void chooseProcessorMode() throws Exception {
        nano();
        assertEquals("NANO", app.pedal.state.state.getJSONObject("deviceSettings").getString("specialMode"));
        assertNotNull(app.find("GATE开关"));
    }

    @Test
    public void presetArrowsStepThePreset() {
        nano();
        app.click("下一预设");
        app.await(() -> app.find("Crunch 1") != null);
        app.click("上一预设");
        app.await(() -> app.find("Clean 1") != null);
        // One step forward then one back must leave the preset index at 0.
        assertEquals(0, processor().optInt("preset"));
    }

    @Test
    public void choosePresetFromThePagedList() {
        nano();
        app.click("Clean 1");
        app.await(() -> app.find("加载更多") != null);
        // The first page of the list stops before entry 81, so that entry must be absent until
        // 加载更多 is pressed.
        assertNull(app.find("81 · "));
        app.click("加载更多");
        app.await(() -> app.find("100 · Jazz 10") != null);
        // List labels count from 1 while the stored index counts from 0: choosing 95 · Solo 10
        // stores 94.
        app.click("95 · Solo 10");
        app.await(() -> app.find("Solo 10") != null);
        assertEquals(94, processor().optInt("preset"));
    }

    @Test
    public void renamePresetRefusesNonAsciiThenSaves() {
        nano();
        app.find("Clean 1").performLongClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialogField("Clean 1");
        name.setText("音色");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A non-ASCII name is refused on the field itself, and nothing is sent to the pedal.
        assertEquals("请输入 1–16 个英文字符", String.valueOf(name.getError()));
        name.setText("My Tone");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.await(() -> app.find("My Tone") != null);
        // The renamed preset is index 0, the one that was loaded.
        assertEquals("My Tone", processor().optJSONArray("presets").optString(0));
    }

    @Test
    public void saveReportsSaved() {
        nano();
        app.click("保存");
        app.await(() -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, processor().optInt("saveStatus"));
    }

    @Test
    public void slotGridSelectsAModule() {
        nano();
        slot("DELAY", "节拍同步");
        // Opening the DELAY editor stores index 6 as the selected slot.
        assertEquals(6, processor().optInt("slot"));
    }

    @Test
    public void slotPowerTurnsOffAndOn() {
        nano();
        app.click("GATE开关");
        // The switch must turn off in the view as well as in slot 0 of the pedal before it is
        // switched back on.
        app.await(() -> !((CompoundButton) app.find("GATE开关")).isChecked());
        assertEquals(false, processor().optJSONArray("slots").optJSONObject(0).optBoolean("on"));
        app.click("GATE开关");
        app.await(() -> processor().optJSONArray("slots").optJSONObject(0).optBoolean("on"));
    }

    @Test
    public void chooseModelWithSearchAndMorePages() {
        nano();
        slot("AMP", "增益");
        app.click("Glass 1");
        app.await(() -> app.find("加载更多") != null);
        // High Gain 9 is beyond the first page of models.
        assertNull(app.find("High Gain 9"));
        app.click("加载更多");
        app.await(() -> app.find("High Gain 9") != null);
        ((EditText) app.find("搜索模型")).setText("british 3");
        // The lower-case query still finds British 3 and hides British 2, so the filter ignores
        // case.
        assertNull(app.find("British 2"));
        app.click("British 3");
        // Picking a model closes the picker, which is why the search field must disappear.
        app.await(() -> app.find("British 3") != null && app.find("搜索模型") == null);
        assertEquals("56", processor().optJSONArray("slots").optJSONObject(3).optString("modelId"));
    }

    @Test
    public void knobDragAndDpadSendTheValue() {
        nano();
        NativeParameterBar threshold = (NativeParameterBar) app.find("阈值");
        float width = threshold.getWidth();
        // Threshold spans -90..0 dB in steps of 1: a ninth of the width is +10 dB from -45.
        threshold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        threshold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + width / 9, 5, 0));
        threshold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + width / 9, 5, 0));
        // Waits for both the pedal's value and the bar's label, so the view is known to show the
        // value it sent.
        app.await(() -> parameter(0, 0) == -35 && app.find("-35 dB") != null);
        // One D-pad step right adds one step: -35 becomes -34.
        threshold.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        app.await(() -> parameter(0, 0) == -34);
    }

    @Test
    public void switchParameterSendsOn() {
        nano();
        slot("DELAY", "节拍同步");
        app.click("节拍同步");
        app.await(() -> parameter(6, 2) == 1);
    }

    @Test
    public void listParameterSendsTheChosenOption() {
        nano();
        slot("CAB", "麦克风");
        // The spinner is the second child of the row that holds the 麦克风 label.
        NativeSpinner mic = (NativeSpinner) ((ViewGroup) app.find("麦克风").getParent()).getChildAt(1);
        mic.setSelection(2);
        // The spinner position is sent as the parameter value: position 2 gives 2.
        app.await(() -> parameter(4, 0) == 2);
    }

    @Test
    public void adjustDialogRefusesOutOfRangeThenSends() {
        nano();
        app.click("-45 dB");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = dialogField("-45");
        value.setText("-100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // -100 lies below the -90 minimum, so the dialog stays open and nothing is sent.
        assertTrue(dialog.isShowing());
        value.setText("-12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.await(() -> app.find("-12 dB") != null);
        assertEquals(-12, parameter(0, 0), 0);
    }

    @Test
    public void tunerMeterFollowsThePolledOffset() throws Exception {
        nano();
        app.click("调音表");
        // 111 Hz against A 440 is A2, 15.7 cents sharp.
        app.await(() -> app.find("A2") != null && app.find("+15.7 cent") != null);
        Field offset = NativeTunerMeter.class.getDeclaredField("offset");
        offset.setAccessible(true);
        View meter = app.find("音高偏差");
        // The meter's offset matches the cents divided by 50 within the 0.01 tolerance: +15.7
        // cents is 0.314.
        assertEquals(0.31, offset.getFloat(meter), 0.01);
        processor().getJSONObject("tuner").put("hz", 109.0);
        app.await(() -> app.find("-15.8 cent") != null);
        assertEquals(-0.32, offset.getFloat(meter), 0.01);
    }

    @Test
    public void tapSendsTheTempoOfTwoTaps() {
        nano();
        app.find("TAP").performClick();
        // A single tap only prompts for another and sends no tempo.
        assertEquals("继续点击设置速度", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        app.find("TAP").performClick();
        // Two taps 400 ms apart give 60000 / 400 = 150 beats per minute.
        app.await(() -> processor().optInt("tempo") == 150);
    }

    @Test
    public void referencePitchStepsUp() {
        nano();
        app.click("调音表");
        app.await(() -> app.find("440 Hz") != null);
        ((ViewGroup) app.find("440 Hz").getParent()).getChildAt(2).performClick();
        app.await(() -> app.find("441 Hz") != null);
        assertEquals(441, processor().optJSONObject("tuner").optDouble("reference"), 0);
    }

    @Test
    public void muteFollowsThePedal() {
        nano();
        app.click("调音表");
        app.await(() -> app.find("静音") != null);
        app.click("静音");
        // Muting must show in both the pedal's tuner state and the switch.
        app.await(() -> processor().optJSONObject("tuner").optBoolean("muted") && ((CompoundButton) app.find("静音")).isChecked());
    }

    @Test
    public void referenceOutsideItsRangeIsRefused() {
        try {
            // 456 is above the 425–455 Hz range, so validation throws before anything is sent.
            NativeEditValidation.validate("/api/processor_set", Json.object("op", "tunerSettings", "value", 456, "muted", 0), "MIDIUM6");
            fail();
        } catch (Exception refused) {
            assertEquals("参考音高范围为 425–455 Hz", refused.getMessage());
        }
    }

    @Test
    public void pedalWithoutProcessorEditingSaysSo() {
        // A MIDIUM4 connection offers no processor editing, and the tab says so instead of showing
        // controls.
        app = PedalHarness.connected("MIDIUM4");
        app.click("导航专用");
        assertNotNull(app.find("当前固件未提供 App 专用参数编辑。"));
    }
}
