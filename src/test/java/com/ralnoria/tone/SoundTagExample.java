/*
 * Walks through the library as an app would and prints each result. It builds a manager from the
 * key in the ralnoria.key system property and reports build info, expiry and expiry date. It then
 * sends a string, starts listening for strings and reports whether recording is on. Without the
 * property the key is null, which the manager constructor refuses with InvalidKeyException, as
 * RalnoRiaManagerTest shows.
 */
package com.ralnoria.tone;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What an app does with the library, run under Robolectric:
 * mvn -q test -Dtest=SoundTagExample -Dralnoria.key=<a 64-character key>
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTagExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = System.getProperty("ralnoria.key");

        RalnoRiaManager manager = new RalnoRiaManager(context, key);
        System.out.println("Build info:  " + manager.getRalnoRiaLibBuildInfo());
        System.out.println("Key expired: " + manager.isKeyExpired(key));
        System.out.println("Expiry date: " + manager.getKeyExpiryDate(key));

        SoundPlayer player = manager.getSoundPlayerInstance();
        player.setOnPlaybackFinishedListener(new SoundPlayer.OnPlaybackFinishedListener() {
            @Override
            public void onPlaybackFinished() {
                System.out.println("Sent.");
            }
        });
        player.sendString("hello");
        // The latest toast shows whether the send was stopped, for example by the expiry check.
        System.out.println("sendString shows: " + ShadowToast.getTextOfLatestToast());

        SoundRecorder recorder = manager.getSoundRecorderInstance();
        recorder.setOnDataFoundListener(new SoundRecorder.OnDataFoundListener() {
            @Override
            public void onDataFound(long data, int senderIdentity, short volume) {
                System.out.println("Heard bytes " + Long.toHexString(data));
            }

            @Override
            public void onDataFound(String data, int senderIdentity, boolean duplicated, short volume) {
                System.out.println("Heard " + data);
            }
        });
        // Listens for customer strings without anti-duplication; the recording state printed next
        // shows whether the expiry check stopped it.
        recorder.startRecording(SoundRecorder.STRING_RECORD_MODE, SoundRecorder.SENDER_CUSTOMER, false, 0, 50);
        System.out.println("startRecording shows: " + ShadowToast.getTextOfLatestToast()
                + " (recording: " + recorder.isRecordingOn() + ")");
    }
}
