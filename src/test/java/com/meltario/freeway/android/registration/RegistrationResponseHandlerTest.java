package com.meltario.freeway.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.TestModules;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationResponseHandlerTest {

    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        TestModules.bind();
        prefs = Injector.get(PreferenceStore.class);
        TestModules.pointAtClosedPort();
    }

    @Test
    public void storesTheRegistration() throws Exception {
        prefs.putString(PreferenceKey.APP_USER_ID, "old-user", true);
        prefs.putString(PreferenceKey.BALANCE, "7", true);
        JSONObject response = new JSONObject("{\"token\": \"tok-1\", \"userId\": \"u-42\", \"isNewUser\": true,"
                + " \"isTestUser\": true, \"profile\": \"{\\\"name\\\":\\\"Ana\\\"}\", \"installBonus\": \"Welcome!\","
                + " \"operatorId\": {\"att\": 3001, \"verizon\": 3002}, \"clientConfig\": {\"isFreewayEventEnabled\": \"true\"}}");

        new RegistrationResponseHandler().handleRegistrationResponse(response);

        assertEquals("tok-1", prefs.getString(PreferenceKey.APP_AUTH_TOKEN, true));
        assertEquals("u-42", prefs.getString(PreferenceKey.APP_USER_ID, true));
        assertEquals("u-42", prefs.getString(PreferenceKey.APP_CUSTOMER_ID, true));
        assertEquals("{\"name\":\"Ana\"}", prefs.getString(PreferenceKey.USER_PROFILE, true));
        assertEquals("Welcome!", prefs.getString(PreferenceKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, true));
        assertTrue(prefs.getBoolean(PreferenceKey.IS_TEST_USER, true));
        assertEquals(3001, prefs.getInt(PreferenceKey.ATT_OPERATOR_CODE, true));
        // Another user signed in: the per-user state starts over.
        assertEquals(0, prefs.getInt(PreferenceKey.BALANCE, true));
        assertTrue(prefs.getBoolean(PreferenceKey.SHOW_INTRO, true));
        TestModules.waitFor(() -> String.valueOf(prefs.getString(PreferenceKey.IMMEDIATE_EVENTS, true)).contains("FREEWAY_REGISTER_2"));
    }

    @Test
    public void sameUserKeepsStateAndCustomerIdWins() throws Exception {
        prefs.putString(PreferenceKey.APP_USER_ID, "u-42", true);
        prefs.putString(PreferenceKey.BALANCE, "7", true);
        new RegistrationResponseHandler().handleRegistrationResponse(
                new JSONObject("{\"token\": \"tok-2\", \"userId\": \"u-42\", \"customerId\": \"c-9\", \"clientConfig\": {\"isFreewayEventEnabled\": \"true\"}}"));

        assertEquals("c-9", prefs.getString(PreferenceKey.APP_CUSTOMER_ID, true));
        assertEquals("7", prefs.getString(PreferenceKey.BALANCE, true));
        assertFalse(prefs.getBoolean(PreferenceKey.SHOW_INTRO, true));

        RegistrationResponseHandler.trackRegistrationFailure("wrong code");
        TestModules.waitFor(() -> String.valueOf(prefs.getString(PreferenceKey.IMMEDIATE_EVENTS, true)).contains("wrong code"));
    }
}
