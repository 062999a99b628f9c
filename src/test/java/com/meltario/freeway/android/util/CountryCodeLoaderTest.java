package com.meltario.freeway.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeLoaderTest {

    @Test
    public void loadsCountriesFromTheRawResource() {
        List<CountryCodeLoader.Country> countries = CountryCodeLoader.loadCountries(RuntimeEnvironment.getApplication());

        assertTrue(countries.size() > 50);
        CountryCodeLoader.Country philippines = null;
        for (CountryCodeLoader.Country country : countries) {
            if ("PH".equals(country.getIsoName())) {
                philippines = country;
            }
        }
        assertEquals("Philippines", philippines.getName());
        // The list's dialing codes carry their plus: the sign-in screens strip it ("+44" -> "44").
        assertEquals("+63", philippines.getCode());
    }
}
