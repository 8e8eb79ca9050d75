/*
 * Stores a token with lifetime 3600 and reads it back unchanged, then overwrites it with lifetime
 * -1 and expects readAccessToken to give an empty string, using Robolectric's application as
 * Context.
 */
package com.calmero.floralessence.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RLOauth2TokenTest {

    @Test
    public void storedTokenIsReturnedWhileValidAndEmptyOnceExpired() {
        Context context = RuntimeEnvironment.getApplication();
        RLOauth2Token token = new RLOauth2Token();
        token.storeToken(context, "abc", "3600");
        assertEquals("abc", token.readAccessToken(context));
        token.storeToken(context, "abc", "-1");
        assertEquals("", token.readAccessToken(context));
    }
}
