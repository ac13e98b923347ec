/*
 * Base for stored items that gives each one an id and a version counter and exposes its fields as
 * a read-only Map built from two hooks, mapKeys and mapValueForKey, which subclasses override. The
 * list helpers find items by id and replace or append an item while raising its version above that
 * of the entry it replaces. serializeTo and deserializeFrom carry along the fields listed under
 * the compatibility-fields key, so their values are written back out after a load.
 */
package com.obletec.vssh.core;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SSHBaseObject implements Map<String, Object>{
    private final String kSSHBaseObjectParamCompatibilityFields = "compatibility-fields";
    private String objectId = "";
    private int version = 0;

    public int getVersion() {return version;}

    int generateNewVersion() {
        version++;
        return version;
    }

    void internalSetVersion(int version) {
        this.version = version;
    }

    /**
     * False when objectId is null; otherwise compares this object's id with the other's id.
     */
    boolean isEqualObject(SSHBaseObject obj) {
        return objectId != null && TextUtils.equals(obj.getObjectId(), objectId);
    }

    /**
     * Assigns a random UUID the first time the id is read while empty or null, so the id is
     * created lazily and later reads return the same one.
     */
    public String getObjectId() {
        if (TextUtils.isEmpty(objectId)) {
            objectId =  UUID.randomUUID().toString();
        }
        return objectId == null ? "" : objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Default hooks give no keys and an empty value, so the base object acts as an empty map until
     * a subclass overrides them.
     */
    public Collection<String> mapKeys(){return new ArrayList<>();}
    public String mapValueForKey(String key) {
        return "";
    }

    /**
     * The mutating Map methods change nothing; put and remove always return null, so the map view
     * can only be read.
     */
    @Override
    public void clear() {
    }

    @Override
    public boolean containsKey(Object key) {
        return mapKeys().contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Built anew from the hooks on each call, so changes to the returned set do not reach the
        // object.
        Set<Entry<String, Object>> result = new HashSet<>();

        for (String key : mapKeys()) {
            result.add(new AbstractMap.SimpleEntry<String, Object>(key, mapValueForKey(key)));
        }

        return  result;
    }

    @Override
    public Object get(Object key) {
        // Keys must be Strings; any other key type throws ClassCastException from the cast.
        return mapValueForKey((String) key);
    }

    @Override
    public boolean isEmpty() {
        return mapKeys().isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return new HashSet<>(mapKeys());
    }

    @Override
    public Object put(String key, Object value) {
        return null;
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {

    }

    @Override
    public Object remove(Object key) {
        return null;
    }

    @Override
    public int size() {
        return mapKeys().size();
    }

    @Override
    public Collection<Object> values() {
        Collection<Object> result = new ArrayList<>();

        for (String key : mapKeys()) {
            result.add(mapValueForKey(key));
        }

        return  result;
    }

    /**
     * Linear search returning the first element with the given id, or null; calling getObjectId
     * may assign ids to elements that had none.
     */
    public static SSHBaseObject findEqualObjectWithIdInList(String objectId, List<? extends SSHBaseObject> objectlist) {
        SSHBaseObject result = null;
        for (SSHBaseObject object : objectlist) {
            if (TextUtils.equals(object.getObjectId(), objectId)) {
                result = object;
                break;
            }
        }

        return result;
    }
    SSHBaseObject findEqualObjectInList(List<SSHBaseObject > objectlist) {
        SSHBaseObject result = null;
        int index = indexOfEqualObjectInList(objectlist);
        if (index >= 0) {
            result = objectlist.get(index);
        }

        return result;
    }

    /**
     * Returns -1 when this object's own id is empty, without assigning one, so an object whose id
     * was never read or set matches nothing.
     */
    int indexOfEqualObjectInList(List<? extends SSHBaseObject> objectlist) {
        int result = -1;

        if (!TextUtils.isEmpty(objectId)) {
            for (int i = 0; i < objectlist.size(); i++) {
                SSHBaseObject obj = objectlist.get(i);

                if (isEqualObject(obj)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Raises this object's version, then, if this exact instance is not already listed, replaces
     * the entry with the same id at its index or appends. Example: this at version 2 becomes 3; if
     * the replaced entry is at version 5, this becomes 6.
     */
    void updateVersionedObjectInList(List<? extends SSHBaseObject> objectList) {
        generateNewVersion();
        if (!objectList.contains(this)) {
            int index = indexOfEqualObjectInList(objectList);
            if (index >= 0) {
                SSHBaseObject obj = objectList.get(index);
                if (obj.getVersion() > getVersion()) {
                    internalSetVersion(obj.getVersion()+1);
                }
                objectList.remove(index);
                ((List)objectList).add(index, this);
            } else {
                ((List)objectList).add(this);
            }
        }
    }

    /**
     * Values of the fields named in the compatibility-fields list of loaded data, written back
     * unchanged by serializeTo.
     */
    private final Map<String, Object>   compatibilityFields = new HashMap<>();

    protected Set<String>   compatibilityFieldNames() {
        return  compatibilityFields.keySet();
    }

    public void serializeTo(Map<String, Object> data) {
        for (String key : compatibilityFields.keySet()) {
            data.put(key, compatibilityFields.get(key));
        }

        // The name list is written too, so a later deserializeFrom knows which entries to keep.
        data.put(kSSHBaseObjectParamCompatibilityFields, new ArrayList<String>(compatibilityFieldNames()));
    }

    public void deserializeFrom(Map<String, Object> itemData) {
        // Cleared first so fields from an earlier load do not linger.
        compatibilityFields.clear();
        List<String> sourceFields = (List<String>) itemData.get(kSSHBaseObjectParamCompatibilityFields);
        // Names returned by compatibilityFieldNames are skipped; here that is the live key set of
        // compatibilityFields, so a name listed twice is stored once, and a null value drops the
        // field.
        Set<String> compFields = compatibilityFieldNames();
        if (sourceFields != null) {
            for (String fieldName : sourceFields) {
                if (!compFields.contains(fieldName)) {
                    Object value = itemData.get(fieldName);
                    if (value != null) {
                        compatibilityFields.put(fieldName, value);
                    }
                }
            }
        }
    }
}
