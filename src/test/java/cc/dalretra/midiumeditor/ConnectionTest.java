/*
 * Drives the app through PedalHarness to check the connection flow. The start screen lists a pedal
 * with its firmware and can rescan over BLE. A connected pedal shows the editing workspace until
 * disconnect returns to search. A pedal that never answers ends back on search with the timeout
 * message. Each test builds its own harness, so the tests share no state.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test public void startListsThePedalWithItsFirmwareAndRescans() {
        PedalHarness app = PedalHarness.start("MIDIUM6");
        assertNotNull(app.find("MIDIUM"));
        assertNotNull(app.find("搜索 MIDIUM"));
        assertNotNull(app.find("中文 / EN"));
        assertNotNull(app.find("MIDIUM 账号"));
        assertNotNull(app.find("固件 v3.1.7"));
        BluetoothAdapter adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
        app.click("重新搜索");
        // The adapter is taken before the click, and the rescan must leave exactly one callback
        // registered on its shadowed BLE scanner.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertNotNull(app.find("MIDIUM6-"));
    }

    @Test public void connectShowsTheWorkspaceAndDisconnectReturns() {
        PedalHarness app = PedalHarness.connected("MIDIUM4");
        assertNotNull(app.find("编辑"));
        assertNotNull(app.find("P1A"));
        assertTrue(app.activity.findViewById(android.R.id.content).findViewWithTag("native-dock") != null);
        app.click("断开连接");
        app.await(() -> app.find("搜索 MIDIUM") != null);
    }

    @Test public void aPedalThatNeverAnswersEndsInTheTimeoutMessage() {
        PedalHarness app = PedalHarness.start("MIDIUM6");
        // Set before connecting, so only the app's own timer can end the attempt.
        app.pedal.silent = true;
        app.click("连接");
        app.await(() -> app.find("正在连接…") != null);
        // Moves the main looper's clock 31 seconds ahead, so the delayed connect timeout runs with
        // no real waiting.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        app.await(() -> app.find("连接") != null && app.find("搜索 MIDIUM") != null);
        assertNotNull(app.find("连接超时，请重试"));
    }
}
