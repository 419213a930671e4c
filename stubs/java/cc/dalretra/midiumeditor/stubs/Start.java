// The start, not a test: runs the app's launcher activity in Robolectric (its Android host here)
// with the stand-ins running (the pedal advertising, the HTTPS download site and community
// service), waits for the connection screen to list the pedal, saves a PNG of the screen under
// target/ and prints its path. Run it with `mvn -q -Pstart test`.
package cc.dalretra.midiumeditor.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import cc.dalretra.midiumeditor.NativeEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        CommunityService.start();
        DownloadSite.start();
        StandInPedal pedal = StandInPedal.install(RuntimeEnvironment.getApplication(), System.getProperty("model", "MIDIUM6"));
        Activity activity = Robolectric.buildActivity(NativeEditorActivity.class).setup().get();
        // The connection screen scans 1.2 s after it starts; its list shows the pedal then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start/screen.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + pedal.device.getName() + " listed: " + file);
    }
}
