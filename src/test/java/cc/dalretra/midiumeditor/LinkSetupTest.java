/*
 * Tests the BLE setup state machine and the editor's frame decoder. The first two tests send setup
 * events in and out of turn, check which action each one returns, and check how the usable payload
 * follows the MTU. The last two push raw bytes to the decoder in chunks. They check that frames
 * are rebuilt across chunk boundaries, split apart when joined, and that malformed headers are
 * refused until reset.
 */
package cc.dalretra.midiumeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class LinkSetupTest {
    @Test public void setupRunsItsPhasesInOrderAndIgnoresStepsOutOfTurn() {
        BleInitialization setup = new BleInitialization();
        // Before begin, a link event is out of turn and gives no action.
        assertEquals(BleInitialization.Action.NONE, setup.linked());
        setup.scanning();
        setup.begin();
        // Services arriving before the link is ignored; the order that works is link, discover,
        // subscribe, then MTU.
        assertEquals(BleInitialization.Action.NONE, setup.services());
        assertEquals(BleInitialization.Action.DISCOVER, setup.linked());
        assertEquals(BleInitialization.Action.SUBSCRIBE, setup.services());
        // No MTU has been requested yet, so an MTU failure here is ignored.
        assertEquals(BleInitialization.Action.NONE, setup.mtuUnavailable());
        assertEquals(BleInitialization.Action.REQUEST_MTU, setup.subscribed());
        assertEquals("协商蓝牙包长超时 [MTU]", setup.timeoutMessage());
        assertEquals(BleInitialization.Action.READY, setup.mtuChanged(517, true));
        assertEquals(BleInitialization.Phase.READY, setup.phase());
        // A granted 517 gives 244, not 517 − 3 = 514, so the payload is capped.
        assertEquals(244, setup.payload());
        setup.close();
        // Closing returns to IDLE and drops the payload back to the 20-byte floor.
        assertEquals(BleInitialization.Phase.IDLE, setup.phase());
        assertEquals(20, setup.payload());
    }

    @Test public void payloadKeepsAConfirmedMtuWhenTheRequestFails() {
        BleInitialization setup = new BleInitialization();
        setup.begin();
        setup.linked();
        // An MTU confirmed before subscription sets the payload at once (103 − 3 = 100) but does
        // not end setup.
        assertEquals(BleInitialization.Action.NONE, setup.mtuChanged(103, true));
        assertEquals(100, setup.payload());
        setup.services();
        setup.subscribed();
        // A failed request for 247 still finishes setup, but the earlier confirmed 100 is kept.
        assertEquals(BleInitialization.Action.READY, setup.mtuChanged(247, false));
        assertEquals(100, setup.payload());
        setup.begin();
        setup.linked();
        setup.services();
        setup.subscribed();
        // 10 − 3 = 7 is below the floor, so the payload becomes 20.
        assertEquals(BleInitialization.Action.READY, setup.mtuChanged(10, true));
        assertEquals(20, setup.payload());
        setup.stopScanning();
        // Stopping the scan after setup leaves the phase at READY.
        assertEquals(BleInitialization.Phase.READY, setup.phase());
    }

    @Test public void decoderJoinsSplitFramesAndSplitsJoinedOnes() throws Exception {
        EditorFrameDecoder decoder = new EditorFrameDecoder();
        byte[] text = "MIDIUM-USB/1 7 200\t{\"name\":\"踏板\"}\nMIDIUM-USB/1 8 404\t{\"error\":\"x\"}\nMIDIUM-USB/1 9"
                .getBytes(StandardCharsets.UTF_8);
        // The split falls inside the three bytes of 踏.
        assertTrue(decoder.push(java.util.Arrays.copyOfRange(text, 0, 30)).isEmpty());
        // The second chunk completes two frames, and the header for id 9 stays buffered with no
        // status yet.
        List<EditorFrameDecoder.Frame> frames = decoder.push(java.util.Arrays.copyOfRange(text, 30, text.length));
        assertEquals(2, frames.size());
        assertEquals(7, frames.get(0).id());
        assertEquals("{\"name\":\"踏板\"}", frames.get(0).body());
        assertEquals(404, frames.get(1).status());
        // The rest of the buffered header completes frame 9.
        frames = decoder.push(" 201\t{}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(9, frames.get(0).id());
        assertEquals(201, frames.get(0).status());
    }

    @Test public void decoderRefusesMalformedFramesUntilReset() throws Exception {
        EditorFrameDecoder decoder = new EditorFrameDecoder();
        // The three headers are refused for a foreign protocol word, a non-numeric id, and a space
        // where the tab before the body belongs.
        for (String bad : new String[]{"HTTP/1.1 200 OK\n", "MIDIUM-USB/1 x 200\t{}\n", "MIDIUM-USB/1 3 200 {}\n"}) {
            assertThrows(Exception.class, () -> decoder.push(bad.getBytes(StandardCharsets.UTF_8)));
        }
        // A partial header is left buffered; reset discards it so it does not prefix the next
        // frame.
        decoder.push("MIDIUM-USB/1 4 2".getBytes(StandardCharsets.UTF_8));
        decoder.reset();
        assertEquals(5, decoder.push("MIDIUM-USB/1 5 200\t{}\n".getBytes(StandardCharsets.UTF_8)).get(0).id());
    }
}
