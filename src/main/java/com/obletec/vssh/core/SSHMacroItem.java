/*
 * A named text macro whose value may contain %variable% placeholders, with the variable choices
 * kept in variableValues. As a map it exposes only title and value. Items sort by name ignoring
 * case, with a null name treated as empty.
 */
package com.obletec.vssh.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSHMacroItem extends SSHBaseObject implements Comparable<SSHMacroItem>{

    public static final String KEY_TITLE = "title";
    public static final String KEY_VALUE = "value";

    public static final String VARIABLE_VALUE_NAME = "name";
    public static final String VARIABLE_VALUE_VALUE = "value";

    /**
     * One shared fixed-size list, so every item returns the same key collection.
     */
    private static final Collection<String> mapKeys = Arrays.asList(KEY_TITLE, KEY_VALUE);
    @Override
    public Collection<String> mapKeys() {
        return mapKeys;
    }

    @Override
    public String mapValueForKey(String key) {
        return key.equals(KEY_TITLE) ? getName() : key.equals(KEY_VALUE) ? getValue() : super.mapValueForKey(key);
    }

    private String name;
    private String value;
    private Map<String, List<Map<String, String>>> variableValues;

    public SSHMacroItem(String name, String value, Map<String, List<Map<String, String>>> variableValues) {
        this.name = name;
        this.value = value;
        this.variableValues = variableValues;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, List<Map<String, String>>> getVariableValues() {
        return variableValues;
    }

    public void setVariableValues(Map<String, List<Map<String, String>>> variableValues) {
        this.variableValues = variableValues;
    }

    public List<String> getVariableNames() {
        return  getVariablesFromString(value);
    }

    /**
     * Returns distinct placeholders with their percent signs, in order of first appearance; e.g.
     * "ls %dir% %Dir% %dir%" gives [%dir%, %Dir%] because the duplicate check is case-sensitive.
     * Only letters and digits may sit between the signs, so %my_dir% is not matched, and a null
     * value throws NullPointerException from matcher.
     */
    public static List<String> getVariablesFromString(String value) {
        Pattern p = Pattern.compile("%[a-zA-Z0-9]+%", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(value);

        List<String> result = new ArrayList<>();

        while (m.find()) {
            String itemValue = m.group();
            if (!result.contains(itemValue)) {
                result.add(itemValue);
            }
        }

        return result;
    }

    @Override
    public int compareTo(SSHMacroItem another) {
        String s1 = getName();
        String s2 = another.getName();
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }
        // Ignoring case, "alpha" and "Alpha" compare as 0, and a null name sorts like "" before
        // any non-empty name.
        return s1.compareToIgnoreCase(s2);
    }

}
