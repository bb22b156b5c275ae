/*
 * Checks that error code 103 has a message and that code 104 maps to an empty string.
 */
package com.ralnoria.tone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TTUtilsTest {

    @Test
    public void knownCodeHasItsMessageAndUnknownCodeNone() {
        assertEquals("Invalid subscription key.", TTUtils.getErrorMessage(103));
        assertEquals("", TTUtils.getErrorMessage(104));
    }
}
