/*
 * Checks TOTPGenerator.getOtp against RFC 4226 and RFC 6238 test values, cut to their last four
 * digits, and checks how it handles default and invalid modes and keys.
 */
package com.ralnoria.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class TOTPGeneratorTest {

    private static final String SEED20 = "3132333435363738393031323334353637383930";
    private static final String SEED32 = SEED20 + "313233343536373839303132";
    private static final String SEED64 = SEED20 + SEED20 + SEED20 + "31323334";
    /**
     * Times are given as multiples of STEP, so one step spans 60000 units, and adding 59999 stays
     * within step 0x23523EC.
     */
    private static final long STEP = 60000;

    private final TOTPGenerator generator = new TOTPGenerator();

    @Test
    public void knownValuesOfRfc4226AndRfc6238() {
        // RFC 4226 counter 9, 520489: the last four digits keep their leading zero.
        assertEquals("0489", generator.getOtp(SEED20, SoundPlayer.SHA1, 9 * STEP));
        // RFC 6238 at step 0x23523EC and at step 1.
        assertEquals("1804", generator.getOtp(SEED20, SoundPlayer.SHA1, 0x23523ECL * STEP + 59999));
        assertEquals("9246", generator.getOtp(SEED32, SoundPlayer.SHA256, STEP));
        assertEquals("3936", generator.getOtp(SEED64, SoundPlayer.SHA512, STEP));
    }

    @Test
    public void modeDefaultsToSha1AndMissingKeyOrUnknownModeIsRefused() {
        assertEquals("5224", generator.getOtp(SEED20, null, 0));
        assertEquals("5224", generator.getOtp(SEED20, "", 0));
        // Mode names must match exactly: lower-case "sha256" is refused just like "MD5", and so
        // are a null key and an empty key.
        String[][] refused = {{null, SoundPlayer.SHA1}, {"", SoundPlayer.SHA1}, {SEED20, "MD5"}, {SEED20, "sha256"}};
        for (String[] keyAndMode : refused) {
            try {
                generator.getOtp(keyAndMode[0], keyAndMode[1], 0);
                fail("gave a code for " + Arrays.toString(keyAndMode));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
