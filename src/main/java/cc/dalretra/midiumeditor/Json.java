package cc.dalretra.midiumeditor;

import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    private Json() {}

    /**
     * Pairs of key and value; a null value leaves its key out.
     */
    static JSONObject object(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
                if (keysAndValues[index + 1] != null) result.put((String) keysAndValues[index], keysAndValues[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    /**
     * A non-empty string, or an exception naming the key.
     */
    static String text(JSONObject object, String key) throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) throw new Exception("字段无效：" + key);
        return (String) value;
    }

    /**
     * A whole number from 0 to max, or an exception naming the key.
     */
    static int number(JSONObject object, String key, int max) throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof Number)) throw new Exception("字段无效：" + key);
        double number = ((Number) value).doubleValue();
        if (number != Math.rint(number) || number < 0 || number > max) throw new Exception("字段无效：" + key);
        return (int) number;
    }
}
