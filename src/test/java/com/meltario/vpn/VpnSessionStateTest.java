package com.meltario.vpn;

import static org.junit.Assert.assertEquals;

import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class VpnSessionStateTest extends VpnSessionTestBase {

    /** The stand-in server's answers to setSessionState, as the library reports its API calls. */
    private final List<Map<String, Object>> sessionCalls = new CopyOnWriteArrayList<>();

    @Test
    public void connectAndDisconnectTellTheServerTheSessionState() throws Exception {
        VpnFacade.registerSink((data, type) -> {
            if ("setSessionState".equals(data.get("api"))) {
                sessionCalls.add(data);
            }
        });
        connect();
        await(() -> sessionCalls.size() == 1);

        assertEquals(ResultCode.NONE, VpnFacade.disconnectVpn());
        await(() -> sessionCalls.size() == 2);

        List<String> states = new ArrayList<>();
        for (Map<String, Object> call : sessionCalls) {
            assertEquals(200, call.get("responseCode"));
            states.add(answer(call).getString("state"));
        }
        assertEquals(List.of("START", "STOP"), states);
    }

    /** The reported response is gzipped and Base64-encoded. */
    private static JSONObject answer(Map<String, Object> call) throws Exception {
        byte[] zipped = Base64.getMimeDecoder().decode((String) call.get("response"));
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
