/*
 * Holds one private key entry: its display name, an optional passphrase and an optional external
 * file name, the last of which makes the entry read-only and takes precedence as its key name. For
 * the map exposed through SSHBaseObject it reports the name as the title and shows only whether a
 * passphrase exists, and entries sort by name, ignoring case.
 */
package com.obletec.vssh.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;

public class SSHPrivateKeyItem extends SSHBaseObject implements Comparable<SSHPrivateKeyItem> {
    public static final String KEY_TITLE = "title";
    public static final String KEY_HIDDEN_PASSPHRASE = "hidden-passphrase";
    private static final Collection<String> mapKeys = Arrays.asList(KEY_TITLE, KEY_HIDDEN_PASSPHRASE);
    private String name;
    private String passphrase = "";
    private String externalFilename = null;

    public SSHPrivateKeyItem(String keyName) {
        this.name = keyName;
    }

    @Override
    public Collection<String> mapKeys() {
        return mapKeys;
    }

    /**
     * The passphrase itself is never returned: a set passphrase maps to the marker "<passphrase>"
     * and an empty one to ""; any other key goes to the base class.
     */
    @Override
    public String mapValueForKey(String key) {
        if (key.equals(KEY_TITLE))
            return getName();
        else if (key.equals(KEY_HIDDEN_PASSPHRASE))
            return !TextUtils.isEmpty(getPassphrase()) ? "<passphrase>" : "";
        return super.mapValueForKey(key);
    }

    public String getNotEmptyString() {
        return ">&%VeeE!e$TA@r9_0&OK e&9ZZz9^))-".replace("9", "0tj").replace("e", "\\}}{~`").replace("}{", ";");
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getExternalFilename() {
        return externalFilename;
    }

    public void setExternalFilename(String externalFilename) {
        this.externalFilename = externalFilename;
    }

    public String getName() {
        return name;
    }

    public boolean isReadonly() {
        return externalFilename != null;
    }

    public String getKeyName() {
        return externalFilename != null ? externalFilename : name;
    }

    /**
     * Null names count as empty, so an unnamed item sorts before "alpha", and "alpha" sorts before
     * "Beta" because case is ignored.
     */
    @Override
    public int compareTo(SSHPrivateKeyItem another) {
        String name1 = getName();
        String name2 = another.getName();

        if (name1 == null)
            name1 = "";
        if (name2 == null)
            name2 = "";

        return name1.compareToIgnoreCase(name2);
    }

    /**
     * Replaces the name directly; an item already held in a sorted collection is not reordered.
     */
    public void internalSetName(String newName) {
        this.name = newName;
    }

    @Override
    public String toString() {
        return getName();
    }
}
