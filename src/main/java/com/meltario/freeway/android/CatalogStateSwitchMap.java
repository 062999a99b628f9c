/*
 * Builds a lookup table from CatalogManager.CatalogState ordinals to the case numbers 1, 2 and 3
 * for AVAILABLE, UI_UPDATE and NO_CHANGE; every other slot stays 0.
 */
package com.meltario.freeway.android;

class CatalogStateSwitchMap {

    static final int[] $SwitchMap$com$meltario$freeway$android$CatalogManager$CatalogState = new int[CatalogManager.CatalogState.values().length];

    static {
        // Each store is guarded on its own, so a constant missing at runtime raises
        // NoSuchFieldError, which is swallowed and leaves only that slot at 0.
        try {
            $SwitchMap$com$meltario$freeway$android$CatalogManager$CatalogState[CatalogManager.CatalogState.AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$CatalogManager$CatalogState[CatalogManager.CatalogState.UI_UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$meltario$freeway$android$CatalogManager$CatalogState[CatalogManager.CatalogState.NO_CHANGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
