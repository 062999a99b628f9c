/*
 * Parses catalog JSON through the inherited parse method and implements CatalogListener, the
 * interface CatalogParseTask looks up through Injector. Any RuntimeException during parsing is
 * logged and becomes a null result, which applyCatalog then treats as a non-failed fetch that
 * keeps the stored data.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.CatalogProvider.CatalogListener;
import com.meltario.freeway.android.catalog.CatalogData;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogParser extends CatalogData implements CatalogListener {

    @Override
    public CatalogData parseCatalog(JSONObject jsonResponse, Context context) {

        CatalogData catData = null;
        try {
            catData = parse(jsonResponse, context);
        } catch (RuntimeException e) {
            FileLogger.logException(e);
            e.printStackTrace();
        }
        return catData;
    }

    @Override
    public void logResult(int item, int what, long elapsedTime, String msg) {
        logExpiredStats(item, what, elapsedTime, msg);
    }

    @Override
    public void start3() {
    }


}
