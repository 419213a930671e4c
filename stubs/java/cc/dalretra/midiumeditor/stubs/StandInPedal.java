// Stand-in for a MIDIUM4 / MIDIUM6 pedal as a Bluetooth LE device (a device, not rebuilt here). On
// Robolectric's Bluetooth shadows it advertises as MIDIUM6-... (or MIDIUM4-...) with its firmware
// version in the service data, offers the editor's GATT service (RX write, TX notify and its CCCD),
// acknowledges writes, reassembles the app's text and binary requests and answers each through TX
// notifications, in pieces, from its PedalState document. When a firmware update gives it a new
// version, it restarts: the link drops and it advertises the new version.
package cc.dalretra.midiumeditor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInPedal {
    static final UUID SERVICE = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0001");
    static final UUID RX = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0002");
    static final UUID TX = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0003");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The largest piece of a reply in one notification, as a 247-byte MTU carries. */
    static final int NOTIFICATION = 244;

    public final PedalState state;
    public final BluetoothDevice device;
    /** While set, the pedal takes every write and never answers. */
    public boolean silent;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private final ShadowBluetoothLeScanner scanner;
    private ScanResult advertised;
    private String advertisedVersion;

    /**
     * Turns Bluetooth on, grants the app its Bluetooth permissions and starts advertising a pedal
     * of this model ("MIDIUM4" or "MIDIUM6") with firmware version 3.1.7.
     */
    public static StandInPedal install(Application application, String model) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return new StandInPedal(adapter, model, "3.1.7");
    }

    private StandInPedal(BluetoothAdapter adapter, String model, String version) {
        state = new PedalState(model, version);
        device = adapter.getRemoteDevice(model.endsWith("6") ? "4D:49:4D:00:00:06" : "4D:49:4D:00:00:04");
        shadowOf(device).setName(model + "-" + (model.endsWith("6") ? "6A01" : "4A01"));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        advertise();
    }

    /** Advertises the current version, in place of what was advertised before. */
    private void advertise() {
        try {
            Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            ((Set<?>) results.get(scanner)).remove(advertised);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        advertisedVersion = state.version;
        int[] version = Arrays.stream(state.version.split("\\.")).mapToInt(Integer::parseInt).toArray();
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(device.getName(), version)), -48, 0);
        scanner.addScanResult(advertised);
    }

    /** Flags, the complete local name and the service data: format 1, major, minor, patch. */
    private static byte[] advertisement(String name, int[] version) {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(3 + 2 + label.length + 2 + 16 + 4).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06});
        data.put((byte) (label.length + 1)).put((byte) 0x09).put(label);
        data.put((byte) (1 + 16 + 4)).put((byte) 0x21);
        data.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        data.put(new byte[]{1, (byte) version[0], (byte) version[1], (byte) version[2]});
        return data.array();
    }

    private void connected(BluetoothGatt created) {
        gatt = created;
        ShadowBluetoothGatt shadow = shadowOf(created);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        incoming.reset();
        // Every callback still reaches the app; a write to RX is taken by the pedal first.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt link, int status, int newState) { app.onConnectionStateChange(link, status, newState); }
            @Override public void onServicesDiscovered(BluetoothGatt link, int status) { app.onServicesDiscovered(link, status); }
            @Override public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) { app.onDescriptorWrite(link, descriptor, status); }
            @Override public void onMtuChanged(BluetoothGatt link, int mtu, int status) { app.onMtuChanged(link, mtu, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
                if (RX.equals(written.getUuid())) received(written.getValue());
                app.onCharacteristicWrite(link, written, status);
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(byte[] packet) {
        incoming.write(packet, 0, packet.length);
        byte[] buffer = incoming.toByteArray();
        int start = 0;
        while (true) {
            int end = indexOf(buffer, start);
            if (end < 0) break;
            String line = new String(buffer, start, end - start, StandardCharsets.UTF_8);
            if (line.startsWith("MIDIUM-BIN/1 ")) {
                // MIDIUM-BIN/1 <seq> <offset> <len> <crc32>, then len raw bytes.
                String[] header = line.split(" ");
                int length = Integer.parseInt(header[3]);
                if (buffer.length - end - 1 < length) break;
                byte[] data = Arrays.copyOfRange(buffer, end + 1, end + 1 + length);
                CRC32 crc = new CRC32();
                crc.update(data);
                answer(header[1], crc.getValue() == Long.parseLong(header[4])
                        ? state.binary(Long.parseLong(header[2]), data) : PedalState.refuse(400, "CRC 校验失败"));
                start = end + 1 + length;
            } else {
                // MIDIUM-USB/1 <seq> GET|POST <path>, a tab and the form body.
                int tab = line.indexOf('\t');
                String[] head = line.substring(0, tab < 0 ? line.length() : tab).split(" ");
                answer(head[1], state.handle(head[2], head[3], tab < 0 ? "" : line.substring(tab + 1)));
                start = end + 1;
                if (!state.version.equals(advertisedVersion)) {
                    // A restart after the update: the link drops a second after the answer.
                    BluetoothGatt link = gatt;
                    main.postDelayed(() -> shadowOf(link).notifyDisconnection(device.getAddress()), 1000);
                    advertise();
                }
            }
        }
        incoming.reset();
        incoming.write(buffer, start, buffer.length - start);
    }

    private static int indexOf(byte[] buffer, int from) {
        for (int index = from; index < buffer.length; index++) if (buffer[index] == '\n') return index;
        return -1;
    }

    private void answer(String sequence, PedalState.Answer answer) {
        if (silent) return;
        byte[] frame = ("MIDIUM-USB/1 " + sequence + " " + answer.status() + "\t" + answer.body() + "\n")
                .getBytes(StandardCharsets.UTF_8);
        BluetoothGatt link = gatt;
        for (int offset = 0; offset < frame.length; offset += NOTIFICATION) {
            byte[] piece = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + NOTIFICATION));
            main.post(() -> app.onCharacteristicChanged(link, tx, piece));
        }
    }
}
