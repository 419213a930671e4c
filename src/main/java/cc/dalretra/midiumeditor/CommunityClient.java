package cc.dalretra.midiumeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Client of the community service: POST https://editor.example/api/<action> with the body as JSON
 * and the stored session token as a Bearer header. A reply carries {status, body}.
 */
final class CommunityClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AtomicInteger epoch = new AtomicInteger();
    private final SharedPreferences preferences;
    private volatile HttpsURLConnection active;
    private Reply pending;
    private String token;

    CommunityClient(Context context) {
        preferences = context.getSharedPreferences("community", Context.MODE_PRIVATE);
        token = preferences.getString("token", "");
    }

    boolean hasSession() { return !token.isEmpty(); }

    void request(JSONObject request, Reply reply) throws Exception {
        String action = Json.text(request, "action");
        JSONObject body = request.optJSONObject("body");
        String requestId = request.optString("requestId");
        String session = token;
        pending = reply;
        int ticket = epoch.incrementAndGet();
        io.execute(() -> {
            try {
                JSONObject response = post(action, body == null ? new JSONObject() : body, requestId, session);
                main.post(() -> {
                    if (epoch.get() != ticket) return;
                    pending = null;
                    keep(action, response);
                    reply.ok(response);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (epoch.get() != ticket) return;
                    pending = null;
                    reply.fail("无法连接社区服务" + (error.getMessage() == null ? "" : "：" + error.getMessage()));
                });
            }
        });
    }

    /**
     * A token in a 2xx body is kept; logging out, deleting the account or a 401 forgets it.
     */
    private void keep(String action, JSONObject response) {
        int status = response.optInt("status");
        JSONObject body = response.optJSONObject("body");
        String next = token;
        if (status == 401 || (status / 100 == 2 && (action.equals("logout") || action.equals("delete-account")))) next = "";
        else if (status / 100 == 2 && body != null && body.has("token")) next = String.valueOf(body.remove("token"));
        if (next.equals(token)) return;
        token = next;
        preferences.edit().putString("token", token).apply();
    }

    private JSONObject post(String action, JSONObject body, String requestId, String session) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://editor.example/api/" + action).openConnection();
        active = connection;
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        // An AI plan may take up to 130 s to come back.
        connection.setReadTimeout(action.equals("ai/plan") ? 130_000 : 30_000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (!requestId.isEmpty()) connection.setRequestProperty("X-Request-Id", requestId);
        if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) data.write(buffer, 0, count);
            }
            JSONObject json = null;
            // A body that is not a JSON object is left out, which the caller reports as invalid.
            try { json = new JSONObject(data.toString("UTF-8")); } catch (Exception ignored) {}
            return Json.object("status", status, "body", json);
        } finally {
            connection.disconnect();
            if (active == connection) active = null;
        }
    }

    /**
     * Bumping epoch drops any result already posted; the pending reply fails here instead.
     */
    void cancel(String message) {
        epoch.incrementAndGet();
        HttpsURLConnection working = active;
        if (working != null) working.disconnect();
        active = null;
        Reply callback = pending;
        pending = null;
        if (callback != null) callback.fail(message == null ? "账号请求已取消" : message);
    }
}
