/*
 * Keeps four in-memory lists (bookmarks, groups, macros and private keys) and is the place where
 * they are changed and stored. The constructor fills each list from its plist, a root map whose
 * "items" array holds one serialized object per entry. When synchronization is on, it then merges
 * in the copies from the Dropbox app folder. The save, remove and key methods shown here write the
 * affected kind's plist through save. save mirrors that kind to the app folder when it is synced
 * and sends a local broadcast named after the kind. Key contents are stored as separate files,
 * named after each key, in a keys folder next to the plists.
 */
package com.obletec.vssh.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.sync.android.DbxAccountManager;
import com.obletec.vssh.core.jni.SSHNativeSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Process-wide store of bookmarks, groups, macros and private keys. Each list is kept as a plist
 * in the app's files folder, saved on every change and loaded at start. With synchronization on,
 * the loaded lists are merged with the linked Dropbox app folder's, and every save also writes the
 * plists (and key files) there.
 */
public class SSHSessionManager {
    private static final String LOG_TAG = "SSHSessionManager";

    /**
     * The code is one of the ERROR_CODE constants. openPrivateKey uses WRONG_PASSPHRASE only when
     * the native call flags the passphrase, and KEY for every other failure.
     */
    public static class SSHException extends Exception {
        public static final int ERROR_CODE_WRONG_PASSPHRASE = 1;
        public static final int ERROR_CODE_KEY = 2;

        private final int code;

        public SSHException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class SSHKeyException extends SSHException {
        public SSHKeyException(int code, String message) {
            super(code, message);
        }
    }

    /**
     * readString reads the whole file and decodes it as UTF-8.
     */
    public static class SSHFile extends File {
        public SSHFile(File parent, String name) {
            super(parent, name);
        }

        public String readString() throws IOException {
            return new String(readBytes(this), Charset.forName("UTF-8"));
        }
    }

    /**
     * These kind names double as plist file names, for example "macros.plist", and as broadcast
     * action prefixes. KEYS also names the folder that holds key files.
     */
    private static final String CONNECTIONS = "connections";
    private static final String GROUPS = "groups";
    private static final String MACROS = "macros";
    private static final String KEYS = "keys";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_OBJECT_ID = "object-id";
    private static final String KEY_VERSION = "version";

    private static SSHSessionManager instance = null;

    /**
     * One manager per application context; a new context (a new process) loads the stored lists.
     */
    public static SSHSessionManager getInstance() {
        // The check compares contexts by identity, so a different application context object
        // replaces the manager, and the new one reloads everything from disk.
        if (instance == null || instance.context != SSHApplication.getAppContext()) {
            instance = new SSHSessionManager(SSHApplication.getAppContext());
        }
        return instance;
    }

    private final Context context;
    private final List<SSHConnectionItem> networkConnections = new ArrayList<>();
    private final List<SSHConnectionGroup> connectionGroups = new ArrayList<>();
    private final List<SSHMacroItem> macroses = new ArrayList<>();
    private final List<SSHPrivateKeyItem> privateKeys = new ArrayList<>();

    private SSHSessionManager(Context context) {
        this.context = context;
        // Each kind loads on its own. A plist that fails to load is logged and leaves only that
        // list empty, because addAll runs only after the whole file has been read.
        for (String kind : Arrays.asList(CONNECTIONS, GROUPS, MACROS, KEYS)) {
            try {
                listOf(kind).addAll((List) loadObjects(kind, plistFile(kind, context.getFilesDir())));
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("Cannot load %s: %s", kind, e.getMessage()));
            }
        }
        // Merging runs after all four local lists are filled, since it compares remote objects
        // against them; a failure here is only logged.
        try {
            if (getSyncEnabled()) {
                mergeWithAppFolder();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Cannot synchronize: %s", e.getMessage()));
        }
    }

    /**
     * The getters return live lists; direct changes to them are written only when a save for that
     * kind next runs.
     */
    public List<SSHConnectionItem> getNetworkConnections() {
        return networkConnections;
    }

    public List<SSHConnectionGroup> getConnectionGrups() {
        return connectionGroups;
    }

    public List<SSHMacroItem> getMacroses() {
        return macroses;
    }

    public List<SSHPrivateKeyItem> getPrivateKeys() {
        return privateKeys;
    }

    public void saveNetworkConnection(SSHConnectionItem item) throws IOException {
        item.updateVersionedObjectInList(networkConnections);
        save(CONNECTIONS);
    }

    public void removeNetworkConnection(SSHConnectionItem item) throws IOException {
        networkConnections.remove(item);
        save(CONNECTIONS);
    }

    public void saveConnectionGroup(SSHConnectionGroup group) throws IOException {
        group.updateVersionedObjectInList(connectionGroups);
        save(GROUPS);
    }

    /**
     * The group is also taken out of every bookmark that belonged to it.
     */
    public void removeConnectionGroup(SSHConnectionGroup group) throws IOException {
        connectionGroups.remove(group);
        // Bookmarks are then checked by the group's object id. Only those that actually held the
        // group get a new version, so a later merge prefers them over older remote copies.
        save(GROUPS);
        for (SSHConnectionItem item : networkConnections) {
            if (item.getGroups().remove(group.getObjectId())) {
                item.generateNewVersion();
            }
        }
        save(CONNECTIONS);
    }

    public void saveMacro(SSHMacroItem item) throws IOException {
        item.updateVersionedObjectInList(macroses);
        // The list is re-sorted into its natural order after each save.
        Collections.sort(macroses);
        save(MACROS);
    }

    public void removeMacros(SSHMacroItem item) throws IOException {
        macroses.remove(item);
        save(MACROS);
    }

    // Keys

    private File keysDir(File root) {
        // The folder is created on demand each time its path is asked for, both locally and in the
        // app folder.
        File dir = new File(root, KEYS);
        dir.mkdirs();
        return dir;
    }

    public SSHPrivateKeyItem keyByName(String name) {
        // Names are compared exactly, case included; a null or empty name always gives null.
        if (!TextUtils.isEmpty(name)) {
            for (SSHPrivateKeyItem key : privateKeys) {
                if (name.equals(key.getName())) {
                    return key;
                }
            }
        }
        return null;
    }

    public SSHFile directPathToPrivateKey(SSHPrivateKeyItem key) {
        // The file is named after the key, so renaming the key also requires renaming the file,
        // which renameKey does.
        return new SSHFile(keysDir(context.getFilesDir()), key.getName());
    }

    public SSHPrivateKeyItem addKeyWithUri(Uri uri, String title) throws IOException, XmlParseException {
        // The stream is closed in the finally block whether or not reading succeeds.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException(String.format("Cannot open %s", uri));
        }
        try {
            return addKey(title, readAll(in));
        } finally {
            in.close();
        }
    }

    public SSHPrivateKeyItem addKeyWithContent(CharSequence content) throws IOException, XmlParseException {
        // Pasted text is stored as UTF-8 under the base name "Key".
        return addKey("Key", content.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * A taken name gets a number: "id_rsa", then "id_rsa 2".
     */
    private SSHPrivateKeyItem addKey(String title, byte[] data) throws IOException {
        String base = TextUtils.isEmpty(title) ? "Key" : title;
        String name = base;
        // Example: with "id_rsa" and "id_rsa 2" taken, n runs 2 and then 3, and the key becomes
        // "id_rsa 3".
        for (int n = 2; keyByName(name) != null; n++) {
            name = String.format("%s %d", base, n);
        }
        SSHPrivateKeyItem key = new SSHPrivateKeyItem(name);
        // The file is written before the key is listed, so a failed write throws before the list
        // changes.
        writeBytes(directPathToPrivateKey(key), data);
        saveKey(key);
        return key;
    }

    /**
     * Bookmarks that use the key follow the new name.
     */
    public void renameKey(SSHPrivateKeyItem key, String newName) throws IOException {
        if (TextUtils.isEmpty(newName)) {
            throw new IOException("Key name cannot be empty");
        }
        if (newName.equals(key.getName())) {
            return;
        }
        if (keyByName(newName) != null) {
            throw new IOException(String.format("Key '%s' already exists", newName));
        }
        File oldFile = directPathToPrivateKey(key);
        String oldName = key.getName();
        // The name is switched first because directPathToPrivateKey builds the new path from it;
        // the old name is put back if the file rename fails.
        key.internalSetName(newName);
        if (!oldFile.renameTo(directPathToPrivateKey(key))) {
            key.internalSetName(oldName);
            throw new IOException(String.format("Cannot rename key '%s'", oldName));
        }
        // Bookmarks that used the old name get the new one and a new version, so a merge treats
        // them as changed.
        for (SSHConnectionItem item : networkConnections) {
            if (oldName.equals(item.getPrivateKeyName())) {
                item.setPrivateKeyName(newName);
                item.generateNewVersion();
            }
        }
        save(CONNECTIONS);
    }

    public void saveKey(SSHPrivateKeyItem key) throws IOException {
        key.updateVersionedObjectInList(privateKeys);
        Collections.sort(privateKeys);
        save(KEYS);
    }

    public void removeKey(SSHPrivateKeyItem key) throws IOException {
        privateKeys.remove(key);
        directPathToPrivateKey(key).delete();
        save(KEYS);
    }

    /**
     * Returns the key unencrypted, as the native layer takes it. A null passphrase means the
     * stored one.
     */
    public byte[] openPrivateKey(SSHPrivateKeyItem key, String passphrase) throws SSHKeyException {
        byte[] data;
        try {
            data = readBytes(directPathToPrivateKey(key));
        } catch (IOException e) {
            throw new SSHKeyException(SSHException.ERROR_CODE_KEY, e.getLocalizedMessage());
        }
        // One-element arrays act as out parameters that the native call fills.
        String[] errMsg = new String[1];
        boolean[] isWrongPassphrase = new boolean[1];
        byte[] result = SSHNativeSession.openPrivateKey(key.getKeyName(), data,
                passphrase != null ? passphrase : key.getPassphrase(), errMsg, isWrongPassphrase);
        // A null result means failure; the flag chooses the error code and errMsg supplies the
        // message.
        if (result == null) {
            throw new SSHKeyException(isWrongPassphrase[0] ? SSHException.ERROR_CODE_WRONG_PASSPHRASE
                    : SSHException.ERROR_CODE_KEY, errMsg[0]);
        }
        return result;
    }

    // Logs

    public List<File> getLogFileObjects() {
        List<File> result = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, which yields an
        // empty list; otherwise the files are sorted by path.
        File[] files = SSHService.getSSHLogDir(context).listFiles();
        if (files != null) {
            result.addAll(Arrays.asList(files));
            Collections.sort(result);
        }
        return result;
    }

    public void removeLogItemAtFile(File file) {
        file.delete();
    }

    // Synchronization

    public DbxAccountManager getDropboxAccountManager() {
        return DbxAccountManager.getInstance(context);
    }

    public boolean getSyncEnabled() {
        // Only the Dropbox synchronization type counts as enabled.
        return SSHPreferences.getListKeyValue(SSHPreferences.kUserDefaultSyncType) == SSHPreferences.SynchronizationTypeDropbox;
    }

    /**
     * Enabling merges the app folder's lists in, as a start with synchronization on does.
     */
    public void setSyncEnabled(boolean enabled) throws XmlParseException, IOException {
        // The type number is stored as a string, and commit writes it synchronously before any
        // merge starts. Disabling does not remove anything.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SSHPreferences.kUserDefaultSyncType,
                String.valueOf(enabled ? SSHPreferences.SynchronizationTypeDropbox : SSHPreferences.SynchronizationTypeNone)).commit();
        if (enabled) {
            mergeWithAppFolder();
        }
    }

    /**
     * Merges what the app folder holds into each shared list (per object id the higher version
     * wins; objects on one side only are kept) and writes the result to both places.
     */
    private void mergeWithAppFolder() throws XmlParseException, IOException {
        File folder = getDropboxAccountManager().getAppFolder();
        for (String kind : Arrays.asList(CONNECTIONS, GROUPS, MACROS, KEYS)) {
            if (isSynced(kind)) {
                List<SSHBaseObject> local = (List<SSHBaseObject>) listOf(kind);
                for (SSHBaseObject remote : loadObjects(kind, plistFile(kind, folder))) {
                    // Objects are matched through the base object's lookup. A higher remote
                    // version replaces the local object; an equal or lower one keeps it. Example:
                    // local version 3 with remote 5 takes the remote, while remote 3 keeps the
                    // local.
                    int index = remote.indexOfEqualObjectInList(local);
                    if (index < 0 || local.get(index).getVersion() < remote.getVersion()) {
                        if (index < 0) {
                            local.add(remote);
                        } else {
                            local.set(index, remote);
                        }
                        // A key taken from the app folder also has its file copied from the
                        // folder's keys directory into the local one.
                        if (remote instanceof SSHPrivateKeyItem) {
                            String name = ((SSHPrivateKeyItem) remote).getName();
                            writeBytes(directPathToPrivateKey((SSHPrivateKeyItem) remote),
                                    readBytes(new File(keysDir(folder), name)));
                        }
                    }
                }
                // Sorting happens only when the first element is Comparable, and an empty list is
                // skipped.
                if (local.size() > 0 && local.get(0) instanceof Comparable) {
                    Collections.sort((List) local);
                }
                // The list is saved even when nothing was taken, so both places end up holding the
                // merged list.
                save(kind);
            }
        }
    }

    private boolean isSynced(String kind) {
        // Groups fall into the last branch, so they follow the connections switch.
        String key = kind.equals(KEYS) ? SSHPreferences.kUserDefaultSyncKeysEnabled
                : kind.equals(MACROS) ? SSHPreferences.kUserDefaultSyncMacrosEnabled
                : SSHPreferences.kUserDefaultSyncConnectionsEnabled;
        return getSyncEnabled() && SSHPreferences.getBoolean(key);
    }

    // Storage

    private List<? extends SSHBaseObject> listOf(String kind) {
        // Any kind that is not one of the first three falls through to the key list.
        return kind.equals(CONNECTIONS) ? networkConnections : kind.equals(GROUPS) ? connectionGroups
                : kind.equals(MACROS) ? macroses : privateKeys;
    }

    private static File plistFile(String kind, File folder) {
        return new File(folder, kind + ".plist");
    }

    /**
     * Writes the list (locally, and to the app folder when shared) and tells its screens.
     */
    private void save(String kind) throws IOException {
        Map<String, Object> root = new HashMap<>();
        List<Object> items = new ArrayList<>();
        for (SSHBaseObject object : listOf(kind)) {
            items.add(dataOf(object));
        }
        root.put(KEY_ITEMS, items);
        // The local file is written first, so if the app-folder write then throws, the local copy
        // already holds the change.
        Plist.store(root, plistFile(kind, context.getFilesDir()));
        if (isSynced(kind)) {
            File folder = getDropboxAccountManager().getAppFolder();
            Plist.store(root, plistFile(kind, folder));
            if (kind.equals(KEYS)) {
                // Every key file is copied each time the key list is saved, not only the ones that
                // changed.
                for (SSHPrivateKeyItem key : privateKeys) {
                    writeBytes(new File(keysDir(folder), key.getName()), readBytes(directPathToPrivateKey(key)));
                }
            }
        }
        // Groups broadcast "connections-groups-changed"; the other kinds broadcast their own name
        // plus "-changed", for example "macros-changed".
        String action = kind.equals(GROUPS) ? "connections-groups-changed" : kind + "-changed";
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    private static Map<String, Object> dataOf(SSHBaseObject object) {
        Map<String, Object> data = new HashMap<>();
        object.serializeTo(data);
        // Macro and key fields are added after their own serializeTo runs, and loadObjects reads
        // the same keys back into their constructors.
        if (object instanceof SSHMacroItem) {
            SSHMacroItem macro = (SSHMacroItem) object;
            data.put("name", macro.getName());
            data.put("value", macro.getValue());
            data.put("variable-values", macro.getVariableValues() != null ? macro.getVariableValues() : new HashMap<>());
        } else if (object instanceof SSHPrivateKeyItem) {
            SSHPrivateKeyItem key = (SSHPrivateKeyItem) object;
            data.put("name", key.getName());
            data.put("passphrase", key.getPassphrase());
        }
        // Id and version are put last, so they replace any entries under those keys that
        // serializeTo wrote.
        data.put(KEY_OBJECT_ID, object.getObjectId());
        data.put(KEY_VERSION, object.getVersion());
        return data;
    }

    private static List<SSHBaseObject> loadObjects(String kind, File file) throws XmlParseException, IOException {
        List<SSHBaseObject> result = new ArrayList<>();
        // A missing file gives an empty list.
        if (file.exists()) {
            for (Map<String, Object> data : (List<Map<String, Object>>) Plist.load(file).get(KEY_ITEMS)) {
                SSHBaseObject object;
                String name = SSHConnectionItem.string(data, "name", "");
                if (kind.equals(CONNECTIONS)) {
                    // SSH is only the fallback; deserializeFrom reads the stored protocol.
                    object = new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH);
                } else if (kind.equals(GROUPS)) {
                    object = new SSHConnectionGroup(name);
                } else if (kind.equals(MACROS)) {
                    object = new SSHMacroItem(name, SSHConnectionItem.string(data, "value", ""),
                            (Map) data.get("variable-values"));
                } else {
                    SSHPrivateKeyItem key = new SSHPrivateKeyItem(name);
                    key.setPassphrase(SSHConnectionItem.string(data, "passphrase", ""));
                    object = key;
                }
                // Id and version are set after deserializeFrom, so the values stored under these
                // keys are what the object ends up with.
                object.deserializeFrom(data);
                object.setObjectId(SSHConnectionItem.string(data, KEY_OBJECT_ID, ""));
                object.internalSetVersion(SSHConnectionItem.integer(data, KEY_VERSION, 0));
                result.add(object);
            }
        }
        return result;
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in 8 KB chunks until read stops returning a positive count.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        // Creates or truncates the file, and the stream is closed even if the write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
