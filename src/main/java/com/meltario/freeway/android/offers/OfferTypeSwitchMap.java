/*
 * Holds an int array indexed by BrandType ordinal in which ROAMFREE maps to 1 and every other
 * brand stays 0, so a switch can branch on the array value.
 */
package com.meltario.freeway.android.offers;

import com.meltario.freeway.android.Brand;

/**
 * Ordinal lookup table used when switching over {@link Brand.BrandType}.
 */
class OfferTypeSwitchMap {
    static final int[] $SwitchMap$com$meltario$freeway$android$Brand$BrandType = new int[Brand.BrandType.values().length];

    static {
        try {
            $SwitchMap$com$meltario$freeway$android$Brand$BrandType[Brand.BrandType.ROAMFREE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
    }
}
