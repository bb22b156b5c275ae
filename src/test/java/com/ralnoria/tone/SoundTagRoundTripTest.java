/*
 * Sends values through the player's generators and checks that the recorder, fed the PCM through
 * Harness, decodes the same values in each mode. No recorder mode is used for the IVR tone, so its
 * test finds the tones by FFT itself and decrypts the digits.
 */
package com.ralnoria.tone;

import static com.ralnoria.tone.Harness.generate;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundTagRoundTripTest {

    private final SoundPlayer player = new SoundPlayer(Harness.CONTEXT);

    private static Object heard(int mode, short[] pcm) throws Exception {
        // A fresh Harness for each call, listening for customers without anti-duplication, so what
        // one tone leaves behind cannot reach another.
        return new Harness(mode, SoundRecorder.SENDER_CUSTOMER, false).hear(pcm).found;
    }

    @Test
    public void bytesComeBack() throws Exception {
        long sent = 0x0023456789abcdefL;
        assertEquals(Collections.singletonList(sent),
                heard(SoundRecorder.BYTES_RECORD_MODE, generate(player, "genTone", sent)));
    }

    @Test
    public void statusComesBack() throws Exception {
        // Status comes back through the string callback, as the text "true" or "false".
        assertEquals(Collections.singletonList("true"),
                heard(SoundRecorder.STATUS_RECORD_MODE, generate(player, "genStatusTone", true)));
        assertEquals(Collections.singletonList("false"),
                heard(SoundRecorder.STATUS_RECORD_MODE, generate(player, "genStatusTone", false)));
    }

    @Test
    public void amountComesBack() throws Exception {
        assertEquals(Collections.singletonList("12.5"),
                heard(SoundRecorder.AMOUNT_RECORD_MODE, generate(player, "genAmountTone", "12.5")));
    }

    @Test
    public void txnStringComesBack() throws Exception {
        String otp = new TOTPGenerator().getOtp("3132333435363738393031323334353637383930", SoundPlayer.SHA1, 0);
        // The OTP for this key at time 0 is put straight into the player, so the expected wallet
        // below can be built with the same OTP.
        Harness.set(player, "otp", otp);
        short[] pcm = generate(player, "genTone", "12345678", "123456", "7890");
        String wallet = Utils.getHex(Utils.encryptDES(Utils.compressDigits("12345678", 7), otp));
        // The wallet is encrypted with DES under the OTP and hex-encoded, then followed by
        // "123456" and "7890" as they were sent.
        assertEquals(Collections.singletonList(wallet + "1234567890"),
                heard(SoundRecorder.TXN_STRING_RECORD_MODE, pcm));
    }

    @Test
    public void plainStringFrameComesBack() throws Exception {
        assertEquals(Collections.singletonList("hello world 42"),
                heard(SoundRecorder.STRING_RECORD_MODE, Harness.stringFrame("hello world 42", -1)));
    }

    @Test
    public void ivrToneCarriesTheDigits() throws Exception {
        short[] pcm = generate(player, "genToneForIVR", "0123456789");
        FFT fft = new FFT(128);
        List<Integer> used = new ArrayList<>();
        byte[] bytes = new byte[8];
        for (int tone = 0; tone < 16; tone++) {
            double[] x = new double[128];
            double[] y = new double[128];
            for (int i = 0; i < 128; i++) {
                // Each tone spans 7 blocks of 128 samples after the first 34 blocks: tone 0 starts
                // at sample 34 * 128 = 4352 and tone 1 at 41 * 128 = 5248.
                x[i] = pcm[(24 + 10 + 7 * tone) * 128 + i];
            }
            fft.fft(x, y);
            int strongest = -1;
            // Only bins not among the last 8 chosen can carry the next nibble, the same rule
            // Harness.freqs follows.
            for (int f = 12; f < 36; f++) {
                if (!used.contains(f) && (strongest == -1
                        || Math.hypot(x[f], y[f]) > Math.hypot(x[strongest], y[strongest]))) {
                    strongest = f;
                }
            }
            // The nibble is the count of free bins below the strongest one: with bins 12 and 13
            // used, a peak at 16 gives 16 - 12 - 2 = 2.
            int nibble = 0;
            for (int f = 12; f < strongest; f++) {
                nibble += used.contains(f) ? 0 : 1;
            }
            bytes[tone / 2] |= nibble << (tone % 2 == 0 ? 4 : 0);
            used.add(strongest);
            if (used.size() > 8) {
                used.remove(0);
            }
        }
        // The first byte is the 0x11 header that Harness.stringFrame also writes.
        assertEquals(0x11, bytes[0]);
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Utils.SECRET_KEY_AES, "AES"),
                new IvParameterSpec(Utils.IV_AES));
        byte[] digits = cipher.doFinal(Arrays.copyOfRange(bytes, 1, 7));
        // The first five decrypted bytes hold the ten digits.
        assertEquals("0123456789", Utils.decompressDigits(Arrays.copyOf(digits, 5), 10));
    }
}
