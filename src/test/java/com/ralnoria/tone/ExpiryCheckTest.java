/*
 * Checks that, with an expired SDK key, the player's seven send calls and the recorder's
 * startRecording do nothing but show the expiry toast.
 */
package com.ralnoria.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpiryCheckTest {

    @Test
    public void everySendAndRecordingStopsAtTheExpiredSdk() throws Exception {
        SoundPlayer player = new SoundPlayer(Harness.CONTEXT);
        player.sendString("hello");
        player.sendStringWithOTP("12345678", "1234", "5678", null, SoundPlayer.SHA1);
        player.sendStringWithOTP("12345678", "1234", "5678", null, SoundPlayer.SHA256, 0);
        player.sendBytes(42);
        player.sendStatus(true);
        player.sendAmount(12.5f);
        player.sendStringToIVR("0123456789");
        // No send gets as far as marking the player as playing.
        assertFalse((Boolean) Harness.get(player, "mIsPlaying"));

        SoundRecorder recorder = new SoundRecorder(Harness.CONTEXT);
        recorder.startRecording(SoundRecorder.BYTES_RECORD_MODE, SoundRecorder.SENDER_POS, false, 0, 0);
        assertFalse(recorder.isRecordingOn());

        // Seven sends plus one startRecording give eight toasts, and the latest one has the expiry
        // text.
        assertEquals(8, ShadowToast.shownToastCount());
        assertEquals("SDK is expired please contact", ShadowToast.getTextOfLatestToast());
    }
}
