package com.meltario.freeway.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.stubs.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Binds the app's early and core modules the way BaseFreewayApplication.onCreate does, once per
 * class loader (a component can be bound only once), and points the app API at the stand-in server.
 */
public final class TestModules {

    private static boolean bound;

    private TestModules() {
    }

    public static synchronized void bind() {
        final Application app = RuntimeEnvironment.getApplication();
        // Every device has one; Robolectric's starts empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The app's components take the shared context for the BaseFreewayApplication itself.
        BaseFreewayApplication host = new BaseFreewayApplication() {
            {
                attachBaseContext(app.getBaseContext());
            }

            @Override
            public DialogManager createDialog(Activity context) {
                return new DialogManager(context);
            }
        };
        ContextApplication.setContext(host);
        if (!bound) {
            Injector.bind(new EarlyModules(host));
            Injector.bind(new CoreModules(host));
            bound = true;
        }
    }

    /**
     * Points the app API at a loopback port where nothing listens, so an upload that some
     * component lets go fails at once and its events come back to their queue.
     */
    public static void pointAtClosedPort() throws Exception {
        startServer();
        StubServer.stop();
    }

    /**
     * Runs the main looper until the condition holds. It is asked once a round and not again
     * after it held, since a queue under upload can change between two asks.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean held = condition.call();
        for (int i = 0; i < 1000 && !held; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            held = condition.call();
        }
        if (!held) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts the stand-in server and points FREEWAY_API_ENDPOINT at it over http. */
    public static String startServer() throws Exception {
        String base = StubServer.start(0);
        Injector.get(PreferenceStore.class).putString(PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT, StubServer.hostPort(), true);
        ApiUrls.setSecure(false);
        return base;
    }
}
