package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.activities.MainActivity;
import com.obletec.vssh.ui.activities.SSHSessionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private ServiceController<SSHService> service;
    private TestSshServer server;

    @Before
    public void setUp() throws Exception {
        service = AppHarness.startService();
        server = new TestSshServer();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.close();
    }

    @Test
    public void passwordLoginAsksForTheHostKeyOnceThenTypesAndExits() throws Exception {
        SessionHarness.bookmark("local", server.port(), TestSshServer.PASSWORD);
        MainActivity main = AppHarness.launchMain().get();
        SessionHarness.tapRow(main, 0, 0);
        SSHSessionActivity session = SessionHarness.sessionScreen(main);
        AppHarness.waitFor("the host key question", () -> AppHarness.latestAlert().isShowing());
        AlertDialog alert = AppHarness.latestAlert();
        assertTrue(AppHarness.alertMessage(alert).contains("SHA256:"));
        AppHarness.click(alert, AlertDialog.BUTTON_NEUTRAL);
        SessionHarness.waitForScreen(session, "vssh$");
        SessionHarness.type(session, "expr 40 + 2\n");
        SessionHarness.waitForScreen(session, "\n42");
        SSHSessionView view = SessionHarness.current();
        SessionHarness.type(session, "exit\n");
        AppHarness.waitFor("the remote exit", () -> !view.isConnected());
    }
}
