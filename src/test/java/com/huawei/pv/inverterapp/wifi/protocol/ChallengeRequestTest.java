/*
 * Checks that a new first challenge request command builds a four-byte payload, reports function
 * code 4 and gives its class name as its name.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The WLAN login's first challenge request, as ConnectService builds it.
 */
public class ChallengeRequestTest {

    @Test
    public void firstChallengeCarriesSubFunction0x24() {
        FirstChallengeRequestCommand command = new FirstChallengeRequestCommand();

        // assertArrayEquals compares lengths as well as bytes, so an extra or missing byte fails
        // here just as a changed one does.
        assertArrayEquals(new byte[] {0x41, 0x24, 0x01, 0x00}, command.buildPayload());
        assertEquals(4, command.getFunCode());
        assertEquals("FirstChallengeRequestCommand", command.getName());
    }
}
