/*
 * Checks that the language toggle switches the connection screen from Chinese to English, and that
 * the choice holds after the activity is destroyed and started again.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test public void toggleSwitchesTheScreenAndSurvivesARestart() {
        PedalHarness app = PedalHarness.start("MIDIUM6");
        app.click("中文 / EN");
        assertNotNull(app.find("Find MIDIUM"));
        assertNotNull(app.find("Rescan"));
        assertNotNull(app.find("Firmware v3.1.7"));
        assertNull(app.find("搜索 MIDIUM"));
        // Destroying the first activity before the second start shows the English choice outlives
        // the instance that made it; toggling again brings back Chinese.
        app.controller.pause().stop().destroy();
        PedalHarness restarted = PedalHarness.start("MIDIUM6");
        assertNotNull(restarted.find("Find MIDIUM"));
        restarted.click("中文 / EN");
        assertNotNull(restarted.find("搜索 MIDIUM"));
    }
}
