package com.meltario.vpn;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void localTimeCarriesItsOffsetAndUtcEndsInZ() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        String local = CommonUtils.getCurrentTime(false);
        String utc = CommonUtils.getCurrentTime(true);
        assertTrue(local, local.endsWith("+05:00"));
        assertTrue(utc, utc.endsWith("Z"));

        SimpleDateFormat reader = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
        long apart = reader.parse(local).getTime() - reader.parse(utc).getTime();
        assertTrue("the two name the same moment, " + apart + " ms apart", Math.abs(apart) < 60000);
    }
}
