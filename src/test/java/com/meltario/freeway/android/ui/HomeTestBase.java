package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewayApplication;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
}
