/*
 * Checks a JSON payload by running a JavaScript rule script through Rhino. Either initialize or
 * setTestSource must store the script before run is called. Each run evaluates the script in a
 * fresh scope and passes the payload text to the script's NativeRules.run. It then reads the
 * returned string as a JSON envelope, whose ok flag decides between returning its result and
 * throwing its error text.
 */
package cc.dalretra.midiumeditor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

final class NativeRules {
  private static volatile String source;
  /**
   * Kept per thread so concurrent run calls each keep their own time limit, which
   * observeInstructionCount reads.
   */
  private static final ThreadLocal<Long> deadline = new ThreadLocal<>();

  private static final ContextFactory factory = new ContextFactory() {
    @Override protected Context makeContext() {
      Context context = super.makeContext();
      context.setLanguageVersion(Context.VERSION_ES6);
      // Interpreted mode is needed for Rhino to report instruction counts to the observer below.
      context.setOptimizationLevel(-1);
      context.setInstructionObserverThreshold(20000);
      // Blocks script access to every Java class.
      context.setClassShutter(name -> false);
      return context;
    }
    @Override protected void observeInstructionCount(Context context, int instructionCount) {
      Long limit = deadline.get();
      // Threads without a deadline are never stopped; past the limit, this exception aborts the
      // script.
      if (limit != null && System.nanoTime() > limit) throw new IllegalStateException("配置校验超时，未写入设备");
    }
  };

  static void initialize(android.content.Context context) throws IOException {
    if (source != null) return;
    try (InputStream input = context.getAssets().open("native/rules.js");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] data = new byte[8192];
      for (int read; (read = input.read(data)) != -1;) output.write(data, 0, read);
      source = output.toString("UTF-8");
    }
  }

  static void setTestSource(String value) {
    source = value;
  }

  static Object run(JSONObject payload) throws Exception {
    String script = source;
    if (script == null) throw new IOException("配置校验器未准备好");
    String json = payload.toString();
    if (json.length() > 33_554_432) throw new IOException("配置过大");
    // Fifteen seconds from now, in nanoseconds.
    deadline.set(System.nanoTime() + 15_000_000_000L);
    try {
      String result = factory.call(context -> {
        ScriptableObject scope = context.initSafeStandardObjects();
        context.evaluateString(scope, script, "local-native-rules", 1, null);
        Scriptable rules = (Scriptable) ScriptableObject.getProperty(scope, "NativeRules");
        Function run = (Function) ScriptableObject.getProperty(rules, "run");
        return Context.toString(run.call(context, scope, rules, new Object[] { json }));
      });
      JSONObject envelope = new JSONObject(result);
      if (!envelope.optBoolean("ok")) throw new IOException(envelope.optString("error", "配置校验失败"));
      return envelope.opt("result");
    } finally {
      // Cleared even on failure, so a later script on this thread is not bound by a stale
      // deadline.
      deadline.remove();
    }
  }
}
