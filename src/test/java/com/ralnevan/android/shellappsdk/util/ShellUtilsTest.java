/*
 * Checks that createSignedRequestToken builds a JWT whose header names the client id as kid, whose
 * claims carry the request object, and whose signature verifies only with the client secret.
 */
package com.ralnevan.android.shellappsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.BillingStandIn;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellUtilsTest {

    @Test
    public void signedRequestTokenVerifiesOnlyWithTheClientSecret() throws Exception {
        // Billing is installed in the application before the activity is built, and the context
        // and session come from that activity.
        BillingStandIn.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RalnevanContext context = RalnevanContext.getInstance(activity);
        context.setClientCredentials("123-client", "the-secret");
        RalnevanSession session = RalnevanSession.getInstance(activity);

        String token = ShellUtils.createSignedRequestToken(context, session,
                new JSONObject().put("op", "x"));

        JWT jwt = JWT.parse(token);
        assertEquals("123-client", jwt.getHeader().getString("kid"));
        assertEquals("x", jwt.getClaimsSet().getJSONObject("request").getString("op"));
        assertTrue(jwt.verify("the-secret".getBytes(StandardCharsets.UTF_8)));
        assertFalse(jwt.verify("another-secret".getBytes(StandardCharsets.UTF_8)));
        // Replacing the token's last two characters, which fall in the signature part, must make
        // verification fail even with the right secret.
        assertFalse(JWT.parse(token.substring(0, token.length() - 2) + "AA")
                .verify("the-secret".getBytes(StandardCharsets.UTF_8)));
    }
}
