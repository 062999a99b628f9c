package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.d.core.util.Injector;
import com.meltario.freeway.android.FreewayApplication;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.SessionTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: the program's application class, the stand-in server, a signed-in
 * number, and the screen under test opened from an intent. The application binds its modules
 * once per class loader, so each subclass holds one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class ScreenTest {

    protected ActivityController<? extends Activity> controller;

    @Before
    public void startServerAndSignIn() throws Exception {
        ScreensSupport.startServer();
        ScreensSupport.signIn();
        // As at a start with a stored token (SessionTracker.start3): the usage stats are loaded.
        Injector.get(SessionTracker.class).start();
    }

    @After
    public void closeScreenAndServer() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the screen finished itself
            }
        }
        ScreensSupport.stopServer();
    }

    protected <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        controller = c;
        idle();
        return c.get();
    }

    protected <A extends Activity> A open(Class<A> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity class the manifest maps the intent to. */
    protected static String target(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    protected static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }

    /** Runs the main looper (background requests deliver there) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
