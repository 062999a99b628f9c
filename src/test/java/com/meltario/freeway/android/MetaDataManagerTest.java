package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.json.JSONObject;
import org.junit.Test;

public class MetaDataManagerTest extends ServerTestBase {

    @Test
    public void profileUploadIsConfirmedAndTheDeviceVersionRecorded() throws Exception {
        signedIn("1", "5550004");
        MetaDataManager manager = Injector.get(MetaDataManager.class);
        final String[] sent = new String[1];
        manager.setListener(new MetaDataManager.MetaDataListener() {
            @Override
            public void onMetaDataSent(String metaData) {
                sent[0] = metaData;
            }

            @Override
            public void onMetaDataFailed() {
                sent[0] = "failed";
            }
        });

        manager.setMetaDataWithProfile(null, new JSONObject().put("email", "a@example.com"));
        AppTestSupport.await(() -> sent[0] != null);

        assertEquals("a@example.com", new JSONObject(sent[0]).getString("email"));
        assertEquals(Fonts.getCachedString(), prefs.getString(PreferenceKey.DEVICE_VERSION, true));
    }
}
