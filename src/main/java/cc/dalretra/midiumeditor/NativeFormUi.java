package cc.dalretra.midiumeditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Factory for the workspace's form widgets. Every label passes through NativeLanguage.text before
 * it is shown.
 */
final class NativeFormUi {
    final Context context;
    NativeFormUi(Context context) { this.context = context; }
    int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    LinearLayout column() { LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    GradientDrawable background(int color, int radius) { GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    TextView text(String value, int size, int color) { TextView view = new TextView(context);
        view.setText(NativeLanguage.text(value));
        view.setTextSize(size); view.setTextColor(color); return view; }
    void section(LinearLayout parent, String label) {
        TextView title = text(label, 14, 0xffb4b4b4); title.setPadding(dp(4), dp(22), dp(4), dp(10));
        parent.addView(title);
    }
    /**
     * Adds the card to the parent and returns it so the caller can fill it.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout frame = column(); frame.setPadding(dp(16), dp(8), dp(16), dp(8));
        frame.setBackground(background(0xff0d0d0d, 16));
        parent.addView(frame, new LinearLayout.LayoutParams(-1, -2)); return frame;
    }
    MaterialSwitch toggle(LinearLayout parent, String label, boolean checked) {
        MaterialSwitch value = new MaterialSwitch(context); value.setText(NativeLanguage.text(label));
        value.setTextSize(16); value.setTextColor(Color.WHITE);
        value.setChecked(checked); value.setMinHeight(dp(54)); value.setPadding(0, dp(6), 0, dp(6));
        value.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // ColorStateList uses the first matching state set, so the checked state comes first and
        // the empty set acts as the fallback.
        value.setTrackTintList(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { 0xff126fae, 0xff62626a }));
        parent.addView(value, new LinearLayout.LayoutParams(-1, -2));
        return value;
    }
    /**
     * Unlike card and toggle, the button is not added to a parent. Callers place it, for example
     * with action.
     */
    MaterialButton button(String label, boolean primary, Runnable action) {
        MaterialButton value = new MaterialButton(context);
        value.setText(NativeLanguage.text(label));
        value.setAllCaps(false);
        value.setTextSize(15);
        // TextView's minimum width and View's minimum width are separate limits. Both must be zero
        // for short labels to shrink the button.
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setPadding(dp(12), 0, dp(12), 0);
        // The negated attribute matches the disabled state, which is listed first so it wins over
        // the empty fallback.
        value.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { 0xff929292, 0xffffffff }));
        value.setBackgroundTintList(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { 0xff393939, primary ? 0xff126fae : 0xff3b3b3b }));
        value.setCornerRadius(dp(12));
        // Zero insets make the 46dp minimum height the visible height.
        value.setInsetTop(0);
        value.setInsetBottom(0);
        value.setMinHeight(dp(46));
        value.setOnClickListener(view -> action.run());
        return value;
    }
    void action(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12); parent.addView(child, params);
    }
    /**
     * Applies to the whole subtree. Enabling re-enables every descendant, regardless of any state
     * it had before.
     */
    void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) enabled(group.getChildAt(index), value);
        }
    }
}
