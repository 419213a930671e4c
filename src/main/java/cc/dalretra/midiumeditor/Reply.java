package cc.dalretra.midiumeditor;

/**
 * OfficialFirmware calls one of these at most once per request, on the main thread.
 */
interface Reply {
    void ok(Object result);
    void fail(String message);
}
