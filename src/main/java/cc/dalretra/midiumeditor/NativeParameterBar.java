/*
 * A flat, labelled bar version of the knob. It keeps NativeKnob's drag, key and accessibility
 * handling, and changes only the drag distance and the drawing. The filled width shows where the
 * value sits in the range, and the label is drawn over it from the left.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.function.DoubleConsumer;

final class NativeParameterBar extends NativeKnob {
    private final String label;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();

    NativeParameterBar(
        Context context,
        String label,
        double value,
        double minimum,
        double maximum,
        double step,
        DoubleConsumer changed,
        Runnable finished) {
        super(context, value, minimum, maximum, step, changed, finished);
        this.label = label;
        setContentDescription(label);
        // Text size uses scaledDensity, so the label follows the user's font scale.
        textPaint.setTextSize(
            getResources().getDisplayMetrics().scaledDensity * 13);
        textPaint.setColor(0xffe4ebf5);
    }

    @Override
    protected float gestureSpan() {
        // One full bar width covers the whole range. The floor of 1 avoids dividing by zero before
        // layout has given the bar a width.
        return Math.max(1, getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(rect, 12 * density, 12 * density, paint);
        clip.reset();
        clip.addRoundRect(rect, 12 * density, 12 * density, Path.Direction.CW);
        int saveCount = canvas.save();
        // Clipping to the rounded rectangle keeps the square-cornered fill inside the rounded
        // corners.
        canvas.clipPath(clip);
        double progress = maximum > minimum
            ? Math.max(
                0,
                Math.min(
                    1,
                    (value - minimum) / (maximum - minimum)))
            : 0;
        // A disabled bar draws its fill in grey instead of the theme blue.
        paint.setColor(isEnabled() ? NativeTheme.BLUE : 0xff3b3b3b);
        canvas.drawRect(0, 0, (float) (getWidth() * progress), getHeight(), paint);
        canvas.restoreToCount(saveCount);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The label is cut with an ellipsis so it leaves 100dp free at the right edge.
        CharSequence title = TextUtils.ellipsize(
            label,
            textPaint,
            Math.max(0, getWidth() - 100 * density),
            TextUtils.TruncateAt.END);
        // Offsetting the baseline by half of ascent plus descent centres the text vertically in
        // the bar.
        canvas.drawText(
            title.toString(),
            14 * density,
            getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f,
            textPaint);
    }
}
