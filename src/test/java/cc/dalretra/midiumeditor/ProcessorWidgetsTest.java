/*
 * Exercises NativeParameterBar, NativeKnob and NativeTunerMeter directly, without an activity,
 * against their value rules: snapping to the step grid, clamping to the range, and handling
 * non-finite values. The change callback appends to changes and the finish callback counts
 * finishes; JUnit creates a new instance for each test, so both start empty every time.
 * NativeTunerMeter's private offset is read by reflection.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The value rules of the processor tab's knob, parameter bar and tuner meter. */
@RunWith(RobolectricTestRunner.class)
public class ProcessorWidgetsTest {
    /**
     * Receives every value passed to the change callback, in order.
     */
    private final List<Double> changes = new ArrayList<>();
    private int finishes;

    /** A 100 px bar over 0.25..10.25 with step 0.5: a full-width drag covers the whole range. */
    private NativeParameterBar bar() {
        // Starts at the minimum, 0.25; on a 100 px layout each pixel is 10 / 100 = 0.1 of value.
        NativeParameterBar bar = new NativeParameterBar(RuntimeEnvironment.getApplication(), "Gain", 0.25, 0.25, 10.25, 0.5,
            changes::add, () -> finishes++);
        bar.layout(0, 0, 100, 50);
        return bar;
    }

    private static void touch(NativeKnob knob, int action, float x) {
        // y stays at 25, the middle of the 50 px height, so only x moves.
        knob.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 25, 0));
    }

    @Test
    public void dragSnapsToTheGridFromMinimumAndClamps() {
        NativeParameterBar bar = bar();
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        // +33 px is +3.3 from 0.25 = 3.55, which lies on no 0.5 step; the grid from 0.25 gives 3.75.
        touch(bar, MotionEvent.ACTION_MOVE, 43);
        assertEquals(3.75, bar.value, 1e-9);
        // 400 px lies far past the right edge, so the value clamps to the 10.25 maximum.
        touch(bar, MotionEvent.ACTION_MOVE, 400);
        assertEquals(10.25, bar.value, 1e-9);
        touch(bar, MotionEvent.ACTION_UP, 400);
        // Only the two snapped values are reported; the release adds no value but ends the gesture
        // once.
        assertEquals(List.of(3.75, 10.25), changes);
        assertEquals(1, finishes);
        // D-pad right at the maximum stays there; outside values from the device are clamped and
        // non-finite ones ignored.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(10.25, bar.value, 1e-9);
        bar.updateValue(-3);
        assertEquals(0.25, bar.value, 1e-9);
        bar.updateValue(Double.NaN);
        assertEquals(0.25, bar.value, 1e-9);
        NativeKnob knob = new NativeKnob(RuntimeEnvironment.getApplication(), 5, 0, 10, 0.1, changes::add, () -> finishes++);
        knob.updateValue(12);
        // A device value above the knob's 0–10 range clamps to 10.
        assertEquals(10, knob.value, 1e-9);
    }

    @Test
    public void cancelledGestureIgnoresTheRestOfTheDrag() {
        NativeParameterBar bar = bar();
        boolean[] clicked = {false};
        bar.setOnClickListener(v -> clicked[0] = true);
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        touch(bar, MotionEvent.ACTION_MOVE, 30);
        bar.cancelGesture();
        touch(bar, MotionEvent.ACTION_MOVE, 90);
        touch(bar, MotionEvent.ACTION_UP, 90);
        // The 20 px move before the cancel gives 0.25 + 2.0 = 2.25, which is on the grid; the
        // later moves and the release leave it unchanged.
        assertEquals(2.25, bar.value, 1e-9);
        assertEquals(0, finishes);
        // After the cancel, the release neither counts as a click nor calls the finish callback.
        assertFalse(clicked[0]);
        assertFalse(bar.isPressed());
    }

    @Test
    public void tunerMeterClampsItsOffset() throws Exception {
        NativeTunerMeter meter = new NativeTunerMeter(RuntimeEnvironment.getApplication());
        Field offset = NativeTunerMeter.class.getDeclaredField("offset");
        offset.setAccessible(true);
        meter.update(2.5, true);
        assertEquals(1f, offset.getFloat(meter), 0);
        meter.update(-7, true);
        assertEquals(-1f, offset.getFloat(meter), 0);
        meter.update(Double.POSITIVE_INFINITY, true);
        // Offsets clamp to −1..1, and an infinite input sets 0 instead of a clamped edge.
        assertEquals(0f, offset.getFloat(meter), 0);
    }
}
