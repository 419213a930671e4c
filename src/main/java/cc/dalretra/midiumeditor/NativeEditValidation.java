package cc.dalretra.midiumeditor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeEditValidation {
    static void validate(String path, JSONObject body, String model) throws Exception {
        String type = body.optString("type"), op = body.optString("op");
        // Allowed inclusive [min, max] range per integer field
        Map<String, long[]> r = new LinkedHashMap<>();
        for (String k : Arrays.asList("inputChannel", "outputChannel", "deviceChannel", "expChannel", "rch")) r.put(k, new long[]{1, 16});
        for (String k : Arrays.asList("cc", "inputNumber", "outputNumber", "outputValue", "minValue", "maxValue", "minimum", "maximum", "rcc", "rv")) r.put(k, new long[]{0, 127});
        for (String k : Arrays.asList("dm", "delayMs")) r.put(k, new long[]{0, 60000});
        r.put("periodMs", new long[]{100, 60000});
        r.put("cycleGroup", new long[]{0, 9});
        r.put("shape", new long[]{0, 5});
        r.put("sync", new long[]{0, 1});
        r.put("division", new long[]{0, 6});
        r.put("bank", new long[]{1, 16});
        r.put("page", new long[]{1, 2});
        r.put("profile", new long[]{0, 3});
        r.put("loop1Mode", new long[]{0, 2});
        r.put("loop2Mode", new long[]{0, 2});
        r.put("bpm", new long[]{0, 300});
        r.put("targetType", new long[]{0, 7});
        r.put("rt", new long[]{0, 7});
        r.put("expType", new long[]{0, 9});
        r.put("triggerColor", new long[]{0, 24});
        for (String k : Arrays.asList("targetFunction", "expFunction", "rf")) r.put(k, new long[]{0, 65535});
        if (path.equals("/api/midi_remote")) {
            r.put("foot", new long[]{0, model.equals("MIDIUM6") ? 5 : 3});
            r.put("action", new long[]{0, 5});
            r.put("value", new long[]{0, 127});
        }
        r.put("doubleTapIntervalMs", new long[]{100, 500});
        r.put("kppLevel", new long[]{1, 3});
        r.put("espNowChannel", new long[]{1, 13});
        if (path.equals("/api/set_external")) {
            r.put("action", new long[]{0, 4});
            r.put("number", new long[]{0, type.equals("RELAY") || type.equals("LOOP") ? 1
                    : type.equals("SYSEX") ? 49 : type.equals("HID") ? 115 : 127});
            r.put("value", new long[]{0, 127});
        }
        if (path.equals("/api/set_converter")) r.put("type", new long[]{0, 8});
        if (path.equals("/api/set_converter") && type.equals("8")) {
            r.put("outputChannels", new long[]{1, 65535});
            r.put("blockedTypes", new long[]{0, 63});
        }
        if (path.equals("/api/set_converter") && !op.equals("delete") && type.equals("7")) {
            String hex = body.optString("inputSysEx").replaceAll("\\s", "");
            // 4–256 hex digits means 2–128 bytes, and the bytes must start with F0 and end with
            // F7.
            if (hex.length() < 4 || hex.length() > 256 || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")
                    || !hex.substring(0, 2).equalsIgnoreCase("F0") || !hex.substring(hex.length() - 2).equalsIgnoreCase("F7"))
                throw new Exception("SysEx 必须包含 F0 和 F7，最多 128 字节");
            // Bytes between F0 and F7 must be 7-bit data bytes
            for (int i = 2; i < hex.length() - 2; i += 2) {
                // Only the bytes between F0 and F7 are checked. A value of 0x80 or above inside
                // the message is rejected.
                if (Integer.parseInt(hex.substring(i, i + 2), 16) >= 128) throw new Exception("SysEx 格式无效");
            }
        }
        if (path.equals("/api/set_route") && body.has("channel")) {
            r.put("ports", new long[]{0, 7});
            r.put("channels", new long[]{0, 65535});
        }
        if (!path.equals("/api/processor_set") && !type.equals("TITLE"))
            r.put("channel", new long[]{!path.equals("/api/set_message") || Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type) ? 1 : 0,
                    path.equals("/api/set_message") && !Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type) ? 255 : 16});
        if (path.equals("/api/set_message")) {
            if (Arrays.asList("CC", "PC", "NOTE", "CC_TOGGLE").contains(type)) {
                r.put("number", new long[]{0, 127});
                r.put("value", new long[]{0, 127});
            }
            if (type.equals("REALTIME")) r.put("number", new long[]{0, 5});
            if (type.equals("SYSEX")) r.put("number", new long[]{0, 49});
            if (type.equals("PAGE") || type.equals("BANK")) r.put("number", new long[]{0, 2});
            if (type.equals("WAVEFORM")) {
                r.put("number", new long[]{0, 3});
                r.put("value", new long[]{0, 4});
            }
            if (type.equals("LOOP")) {
                r.put("number", new long[]{0, 1});
                r.put("value", new long[]{0, 2});
            }
            if (type.equals("CLOCK")) {
                r.put("number", new long[]{0, 2});
                r.put("bpm", new long[]{30, 300});
            }
            if (type.equals("RELAY") && body.has("relayAction")) {
                r.put("relayAction", new long[]{0, 6});
                r.put("number", new long[]{0, 1});
                // relayAction is read before the range loop checks it. A non-integer value reads
                // as 0 and is then rejected in the loop.
                if (body.optInt("relayAction") == 1) r.put("relayBpm", new long[]{30, 220});
                if (body.optInt("relayAction") == 6) r.put("value", new long[]{0, 3});
            }
        }
        // Runs after every put above, so a later path- or type-specific range replaces an earlier
        // generic one for the same key. For example, set_message CLOCK narrows bpm from 0–300 to
        // 30–300.
        for (Map.Entry<String, long[]> f : r.entrySet()) if (body.has(f.getKey())) {
            String text = body.optString(f.getKey()); long n;
            // optString turns the JSON number 5 into "5" but 5.0 into "5.0", so fractional values
            // fail the pattern. A digit string too long for a long also throws and is reported as
            // not an integer.
            try { if (!text.matches("-?[0-9]+")) throw new NumberFormatException(); n = Long.parseLong(text); } catch (NumberFormatException ignored) { throw new IOException(f.getKey() + " 必须为整数"); }
            if (n < f.getValue()[0] || n > f.getValue()[1])
                throw new IOException(f.getKey() + " 必须在 " + f.getValue()[0] + "–" + f.getValue()[1] + " 之间");
        }
        for (String f : Arrays.asList("name", "loop1Name", "loop2Name", "triggerName", "title", "heading")) {
            if (!body.has(f)) continue;
            String v = body.getString(f);
            int maxBytes = (f.equals("title") || f.equals("heading")
                    ? 63
                    : (f.equals("triggerName") || f.startsWith("loop") || path.equals("/api/set_preset")
                    ? 9
                    : (path.equals("/api/set_sysex") ? 17 : 21)));
            // The limit counts UTF-8 bytes, so 9 bytes holds three 3-byte characters. title and
            // heading reject only NUL, while other names reject all control characters.
            if (v.getBytes(StandardCharsets.UTF_8).length > maxBytes || v.indexOf(0) >= 0 ||
                    ((!f.equals("title") && !f.equals("heading") && v.matches("(?s).*[\\x00-\\x1f\\x7f].*"))))
                throw new IOException("名称过长或包含无效字符（最多 " + maxBytes + " 字节）");
        }
        if (body.has("color") && !body.optString("color").matches("#[0-9a-fA-F]{6}")) throw new IOException("颜色格式无效");
        if (path.equals("/api/set_sysex") && body.has("hex")) {
            String h = body.optString("hex");
            // Each pair must be followed by whitespace or the end, so "0a0b" fails. An empty or
            // blank value passes.
            if (!h.matches("(?i)([0-9a-f]{2}(\\s+|$))*") || (!h.trim().isEmpty() && h.trim().split("\\s+").length > 128))
                throw new IOException("SysEx 必须为不超过 128 字节的十六进制数据");
        }
        // The range loop has already rejected non-integer minimum and maximum, so optInt here
        // reads the real values.
        if (body.has("minimum") && body.has("maximum") && body.optInt("minimum") > body.optInt("maximum"))
            throw new IOException("最小值不能大于最大值");
        if (path.equals("/api/processor_set") && op.equals("tunerSettings")) {
            // A missing value becomes NaN and fails the range.
            double hz = body.optDouble("value", Double.NaN);
            if (!Double.isFinite(hz) || hz < 425 || hz > 455) throw new IOException("参考音高范围为 425–455 Hz");
        }
        // A missing enabled reads as 0, so this rule applies only when enabled is 1.
        if (path.equals("/api/midi_remote") && model.equals("MIDIUM6") &&
                body.optInt("enabled") == 1 && (body.optInt("cc") == 20 || body.optInt("cc") == 21))
            throw new IOException("CC20 / CC21 已保留给音频 Loop");
    }
}
