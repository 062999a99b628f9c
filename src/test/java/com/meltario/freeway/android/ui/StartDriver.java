package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltario.freeway.android.R;

import com.meltario.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the program under Robolectric the way a user would: starts the stand-in server, points
 * the app's hosts at it, sets the device's network and SIM, opens the launcher intent and follows
 * every screen the app starts. Used by the start-up tests, StartRun and RunningProcessTimerTest.
 */
public final class StartDriver {

    /** The screen shown now. */
    Activity current;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();


    /** The device: on Wi-Fi (or mobile data, or nothing), with a SIM of the given operator. */
    static void network(int type, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static void sim(String mccMnc) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf(tm).setNetworkOperator(mccMnc);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** A device id, as every device has one. */
    static void androidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    static void settings(String name, int value) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Opens the app from its launcher intent. */
    Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return open(launch);
    }

    Activity open(Intent intent) {
        Class<? extends Activity> type = resolve(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        current = controller.setup().get();
        settle(Duration.ofMillis(200));
        return current;
    }

    /** Moves a screen that another one covered back to the front: onPause, then onResume. */
    void bringBack(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        current = activity;
        settle(Duration.ofMillis(100));
    }

    /** The user leaves a screen for another app and comes back to it: onStop, then onStart again. */
    void comeBack(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        current = activity;
        settle(Duration.ofMillis(100));
    }

    /** The activity class the manifest maps an intent to. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return load(intent.getComponent().getClassName());
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity in the manifest for " + intent);
        }
        return load(info.activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> load(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(name + " is not built", e);
        }
    }

    /** The name of the activity an intent opens, without loading it. */
    static String target(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    /** The next screen the current one (or the application) started, or null. */
    Intent nextStarted() {
        Intent intent = shadowOf(current).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    /** The next screen the current one started for a result (taken from both of Robolectric's lists). */
    org.robolectric.shadows.ShadowActivity.IntentForResult nextStartedForResult() {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        if (started != null) {
            shadowOf(current).getNextStartedActivity();
        }
        return started;
    }

    /** Waits (running the main looper and the clock) until the app starts another screen, and opens it. */
    Activity follow(long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null, timeoutMs);
        return open(next[0]);
    }

    /**
     * A new user of the roaming brand from the launcher to home: the roaming pack taken (on mobile
     * data abroad), the Philippine number typed and confirmed, the code the server sent, the intro.
     */
    public Activity signInToHome(String phone) {
        launch();
        follow(10000);
        if (current.findViewById(R.id.mcpp_tos) != null) {
            ((CheckBox) current.findViewById(R.id.mcpp_tos)).setChecked(true);
            current.findViewById(R.id.activate).performClick();
            follow(20000);
        }
        ((EditText) current.findViewById(R.id.phone_number_edit_text)).setText(phone);
        current.findViewById(R.id.ok_btn).performClick();
        latestDialog().findViewById(R.id.ok_btn).performClick();
        follow(30000);
        String code = StubServer.lastCode("63" + phone);
        int[] fields = {R.id.otp1_edit_text, R.id.otp2_edit_text, R.id.otp3_edit_text, R.id.otp4_edit_text};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) current.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        current.findViewById(R.id.btn_submit).performClick();
        if (follow(30000) instanceof IntroActivity) {
            for (int page = 0; page < ((IntroActivity) current).indicatorCount; page++) {
                ((IntroActivity) current).nextButton.performClick();
            }
            follow(10000);
        }
        return current;
    }

    /** Runs the main looper, letting background threads deliver, until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void settle(Duration clock) {
        shadowOf(Looper.getMainLooper()).idleFor(clock);
    }

    /** Returns the first fragment of the given type shown by the current screen, or null. */
    <F extends Fragment> F fragment(Class<F> type) {
        if (!(current instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** "Screen: texts shown" of the current screen, its fragments and its open dialog. */
    String describe() {
        StringBuilder out = new StringBuilder(current.getClass().getSimpleName());
        if (current instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments()) {
                out.append(" / ").append(f.getClass().getSimpleName());
            }
        }
        out.append("\n  shows: ").append(texts(current.getWindow().getDecorView()));
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == current) {
            out.append("\n  dialog: ").append(texts(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }

    static String texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return String.join(" | ", found);
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                found.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    public void close() {
        for (ActivityController<? extends Activity> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        StubServer.stop();
    }
}
