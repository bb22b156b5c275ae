/*
 * Tests the recorder's acceptance rules on tones made by the player's generators and fed in
 * through Harness. The rules covered are which sender is reported, the volume threshold, the CRC
 * check, the wallet length in genTone, anti-duplication, starting again from the listener, and
 * stopping. The anti-duplication cases build their own boost patterns with pattern and add them to
 * a tag's PCM with mix, so the recorder hears one device or two at once.
 */
package com.ralnoria.tone;

import static com.ralnoria.tone.Harness.generate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {

    private final SoundPlayer player = new SoundPlayer(Harness.CONTEXT);

    @Test
    public void onlyTheAwaitedSenderIsReported() throws Exception {
        // genStatusTone(true) gives a tone that a customer listener reports, as the threshold test
        // below shows, so a retailer listener must report nothing.
        short[] customers = generate(player, "genStatusTone", true);
        assertEquals(Collections.emptyList(),
                new Harness(SoundRecorder.STATUS_RECORD_MODE, SoundRecorder.SENDER_RETAILER, false).hear(customers).found);
    }

    @Test
    public void toneBelowTheVolumeThresholdIsNotReported() throws Exception {
        short[] quiet = generate(player, "genStatusTone", true);
        for (int i = 0; i < quiet.length; i++) {
            // Dividing every sample by 8 cuts the amplitude to an eighth, so only a low threshold
            // still lets the tone through.
            quiet[i] /= 8;
        }
        for (short threshold : new short[] {1000, Short.MAX_VALUE}) {
            Harness harness = new Harness(SoundRecorder.STATUS_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, false);
            harness.recorder.setVolumeThreshold(threshold);
            assertEquals(threshold == 1000, !harness.hear(quiet).found.isEmpty());
        }
    }

    @Test
    public void changedNibbleFailsTheCrc() throws Exception {
        // flip 17 selects byte 17 / 2 = 8 and, being odd, its low nibble, so frame[8] ^= 0x01
        // changes one byte inside the AES block and nothing is reported.
        assertEquals(Collections.emptyList(), new Harness(SoundRecorder.STRING_RECORD_MODE,
                SoundRecorder.SENDER_CUSTOMER, false).hear(Harness.stringFrame("hello", 17)).found);
    }

    @Test
    public void walletMustBeEightToFourteenDigits() throws Exception {
        // One wallet holds a letter, one has 7 digits and one has 15; reflection wraps whatever is
        // thrown, so the cause is what gets checked.
        for (String wallet : Arrays.asList("1234567a", "1234567", "123456789012345")) {
            try {
                generate(player, "genTone", wallet, "1234", "5678");
                fail("took wallet " + wallet);
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException
                        || e.getCause() instanceof StringIndexOutOfBoundsException);
            }
        }
    }

    @Test
    public void secondDevicesBoostsMarkTheTagDuplicated() throws Exception {
        short[] tag = Harness.stringFrame("hello", -1);
        short[] own = pattern(tag.length, 0, 0);
        Harness alone = new Harness(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, true);
        assertEquals(Collections.singletonList("hello"), alone.hear(mix(tag, own)).found);
        assertFalse(alone.duplicated);

        Harness twice = new Harness(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, true);
        // A second pattern, starting at hump 15 with rotation 4, boosts the same frequencies at
        // other humps, as a second device would; the tag is still decoded but flagged as
        // duplicated.
        assertEquals(Collections.singletonList("hello"), twice.hear(mix(mix(tag, own), pattern(tag.length, 15, 4))).found);
        assertTrue(twice.duplicated);

        // The noise level is the fifth loudest band, also where band 0 is the loudest.
        Harness.set(twice.recorder, "mDuplicationFrame", new ArrayList<>(Collections.singletonList(
                new double[] {8, 7, 6, 5, 4, 3, 2, 1})));
        Method noiseLevel = SoundRecorder.class.getDeclaredMethod("getNoiseLevel", int.class, int.class);
        noiseLevel.setAccessible(true);
        assertEquals(4.0, (Double) noiseLevel.invoke(twice.recorder, 0, 4), 0);
    }

    @Test
    public void listenerMayRecordAgainFromOnDataFound() throws Exception {
        short[] tag = generate(player, "genTone", 42L);
        Harness harness = new Harness(SoundRecorder.BYTES_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, false);
        // The listener starts recording again in bytes mode from inside onDataFound, so the second
        // hear reports 42 again and recording is still on afterwards.
        harness.listenAgain = true;
        assertEquals(Arrays.asList(42L, 42L), harness.hear(tag).hear(tag).found);
        assertTrue(harness.recorder.isRecordingOn());
    }

    @Test
    public void stoppingEndsRecordingAndPlayback() throws Exception {
        Harness harness = new Harness(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, true);
        SoundPlayer pattern = (SoundPlayer) Harness.get(harness.recorder, "mAntiDuplicationSoundPlayer");
        AudioTrack patternTrack = (AudioTrack) Harness.get(pattern, "mAudioTrack");
        // The anti-duplication player that Harness set up is playing, and stopRecording must stop
        // its track too.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, patternTrack.getPlayState());
        harness.recorder.stopRecording();
        assertFalse(harness.recorder.isRecordingOn());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, patternTrack.getPlayState());

        Harness again = new Harness(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, true);
        pattern = (SoundPlayer) Harness.get(again.recorder, "mAntiDuplicationSoundPlayer");
        patternTrack = (AudioTrack) Harness.get(pattern, "mAudioTrack");
        pattern.stop();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, patternTrack.getPlayState());

        // stop() right after a send, before the send's thread has made its track: the last one,
        // released, or none yet.
        for (SoundPlayer sending : Arrays.asList(pattern, new SoundPlayer(Harness.CONTEXT))) {
            // Setting mIsPlaying by hand mimics a send that has just started.
            Harness.set(sending, "mIsPlaying", true);
            sending.stop();
            assertFalse((Boolean) Harness.get(sending, "mIsPlaying"));
        }
    }

    /**
     * An anti-duplication pattern as genAntiDuplicationTone plays it, repeated to the given length,
     * but with fixed boost positions: frequency i boosted for 11 humps from hump
     * first + 30 * ((i + rotate) % 8).
     */
    private short[] pattern(int samples, int first, int rotate) throws Exception {
        // Room for 251 humps of 256 16-bit samples; the latest hump used is 15 + 30 * 7 + 10 =
        // 235, so every boost from both calls fits.
        byte[] snd = new byte[251 * 256 * 2];
        Harness.set(player, "mGeneratedSnd", snd);
        short[] one = null;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 11; j++) {
                // For first 15, rotate 4 and i = 0, the humps are 15 + 30 * 4 + j, that is 135 to
                // 145.
                int hump = first + 30 * ((i + rotate) % 8) + j;
                // Frequency 36 + i lies past the 12..35 that Harness.freqs uses for nibbles; one
                // is overwritten on each pass, so only the PCM after the last call is kept.
                one = generate(player, "addFreq", snd, 256 * hump, 256, 36 + i, 1000);
            }
        }
        short[] repeated = new short[samples];
        for (int i = 0; i < samples; i++) {
            repeated[i] = one[i % one.length];
        }
        return repeated;
    }

    private static short[] mix(short[] a, short[] b) {
        short[] sum = new short[a.length];
        for (int i = 0; i < a.length; i++) {
            // Clamps the sum to the 16-bit range, so 30000 + 10000 gives 32767 instead of wrapping
            // around.
            sum[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, a[i] + b[i]));
        }
        return sum;
    }
}
