package com.obletec.vssh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

/**
 * The start command: runs the app in Robolectric as Android runs it (SSHApplication, the
 * SSHService it starts and binds, then the launcher's MainActivity) and writes a PNG of the main
 * window to the path given as the first argument.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // A property, since the test runs in Robolectric's own class loader.
        System.setProperty("screenshot", args.length > 0 ? args[0] : "main-window.png");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ServiceController<SSHService> service = AppHarness.startService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.idle();
        View window = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String screenshot = System.getProperty("screenshot");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main window is in " + screenshot);
        main.pause().stop().destroy();
        service.destroy();
    }
}
