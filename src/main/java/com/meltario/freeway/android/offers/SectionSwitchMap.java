/*
 * Holds an int array indexed by OfferCategory ordinal that maps ACTIVE to 1, HISTORY to 2 and
 * MYFAV to 3. Other categories stay 0, so a switch on the array value falls to its default for
 * them.
 */
package com.meltario.freeway.android.offers;

import com.meltario.freeway.android.AppUtils;

/**
 * Ordinal lookup table used when switching over {@link AppUtils.OfferCategory}.
 */
class SectionSwitchMap {
    static final int[] $SwitchMap$com$meltario$freeway$android$AppUtils$OfferCategory = new int[AppUtils.OfferCategory.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError for that entry only; that entry stays 0 while the rest are still set.
        try {
            $SwitchMap$com$meltario$freeway$android$AppUtils$OfferCategory[AppUtils.OfferCategory.ACTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$meltario$freeway$android$AppUtils$OfferCategory[AppUtils.OfferCategory.HISTORY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$meltario$freeway$android$AppUtils$OfferCategory[AppUtils.OfferCategory.MYFAV.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
