// Stand-in for the pedal's maintenance paths (a stand-in, not the device's firmware): save, factory
// reset back to the seed document, and the firmware upload (ota_begin, hex or binary chunks,
// ota_finish checking size and SHA-256, ota_abort). Nothing is flashed: an accepted image only
// gives the pedal the version in its header, and StandInPedal then restarts.
package cc.dalretra.midiumeditor.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class PedalMaintenancePaths implements PedalState.Paths {
    /** The open upload: announced size and digest, and the bytes received so far. */
    private int size;
    private String sha256;
    private ByteArrayOutputStream image;

    PedalMaintenancePaths(PedalState pedal) {}

    @Override
    public PedalState.Answer handle(PedalState pedal, PedalState.Request request) throws Exception {
        switch (request.method() + " " + request.path()) {
            case "POST /api/save":
                return PedalState.ok(new JSONObject().put("ok", true).put("saved", true));
            case "POST /api/reset":
                pedal.reset();
                return PedalState.ok();
            case "POST /api/ota_begin":
                if (request.number("size") < 1 || !request.text("sha256").matches("[0-9a-f]{64}")) return PedalState.error(400, "固件信息无效");
                size = request.number("size");
                sha256 = request.text("sha256");
                image = new ByteArrayOutputStream();
                return PedalState.ok(new JSONObject().put("ok", true).put("offset", 0));
            case "POST /api/ota_chunk": {
                String hex = request.text("data");
                byte[] data = new byte[hex.length() / 2];
                for (int index = 0; index < data.length; index++) data[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
                return binary(request.number("offset"), data);
            }
            case "POST /api/ota_finish": {
                if (image == null) return PedalState.error(409, "没有进行中的升级");
                byte[] data = image.toByteArray();
                StringBuilder digest = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) digest.append(String.format("%02x", value & 0xff));
                image = null;
                if (data.length != size || !digest.toString().equals(sha256)) return PedalState.error(400, "固件校验失败");
                // The header's version field: 32 bytes at offset 48, ended by a zero byte.
                pedal.version = new String(data, 48, 32, StandardCharsets.US_ASCII).replaceAll("\u0000.*", "");
                return PedalState.ok(new JSONObject().put("ok", true).put("reboot", true));
            }
            case "POST /api/ota_abort":
                image = null;
                return PedalState.ok();
            default:
                return null;
        }
    }

    /** One chunk of the image, hex (ota_chunk) or binary (ota_binary); answers how far it has written. */
    PedalState.Answer binary(long offset, byte[] data) throws Exception {
        if (image == null) return PedalState.error(409, "没有进行中的升级");
        if (offset != image.size() || image.size() + data.length > size) return PedalState.error(400, "固件写入位置不一致");
        image.write(data);
        return PedalState.ok(new JSONObject().put("offset", image.size()));
    }
}
