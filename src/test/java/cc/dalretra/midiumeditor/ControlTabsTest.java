package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTabsTest {
    @Test
    public void uploadTokenIsAWholeUnsigned32BitNumber() throws Exception {
        assertEquals(4294967295L, NativeResponse.token(new JSONObject().put("token", 4294967295L)));
        for (Object bad : new Object[] {0, 4294967296L, 1.5, "7", JSONObject.NULL}) {
            try {
                NativeResponse.token(new JSONObject().put("token", bad));
                fail("accepted " + bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void backgroundCropCoversTheScreenClampsThePanAndPacksRgb565() throws Exception {
        // Left half red, right half blue; covering 320x240 shows the middle, red left and blue right.
        Bitmap image = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 100, blue);
        Class<?> type = Class.forName("cc.dalretra.midiumeditor.NativeTransfers$CropView");
        Constructor<?> make = type.getDeclaredConstructor(android.content.Context.class, Bitmap.class, int.class, int.class);
        make.setAccessible(true);
        Object crop = make.newInstance(RuntimeEnvironment.getApplication(), image, 320, 240);
        Method output = type.getDeclaredMethod("output", String.class);
        output.setAccessible(true);
        byte[] little = (byte[]) output.invoke(crop, "le"), big = (byte[]) output.invoke(crop, "be");
        assertEquals(320 * 240 * 2, little.length);
        int left = 120 * 320 * 2, right = left + 319 * 2;
        assertArrayEquals(new byte[] {0x00, (byte) 0xf8, 0x1f, 0x00},
            new byte[] {little[left], little[left + 1], little[right], little[right + 1]});
        assertArrayEquals(new byte[] {(byte) 0xf8, 0x00}, Arrays.copyOfRange(big, left, left + 2));
        // A pan far to the right stops at the image's left edge, so the whole screen shows red.
        type.getDeclaredField("x").setFloat(crop, 10_000);
        byte[] panned = (byte[]) output.invoke(crop, "le");
        assertArrayEquals(new byte[] {0x00, (byte) 0xf8}, Arrays.copyOfRange(panned, right, right + 2));
    }
}
