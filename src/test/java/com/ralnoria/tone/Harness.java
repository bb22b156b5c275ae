package com.ralnoria.tone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.HandlerThread;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Reaches the player's generators and the recorder's decoding behind the SDK expiry check, by
 * reflection: the recorder gets the state that startRecording sets after its check, then hears a
 * PCM as its reading thread does (a 256-point FFT every 128 samples, bins 12..43 to processFreqs).
 */
class Harness {

    static final Context CONTEXT = RuntimeEnvironment.getApplication();

    /** What the recorder reported: a String, a Long, or nothing. */
    final List<Object> found = new ArrayList<>();
    /**
     * Holds the flag of the last String report only; Long reports leave it unchanged.
     */
    boolean duplicated;
    /** Whether the listener starts recording again, in the same mode, from within onDataFound. */
    boolean listenAgain;
    final SoundRecorder recorder = new SoundRecorder(CONTEXT);

    Harness(final int mode, final int from, final boolean antiDuplication) throws Exception {
        recorder.setOnDataFoundListener(new SoundRecorder.OnDataFoundListener() {
            @Override
            public void onDataFound(long data, int senderIdentity, short volume) {
                found(data);
            }

            @Override
            public void onDataFound(String data, int senderIdentity, boolean dup, short volume) {
                found(data);
                duplicated = dup;
            }

            // Runs inside the recorder's processFreqs. A restart from here replaces the recorder's
            // decoding state while that call is still on the stack.
            private void found(Object data) {
                found.add(data);
                if (listenAgain) {
                    try {
                        start(mode, from, antiDuplication);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        start(mode, from, antiDuplication);
    }

    /** Sets what startRecording sets after its check. */
    private void start(int mode, int from, boolean antiDuplication) throws Exception {
        // Quads per mode set the stream length, 7 * 2 * quads frames of 32 bins: 560 for strings,
        // 336 for bytes, 224 for status and amount.
        int quads = 16;
        if (mode == SoundRecorder.STRING_RECORD_MODE || mode == SoundRecorder.TXN_STRING_RECORD_MODE) {
            set(recorder, "mStringRecording", true);
            set(recorder, "otpEncrypted", mode == SoundRecorder.TXN_STRING_RECORD_MODE);
            quads = 40;
        } else if (mode == SoundRecorder.BYTES_RECORD_MODE) {
            set(recorder, "mBytesRecording", true);
            quads = 24;
        } else {
            set(recorder, mode == SoundRecorder.AMOUNT_RECORD_MODE ? "mAmountRecording" : "mStatusRecording", true);
        }
        set(recorder, "listenFrom", from);
        set(recorder, "isRecording", true);
        set(recorder, "mAntiDuplicationMode", antiDuplication);
        if (antiDuplication) {
            SoundPlayer player = new SoundPlayer(CONTEXT);
            player.playAntiDuplicationPattern(1000);
            // The pattern is made and played on the player's own thread.
            shadowOf(((HandlerThread) get(player, "mAntiDuplicationThread")).getLooper()).idle();
            set(recorder, "mAntiDuplicationSoundPlayer", player);
            List<double[]> frame = new ArrayList<>();
            for (int i = 0; i < 539; i++) {
                frame.add(new double[8]);
            }
            set(recorder, "mDuplicationFrame", frame);
        }
        List<double[]> stream = new ArrayList<>();
        for (int i = 0; i < 7 * 2 * quads; i++) {
            stream.add(new double[32]);
        }
        set(recorder, "mFreqStream", stream);
        set(recorder, "mFramesCount", 0);
        set(recorder, "mToneLength", 7);
        set(recorder, "mDataQuadsCount", 40);
        set(recorder, "mFFT", new FFT(256));
        // A started AudioRecord is handed over because the recorder expects one while isRecording
        // is set.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 50000);
        record.startRecording();
        set(recorder, "mAudioRecord", record);
    }

    /** Plays the PCM, after the 100 frames the recorder takes to settle, into the recorder. */
    Harness hear(short[] pcm) throws Exception {
        // 16384 silent samples come first. Windows start at 128 and move by 128, so 126 all-silent
        // windows precede the PCM, more than the 100 settling frames.
        short[] heard = new short[128 * 128 + pcm.length];
        System.arraycopy(pcm, 0, heard, 128 * 128, pcm.length);
        FFT fft = new FFT(256);
        Method processFreqs = SoundRecorder.class.getDeclaredMethod("processFreqs", double[].class);
        processFreqs.setAccessible(true);
        // Windows stop where a full 256 samples no longer fit, so a tail shorter than a hop is
        // never heard.
        for (int start = 128; start + 256 <= heard.length; start += 128) {
            double[] x = new double[256];
            double[] y = new double[256];
            for (int i = 0; i < 256; i++) {
                // Raw samples with no window function, as the recorder's reading thread is
                // described to use.
                x[i] = heard[start + i];
            }
            fft.fft(x, y);
            double[] freqs = new double[32];
            for (int i = 0; i < 32; i++) {
                // Bins 12..43 become indices 0..31. At 44100 Hz each bin is about 172 Hz wide, so
                // this spans roughly 2.07 to 7.41 kHz.
                freqs[i] = Math.hypot(x[i + 12], y[i + 12]);
            }
            processFreqs.invoke(recorder, (Object) freqs);
        }
        return this;
    }

    /** Runs one of the player's generators and returns the PCM it leaves in mGeneratedSnd. */
    static short[] generate(SoundPlayer player, String generator, Object... args) throws Exception {
        // Takes the first declared method whose name, arity and boxed parameter types fit. An int
        // does not match a long parameter, so pass 42L, for example.
        search:
        for (Method m : SoundPlayer.class.getDeclaredMethods()) {
            if (!m.getName().equals(generator) || m.getParameterCount() != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                if (!MethodType.methodType(m.getParameterTypes()[i]).wrap().returnType().isInstance(args[i])) {
                    continue search;
                }
            }
            m.setAccessible(true);
            m.invoke(player, args);
            return pcm((byte[]) get(player, "mGeneratedSnd"));
        }
        throw new NoSuchMethodException(generator);
    }

    /**
     * The frame that the string mode reads: 14 compressed bytes and their CRC16, AES, a customer's
     * header and the outer CRC16, played with the player's tone code; flip, if not -1, changes
     * that nibble.
     */
    static short[] stringFrame(String text, int flip) throws Exception {
        // The compressed text is padded or cut to 16 bytes, and bytes 14 and 15 are then
        // overwritten by the CRC. Text compressing past 14 bytes is truncated.
        byte[] inner = Arrays.copyOf(Utils.compressPlainString(text), 16);
        System.arraycopy(Utils.CRC16(Arrays.copyOf(inner, 14)), 0, inner, 14, 2);
        byte[] frame = new byte[20];
        frame[0] = frame[1] = 0x11;
        System.arraycopy(Utils.encryptAES(inner), 0, frame, 2, 16);
        // The outer CRC covers only the 16 encrypted bytes, not the two header bytes.
        System.arraycopy(Utils.CRC16(Arrays.copyOfRange(frame, 2, 18)), 0, frame, 18, 2);
        if (flip >= 0) {
            // Nibble flip is the high nibble of byte flip / 2 when even, else the low one; 17
            // changes the low nibble of byte 8.
            frame[flip / 2] ^= flip % 2 == 0 ? 0x10 : 0x01;
        }
        return generate(new SoundPlayer(CONTEXT), "getToneCommon", (Object) freqs(frame));
    }

    static short[] pcm(byte[] bytes) {
        short[] pcm = new short[bytes.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Little-endian: the low byte is masked and the high byte's sign carries into the
            // short, so 34 12 gives 0x1234. An odd trailing byte is dropped.
            pcm[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return pcm;
    }

    /** Nibbles to frequencies: each selects the n-th one of 12..35 not among the last 8 used. */
    static int[] freqs(byte[] bytes) {
        List<Integer> used = new ArrayList<>();
        int[] freqs = new int[bytes.length * 2];
        for (int i = 0; i < freqs.length; i++) {
            // The high nibble is sent first. The mask undoes the sign extension of the shift on
            // negative bytes.
            int nibble = (i % 2 == 0 ? bytes[i / 2] >> 4 : bytes[i / 2]) & 0x0f;
            int f = 12;
            // With at most 8 frequencies excluded and nibbles up to 15, f never passes 12 + 8 + 15
            // = 35. For example, 0x11 gives 13, then 14, because 13 is now used.
            for (int free = -1; ; f++) {
                if (!used.contains(f) && ++free == nibble) {
                    break;
                }
            }
            freqs[i] = f;
            used.add(f);
            // Only the last 8 chosen frequencies are excluded; the oldest is dropped.
            if (used.size() > 8) {
                used.remove(0);
            }
        }
        return freqs;
    }

    static Object get(Object target, String name) throws Exception {
        // Looks only at the runtime class itself, so a field declared in a superclass is not
        // found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
