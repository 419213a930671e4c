// Stand-in for the vendor download site https://vendor.example/downloads/ (a stand-in, not the real
// service): it serves latest-v1.json manifests for the pedal firmware (midium4, midium6) and for
// the app (app/), and the files they name, generated in memory from each release's model,
// version and size; each manifest's sha256 and size are computed from the generated file.
package cc.dalretra.midiumeditor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class DownloadSite {
    static final String ROOT = "https://vendor.example/downloads/";
    public static final String FIRMWARE = "3.2.0", APP = "1.3.0";
    private static final Map<String, JSONObject> manifests = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static HttpServer server;

    private DownloadSite() {}

    /**
     * Starts the server once per JVM. A class loaded again (another Robolectric sandbox) takes the
     * running server over, so its own state answers from then on.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        for (String model : new String[]{"MIDIUM4", "MIDIUM6"}) {
            String name = model + "-" + FIRMWARE + "-OTA.bin";
            publish(model.toLowerCase(Locale.ROOT), model, name, image(model, FIRMWARE, 12 * 1024));
        }
        String name = "app/midium-editor-" + APP + ".apk";
        publish("app", null, name, apk(APP));
        String key = "midium.stand-in.vendor.example";
        if (System.getProperties().get(key) instanceof HttpServer running) {
            running.removeContext("/");
            running.createContext("/", DownloadSite::serve);
            server = running;
        } else {
            server = HttpsStandIn.start("vendor.example", DownloadSite::serve);
            System.getProperties().put(key, server);
        }
    }

    private static void publish(String folder, String model, String name, byte[] data) throws Exception {
        files.put("/downloads/" + name, data);
        String sha = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        String version = model == null ? APP : FIRMWARE;
        JSONObject manifest = new JSONObject().put("version", version).put("url", ROOT + name)
                .put("sha256", sha).put("size", data.length);
        if (model != null) manifest.put("model", model);
        manifests.put("/downloads/" + folder + "/latest-v1.json", manifest);
    }

    /**
     * An OTA image with the header bytes, version (offset 48) and lower-case model (offset 80)
     * fields the app checks; the rest is filler.
     */
    private static byte[] image(String model, String version, int size) {
        byte[] data = new byte[size];
        for (int index = 288; index < size; index++) data[index] = (byte) (index * 31 + version.hashCode());
        data[0] = (byte) 0xe9; data[1] = 1; data[12] = 9; data[13] = 0;
        data[32] = '2'; data[33] = 'T'; data[34] = (byte) 0xcd; data[35] = (byte) 0xab;
        byte[] versionField = version.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(versionField, 0, data, 48, versionField.length);
        byte[] modelField = model.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(modelField, 0, data, 80, modelField.length);
        return data;
    }

    /** A ZIP archive shaped like an APK; it is not installable. */
    private static byte[] apk(String version) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("versionName=" + version).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return output.toByteArray();
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject manifest;
        byte[] file;
        synchronized (DownloadSite.class) { manifest = manifests.get(path); file = files.get(path); }
        if (!"GET".equals(exchange.getRequestMethod())) HttpsStandIn.send(exchange, 405, "text/plain", new byte[0]);
        else if (manifest != null) HttpsStandIn.sendJson(exchange, 200, manifest);
        else if (file != null) HttpsStandIn.send(exchange, 200, "application/octet-stream", file);
        else HttpsStandIn.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
