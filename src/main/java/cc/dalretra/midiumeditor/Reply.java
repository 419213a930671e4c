package cc.dalretra.midiumeditor;

/**
 * A request's caller gets one of these at most once, on the main thread.
 */
interface Reply {
    void ok(Object result);
    void fail(String message);
}
