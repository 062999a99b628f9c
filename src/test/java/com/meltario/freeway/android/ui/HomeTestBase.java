package com.meltario.freeway.android.ui;

import android.view.View;
import android.view.ViewGroup;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewayApplication;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

/**
 * A home test: the app started, the home opened through {@link HomeDriver}; afterwards the screens
 * are closed, the brand is this build's again and the stand-in server's data is its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreewayApplication.class)
public abstract class HomeTestBase {

    protected final HomeDriver home = new HomeDriver();

    @After
    public void closeHome() {
        home.close();
        Brand.brand = Brand.BrandType.ROAMFREE;
        System.clearProperty("stubserver.data");
    }

    /** The first view, depth first from this one, that matches; null if none does. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
