package com.obletec.vssh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the app under test: starts SSHService as Android would, runs the main
 * looper while the native select thread posts results, and finds dialogs and views.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /**
     * SSHApplication.onCreate asked to start and bind SSHService: the service is created and
     * started, and its binder goes to the app's ServiceConnection.
     */
    public static ServiceController<SSHService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent = shadow.getNextStartedService();
        assertNotNull("SSHApplication starts SSHService", intent);
        ServiceController<SSHService> controller = Robolectric.buildService(SSHService.class, intent).create()
                .startCommand(0, 1);
        IBinder binder = controller.get().onBind(intent);
        for (ServiceConnection connection : shadow.getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith("com.obletec.vssh.core.SSHApplication")) {
                connection.onServiceConnected(new ComponentName(app, SSHService.class), binder);
            }
        }
        return controller;
    }

    /** Ends the app's sessions and its service, as the process ends. */
    public static void stop(ServiceController<SSHService> service) throws InterruptedException {
        SSHActivityManager manager = SSHActivityManager.getIntance();
        for (com.obletec.vssh.ui.SSHSessionView view : manager.getSessionViews()) {
            view.disconnect();
        }
        Thread.sleep(100);
        idle();
        service.destroy();
        manager.getSessionViews().clear();
        manager.setInitialSessionView(null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, in real and in looper time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** MainActivity from the launcher, with the first-start synchronization prompt cancelled. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return controller;
    }

    public static AlertDialog latestAlert() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an alert is shown", dialog);
        return dialog;
    }

    public static String alertMessage(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The views under root of the given class, in layout order. */
    public static <T extends View> java.util.List<T> findAll(View root, Class<T> type) {
        java.util.List<T> result = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return result;
    }

    /** A long-press menu item as the list hands it to onContextItemSelected. */
    public static android.view.MenuItem contextItem(int id, android.view.ContextMenu.ContextMenuInfo info) {
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    public static android.widget.Button button(View root, String text) {
        for (android.widget.Button button : findAll(root, android.widget.Button.class)) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Records where the activity navigates up to, a step that Robolectric does not carry out. */
    public static java.util.List<Intent> navigationsUp(android.app.Activity activity) {
        java.util.List<Intent> ups = new java.util.ArrayList<>();
        org.robolectric.util.ReflectionHelpers.setField(activity, "mParent", new android.app.Activity() {
            @Override
            public boolean navigateUpToFromChild(android.app.Activity child, Intent upIntent) {
                return ups.add(upIntent);
            }
        });
        return ups;
    }

    /** The first view under root whose class is the given one. */
    public static <T extends View> T find(View root, Class<T> type) {
        java.util.List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }
}
