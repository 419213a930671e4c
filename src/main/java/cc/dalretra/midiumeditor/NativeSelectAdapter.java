/*
 * Supplies text rows for a spinner: a compact dark closed view with a down arrow, and taller
 * dropdown rows in which the current selection is painted blue with a check mark.
 * NativeSpinner.setAdapter calls bind, which records the spinner so dropdown rows can compare
 * against its selected position and ask it to scroll to the top. Every row is a new TextView,
 * recycled views are ignored, and item text passes through NativeLanguage.text before display.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;
import java.util.function.IntSupplier;

final class NativeSelectAdapter extends ArrayAdapter<String> {
  /**
   * Returns -1 until bind runs, so no dropdown row is marked as current.
   */
  private IntSupplier selected = () -> -1;
  private Spinner owner;

  NativeSelectAdapter(Context context, String[] values) {
    super(context, android.R.layout.simple_spinner_dropdown_item, values);
  }

  NativeSelectAdapter(Context context, List<String> values) {
    this(context, values.toArray(new String[0]));
  }

  void bind(Spinner view) {
    owner = view;
    selected = view::getSelectedItemPosition;
  }

  /**
   * Converts density-independent pixels to pixels; for example, 10 at density 2.0 gives 20.
   */
  private int dp(int value) {
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }

  private GradientDrawable background(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  @Override public View getView(int index, View recycled, ViewGroup parent) {
    TextView view = row(index, false);
    view.setBackground(background(0xFF181818, 10));
    // mutate keeps the tint from changing the shared drawable state used by other views.
    Drawable arrow = AppCompatResources.getDrawable(getContext(), R.drawable.native_down).mutate();
    arrow.setTint(0xFFA4A4A4);
    arrow.setBounds(0, 0, dp(12), dp(12));
    view.setCompoundDrawables(null, null, arrow, null);
    view.setCompoundDrawablePadding(dp(10));
    return view;
  }

  @Override public View getDropDownView(int index, View recycled, ViewGroup parent) {
    // Lets a NativeSpinner scroll the list to its first row when a template entry is pending.
    if (owner instanceof NativeSpinner) ((NativeSpinner) owner).revealTemplate(parent);
    TextView view = row(index, true);
    boolean current = index == selected.getAsInt();
    view.setBackground(background(current ? NativeTheme.BLUE : 0xFF181818, 8));
    if (current) {
      Drawable check = AppCompatResources.getDrawable(getContext(), R.drawable.native_check).mutate();
      check.setTint(Color.WHITE);
      check.setBounds(0, 0, dp(16), dp(16));
      view.setCompoundDrawables(null, null, check, null);
      view.setCompoundDrawablePadding(dp(12));
    }
    view.setSelected(current);
    return view;
  }

  private TextView row(int index, boolean dropdown) {
    TextView view = new TextView(getContext());
    view.setText(NativeLanguage.text(getItem(index)));
    view.setTextColor(0xFFEEEEEE);
    view.setTextSize(dropdown ? 15 : 14);
    view.setGravity(android.view.Gravity.CENTER_VERTICAL);
    // Dropdown rows allow three lines and the closed view two, each ending in an ellipsis.
    view.setMaxLines(dropdown ? 3 : 2);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setPadding(dp(14), dp(dropdown ? 10 : 4), dp(14), dp(dropdown ? 10 : 4));
    view.setMinHeight(dp(dropdown ? 50 : 46));
    return view;
  }
}
