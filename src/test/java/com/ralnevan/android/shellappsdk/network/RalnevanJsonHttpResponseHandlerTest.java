/*
 * Checks how RalnevanJsonHttpResponseHandler turns response bodies and failures into callbacks, by
 * feeding each case to a fresh Recorder and reading which callback it received.
 */
package com.ralnevan.android.shellappsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalnevanJsonHttpResponseHandlerTest {

    /**
     * Records instead of acting, so a field left null shows that its callback was never called.
     */
    static class Recorder extends RalnevanJsonHttpResponseHandler {
        RalnevanError error;
        JSONObject result;

        @Override
        public void onApiError(RalnevanError error, JSONObject object) {
            this.error = error;
        }

        @Override
        public void onUnexpectedObject(JSONObject object) {
            this.result = object;
        }
    }

    /**
     * A new recorder per body keeps cases from seeing each other's results.
     */
    private static Recorder success(String body) {
        Recorder recorder = new Recorder();
        recorder.onSuccess(body);
        return recorder;
    }

    @Test
    public void errorBodiesMapToTheirErrors() {
        Recorder numbered = success("{\"success\":false,\"error\":12,\"error_msg\":\"bad id\"}");
        assertEquals(12, numbered.error.getCode());
        assertEquals("bad id", numbered.error.getDescription());

        // The capitalised Error object carries its code as a string: "403" parses to 403, while
        // "E403" cannot be parsed and gives the server error code.
        Recorder capital = success("{\"Error\":{\"Code\":\"403\",\"Message\":\"denied\"}}");
        assertEquals(403, capital.error.getCode());
        assertEquals("denied", capital.error.getDescription());
        assertEquals(ErrorMap.SERVER_ERROR.getCode(),
                success("{\"Error\":{\"Code\":\"E403\",\"Message\":\"denied\"}}").error.getCode());

        // With success false and no error field the code is 0; a non-numeric error gives the
        // server error code.
        assertEquals(0, success("{\"success\":false}").error.getCode());
        assertEquals(ErrorMap.SERVER_ERROR.getCode(),
                success("{\"success\":false,\"error\":\"x\"}").error.getCode());

        // A successful body reaches onUnexpectedObject whole, so its other fields such as v stay
        // readable.
        Recorder ok = success("{\"success\":true,\"v\":1}");
        assertNull(ok.error);
        assertEquals(1, ok.result.optInt("v"));
    }

    @Test
    public void failuresMapToServerErrorOrNetworkUnavailable() {
        Recorder withBody = new Recorder();
        withBody.onFailure(new IOException("500"), "{\"message\":\"down\"}");
        assertEquals(ErrorMap.SERVER_ERROR.getCode(), withBody.error.getCode());

        // Without a response body the failure counts as the network being unavailable.
        Recorder withoutBody = new Recorder();
        withoutBody.onFailure(new IOException("refused"), null);
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), withoutBody.error.getCode());
    }
}
