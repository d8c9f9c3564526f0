package com.fyber.mediation.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RequestParametersTest {

    @Test
    public void valuesOfAnotherTypeFallBackToTheDefaultAndEmptyKeysAreDropped() {
        RequestParameters params = new RequestParameters();
        assertTrue(params.getSafeParams().isEmpty());

        params.put("count", 3).put("", "dropped");

        assertEquals(Integer.valueOf(3), params.getValueOrDefault("count", Integer.class, 0));
        assertEquals("none", params.getValueOrDefault("count", String.class, "none"));
        assertEquals(Collections.singletonMap("count", "3"), params.getSafeParams());
    }
}
