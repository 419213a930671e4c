/*
 * Checks a fixed download host for the latest firmware of a supported model, then downloads that
 * image and verifies it against the manifest. check fetches and parses a small JSON manifest and
 * caches the Release per model. download needs a cached Release for the same version, checked
 * within the last 15 minutes; it fetches the image and checks its header, embedded model and
 * version strings, and SHA-256. Network work runs on one background thread and results are posted
 * to the main thread, where an epoch counter discards answers from cancelled or superseded
 * requests; a second check or download throws while a reply is pending.
 */
package cc.dalretra.midiumeditor;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OfficialFirmware {
    static final int MAXIMUM = 5 * 1024 * 1024;

    /**
     * Receives the validated bytes, a file name of the form model-version-OTA.bin, and the
     * still-unanswered reply, which the consumer must answer itself.
     */
    interface Downloaded {
        void done(byte[] data, String name, Reply reply);
    }

    static final class Release {
        final String model;
        final String version;
        final String url;
        final String sha;
        final int size;
        /**
         * This is monotonic elapsed time, so wall-clock changes do not affect the 15-minute
         * freshness rule in download.
         */
        final long checked;

        Release(String model, String version, String url, String sha, int size) {
            this.model = model; this.version = version; this.url = url; this.sha = sha;
            this.size = size; checked = SystemClock.elapsedRealtime();
        }

        JSONObject json() {
            return Json.object("model", model, "version", version, "url", url,
                    "sha256", sha, "size", size);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Map<String, Release> releases = new HashMap<>();
    /**
     * Each check, download and cancel bumps this; background code and posted callbacks compare it
     * with their token and stop or drop their result once it has moved on.
     */
    private final AtomicInteger epoch = new AtomicInteger();
    /**
     * It is volatile because fetch sets it on the background thread while cancel reads it to
     * disconnect.
     */
    private volatile HttpsURLConnection active;
    /**
     * Set when a request starts; cleared by whichever of success, failure or cancel runs first for
     * the current epoch.
     */
    private Reply pending;

    /**
     * Throws for any model other than the two listed; parse also calls it purely as a model check.
     */
    static String manifestURL(String model) throws Exception {
        if (!Arrays.asList("MIDIUM4", "MIDIUM6").contains(model))
            throw new Exception("设备型号无效");
        return "https://vendor.example/downloads/" + model.toLowerCase(Locale.ROOT)
                + "/latest-v1.json";
    }

    static Release parse(byte[] body, String device) throws Exception {
        manifestURL(device);
        // The 32 KiB cap matches the fetch limit that check uses for manifests.
        if (body.length > 32 * 1024) throw new Exception("清单太大");
        JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String model = device;
        String version = Json.text(root, "version");
        String url = Json.text(root, "url");
        String sha = Json.text(root, "sha256");
        int size = Json.number(root, "size", MAXIMUM);
        if (!device.equals(root.optString("model"))
                || !version.matches("(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})(?:\\.(0|[1-9][0-9]{0,3}))?")
                || !url.equals("https://vendor.example/downloads/" + device + "-" + version + "-OTA.bin")
                || !sha.matches("[a-fA-F0-9]{64}") || size < 288)
            throw new Exception("官网清单无效或型号不匹配");
        // The hash is lowercased so it can be compared directly with hex output.
        return new Release(model, version, url, sha.toLowerCase(Locale.ROOT), size);
    }

    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff".
        for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Reads at most length bytes and stops at the first zero, so a field with no terminator is
     * taken whole.
     */
    private static String cString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    static void validate(byte[] data, Release release) throws Exception {
        // The length must equal the manifest size, and fixed byte values are required at offsets
        // 0, 12, 13 and 32 to 35, with byte 1 between 1 and 16.
        if (data.length != release.size || data.length < 288 || (data[0] & 0xff) != 0xe9
                || data[1] < 1 || data[1] > 16 || data[12] != 9 || data[13] != 0
                || data[32] != '2' || data[33] != 'T'
                || (data[34] & 0xff) != 0xcd || (data[35] & 0xff) != 0xab)
            throw new Exception("固件格式或长度不正确");
        // The version and model come from 32-byte fields at offsets 48 and 80; the model is
        // compared lowercased, then the whole image is hashed.
        if (!cString(data, 80, 32).equals(release.model.toLowerCase(Locale.ROOT))
                || !cString(data, 48, 32).equals(release.version)
                || !hex(MessageDigest.getInstance("SHA-256").digest(data)).equals(release.sha))
            throw new Exception("固件型号、版本或校验失败");
    }

    private byte[] fetch(String address, int limit, int token) throws Exception {
        // A 120-second overall deadline on top of the per-call timeouts, checked only between
        // reads.
        long deadline = SystemClock.elapsedRealtime() + 120_000;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Published before any network call so cancel can disconnect it mid-request.
        active = connection;
        // Redirects are not followed, so a 3xx response fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        // Identity encoding keeps the byte count equal to what the limit and the manifest size
        // describe.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            int code = connection.getResponseCode();
            long advertised = connection.getContentLengthLong();
            // An unknown length (-1) passes here; the limit is still enforced while reading.
            if (code != HttpURLConnection.HTTP_OK || advertised > limit)
                throw new Exception("官网响应无效或文件太大：" + code);
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    if (epoch.get() != token || SystemClock.elapsedRealtime() > deadline)
                        throw new Exception("下载已取消或超时");
                    // Written to avoid overflow: with limit 32768, 30000 bytes read and a
                    // 4000-byte chunk, 4000 > 2768, so it throws.
                    if (count > limit - output.size()) throw new Exception("官网文件超过大小限制");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
            // A later fetch may already have replaced the field, so it is cleared only if it still
            // holds this connection.
            if (active == connection) active = null;
        }
    }

    void check(String model, Reply reply) throws Exception {
        if (pending != null) throw new Exception("官网请求进行中");
        String address = manifestURL(model);
        // Dropping the old entry first means a failed check leaves no stale release for download.
        releases.remove(model);
        pending = reply;
        int token = epoch.incrementAndGet();
        io.execute(() -> {
            try {
                Release release = parse(fetch(address, 32 * 1024, token), model);
                main.post(() -> {
                    if (epoch.get() != token) return;
                    pending = null;
                    releases.put(model, release);
                    reply.ok(release.json());
                });
            } catch (Exception error) {
                fail(token, reply, error);
            }
        });
    }

    void download(String model, String version, Downloaded consumer, Reply reply) throws Exception {
        if (pending != null) throw new Exception("官网请求进行中");
        Release release = releases.get(model);
        if (release == null || !release.version.equals(version)
                || SystemClock.elapsedRealtime() - release.checked > 15 * 60_000)
            throw new Exception("请先重新检查官网版本");
        pending = reply;
        int token = epoch.incrementAndGet();
        io.execute(() -> {
            try {
                byte[] data = fetch(release.url, release.size, token);
                validate(data, release);
                main.post(() -> {
                    if (epoch.get() != token) return;
                    pending = null;
                    // pending is cleared, but the reply is handed on for the consumer to answer.
                    consumer.done(data, release.model + "-" + release.version + "-OTA.bin", reply);
                });
            } catch (Exception error) { fail(token, reply, error); }
        });
    }

    private void fail(int token, Reply reply, Exception error) {
        main.post(() -> {
            if (epoch.get() != token) return;
            pending = null;
            reply.fail(error.getMessage() == null ? "官网请求失败" : error.getMessage());
        });
    }

    /**
     * Bumping the epoch first makes queued results ignore themselves. Disconnecting unblocks the
     * background read, and the pending reply fails at once.
     */
    void cancel() {
        epoch.incrementAndGet();
        HttpsURLConnection working = active;
        if (working != null) working.disconnect();
        active = null;
        Reply callback = pending;
        pending = null;
        releases.clear();
        if (callback != null) callback.fail("官网请求已取消");
    }

    /**
     * shutdownNow also interrupts the background thread.
     */
    void destroy() { cancel(); io.shutdownNow(); }
}
