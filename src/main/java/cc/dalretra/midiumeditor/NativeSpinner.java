/*
 * Draws a borderless dropdown spinner with a rounded dark popup as wide as itself. When the first
 * item is "TEMPLATE", performClick sets a pending flag. While building dropdown rows,
 * NativeSelectAdapter calls revealTemplate, which clears the flag and scrolls the list to the top
 * once.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

final class NativeSpinner extends AppCompatSpinner {
  private boolean templateTopPending;

  void revealTemplate(ViewGroup parent) {
    if (!templateTopPending || !(parent instanceof ListView)) return;
    ListView list = (ListView) parent;
    templateTopPending = false;
    // Posted so the scroll runs after the current row creation finishes.
    list.post(() -> list.setSelectionFromTop(0, 0));
  }

  NativeSpinner(Context context) {
    super(context, null, androidx.appcompat.R.attr.spinnerStyle, android.widget.Spinner.MODE_DROPDOWN);
    float scale = getResources().getDisplayMetrics().density;
    GradientDrawable popup = new GradientDrawable();
    popup.setColor(0xFF181818);
    popup.setCornerRadius(12f * scale);
    setPopupBackgroundDrawable(new InsetDrawable(popup, Math.round(4f * scale)));
    setDropDownVerticalOffset(Math.round(6f * scale));
    setBackgroundResource(0);
    setPadding(0, 0, 0, 0);
  }

  @Override public void setAdapter(SpinnerAdapter adapter) {
    if (adapter instanceof NativeSelectAdapter) ((NativeSelectAdapter) adapter).bind(this);
    super.setAdapter(adapter);
  }

  @Override public boolean performClick() {
    templateTopPending = getAdapter() != null && getAdapter().getCount() > 0
        && "TEMPLATE".equals(getAdapter().getItem(0));
    // Matches the popup to the current width, using at least one pixel because the width is zero
    // before layout.
    setDropDownWidth(Math.max(1, getWidth()));
    return super.performClick();
  }
}
