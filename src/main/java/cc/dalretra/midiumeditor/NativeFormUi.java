/*
 * Builds styled form widgets for screens assembled in code: vertical columns, rounded cards,
 * section labels, switches and buttons, with each label passed through NativeLanguage. Methods
 * that take a parent add the new view to it; button() only returns its view, so callers place it
 * themselves, for example with action().
 */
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

final class NativeFormUi {
    final Context context;
    NativeFormUi(Context context) { this.context = context; }
    /**
     * Converts dp to pixels with the context's display density, rounding to the nearest pixel.
     */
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
     * Returns the padded inner column, so callers add their rows inside the dark rounded card.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout frame = column(); frame.setPadding(dp(16), dp(8), dp(16), dp(8));
        frame.setBackground(background(0xff0d0d0d, 16));
        parent.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return frame;
    }
    MaterialSwitch toggle(LinearLayout parent, String label, boolean checked) {
        MaterialSwitch switchView = new MaterialSwitch(context); switchView.setText(NativeLanguage.text(label));
        switchView.setTextSize(16); switchView.setTextColor(Color.WHITE);
        switchView.setChecked(checked); switchView.setMinHeight(dp(54)); switchView.setPadding(0, dp(6), 0, dp(6));
        switchView.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // The checked state is listed first because the first matching state set wins; the empty
        // set is the fallback grey track.
        switchView.setTrackTintList(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { NativeTheme.BLUE, 0xff62626a }));
        parent.addView(switchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return switchView;
    }
    MaterialButton button(String label, boolean primary, Runnable action) {
        MaterialButton buttonView = new MaterialButton(context);
        buttonView.setText(NativeLanguage.text(label));
        buttonView.setAllCaps(false);
        buttonView.setTextSize(15);
        // TextView's minimum width and View's minimum width are separate values; both are zeroed
        // so short labels give narrow buttons.
        buttonView.setMinWidth(0);
        buttonView.setMinimumWidth(0);
        buttonView.setPadding(dp(12), 0, dp(12), 0);
        // The disabled state comes first so it takes priority over the empty fallback, for both
        // the text colour and the background tint.
        buttonView.setTextColor(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { 0xff929292, Color.WHITE }));
        buttonView.setBackgroundTintList(new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { 0xff393939, primary ? NativeTheme.BLUE : 0xff3b3b3b }));
        buttonView.setCornerRadius(dp(12));
        // With the insets at zero, the tinted background fills the whole 46 dp minimum height.
        buttonView.setInsetTop(0);
        buttonView.setInsetBottom(0);
        buttonView.setMinHeight(dp(46));
        buttonView.setOnClickListener(view -> action.run());
        return buttonView;
    }
    void action(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12); parent.addView(child, params);
    }
    /**
     * Recurses through view groups so that a whole card and every control in it are enabled or
     * disabled together.
     */
    void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) enabled(group.getChildAt(index), value);
        }
    }
}
