/*
 * Reads the upload token from a payload, accepting only a whole number from 1 to 4294967295, the
 * unsigned 32-bit range.
 */
package cc.dalretra.midiumeditor;

import java.io.IOException;

import org.json.JSONObject;

final class NativeResponse {
  static long token(JSONObject payload) throws IOException {
    Object value = payload.opt("token");
    if (!(value instanceof Number)) throw new IOException("上传令牌无效");
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number != Math.floor(number) || number < 1 || number > 4294967295d) {
      throw new IOException("上传令牌超出范围");
    }
    // Returned as a long because values above Integer.MAX_VALUE are allowed.
    return ((Number) value).longValue();
  }
}
