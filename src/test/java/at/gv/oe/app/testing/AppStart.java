package at.gv.oe.app.testing;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import at.gv.oe.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on the test device, for every test: once per process (each test has an application of its own)
 * what the device does before the first screen (WorkManager, which androidx.startup's provider starts in the app and
 * which Robolectric doesn't run, here in work-testing's form, whose driver the push tests use; http: that sends PATCH,
 * see JvmHttp; Web.prepare), then MainActivity launched by the app's launcher intent, as the home screen does.
 */
public final class AppStart {
    private static Application started;

    private AppStart() {}

    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        if (started != app) {
            started = app;
            Web.prepare();
            JvmHttp.install();
            WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build(),
                    WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null || !MainActivity.class.getName().equals(launcher.getComponent().getClassName())) {
            throw new AssertionError("the launcher intent " + launcher + " does not open MainActivity");
        }
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }
}
