package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

import org.junit.Test;

public class EarnedBytesUploaderTest extends ServerTestBase {

    @Test
    public void earnedCounterBytesAreUploadedAndTheBalanceTakenFromTheServer() throws Exception {
        signedIn("1", "5550009");
        prefs.putString(PreferenceKey.DATA_RATE, "2.5", true);
        prefs.putLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, 2 * 1048576L, true);
        EarnedBytesUploader uploader = Injector.get(EarnedBytesUploader.class);
        final boolean[] done = new boolean[1];
        uploader.setListener(source -> done[0] = true);

        uploader.startUploadTimer();
        AppTestSupport.await(() -> done[0]);

        assertEquals(0, prefs.getLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true));
        assertEquals(0, prefs.getLong(PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true));
        // 2 MB at 2.5 a megabyte were added to the starting balance of 1.
        assertTrue(Double.parseDouble(prefs.getString(PreferenceKey.BALANCE, true)) > 1.0);
        uploader.stopTimer();
    }
}
