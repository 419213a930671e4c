package cc.dalretra.midiumeditor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePresetCodec {
  static final String[] ACTIONS = {"press", "release", "long", "double", "disengage", "longRelease"};

  static Set<String> features(Object value) {
    Set<String> result = new HashSet<>();
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JSONObject actions = object.optJSONObject("actions");
      if (actions != null && actions.has("longRelease")) {
        result.add("longRelease");
      }
      if (object.optInt("kindId", -1) == 21 && (object.optInt("channel") & 192) == 128) {
        result.add("expRestore");
      }
      if (object.optInt("delayMs") > 0) {
        result.add("messageDelay");
      }
      if (object.optInt("kindId", -1) == 22) {
        result.add("pod");
      }
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        result.addAll(features(object.opt(keys.next())));
      }
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++) {
        result.addAll(features(array.opt(index)));
      }
    }
    return result;
  }

  static String crc(byte[] bytes) {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    return String.format(Locale.ROOT, "%08x", crc.getValue());
  }

  private static int integer(Object value, int max) throws Exception {
    if (!(value instanceof Number)) throw new IOException("预设数值无效");
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number != Math.floor(number) || number < 0 || number > max) {
      throw new IOException("预设数值超出范围");
    }
    return (int) number;
  }

  private static void number(ByteArrayOutputStream out, Object value, int max) throws Exception {
    out.write(integer(value, max));
  }

  // Writes a length-prefixed UTF-8 string.
  private static void text(ByteArrayOutputStream out, Object value, int max) throws Exception {
    if (!(value instanceof String) || ((String) value).indexOf('\u0000') >= 0) throw new IOException("预设文字无效");
    byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
    if (bytes.length > max) throw new IOException("预设文字过长");
    out.write(bytes.length);
    out.write(bytes);
  }

  static byte[] packet(JSONObject preset) throws Exception {
    JSONObject actions = preset.getJSONObject("actions");
    boolean extended = actions.has("longRelease");
    boolean delayed = extended;
    for (String action : ACTIONS) {
      JSONObject item = actions.optJSONObject(action);
      if (item == null) continue;
      JSONArray messages = item.getJSONArray("messages");
      for (int index = 0; index < messages.length(); index++) {
        if (messages.getJSONObject(index).optInt("delayMs") > 0) delayed = true;
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Header "MP0" followed by the format version character.
    byte version = (byte) (extended ? 51 : delayed ? 50 : 49);
    out.write(new byte[] {77, 80, 48, version});
    Map<String,Integer> ids = new HashMap<>();
    ids.put("Utility", 7);
    ids.put("Drive", 1);
    ids.put("Delay", 2);
    ids.put("Reverb", 3);
    ids.put("Mod", 4);
    ids.put("Tap", 5);
    ids.put("Relay", 6);
    number(out, preset.has("presetKindId") ? preset.get("presetKindId") : ids.get(preset.optString("kind")), 7);
    String color = preset.getString("color");
    if (!color.matches("#[0-9a-fA-F]{6}")) throw new IOException("预设颜色无效");
    int rgb = Integer.parseInt(color.substring(1), 16);
    out.write((rgb >> 16) & 255);
    out.write((rgb >> 8) & 255);
    out.write(rgb & 255);
    text(out, preset.get("name"), 9);
    for (int action = 0; action < (extended ? 6 : 5); action++) {
      JSONObject item = actions.getJSONObject(ACTIONS[action]);
      if (!(item.get("cycleEnabled") instanceof Boolean)) throw new IOException("循环开关无效");
      out.write(item.getBoolean("cycleEnabled") ? 1 : 0);
      JSONArray messages = item.getJSONArray("messages");
      if (messages.length() != 9) throw new IOException("动作消息不完整");
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.getJSONObject(index);
        if (!(message.get("enabled") instanceof Boolean)) throw new IOException("消息开关无效");
        out.write(message.getBoolean("enabled") ? 1 : 0);
        int type = integer(message.get("kindId"), 22);
        int midiChannel = integer(message.get("channel"), 255);
        int first = integer(message.get("number"), 255);
        int second = integer(message.get("value"), 255);
        out.write(type);
        out.write(midiChannel);
        out.write(first);
        out.write(second);
        number(out, message.get("cycleGroup"), 9);
        number(out, message.has("triggerColor") ? message.get("triggerColor") : 0, 24);
        int delay = integer(message.has("delayMs") ? message.get("delayMs") : 0, 60000);
        if (delayed) { out.write(delay & 255); out.write(delay >> 8); }
        if (type == 21 && (midiChannel & 192) == 128) {
          int restore = midiChannel << 16 | first << 8 | second;
          int mode = restore >>> 19 & 7;
          int parameterValue = restore >>> 7 & 4095;
          if (mode == 0 && parameterValue > 2047 || mode == 1 && parameterValue > 2816) throw new IOException("恢复参数无效");
        }
        text(out, message.opt("triggerName") == null ? "" : message.get("triggerName"), 9);
        text(out, type == 20 ? message.get("title") : "", 63);
        text(out, type == 20 ? message.get("heading") : "", 63);
        if (type == 20 && (midiChannel < 1 || midiChannel > 3)) throw new IOException("标题模式无效");
      }
    }
    return out.toByteArray();
  }

  static JSONObject expand(JSONObject payload) throws Exception {
    String encoding = payload.optString("encoding");
    if (!encoding.equals("compact1") && !encoding.equals("compact2")) return payload;
    JSONObject result = new JSONObject(payload.toString());
    JSONArray presets = result.optJSONArray("presets");
    if (presets != null) for (int index = 0; index < presets.length(); index++) expandPreset(presets.getJSONObject(index), encoding, payload.optString("scope"));
    if (result.has("preset")) expandPreset(result.getJSONObject("preset"), encoding, payload.optString("scope"));
    return result;
  }

  private static void expandPreset(JSONObject preset, String encoding, String scope) throws Exception {
    JSONObject actions = preset.getJSONObject("actions");
    for (String action : ACTIONS) {
      JSONObject item = actions.optJSONObject(action);
      if (item == null) continue;
      JSONArray messages = item.getJSONArray("messages");
      JSONArray expanded = new JSONArray();
      if (messages.length() != 9) throw new IOException("消息数据不完整");
      for (int index = 0; index < messages.length(); index++) {
        JSONArray message = messages.getJSONArray(index);
        if (message.length() != (encoding.equals("compact2") ? 12 : 11)) throw new IOException("消息格式不兼容");
        JSONObject data = new JSONObject();
        data.put("enabled", message.getInt(0) == 1);
        String[] keys = {"type", "kindId", "channel", "number", "value", "cycleGroup"};
        for (int offset = 0; offset < keys.length; offset++) data.put(keys[offset], message.get(offset + 1));
        if (scope.equals("main")) {
          data.put("triggerColor", message.get(7));
          data.put("triggerName", message.get(8));
        }
        if (message.getInt(2) == 20) {
          data.put("title", message.get(9));
          data.put("heading", message.get(10));
        }
        if (encoding.equals("compact2") && message.getInt(11) != 0) data.put("delayMs", message.get(11));
        expanded.put(data);
      }
      item.put("messages", expanded);
    }
    // Validates the expanded preset by encoding it.
    packet(preset);
  }
}
