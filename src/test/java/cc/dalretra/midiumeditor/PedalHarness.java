package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cc.dalretra.midiumeditor.stubs.StandInPedal;

/** Starts the app as the launcher does, with a stand-in pedal advertising, and finds views by text. */
final class PedalHarness {
    final StandInPedal pedal;
    final ActivityController<NativeEditorActivity> controller;
    final NativeEditorActivity activity;

    private PedalHarness(String model) {
        pedal = StandInPedal.install(RuntimeEnvironment.getApplication(), model);
        controller = Robolectric.buildActivity(NativeEditorActivity.class).setup();
        activity = controller.get();
    }

    /** The connection screen, once its scan lists the pedal. */
    static PedalHarness start(String model) {
        PedalHarness harness = new PedalHarness(model);
        harness.await(() -> harness.find(model + "-") != null);
        return harness;
    }

    /** Connected, with the workspace on its Edit tab. */
    static PedalHarness connected(String model) {
        PedalHarness harness = start(model);
        harness.click("连接");
        harness.await(() -> harness.activity.findViewById(android.R.id.content).findViewWithTag("native-dock") != null
                && harness.find("正在读取配置…") == null);
        return harness;
    }

    View root() { return activity.getWindow().getDecorView(); }

    /** The first view whose text or content description starts with this text. */
    View find(String text) { return find(root(), text); }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
        if (label != null && label.toString().startsWith(text)) return view;
        if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void click(String text) {
        View view = find(text);
        assertNotNull("no view " + text, view);
        view.performClick();
        idle();
    }

    /** Runs the main looper, as the device would, for a short while. */
    void idle() {
        for (int round = 0; round < 5; round++) ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper (and waits for the HTTPS stand-ins) until the condition holds. */
    void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("condition not reached");
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }
}
