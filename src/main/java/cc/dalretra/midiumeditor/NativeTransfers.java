/*
 * Sends two kinds of upload to the connected pedal through the session: a firmware image and a
 * custom screen background. Firmware bytes are header- and model-checked, announced with their
 * size and SHA-256 digest, sent one chunk per reply, and closed with a finish request. Background
 * images are sniffed, bounded, decoded, turned upright from EXIF, framed by the user in a CropView
 * and packed as RGB565. They are then sent as begin, chunk and commit requests tied to a device
 * token and a CRC32. A shared epoch counter moves on whenever a transfer starts or is cancelled,
 * and every reply callback compares against it, so replies from an older transfer do nothing.
 */
package cc.dalretra.midiumeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Runs one transfer at a time: starting a new one advances epoch, which makes the callbacks of the
 * previous one stale.
 */
final class NativeTransfers {
    private final NativeEditorActivity activity;
    private final NativeEditorSession session;
    /**
     * Generation counter. Each transfer captures its value as expected, and each callback returns
     * early unless it still matches. It is incremented by cancel, by the progress dialog's cancel
     * button, by uploadFirmware, by selectBackground and by background.
     */
    private int epoch;
    /**
     * Open progress dialog, or null after cancel has dismissed it.
     */
    private AlertDialog progressDialog;
    /**
     * Created anew by each showProgress call and written by the chunk callbacks, so chunks may
     * only start after showProgress has run.
     */
    private ProgressBar progress;
    private TextView progressText;

    NativeTransfers(NativeEditorActivity activity, NativeEditorSession session) {
        this.activity = activity;
        this.session = session;
    }

    /**
     * Makes every pending callback stale and closes the progress dialog if one is open. It sends
     * nothing to the device; the abort and cancel requests come from the dialog's cancel action or
     * from an offset mismatch. Calling it with no dialog open only advances epoch.
     */
    void cancel() {
        epoch++;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void acceptFirmware(byte[] data) {
        try {
            validateFirmware(data, session.model);
            // The connection ID is captured before the dialog opens. Pressing upload after a
            // reconnect, or while disconnected, then shows an error instead of sending the image.
            String connectionID = session.connectionID();
            new MaterialAlertDialogBuilder(activity)
                .setTitle(NativeLanguage.text("官方固件已校验"))
                .setMessage(NativeLanguage.text("是否上传并更新到踏板？"))
                .setNegativeButton(NativeLanguage.text("取消"), null)
                .setPositiveButton(NativeLanguage.text("上传更新"), (dialog, which) -> {
                    if (session.connected && connectionID.equals(session.connectionID())) {
                        uploadFirmware(data);
                    } else {
                        error("连接已变化，请重新下载固件");
                    }
                })
                .show();
        } catch (Exception exception) {
            // A validation failure shows its IOException message, passed through
            // NativeLanguage.text, in the error dialog.
            error(exception.getMessage());
        }
    }

    void selectFirmware() {
        activity.pick("application/octet-stream", uri -> {
            try {
                // This limit equals the upper size bound in validateFirmware (5,242,880 bytes).
                // uploadFirmware validates the bytes again before sending.
                byte[] data = read(uri, 5 * 1024 * 1024);
                validateFirmware(data, session.model);
                new MaterialAlertDialogBuilder(activity)
                    .setTitle(NativeLanguage.text("固件升级"))
                    .setMessage(NativeLanguage.text("型号已校验，上传期间保持踏板供电。开始上传？"))
                    .setNegativeButton(NativeLanguage.text("取消"), null)
                    .setPositiveButton(NativeLanguage.text("上传更新"), (dialog, which) -> uploadFirmware(data))
                    .show();
            } catch (Exception exception) {
                error(exception.getMessage());
            }
        });
    }

    /**
     * Copies the content URI into memory in 8 KiB reads and throws as soon as the total would
     * exceed limit. A file of exactly limit bytes passes. Example with limit 10000: after an
     * 8192-byte read, 1808 bytes remain, so a next read of 1809 throws. A null stream from the
     * resolver is also reported as an IOException.
     */
    private byte[] read(Uri uri, int limit) throws Exception {
        try (InputStream stream = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (stream == null) {
                throw new IOException("无法读取文件");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The read count is compared with the remaining room rather than added to
                // output.size(), so the check runs before anything is written past the limit.
                if (read > limit - output.size()) {
                    throw new IOException("文件过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    // Checks the image header and compares the model name stored at bytes 80..111 with the pedal's model.
    static void validateFirmware(byte[] data, String model) throws Exception {
        // Rejects images shorter than 288 bytes or longer than 5 MiB, and any whose header bytes
        // at offsets 0, 12, 13 and 32 to 35 differ from fixed values. Byte 1 must lie between 1
        // and 16. The minimum length guarantees that the name field read below is in bounds.
        if (data.length < 288 || data.length > 5 * 1024 * 1024 || (data[0] & 0xff) != 0xe9
            || (data[1] & 0xff) < 1 || (data[1] & 0xff) > 16 || data[12] != 9 || data[13] != 0
            || data[32] != '2' || data[33] != 'T' || (data[34] & 0xff) != 0xcd || (data[35] & 0xff) != 0xab) {
            throw new IOException("不是有效的 MIDIUM 固件");
        }
        // The name field spans 32 bytes and ends at the first zero byte. If it has no zero byte,
        // all 32 bytes form the name.
        int end = 80;
        while (end < 112 && data[end] != 0) {
            end++;
        }
        // The comparison is exact against the lower-cased model, so the stored name must itself be
        // lower case. For example, model "ABC" matches a field holding "abc" followed by a zero
        // byte.
        if (!new String(data, 80, end - 80, StandardCharsets.UTF_8).equals(model.toLowerCase(Locale.ROOT))) {
            throw new IOException("固件型号与踏板不匹配");
        }
    }

    /**
     * Builds a dialog with a horizontal bar from 0 to 100 and a line of text. Because it is not
     * cancelable, back presses and outside taps are ignored, so it closes only through its button
     * or cancel(). The button advances epoch before running the device-side abort, which drops
     * in-flight replies first.
     */
    private void showProgress(String title, Runnable cancel) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(40, 24, 40, 24);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progressText = new TextView(activity);
        content.addView(progress);
        content.addView(progressText);
        progressDialog = new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text(title))
            .setView(content)
            .setCancelable(false)
            .setNegativeButton(NativeLanguage.text("取消"), (dialog, which) -> {
                epoch++;
                cancel.run();
            })
            .create();
        progressDialog.show();
    }

    /**
     * The message is dropped unless the activity reports itself in the foreground. Completion
     * notices at the end of both uploads are shown through this method too.
     */
    private void error(String message) {
        if (activity.foreground()) {
            new MaterialAlertDialogBuilder(activity)
                .setMessage(NativeLanguage.text(message))
                .setPositiveButton(NativeLanguage.text("好"), null)
                .show();
        }
    }

    // Replies are dropped once the epoch has moved on, i.e. the transfer was cancelled or replaced.
    private void request(String path, JSONObject body, int expected, Consumer<JSONObject> success) {
        // A request made under a stale epoch is never sent.
        if (expected != epoch) {
            return;
        }
        session.request(path, body, new Reply() {
            @Override
            public void ok(Object data) {
                // The epoch is checked again on arrival, because a cancel may happen while the
                // request is in flight.
                if (expected == epoch) {
                    success.accept((JSONObject) data);
                }
            }

            @Override
            public void fail(String message) {
                if (expected != epoch) {
                    return;
                }
                // cancel advances epoch, so any other outstanding reply of this transfer is
                // ignored as well.
                cancel();
                error(message);
            }
        });
    }

    /**
     * Lower-case hex of data from start up to end, two characters per byte. For example, bytes
     * 0x0a and 0xff give "0aff".
     */
    private static String hex(byte[] data, int start, int end) {
        StringBuilder builder = new StringBuilder((end - start) * 2);
        for (int index = start; index < end; index++) {
            builder.append(String.format(Locale.ROOT, "%02x", data[index] & 0xff));
        }
        return builder.toString();
    }

    private void uploadFirmware(byte[] data) {
        try {
            validateFirmware(data, session.model);
            // The digest covers the whole image and is sent as 64 hex characters with the size in
            // ota_begin.
            String checksum = hex(MessageDigest.getInstance("SHA-256").digest(data), 0, 32);
            // Taking a new epoch here makes any earlier transfer's callbacks stale before the
            // progress dialog opens.
            int expected = ++epoch;
            // Cancelling from the dialog sends ota_abort, and the outcome of that request is
            // ignored.
            showProgress("上传固件", () -> session.request("/api/ota_abort", new JSONObject(), ignored()));
            // The chunk at offset 0 is sent only after ota_begin succeeds.
            request("/api/ota_begin", Json.object("size", data.length, "sha256", checksum), expected, ignored -> firmwareChunk(data, 0, expected));
        } catch (Exception exception) {
            error(exception.getMessage());
        }
    }

    /**
     * Sends the image as a chain: each chunk's success callback starts the next one, so only one
     * chunk is in flight at a time. When index reaches data.length, ota_finish is sent, and its
     * reboot flag selects the message shown.
     */
    private void firmwareChunk(byte[] data, int index, int expected) {
        if (expected != epoch) {
            return;
        }
        if (index == data.length) {
            request("/api/ota_finish", new JSONObject(), expected, response -> {
                cancel();
                error(response.optBoolean("reboot") ? "升级完成，等待踏板重启" : "未收到完成确认，请重新连接检查固件版本");
            });
            return;
        }
        // Chunks are 4096 bytes only when the device reports otaBinary 1 and an rxWindow of at
        // least 8192; otherwise they are 1024 bytes. firmwareRequest uses the same test to choose
        // the transport. Example: a 10000-byte image with binary support goes 0 to 4096, 4096 to
        // 8192, then 8192 to 10000.
        int step = session.capabilities.optInt("otaBinary") == 1 && session.capabilities.optInt("rxWindow") >= 8192 ? 4096 : 1024;
        int end = Math.min(index + step, data.length);
        firmwareRequest(data, index, end, expected, response -> {
            // The device must report the new end offset. A mismatch, or a missing offset read as
            // -1, aborts on the device and stops the local transfer.
            if (response.optInt("offset", -1) != end) {
                cancel();
                session.request("/api/ota_abort", new JSONObject(), ignored());
                error("固件写入位置不一致");
                return;
            }
            // Progress tops out at 99 until finish. For example, end 4096 of 10000 gives
            // 4096*99/10000 = 40. With at most 5 MiB of data, end*99 stays within int range.
            progress.setProgress(end * 99 / data.length);
            progressText.setText(NativeLanguage.text("正在上传 " + (end * 99 / data.length) + "%"));
            firmwareChunk(data, end, expected);
        });
    }

    /**
     * The binary path sends the start offset with a copy of the slice. The JSON path sends the
     * slice hex-encoded, which doubles its size. The binary path does its own epoch checks because
     * it bypasses request, and firmwareChunk has already checked the epoch before sending.
     */
    private void firmwareRequest(byte[] data, int start, int end, int expected, Consumer<JSONObject> success) {
        if (session.capabilities.optInt("otaBinary") == 1 && session.capabilities.optInt("rxWindow") >= 8192) {
            session.requestBinary(start, Arrays.copyOfRange(data, start, end), new Reply() {
                @Override
                public void fail(String message) {
                    if (expected == epoch) {
                        cancel();
                        error(message);
                    }
                }

                @Override
                public void ok(Object response) {
                    if (expected == epoch) {
                        success.accept((JSONObject) response);
                    }
                }
            });
        } else {
            request("/api/ota_chunk", Json.object("offset", start, "data", hex(data, start, end)), expected, success);
        }
    }

    void selectBackground() {
        // The device's screen format is fetched under a new epoch, and the picker opens only when
        // the format is one the converter handles.
        request("/api/background", null, ++epoch, information -> {
            int width = information.optInt("width");
            int height = information.optInt("height");
            // The accepted screens are 240x320 or 320x240, since width must be 240 or 320 with
            // 76800 pixels in total, and colorOrder must be "be" or "le".
            if (!Arrays.asList(240, 320).contains(width) || width * height != 76800
                || !Arrays.asList("be", "le").contains(information.optString("colorOrder"))) {
                error("设备屏幕格式不支持");
                return;
            }
            activity.pick("image/*", uri -> {
                try {
                    byte[] source = read(uri, 12 * 1024 * 1024);
                    // The format is detected from leading bytes rather than the picked MIME type:
                    // JPEG starts with FF D8, and PNG starts with its fixed 8-byte signature.
                    boolean jpeg = source.length > 3 && (source[0] & 0xff) == 0xff && (source[1] & 0xff) == 0xd8;
                    boolean png = source.length > 8 && Arrays.equals(Arrays.copyOf(source, 8), new byte[] {
                        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
                    });
                    if (!jpeg && !png) {
                        throw new IOException("仅支持静态 JPG 和 PNG");
                    }
                    if (png) {
                        // Walk the PNG chunks up to IEND; an acTL chunk marks an animated PNG.
                        for (int offset = 8; offset + 12 <= source.length;) {
                            // The chunk length is big-endian, built in a long so that a set top
                            // bit cannot make it negative.
                            long length = ((long) (source[offset] & 0xff) << 24)
                                | ((source[offset + 1] & 0xff) << 16)
                                | ((source[offset + 2] & 0xff) << 8)
                                | (source[offset + 3] & 0xff);
                            // Each chunk holds 12 fixed bytes (length, type and CRC) plus its
                            // data, so the data must fit in what remains. For example, at offset 8
                            // in a 100-byte file the length may be at most 80.
                            if (length > source.length - offset - 12) {
                                throw new IOException("PNG 文件不完整");
                            }
                            String type = new String(source, offset + 4, 4, StandardCharsets.US_ASCII);
                            if (type.equals("acTL")) {
                                throw new IOException("请选择静态图片");
                            }
                            // The bounds check above keeps length within the array size, so the
                            // cast to int cannot overflow. The walk stops after IEND or when fewer
                            // than 12 bytes remain.
                            offset += 12 + (int) length;
                            if (type.equals("IEND")) {
                                break;
                            }
                        }
                    }
                    // This first pass decodes only the dimensions. Undecodable data, any side
                    // above 8192, or more than 33,554,432 pixels (for example 8192x4096) is
                    // rejected before any pixel memory is allocated.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 8192
                        || bounds.outHeight > 8192 || (long) bounds.outWidth * bounds.outHeight > 33_554_432L) {
                        throw new IOException("图片尺寸过大或格式无效");
                    }
                    bounds.inJustDecodeBounds = false;
                    // The sample size doubles until both sides fit within 2048. For example,
                    // 5000x3000 tries 2 (2500 is still too wide) and settles on 4, which gives
                    // 1250x750.
                    bounds.inSampleSize = 1;
                    while (bounds.outWidth / bounds.inSampleSize > 2048 || bounds.outHeight / bounds.inSampleSize > 2048) {
                        bounds.inSampleSize *= 2;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
                    if (bitmap == null) {
                        throw new IOException("图片解码失败");
                    }
                    // The orientation is read from the original bytes and mapped to the rotation
                    // or mirror matrix for that EXIF value. Normal or unknown values leave the
                    // identity matrix and skip the copy.
                    int orientation = new ExifInterface(new ByteArrayInputStream(source))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1, 1);
                        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1, -1);
                        case ExifInterface.ORIENTATION_TRANSPOSE -> {
                            matrix.postRotate(90);
                            matrix.postScale(-1, 1);
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
                        case ExifInterface.ORIENTATION_TRANSVERSE -> {
                            matrix.postRotate(270);
                            matrix.postScale(-1, 1);
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270);
                        default -> {
                        }
                    }
                    if (!matrix.isIdentity()) {
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // createBitmap may return the same instance, so the source is recycled
                        // only when a new bitmap comes back.
                        if (rotated != bitmap) {
                            bitmap.recycle();
                        }
                        bitmap = rotated;
                    }
                    crop(bitmap, information);
                } catch (Exception exception) {
                    error(exception.getMessage());
                }
            });
        });
    }

    /**
     * Shows the framing dialog: a CropView 300 dp high above a zoom slider and a shade slider. The
     * chosen framing is applied only when the user confirms.
     */
    private void crop(Bitmap source, JSONObject information) {
        CropView view = new CropView(activity, source, information.optInt("width"), information.optInt("height"));
        LinearLayout content = new LinearLayout(activity);
        content.setPadding(24, 12, 24, 12);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            Math.round(300 * activity.getResources().getDisplayMetrics().density)));
        TextView zoomLabel = new TextView(activity);
        zoomLabel.setText(NativeLanguage.text("拖动取景 · 缩放"));
        content.addView(zoomLabel);
        SeekBar zoom = new SeekBar(activity);
        zoom.setMax(300);
        zoom.setOnSeekBarChangeListener(listener(value -> {
            // A slider value from 0 to 300 maps to a zoom factor from 1 to 4; for example, 150
            // gives 2.5.
            view.zoom = 1 + value / 100f;
            view.invalidate();
        }));
        content.addView(zoom);
        TextView shadeLabel = new TextView(activity);
        shadeLabel.setText(NativeLanguage.text("压暗"));
        content.addView(shadeLabel);
        SeekBar shade = new SeekBar(activity);
        shade.setMax(80);
        shade.setOnSeekBarChangeListener(listener(value -> {
            // A slider value from 0 to 80 maps to an overlay opacity from 0 to 0.8.
            view.shade = value / 100f;
            view.invalidate();
        }));
        content.addView(shade);
        // On confirm, the view renders at device size in the device's byte order. background()
        // then checks the device format again against this information before uploading.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("自定义背景"))
            .setView(content)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setNeutralButton(NativeLanguage.text("居中"), null)
            .setPositiveButton(NativeLanguage.text("转换并上传"), (dialogInterface, which)
                -> background(view.output(information.optString("colorOrder")), information))
            .create();
        // The neutral button recentres without closing the dialog.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(neutral -> {
            // Pan and zoom are reset together with the slider, so the slider and the view stay in
            // step.
            view.x = view.y = 0;
            view.zoom = 1;
            zoom.setProgress(0);
            view.invalidate();
        }));
        dialog.show();
    }

    /**
     * Wraps an IntConsumer as a seek bar listener. It reacts to programmatic changes as well as
     * user drags, because fromUser is not checked.
     */
    private SeekBar.OnSeekBarChangeListener listener(IntConsumer onChange) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                onChange.accept(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private void background(byte[] rgb, JSONObject information) {
        int expected = ++epoch;
        // The CRC32 is computed over the exact packed bytes that will be sent and is declared in
        // the begin request.
        CRC32 crc = new CRC32();
        crc.update(rgb);
        // The format is fetched again; if the device changed between picking the image and
        // confirming, the upload is refused.
        request("/api/background", null, expected, current -> {
            if (current.optInt("width") != information.optInt("width")
                || current.optInt("height") != information.optInt("height")
                || !current.optString("colorOrder").equals(information.optString("colorOrder"))) {
                error("设备已改变，请重新选图");
                return;
            }
            request("/api/background", Json.object("op", "begin", "width", information.optInt("width"),
                "height", information.optInt("height"), "crc", crc.getValue()), expected, begin -> {
                long token = begin.optLong("token");
                // Any token below 1 counts as failure, including the 0 that optLong returns when
                // the key is missing.
                if (token < 1) {
                    error("上传初始化失败");
                    return;
                }
                // The progress dialog opens only once the token exists, so its cancel button can
                // send that token.
                showProgress("上传背景", () -> session.request("/api/background",
                    Json.object("op", "cancel", "token", token), ignored()));
                backgroundChunk(rgb, 0, token, expected);
            });
        });
    }

    /**
     * Uses the same one-chunk-per-reply chain as firmware, with 1024-byte slices sent as hex. Each
     * reply must report received equal to the slice end. A 240x320 screen gives 153,600 bytes,
     * which is exactly 150 chunks.
     */
    private void backgroundChunk(byte[] rgb, int index, long token, int expected) {
        if (expected != epoch) {
            return;
        }
        if (index == rgb.length) {
            // After commit succeeds, the progress dialog closes and the completion notice is
            // shown.
            request("/api/background", Json.object("op", "commit", "token", token), expected, response -> {
                cancel();
                error("背景已保存");
            });
            return;
        }
        int end = Math.min(rgb.length, index + 1024);
        request("/api/background", Json.object("op", "chunk", "token", token,
            "offset", index, "hex", hex(rgb, index, end)), expected, response -> {
            if (response.optInt("received", -1) != end) {
                cancel();
                session.request("/api/background", Json.object("op", "cancel", "token", token), ignored());
                error("图片上传位置不一致");
                return;
            }
            // Unlike firmware, progress here reaches 100 after the last chunk, before commit. For
            // example, end 1024 of 153,600 gives 0.
            progress.setProgress(end * 100 / rgb.length);
            progressText.setText(NativeLanguage.text("正在上传 " + (end * 100 / rgb.length) + "%"));
            backgroundChunk(rgb, end, token, expected);
        });
    }

    /**
     * A Reply that discards both success and failure, used for abort and cancel requests whose
     * outcome is not acted on.
     */
    private Reply ignored() {
        return new Reply() {
            @Override
            public void ok(Object data) {
            }

            @Override
            public void fail(String message) {
            }
        };
    }

    /**
     * The same drawImage code draws both the on-screen preview and the final render. x and y are
     * the pan offset in target pixels and are clamped on every draw.
     */
    private static final class CropView extends View {
        final Bitmap image;
        final int targetW;
        final int targetH;
        float zoom = 1;
        float x;
        float y;
        float shade;
        float lastX;
        float lastY;

        CropView(Context context, Bitmap image, int width, int height) {
            super(context);
            this.image = image;
            targetW = width;
            targetH = height;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Draws the image to cover the target area, clamping the pan offset so no border shows.
        private void drawImage(Canvas canvas, int width, int height) {
            // Cover fit: the larger ratio, times zoom, makes the image fill the whole area. For
            // example, a 1000x500 image on 240x320 uses max(0.24, 0.64) = 0.64, giving 640x320
            // with maxX 200 and maxY 0.
            float baseScale = Math.max(width / (float) image.getWidth(), height / (float) image.getHeight()) * zoom;
            float scaledWidth = image.getWidth() * baseScale;
            float scaledHeight = image.getHeight() * baseScale;
            float maxX = (scaledWidth - width) / 2;
            float maxY = (scaledHeight - height) / 2;
            // The stored pan is clamped in place, so dragging past an edge does not build up
            // offset that later pulls back. Both callers pass the target size as width and height,
            // so these unit conversions are one to one.
            x = Math.max(-targetW * maxX / width, Math.min(targetW * maxX / width, x));
            y = Math.max(-targetH * maxY / height, Math.min(targetH * maxY / height, y));
            float drawX = Math.max(-maxX, Math.min(maxX, x * width / targetW));
            float drawY = Math.max(-maxY, Math.min(maxY, y * height / targetH));
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(image, null, new RectF((width - scaledWidth) / 2 + drawX,
                (height - scaledHeight) / 2 + drawY,
                (width + scaledWidth) / 2 + drawX,
                (height + scaledHeight) / 2 + drawY), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // The shade is painted over the image, so the uploaded bytes include the darkening.
            canvas.drawColor(Color.argb(Math.round(shade * 255), 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fits the whole target inside the view, centred with bars on the spare side. For
            // example, a 320x240 target in a 900x840 view uses min(2.81, 3.5) = 2.81.
            float baseScale = Math.min(getWidth() / (float) targetW, getHeight() / (float) targetH);
            canvas.save();
            canvas.translate((getWidth() - targetW * baseScale) / 2, (getHeight() - targetH * baseScale) / 2);
            canvas.scale(baseScale, baseScale);
            canvas.clipRect(0, 0, targetW, targetH);
            drawImage(canvas, targetW, targetH);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float baseScale = Math.min(getWidth() / (float) targetW, getHeight() / (float) targetH);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX();
                lastY = event.getY();
                // Keeps the parent layout from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Dividing by the preview scale turns screen-pixel finger movement into
                // target-pixel pan.
                x += (event.getX() - lastX) / baseScale;
                y += (event.getY() - lastY) / baseScale;
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        // Renders the crop at target size and packs it as RGB565 in the requested byte order.
        byte[] output(String order) {
            // Renders at exactly the target size with the current pan, zoom and shade, so the
            // output matches the preview's framing.
            Bitmap output = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            drawImage(new Canvas(output), targetW, targetH);
            int[] pixels = new int[targetW * targetH];
            output.getPixels(pixels, 0, targetW, 0, 0, targetW, targetH);
            output.recycle();
            byte[] result = new byte[pixels.length * 2];
            for (int index = 0; index < pixels.length; index++) {
                int color = pixels[index];
                // Keeps the top 5 red, 6 green and 5 blue bits. For example, white becomes 0xFFFF
                // and 0xFF808080 becomes 0x8410.
                int value = ((color >> 19) & 0x1f) << 11 | ((color >> 10) & 0x3f) << 5 | ((color >> 3) & 0x1f);
                // "be" writes the high byte first, and any other order writes the low byte first.
                // For example, 0x8410 is stored as 84 10 or as 10 84.
                result[index * 2] = (byte) (order.equals("be") ? value >> 8 : value);
                result[index * 2 + 1] = (byte) (order.equals("be") ? value : value >> 8);
            }
            return result;
        }
    }
}
