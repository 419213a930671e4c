/*
 * Drives the account dialogs of NativeEditorActivity and CommunityClient under Robolectric against
 * a stub CommunityService, which is started once for the class. Tests find dialogs and views by
 * visible text, hint or content description, type into fields and click. They then poll with
 * until, which moves the main looper forward in 50 ms steps until a condition holds or 30 s pass.
 * signUp creates accounts directly through the client, so UI tests start from an existing user.
 * Session storage is checked by building fresh CommunityClient instances on the same application.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cc.dalretra.midiumeditor.stubs.CommunityService;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAccountTest {
    /**
     * PASSWORD has at least the 12 characters the hints ask for; SHORT has 10, so it is refused.
     */
    private static final String PASSWORD = "correct horse 1", SHORT = "short pass";
    /**
     * Counter shared by all tests so that each generated name differs, even though they share one
     * service.
     */
    private static int users;

    @BeforeClass public static void service() throws Exception {
        CommunityService.start();
        // A 1-second resend delay lets the resend test wait it out with a 1.1 s sleep.
        CommunityService.resendSeconds = 1;
    }

    @Test public void registerWithEmailCodeAndResendSignsIn() throws Exception {
        String name = name();
        Dialog register = registerDialog(open(), false);
        type(register, "用户名", name); type(register, "邮箱", name + "@mail.example"); type(register, "密码（至少 12 个字符）", PASSWORD);
        ((CheckBox) view(register, v -> v instanceof CheckBox)).setChecked(true);
        click(register, "发送验证码");
        // Both the sent notice and the countdown label must appear, showing the countdown started.
        until(() -> has(register, "验证码已发送，请检查收件箱和垃圾邮件。") && has(register, "1 秒后重发"));
        String first = CommunityService.latestCode();
        // Sleeping past the 1-second delay lets the resend button come back; click would otherwise
        // wait until it is enabled.
        Thread.sleep(1100);
        click(register, "重新发送");
        // The latest code must differ from the first, so the resend really issued a new one.
        until(() -> !CommunityService.latestCode().equals(first) && has(register, "1 秒后重发"));
        type(register, "输入 6 位验证码", CommunityService.latestCode());
        click(register, "确认注册");
        Dialog profile = shown(name);
        assertTrue(has(profile, name + "@mail.example"));
        // A new client on the same application sees the session, so the login was stored, not held
        // only by the dialog's client.
        assertTrue(new CommunityClient(RuntimeEnvironment.getApplication()).hasSession());
    }

    @Test public void logInShowsProfileAndLogOut() throws Exception {
        String name = signUp(false);
        Dialog login = open();
        type(login, "用户名", name); type(login, "密码", PASSWORD);
        click(login, "登录");
        Dialog profile = shown(name);
        assertTrue(has(profile, name + "@mail.example"));
        click(profile, "退出登录");
        shown("登录 MIDIUM");
        // After logout, a fresh client finds no stored session.
        assertFalse(new CommunityClient(RuntimeEnvironment.getApplication()).hasSession());
    }

    @Test public void resetPasswordWithCodeThenLogIn() throws Exception {
        String name = signUp(false), fresh = "a new long password";
        Dialog reset = registerDialog(open(), true);
        type(reset, "邮箱", name + "@mail.example"); type(reset, "新密码（至少 12 个字符）", fresh);
        click(reset, "发送验证码");
        until(() -> has(reset, "验证码已发送，请检查收件箱和垃圾邮件。"));
        type(reset, "输入 6 位验证码", CommunityService.latestCode());
        click(reset, "确认重置密码");
        Dialog login = shown("登录 MIDIUM");
        type(login, "用户名", name); type(login, "密码", fresh);
        click(login, "登录");
        shown(name);
    }

    @Test public void deleteAccountAsksPasswordAndAcknowledgement() throws Exception {
        String name = signUp(true);
        NativeEditorActivity activity = start();
        until(() -> !activity.account().username().isEmpty());
        click(activity.getWindow().getDecorView(), "MIDIUM 账号");
        click(shown(name), "账号安全");
        ((AlertDialog) shown("返回")).getListView().performItemClick(null, 0, 0);
        Dialog delete = shown("确认注销");
        type(delete, "输入密码确认", PASSWORD);
        click(delete, "确认注销");
        // Confirming with only the password is refused until the acknowledgement checkbox is
        // ticked.
        shown("请确认注销说明并输入密码");
        ((CheckBox) view(delete, v -> v instanceof CheckBox)).setChecked(true);
        click(delete, "确认注销");
        shown("账号已注销");
        assertFalse(new CommunityClient(activity).hasSession());
        // Once deleted, logging in with the old credentials returns 403.
        assertEquals(403, send(new CommunityClient(activity), "login", Json.object("username", name, "password", PASSWORD)).optInt("status"));
    }

    @Test public void restartRestoresSessionWhenOpenedEarly() throws Exception {
        String name = signUp(true);
        // Only create is run, so the account button is clicked before any reply is handled and the
        // restoring dialog shows; resuming later lets the session reply arrive and close it.
        ActivityController<NativeEditorActivity> controller = Robolectric.buildActivity(NativeEditorActivity.class).create();
        view(controller.get().getWindow().getDecorView(), v -> "MIDIUM 账号".equals(v.getContentDescription())).performClick();
        Dialog restoring = ShadowDialog.getLatestDialog();
        assertTrue(has(restoring, "正在恢复登录…"));
        controller.start().resume().visible();
        shown(name);
        assertFalse(restoring.isShowing());
    }

    @Test public void wrongInputShowsTheMessages() throws Exception {
        String name = signUp(false);
        Dialog login = open();
        click(login, "登录");
        shown("请输入用户名和密码").dismiss();
        type(login, "用户名", name); type(login, "密码", PASSWORD + "x");
        click(login, "登录");
        shown("用户名或密码错误").dismiss();
        Dialog register = registerDialog(login, false);
        type(register, "用户名", name + "b"); type(register, "邮箱", name + "b@mail.example"); type(register, "密码（至少 12 个字符）", SHORT);
        ((CheckBox) view(register, v -> v instanceof CheckBox)).setChecked(true);
        click(register, "发送验证码");
        shown("密码需为 12–128 字节，请使用较长且不重复的密码").dismiss();
        type(register, "密码（至少 12 个字符）", PASSWORD);
        click(register, "发送验证码");
        until(() -> has(register, "验证码已发送，请检查收件箱和垃圾邮件。"));
        String code = CommunityService.latestCode();
        // Changes the first digit so the code is wrong: a 1 becomes 2, anything else becomes 1, so
        // 123456 is sent as 223456.
        type(register, "输入 6 位验证码", (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(register, "确认注册");
        shown("验证码错误");
    }

    @Test public void sessionTokenIsKeptSentAndForgotten() throws Exception {
        String name = signUp(true);
        CommunityClient first = new CommunityClient(RuntimeEnvironment.getApplication());
        CommunityClient restarted = new CommunityClient(RuntimeEnvironment.getApplication());
        assertTrue(restarted.hasSession());
        // The restarted client sends the stored token and the service answers with that user.
        assertEquals(name, send(restarted, "session", new JSONObject()).getJSONObject("body").getJSONObject("user").getString("username"));
        assertEquals(200, send(restarted, "logout", new JSONObject()).optInt("status"));
        assertFalse(restarted.hasSession());
        // The logout through the other instance ended the token, so the first client gets 401 and
        // then reports no session.
        assertEquals(401, send(first, "session", new JSONObject()).optInt("status"));
        assertFalse(first.hasSession());
        assertFalse(new CommunityClient(RuntimeEnvironment.getApplication()).hasSession());
    }

    @Test public void cancelFailsThePendingReplyAndDropsTheLateOne() throws Exception {
        CommunityClient client = new CommunityClient(RuntimeEnvironment.getApplication());
        // Slot 0 records a success and slot 1 a failure message.
        String[] result = new String[2];
        client.request(Json.object("action", "session", "body", new JSONObject()), new Reply() {
            public void ok(Object value) { result[0] = "ok"; }
            public void fail(String message) { result[1] = message; }
        });
        // Cancelling fails the pending request at once with the cancel message.
        client.cancel(null);
        assertEquals("账号请求已取消", result[1]);
        // A later round trip completes, and the cancelled request's reply never reaches ok.
        assertEquals(200, send(client, "login", Json.object("username", signUp(false), "password", PASSWORD)).optInt("status"));
        assertNull(result[0]);
    }

    /** Registers a user through the client; with keep the session stays stored. */
    private static String signUp(boolean keep) throws Exception {
        String name = name();
        CommunityClient client = new CommunityClient(RuntimeEnvironment.getApplication());
        JSONObject code = send(client, "register-code", Json.object("email", name + "@mail.example", "username", name,
            "nickname", name, "password", PASSWORD, "accepted", true)).getJSONObject("body");
        // Verifying the code signs the client in, so without the logout below the session stays
        // stored for later clients.
        send(client, "verify-code", Json.object("challengeId", code.getString("challengeId"), "code", CommunityService.latestCode()));
        if (!keep) send(client, "logout", new JSONObject());
        return name;
    }

    private static JSONObject send(CommunityClient client, String action, JSONObject body) throws Exception {
        Object[] result = new Object[1];
        // Every helper request uses the same requestId.
        client.request(Json.object("action", action, "body", body, "requestId", "test"), new Reply() {
            public void ok(Object value) { result[0] = value; }
            // A failure stores its message string, so the cast on return throws and the test
            // errors out; a success returns the reply with its status and body.
            public void fail(String message) { result[0] = message; }
        });
        until(() -> result[0] != null);
        return (JSONObject) result[0];
    }

    /**
     * The third call at a nanoTime ending in 12345 gives "user3x12345".
     */
    private static String name() { return "user" + (++users) + "x" + System.nanoTime() % 100000; }

    private static NativeEditorActivity start() { return Robolectric.buildActivity(NativeEditorActivity.class).setup().get(); }

    /** The connection screen's account button, clicked before any reply is handled. */
    private static Dialog open() {
        NativeEditorActivity activity = start();
        // The activity is fully set up, but no wait happens before the click, so the account
        // dialog is taken as soon as it is shown.
        click(activity.getWindow().getDecorView(), "MIDIUM 账号");
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog registerDialog(Dialog login, boolean reset) {
        click(login, "注册 / 找回密码");
        // Idling shows the choice dialog before it is read as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, reset ? 1 : 0, 0);
        return shown(reset ? "确认重置密码" : "确认注册");
    }

    private static void until(BooleanSupplier done) {
        // Deadline of 30 s of real time for the whole wait.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moving looper time forward runs posted work and delayed timers such as the resend
            // countdown; the real sleep gives other threads time to deliver replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for a showing dialog with a view that reads text, newest first. */
    private static Dialog shown(String text) {
        Dialog[] found = new Dialog[1];
        until(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Searching newest first means a freshly shown dialog wins over an older one with the
            // same text; the loop stops at the first match.
            for (int index = dialogs.size() - 1; index >= 0 && found[0] == null; index--)
                if (dialogs.get(index).isShowing() && has(dialogs.get(index), text)) found[0] = dialogs.get(index);
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean has(Dialog dialog, String text) {
        // Edit fields are skipped so typed input that equals the text does not count as shown.
        return view(dialog.getWindow().getDecorView(), v -> v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) != null;
    }

    private static View view(Dialog dialog, Predicate<View> test) { return view(dialog.getWindow().getDecorView(), test); }

    private static View view(View root, Predicate<View> test) {
        // Pre-order depth-first search; the first match in child order wins.
        if (test.test(root)) return root;
        if (root instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = view(group.getChildAt(index), test);
                if (found != null) return found;
            }
        return null;
    }

    private static void type(Dialog dialog, String hint, String text) {
        ((EditText) view(dialog, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())))).setText(text);
    }

    private static void click(Dialog dialog, String label) { click(dialog.getWindow().getDecorView(), label); }

    /** Clicks the view whose text or description is label, once it is enabled. */
    private static void click(View root, String label) {
        // Pending UI work runs before the search, so views created by earlier clicks exist.
        shadowOf(Looper.getMainLooper()).idle();
        Predicate<View> named = v -> label.equals(String.valueOf(v.getContentDescription()))
            || (v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        // Waits until the target exists and is enabled, as the resend button is only after its
        // countdown.
        until(() -> { View target = view(root, named); return target != null && target.isEnabled(); });
        // performClick returns true only when a click listener ran.
        assertTrue(view(root, named).performClick());
    }
}
