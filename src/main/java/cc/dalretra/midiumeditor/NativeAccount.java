/*
 * Drives the editor's account dialogs: signing in, registering or resetting a password through an
 * emailed code, showing the profile, logging out and deleting the account. Every server action
 * goes through request or call. These wrap the action name, a body and a fresh random request id
 * for the community client, then unwrap the reply's status and body. A single busy flag lets only
 * one action run at a time. retryAfter holds the elapsed-realtime moment before which a code
 * should not be resent. open picks which dialog to show; when a saved session exists it restores
 * that first and lets finishRestore choose.
 */
package cc.dalretra.midiumeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.UUID;

import org.json.JSONObject;

/** Native Android account panel backed by the community service client. */
final class NativeAccount {
    private final NativeEditorActivity activity;
    private final CommunityClient client;
    /**
     * Current signed-in user from the service; an empty object means signed out, and username and
     * open also tolerate null.
     */
    private JSONObject user = new JSONObject();
    /**
     * busy blocks overlapping account actions; restoring marks a session check in flight so open
     * does not start a second one.
     */
    private boolean busy, restoring;
    /**
     * Elapsed-realtime deadline in milliseconds for resending a code, taken from the server's
     * retryAfter seconds; for example 30 becomes now plus 30000.
     */
    private long retryAfter;
    /**
     * Set when the user opened the panel during a restore, so finishRestore shows the resulting
     * dialog instead of staying silent.
     */
    private boolean openAfterRestore;
    /**
     * Progress dialog shown while restoring; null when none is visible.
     */
    private AlertDialog restoringDialog;

    NativeAccount(NativeEditorActivity activity) {
        this.activity = activity;
        client = new CommunityClient(activity);
    }

    /**
     * Caller-free variant used by the dialogs: while busy it silently does nothing, and any
     * failure, non-2xx status or missing body is shown as an error dialog instead of reaching
     * next.
     */
    private void request(String action, JSONObject body, java.util.function.Consumer<JSONObject> next) {
        if (busy) return;
        busy = true;
        try {
            // Each call sends an envelope with the action, its body and a new random requestId.
            client.request(Json.object("action", action, "body", body, "requestId", UUID.randomUUID().toString()), new Reply() {
                public void ok(Object value) {
                    // Cleared before handling the reply so next may start another action.
                    busy = false;
                    JSONObject response = (JSONObject) value;
                    JSONObject json = response.optJSONObject("body");
                    // A rate-limit hint is stored only for statuses of 400 and up with a positive
                    // retryAfter; for example status 429 with retryAfter 45 sets the deadline to
                    // now plus 45000 ms.
                    if (json != null && json.optInt("retryAfter", 0) > 0 && response.optInt("status") >= 400)
                        retryAfter = android.os.SystemClock.elapsedRealtime() + json.optInt("retryAfter") * 1000L;
                    // Only statuses 200 to 299 with a JSON body count as success; otherwise the
                    // server's error text, or a default message, is shown.
                    if (response.optInt("status") >= 200 && response.optInt("status") < 300 && json != null) next.accept(json);
                    else error(json == null ? "账号响应无效" : json.optString("error", "账号操作失败"));
                }
                public void fail(String message) {
                    busy = false;
                    error(message);
                }
            });
        } catch (Exception e) {
            // A synchronous throw from the client must also release busy, or every later action
            // would be refused.
            busy = false;
            error(e.getMessage());
        }
    }

    boolean restoring() { return restoring; }

    /**
     * Checks a saved session with the session action, and is skipped when another action holds
     * busy or the client has no session. Both outcomes end in finishRestore, which closes the
     * progress dialog.
     */
    void restoreSession() {
        if (busy || !client.hasSession()) return;
        restoring = true;
        call("session", new JSONObject(), new Reply() {
            public void ok(Object value) {
                restoring = false;
                user = ((JSONObject) value).optJSONObject("user");
                // A reply without a user becomes an empty object, which finishRestore treats as
                // signed out and routes to login.
                if (user == null) user = new JSONObject();
                finishRestore(null);
            }
            public void fail(String message) { restoring = false; finishRestore(message); }
        });
    }

    private void finishRestore(String message) {
        if (restoringDialog != null) {
            restoringDialog.dismiss();
            restoringDialog = null;
        }
        // Without a pending open the restore ends quietly, so a restore nobody asked to see shows
        // no dialog or error.
        if (!openAfterRestore) return;
        openAfterRestore = false;
        if (message != null) error(message);
        else if (user.length() > 0) profile();
        else login();
    }

    /**
     * Returns an empty string when no user is known.
     */
    String username() { return user == null ? "" : user.optString("username"); }

    /**
     * Asks the client to cancel and releases busy at once, so a new action can start even if the
     * cancelled reply never arrives.
     */
    void cancelRequest() {
        client.cancel(null);
        busy = false;
    }

    /**
     * Same transport as request but reports to the caller's Reply: when busy it fails immediately
     * with a message, otherwise the reply gets the unwrapped body on 2xx or an error string on
     * anything else.
     */
    void call(String action, JSONObject body, Reply reply) {
        if (busy) {
            reply.fail("账号操作正在进行");
            return;
        }
        busy = true;
        try {
            client.request(Json.object("action", action, "body", body, "requestId", UUID.randomUUID().toString()), new Reply() {
                public void ok(Object value) {
                    busy = false;
                    JSONObject response = (JSONObject) value;
                    JSONObject json = response.optJSONObject("body");
                    // Same rate-limit and status rules as request, but the outcome goes to reply
                    // rather than an error dialog.
                    if (json != null && json.optInt("retryAfter", 0) > 0 && response.optInt("status") >= 400)
                        retryAfter = android.os.SystemClock.elapsedRealtime() + json.optInt("retryAfter") * 1000L;
                    int status = response.optInt("status");
                    if (status < 200 || status >= 300 || json == null) reply.fail(json == null ? "账号响应无效" : json.optString("error", "账号操作失败"));
                    else reply.ok(json);
                }
                public void fail(String message) { busy = false; reply.fail(message); }
            });
        } catch (Exception e) { busy = false; reply.fail(e.getMessage()); }
    }

    /**
     * Three cases: a known user shows the profile, no saved session shows login, and a saved
     * session shows a progress dialog and starts a restore whose result finishRestore opens.
     */
    void open() {
        if (user != null && user.length() > 0) profile();
        else if (!client.hasSession()) login();
        else {
            openAfterRestore = true;
            // An existing progress dialog is reused so repeated taps while restoring do not stack
            // dialogs; closing it cancels the pending open but not the restore itself.
            if (restoringDialog == null) restoringDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(NativeLanguage.text("MIDIUM 账号"))
                .setMessage(NativeLanguage.text("正在恢复登录…"))
                .setNegativeButton(NativeLanguage.text("关闭"), (dialog, option) -> { openAfterRestore = false; restoringDialog = null; })
                .show();
            // Starts a restore only if none is already in flight.
            if (!restoring) restoreSession();
        }
    }

    /**
     * Messages appear only while the activity is in the foreground, so replies that arrive in the
     * background are dropped.
     */
    private void error(String message) {
        if (activity.foreground()) new MaterialAlertDialogBuilder(activity)
            .setMessage(NativeLanguage.text(message))
            .setPositiveButton(NativeLanguage.text("好"), null)
            .show();
    }

    /**
     * Adds a single-line text field to box; password fields get the password variation, while
     * other fields have suggestions turned off.
     */
    private EditText field(LinearLayout box, String hint, boolean password) {
        EditText field = new EditText(activity);
        field.setHint(NativeLanguage.text(hint));
        field.setSingleLine();
        field.setInputType(InputType.TYPE_CLASS_TEXT |
            (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        box.addView(field);
        return field;
    }

    private LinearLayout panel() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(35, 12, 35, 12);
        return box;
    }

    /**
     * The positive button is created with a null listener and rebound in the show listener, so a
     * tap does not auto-dismiss the dialog. The button is disabled and relabelled during the
     * request and restored on failure.
     */
    private void login() {
        LinearLayout box = panel();
        EditText username = field(box, "用户名", false), password = field(box, "密码", true);
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("登录 MIDIUM")).setView(box)
            .setNegativeButton(NativeLanguage.text("关闭"), null)
            .setNeutralButton(NativeLanguage.text("注册 / 找回密码"), (d, i) ->
                new MaterialAlertDialogBuilder(activity).setItems(NativeLanguage.items(new String[]{"注册账号", "找回密码"}), (menu, which) -> register(which == 1)).show())
            .setPositiveButton(NativeLanguage.text("登录"), null).create();
        AlertDialog d = holder[0];
        d.setOnShowListener(dialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); d.getButton(DialogInterface.BUTTON_POSITIVE).setText("正在登录…");
            call("login", Json.object("username", username.getText().toString(), "password", password.getText().toString()), new Reply() {
                public void ok(Object value) {
                    // Only the password field is cleared on success; the username text stays.
                    password.setText(NativeLanguage.text(""));
                    user = ((JSONObject) value).optJSONObject("user");
                    d.dismiss();
                    profile();
                }
                public void fail(String message) { d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); d.getButton(DialogInterface.BUTTON_POSITIVE).setText("登录"); error(message); }
            });
        }));
        d.show();
    }

    /**
     * One form serves registration and password reset. A send step posts the details and receives
     * a challengeId, then the confirm step posts that id with the six-digit code. A reset has no
     * username, consent box or privacy link.
     */
    private void register(boolean resetPassword) {
        LinearLayout box = panel();
        EditText username = resetPassword ? null : field(box, "用户名", false);
        EditText email = field(box, "邮箱", false);
        EditText password = field(box, resetPassword ? "新密码（至少 12 个字符）" : "密码（至少 12 个字符）", true);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        CheckBox agree = new CheckBox(activity); agree.setText(NativeLanguage.text("同意账号验证及社区规则"));
        if (!resetPassword) {
            box.addView(agree);
            android.widget.Button privacy = new android.widget.Button(activity);
            privacy.setText(NativeLanguage.text("隐私政策"));
            privacy.setOnClickListener(view -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://editor.example/privacy/"))));
            box.addView(privacy);
        }
        EditText code = field(box, "输入 6 位验证码", false); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setContentDescription("account-code");
        TextView notice = new TextView(activity); notice.setText(NativeLanguage.text("请先获取验证码，再填写并确认。")); box.addView(notice);
        android.widget.Button send = new android.widget.Button(activity);
        send.setText(NativeLanguage.text("发送验证码"));
        box.addView(send);
        // One-element array so the lambdas can update the challenge id; an empty value means no
        // code has been requested yet.
        final String[] challengeId = {""};
        android.widget.ScrollView scroller = new android.widget.ScrollView(activity);
        scroller.addView(box);
        AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text(resetPassword ? "找回密码" : "注册账号")).setView(scroller)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setPositiveButton(NativeLanguage.text(resetPassword ? "确认重置密码" : "确认注册"), null).create();
        AlertDialog d = holder[0];
        // Main-thread handler that re-runs refresh every 200 ms while the dialog shows, keeping
        // the buttons in step with busy, the cooldown and the form.
        android.os.Handler ticker = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable refresh = new Runnable() {
            public void run() {
                if (!d.isShowing()) return;
                // Rounds the remaining wait up to whole seconds: 1500 ms left gives (1500 + 999) /
                // 1000 = 2, and a past deadline gives 0.
                long seconds = Math.max(0, (retryAfter - android.os.SystemClock.elapsedRealtime() + 999) / 1000);
                // Send is enabled only when idle, past the cooldown and, for registration, with
                // the consent box ticked.
                send.setEnabled(!busy && seconds == 0 && (resetPassword || agree.isChecked()));
                send.setText(NativeLanguage.text(busy ? "处理中…" : (seconds > 0 ? (seconds + " 秒后重发") : (challengeId[0].isEmpty() ? "发送验证码" : "重新发送"))));
                // Confirm also needs an active challenge and exactly six characters in the code
                // field.
                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!busy && !challengeId[0].isEmpty() &&
                    code.length() == 6 && (resetPassword || agree.isChecked()));
                // Reschedules itself; the isShowing check above ends the loop once the dialog is
                // gone.
                ticker.postDelayed(this, 200);
            }
        };
        // Removing the callbacks on dismiss stops the polling loop.
        d.setOnDismissListener(dialog -> ticker.removeCallbacks(refresh));
        d.setOnShowListener(dialog -> {
            refresh.run();
            send.setOnClickListener(v -> {
                // The 12-character minimum is checked only before the first registration send; a
                // resend skips it because the password was already sent and cleared.
                if (!resetPassword && password.length() < 12 && challengeId[0].isEmpty())
                { error("密码需为 12–128 字节，请使用较长且不重复的密码"); return; }
                // The first send posts the form details, with registration repeating the username
                // as nickname and setting accepted; later sends post only the challenge id.
                JSONObject body = challengeId[0].isEmpty()
                    ? (resetPassword ? Json.object("email", email.getText().toString())
                        : Json.object("email", email.getText().toString(), "username", username.getText().toString(),
                            "nickname", username.getText().toString(), "password", password.getText().toString(), "accepted", true))
                    : Json.object("challengeId", challengeId[0]);
                // A reset uses password-code and registration uses register-code, while any send
                // after a challenge exists uses resend-code.
                call(challengeId[0].isEmpty() ? (resetPassword ? "password-code" : "register-code") : "resend-code", body, new Reply() {
                    public void ok(Object val) {
                        JSONObject json = (JSONObject) val;
                        String nextId = json.optString("challengeId");
                        // A reply without a challengeId counts as invalid and leaves the form
                        // unchanged.
                        if (nextId.isEmpty()) { error("账号响应无效"); return; }
                        challengeId[0] = nextId;
                        // Starts the cooldown from the reply, defaulting to 60 seconds when
                        // retryAfter is absent.
                        retryAfter = android.os.SystemClock.elapsedRealtime() + json.optInt("retryAfter", 60) * 1000L;
                        // Locks the submitted fields so the challenge stays tied to what was sent.
                        code.setText(""); email.setEnabled(false); if (username != null) username.setEnabled(false);
                        // Registration clears and disables the password, while a reset keeps it
                        // because the confirm step sends it.
                        if (!resetPassword) { password.setText(""); password.setEnabled(false); }
                        notice.setText(NativeLanguage.text("验证码已发送，请检查收件箱和垃圾邮件。"));
                    }
                    public void fail(String message) { error(message); }
                });
            });
            // Confirm posts the challenge id and code; a reset also posts the new password typed
            // in the form.
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                call(resetPassword ? "reset-code" : "verify-code", resetPassword ?
                    Json.object("challengeId", challengeId[0], "code", code.getText().toString(), "password", password.getText().toString()) :
                    Json.object("challengeId", challengeId[0], "code", code.getText().toString()), new Reply() {
                    public void ok(Object val) {
                        JSONObject json = (JSONObject) val; user = json.optJSONObject("user");
                        if (user == null) user = new JSONObject();
                        // Replaces the stored user and calls open, which shows the profile, or
                        // login when the reply had no user.
                        password.setText(""); code.setText(""); d.dismiss(); open();
                    }
                    public void fail(String message) { error(message); }
                }));
        });
        d.show();
    }

    /**
     * Standalone code-entry dialog for a known challenge id, using request so failures appear as
     * error dialogs. Resend checks the cooldown locally, then replaces this dialog with a new one
     * for the id the server returns, or the old id when none is returned.
     */
    private void verify(String id, boolean reset) {
        LinearLayout box = panel(); EditText code = field(box, "邮箱验证码", false); EditText newPassword = reset ? field(box, "新密码", true) : null;
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText passwordField = newPassword;
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("验证邮箱")).setView(box)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setNeutralButton(NativeLanguage.text("重新发送"), null)
            .setPositiveButton(NativeLanguage.text("确认"), null).create();
        AlertDialog d = holder[0];
        d.setOnShowListener(dialog -> {
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // Same round-up as the register form, so any fraction of a second still left
                // counts as a full second.
                long wait = (retryAfter - android.os.SystemClock.elapsedRealtime() + 999) / 1000;
                if (wait > 0) { error(wait + " 秒后可重新发送"); return; }
                request("resend-code", Json.object("challengeId", id), value -> { retryAfter = android.os.SystemClock.elapsedRealtime() + value.optInt("retryAfter", 60) * 1000L; d.dismiss(); verify(value.optString("challengeId", id), reset); });
            });
            // passwordField is only non-null when reset is true, which is also the only case that
            // reads it here.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            request(reset ? "reset-code" : "verify-code", reset ? Json.object("challengeId", id, "code", code.getText().toString(), "password", passwordField.getText().toString()) :
            Json.object("challengeId", id, "code", code.getText().toString()), value -> { code.setText(""); if (passwordField != null) passwordField.setText(""); d.dismiss(); open(); }));
        });
        d.show();
    }

    private void profile() {
        // Falls back to login when no user is known, so this is safe to call after a restore or
        // logout.
        if (user == null || user.length() == 0) { login(); return; }
        new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text(user.optString("username")))
            .setMessage(NativeLanguage.text(user.optString("email")))
            .setNegativeButton(NativeLanguage.text("关闭"), null)
            .setNeutralButton(NativeLanguage.text("退出登录"), (d, i) -> request("logout", new JSONObject(), v -> { user = new JSONObject(); login(); }))
            .setPositiveButton(NativeLanguage.text("账号安全"), (d, i) -> security()).show();
    }

    /**
     * Its single item leads to account deletion, and the back button returns to the profile.
     */
    private void security() {
        new MaterialAlertDialogBuilder(activity)
            .setTitle(NativeLanguage.text("账号安全"))
            .setItems(NativeLanguage.items(new String[]{"注销账号"}), (d, which) -> delete())
            .setNegativeButton(NativeLanguage.text("返回"), (d, which) -> profile()).show();
    }

    /**
     * Requires both the acknowledgment box and a non-empty password before sending delete-account.
     * On success the password field and local user are cleared, and the confirmation is shown
     * through the error dialog.
     */
    private void delete() {
        LinearLayout box = panel();
        TextView text = new TextView(activity); text.setText(NativeLanguage.text("注销会永久删除账号及官网社区分享、举报记录，无法撤销。")); box.addView(text);
        EditText password = field(box, "输入密码确认", true);
        CheckBox agree = new CheckBox(activity); agree.setText(NativeLanguage.text("我理解注销无法撤销，并已保存需要的内容")); box.addView(agree);
        AlertDialog d = new MaterialAlertDialogBuilder(activity).setTitle(NativeLanguage.text("注销账号")).setView(box)
            .setNegativeButton(NativeLanguage.text("取消"), null)
            .setPositiveButton(NativeLanguage.text("确认注销"), null).create();
        d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!agree.isChecked() || password.getText().length() == 0) { error("请确认注销说明并输入密码"); return; }
            request("delete-account", Json.object("password", password.getText().toString()),
                value -> { password.setText(""); user = new JSONObject(); d.dismiss(); error("账号已注销"); });
        }));
        d.show();
    }
}
