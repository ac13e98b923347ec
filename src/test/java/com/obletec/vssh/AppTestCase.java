package com.obletec.vssh;

import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

/**
 * The app started as Android starts it, with MainActivity open on the Connections tab.
 */
public abstract class AppTestCase {
    protected ServiceController<SSHService> service;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        service = AppHarness.startService();
        main = AppHarness.launchMain().get();
    }

    @After
    public void stopApp() throws Exception {
        AppHarness.stop(service);
    }
}
