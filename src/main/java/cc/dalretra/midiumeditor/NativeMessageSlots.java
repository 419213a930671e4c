/*
 * Decides whether a message slot was never edited. It must be disabled, with no delay, cycle
 * group, trigger colour or text, and on channel 1 (or no channel). Its value must be 0, and it
 * must be CC number 0 or PC number slot + 1, so slot 2 matches PC 3.
 */
package cc.dalretra.midiumeditor;

import org.json.JSONObject;

final class NativeMessageSlots {

  /** Whether the disabled message slot holds nothing but default values. */
  static boolean empty(JSONObject message, int slot) {
    if (message == null || message.optBoolean("enabled")) {
      return false;
    }
    for (String name : new String[] {"delayMs", "cycleGroup", "triggerColor"}) {
      if (message.optInt(name) != 0) {
        return false;
      }
    }
    for (String name : new String[] {"triggerName", "title", "heading"}) {
      if (!message.optString(name).isEmpty()) {
        return false;
      }
    }
    String type = message.optString("type");
    return message.optInt("channel", 1) == 1
        && message.optInt("value") == 0
        && ((type.equals("CC") && message.optInt("number") == 0)
            || (type.equals("PC") && message.optInt("number") == slot + 1));
  }
}
