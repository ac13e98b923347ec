/*
 * Holds process-wide UI state in one eagerly created instance. It keeps the item being edited in
 * each edit dialog with a listener of the matching dialog type, the connection being edited with a
 * separate copy of its port forwardings, and the list of open terminal session views. connectTo
 * opens the connection's private key, showing a passphrase or warning dialog when that fails, then
 * builds a session view from the connection and stored preferences. openSession registers the
 * view, reapplies preferences to every open view and starts the session activity. Closing removes
 * views from the list and updates the session-count notification through SSHApplication.
 */
package com.obletec.vssh.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;

import com.obletec.vssh.core.SSHConnectionItem.SSHPortForwardingItem;
import com.obletec.vssh.core.SSHSessionManager.SSHKeyException;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;
import com.obletec.vssh.ui.ObletecAlertDialogFragment.SSHAlertDialogListener;
import com.obletec.vssh.ui.ObletecEditDialogFragment;
import com.obletec.vssh.ui.activities.ConnectionEditActivity;
import com.obletec.vssh.ui.activities.ConnectionEditActivity.AddPortForwardingDialogFragment.AddPortForwardingDialogListener;
import com.obletec.vssh.ui.activities.SSHSessionActivity;
import com.obletec.vssh.ui.fragments.KeyEditDialogFragment;
import com.obletec.vssh.ui.fragments.MacroEditDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SSHActivityManager {
    /**
     * Created at class load, so every caller of getIntance reads and writes these same fields.
     */
    private static final SSHActivityManager instance =  new SSHActivityManager();
    public static SSHActivityManager getIntance() {return instance;}

    /**
     * The view left for the session activity; set by openSession and cleared when that view is
     * closed.
     */
    private SSHSessionView initialSessionView = null;
    private SSHConnectionItem connectionItem = null;
    /**
     * Working copy of connectionItem's port forwardings, replaced by setConnectionItem and
     * setConnectionPortForwardings; null while no connection item is set.
     */
    private List<SSHPortForwardingItem> connectionPortForwardings = null;
    /**
     * Final and never replaced, so every caller of getQuickConnectionItem works on this one
     * SSH-protocol instance.
     */
    private final SSHConnectionItem quickConnectionItem = new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH);
    /**
     * Each item field below is paired with a listener field of the matching dialog type; both are
     * plain slots that the setters overwrite and the getters return as is.
     */
    private SSHPrivateKeyItem privateKeyItem = null;
    private KeyEditDialogFragment.KeyEditDialogFragmentListener privateKeyListener = null;
    private SSHMacroItem macroItem = null;
    private MacroEditDialogFragment.MacroEditDialogFragmentListener macroListener = null;
    private SSHPortForwardingItem portForwardingItem = null;
    private AddPortForwardingDialogListener portForwardingListener = null;

    /**
     * Open session views in opening order: openSession adds and internalCloseSession removes, and
     * its size drives the session-count notification. getSessionViews returns this list itself, so
     * a caller that changes it directly does not update the notification.
     */
    private final List<SSHSessionView> sessionViews = new ArrayList<SSHSessionView>();

    public AddPortForwardingDialogListener
            getPortForwardingListener() {
        return portForwardingListener;
    }

    public void setPortForwardingListener(
            AddPortForwardingDialogListener portForwardingListener) {
        this.portForwardingListener = portForwardingListener;
    }

    public SSHPortForwardingItem getPortForwardingItem() {
        return portForwardingItem;
    }

    public void setPortForwardingItem(SSHPortForwardingItem portForwardingItem) {
        this.portForwardingItem = portForwardingItem;
    }

    public KeyEditDialogFragment.KeyEditDialogFragmentListener getPrivateKeyListener() { return privateKeyListener; }

    public SSHMacroItem getMacroItem() {
        return macroItem;
    }

    public void setMacroItem(SSHMacroItem macroItem) {
        this.macroItem = macroItem;
    }

    public void setPrivateKeyListener(KeyEditDialogFragment.KeyEditDialogFragmentListener privateKeyListener) {
        this.privateKeyListener = privateKeyListener;
    }

    public MacroEditDialogFragment.MacroEditDialogFragmentListener getMacroListener() { return macroListener; }

    public void setMacroListener(MacroEditDialogFragment.MacroEditDialogFragmentListener macroListener) {
        this.macroListener = macroListener;
    }

    public SSHConnectionItem getQuickConnectionItem() {
        return quickConnectionItem;
    }

    public SSHPrivateKeyItem getPrivateKeyItem() {
        return privateKeyItem;
    }

    public void setPrivateKeyItem(SSHPrivateKeyItem privateKeyItem) {
        this.privateKeyItem = privateKeyItem;
    }

    public SSHConnectionItem getConnectionItem() {
        return connectionItem;
    }

    public void setConnectionItem(SSHConnectionItem connectionItem) {
        this.connectionItem = connectionItem;
        if (connectionItem != null) {
            // Copies of the entries, so the Port Forwarding dialog changes none of the item's own.
            this.connectionPortForwardings = connectionItem.copy().getPortForwardings();
        }else{
            // Clearing the item also drops the working copy, so getConnectionPortForwardings
            // returns null until a new item is set.
            this.connectionPortForwardings = null;
        }
    }

    public SSHSessionView getInitialSessionView() {
        return initialSessionView;
    }

    public void setInitialSessionView(SSHSessionView initialSessionView) {
        this.initialSessionView = initialSessionView;
    }

    public List<SSHSessionView> getSessionViews() {
        return this.sessionViews;
    }

    /**
     * Returns true once a session view has been created and opened. It returns false for a null
     * connection, or when the key could not be opened; in that case a dialog is shown whose
     * buttons call connectTo again with the connection stored as the dialog's context. ignoreKey
     * skips key loading, and passphrase is handed to openPrivateKey, null on a first attempt.
     */
    public boolean connectTo(final FragmentActivity activity, SSHConnectionItem connection, boolean ignoreKey, String passphrase) {
        boolean result = false;
        if (connection != null) {
            // The service start is requested on every non-null attempt, including ones that end in
            // a dialog.
            SSHApplication.startSSHService();

            final SSHPrivateKeyItem privateKey = SSHSessionManager.getInstance().keyByName(connection.getPrivateKeyName());
            byte []privateKeyData = null;
            // The key is loaded only for SSH connections whose key name resolves to a stored key
            // and only when the caller has not asked to ignore it; otherwise privateKeyData stays
            // null.
            if (connection.getProtocol() == SSHConnectionItem.NetworkProtocol.SSH && privateKey != null && !ignoreKey) {
                    try {
                        privateKeyData = SSHSessionManager.getInstance().openPrivateKey(privateKey, passphrase);
                    } catch (SSHKeyException e) {
                        // A wrong-passphrase error prompts for the passphrase; the title is
                        // "Passphrase" when no passphrase was given and "Wrong passphrase" when
                        // one was already tried.
                        if (e.getCode() == SSHSessionManager.SSHException.ERROR_CODE_WRONG_PASSPHRASE) {
                            ObletecEditDialogFragment.EditDialog(
                                    passphrase != null ? "Wrong passphrase" : "Passphrase",
                                    "Please enter passphrase",
                                    InputType.TYPE_CLASS_TEXT,
                                    "OK",
                                    "Cancel",
                                    "Continue",
                                    connection,
                                    new SSHAlertDialogListener() {
                                        @Override
                                        public void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog) {
                                            String passphrase =  ((ObletecEditDialogFragment)dialog).getEditText();
                                            // Null becomes an empty string so the retry counts as
                                            // a repeat attempt: if it fails again, passphrase is
                                            // non-null and the title switches to "Wrong
                                            // passphrase".
                                            if (passphrase == null) {
                                                passphrase = "";
                                            }
                                            SSHActivityManager.this.connectTo(activity, (SSHConnectionItem) dialog.getObletecContext(), false, passphrase);
                                        }

                                        @Override
                                        public void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog) {

                                        }

                                        @Override
                                        public void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog) {
                                            // The neutral button retries with ignoreKey true, so
                                            // the session opens without key data.
                                            SSHActivityManager.this.connectTo(activity, (SSHConnectionItem) dialog.getObletecContext(), true, null);
                                        }
                                    }
                            ).show(activity.getSupportFragmentManager(), "");
                        }else {
                            // Any other key error shows its message with a choice to connect
                            // without the key or to open the connection editor.
                            ObletecAlertDialogFragment.WarningDialog(
                                   "Warning",
                                   String.format("%s. Go to connection settings to select another key or continue ignoring key.", e.getLocalizedMessage()),
                                   "Continue",
                                   "Cancel",
                                    "Settings",
                                   connection,
                                    new SSHAlertDialogListener(){
                                        @Override
                                        public void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog) {
                                            SSHActivityManager.this.connectTo(activity, (SSHConnectionItem) dialog.getObletecContext(), true, null);
                                        }


                                        @Override
                                        public void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog) {

                                        }

                                        @Override
                                        public void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog) {
                                            // Stores the connection, and a fresh copy of its port
                                            // forwardings, in the shared slot before the editor
                                            // activity starts.
                                            SSHActivityManager.getIntance().setConnectionItem((SSHConnectionItem) dialog.getObletecContext());
                                            activity.startActivity(new Intent(activity, ConnectionEditActivity.class));
                                        }
                                    }).show(activity.getSupportFragmentManager(), "");
                        }
                        // No session is created on this path; any connection happens later from a
                        // dialog button through a new connectTo call.
                        return false;
                    }
            }

            // One color per entry of SSHPreferences.kColorSettings, in the same order, read again
            // on each connect.
            int []colors = new int[SSHPreferences.kColorSettings.length];
            for(int i=0; i< SSHPreferences.kColorSettings.length; i++){
                colors[i] = SSHPreferences.getColor(SSHPreferences.kColorSettings[i]);
            }

            int fontSize = SSHPreferences.getListKeyValue("font-size-2");
            // The key name is passed only when a key was found, and privateKeyData is null
            // whenever loading was skipped.
            SSHSessionView sessionView = new SSHSessionView(activity, null, connection,
                    privateKey!=null ? privateKey.getKeyName() : null, privateKeyData,
                    fontSize,
                    SSHPreferences.getBoolean("bold-enabled"),
                    SSHPreferences.getListKeyValue("lines-buffer-size"),
                    SSHPreferences.getBoolean("log-enabled"),
                    SSHPreferences.getBoolean("different-bold-color"),
                    colors,
                    SSHPreferences.getBoolean("display-status"),
                    SSHPreferences.getBoolean("selection-mode")
            );

            // Sessions started through connectTo always ask the activity to connect automatically.
            openSession(activity, sessionView, true);
            result = true;
        }

        return result;
    }

    /**
     * Adds the view only if it is not already listed, so reopening an existing view does not
     * duplicate it. Then it reapplies the current preferences to every open view, not just this
     * one, so a changed preference reaches older sessions each time a session is opened.
     */
    public void openSession(Context activity, SSHSessionView sessionView, boolean autoconnect) {
        List<SSHSessionView> allSessionViews = SSHActivityManager.getIntance().getSessionViews();
        if (!allSessionViews.contains(sessionView)) {
            allSessionViews.add(sessionView);
        }

        for (SSHSessionView s : allSessionViews) {
            s.hideHint();
            s.setBoldEnabled(SSHPreferences.getBoolean("bold-enabled"));
            s.setFontSize(SSHPreferences.getListKeyValue("font-size-2"));
            s.setDisplayStatus(SSHPreferences.getBoolean("display-status"));
            // Each touch-action array is ordered swipe left, right, up, down, for the left and the
            // right side alike.
            s.setLeftSideTouchActions(new int[]{
                    SSHPreferences.getListKeyValue("left-side-swipe-left"),
                    SSHPreferences.getListKeyValue("left-side-swipe-right"),
                    SSHPreferences.getListKeyValue("left-side-swipe-up"),
                            SSHPreferences.getListKeyValue("left-side-swipe-down")});
            s.setRightSideTouchActions(new int[]{
                            SSHPreferences.getListKeyValue("right-side-swipe-left"),
                            SSHPreferences.getListKeyValue("right-side-swipe-right"),
                            SSHPreferences.getListKeyValue("right-side-swipe-up"),
                            SSHPreferences.getListKeyValue("right-side-swipe-down")});
        }

        // The intent carries only the autoconnect flag; the view to show is left in
        // initialSessionView.
        setInitialSessionView(sessionView);

        Intent i = new Intent(activity, SSHSessionActivity.class);
        i.putExtra(SSHActivityManager.KEY_AUTOCONNECT, autoconnect);
        activity.startActivity(i);

        // Reports the list size after the add, e.g. 2 when a second session opens.
        SSHApplication.notificationSessionCount(allSessionViews.size());
    }

    public static final String KEY_AUTOCONNECT ="autoconnect";

    /**
     * Disconnects and closes the view, clears initialSessionView when it points at this view, then
     * removes it from the list and reports the new count.
     */
    private void internalCloseSession(SSHSessionView sessionView, boolean notify) {
        sessionView.disconnect();
        sessionView.close();
        if (sessionView == initialSessionView) {
            initialSessionView = null;
        }

        SSHActivityManager.getIntance().getSessionViews().remove(sessionView);

        SSHApplication.notificationSessionCount(sessionViews.size());
    }

    public void closeSession(SSHSessionView sessionView) {
        internalCloseSession(sessionView, true);
    }

    /**
     * Closes every view that reports not connected and keeps the rest. Example: with [A connected,
     * B not, C not], i becomes 1 after A, then B and C are each removed at index 1, and the loop
     * ends with one view.
     */
    public void closeDisconnectedSessions() {
        List<SSHSessionView> allSessionViews = SSHActivityManager.getIntance().getSessionViews();
        int i = 0;
        // closing removes the view from the list, so the index only advances past kept views
        while (i < allSessionViews.size()){
            SSHSessionView sessionView = allSessionViews.get(i);
            if (!sessionView.isConnected()) {
                internalCloseSession(sessionView, false);
            }else{
                i++;
            }
        }

        // Each close already reports the count; this last call also reports it when nothing was
        // closed.
        SSHApplication.notificationSessionCount(sessionViews.size());
    }


    public List<SSHPortForwardingItem> getConnectionPortForwardings() {
        return connectionPortForwardings;
    }

    /**
     * Replaces the working list outright; the connection item itself is left unchanged.
     */
    public void setConnectionPortForwardings(List<SSHPortForwardingItem> connectionPortForwardings) {
        this.connectionPortForwardings = connectionPortForwardings;
    }
}
