package cc.dalretra.midiumeditor;

/**
 * Setup steps of one BLE editor link: scan, connect, discover the service, subscribe to TX and
 * negotiate the MTU. Each step reports the action BleLink takes next; a step that arrives in
 * another phase is ignored and answers NONE.
 */
final class BleInitialization {
    enum Phase { IDLE, SCANNING, CONNECTING, SERVICES, NOTIFY, MTU, READY }

    enum Action { NONE, DISCOVER, SUBSCRIBE, REQUEST_MTU, READY }

    // 20 is the payload of the default 23-byte MTU; 244 that of the 247-byte MTU BleLink requests.
    private static final int MINIMUM_PAYLOAD = 20;
    private static final int MAXIMUM_PAYLOAD = 244;

    private Phase phase = Phase.IDLE;
    private int payload = MINIMUM_PAYLOAD;

    Phase phase() { return phase; }

    void scanning() { phase = Phase.SCANNING; }

    void stopScanning() { if (phase == Phase.SCANNING) phase = Phase.IDLE; }

    void begin() {
        phase = Phase.CONNECTING;
        payload = MINIMUM_PAYLOAD;
    }

    Action linked() { return step(Phase.CONNECTING, Phase.SERVICES, Action.DISCOVER); }

    Action services() { return step(Phase.SERVICES, Phase.NOTIFY, Action.SUBSCRIBE); }

    Action subscribed() { return step(Phase.NOTIFY, Phase.MTU, Action.REQUEST_MTU); }

    /**
     * A confirmed MTU sets the payload to MTU - 3, within 20..244, in any phase of the link; only
     * in the MTU phase does it finish setup. A refused MTU keeps the payload already confirmed.
     */
    Action mtuChanged(int mtu, boolean success) {
        if (phase == Phase.IDLE || phase == Phase.SCANNING) return Action.NONE;
        if (success) payload = Math.max(MINIMUM_PAYLOAD, Math.min(MAXIMUM_PAYLOAD, mtu - 3));
        return step(Phase.MTU, Phase.READY, Action.READY);
    }

    Action mtuUnavailable() { return step(Phase.MTU, Phase.READY, Action.READY); }

    int payload() { return payload; }

    void close() {
        phase = Phase.IDLE;
        payload = MINIMUM_PAYLOAD;
    }

    String timeoutMessage() {
        switch (phase) {
            case CONNECTING: return "连接踏板超时，请重试";
            case SERVICES: return "读取编辑服务超时 [SERVICE]";
            case NOTIFY: return "启用蓝牙通知超时 [NOTIFY]";
            case MTU: return "协商蓝牙包长超时 [MTU]";
            default: return "蓝牙操作超时";
        }
    }

    private Action step(Phase from, Phase to, Action action) {
        if (phase != from) return Action.NONE;
        phase = to;
        return action;
    }
}
