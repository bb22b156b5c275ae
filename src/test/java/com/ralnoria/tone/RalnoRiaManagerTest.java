/*
 * Tests how the manager handles keys and the objects it hands out. Well-formed keys, also with
 * spaces around them, construct a manager, and its expiry flag, expiry date and build info are
 * read back. Malformed keys are refused with InvalidKeyException by the constructor and by both
 * key queries alike. The player and recorder from the manager act on the same context.
 */
package com.ralnoria.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnoRiaManagerTest {

    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wellFormedKeysAreTakenAndTheNativeCheckDecidesExpiry() throws Exception {
        for (String key : Arrays.asList(KEY, "  " + KEY + " ")) {
            RalnoRiaManager manager = new RalnoRiaManager(context, key);
            // The stand-in library never answers 1, so every key counts as expired.
            assertTrue(manager.keyExpired);
            assertTrue(manager.isKeyExpired(key));
            // An expired key reports the epoch, new Date(0), as its expiry date.
            assertEquals(new Date(0), manager.getKeyExpiryDate(key));
        }
        assertTrue(new RalnoRiaManager(context, KEY).getRalnoRiaLibBuildInfo().contains("stand-in"));
    }

    @Test
    public void malformedKeysAreRefused() throws Exception {
        RalnoRiaManager manager = new RalnoRiaManager(context, KEY);
        // A key one character short is refused even when a leading space brings it back to 64
        // characters, so spaces around a key do not count toward its length.
        for (String key : Arrays.asList(null, "", KEY.substring(1), " " + KEY.substring(1))) {
            try {
                new RalnoRiaManager(context, key);
                fail("constructor took " + key);
            } catch (InvalidKeyException expected) {
            }
            try {
                manager.isKeyExpired(key);
                fail("isKeyExpired took " + key);
            } catch (InvalidKeyException expected) {
            }
            try {
                manager.getKeyExpiryDate(key);
                fail("getKeyExpiryDate took " + key);
            } catch (InvalidKeyException expected) {
            }
        }
    }

    @Test
    public void playerAndRecorderWorkOnTheManagersContext() throws Exception {
        RalnoRiaManager manager = new RalnoRiaManager(context, KEY);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        manager.getSoundPlayerInstance().setDeviceVolume(50);
        // The percentage scales the stream's maximum with integer division: a maximum of 15 gives
        // 15 * 50 / 100 = 7.
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        SoundRecorder recorder = manager.getSoundRecorderInstance();
        recorder.startRecording(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, false, 0, 0);
        // Recording through the manager's recorder still stops at the expiry check.
        assertEquals("SDK is expired please contact", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
