// Stand-in for the community service's AI planner (there is no language model here): ai/plan is
// answered with a plan built from the request itself, one preset operation that names foot A of
// page 1 after a word of the user's last message.
package cc.dalretra.midiumeditor.stubs;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiPlans {
    private AiPlans() {}

    /** The answer to one ai/plan request body {context, messages, consent, intent}. */
    public static JSONObject plan(JSONObject requestBody) {
        try {
            JSONArray messages = requestBody.optJSONArray("messages");
            String text = "";
            for (int index = messages == null ? -1 : messages.length() - 1; index >= 0 && text.isEmpty(); index--) {
                JSONObject message = messages.optJSONObject(index);
                if (message != null && message.optString("role").equals("user")) text = message.optString("content");
            }
            String name = name(text);
            JSONObject operation = new JSONObject().put("op", "preset").put("scope", "main").put("page", 1).put("foot", 0)
                    .put("name", name);
            return new JSONObject().put("message", "将 Page 1 · A 命名为「" + name + "」。")
                    .put("operations", new JSONArray().put(operation)).put("sources", new JSONArray());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The last word of the text, cut to a preset name's 9 UTF-8 bytes; "AI" when there is none. */
    static String name(String text) {
        String[] words = text.trim().split("[\\s\\p{IsPunctuation}\\p{Cntrl}]+");
        String word = words.length == 0 ? "" : words[words.length - 1];
        StringBuilder name = new StringBuilder();
        for (int point : word.codePoints().toArray()) {
            if ((name + Character.toString(point)).getBytes(StandardCharsets.UTF_8).length > 9) break;
            name.appendCodePoint(point);
        }
        return name.length() == 0 ? "AI" : name.toString();
    }
}
