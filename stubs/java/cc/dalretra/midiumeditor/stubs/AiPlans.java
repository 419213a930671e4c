// Stand-in for the community service's AI planner (there is no language model here): ai/plan is
// answered by a small keyword planner. It reads from the user's last message the foot (a letter
// A–F, or an ordinal such as 第二个 / second) and the page, and one operation: a rename, a colour
// (#rrggbb), a bank name, a special mode that the context offers or a toggle that it lists. A
// request it cannot read gets a plan with no operations.
package cc.dalretra.midiumeditor.stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiPlans {
    private AiPlans() {}

    private static final List<String> ORDINALS = List.of("一", "二", "三", "四", "五", "六");
    private static final List<String> ENGLISH_ORDINALS = List.of("first", "second", "third", "fourth", "fifth", "sixth");
    private static final Pattern NAME = Pattern.compile(
            "(?:改名为|改名成|命名为|名称改为|名字改为|rename\\b.*?\\bto\\b|\\bname\\b.*?\\b(?:to|as)\\b)\\s*(.+)$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}\\b");
    /** A capital letter alone, a Chinese or English ordinal not naming a page, or a foot's number. */
    private static final Pattern FOOT = Pattern.compile(
            "(?<![A-Za-z])([A-F])(?![A-Za-z])|第([一二三四五六1-6])(?:个|号)?(?!页)|(?i)\\b(first|second|third|fourth|fifth|sixth)\\b(?!\\s+page)"
            + "|(?:踩钉|开关|foot|switch)\\s*([1-6])");
    private static final Pattern PAGE = Pattern.compile("第([一二12])页|page\\s*([12])", Pattern.CASE_INSENSITIVE);
    private static final Pattern ON = Pattern.compile("打开|开启|启用|\\bturn(?:ed)?\\s+on\\b|\\benable|\\bon\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern OFF = Pattern.compile("关闭|停用|禁用|\\bturn(?:ed)?\\s+off\\b|\\bdisable|\\boff\\b", Pattern.CASE_INSENSITIVE);
    /** Chinese words for the English words that toggle keys are made of. */
    private static final String[][] WORDS = {{"时钟", "clock"}, {"发送", "send"}, {"反馈", "feedback"}, {"闪烁", "flash"},
            {"动态", "dynamic"}, {"颜色", "color"}, {"踩钉", "footswitch"}, {"循环", "cycles"}};

    /** The answer to one ai/plan request body {context, messages, consent, intent}. */
    public static JSONObject plan(JSONObject requestBody) {
        try {
            JSONArray messages = requestBody.optJSONArray("messages");
            String text = "";
            for (int index = messages == null ? -1 : messages.length() - 1; index >= 0 && text.isEmpty(); index--) {
                JSONObject message = messages.optJSONObject(index);
                if (message != null && message.optString("role").equals("user")) text = message.optString("content");
            }
            JSONObject context = requestBody.optJSONObject("context");
            JSONObject settings = context == null ? new JSONObject() : context.optJSONObject("settings");
            JSONObject operation = operation(text, settings == null ? new JSONObject() : settings);
            JSONArray operations = new JSONArray();
            if (operation != null) operations.put(operation);
            return new JSONObject().put("message", operation == null
                    ? "没能从请求里读出要做的修改。请说明踩钉（A–F）或 Bank，以及新名称、#rrggbb 颜色、专用模式或要开关的设置。"
                    : describe(operation) + "。").put("operations", operations).put("sources", new JSONArray());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The one operation the text asks for, or null. */
    static JSONObject operation(String text, JSONObject settings) throws Exception {
        Matcher named = NAME.matcher(text);
        String name = named.find() ? named.group(1) : null;
        String rest = name == null ? text : text.substring(0, named.start(1));
        String lower = rest.toLowerCase(Locale.ROOT);
        boolean on = ON.matcher(rest).find(), off = OFF.matcher(rest).find();
        String key = toggle(lower, settings.optJSONObject("toggles"));
        if (key != null && on != off) return new JSONObject().put("op", "toggle").put("key", key).put("enabled", on);
        if (lower.contains("模式") || lower.contains("mode")) {
            JSONArray modes = settings.optJSONArray("modes");
            for (int index = 0; modes != null && index < modes.length(); index++) {
                String mode = modes.getString(index);
                if (!mode.equals("OFF") && Pattern.compile("(?<![a-z])" + mode.replace("_", "[ _]?") + "(?![a-z])", Pattern.CASE_INSENSITIVE).matcher(rest).find()
                        || mode.equals("OFF") && off) return new JSONObject().put("op", "mode").put("mode", mode);
            }
        }
        if (name != null && lower.contains("bank")) return new JSONObject().put("op", "bank_name").put("name", name(name, 21));
        Matcher color = COLOR.matcher(rest);
        boolean colored = color.find();
        if (name == null && !colored) return null;
        Matcher foot = FOOT.matcher(rest);
        if (!foot.find()) return null;
        JSONObject operation = new JSONObject().put("op", "preset").put("scope", "main")
                .put("page", page(rest, settings.optInt("page", 1))).put("foot", foot(foot));
        if (name != null) operation.put("name", name(name, 9));
        if (colored) operation.put("color", color.group().toLowerCase(Locale.ROOT));
        return operation;
    }

    /** The listed toggle whose words all appear in the text, the one with the most words first. */
    private static String toggle(String text, JSONObject toggles) {
        for (String[] word : WORDS) text = text.replace(word[0], " " + word[1] + " ");
        String found = null;
        int most = 0;
        for (String key : toggles == null ? List.<String>of() : List.copyOf(toggles.keySet())) {
            String[] words = key.replace("Enabled", "").split("(?=[A-Z])");
            boolean all = true;
            for (String word : words) all &= Pattern.compile("\\b" + word.toLowerCase(Locale.ROOT)).matcher(text).find();
            if (all && words.length > most) { found = key; most = words.length; }
        }
        return found;
    }

    private static int foot(Matcher foot) {
        if (foot.group(1) != null) return foot.group(1).charAt(0) - 'A';
        if (foot.group(3) != null) return ENGLISH_ORDINALS.indexOf(foot.group(3).toLowerCase(Locale.ROOT));
        String number = foot.group(2) != null ? foot.group(2) : foot.group(4);
        return ORDINALS.contains(number) ? ORDINALS.indexOf(number) : Integer.parseInt(number) - 1;
    }

    private static int page(String text, int fallback) {
        Matcher page = PAGE.matcher(text);
        if (!page.find()) return fallback;
        String number = page.group(1) != null ? page.group(1) : page.group(2);
        return number.equals("一") || number.equals("1") ? 1 : 2;
    }

    private static String describe(JSONObject operation) {
        switch (operation.optString("op")) {
            case "toggle": return (operation.optBoolean("enabled") ? "开启 " : "关闭 ") + operation.optString("key");
            case "mode": return "将专用模式切换为 " + operation.optString("mode");
            case "bank_name": return "将当前 Bank 命名为「" + operation.optString("name") + "」";
            default:
                String place = "Page " + operation.optInt("page") + " · " + (char) ('A' + operation.optInt("foot"));
                if (!operation.has("name")) return "将 " + place + " 的颜色改为 " + operation.optString("color");
                return "将 " + place + " 命名为「" + operation.optString("name") + "」"
                        + (operation.has("color") ? "，颜色改为 " + operation.optString("color") : "");
        }
    }

    /** The name without quotes or closing punctuation, cut to this many UTF-8 bytes. */
    static String name(String text, int bytes) {
        String word = text.trim().replaceAll("^[「\"'“‘]+|[」\"'”’。.!！,，\\s]+$", "");
        StringBuilder name = new StringBuilder();
        for (int point : word.codePoints().toArray()) {
            if ((name + Character.toString(point)).getBytes(StandardCharsets.UTF_8).length > bytes) break;
            name.appendCodePoint(point);
        }
        return name.length() == 0 ? "AI" : name.toString();
    }
}
