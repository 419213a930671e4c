// Stand-in for the community service at https://editor.example/ (a sign-in service that is not
// rebuilt here; this is a stand-in, not the real service). It answers POST /api/<action> with the
// JSON body the app's CommunityClient sends, keeps users, e-mail challenges and session tokens in
// memory, and writes each e-mail code to System.out instead of sending mail. ai/plan is answered
// by AiPlans.
package cc.dalretra.midiumeditor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class CommunityService {
    private record Answer(int status, JSONObject body) {}

    private static final class Challenge {
        final boolean reset;
        final JSONObject form;
        String code;
        long sent;

        Challenge(boolean reset, JSONObject form) { this.reset = reset; this.form = form; }
    }

    /** Seconds before a code may be sent again for the same challenge. */
    public static volatile int resendSeconds = 30;
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Challenge> challenges = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static String latestCode = "";

    private CommunityService() {}

    /** Starts the server once per JVM (see HttpsStandIn.start). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpsStandIn.start("editor.example", CommunityService::handle);
    }

    /** The last e-mail code written to the log. */
    public static synchronized String latestCode() { return latestCode; }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/privacy")) {
            HttpsStandIn.send(exchange, 200, "text/html; charset=utf-8",
                "<h1>隐私政策</h1><p>账号只保存用户名、邮箱和密码摘要（替身服务，仅在内存中）。</p>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Answer answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (CommunityService.class) {
                answer = path.startsWith("/api/") && "POST".equals(exchange.getRequestMethod())
                    ? answer(path.substring(5), body, token) : error(404, "未知操作");
            }
        } catch (Exception e) {
            answer = error(400, "请求无效");
        }
        HttpsStandIn.sendJson(exchange, answer.status(), answer.body());
    }

    private static Answer answer(String action, JSONObject body, String token) throws Exception {
        String username = sessions.get(token);
        switch (action) {
            case "login": {
                JSONObject user = users.get(body.optString("username"));
                if (body.optString("username").isEmpty() || body.optString("password").isEmpty()) return error(400, "请输入用户名和密码");
                if (user == null || !user.optString("password").equals(body.optString("password"))) return error(403, "用户名或密码错误");
                return signIn(user);
            }
            case "register-code": {
                String name = body.optString("username"), email = body.optString("email");
                if (!body.optBoolean("accepted")) return error(400, "请同意账号验证及社区规则");
                if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "请填写用户名和有效的邮箱");
                if (!password(body.optString("password"))) return error(400, "密码需为 12–128 字节，请使用较长且不重复的密码");
                if (users.containsKey(name) || emailUser(email) != null) return error(409, "用户名或邮箱已被注册");
                return challenge(new Challenge(false, body));
            }
            case "password-code":
                if (emailUser(body.optString("email")) == null) return error(404, "该邮箱未注册");
                return challenge(new Challenge(true, body));
            case "resend-code": {
                Challenge challenge = challenges.get(body.optString("challengeId"));
                if (challenge == null) return error(404, "验证码已失效，请重新获取");
                long wait = (challenge.sent + resendSeconds * 1000L - System.currentTimeMillis() + 999) / 1000;
                if (wait > 0) return new Answer(429, new JSONObject().put("error", wait + " 秒后可重新发送").put("retryAfter", wait));
                return sendCode(body.optString("challengeId"), challenge);
            }
            case "verify-code":
            case "reset-code": {
                Challenge challenge = challenges.get(body.optString("challengeId"));
                if (challenge == null || challenge.reset != action.equals("reset-code")) return error(404, "验证码已失效，请重新获取");
                if (!challenge.code.equals(body.optString("code"))) return error(400, "验证码错误");
                if (challenge.reset && !password(body.optString("password"))) return error(400, "密码需为 12–128 字节，请使用较长且不重复的密码");
                challenges.remove(body.optString("challengeId"));
                JSONObject form = challenge.form;
                if (challenge.reset) {
                    emailUser(form.optString("email")).put("password", body.optString("password"));
                    return new Answer(200, new JSONObject());
                }
                if (users.containsKey(form.optString("username")) || emailUser(form.optString("email")) != null) return error(409, "用户名或邮箱已被注册");
                JSONObject user = new JSONObject().put("username", form.optString("username")).put("nickname", form.optString("nickname"))
                    .put("email", form.optString("email")).put("password", form.optString("password"));
                users.put(user.optString("username"), user);
                return signIn(user);
            }
            default:
        }
        if (username == null) return error(401, "登录已失效，请重新登录");
        JSONObject user = users.get(username);
        switch (action) {
            case "session": return new Answer(200, new JSONObject().put("user", visible(user)));
            case "logout":
                sessions.remove(token);
                return new Answer(200, new JSONObject());
            case "delete-account":
                if (!user.optString("password").equals(body.optString("password"))) return error(403, "密码错误");
                users.remove(username);
                sessions.values().removeIf(username::equals);
                return new Answer(200, new JSONObject());
            case "ai/plan": return new Answer(200, AiPlans.plan(body));
            default: return error(404, "未知操作");
        }
    }

    private static boolean password(String password) {
        int bytes = password.getBytes(StandardCharsets.UTF_8).length;
        return bytes >= 12 && bytes <= 128;
    }

    private static JSONObject emailUser(String email) {
        for (JSONObject user : users.values()) if (user.optString("email").equalsIgnoreCase(email)) return user;
        return null;
    }

    private static JSONObject visible(JSONObject user) throws Exception {
        return new JSONObject().put("username", user.optString("username")).put("nickname", user.optString("nickname"))
            .put("email", user.optString("email"));
    }

    private static Answer signIn(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.optString("username"));
        return new Answer(200, new JSONObject().put("user", visible(user)).put("token", token));
    }

    private static Answer challenge(Challenge challenge) throws Exception {
        String id = UUID.randomUUID().toString();
        challenges.put(id, challenge);
        return sendCode(id, challenge);
    }

    private static Answer sendCode(String id, Challenge challenge) throws Exception {
        challenge.code = String.format("%06d", random.nextInt(1_000_000));
        challenge.sent = System.currentTimeMillis();
        latestCode = challenge.code;
        System.out.println("[editor.example stand-in] e-mail code for " + challenge.form.optString("email") + ": " + challenge.code);
        return new Answer(200, new JSONObject().put("challengeId", id).put("retryAfter", resendSeconds));
    }

    private static Answer error(int status, String message) {
        return new Answer(status, new JSONObject(Map.of("error", message)));
    }
}
