/*
 * Static helpers that split a VSSH command string into pieces and pack each piece into a small
 * map, keeping no state. commandVariableNames lists %name% placeholders. The three
 * subcommandsSeparted... methods cut the text at @PAUSE@, @DELAY=n@ or @KEY=...@ markers. Delay
 * pieces are maps with "body" and "delay", key pieces are maps with "keys" and "modifiers", and
 * variable values are maps with "name" and "value". The command... and variableValue... getters
 * read those same keys back, so each getter expects a map built by the matching factory here.
 */
package com.obletec.common.commands;

import android.view.KeyEvent;

import com.obletec.vssh.core.ObletecKeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to work with VSSH commands
 */
public class CommandHelper {

    /**
     * Map keys shared with the dialog, which reads the "value" entry of its group and child rows
     * through kObletecCommandVariableValueValue.
     */
    public static final String kObletecCommandVariableValueName = "name";
    public static final String kObletecCommandVariableValueValue = "value";
    /**
     * Used as a regular expression by split; it holds no metacharacters, so it matches literally,
     * and unlike the other markers it is case-sensitive.
     */
    private static final String kObletecCommandFuncPause = "@PAUSE@";

    /**
     * Extract obletec variables from the command string. Variables are marked
     * with % sign on both ends.
     *
     * @param command command string to extract obletec variables from.
     * @return a list of extracted variables.
     */
    public static List<String> commandVariableNames(CharSequence command) {
        // A null command yields an empty mutable list rather than null, so callers can call size()
        // on the result directly.
        if (command == null) {
            return new ArrayList<String>();
        }
        // Only letters and digits may sit between the % signs, so "%my var%" and "%my_var%" are
        // not found; returned names keep their % signs.
        Pattern pattern = Pattern.compile("%[a-zA-Z0-9]+%", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(command);
        List<String> variables = new ArrayList<String>();
        while (matcher.find()) {
            String itemValue = matcher.group();
            // Duplicates are kept once, in order of first appearance: "ssh %user%@%host% -l
            // %user%" gives ["%user%", "%host%"].
            if (!variables.contains(itemValue)) {
                variables.add(itemValue);
            }
        }
        return variables;
    }

    public static String[] subcommandsSepartedByPauses(String command) {
        return command.split(kObletecCommandFuncPause);
    }

    public static List<Map<String, Object>> subcommandsSepartedByDelays(String command) {
        String kObletecCommandFuncDelay = "@DELAY=([0-9]+)@";
        Pattern pattern = Pattern.compile(kObletecCommandFuncDelay, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(command);
        int position = 0;
        List<Map<String, Object>> commands = new ArrayList<Map<String, Object>>();
        while (matcher.find()) {
            // A marker with no text before it, at the start or right after another marker, adds no
            // piece, so its number is not kept: "@DELAY=1@@DELAY=3@x" gives only {body "x", delay
            // 0.0}.
            int prevStringLen = matcher.start() - position;
            if (prevStringLen > 0) {
                String body = command.substring(position, matcher.start());
                // The digits are read as decimal, so "08" gives 8. Values above
                // Integer.MAX_VALUE throw NumberFormatException.
                double delay = Integer.parseInt(matcher.group(1));
                commands.add(commandWithBody(body, delay));
            }
            position = matcher.end();
        }
        // Trailing text is added only if non-empty, so a command ending in a marker ends with that
        // marker's piece, and an empty command gives an empty list.
        if (position < command.length()) {
            commands.add(commandWithBody(command.substring(position), 0));
        }
        return commands;
    }

    /**
     * Parse command for special keys in a form @KEY=<combination_string_chars+>@ Example: @KEY=Alt+F2@
     *
     * @param command command string
     * @return list of strings intermingled with key code representations
     */
    public static List<Object> subcommandsSepartedBySpecialKeys(String command) {
        // [^@]+ stops at the first @, so a key spec cannot contain @, and "@KEY=@" with an empty
        // spec is not matched and stays in the plain text.
        String kObletecCommandFuncKey = "@KEY=([^@]+)@";
        Pattern pattern = Pattern.compile(kObletecCommandFuncKey, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(command);
        int position = 0;
        // Holds plain String pieces mixed with maps from commandWithKeys, in command order; the
        // two kinds differ only by type.
        List<Object> commands = new ArrayList<Object>();
        while (matcher.find()) {
            int prevStringLen = matcher.start() - position;
            if (prevStringLen > 0) {
                commands.add(command.substring(position, matcher.start()));
            }

            String itemValue = command.substring(matcher.start(1), matcher.end(1));
            int modifiers = 0;
            List<Object> keys = new ArrayList<Object>();
            // Each '+'-separated token is either a modifier bit or a key, compared
            // case-insensitively. Example: "Ctrl+Alt+F2" gives modifiers META_CTRL_ON|META_ALT_ON and
            // keys [KEYCODE_F2].
            for (String keyItem : itemValue.split("\\+")) {
                String keyItemUpper = keyItem.toUpperCase();
                if (keyItemUpper.equals("CTRL")) {
                    modifiers |= ObletecKeyEvent.META_CTRL_ON;
                } else if (keyItemUpper.equals("CONTROL")) {
                    modifiers |= ObletecKeyEvent.META_CTRL_ON;
                } else if (keyItemUpper.equals("SHIFT")) {
                    modifiers |= KeyEvent.META_SHIFT_ON;
                } else if (keyItemUpper.equals("ALT")) {
                    modifiers |= KeyEvent.META_ALT_ON;
                } else if (keyItemUpper.equals("OPT")) {
                    modifiers |= KeyEvent.META_ALT_ON;
                } else if (keyItemUpper.equals("TAB")) {
                    // Tab, backspace, Enter and Esc become control characters stored as Strings,
                    // while the function, cursor and editing keys below add key-code constants, so
                    // keys mixes both kinds.
                    keys.add("\t");
                } else if (keyItemUpper.equals("BCKSPACE")) {
                    keys.add("\b");
                } else if (keyItemUpper.equals("BACKSPACE")) {
                    keys.add("\b");
                } else if (keyItemUpper.equals("ENTER")) {
                    keys.add("\n");
                } else if (keyItemUpper.equals("ESC")) {
                    // Character 27 is the ASCII escape character.
                    keys.add(String.valueOf((char) 27));
                } else if (keyItemUpper.equals("F1")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F1);
                } else if (keyItemUpper.equals("F2")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F2);
                } else if (keyItemUpper.equals("F3")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F3);
                } else if (keyItemUpper.equals("F4")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F4);
                } else if (keyItemUpper.equals("F5")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F5);
                } else if (keyItemUpper.equals("F6")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F6);
                } else if (keyItemUpper.equals("F7")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F7);
                } else if (keyItemUpper.equals("F8")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F8);
                } else if (keyItemUpper.equals("F9")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F9);
                } else if (keyItemUpper.equals("F10")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F10);
                } else if (keyItemUpper.equals("F11")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F11);
                } else if (keyItemUpper.equals("F12")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F12);
                } else if (keyItemUpper.equals("F13")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F13);
                } else if (keyItemUpper.equals("F14")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F14);
                } else if (keyItemUpper.equals("F15")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F15);
                } else if (keyItemUpper.equals("F16")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F16);
                } else if (keyItemUpper.equals("F17")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F17);
                } else if (keyItemUpper.equals("F18")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F18);
                } else if (keyItemUpper.equals("F19")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F19);
                } else if (keyItemUpper.equals("F20")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F20);
                } else if (keyItemUpper.equals("F21")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F21);
                } else if (keyItemUpper.equals("F22")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F22);
                } else if (keyItemUpper.equals("F23")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F23);
                } else if (keyItemUpper.equals("F24")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F24);
                } else if (keyItemUpper.equals("F25")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F25);
                } else if (keyItemUpper.equals("F26")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F26);
                } else if (keyItemUpper.equals("F27")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F27);
                } else if (keyItemUpper.equals("F28")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F28);
                } else if (keyItemUpper.equals("F29")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F29);
                } else if (keyItemUpper.equals("F30")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F30);
                } else if (keyItemUpper.equals("F31")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F31);
                } else if (keyItemUpper.equals("F32")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F32);
                } else if (keyItemUpper.equals("F33")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F33);
                } else if (keyItemUpper.equals("F34")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F34);
                } else if (keyItemUpper.equals("F35")) {
                    keys.add(ObletecKeyEvent.KEYCODE_F35);
                } else if (keyItemUpper.equals("PF1")) {
                    keys.add(ObletecKeyEvent.KEYCODE_PF1);
                } else if (keyItemUpper.equals("PF2")) {
                    keys.add(ObletecKeyEvent.KEYCODE_PF2);
                } else if (keyItemUpper.equals("PF3")) {
                    keys.add(ObletecKeyEvent.KEYCODE_PF3);
                } else if (keyItemUpper.equals("PF4")) {
                    keys.add(ObletecKeyEvent.KEYCODE_PF4);
                } else if (keyItemUpper.equals("INS")) {
                    keys.add(KeyEvent.KEYCODE_INSERT);
                } else if (keyItemUpper.equals("DEL")) {
                    keys.add(KeyEvent.KEYCODE_DEL);
                } else if (keyItemUpper.equals("HOME")) {
                    keys.add(ObletecKeyEvent.KEYCODE_MOVE_HOME);
                } else if (keyItemUpper.equals("END")) {
                    keys.add(ObletecKeyEvent.KEYCODE_MOVE_END);
                } else if (keyItemUpper.equals("PGUP")) {
                    keys.add(KeyEvent.KEYCODE_PAGE_UP);
                } else if (keyItemUpper.equals("PGDOWN")) {
                    keys.add(KeyEvent.KEYCODE_PAGE_DOWN);
                } else if (keyItemUpper.equals("UP")) {
                    keys.add(KeyEvent.KEYCODE_DPAD_UP);
                } else if (keyItemUpper.equals("DOWN")) {
                    keys.add(KeyEvent.KEYCODE_DPAD_DOWN);
                } else if (keyItemUpper.equals("LEFT")) {
                    keys.add(KeyEvent.KEYCODE_DPAD_LEFT);
                } else if (keyItemUpper.equals("RIGHT")) {
                    keys.add(KeyEvent.KEYCODE_DPAD_RIGHT);
                } else {
                    // Unrecognised tokens are kept in their original case as text, so "Ctrl+c"
                    // gives modifiers META_CTRL_ON with keys ["c"], and a misspelt "Hme" is kept
                    // as the text "Hme".
                    keys.add(keyItem);
                }
            }
            // Each marker gives one map even when it names only modifiers: "@KEY=Shift@" gives
            // empty keys with META_SHIFT_ON.
            commands.add(commandWithKeys(keys, modifiers));
            position = matcher.end();
        }
        if (position < command.length()) {
            commands.add(command.substring(position));
        }
        return commands;
    }

    /**
     * A null name or value is stored as "", so the getters below return "" rather than null for
     * such a map.
     */
    public static Map<String, String> variableValueWithName(String name, String value) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(kObletecCommandVariableValueValue, value != null ? value : "");
        result.put(kObletecCommandVariableValueName, name != null ? name : "");
        return result;
    }

    /**
     * modifiers is boxed to Integer; commandModifiers unboxes it and throws NullPointerException
     * on a map lacking that key.
     */
    public static Map<String, Object> commandWithKeys(List<Object> keys, int modifiers) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("keys", keys);
        result.put("modifiers", modifiers);
        return result;
    }

    /**
     * delay is stored boxed as Double, including int arguments such as the 0 passed for trailing
     * text; commandDelayInMs depends on that type.
     */
    public static Map<String, Object> commandWithBody(String body, double delay) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("body", body);
        result.put("delay", delay);
        return result;
    }

    public static List<Object> commandKeys(Map<String, Object> values) {
        // Unchecked cast; returns the same list object that was passed to commandWithKeys.
        return (List<Object>) values.get("keys");
    }

    public static int commandModifiers(Map<String, Object> values) {
        return (Integer) values.get("modifiers");
    }

    public static String commandBody(Map<String, Object> values) {
        return (String) values.get("body");
    }

    public static long commandDelayInMs(Map<String, Object> values) {
        // Converts seconds to milliseconds, truncating toward zero: a delay of 2.0 gives 2000. A
        // value that is not a Double throws ClassCastException.
        return (long) ((Double) values.get("delay") * 1000);
    }

    public static String variableValueName(Map<String, String> values) {
        return values.get(kObletecCommandVariableValueName);
    }

    public static String variableValueValue(Map<String, String> values) {
        return values.get(kObletecCommandVariableValueValue);
    }

}
