/*
 * Checks a JSON edit request and throws an exception with a user-facing message at the first rule
 * it breaks. It first builds a map from integer field names to inclusive ranges, with bounds
 * adjusted by request path, the body's "type" and "op" values and the device model. It then
 * range-checks each mapped field that the body contains. Last come name byte limits, colour and
 * SysEx hex formats, minimum/maximum ordering, the tuner frequency and a reserved CC pair.
 */
package cc.dalretra.midiumeditor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeEditValidation {
    /**
     * A missing "type" or "op" becomes an empty string through optString, so no type- or
     * op-specific branch matches it.
     */
    static void validate(String path, JSONObject body, String model) throws Exception {
        String type = body.optString("type"), op = body.optString("op");
        // Allowed inclusive [min, max] range per integer field
        Map<String, long[]> ranges = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so fields are checked and reported in that order. A
        // later put on an existing key replaces its bounds but keeps its original position.
        for (String key : Arrays.asList("inputChannel", "outputChannel", "deviceChannel", "expChannel", "rch")) ranges.put(key, new long[]{1, 16});
        for (String key : Arrays.asList("cc", "inputNumber", "outputNumber", "outputValue", "minValue", "maxValue", "minimum", "maximum", "rcc", "rv")) ranges.put(key, new long[]{0, 127});
        for (String key : Arrays.asList("dm", "delayMs")) ranges.put(key, new long[]{0, 60000});
        ranges.put("periodMs", new long[]{100, 60000});
        ranges.put("cycleGroup", new long[]{0, 9});
        ranges.put("shape", new long[]{0, 5});
        ranges.put("sync", new long[]{0, 1});
        ranges.put("division", new long[]{0, 6});
        ranges.put("bank", new long[]{1, 16});
        ranges.put("page", new long[]{1, 2});
        ranges.put("profile", new long[]{0, 3});
        ranges.put("loop1Mode", new long[]{0, 2});
        ranges.put("loop2Mode", new long[]{0, 2});
        ranges.put("bpm", new long[]{0, 300});
        ranges.put("targetType", new long[]{0, 7});
        ranges.put("rt", new long[]{0, 7});
        ranges.put("expType", new long[]{0, 9});
        ranges.put("triggerColor", new long[]{0, 24});
        for (String key : Arrays.asList("targetFunction", "expFunction", "rf")) ranges.put(key, new long[]{0, 65535});
        if (path.equals("/api/midi_remote")) {
            // MIDIUM6 allows foot 0–5 and other models allow 0–3.
            ranges.put("foot", new long[]{0, model.equals("MIDIUM6") ? 5 : 3});
            ranges.put("action", new long[]{0, 5});
            ranges.put("value", new long[]{0, 127});
        }
        ranges.put("doubleTapIntervalMs", new long[]{100, 500});
        ranges.put("kppLevel", new long[]{1, 3});
        ranges.put("espNowChannel", new long[]{1, 13});
        if (path.equals("/api/set_external")) {
            // The upper bound for number depends on type: RELAY or LOOP allow 0–1, SYSEX 0–49, HID
            // 0–115, and any other type 0–127.
            ranges.put("action", new long[]{0, 4});
            ranges.put("number", new long[]{0, type.equals("RELAY") || type.equals("LOOP") ? 1
                    : type.equals("SYSEX") ? 49 : type.equals("HID") ? 115 : 127});
            ranges.put("value", new long[]{0, 127});
        }
        if (path.equals("/api/set_converter")) ranges.put("type", new long[]{0, 8});
        // A numeric type such as 8 is read by optString as the text "8", so comparing against "8"
        // matches it.
        if (path.equals("/api/set_converter") && type.equals("8")) {
            ranges.put("outputChannels", new long[]{1, 65535});
            ranges.put("blockedTypes", new long[]{0, 63});
        }
        // Whitespace is stripped first, so "F0 7E 01 F7" becomes 8 hex characters, which is 4
        // bytes. A length of 4 to 256 characters allows 2 to 128 bytes, and delete requests skip
        // the check.
        if (path.equals("/api/set_converter") && !op.equals("delete") && type.equals("7")) {
            String hex = body.optString("inputSysEx").replaceAll("\\s", "");
            if (hex.length() < 4 || hex.length() > 256 || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")
                    || !hex.substring(0, 2).equalsIgnoreCase("F0") || !hex.substring(hex.length() - 2).equalsIgnoreCase("F7"))
                throw new Exception("SysEx 必须包含 F0 和 F7，最多 128 字节");
            // Bytes between F0 and F7 must be 7-bit data bytes
            for (int i = 2; i < hex.length() - 2; i += 2) {
                // The loop runs from just after F0 to just before F7, so an inner byte such as
                // "80" (128) is rejected.
                if (Integer.parseInt(hex.substring(i, i + 2), 16) >= 128) throw new Exception("SysEx 格式无效");
            }
        }
        // ports and channels are bounded only when the body also has a "channel" field.
        if (path.equals("/api/set_route") && body.has("channel")) {
            ranges.put("ports", new long[]{0, 7});
            ranges.put("channels", new long[]{0, 65535});
        }
        // For set_message with a type outside the four note-style types, channel may be 0–255; for
        // example, SYSEX gives lower 0 and upper 255. Otherwise it is 1–16. Neither range is
        // applied on processor_set or to TITLE.
        if (!path.equals("/api/processor_set") && !type.equals("TITLE"))
            ranges.put("channel", new long[]{!path.equals("/api/set_message") || Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type) ? 1 : 0,
                    path.equals("/api/set_message") && !Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type) ? 255 : 16});
        if (path.equals("/api/set_message")) {
            if (Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type)) {
                ranges.put("number", new long[]{0, 127});
                ranges.put("value", new long[]{0, 127});
            }
            if (type.equals("REALTIME")) ranges.put("number", new long[]{0, 5});
            if (type.equals("SYSEX")) ranges.put("number", new long[]{0, 49});
            if (type.equals("PAGE") || type.equals("BANK")) ranges.put("number", new long[]{0, 2});
            if (type.equals("WAVEFORM")) {
                ranges.put("number", new long[]{0, 3});
                ranges.put("value", new long[]{0, 4});
            }
            if (type.equals("LOOP")) {
                ranges.put("number", new long[]{0, 1});
                ranges.put("value", new long[]{0, 2});
            }
            if (type.equals("CLOCK")) {
                ranges.put("number", new long[]{0, 2});
                ranges.put("bpm", new long[]{30, 300});
            }
            // relayBpm is limited to 30–220 only for relayAction 1, and value to 0–3 only for
            // relayAction 6.
            if (type.equals("RELAY") && body.has("relayAction")) {
                ranges.put("relayAction", new long[]{0, 6});
                ranges.put("number", new long[]{0, 1});
                if (body.optInt("relayAction") == 1) ranges.put("relayBpm", new long[]{30, 220});
                if (body.optInt("relayAction") == 6) ranges.put("value", new long[]{0, 3});
            }
        }
        // Each value must read as an optional minus sign followed by digits, so "12.0" fails. A
        // digit string too long for a long also fails parsing and is reported as not an integer.
        for (Map.Entry<String, long[]> range : ranges.entrySet()) if (body.has(range.getKey())) {
            String text = body.optString(range.getKey()); long number;
            try { if (!text.matches("-?[0-9]+")) throw new NumberFormatException(); number = Long.parseLong(text); } catch (NumberFormatException ignored) { throw new IOException(range.getKey() + " 必须为整数"); }
            if (number < range.getValue()[0] || number > range.getValue()[1])
                throw new IOException(range.getKey() + " 必须在 " + range.getValue()[0] + "–" + range.getValue()[1] + " 之间");
        }
        for (String field : Arrays.asList("name", "loop1Name", "loop2Name", "triggerName", "title", "heading")) {
            if (!body.has(field)) continue;
            String name = body.getString(field);
            // Byte limits are 63 for title and heading; 9 for triggerName, either loop name, or
            // any name on set_preset; 17 on set_sysex; and 21 otherwise. Because limits count
            // UTF-8 bytes, four 3-byte CJK characters (12 bytes) exceed a limit of 9.
            int maxBytes = (field.equals("title") || field.equals("heading")
                    ? 63
                    : (field.equals("triggerName") || field.startsWith("loop") || path.equals("/api/set_preset")
                    ? 9
                    : (path.equals("/api/set_sysex") ? 17 : 21)));
            // Title and heading reject only NUL; every other name also rejects control characters
            // 0x00–0x1F and 0x7F.
            if (name.getBytes(StandardCharsets.UTF_8).length > maxBytes || name.indexOf(0) >= 0 ||
                    ((!field.equals("title") && !field.equals("heading") && name.matches("(?s).*[\\x00-\\x1f\\x7f].*"))))
                throw new IOException("名称过长或包含无效字符（最多 " + maxBytes + " 字节）");
        }
        // The colour must be exactly "#" followed by six hex digits, such as "#1A2B3C".
        if (body.has("color") && !body.optString("color").matches("#[0-9a-fA-F]{6}")) throw new IOException("颜色格式无效");
        if (path.equals("/api/set_sysex") && body.has("hex")) {
            String hex = body.optString("hex");
            // Each hex pair must be followed by whitespace or the end of the string, so "F0 F7"
            // passes and "F0F7" fails. An empty or blank string passes, and more than 128 pairs
            // fails.
            if (!hex.matches("(?i)([0-9a-f]{2}(\\s+|$))*") || (!hex.trim().isEmpty() && hex.trim().split("\\s+").length > 128))
                throw new IOException("SysEx 必须为不超过 128 字节的十六进制数据");
        }
        if (body.has("minimum") && body.has("maximum") && body.optInt("minimum") > body.optInt("maximum"))
            throw new IOException("最小值不能大于最大值");
        // A missing or non-numeric value defaults to NaN, which fails the finite check. The
        // inclusive range is 425–455 Hz.
        if (path.equals("/api/processor_set") && op.equals("tunerSettings")) {
            double hz = body.optDouble("value", Double.NaN);
            if (!Double.isFinite(hz) || hz < 425 || hz > 455) throw new IOException("参考音高范围为 425–455 Hz");
        }
        // The CC20/CC21 rejection applies only when enabled is 1.
        if (path.equals("/api/midi_remote") && model.equals("MIDIUM6") &&
                body.optInt("enabled") == 1 && (body.optInt("cc") == 20 || body.optInt("cc") == 21))
            throw new IOException("CC20 / CC21 已保留给音频 Loop");
    }
}
