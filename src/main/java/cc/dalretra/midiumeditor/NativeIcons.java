/*
 * Maps a pedal icon name to one of the app's vector drawables and loads it through
 * AppCompatResources, which handles vector drawables. Each icon name is matched as an exact,
 * case-sensitive string.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

final class NativeIcons {
    static Drawable drawable(Context context, String name) {
        int icon;
        // A null name becomes the empty string so that switching on a String cannot throw. The
        // empty string matches no case and takes the default branch.
        switch (name == null ? "" : name) {
            case "fx_activity": icon = R.drawable.pedal_fx_activity; break;
            case "fx_audio_waveform": icon = R.drawable.pedal_fx_audio_waveform; break;
            case "fx_waves": icon = R.drawable.pedal_fx_waves; break;
            case "fx_trending_up": icon = R.drawable.pedal_fx_trending_up; break;
            case "fx_repeat_2": icon = R.drawable.pedal_fx_repeat_2; break;
            case "fx_layers_2": icon = R.drawable.pedal_fx_layers_2; break;
            case "sliders_horizontal": icon = R.drawable.pedal_sliders_horizontal; break;
            case "fx_sliders_vertical": icon = R.drawable.pedal_fx_sliders_vertical; break;
            case "fx_infinity": icon = R.drawable.pedal_fx_infinity; break;
            case "fx_circle_dashed": icon = R.drawable.pedal_fx_circle_dashed; break;
            case "fx_move_vertical": icon = R.drawable.pedal_fx_move_vertical; break;
            case "kpp_gate": icon = R.drawable.pedal_kpp_gate; break;
            case "kpp_compressor": icon = R.drawable.pedal_kpp_compressor; break;
            case "kpp_distortion": icon = R.drawable.pedal_kpp_distortion; break;
            case "kpp_amp": icon = R.drawable.pedal_kpp_amp; break;
            case "kpp_cab": icon = R.drawable.pedal_kpp_cab; break;
            case "kpp_delay": icon = R.drawable.pedal_kpp_delay; break;
            case "kpp_reverb": icon = R.drawable.pedal_kpp_reverb; break;
            case "kpp_chorus": icon = R.drawable.pedal_kpp_chorus; break;
            // Any unlisted name, including null, falls back to the waves icon. The icon variable
            // is therefore set on every path before it is used.
            default: icon = R.drawable.pedal_fx_waves; break;
        }
        // Only the drawable is looked up here. Tinting and sizing are left to the caller.
        return AppCompatResources.getDrawable(context, icon);
    }
}
