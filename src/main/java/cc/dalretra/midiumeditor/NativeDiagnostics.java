/*
 * Appends timestamped Bluetooth diagnostic lines to a file in the app's diagnostics directory and
 * also sends each line to logcat. Until initialize has run, write only logs to logcat.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class NativeDiagnostics { private static File file;
 /**
  * Prefers the external app files directory and falls back to internal storage when that is
  * unavailable. Any later file error is caught and ignored in write.
  */
 static synchronized void initialize(Context context) { File directory = context.getExternalFilesDir("diagnostics"); if (directory == null) directory = new File(context.getFilesDir(), "diagnostics"); directory.mkdirs(); file = new File(directory, "bluetooth.txt"); }
 // Rotates the log into bluetooth.previous.txt once it passes 256 KiB.
 static synchronized void write(String message) { Log.i("MIDIUM-BLE", message); File target = file; if (target == null) return; try { if (target.length() > 262_144) { File old = new File(file.getParentFile(), "bluetooth.previous.txt"); if (old.exists()) old.delete(); file.renameTo(old); } try (FileWriter writer = new FileWriter(file, true)) { String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()); writer.write(time + " " + message + "\n"); } } catch (IOException ignored) { } }
}
