/*
 * Holds every setting of one connection bookmark, together with its group memberships and port
 * forwardings, and converts them to and from a flat map for storage. serializeTo writes each field
 * under a hyphenated key after the base entries, storing enums by constant name and nested
 * forwardings as a list of maps. deserializeFrom reads the same keys back. A missing key yields an
 * empty string, zero or false, or, for enums and the protocol, the value the object already holds.
 * copy runs the object through one such round trip. The static readers string and integer do the
 * defaulting and are also used by other classes in the package.
 */
package com.obletec.vssh.core;

import android.text.TextUtils;

import com.obletec.vssh.core.jni.SSHNativeSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A bookmark: where and how to connect. The list rows show "title" (the name, else the host) and
 * "description" (user@host:port).
 */
public class SSHConnectionItem extends SSHBaseObject {

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    /**
     * These are the keys offered to list rows; mapValueForKey answers both and passes any other
     * key to the base class.
     */
    private static final Collection<String> mapKeys = Arrays.asList(KEY_TITLE, KEY_DESCRIPTION);

    /**
     * The value is the connection type that the native layer gets.
     */
    public enum NetworkProtocol {
        /**
         * Stored by constant name, so a stored name with no matching constant makes valueOf throw
         * IllegalArgumentException when the bookmark is read.
         */
        SSH(0), Telnet(1);

        private final int value;

        NetworkProtocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PortForwardingType {
        /**
         * Stored by constant name only; it has no numeric value.
         */
        Local, Remote, Dynamic
    }

    /**
     * The value is 1 when backspace sends DEL (127), 0 when it sends Control-H.
     */
    public enum SSHKeySequenceBackspaceKey {
        /**
         * toString returns the title text, while storage uses name(), so a title can change
         * without affecting stored data, but a constant's name cannot.
         */
        ControlH("Control-H", 0), Delete("Control-? (127)", 1);

        private final String title;
        private final int value;

        SSHKeySequenceBackspaceKey(String title, int value) {
            this.title = title;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * The value is 1 for rxvt home and end keys.
     */
    public enum SSHKeySequenceHomeEndKeys {
        /**
         * Like the backspace setting, titles and stored names are independent.
         */
        Standard("Standard", 0), Rxvt("rxvt", 1);

        private final String title;
        private final int value;

        SSHKeySequenceHomeEndKeys(String title, int value) {
            this.title = title;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public enum SSHKeySequenceFunctionKeys {
        /**
         * The numeric values are taken from the native session's constants rather than numbered
         * here.
         */
        Tilde("ESC[n~", SSHNativeSession.FUNKY_TILDE),
        Linux("Linux", SSHNativeSession.FUNKY_LINUX),
        Xterm("Xterm R6", SSHNativeSession.FUNKY_XTERM),
        VT400("VT400", SSHNativeSession.FUNKY_VT400),
        VT100P("VT100+", SSHNativeSession.FUNKY_VT100P),
        SCO("SCO", SSHNativeSession.FUNKY_SCO);

        private final String title;
        private final int value;

        SSHKeySequenceFunctionKeys(String title, int value) {
            this.title = title;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public enum SSHAddressType {
        /**
         * getValue gives 0, 1 or 2. There is no setter, so in this class only deserializeFrom
         * moves the setting away from Auto.
         */
        Auto(0), IPv4(1), IPv6(2);

        private final int value;

        SSHAddressType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One forwarding of a bookmark. The local side is the source of the editor dialog, the remote
     * side its destination.
     */
    public static class SSHPortForwardingItem extends SSHBaseObject {
        /**
         * Only the title key is answered here; other keys go to the base class.
         */
        private static final Collection<String> mapKeys = Arrays.asList(KEY_TITLE);

        /**
         * There is no default: the constructor's type is kept until deserializeFrom reads a stored
         * one.
         */
        private PortForwardingType type;
        private String localHost = "";
        private int localPort = 0;
        private String remoteHost = "";
        private int remotePort = 0;
        /**
         * There is no setter here; the flag changes only through deserializeFrom.
         */
        private boolean acceptAll = false;

        public SSHPortForwardingItem(PortForwardingType type) {
            this.type = type;
        }

        @Override
        public Collection<String> mapKeys() {
            return mapKeys;
        }

        /**
         * For example "Local: 8080 -> db:5432" or "Dynamic: 1080".
         */
        @Override
        public String mapValueForKey(String key) {
            if (!key.equals(KEY_TITLE)) {
                return super.mapValueForKey(key);
            }
            String source = TextUtils.isEmpty(localHost) ? String.valueOf(localPort)
                    : String.format(Locale.US, "%s:%d", localHost, localPort);
            // Dynamic entries show only the source side. Other entries add the destination, for
            // example "Remote: 9000 -> web:80". The type prints by its constant name.
            return type == PortForwardingType.Dynamic ? String.format("%s: %s", type, source)
                    : String.format(Locale.US, "%s: %s -> %s:%d", type, source, remoteHost, remotePort);
        }

        public PortForwardingType getType() {
            return type;
        }

        public void setType(PortForwardingType type) {
            this.type = type;
        }

        public String getLocalHost() {
            return localHost;
        }

        public void setLocalHost(String localHost) {
            this.localHost = localHost;
        }

        public int getLocalPort() {
            return localPort;
        }

        public void setLocalPort(int localPort) {
            this.localPort = localPort;
        }

        public String getRemoteHost() {
            return remoteHost;
        }

        public void setRemoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
        }

        public int getRemotePort() {
            return remotePort;
        }

        public void setRemotePort(int remotePort) {
            this.remotePort = remotePort;
        }

        public boolean isAcceptAll() {
            return acceptAll;
        }

        @Override
        public void serializeTo(Map<String, Object> data) {
            super.serializeTo(data);
            data.put("type", type.name());
            data.put("local-host", localHost);
            data.put("local-port", localPort);
            data.put("remote-host", remoteHost);
            data.put("remote-port", remotePort);
            data.put("accept-all", acceptAll);
        }

        @Override
        public void deserializeFrom(Map<String, Object> data) {
            super.deserializeFrom(data);
            // A missing type keeps the current one; an unknown name makes valueOf throw.
            type = PortForwardingType.valueOf(string(data, "type", type.name()));
            localHost = string(data, "local-host", "");
            localPort = integer(data, "local-port", 0);
            remoteHost = string(data, "remote-host", "");
            remotePort = integer(data, "remote-port", 0);
            // Only a stored Boolean true counts. A missing key, or a value of another type such as
            // the string "true", reads as false.
            acceptAll = Boolean.TRUE.equals(data.get("accept-all"));
        }
    }

    private NetworkProtocol protocol;
    private String name = "";
    private String host = "";
    /**
     * Zero means unset; the description then shows the protocol's default port.
     */
    private int port = 0;
    private String username = "";
    private String password = "";
    private String privateKeyName = "";
    private boolean keyForwarding = false;
    private boolean autoconnectOnStartup = false;
    private boolean noShell = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private String autorunURL = "";
    private String autorunScript = "";
    private SSHKeySequenceBackspaceKey keySequenceBackpace = SSHKeySequenceBackspaceKey.Delete;
    private SSHKeySequenceHomeEndKeys keySequenceHomeEnd = SSHKeySequenceHomeEndKeys.Standard;
    private SSHKeySequenceFunctionKeys keySequenceFunction = SSHKeySequenceFunctionKeys.Tilde;
    private SSHAddressType addressType = SSHAddressType.Auto;
    private String terminalType = "";
    private String charSet = "";
    /**
     * Both lists are final and refilled in place by deserializeFrom, so references handed out by
     * the getters stay tied to this object.
     */
    private final List<String> groups = new ArrayList<>();
    private final List<SSHPortForwardingItem> portForwardings = new ArrayList<>();

    public SSHConnectionItem(NetworkProtocol protocol) {
        this.protocol = protocol;
    }

    public static int getDefaultPort(NetworkProtocol protocol) {
        // Anything other than Telnet, null included, gets 22.
        return protocol == NetworkProtocol.Telnet ? 23 : 22;
    }

    /**
     * A new bookmark with the same settings and its own id.
     */
    public SSHConnectionItem copy() {
        Map<String, Object> data = new HashMap<>();
        serializeTo(data);
        // The protocol given here is only a fallback, because deserializeFrom reads the stored
        // one. Any field that serializeTo or deserializeFrom leaves out is not carried over to the
        // copy.
        SSHConnectionItem result = new SSHConnectionItem(protocol);
        result.deserializeFrom(data);
        return result;
    }

    @Override
    public Collection<String> mapKeys() {
        return mapKeys;
    }

    @Override
    public String mapValueForKey(String key) {
        if (key.equals(KEY_TITLE)) {
            // An empty name falls back to the host, which may itself be empty.
            return TextUtils.isEmpty(name) ? host : name;
        } else if (key.equals(KEY_DESCRIPTION)) {
            // Example: user "root", host "srv", port 0 and SSH give "root@srv:22"; with no
            // username the result is "srv:22", and Telnet would show 23.
            int p = port > 0 ? port : getDefaultPort(protocol);
            return TextUtils.isEmpty(username) ? String.format(Locale.US, "%s:%d", host, p)
                    : String.format(Locale.US, "%s@%s:%d", username, host, p);
        }
        return super.mapValueForKey(key);
    }

    public NetworkProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(NetworkProtocol protocol) {
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKeyName() {
        return privateKeyName;
    }

    public void setPrivateKeyName(String privateKeyName) {
        this.privateKeyName = privateKeyName;
    }

    public boolean isKeyForwarding() {
        return keyForwarding;
    }

    public void setKeyForwarding(boolean keyForwarding) {
        this.keyForwarding = keyForwarding;
    }

    public boolean isAutoconnectOnStartup() {
        return autoconnectOnStartup;
    }

    public void setAutoconnectOnStartup(boolean autoconnectOnStartup) {
        this.autoconnectOnStartup = autoconnectOnStartup;
    }

    public boolean isNoShell() {
        return noShell;
    }

    public void setNoShell(boolean noShell) {
        this.noShell = noShell;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getAutorunURL() {
        return autorunURL;
    }

    public void setAutorunURL(String autorunURL) {
        this.autorunURL = autorunURL;
    }

    public String getAutorunScript() {
        return autorunScript;
    }

    public void setAutorunScript(String autorunScript) {
        this.autorunScript = autorunScript;
    }

    public SSHKeySequenceBackspaceKey getKeySequenceBackpace() {
        return keySequenceBackpace;
    }

    public void setKeySequenceBackpace(SSHKeySequenceBackspaceKey keySequenceBackpace) {
        this.keySequenceBackpace = keySequenceBackpace;
    }

    public SSHKeySequenceHomeEndKeys getKeySequenceHomeEnd() {
        return keySequenceHomeEnd;
    }

    public void setKeySequenceHomeEnd(SSHKeySequenceHomeEndKeys keySequenceHomeEnd) {
        this.keySequenceHomeEnd = keySequenceHomeEnd;
    }

    public SSHKeySequenceFunctionKeys getKeySequenceFunction() {
        return keySequenceFunction;
    }

    public void setKeySequenceFunction(SSHKeySequenceFunctionKeys keySequenceFunction) {
        this.keySequenceFunction = keySequenceFunction;
    }

    public SSHAddressType getAddressType() {
        return addressType;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * Object ids of the groups this bookmark belongs to; the live list.
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * This is the live list, like getGroups; changes through it are what serializeTo writes.
     */
    public List<SSHPortForwardingItem> getPortForwardings() {
        return portForwardings;
    }

    @Override
    public void serializeTo(Map<String, Object> data) {
        super.serializeTo(data);
        data.put("protocol", protocol.name());
        data.put("name", name);
        data.put("host", host);
        data.put("port", port);
        data.put("username", username);
        data.put("password", password);
        data.put("private-key", privateKeyName);
        data.put("key-forwarding", keyForwarding);
        data.put("autoconnect", autoconnectOnStartup);
        data.put("no-shell", noShell);
        data.put("screen-width", screenWidth);
        data.put("screen-height", screenHeight);
        data.put("autorun-url", autorunURL);
        data.put("autorun-script", autorunScript);
        data.put("backspace-key", keySequenceBackpace.name());
        data.put("home-end-keys", keySequenceHomeEnd.name());
        data.put("function-keys", keySequenceFunction.name());
        data.put("address-type", addressType.name());
        data.put("terminal-type", terminalType);
        data.put("charset", charSet);
        // The list is copied, so later edits to the bookmark's groups do not change the map.
        data.put("groups", new ArrayList<>(groups));
        // Each forwarding is written as its own map, and deserializeFrom rebuilds forwardings from
        // the same structure.
        List<Map<String, Object>> forwardings = new ArrayList<>();
        for (SSHPortForwardingItem item : portForwardings) {
            Map<String, Object> itemData = new HashMap<>();
            item.serializeTo(itemData);
            forwardings.add(itemData);
        }
        data.put("port-forwardings", forwardings);
    }

    @Override
    public void deserializeFrom(Map<String, Object> data) {
        super.deserializeFrom(data);
        // When the key is absent, the current protocol is kept.
        protocol = NetworkProtocol.valueOf(string(data, "protocol", protocol.name()));
        name = string(data, "name", "");
        host = string(data, "host", "");
        port = integer(data, "port", 0);
        username = string(data, "username", "");
        password = string(data, "password", "");
        privateKeyName = string(data, "private-key", "");
        // Flags follow the same rule as accept-all: only a stored Boolean true sets them.
        keyForwarding = Boolean.TRUE.equals(data.get("key-forwarding"));
        autoconnectOnStartup = Boolean.TRUE.equals(data.get("autoconnect"));
        noShell = Boolean.TRUE.equals(data.get("no-shell"));
        screenWidth = integer(data, "screen-width", 0);
        screenHeight = integer(data, "screen-height", 0);
        autorunURL = string(data, "autorun-url", "");
        autorunScript = string(data, "autorun-script", "");
        // A missing key keeps the current setting. An unknown name throws, and by then the fields
        // above have already been overwritten.
        keySequenceBackpace = SSHKeySequenceBackspaceKey.valueOf(string(data, "backspace-key", keySequenceBackpace.name()));
        keySequenceHomeEnd = SSHKeySequenceHomeEndKeys.valueOf(string(data, "home-end-keys", keySequenceHomeEnd.name()));
        keySequenceFunction = SSHKeySequenceFunctionKeys.valueOf(string(data, "function-keys", keySequenceFunction.name()));
        addressType = SSHAddressType.valueOf(string(data, "address-type", addressType.name()));
        terminalType = string(data, "terminal-type", "");
        charSet = string(data, "charset", "");
        // The list is cleared first, so a map without the key, or with a value that is not a list,
        // leaves it empty instead of keeping old entries.
        groups.clear();
        if (data.get("groups") instanceof List) {
            groups.addAll((List<String>) data.get("groups"));
        }
        portForwardings.clear();
        if (data.get("port-forwardings") instanceof List) {
            for (Map<String, Object> itemData : (List<Map<String, Object>>) data.get("port-forwardings")) {
                // Local is used only when an entry stores no type.
                SSHPortForwardingItem item = new SSHPortForwardingItem(PortForwardingType.Local);
                item.deserializeFrom(itemData);
                portForwardings.add(item);
            }
        }
    }

    static String string(Map<String, Object> data, String key, String defaultValue) {
        Object value = data.get(key);
        // Any non-null value is turned into text with toString, so a number stored under the key
        // comes back as its digits.
        return value != null ? value.toString() : defaultValue;
    }

    static int integer(Map<String, Object> data, String key, int defaultValue) {
        Object value = data.get(key);
        // Any Number is accepted and truncated by intValue, so 22.9 becomes 22; a string such as
        // "22" gets the default instead.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
}
