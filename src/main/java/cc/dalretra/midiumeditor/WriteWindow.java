/*
 * Copies a buffer of 1 to 8192 bytes and hands it out in chunks of up to 244 bytes, one at a time:
 * next returns null while a chunk awaits acknowledged, which then advances offset by that chunk's
 * size.
 */
package cc.dalretra.midiumeditor;

import java.util.Arrays;

final class WriteWindow {
    final byte[] bytes;
    private int offset = 0;
    private int inFlight = 0;

    WriteWindow(byte[] data) {
        if (data.length == 0 || data.length > 8192) throw new IllegalArgumentException("无效发送窗口");
        bytes = data.clone();
    }

    byte[] next(int payloadLimit) {
        if (payloadLimit < 1 || payloadLimit > 244) throw new IllegalArgumentException("无效分包");
        if (inFlight != 0 || offset == bytes.length) return null;
        // Example: 500 bytes with a limit of 244 give chunks of 244, 244, then 12.
        inFlight = Math.min(payloadLimit, bytes.length - offset);
        return Arrays.copyOfRange(bytes, offset, offset + inFlight);
    }

    void acknowledged() {
        if (inFlight == 0) throw new IllegalStateException("没有待确认分包");
        offset += inFlight;
        inFlight = 0;
    }

    String progress() {
        return "acknowledged=" + offset + " awaiting=" + inFlight + " total=" + bytes.length;
    }

    boolean complete() { return offset == bytes.length && inFlight == 0; }
}
