/*
 * Starts SSHService through AppHarness before each test and stops it after, so every test begins
 * with a running service. The single test checks what a fresh start leaves behind: applied
 * settings defaults, a MainActivity with four action-bar tabs, a visible ad view and a shown
 * connection list. It ends by sending the service a timer notice and a results call on either side
 * of its destruction; the test passes only if neither of them throws.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ServiceController<SSHService> service;

    @Before
    public void setUp() {
        service = AppHarness.startService();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stop(service);
    }

    @Test
    public void startAppliesDefaultsOpensTheFourTabsWithAnAdAndStopsItsService() {
        // This is read before any activity is built, so the default must already have been applied
        // by the time the service has started.
        assertEquals("settings defaults are applied", 12, SSHPreferences.getListKeyValue("font-size-2"));
        MainActivity activity = AppHarness.launchMain().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("Connections", bar.getTabAt(0).getText());
        assertEquals("Log", bar.getTabAt(3).getText());
        AdView ad = (AdView) activity.findViewById(R.id.adView);
        assertNotNull(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(activity.findViewById(R.id.listview).isShown());

        // A timer queued before the service stops, and results that the core's thread posts after, find no core.
        service.get().sshCoreTimerChangeNotify(null, 0, 50);
        // The destroy sits between the two core callbacks, so the timer is queued while the
        // service is alive and the results arrive after it is gone.
        service.destroy();
        service.get().sshCoreProcessResults(null);
        // Idling lets the queued timer come due inside this test, so a failure in it shows up here
        // rather than in a later test.
        AppHarness.idle();
    }
}
