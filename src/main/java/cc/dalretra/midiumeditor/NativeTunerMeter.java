/*
 * Draws a horizontal pitch-offset meter: a thin track, a fixed center tick, and a blue marker
 * shifted left or right in proportion to the offset, drawn only while a signal is present. Callers
 * push readings through update, which clamps them and repaints only on change.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class NativeTunerMeter extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offset;
    private boolean signal;

    NativeTunerMeter(Context context) {
        super(context);
        setContentDescription("音高偏差");
    }

    void update(double value, boolean signal) {
        // Non-finite input reads as centered, and other values clamp to [-1, 1], so 2.5 becomes 1
        // and pins the marker to the right end.
        float safe = !Double.isFinite(value) ? 0f : (float)Math.max(-1, Math.min(1, value));
        // Skipping invalidate here avoids a redraw when repeated readings change nothing.
        if (safe == offset && this.signal == signal) return;
        offset = safe;
        this.signal = signal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float middle = getHeight() / 2f;
        float center = getWidth() / 2f;
        paint.setColor(0xFF454A54);
        canvas.drawRoundRect(0, middle - 2f * density, getWidth(), middle + 2f * density,
                2f * density, 2f * density, paint);
        paint.setColor(0xFF8A919E);
        canvas.drawRect(center - density / 2f, middle - 9f * density,
                center + density / 2f, middle + 9f * density, paint);
        if (signal) {
            // The half-width is reduced by 4dp so the 4dp-wide marker stays inside the view; an
            // offset of -1 puts its center 4dp from the left edge.
            float distance = (getWidth() / 2f - 4f * density) * offset;
            float markerCenter = center + distance;
            paint.setColor(NativeTheme.BLUE);
            canvas.drawRoundRect(markerCenter - 2f * density, middle - 11f * density,
                    markerCenter + 2f * density, middle + 11f * density,
                    2f * density, 2f * density, paint);
        }
    }
}
