/*
 * Bridges one process-wide native engine to Java. Loading the class loads the "vssh" library, the
 * constructor registers a static callback and initializes native state, and release tears both
 * down again. Between those calls, select, processResults and runTimers forward straight to native
 * code. In the other direction, the engine calls the private nativeCallback methods, which relay
 * each event to the registered SSHCoreCallback with this core as the source.
 */
package com.obletec.vssh.core.jni;

public class SSHNativeCore {

    public interface SSHCoreCallback {
        void sshCoreFatalError(SSHNativeCore core, String errorMessage);

        void sshCoreTimerChangeNotify(SSHNativeCore core, long next, long ticks);

        void sshCoreProcessResults(SSHNativeCore core);
    }

    static {
        System.loadLibrary("vssh");
    }

    /**
     * Static, so only one core can be live at a time. It also serves as the flag that
     * isInitialized reads.
     */
    private static SSHCoreCallback engineCallback = null;

    public static boolean isInitialized() {
        return (engineCallback != null);
    }

    public SSHNativeCore(SSHCoreCallback callbackObj, String defaultLogFilename, String puttyRegistryRoot,
            String puttySessionsKey, String puttyHostKeysKey, String puttyRandomSeedFileName) {
        // The assert only runs when assertions are enabled; otherwise a second constructor call
        // replaces the earlier callback.
        assert (engineCallback == null);
        // Registered before nativeInitialize, so callbacks raised during initialization find a
        // receiver.
        engineCallback = callbackObj;
        nativeInitialize(this, defaultLogFilename, puttyRegistryRoot, puttySessionsKey, puttyHostKeysKey,
                         puttyRandomSeedFileName);
    }

    public void release() {
        nativeDeinitialize();
        // Cleared only after native teardown. Native code must not call back after this, because
        // the relays below dereference engineCallback without a check.
        engineCallback = null;
    }

    public void select() {
        nativeSelect(this);
    }

    public void processResults() {
        nativeProcessResults();
    }

    public long runTimers(long now) {
        return nativeRunTimers(now);
    }

    @SuppressWarnings("unused")
    private void nativeCallbackFatalError(String errorMessage) {
        // Relays run on whatever thread native code calls them from, and each passes this core
        // along so the receiver knows the source.
        engineCallback.sshCoreFatalError(this, errorMessage);
    }

    @SuppressWarnings("unused")
    private void nativeCallbackTimerChangeNotify(long next, long ticks) {
        engineCallback.sshCoreTimerChangeNotify(this, next, ticks);
    }

    @SuppressWarnings("unused")
    private void nativeCallbackProcessResults() {
        engineCallback.sshCoreProcessResults(this);
    }

    private static native void nativeInitialize(Object thizCallback,
                                                String defaultLogFilename,
                                                String puttyRegistryRoot,
                                                String puttySessionsKey,
                                                String puttyHostKeysKey,
                                                String puttyRandomSeedFileName);

    private static native void nativeDeinitialize();

    private static native void nativeSelect(Object thizCallback);

    private static native void nativeProcessResults();

    private static native long nativeRunTimers(long now);

}
