package com.meltario.freeway.android.ui;

import android.widget.EditText;

import com.meltario.freeway.android.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Request an app: an empty name is refused; a named app is sent, confirmed and the screen closes. */
public class RequestAnAppTest extends ScreenTest {

    @Test
    public void emptyNameIsRefusedAndANamedAppIsSentAndConfirmed() throws Exception {
        RequestAnAppActivity screen = open(RequestAnAppActivity.class);

        click(screen, R.id.btn_send_app_request);
        assertTrue(screen.dialogManager.isDialogShowing(522));
        assertEquals(screen.getString(R.string.send_request), screen.sendButton.getText().toString());

        ((EditText) screen.findViewById(R.id.app_name)).setText("Maps");
        click(screen, R.id.btn_send_app_request);
        waitFor(() -> screen.getString(R.string.request_received).equals(screen.sendButton.getText().toString()));
        assertFalse(screen.isFinishing());
        // The confirmation stays a second, then the screen closes.
        waitFor(screen::isFinishing);

        JSONObject requested = ScreensSupport.call("contentRequest", ScreensSupport.withToken(new JSONObject().put("contentName", "Chat")));
        assertEquals("[\"Maps\",\"Chat\"]", requested.getJSONArray("requestedContents").toString());
    }
}
