/*
 * Translates Chinese UI text to English when English is chosen, using a phrase table loaded from
 * the native/en.json asset. initialize must run before toggle, or before text is used with English
 * on. It sets the application context, reads the saved choice and fills the shared static table,
 * which is filled only once; later calls only re-read the choice. text tries an exact match first,
 * then trimming, then splitting on separators, then a longest-first prefix or suffix match.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeLanguage {
    private static final Map<String, String> words = new HashMap<>();
    private static final List<String> keys = new ArrayList<>();
    private static Context app;
    private static boolean english;

    static void initialize(Context context) {
        app = context.getApplicationContext();
        english = app.getSharedPreferences("app-language", Context.MODE_PRIVATE)
            .getBoolean("english", false);
        if (!words.isEmpty()) return;
        try (InputStream input = app.getAssets().open("native/en.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            JSONObject object = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String key = names.next();
                words.put(key, object.getString(key));
            }
            keys.addAll(words.keySet());
            // Longest keys come first, so prefix and suffix matching uses the longest phrase that
            // fits.
            keys.sort((first, second) -> Integer.compare(second.length(), first.length()));
        } catch (Exception error) {
            // A missing or malformed asset stops with an unchecked exception rather than leaving
            // translations quietly switched off.
            throw new IllegalStateException("Missing app translations", error);
        }
    }

    static boolean isEnglish() {
        return english;
    }

    static void toggle() {
        english = !english;
        app.getSharedPreferences("app-language", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("english", english)
            .apply();
    }

    static boolean hasChinese(String value) {
        for (char character : value.toCharArray()) {
            // Only the CJK Unified Ideographs block U+4E00–U+9FFF counts. Text with no such
            // character is returned unchanged by text.
            if (character >= 0x4e00 && character <= 0x9fff) return true;
        }
        return false;
    }

    static String text(CharSequence source) {
        if (source == null) return "";
        String value = source.toString();
        if (!english || !hasChinese(value)) return value;
        String exact = words.get(value);
        if (exact != null) return exact;
        String trimmed = value.trim();
        // Surrounding whitespace is kept as it is, and only the inner text is translated.
        if (!trimmed.equals(value)) {
            int start = value.indexOf(trimmed);
            return value.substring(0, start)
                + text(trimmed)
                + value.substring(start + trimmed.length());
        }
        // Only the first separator found is split on, and each part is translated on its own. The
        // -1 limit keeps empty trailing parts, so the joined string keeps its shape.
        for (String separator : new String[] {" · ", "\n"}) {
            if (value.contains(separator)) {
                String[] parts = value.split(Pattern.quote(separator), -1);
                for (int index = 0; index < parts.length; index++) {
                    parts[index] = text(parts[index]);
                }
                return TextUtils.join(separator, parts);
            }
        }
        for (String key : keys) {
            // Single-character keys are never used as a prefix or suffix.
            if (key.length() < 2) continue;
            // A match counts only when the rest of the string holds no Chinese. The leftover, such
            // as a number, is copied as it is.
            if (value.startsWith(key) && !hasChinese(value.substring(key.length()))) {
                return words.get(key) + value.substring(key.length());
            }
            if (value.endsWith(key) && !hasChinese(value.substring(0, value.length() - key.length()))) {
                return value.substring(0, value.length() - key.length()) + words.get(key);
            }
        }
        // Text that matches nothing is returned in Chinese.
        return value;
    }

    static String[] items(String[] values) {
        // Works on a clone, so the caller's array is not changed.
        String[] result = values.clone();
        for (int index = 0; index < result.length; index++) {
            result[index] = text(result[index]);
        }
        return result;
    }
}
