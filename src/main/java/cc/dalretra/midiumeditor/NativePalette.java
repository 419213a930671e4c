/*
 * Offers colour choices through dialogs: a five-column grid of preset swatches, plus a
 * hue/saturation/brightness picker for pedal colours. choose builds the dialog, adds one button
 * per preset and, on a tap, closes the dialog before passing the pick to the callback. In trigger
 * mode the grid starts with a default swatch and the callback receives a swatch index as text.
 * Otherwise the callback receives a #RRGGBB string. icon maps pedal icon names to fixed ARGB
 * tints, with a grey fallback.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;
import java.util.function.Consumer;

final class NativePalette {
    /**
     * Presets in grid order, five per row. Dialog swatch i uses COLORS[i - 1] because index 0 is
     * reserved for the default swatch.
     */
    static final String[] COLORS = {
        "#FF4D4D", "#D93651", "#FF8A66", "#FF9F43", "#D99C21",
        "#FFD166", "#52FFA8", "#38C976", "#1FA588", "#00D2DC",
        "#66E0FF", "#17B3EB", "#4F8CFF", "#3259C6", "#7E6AFF",
        "#B28DFF", "#9D4EDD", "#C751C0", "#FF5CA8", "#FF9BC7",
        "#FFFFFF", "#D5DEE8", "#8192A6", "#405367"
    };

    static int icon(String name) {
        switch (name) {
            case "kpp_gate": return 0xffbcb348;
            case "kpp_compressor": return 0xffb28dff;
            case "kpp_distortion": return 0xffdc9b45;
            case "kpp_amp": return 0xffc99740;
            case "kpp_cab": return 0xffc879aa;
            case "kpp_delay": return 0xff83c565;
            case "kpp_chorus": return 0xff5baed2;
            case "kpp_reverb": return 0xffd18355;
            case "fx_sliders_vertical": return 0xff4f8cff;
            default: return 0xff8192a6;
        }
    }

    static void choose(
        Context context,
        String current,
        boolean trigger,
        Consumer<String> callback) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        // Density is rounded to a whole factor, so every size below is a whole multiple of it.
        int scale = Math.round(context.getResources().getDisplayMetrics().density);
        int padding = scale * 8;
        grid.setPadding(padding * 2, padding, padding * 2, padding);
        // The custom-colour action is wired only outside trigger mode, so trigger colours can be
        // picked only from the presets.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
            .setTitle(NativeLanguage.text(trigger ? "触发颜色" : "踩钉颜色"))
            .setView(grid)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setNeutralButton(NativeLanguage.text(trigger ? null : "自定义"),
                trigger ? null : (item, which) -> custom(context, current, callback))
            .create();
        // Trigger mode starts at 0 to add the default swatch. The loop runs up to COLORS.length
        // inclusive because swatch i shows COLORS[i - 1].
        int first = trigger ? 0 : 1;
        for (int index = first; index <= COLORS.length; index++) {
            MaterialButton swatch = new MaterialButton(context);
            swatch.setText(NativeLanguage.text(index == 0 ? "默认" : ""));
            swatch.setContentDescription(NativeLanguage.text(index == 0 ? "默认颜色" : "颜色 " + index));
            swatch.setMinWidth(0);
            swatch.setMinimumWidth(0);
            swatch.setCornerRadius(padding);
            swatch.setBackgroundTintList(
                ColorStateList.valueOf(index == 0 ? 0xff30353e : Color.parseColor(COLORS[index - 1])));
            // Copy of the loop index that the click lambda can capture.
            int selectedIndex = index;
            swatch.setOnClickListener(view -> {
                dialog.dismiss();
                // Trigger picks return the index as text: "0" for the default and "1" to "24" for
                // presets. Pedal picks return the hex string itself.
                callback.accept(
                    trigger ? String.valueOf(selectedIndex) : COLORS[selectedIndex - 1]);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = scale * 44;
            params.height = scale * 44;
            int margin = scale * 3;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        dialog.show();
    }

    private static void custom(
        Context context, String current, Consumer<String> callback) {
        int initial;
        try {
            // A null or unparsable current colour falls back to a fixed blue starting point.
            initial = Color.parseColor(current);
        } catch (Exception error) {
            initial = 0xff347dd1;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(initial, hsv);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(context.getResources().getDisplayMetrics().density * 22);
        layout.setPadding(padding, padding, padding, padding);
        TextView preview = new TextView(context);
        preview.setHeight(padding * 3);
        preview.setBackgroundColor(initial);
        layout.addView(preview);
        String[] labels = {"色相", "饱和度", "亮度"};
        for (int index = 0; index < 3; index++) {
            TextView label = new TextView(context);
            label.setText(NativeLanguage.text(labels[index]));
            layout.addView(label);
            SeekBar bar = new SeekBar(context);
            bar.setMax(index == 0 ? 360 : 100);
            // The hue bar covers 0–360 degrees. The saturation and brightness bars map 0–100 onto
            // 0–1.
            bar.setProgress(Math.round(index == 0 ? hsv[index] : hsv[index] * 100));
            int channel = index;
            bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                        // All three listeners write into the same hsv array that the OK button
                        // later reads, so it holds the latest slider positions. Moving the hue bar
                        // rounds hue to whole degrees.
                        hsv[channel] = channel == 0 ? progress : progress / 100f;
                        preview.setBackgroundColor(Color.HSVToColor(hsv));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            layout.addView(bar);
        }
        // On OK, alpha is masked off and the colour is written as six upper-case hex digits, so
        // 0xff347dd1 becomes #347DD1.
        new MaterialAlertDialogBuilder(context)
            .setTitle(NativeLanguage.text("自定义颜色"))
            .setView(layout)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setPositiveButton(NativeLanguage.text("确定"),
                (dialog, which) -> callback.accept(
                    String.format(Locale.ROOT, "#%06X", Color.HSVToColor(hsv) & 0xffffff)))
            .show();
    }
}
