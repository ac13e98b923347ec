/*
 * Holds a group's display name. It supplies the name to list rows under the "title" key and
 * persists it in a map under "name", after the base object's own entries. Reading the map back
 * restores the name, and a missing name becomes an empty string.
 */
package com.obletec.vssh.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A named group of bookmarks; bookmarks refer to it by its object id.
 */
public class SSHConnectionGroup extends SSHBaseObject {
    public static final String KEY_TITLE = "title";
    private static final Collection<String> mapKeys = Arrays.asList(KEY_TITLE);

    private String name;

    public SSHConnectionGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Collection<String> mapKeys() {
        return mapKeys;
    }

    @Override
    public String mapValueForKey(String key) {
        // Any other key falls back to the base class.
        return key.equals(KEY_TITLE) ? getName() : super.mapValueForKey(key);
    }

    @Override
    public void serializeTo(Map<String, Object> data) {
        super.serializeTo(data);
        data.put("name", name);
    }

    @Override
    public void deserializeFrom(Map<String, Object> data) {
        super.deserializeFrom(data);
        name = SSHConnectionItem.string(data, "name", "");
    }
}
