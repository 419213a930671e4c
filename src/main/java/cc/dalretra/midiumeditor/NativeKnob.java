/*
 * Draws a rotary control for one numeric parameter and lets the user change it by a horizontal
 * drag, the D-pad left and right keys, or accessibility actions. Each path clamps the value to
 * minimum..maximum and calls the changed consumer with the new value. The finished callback runs
 * when an edit ends: on release or cancel for a drag, and at once for a key or accessibility
 * action. updateValue pushes outside values in but is ignored while the control is pressed, so a
 * drag is not overwritten. NativeParameterBar reuses this logic and overrides only gestureSpan and
 * drawing.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import java.util.function.DoubleConsumer;

class NativeKnob extends View {
    protected final double minimum;
    protected final double maximum;
    protected final double step;

    private final DoubleConsumer changed;
    private final Runnable finished;
    private final RectF arcBounds = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected double value;
    private float downX;
    private float downY;
    /**
     * Gesture state. 0 means no direction has been chosen yet, so the touch still counts as a tap.
     * 1 is a horizontal drag that edits the value. 2 is any other direction or a cancelled
     * gesture, which is ignored until the next down event.
     */
    private int axis;
    /**
     * Value at the down event. Drag results are computed from it plus the total offset since down,
     * not added up move by move.
     */
    private double start;

    NativeKnob(
        Context context,
        double value,
        double minimum,
        double maximum,
        double step,
        DoubleConsumer changed,
        Runnable finished) {
        super(context);
        this.value = value;
        this.minimum = minimum;
        this.maximum = maximum;
        // A step of zero or less is raised to 1e-6. The snapping code divides by step, so this
        // keeps it from dividing by zero or reversing direction.
        this.step = Math.max(step, 0.000001);
        this.changed = changed;
        this.finished = finished;
        setContentDescription("参数旋钮");
        setFocusable(true);
    }

    void updateValue(double value) {
        // Outside updates are dropped while a finger is down and whenever the value is NaN or
        // infinite. Values that are kept are clamped into the range.
        if (isPressed() || !Double.isFinite(value)) return;
        this.value = Math.max(minimum, Math.min(maximum, value));
        invalidate();
    }

    /**
     * Setting axis to 2 makes the rest of the current gesture neither move the value, nor click,
     * nor call finished. The next down event resets it.
     */
    void cancelGesture() {
        axis = 2;
        setPressed(false);
    }

    /**
     * Horizontal distance that spans the whole range. With a range of 0..100, a 90dp drag adds 50.
     */
    protected float gestureSpan() {
        return dp(180);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float radius = Math.min(centerX, centerY) - dp(8);
        // Fraction of the range, clamped to 0..1. An empty or inverted range is drawn as 0.
        double progress = maximum > minimum
            ? Math.max(0, Math.min(1, (value - minimum) / (maximum - minimum)))
            : 0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(65, 69, 78));
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Angles run clockwise from the positive x axis. The track starts at the lower left (135°)
        // and sweeps 270° to the lower right, leaving a gap at the bottom.
        canvas.drawArc(arcBounds, 135, 270, false, paint);
        paint.setColor(NativeTheme.BLUE);
        canvas.drawArc(arcBounds, 135, (float) (270 * progress), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(45, 48, 55));
        canvas.drawCircle(centerX, centerY, radius - dp(5), paint);
        // The pointer uses the same sweep. Progress 0.5 gives 270°, which points straight up
        // because screen y grows downward.
        double angle = Math.toRadians(135 + 270 * progress);
        paint.setStrokeWidth(dp(2));
        paint.setColor(Color.rgb(217, 228, 244));
        canvas.drawLine(
            centerX + (float) Math.cos(angle) * (radius - dp(10)),
            centerY + (float) Math.sin(angle) * (radius - dp(10)),
            centerX + (float) Math.cos(angle) * (radius - dp(22)),
            centerY + (float) Math.sin(angle) * (radius - dp(22)),
            paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                downX = event.getX();
                downY = event.getY();
                start = value;
                axis = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // The direction is chosen once, after the finger moves 7dp along either axis.
                // Horizontal wins only when the x offset is strictly larger than the y offset.
                if (axis == 0 && Math.max(Math.abs(deltaX), Math.abs(deltaY)) >= dp(7)) {
                    axis = Math.abs(deltaX) > Math.abs(deltaY) ? 1 : 2;
                    if (axis == 1) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        if (getParent() != null) {
                            // Keeps the parent from taking over a horizontal drag. This is
                            // released again on up or cancel.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (axis != 1) return true;
                double next = start + deltaX / gestureSpan() * (maximum - minimum);
                // Snaps to the grid minimum + k·step. Example: minimum 0, maximum 100, step 5,
                // start 12, and a 20dp drag over a 180dp span give 12 + 11.1 = 23.1. Then 23.1 / 5
                // rounds to 5, giving 25.
                next = minimum + Math.round((next - minimum) / step) * step;
                next = Math.max(minimum, Math.min(maximum, next));
                // changed fires only when the snapped value moves, so small jitter inside one step
                // sends nothing.
                if (next != value) {
                    value = next;
                    invalidate();
                    changed.accept(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // A touch that never passed 7dp counts as a click. A vertical gesture ends with
                // neither a click nor a finish.
                if (axis == 0) performClick();
                if (axis == 1) finished.run();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                axis = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (axis == 1) finished.run();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                axis = 0;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Because && binds tighter than ||, this reads as "not enabled, or a key other than
        // left/right". Those cases go to the default key handling.
        if (!isEnabled() || keyCode != KeyEvent.KEYCODE_DPAD_LEFT
            && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(keyCode, event);
        }
        // Keys add or subtract one step without snapping to the grid. changed and finished run on
        // every press, even when the value already sits at a bound.
        value = Math.max(
            minimum,
            Math.min(
                maximum,
                value + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step)));
        invalidate();
        changed.accept(value);
        finished.run();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports itself as a SeekBar with a float range so accessibility services offer slider
        // actions.
        info.setClassName(SeekBar.class.getName());
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
            (float) minimum,
            (float) maximum,
            (float) value));
        if (isEnabled()) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (!isEnabled()) return super.performAccessibilityAction(action, arguments);
        double next;
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            next = value + step;
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            next = value - step;
        } else if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId()
            && arguments != null
            && arguments.containsKey(
                AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)) {
            next = arguments.getFloat(
                AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
        } else {
            return super.performAccessibilityAction(action, arguments);
        }
        // A NaN or infinite progress argument is rejected before it can reach the value.
        if (!Double.isFinite(next)) return false;
        // Scroll and set-progress results use the same snap and clamp as a drag. Example:
        // set-progress to 23 with minimum 0 and step 5 stores 25.
        next = minimum + Math.round((next - minimum) / step) * step;
        value = Math.max(minimum, Math.min(maximum, next));
        invalidate();
        changed.accept(value);
        finished.run();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        return true;
    }
}
