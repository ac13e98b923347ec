/*
 * Wraps one native terminal session in a Java object. The constructor asks native code for an
 * opaque context buffer, and every later operation passes that buffer to a static native method.
 * Requests go down through connect, sendText, touchAction, resize and the other forwarding
 * methods. Events come back up when native code calls the package-private nativeCallback methods,
 * each of which hands its event to the SSHSessionCallback given at construction. Strings that may
 * be null are turned into empty strings before crossing to native code, and release frees the
 * context, after which it must not be used again.
 */
package com.obletec.vssh.core.jni;

import com.obletec.vssh.core.SSHConnectionItem;

import java.nio.ByteBuffer;

public class SSHNativeSession {

    /**
     * Action codes for touchAction, which passes them unchanged to nativeTouchAction.
     */
    public static final int TOUCH_EVENT_ACTION_NOTHING = 0;
    public static final int TOUCH_EVENT_ACTION_CLICK = 1;
    public static final int TOUCH_EVENT_ACTION_2CLK = 2;
    public static final int TOUCH_EVENT_ACTION_3CLK = 3;
    public static final int TOUCH_EVENT_ACTION_DRAG = 4;
    public static final int TOUCH_EVENT_ACTION_RELEASE = 5;

    /**
     * Integer values named for the funky_type setting, which getKeyboardConfiguration writes into
     * its int array.
     */
    public static final int FUNKY_TILDE = 0;
    public static final int FUNKY_LINUX = 1;
    public static final int FUNKY_XTERM = 2;
    public static final int FUNKY_VT400 = 3;
    public static final int FUNKY_VT100P = 4;
    public static final int FUNKY_SCO = 5;

    static {
        // Calling a static method forces SSHNativeCore's class initializer to run. That loads the
        // library before any native method of this class is bound.
        SSHNativeCore.isInitialized(); // JNI libraries loading
    }

    public static byte[] openPrivateKey(String srcName, byte[] keystore, String passphrase, String[] errMsg,
            boolean[] isWrongPassphrase) {
        // Reads a private key through native code. A null name or passphrase becomes "", while
        // keystore is passed as given. errMsg and isWrongPassphrase are arrays that native code
        // can fill with an error text and a passphrase flag.
        return nativePathToPrivateKey((srcName != null) ? srcName : "", keystore,
                                      (passphrase != null) ? passphrase : "", errMsg, isWrongPassphrase);
    }

    /**
     * Receives every event the native session raises. Each method gets the session first, so one
     * receiver can serve several sessions. The three Ask methods also get callback and context
     * buffers of the same ByteBuffer types that callback() accepts along with an int result.
     */
    public interface SSHSessionCallback {
        void sshSessionNotifyRemoteExit(SSHNativeSession session, int exitcode);

        void sshSessionSetColour(SSHNativeSession session, int n, int r, int g, int b);

        void sshSessionDoText(SSHNativeSession session, String text, int x, int y, boolean bold,
                int nfg, int nbg, int widefactor, int len, boolean redraw);

        void sshSessionSetTitle(SSHNativeSession session, String title);

        String sshSessionGetClipboard(SSHNativeSession session);

        void sshSessionSetClipboard(SSHNativeSession session, String text);

        void sshSessionRequestPaste(SSHNativeSession session);

        void sshSessionLogEvent(SSHNativeSession session, String msg);

        void sshSessionSetBusy(SSHNativeSession session, boolean set);

        void sshSessionAskAppendLog(SSHNativeSession session, String path, ByteBuffer callback, ByteBuffer ctx);

        void sshSessionAskAlg(SSHNativeSession session, String msg, ByteBuffer callback, ByteBuffer ctx);

        void sshSessionAskVerifyHost(SSHNativeSession session, String msg, ByteBuffer callback, ByteBuffer ctx);

        void sshSessionConnectionFatal(SSHNativeSession session, String message);

        void sshSessionSetServerVersion(SSHNativeSession session, String version);

        void sshSessionSetClientVersion(SSHNativeSession session, String version);

        void sshSessionSessionInitialized(SSHNativeSession session);

        Object[][] sshSessionGetKeysForForwarding(SSHNativeSession session);

    }

    /**
     * Opaque handle returned by nativeInitializeSession. Every native call below takes it,
     * including those whose first parameter is named thizCallback.
     */
    private ByteBuffer sessionContext;
    private SSHSessionCallback sessionCallback;

    public SSHNativeSession(SSHSessionCallback callbackObj) {
        // Set before native initialization so the callback is already in place if native code
        // calls back while the session is being created.
        sessionCallback = callbackObj;
        sessionContext = nativeInitializeSession(this);
    }

    public void release() {
        // Frees native state but leaves sessionContext set, so no other method may be called on
        // this session afterwards.
        nativeReleaseSession(sessionContext);
    }

    public boolean connect(int connectionType, final String host, int port, String username, String password,
            String publicKeyFile, byte[] privateKeyBytes, boolean forwardKeyboard, String[] portForwards,
            int savelines, boolean logtofile, boolean colorboldfont, boolean noshell,
            SSHConnectionItem.SSHAddressType ipversion,
            SSHConnectionItem.SSHKeySequenceBackspaceKey keySequenceBackspaceKey,
            SSHConnectionItem.SSHKeySequenceHomeEndKeys keySequenceHomeEndKeys,
            SSHConnectionItem.SSHKeySequenceFunctionKeys keySequenceFunctionKeys, boolean backSpaceCode,
            String terminalType, String remoteCharset, String[] realhost, String[] loghost, int[] logport,
            String[] rhost, int[] rport, String[] errMsg) {
        // Null strings become "" and a null key becomes an empty byte array, so native code gets
        // no null for these. The enum settings are sent as their getValue() integers and must not
        // be null. portForwards and the realhost, loghost, logport, rhost, rport and errMsg arrays
        // are passed through untouched for native code to read or fill. The native result is
        // returned directly.
        return nativeConnect(sessionContext, connectionType, (host != null) ? host : "", port,
                                             (username != null) ? username : "", (password != null) ? password : "",
                                             (publicKeyFile != null) ? publicKeyFile : "",
                                             (privateKeyBytes != null) ? privateKeyBytes : (new byte[0]),
                                             forwardKeyboard, portForwards, savelines, logtofile, colorboldfont, noshell,
                                             ipversion.getValue(), keySequenceBackspaceKey.getValue(),
                                             keySequenceHomeEndKeys.getValue(), keySequenceFunctionKeys.getValue(),
                                             backSpaceCode, (terminalType != null) ? terminalType : "",
                                             (remoteCharset != null) ? remoteCharset : "", realhost, loghost, logport,
                                             rhost, rport, errMsg);
    }

    public void disconnect() {
        nativeDisconnect(sessionContext);
    }

    public void deselect() {
        nativeDeselect(sessionContext);
    }

    public void doPaste() {
        nativeDoPaste(sessionContext);
    }

    public void copyAll() {
        nativeCopyAll(sessionContext);
    }

    public void resize(int w, int h) {
        nativeResize(sessionContext, w, h);
    }

    public void callback(ByteBuffer callback, ByteBuffer callback_ctx, int retval) {
        // Hands a callback and context buffer, of the kind delivered to the Ask callbacks, back to
        // native code together with the int result retval.
        nativeCallback(sessionContext, callback, callback_ctx, retval);
    }

    public void paletteReset(int[] colorTable) {
        nativePaletteReset(sessionContext, colorTable);
    }

    public void scrollBy(int pagesOrLines) {
        nativeScrollBy(sessionContext, pagesOrLines);
    }

    public void sendText(char[] text, int start, int end, boolean noBracketedPasteMode,
            boolean convertCRnToCR, boolean convertTilda) {
        // Sends the part of text bounded by start and end. The three flags go to native code
        // unchanged.
        nativeSendText(sessionContext, text, start, end, noBracketedPasteMode, convertCRnToCR, convertTilda);
    }

    public void touchAction(int x, int y, int action) {
        nativeTouchAction(sessionContext, x, y, action);
    }

    public void getSelection(int[] selStart, int[] selEnd) {
        // Native code fills selStart and selEnd, so callers pass in arrays to receive the results.
        nativeGetSelection(sessionContext, selStart, selEnd);
    }

    public void getKeyboardConfiguration(boolean[] bksp_is_delete, boolean[] nethack_keypad,
            boolean[] app_keypad_keys, boolean[] no_applic_k, boolean[] vt52_mode, boolean[] rxvt_homeend,
            boolean[] app_cursor_keys, boolean[] no_applic_c, int[] funky_type) {
        // Each array parameter receives one keyboard setting from native code; funky_type carries
        // a value named by the FUNKY_ constants above.
        nativeGetKeyboardConfiguration(sessionContext, bksp_is_delete, nethack_keypad, app_keypad_keys, no_applic_k,
                                       vt52_mode, rxvt_homeend, app_cursor_keys, no_applic_c, funky_type);
    }

    // / Callbacks
    @SuppressWarnings("unused")
    void nativeCallbackNotifyRemoteExit(int exitcode) {
        // Callback relays start here. Native code invokes these package-private methods, which is
        // why the unused warnings are suppressed, and each forwards to sessionCallback with this
        // session as the first argument. A relay works only if a non-null callback was passed to
        // the constructor.
        sessionCallback.sshSessionNotifyRemoteExit(this, exitcode);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetColour(int n, int r, int g, int b) {
        sessionCallback.sshSessionSetColour(this, n, r, g, b);
    }

    @SuppressWarnings("unused")
    void nativeCallbackDoText(String text, int x, int y, boolean bold, int nfg, int nbg,
            int widefactor, int len, boolean redraw) {
        sessionCallback.sshSessionDoText(this, text, x, y, bold, nfg, nbg, widefactor, len, redraw);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetTitle(String title) {
        sessionCallback.sshSessionSetTitle(this, title);
    }

    @SuppressWarnings("unused")
    String nativeCallbackGetClipboard() {
        // One of two relays that return a value: the receiver's clipboard text goes back to native
        // code as the result.
        return sessionCallback.sshSessionGetClipboard(this);
    }

    @SuppressWarnings("unused")
    Object[][] nativeCallbackGetKeysForForwarding() {
        // Returns the receiver's key table to native code as rows of objects, laid out however
        // sshSessionGetKeysForForwarding builds them.
        return sessionCallback.sshSessionGetKeysForForwarding(this);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetClipboard(String text) {
        sessionCallback.sshSessionSetClipboard(this, text);
    }

    @SuppressWarnings("unused")
    void nativeCallbackRequestPaste() {
        sessionCallback.sshSessionRequestPaste(this);
    }

    @SuppressWarnings("unused")
    void nativeCallbackLogEvent(String msg) {
        sessionCallback.sshSessionLogEvent(this, msg);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetBusy(boolean set) {
        sessionCallback.sshSessionSetBusy(this, set);
    }

    @SuppressWarnings("unused")
    void nativeCallbackAskAppendLog(String path, ByteBuffer callback, ByteBuffer ctx) {
        // The callback and ctx buffers are passed on untouched, so the receiver can later return
        // them through callback().
        sessionCallback.sshSessionAskAppendLog(this, path, callback, ctx);
    }

    @SuppressWarnings("unused")
    void nativeCallbackAskAlg(String msg, ByteBuffer callback, ByteBuffer ctx) {
        sessionCallback.sshSessionAskAlg(this, msg, callback, ctx);
    }

    @SuppressWarnings("unused")
    void nativeCallbackAskVerifyHost(String msg, ByteBuffer callback, ByteBuffer ctx) {
        sessionCallback.sshSessionAskVerifyHost(this, msg, callback, ctx);
    }

    @SuppressWarnings("unused")
    void nativeCallbackConnectionFatal(String message) {
        sessionCallback.sshSessionConnectionFatal(this, message);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetServerVersion(String version) {
        sessionCallback.sshSessionSetServerVersion(this, version);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSetClientVersion(String version) {
        sessionCallback.sshSessionSetClientVersion(this, version);
    }

    @SuppressWarnings("unused")
    void nativeCallbackSessionInitialized() {
        sessionCallback.sshSessionSessionInitialized(this);
    }

    private static native byte[] nativePathToPrivateKey(String srcName, byte[] keystore, String passphrase,
            String[] errMsg, boolean[] isWrongPassphrase);

    /**
     * Returns the buffer kept in sessionContext. It receives this session so native code has an
     * object on which to invoke the relay methods.
     */
    private static native ByteBuffer nativeInitializeSession(Object thizCallback);

    private static native void nativeReleaseSession(ByteBuffer sessionContext);

    private static native boolean nativeConnect(ByteBuffer sessionContext, int connectionType, final String host,
            int port, String username, String password, String publicKeyFile, byte[] privateKeyBytes,
            boolean forwardKeyboard, String[] portForwards, int savelines, boolean logtofile, boolean colorboldfont,
            boolean noshell, int ipversion, int keySequenceBackspaceKey, int keySequenceHomeEndKeys,
            int keySequenceFunctionKeys, boolean backSpaceCode, String terminalType, String remoteCharset,
            String[] realhost, String[] loghost, int[] logport, String[] rhost, int[] rport, String[] errMsg);

    private static native void nativeDisconnect(ByteBuffer sessionContext);

    private static native void nativeDeselect(ByteBuffer sessionContext);

    private static native void nativeDoPaste(ByteBuffer sessionContext);

    private static native void nativeCopyAll(ByteBuffer sessionContext);

    private static native void nativeResize(ByteBuffer sessionContext, int w, int h);

    private static native void nativeCallback(ByteBuffer sessionContext, ByteBuffer callback, ByteBuffer callback_ctx,
            int retval);

    /**
     * This and the following native methods declare an Object first parameter, and the Java
     * wrappers above pass sessionContext into it in each case.
     */
    private static native void nativePaletteReset(Object thizCallback, int[] colorTable);

    private static native void nativeScrollBy(Object thizCallback, int pagesOrLines);

    private static native void nativeSendText(Object thizCallback, char[] text, int start, int end,
            boolean noBracketedPasteMode, boolean convertCRnToCR, boolean convertTilda);

    private static native void nativeTouchAction(Object thizCallback, int x, int y, int action);

    private static native void nativeGetSelection(Object thizCallback, int[] selStart, int[] selEnd);

    private static native void nativeGetKeyboardConfiguration(Object thizCallback, boolean[] bksp_is_delete,
            boolean[] nethack_keypad, boolean[] app_keypad_keys, boolean[] no_applic_k, boolean[] vt52_mode,
            boolean[] rxvt_homeend, boolean[] app_cursor_keys, boolean[] no_applic_c, int[] funky_type);

}
