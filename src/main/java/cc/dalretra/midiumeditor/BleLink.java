/*
 * Manages one Bluetooth LE link to an editor pedal, with all state touched on the main thread. A
 * scan collects allowed devices. A connection then walks a setup sequence driven by a
 * BleInitialization object: link, service discovery, notification subscription, then MTU. After
 * that, byte writes and incoming notifications are exchanged. Every scan and GATT callback is
 * re-posted to the main Handler and checked against the current gatt instance, a per-connection
 * token and the setup phase, so events from a closed link are dropped. Writes go out one packet
 * per write callback through a WriteWindow; received bytes are buffered and delivered through
 * onEvent only while no write is pending.
 */
package cc.dalretra.midiumeditor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class BleLink {
    static final UUID SERVICE = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0001");
    static final UUID RX = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0002");
    static final UUID TX = UUID.fromString("4d494d40-1121-4b89-8a49-74665c9a0003");
    /**
     * Standard client characteristic configuration descriptor; writing it on TX turns on
     * notifications from the pedal.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Scan results shown to the caller, rebuilt on each scan and capped at 32 entries by the scan
     * callback.
     */
    final List<Device> devices = new ArrayList<>();

    /**
     * Listeners replaced by the owner; the defaults do nothing, so events before wiring are
     * silently dropped.
     */
    Runnable onDevices = () -> {};
    Consumer<JSONObject> onEvent = object -> {};

    /**
     * Holds the setup phase; each transition method returns the next Action that advance()
     * performs.
     */
    private final BleInitialization setup = new BleInitialization();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattDescriptor notification;
    /**
     * Pending replies for the current connect and write; at most one of each exists, and close()
     * fails whichever is still set.
     */
    private Reply connecting;
    private Reply writing;
    private WriteWindow window;
    private Runnable writeTimeout;
    private Runnable connectTimeout;
    private Runnable mtuTimeout;
    /**
     * elapsedRealtime in milliseconds before which beginConnection waits; close() sets it 1000 ms
     * ahead and a link retry sets it 1500 ms ahead.
     */
    private long reconnectAfter;
    /**
     * True only while the radio scan runs; the SCANNING phase can outlive it after the scan
     * timeout.
     */
    private boolean radioScanning;
    /**
     * While true, no setup, MTU or write timeout is posted; foreground() re-arms them.
     */
    private boolean backgrounded;
    /**
     * Random id per connection attempt, empty when closed; callers must pass it back to write()
     * and disconnect(), and delayed tasks compare against it to detect a newer link.
     */
    private String token = "";
    private BluetoothDevice resumeCandidate;
    /**
     * Largest packet the current write may send, the smaller of the caller's limit and the
     * negotiated payload.
     */
    private int packetLimit = 20;
    private boolean withoutResponse;
    // -1 means no connection priority has been requested yet
    private int priority = -1;
    /**
     * Notification bytes waiting for delivery, limited to 0x20000 bytes in receive().
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Set while a flush task is posted, so many notifications produce one delivery task.
     */
    private boolean flushQueued;
    private Runnable scanTimeout;
    /**
     * Counts initial-link retries; connect() resets it, and retryInitialLink allows it to reach 2.
     */
    private int linkRetries;

    BleLink(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager leaves adapter null, which supported() reports and enabled()
        // treats as off.
        adapter = manager == null ? null : manager.getAdapter();
    }

    boolean isScanning() { return radioScanning; }

    boolean enabled() {
        // Permission loss is reported as disabled rather than thrown.
        try { return adapter != null && adapter.isEnabled(); } catch (SecurityException e) { return false; }
    }

    boolean idle() { return setup.phase() == BleInitialization.Phase.IDLE; }
    boolean ready() { return setup.phase() == BleInitialization.Phase.READY; }
    boolean supported() { return adapter != null; }
    boolean canResume() { return resumeCandidate != null; }
    void forgetResume() { resumeCandidate = null; }
    String token() { return token; }

    /**
     * Only devices whose name passes this check are added to the scan list; empty names never
     * match.
     */
    private static boolean nameAllowed(String name) {
        return name.startsWith("MIDIUM4") || name.startsWith("MIDIUM6")
                || Arrays.asList("GP-5 BLE", "Pocket Master BLE", "Smart Box BLE", "Spark 40 Audio")
                .contains(name);
    }

    /**
     * Requires the IDLE phase and an enabled adapter. It throws with a user-facing message
     * otherwise.
     */
    void scan() throws Exception {
        if (!idle()) throw new Exception("已有蓝牙操作，请先断开");
        if (!enabled()) throw new Exception("请先打开蓝牙");
        devices.clear();
        setup.scanning();
        // If the scanner is missing or startScan throws, the phase is returned to idle via
        // setup.close() before rethrowing, so a later scan is not blocked.
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) throw new Exception("蓝牙扫描器尚未就绪");
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // No filters are passed; filtering by name happens in the callback, so every
            // advertisement is delivered.
            scanner.startScan(null, settings, scanCallback);
            radioScanning = true;
        } catch (Exception error) {
            setup.close();
            throw error;
        }
        // After 20 s only the radio stops; the phase stays SCANNING, so connect() still accepts
        // devices from the collected list.
        scanTimeout = () -> {
            stopRadioScan();
            onDevices.run();
        };
        main.postDelayed(scanTimeout, 20_000);
        // Notifies once right away so the caller sees the cleared list.
        onDevices.run();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            final String name;
            // The advertised name is preferred; the cached device name is only a fallback and
            // needs permission, and a SecurityException drops the result.
            if (result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            } else {
                name = null;
            }
            final String resolvedName;
            if (name != null) {
                resolvedName = name;
            } else {
                try {
                    resolvedName = result.getDevice().getName();
                } catch (SecurityException ignored) {
                    return;
                }
            }
            final String label = resolvedName == null ? "" : resolvedName;
            final byte[] serviceData;
            if (result.getScanRecord() == null) {
                serviceData = null;
            } else {
                serviceData = result.getScanRecord().getServiceData(new ParcelUuid(SERVICE));
            }
            // Parsed on the binder thread; the list itself is only touched inside the posted task
            // on the main thread.
            final String firmwareVersion = advertisedVersion(serviceData);
            main.post(() -> {
                // Results arriving after the scan phase ended, or from devices not allowed by
                // name, are discarded.
                if (setup.phase() != BleInitialization.Phase.SCANNING || !nameAllowed(label)) return;
                Device entry = new Device(result.getDevice(), label, result.getRssi());
                int index = -1;
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).device.equals(entry.device)) index = i;
                }
                // A known device is updated in place with fresh name and RSSI; a result without
                // version data keeps the version seen earlier.
                if (index >= 0) {
                    devices.set(index, new Device(
                            result.getDevice(),
                            label,
                            result.getRssi(),
                            firmwareVersion == null ? devices.get(index).firmwareVersion : firmwareVersion));
                }
                else if (devices.size() < 32) {
                    devices.add(new Device(result.getDevice(), label, result.getRssi(), firmwareVersion));
                }
                onDevices.run();
            });
        }
        @Override public void onScanFailed(int errorCode) {
            main.post(() -> {
                // Only reported while still scanning; a failure after the user moved on is
                // ignored.
                if (setup.phase() == BleInitialization.Phase.SCANNING) {
                    stopScan();
                    onEvent.accept(Json.object("type", "scanError", "message", "蓝牙扫描失败：" + errorCode));
                }
            });
        }
    };

    // Service data layout: format byte 1 followed by major, minor and patch bytes
    static String advertisedVersion(byte[] data) {
        // Only exactly four bytes with a leading format byte of 1 are accepted. The masks read
        // bytes as unsigned, so {1, 2, 10, -1} becomes "2.10.255".
        if (data == null || data.length != 4 || data[0] != 1) return null;
        return (data[1] & 0xff) + "." + (data[2] & 0xff) + "." + (data[3] & 0xff);
    }

    private void stopRadioScan() {
        // Cancels the pending scan timeout and stops the radio; stop errors are swallowed because
        // the adapter may already be off.
        radioScanning = false;
        if (scanTimeout != null) main.removeCallbacks(scanTimeout);
        try {
            if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the radio and also leaves the scanning phase, unlike the scan timeout.
     */
    void stopScan() { stopRadioScan(); setup.stopScanning(); }

    void connect(Device item, Reply reply) {
        // Connecting is only allowed from the scan list, so the SCANNING phase must still hold.
        if (setup.phase() != BleInitialization.Phase.SCANNING) {
            reply.fail("设备已不可用，请重新搜索");
            return;
        }
        stopRadioScan();
        linkRetries = 0;
        beginConnection(item.device, reply);
    }

    /**
     * Reconnects to the device of the last READY link. The candidate is consumed even when the
     * attempt cannot start.
     */
    void resume(Reply reply) {
        if (!idle()) { reply.fail("连接正在释放，请稍候"); return; }
        BluetoothDevice candidate = resumeCandidate;
        resumeCandidate = null;
        if (candidate == null) {
            reply.fail("没有可恢复的踏板连接");
        } else if (!enabled()) {
            reply.fail("请先打开蓝牙");
        } else {
            beginConnection(candidate, reply);
        }
    }

    /**
     * Issues a fresh token, so tasks and callbacks tied to an older attempt no longer match.
     */
    private void beginConnection(BluetoothDevice device, Reply reply) {
        setup.begin();
        String issuedToken = UUID.randomUUID().toString();
        token = issuedToken;
        connecting = reply;
        priority = -1;
        // Delay the connection until the previous GATT instance has had time to release
        main.postDelayed(() -> {
            // If the attempt was closed or replaced during the delay, the stale task does nothing.
            if (!issuedToken.equals(token) || setup.phase() != BleInitialization.Phase.CONNECTING) return;
            try {
                // autoConnect is false, so the attempt fails instead of waiting; callbacks are
                // delivered on the main Handler.
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE,
                        BluetoothDevice.PHY_LE_1M_MASK, main);
                if (gatt == null) throw new Exception("无法创建蓝牙连接");
                armSetupTimeout(20_000);
            } catch (Exception error) {
                fail(error.getMessage());
            }
        }, Math.max(0, reconnectAfter - SystemClock.elapsedRealtime()));
    }

    /**
     * Accepts 1 to 8192 bytes for the current token only, with a packet limit from 20 to 244. It
     * rejects a second write while one is pending.
     */
    void write(String callerToken, byte[] data, boolean fast, int limit, Reply reply) {
        if (!ready() || !token.equals(callerToken) || rx == null) {
            reply.fail("蓝牙连接已改变，请重新连接");
            return;
        }
        if (writing != null || data.length == 0 || data.length > 8192 || limit < 20 || limit > 244) {
            reply.fail("发送窗口无效或设备忙");
            return;
        }
        // Fast mode needs the RX characteristic to advertise write-without-response.
        if (fast && (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            reply.fail("踏板不支持快速写入");
            return;
        }
        window = new WriteWindow(data);
        withoutResponse = fast;
        // With limit 244 and a negotiated payload of 182, packets are 182 bytes.
        packetLimit = Math.min(limit, setup.payload());
        writing = reply;
        try {
            // High connection priority is requested once per connection; priority is reset to -1
            // in beginConnection, and a refused request is tried again on the next write.
            if (priority != BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    && gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            }
        } catch (Exception ignored) {}
        // On timeout the whole link is failed, because it is unknown how much the pedal received.
        writeTimeout = () -> {
            NativeDiagnostics.write("Write timeout "
                    + (window == null ? "no window" : window.progress())
                    + " bufferedReply=" + incoming.size()
                    + " fast=" + withoutResponse);
            fail("蓝牙发送超时，未确认写入结果需重连核对");
        };
        if (!backgrounded) main.postDelayed(writeTimeout, 15_000);
        pump();
    }

    /**
     * Sends one packet per call; the next call comes from the write callback, so at most one
     * packet is outstanding.
     */
    private void pump() {
        if (!ready() || writing == null) return;
        if (window.complete()) {
            main.removeCallbacks(writeTimeout);
            // writing is cleared before ok() runs, so the reply handler may start the next write;
            // buffered replies flush only if it does not.
            Reply done = writing;
            writing = null;
            window = null;
            done.ok(Json.object("ok", true));
            flushIncoming();
            return;
        }
        byte[] packet = window.next(packetLimit);
        if (packet != null) submitPacket(packet, withoutResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, 0, token, window);
    }

    /**
     * Retries a packet the stack refused, with the token and window it was issued for, so a retry
     * after close or a new write is dropped.
     */
    private void submitPacket(byte[] packet, int type, int attempt, String issuedToken, WriteWindow issuedWindow) {
        if (!ready() || !issuedToken.equals(token) || writing == null || issuedWindow != window) return;
        try {
            boolean accepted;
            // From API 33 writeCharacteristic takes the value and returns a status code; older
            // releases set the value and type on the shared characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int status = gatt.writeCharacteristic(rx, packet, type);
                accepted = status == BluetoothGatt.GATT_SUCCESS;
                if (!accepted) NativeDiagnostics.write("Write admission status=" + status + " attempt=" + attempt);
            } else {
                rx.setWriteType(type);
                rx.setValue(packet);
                accepted = gatt.writeCharacteristic(rx);
            }
            if (accepted) return;
        } catch (Exception error) {
            fail(error.getMessage());
            return;
        }
        // attempt starts at 0, so the packet is submitted up to four times, 75 ms apart, before
        // the link is failed.
        if (attempt >= 3) {
            fail("蓝牙发送队列忙，已停止；请重新连接核对结果");
            return;
        }
        main.postDelayed(() -> submitPacket(
                packet, type, attempt + 1, issuedToken, issuedWindow), 75);
    }

    /**
     * Matches by characteristic UUID and requires the parent service to be SERVICE when one is
     * attached.
     */
    static boolean sameEndpoint(BluetoothGattCharacteristic actual,
                                BluetoothGattCharacteristic expected) {
        if (actual == null || expected == null || !actual.getUuid().equals(expected.getUuid())) {
            return false;
        }
        BluetoothGattService service = actual.getService();
        return service == null || SERVICE.equals(service.getUuid());
    }

    /**
     * Only a CCCD write on the current TX characteristic counts as the subscription confirmation.
     */
    private boolean sameSubscription(BluetoothGattDescriptor descriptor) {
        return descriptor != null && CCCD.equals(descriptor.getUuid())
                && sameEndpoint(descriptor.getCharacteristic(), tx);
    }

    // Status 0x3e (connection failed to be established) is retried a limited number of times
    static boolean retryInitialLink(int status, BleInitialization.Phase phase, int retryCount) {
        // With retryCount starting at 0, an attempt gets at most two extra tries.
        return status == 0x3e && phase == BleInitialization.Phase.CONNECTING && retryCount < 2;
    }

    /**
     * Replaces any earlier setup timeout. The new one fires only if the token and the phase at
     * arming are unchanged, so progress to a later phase disarms it implicitly.
     */
    private void armSetupTimeout(long delayMillis) {
        if (connectTimeout != null) main.removeCallbacks(connectTimeout);
        String scoped = token;
        BleInitialization.Phase phase = setup.phase();
        NativeDiagnostics.write("setup " + phase);
        connectTimeout = () -> {
            if (scoped.equals(token) && setup.phase() == phase) fail(setup.timeoutMessage());
        };
        if (!backgrounded) main.postDelayed(connectTimeout, delayMillis);
    }

    /**
     * Carries out the action returned by a setup transition and arms the timeout for the next
     * step; a step that cannot be started fails the link.
     */
    private void advance(BleInitialization.Action action) {
        if (action == BleInitialization.Action.NONE) return;
        try {
            switch (action) {
                case DISCOVER:
                    armSetupTimeout(15_000);
                    if (!gatt.discoverServices()) {
                        fail("无法开始编辑服务发现 [SERVICE]");
                    }
                    break;
                case SUBSCRIBE:
                    armSetupTimeout(10_000);
                    // Notifications need two steps: the local enable and a write of the enable
                    // value to the CCCD, confirmed in onDescriptorWrite.
                    if ((tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        fail("踏板缺少编辑通知能力 [NOTIFY]");
                        break;
                    }
                    if (!gatt.setCharacteristicNotification(tx, true)) {
                        fail("无法启用蓝牙通知 [NOTIFY]");
                        break;
                    }
                    byte[] enableValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    boolean accepted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        accepted = gatt.writeDescriptor(notification, enableValue) == BluetoothGatt.GATT_SUCCESS;
                    } else {
                        notification.setValue(enableValue);
                        accepted = gatt.writeDescriptor(notification);
                    }
                    if (!accepted) fail("蓝牙通知订阅提交失败 [NOTIFY]");
                    break;
                case REQUEST_MTU: {
                    // The MTU step uses its own 3 s timer; when it runs out, setup continues with
                    // the payload already known instead of failing.
                    if (connectTimeout != null) main.removeCallbacks(connectTimeout);
                    String scoped = token;
                    NativeDiagnostics.write("setup MTU");
                    mtuTimeout = () -> {
                        if (scoped.equals(token) && setup.phase() == BleInitialization.Phase.MTU) {
                            NativeDiagnostics.write("MTU callback missing; use confirmed/default payload");
                            advance(setup.mtuUnavailable());
                        }
                    };
                    if (!backgrounded) main.postDelayed(mtuTimeout, 3_000);
                    // 247 minus the 3-byte ATT header leaves 244, the largest packet limit write()
                    // accepts. A refused request falls back at once.
                    if (!gatt.requestMtu(247)) advance(setup.mtuUnavailable());
                    break;
                }
                case READY:
                    // Setup is done, so both setup timers are cancelled.
                    if (connectTimeout != null) main.removeCallbacks(connectTimeout);
                    if (mtuTimeout != null) main.removeCallbacks(mtuTimeout);
                    // Remembered so resume() can reconnect to the same device later.
                    resumeCandidate = gatt.getDevice();
                    NativeDiagnostics.write("setup READY payload=" + setup.payload());
                    // The reply is cleared before ok() so a later close() cannot fail it again.
                    Reply success = connecting;
                    connecting = null;
                    if (success != null) success.ok(Json.object(
                            "token", token,
                            "maxWrite", setup.payload(),
                            "maxWithoutResponse", setup.payload(),
                            "withoutResponse", (rx.getProperties() &
                                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0));
                    break;
                default:
                    break;
            }
        } catch (SecurityException error) {
            fail("蓝牙权限已撤销，请重新允许附近设备权限");
        } catch (Exception error) {
            // A failure during the MTU step is not fatal; setup proceeds without the larger MTU.
            if (action == BleInitialization.Action.REQUEST_MTU) {
                advance(setup.mtuUnavailable());
            } else {
                fail(error.getMessage());
            }
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt instance, int status, int newState) {
            main.post(() -> {
                // Callbacks from a closed or replaced GATT instance are ignored.
                if (instance != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED
                        && status == BluetoothGatt.GATT_SUCCESS
                        && setup.phase() == BleInitialization.Phase.CONNECTING) {
                    advance(setup.linked());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                        || (status != BluetoothGatt.GATT_SUCCESS)) {
                    if (retryInitialLink(status, setup.phase(), linkRetries) && connecting != null) {
                        BluetoothDevice device = instance.getDevice();
                        // The reply is taken before close() so close() does not fail it, then
                        // handed to the new attempt.
                        Reply retryReply = connecting;
                        connecting = null;
                        linkRetries++;
                        NativeDiagnostics.write("Initial link status=" + status + "; retry=" + linkRetries);
                        close("重建初始连接");
                        // Set after close(), which had set a 1000 ms delay, to give the stack 1500
                        // ms before the retry.
                        reconnectAfter = SystemClock.elapsedRealtime() + 1_500;
                        beginConnection(device, retryReply);
                    } else {
                        fail("踏板已断开（" + status + "），请重新连接");
                    }
                }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt instance, int value, int status) {
            main.post(() -> {
                if (instance != gatt) return;
                NativeDiagnostics.write("MTU status=" + status + " value=" + value
                        + " stage=" + setup.phase());
                // setup decides from the value and success flag whether to continue; a late
                // callback in another phase is left to it.
                advance(setup.mtuChanged(value, status == BluetoothGatt.GATT_SUCCESS));
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt instance, int status) {
            main.post(() -> {
                if (instance != gatt || setup.phase() != BleInitialization.Phase.SERVICES) return;
                BluetoothGattService service = instance.getService(SERVICE);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    fail("没有找到 MIDIUM 编辑服务，请检查固件");
                    return;
                }
                rx = service.getCharacteristic(RX);
                tx = service.getCharacteristic(TX);
                // RX must support acknowledged writes even when fast writes are used later.
                if (rx == null || tx == null ||
                        (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                    fail("编辑器蓝牙接口不完整");
                    return;
                }
                notification = tx.getDescriptor(CCCD);
                if (notification == null) {
                    fail("编辑器通知接口缺失");
                    return;
                }
                advance(setup.services());
            });
        }

        @Override public void onDescriptorWrite(BluetoothGatt instance, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                if (instance != gatt || setup.phase() != BleInitialization.Phase.NOTIFY
                        || !sameSubscription(descriptor)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("蓝牙通知未确认：" + status);
                    return;
                }
                advance(setup.subscribed());
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt instance, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                // A write callback only counts when it is for the current link's RX during an
                // active write; otherwise it is logged and ignored.
                if (instance != gatt || !sameEndpoint(characteristic, rx)
                        || !ready() || writing == null) {
                    NativeDiagnostics.write("Ignored write callback currentGatt="
                            + (instance == gatt)
                            + " endpoint=" + sameEndpoint(characteristic, rx)
                            + " ready=" + ready()
                            + " writing=" + (writing != null));
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("蓝牙写入未确认：" + status);
                    return;
                }
                try {
                    // Marks the outstanding packet done; pump runs as a separate task rather than
                    // inside this one.
                    window.acknowledged();
                    main.post(BleLink.this::pump);
                } catch (Exception error) {
                    fail("蓝牙写入状态不一致");
                }
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt instance, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(instance, characteristic, value);
        }

        // Pre-API-33 form: the value is read from the shared characteristic object and copied
        // before it can be overwritten.
        @Override public void onCharacteristicChanged(BluetoothGatt instance, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) receive(instance, characteristic, value.clone());
        }
    };

    /**
     * Copies the bytes before posting, since the array may be reused once the callback returns.
     */
    private void receive(BluetoothGatt instance, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] copy = value.clone();
        main.post(() -> {
            if (instance != gatt || !sameEndpoint(characteristic, tx) || !ready()) return;
            // Total buffered data is limited to 0x20000 (131072) bytes. With 131000 buffered, a
            // 100-byte packet exceeds the 72 bytes left and ends the link.
            if (copy.length > 0x20000 - incoming.size()) {
                fail("踏板回复超出安全限制");
                return;
            }
            incoming.write(copy, 0, copy.length);
            flushIncoming();
        });
    }

    // Buffered replies are delivered only while no write is in flight
    private void flushIncoming() {
        // Deliveries wait for the write to finish; pump() calls this again on completion.
        if (writing != null || incoming.size() == 0 || flushQueued) return;
        flushQueued = true;
        String scoped = token;
        main.post(() -> {
            if (!scoped.equals(token)) return;
            flushQueued = false;
            // A write started after posting leaves the data buffered; the flag is already cleared
            // so the next flush can post again.
            if (writing != null) return;
            byte[] data = incoming.toByteArray();
            incoming.reset();
            onEvent.accept(Json.object("type", "data", "token", scoped,
                    "base64", Base64.encodeToString(data, Base64.NO_WRAP)));
        });
    }

    /**
     * Cancels all timeouts without forgetting them, and reports whether the link or attempt is
     * still held.
     */
    void background() {
        backgrounded = true;
        if (connectTimeout != null) main.removeCallbacks(connectTimeout);
        if (mtuTimeout != null) main.removeCallbacks(mtuTimeout);
        if (writeTimeout != null) main.removeCallbacks(writeTimeout);
        boolean retained = ready() || setup.phase() == BleInitialization.Phase.CONNECTING
                || setup.phase() == BleInitialization.Phase.SERVICES
                || setup.phase() == BleInitialization.Phase.NOTIFY
                || setup.phase() == BleInitialization.Phase.MTU;
        onEvent.accept(Json.object("type", "lifecycle", "state", "background",
                "retained", retained, "token", token));
    }

    /**
     * Timers are re-armed with their full durations only if the app was backgrounded; setup
     * timeouts are armed for the current phase.
     */
    void foreground() {
        boolean wasBackgrounded = backgrounded;
        backgrounded = false;
        if (wasBackgrounded) {
            switch (setup.phase()) {
                case CONNECTING: armSetupTimeout(20_000); break;
                case SERVICES: armSetupTimeout(15_000); break;
                case NOTIFY: armSetupTimeout(10_000); break;
                case MTU:
                    if (mtuTimeout != null) main.postDelayed(mtuTimeout, 3_000);
                    break;
                default: break;
            }
            if (writing != null && writeTimeout != null) main.postDelayed(writeTimeout, 15_000);
        }
        onEvent.accept(Json.object("type", "lifecycle", "state", "foreground",
                "retained", ready(), "token", token));
    }

    void disconnect(String callerToken, Reply reply) {
        // A stale token leaves the current link alone, but the caller still gets ok.
        if (token.equals(callerToken)) close();
        reply.ok(Json.object("ok", true));
    }

    private void fail(String message) {
        NativeDiagnostics.write("Failure stage=" + setup.phase() + " reason=" + message);
        // The token is read before close() clears it, so the disconnected event names the failed
        // link.
        String failedToken = token;
        String reason = message == null ? "蓝牙操作失败" : message;
        close(reason);
        onEvent.accept(Json.object("type", "disconnected", "token", failedToken,
                "message", reason));
    }

    void close() { close("蓝牙连接已停止"); }

    /**
     * Clears gatt before the setup state so late callbacks fail the instance check. Pending
     * replies are failed only after all state is reset, so their handlers see a closed link.
     */
    private void close(String pending) {
        stopRadioScan();
        if (connectTimeout != null) main.removeCallbacks(connectTimeout);
        if (mtuTimeout != null) main.removeCallbacks(mtuTimeout);
        if (writeTimeout != null) main.removeCallbacks(writeTimeout);
        BluetoothGatt instance = gatt;
        gatt = null;
        setup.close();
        rx = null; tx = null; notification = null;
        incoming.reset(); flushQueued = false;
        token = "";
        Reply setupReply = connecting, writeReply = writing;
        connecting = null; writing = null; window = null;
        if (instance != null) {
            // disconnect() runs now and close() 500 ms later; the next connection waits at least
            // 1000 ms.
            reconnectAfter = SystemClock.elapsedRealtime() + 1_000;
            try { instance.disconnect(); } catch (Exception ignored) {}
            main.postDelayed(() -> {
                try { instance.close(); } catch (Exception ignored) {}
            }, 500);
        }
        if (setupReply != null) setupReply.fail(pending);
        if (writeReply != null) writeReply.fail(pending + "；未确认的写入结果请重连核对");
    }

    /**
     * One scan-list entry; firmwareVersion is null when no valid version was advertised.
     */
    static final class Device {
        final BluetoothDevice device;
        final String name;
        final String firmwareVersion;
        final int rssi;
        Device(BluetoothDevice device, String name, int rssi) {
            this(device, name, rssi, null);
        }

        Device(BluetoothDevice device, String name, int rssi, String firmwareVersion) {
            this.device = device; this.name = name; this.rssi = rssi;
            this.firmwareVersion = firmwareVersion;
        }
    }
}
