/*
 * Turns short payloads (a text string, a wallet id with two digit codes, a 56-bit number, a
 * success flag, an amount, or an IVR string) into multi-frequency audio tones and plays them with
 * AudioTrack on a background thread. Each generator builds a byte frame of header bytes, payload
 * and checksum, splits it into nibbles, and maps each nibble to one of 24 frequencies while
 * avoiding the last eight used. It then hands that list to getToneCommon or getToneCommonForIVR,
 * which synthesize 16-bit PCM into the shared mGeneratedSnd and mNumSamples fields. Public send
 * methods check a time window derived from fromTime, refuse to start while mIsPlaying is set, set
 * the device volume once, then generate and stream the buffer. A marker at the last sample
 * releases the track, clears mIsPlaying and calls the finished listener, while a separate
 * anti-duplication mode loops a random high-frequency pattern on a HandlerThread until
 * stopAntiDuplicationPattern.
 */
package com.ralnoria.tone;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * One instance plays one tone at a time: mIsPlaying, mAudioTrack, mNumSamples and mGeneratedSnd
 * are instance fields reused by every send, so each new generation replaces the previous buffer.
 */
public class SoundPlayer {
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";
    public static final String SHA512 = "SHA512";
    /**
     * One-time password computed in playTone and passed to Utils.encryptDES by the wallet genTone;
     * playTone sets it before starting the worker thread that reads it.
     */
    private String otp;
    /*
    Once volume is set, it is kept for the whole lifecycle
     */
    private boolean isAudioVolumeSet = false;
    /**
     * Start of the allowed time window, in epoch milliseconds; sends before it or after
     * getExpiryDateMilliSec(expiryDay) only show a Toast.
     */
    private long fromTime = 1432356389990L;
    /**
     * Length of that window in days; with 2 the window ends 172,800,000 ms after fromTime.
     */
    private int expiryDay = 2;
    private Context mContext;


    /**
     * Percentages of the music stream's maximum volume applied when setDeviceVolume has not been
     * called yet: 50 before send methods, 16 before the anti-duplication pattern.
     */
    public static final int DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER = 50;
    public static final int DEFAULT_AUDIO_VOLUME_FOR_RETAILER = 16;

    // Signal generation fields
    private final int mSampleRate = 44100;
    /**
     * Sample count of the last generated tone; it also sizes the AudioTrack buffer (times 2 bytes)
     * and sets the end-of-tone marker position.
     */
    private int mNumSamples;
    /**
     * Little-endian 16-bit mono PCM, two bytes per sample, rebuilt by each generator and written
     * whole to the track.
     */
    private byte []mGeneratedSnd;

    private AudioTrack mAudioTrack;
    /**
     * Set before the background work starts and cleared by the end-of-tone callback or the stop
     * methods; while true, further play calls return without doing anything.
     */
    private boolean mIsPlaying = false;

    private OnPlaybackFinishedListener mOnPlaybackFinishedListener;

    /**
     * Chooses the frame header byte: 0x44 when true, 0x11 otherwise.
     */
    private boolean mRetailerMode = false;

    /**
     * Owns the looper on which the anti-duplication pattern is generated and written; replaced on
     * each playAntiDuplicationPattern call and quit by stopAntiDuplicationPattern.
     */
    private HandlerThread mAntiDuplicationThread;

    /**
     * Add frequency on sound buffer
     * @param buf       Buffer
     * @param offsetSamples     Offset, should be calculated by sample units as 256, 512 or maybe 100 (just a example)
     * @param sizeSamples       Size in sample units
     * @param freq      Frequency
     * @param amplitude Amplitude (or volume)
     */
    private void addFreq(byte []buf, int offsetSamples, int sizeSamples, int freq, int amplitude) {
        addFreq(buf, offsetSamples, sizeSamples, freq, amplitude, amplitude);
    }

    /**
     * Synthesizes freq whole sine cycles across sizeSamples samples, so the pitch in hertz is freq
     * times the sample rate divided by sizeSamples: 12 cycles over 256 samples at 44100 Hz is
     * about 2067 Hz, and over 128 samples at 8000 Hz it is 750 Hz. The amplitude ramps linearly
     * from amplitudeStart to amplitudeEnd, and each sample is added to what mGeneratedSnd already
     * holds there, so overlapping humps mix.
     */
    private void addFreq(byte []buf, int offsetSamples, int sizeSamples, int freq, int amplitudeStart, int amplitudeEnd) {
        // Samples per sine cycle, e.g. 256 / 12 ≈ 21.33.
        float sineWidth = (float)(sizeSamples) / freq;
        for (int i = 0; i < sizeSamples; i++) {
            // Linear interpolation: i = 0 gives amplitudeStart and i = sizeSamples - 1 gives
            // amplitudeEnd.
            float amplitude = amplitudeStart + (amplitudeEnd - amplitudeStart) * ((float)i / (sizeSamples - 1));
            short val = (short) (Math.sin(2 * Math.PI * i / (sineWidth)) * amplitude);
            // Reads the existing sample low byte first, high byte second, the same order the
            // stores below use.
            short oldVal = (short)((mGeneratedSnd[offsetSamples * 2 + i * 2] & 0xff) |
                    ((mGeneratedSnd[offsetSamples * 2 + i * 2 + 1] & 0xff) << 8));
            // Mixing happens in short arithmetic, so a sum outside -32768..32767 wraps around
            // rather than saturating.
            val += oldVal;

            // Low byte first, the byte order ENCODING_PCM_16BIT playback expects.
            mGeneratedSnd[offsetSamples * 2 + i * 2] = (byte)(val & 0x00ff);
            mGeneratedSnd[offsetSamples * 2 + i * 2 + 1] = (byte )((val & 0xff00) >>> 8);
        }
    }

    /**
     * Builds a pattern of 251 humps of 256 samples (64,256 samples, about 1.46 s at 44100 Hz) that
     * is silent except for eight bursts of 11 humps, one per frequency 36 to 43 cycles per hump,
     * each at a random start. These frequencies lie above the 12 to 35 data band, and positions
     * are drawn once per call, so the looped pattern repeats identically.
     */
    private void genAntiDuplicationTone(int volume) {
        Random random = new Random();

        final int PATTERN_LENGTH = 251;
        final int BOOST_LENGTH = 11;

        int boostPositions[] = new int[8];

        for (int i=0; i<8; ) {
            // Start hump in 0..240, so a burst covering humps p..p+10 ends at hump 250 at most,
            // inside the pattern.
            boostPositions[i] = random.nextInt(PATTERN_LENGTH - BOOST_LENGTH + 1);
            boolean collision = false;
            for (int j=0; j<i; j++) {
                int distance = Math.abs(boostPositions[i] - boostPositions[j]);
                // A start closer than 11 humps to an earlier one would overlap its burst, and i
                // only advances without a collision, so the slot is redrawn. Seven placed starts
                // block at most 7 × 21 = 147 of the 241 possible values, so a free value always
                // remains.
                if (distance < BOOST_LENGTH) {
                    collision = true;
                    break;
                }
            }

            if (!collision) {
                i++;
            }
        }

        mNumSamples = PATTERN_LENGTH * 256;
        mGeneratedSnd = new byte[mNumSamples * 2];

        for (int i=0; i<mGeneratedSnd.length; i++) {
            mGeneratedSnd[i] = 0;
        }

        // Each of the 8 frequencies is played for 11 humps starting at its random position
        for (int i=0; i<8; i++) {
            for (int j=0; j<BOOST_LENGTH; j++) {
                // Hump j of burst i starts at sample 256·(p+j); frequency 36+i runs from about
                // 6202 Hz for i = 0 to about 7407 Hz for i = 7.
                addFreq(mGeneratedSnd, 256*(boostPositions[i]+j), 256, 36+i, volume);
            }
        }
    }

    /**
     * Data band: 12 through 35 cycles per hump (END_FREQ is exclusive), 24 values, about 2067 to
     * 6029 Hz at 256 samples and 44100 Hz.
     */
    private final static int START_FREQ = 12;
    private final static int END_FREQ = 36;

    /**
     * Lays out the 44100 Hz tone: 24 intro humps sweeping down from 43 to 20 cycles per hump, 32
     * humps of silence, then 7 humps (1792 samples, about 41 ms) per entry of freqsToSend. A
     * 20-byte frame gives 40 entries, so mNumSamples = 24·256 + 32·256 + 7·256·40 = 86,016
     * samples, about 1.95 s.
     */
    private void getToneCommon(int[] freqsToSend) {
        final int TONE_L_1 = 7;
        final int INTRO_LENGTH = 24;

        mNumSamples = INTRO_LENGTH*256 + 32 * 256 + TONE_L_1 * 256 * freqsToSend.length;
        mGeneratedSnd = new byte[mNumSamples * 2];

        for (int i=0; i<mGeneratedSnd.length; i++) {
            mGeneratedSnd[i] = 0;
        }

        int vol = 32000;

        for (int i=START_FREQ; i<END_FREQ; i++) {
            // With INTRO_LENGTH 24 the (INTRO_LENGTH-24)/2*256 term is 0, so intro hump k starts
            // at sample 256·k and carries 43-k cycles.
            addFreq(mGeneratedSnd, (i-START_FREQ) * 256 + (INTRO_LENGTH-24)/2*256, 256, 43-(i-START_FREQ), vol);
        }

        // Payload starts after the intro and the silent gap: hump 56, sample 14,336.
        int mainOffset = INTRO_LENGTH*256+32*256;
        for (int i=0; i<freqsToSend.length; i++) {
            int toneOffset = mainOffset + TONE_L_1*256*i;
            // Each symbol repeats one hump 7 times; a hump holds a whole number of cycles and
            // starts at zero phase, so consecutive humps join without a jump.
            for (int j=0; j<TONE_L_1; j++) {
                addFreq(mGeneratedSnd, toneOffset + j*256, 256, freqsToSend[i], vol);
            }
        }
    }

    /**
     * Text frame: 2 header bytes, the first 16 bytes of AES output over 15 compressed bytes plus a
     * one-byte checksum, then a 2-byte CRC16 of the encrypted array, for 20 bytes, 40 nibbles and
     * 40 tones.
     */
    private void genTone(String toSendString) {
        final int stringBytesLength = 15;
        final int bytesCount = stringBytesLength + 4 + 1;

        byte []stringAndCRCBytes = new byte[stringBytesLength + 1];

        // The checksum below covers everything compressPlainString returns, while only its first
        // 15 bytes are copied; a shorter result throws ArrayIndexOutOfBoundsException in the copy.
        byte[] stringBytes = Utils.compressPlainString(toSendString);
        byte[] stringBytesCRC = Utils.CRC16(stringBytes);

        for (int i=0; i<stringBytesLength; i++) {
            stringAndCRCBytes[i] = stringBytes[i];
        }

        for (int i=0; i<1; i++) {
            // One-byte checksum: the two CRC bytes added as unsigned values and truncated to 8
            // bits, e.g. 0x12 and 0x34 give 0x46, 0xF0 and 0x20 give 0x10.
            stringAndCRCBytes[stringBytesLength + i] = (byte) ((0xff&stringBytesCRC[0])+(0xff&stringBytesCRC[1]));
        }

        try {
            stringAndCRCBytes = Utils.encryptAES(stringAndCRCBytes);
        } catch (Exception e) {
            // Encryption failures surface as an unchecked IllegalStateException on the thread
            // running the generator.
            throw new IllegalStateException(e);
        }

        byte[] bytesToSend = new byte[bytesCount];

        // Two identical header bytes; under the selection rule below, 0x11 0x11 becomes
        // frequencies 13, 14, 15, 16 and 0x44 0x44 becomes 16, 17, 18, 19.
        for (int i=0; i<2; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }

        for (int i=2; i<bytesCount-2; i++) {
            bytesToSend[i] = stringAndCRCBytes[i-2];
        }

        // The trailing CRC covers the whole encrypted array rather than the plaintext.
        byte[] crc16 = Utils.CRC16(stringAndCRCBytes);
        for (int i=bytesCount-2; i<bytesCount; i++) {
            bytesToSend[i] = crc16[i-(bytesCount-2)];
        }

        int []bitQuads = new int[bytesCount * 2];
        // High nibble first: byte 0xA7 yields 10 then 7, so bitQuads[2k] and bitQuads[2k+1] both
        // come from byte k.
        for (int i=0; i<bytesCount*2; i++) {
            byte byteToSend = bytesToSend[i/2];
            int halfByteToSend;

            if (i%2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        // Each nibble selects the n-th frequency not among the last 8 used ones
        int freqsToSend[] = new int[bytesCount * 2];
        // Nibble n picks the (n+1)-th frequency from 12 upward that is not in usedFreqs. usedFreqs
        // keeps at most the last 8 picks, leaving at least 16 free frequencies, so every nibble
        // 0..15 finds one. Example: nibble 1 with no history picks 13; a second nibble 1 skips the
        // used 13 and picks 14, so equal nibbles never repeat a frequency back to back.
        for (int i=0; i<bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f=START_FREQ;f<END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                // At a used frequency the count has not moved since the previous step, which
                // already failed this test, so only free frequencies can be chosen.
                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    // Drops the oldest pick, keeping usedFreqs a window of the 8 most recent
                    // frequencies.
                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommon(freqsToSend);
    }

    /**
     * Wallet frame: 2 header bytes, 16 AES bytes and a 2-byte CRC16, 20 bytes in all. Before AES,
     * the 16-byte block holds the DES-encrypted compressed wallet id (keyed with otp) followed by
     * the compressed bic plus appid digits, and its last two positions hold the CRC16 of that
     * combined data.
     */
    private void genTone(String walletSpec, String bic, String appid) {
        final int stringBytesLength = 15 + 1;
        final int bytesCount = stringBytesLength + 4;

        // Digits-only check (0) and then length 8 to 14 (1); the two failures throw different
        // exception types.
        if (!validate(walletSpec, 0)) {
            throw new IllegalArgumentException("Wallet id should be numerical must contains 0 to 9");
        }

        if (!validate(walletSpec, 1)) {
            throw new StringIndexOutOfBoundsException("Wallet id length must be less than 14 digits");
        }

        byte[] compressedWalletInfo = Utils.compressDigits(walletSpec, 7); //from 14 digit to 7 bytes
        byte[] compressedandEncryptedWalletInfo = null;
        try {
            compressedandEncryptedWalletInfo = Utils.encryptDES(compressedWalletInfo, otp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // Plain string concatenation; compressDigits is asked for 6 bytes from the result.
        String remainingString = bic + appid;
        /*
        Compressing each data individually
         */
        byte[] compressedRemainingString = Utils.compressDigits(remainingString, 6); //from 12 digit to 6 bytes

        // Sized from the actual encrypted and compressed lengths; if these total more than 16
        // bytes, the copy into the 16-byte block below throws ArrayIndexOutOfBoundsException.
        byte[] stringBytes = new byte[compressedandEncryptedWalletInfo.length+compressedRemainingString.length];
        byte[] stringAndCRCBytes = new byte[bytesCount-4];


        for (int i=0; i<compressedandEncryptedWalletInfo.length; i++) {
            stringBytes[i] = compressedandEncryptedWalletInfo[i];
        }
        for (int i=compressedandEncryptedWalletInfo.length; i<stringBytes.length; i++) {
            stringBytes[i] = compressedRemainingString[i-compressedandEncryptedWalletInfo.length];
        }
        byte[] stringBytesCRC = Utils.CRC16(stringBytes);

        for (int i=0; i<stringBytes.length; i++) {
            stringAndCRCBytes[i] = stringBytes[i];
        }

        // Positions 14 and 15 receive the CRC, overwriting whatever stringBytes placed there when
        // it is longer than 14 bytes.
        for (int i=stringAndCRCBytes.length-2; i<stringAndCRCBytes.length; i++) {
            stringAndCRCBytes[i] = stringBytesCRC[i-(stringAndCRCBytes.length-2)];
        }

        try {
            stringAndCRCBytes = Utils.encryptAES(stringAndCRCBytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        byte[] bytesToSend = new byte[bytesCount];

        for (int i=0; i<2; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }

        for (int i=2; i<bytesCount-2; i++) {
            bytesToSend[i] = stringAndCRCBytes[i-2];
        }

        byte[] crc16 = Utils.CRC16(stringAndCRCBytes);
        for (int i=bytesCount-2; i<bytesCount; i++) {
            bytesToSend[i] = crc16[i-(bytesCount-2)];
        }

        int []bitQuads = new int[bytesCount * 2];
        for (int i=0; i<bytesCount*2; i++) {
            byte byteToSend = bytesToSend[i/2];
            int halfByteToSend;

            if (i%2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        int freqsToSend[] = new int[bytesCount * 2];
        for (int i=0; i<bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f=START_FREQ;f<END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommon(freqsToSend);
    }

    /**
     * Check 0 defers to Utils.isDigits, check 1 accepts 8 to 14 characters inclusive, and any
     * other check value returns false.
     */
    private boolean validate(String value, int check) {

        switch (check) {
            case 0:
                if (Utils.isDigits(value)) {
                    return true;
                } else {
                    return false;
                }

            case 1:
                if (value.length() >= 8 && value.length() <= 14) {
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
        }
    }

    /**
     * Numeric frame: the low 56 bits of content as 7 big-endian bytes plus a one-byte checksum,
     * encrypted with the one-argument encryptDES and framed by 2 header bytes and a CRC16 of the
     * encrypted array. That makes 12 bytes and 24 tones, 57,344 samples, about 1.30 s.
     */
    private void genTone(long content) {
        final int contentBytesLength = 7;
        final int bytesCount = contentBytesLength + 4 + 1;

        byte []contentAndCRCBytes = new byte[contentBytesLength + 1];
        byte []contentBytes = new byte[contentBytesLength];

        for (int i=0; i<contentBytesLength; i++) {
            // Byte i takes bits 48-8i through 55-8i: 0x01020304050607 becomes 01 02 03 04 05 06
            // 07, and the top 8 bits of the long are dropped.
            contentBytes[i] = (byte)((content >> (8*(6-i))) & 0xff);
        }

        byte[] contentBytesCRC = Utils.CRC16(contentBytes);

        for (int i=0; i<contentBytes.length; i++) {
            contentAndCRCBytes[i] = contentBytes[i];
        }

        for (int i=0; i<1; i++) {
            contentAndCRCBytes[contentBytesLength + i] = (byte)((0xff&contentBytesCRC[0])+(0xff&contentBytesCRC[1]));
        }

        try {
            contentAndCRCBytes = Utils.encryptDES(contentAndCRCBytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        byte[] bytesToSend = new byte[bytesCount];

        for (int i=0; i<2; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }

        // Positions 2..9 take the first 8 bytes of the DES output.
        for (int i=2; i<bytesCount-2; i++) {
            bytesToSend[i] = contentAndCRCBytes[i-2];
        }

        byte[] crc16 = Utils.CRC16(contentAndCRCBytes);
        for (int i=bytesCount-2; i<bytesCount; i++) {
            bytesToSend[i] = crc16[i-(bytesCount-2)];
        }

        int []bitQuads = new int[bytesCount * 2];
        for (int i=0; i<bytesCount*2; i++) {
            byte byteToSend = bytesToSend[i/2];
            int halfByteToSend;

            if (i%2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        int freqsToSend[] = new int[bytesCount * 2];
        for (int i=0; i<bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f=START_FREQ;f<END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommon(freqsToSend);
    }

    /**
     * Status frame: 2 header bytes, 4 random bytes whose last byte's lowest bit carries the
     * result, and their CRC16, for 8 unencrypted bytes, 16 tones, 43,008 samples, about 0.98 s.
     * The random bits make successive status tones differ even for the same result.
     */
    private void genStatusTone(boolean successStatus) {
        final int statusBytesLength = 4;
        final int bytesCount = 4 + statusBytesLength;

        byte []statusBytes = new byte[statusBytesLength];
        byte []statusBytesAndCRC = new byte[statusBytesLength + 2];

        Random random  = new Random();
        random.nextBytes(statusBytes);

        if (successStatus) {
            // Bit 0 set for success and cleared for failure; the other 31 bits stay random.
            statusBytes[3] |= 0x01;
        } else {
            statusBytes[3] &= 0xfe;
        }

        byte[] CRC = Utils.CRC16(statusBytes);

        for (int i=0; i<statusBytesLength; i++) {
            statusBytesAndCRC[i] = statusBytes[i];
        }

        for (int i=0; i<2; i++) {
            statusBytesAndCRC[statusBytesLength + i] = CRC[i];
        }

        byte[] bytesToSend = new byte[bytesCount];

        for (int i=0; i<2; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }

        // No outer CRC here: bytes 6 and 7 are the CRC of the status bytes themselves.
        for (int i=2; i<bytesCount; i++) {
            bytesToSend[i] = statusBytesAndCRC[i-2];
        }

        int []bitQuads = new int[bytesCount * 2];
        for (int i=0; i<bytesCount*2; i++) {
            byte byteToSend = bytesToSend[i/2];
            int halfByteToSend;

            if (i%2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        int freqsToSend[] = new int[bytesCount * 2];
        for (int i=0; i<bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f=START_FREQ;f<END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommon(freqsToSend);
    }

    /**
     * Amount frame: the same 8-byte layout as the status frame, with the 4 payload bytes taken
     * from Utils.compressAmountString(amount, 4) and nothing encrypted; sendAmount has already
     * checked the text against its pattern.
     */
    private void genAmountTone(String amount ) {

        final int statusBytesLength = 4;
        final int bytesCount = 4 + statusBytesLength ;

        byte[] statusBytesAndCRC = new byte[statusBytesLength + 2];
        byte[] statusBytes = Utils.compressAmountString(amount, 4);
        byte[] CRC = Utils.CRC16(statusBytes);

        // The CRC was computed over everything compressAmountString returned, while only the first
        // 4 bytes are sent.
        for (int i = 0; i < statusBytesLength; i++) {
            statusBytesAndCRC[i] = statusBytes[i];
        }

        for (int i = 0; i < 2; i++) {
            statusBytesAndCRC[statusBytesLength + i] = CRC[i];
        }

        byte[] bytesToSend = new byte[bytesCount];

        for (int i = 0; i < 2; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }

        for (int i = 2; i < bytesCount; i++) {
            bytesToSend[i] = statusBytesAndCRC[i - 2];
        }

        int[] bitQuads = new int[bytesCount * 2];
        for (int i = 0; i < bytesCount * 2; i++) {
            byte byteToSend = bytesToSend[i / 2];
            int halfByteToSend;

            if (i % 2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        int freqsToSend[] = new int[bytesCount * 2];
        for (int i = 0; i < bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f = START_FREQ; f < END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommon(freqsToSend);
    }


    public SoundPlayer(Context context) {
        mContext = context;
    }

    /**
     * Returns a fresh player on each call, so playing state and the volume flag are not shared
     * between instances obtained this way.
     */
    static SoundPlayer getInstance(RalnoRiaManager manager) {
        return new SoundPlayer(manager.context);
    }

    public void setOnPlaybackFinishedListener(OnPlaybackFinishedListener onPlaybackFinishedListener) {
        mOnPlaybackFinishedListener = onPlaybackFinishedListener;
    }

    /**
     * Starts looping the anti-duplication pattern, or returns at once if anything is playing.
     * Unlike the send methods it has no time-window check and uses the 16% default volume.
     * Generation and playback run on a new HandlerThread and continue until
     * stopAntiDuplicationPattern quits that thread and releases the track.
     */
    void playAntiDuplicationPattern(final int volume) {
        if (mIsPlaying) {
            return;
        }

        mIsPlaying = true;
        if (!isAudioVolumeSet) {
            setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_RETAILER);
        }

        mAntiDuplicationThread = new HandlerThread("noname");
        mAntiDuplicationThread.start();
        Looper looper = mAntiDuplicationThread.getLooper();
        final Handler handler = new Handler(looper);
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             genAntiDuplicationTone(volume);

                                 // Buffer of exactly one pattern in bytes: 64,256 samples × 2 =
                                 // 128,512.
                                 mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                         mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                         AudioFormat.ENCODING_PCM_16BIT,
                                         mNumSamples * 2, AudioTrack.MODE_STREAM);

                                 // The first marker sits at the end of the first copy; each
                                 // callback pushes it one pattern further, so it fires once per
                                 // copy played.
                                 mAudioTrack.setNotificationMarkerPosition(mNumSamples);

                                 mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                                     @Override
                                     public void onMarkerReached(AudioTrack audioTrack) {
                                         final int markerPosition = mAudioTrack.getNotificationMarkerPosition();
                                         mAudioTrack.setNotificationMarkerPosition(markerPosition + mNumSamples);
                                         // Each marker queues one more copy, keeping the stream
                                         // ahead of playback by the copies written at start; the
                                         // write goes through the same handler, so writes run one
                                         // at a time on the pattern thread.
                                         handler.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                                             }
                                         });
                                     }

                                     @Override
                                     public void onPeriodicNotification(AudioTrack audioTrack) {

                                     }
                                 });

                             // play() comes before the writes so sound starts as soon as data
                             // arrives; with a buffer of one pattern, the later initial writes
                             // block until playback frees space.
                             mAudioTrack.play();
                             mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                             mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                             mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                         }
                     }

        );
    }

    /**
     * Quits the pattern thread's looper, so posted writes that have not run are dropped, then
     * releases the track and clears mIsPlaying; it acts even if no pattern was started.
     */
    public void stopAntiDuplicationPattern() {
        if (mAntiDuplicationThread != null) {
            mAntiDuplicationThread.quit();
        }
        releaseAudioTrack();
        mIsPlaying = false;
    }

    /**
     * stop() throws IllegalStateException on an uninitialized track, so it is caught and release()
     * still runs; the field keeps referring to the released track.
     */
    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                // Ignore if not initialized.
            }
            mAudioTrack.release();
        }
    }

    /**
     * Plays the text frame from genTone(String). The order is: time-window check, busy guard, mark
     * busy, set the 50% default volume once, then generate and play on a new thread so the caller
     * never waits on synthesis or the blocking write.
     */
    public void sendString(final String toSend) {
        //expiry date check
        long currentTime = System.currentTimeMillis();
        // Outside the window only a Toast appears, and mIsPlaying is left unchanged.
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();
        }else {

            if (mIsPlaying) {
                return;
            }

            mIsPlaying = true;
            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genTone(toSend);

                    // Buffer holds the whole tone in bytes, so a single write carries all of it.
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    // Marker at the last sample: onMarkerReached fires once the entire tone has
                    // played and drives cleanup.
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            // Detached before stop and release so no further position callbacks
                            // reach this listener.
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            // Cleared before the listener runs, so onPlaybackFinished can start
                            // the next send straight away.
                            mIsPlaying = false;

                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    // In stream mode this write blocks until the whole buffer is queued; play()
                    // was called first, so playback runs while it does.
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();
        }
    }

    /**
     * Shared key from the last sendStringWithOTP call; OTP generation uses the argument passed
     * through, not this field.
     */
    private String sKey;

    /**
     * Uses the current time as the moment for the one-time password.
     */
    public void sendStringWithOTP(final String walletSpec, final String bic, final String appid, String sharedKey, String cryptMode) {

        sendStringWithOTP(walletSpec, bic, appid, sharedKey, cryptMode, System.currentTimeMillis());

    }

    /**
     * timeMillis is handed through playTone to TOTPGenerator.getOtp as the moment to compute the
     * password for.
     */
    public void sendStringWithOTP(final String walletSpec, final String bic, final String appid, String sharedKey, String cryptMode, long timeMillis) {
        sKey = sharedKey;
        playTone(walletSpec, bic, appid, sharedKey, cryptMode, timeMillis);

    }

    /**
     * Here the busy guard comes before the time-window check, the reverse of sendString. The
     * wallet id is checked on the caller's thread, and otp is filled before the worker starts
     * because the wallet genTone reads it for DES.
     */
    private void playTone(final String walletSpec, final String bic, final String appid, String sharedKey, String cryptMode, long time) {

        if (mIsPlaying) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();

        }else {

            // A wrong wallet id, key or mode is refused here, before the player counts as playing.
            if (!validate(walletSpec, 0) || !validate(walletSpec, 1)) {
                throw new IllegalArgumentException("Wallet id must be 8 to 14 digits, 0 to 9");
            }

            TOTPGenerator totpGenerator = new TOTPGenerator();
            // Computed on every call, so each play carries a password for the given time.
            otp = totpGenerator.getOtp(sharedKey, cryptMode, time);

            mIsPlaying = true;

            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genTone(walletSpec, bic, appid);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            mIsPlaying = false;

                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();

        }
    }

    /**
     * Fired from the end-of-tone marker handler after the track is released and mIsPlaying is
     * cleared; stop() and the anti-duplication pattern never fire it.
     */
    public interface OnPlaybackFinishedListener {
        void onPlaybackFinished();
    }

    /**
     * Same flow as sendString, playing the numeric frame from genTone(long).
     */
    public void sendBytes(final long toSend) {
        //expiry date check
        long currentTime = System.currentTimeMillis();
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();

        }else {
            if (mIsPlaying) {
                return;
            }

            mIsPlaying = true;
            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genTone(toSend);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            mIsPlaying = false;

                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();
        }
    }

    /**
     * Same flow as sendString, playing the 8-byte status frame.
     */
    public void sendStatus(final boolean successStatus) {
        //expiry date check
        long currentTime = System.currentTimeMillis();
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();

        }else {
            if (mIsPlaying) {
                return;
            }

            mIsPlaying = true;
            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genStatusTone(successStatus);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            mIsPlaying = false;

                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();
        }
    }

    /**
     * Same flow as sendString for an amount, with a text-form check between the busy guard and
     * marking busy.
     */
    public void sendAmount(float amount) {
        //expiry date check
        long currentTime = System.currentTimeMillis();
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();

        }else {
            if (mIsPlaying) {
                return;
            }

            // Float to text by string concatenation: 12.5f gives "12.5" and 0.1f gives "0.1".
            final String amt = amount + "";
            // 1 to 5 digits, a dot, then 1 or 2 digits: "12.5" passes, while "123456.0", "12.345"
            // and exponent forms such as "1.0E7" fail, and a failing amount returns silently
            // without marking busy.
            String regex = "^[0-9]{1,5}[.][0-9]{1,2}$";
            if (!amt.matches(regex)) {
                return;
            }

            mIsPlaying = true;
            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genAmountTone(amt);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            mIsPlaying = false;

                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();
        }
    }

    /**
     * IVR frame: 1 header byte, 6 bytes from encryptAESForIVR over 5 compressed bytes plus a
     * one-byte checksum, and a final byte folding the CRC16 of the encrypted array into 8 bits,
     * for 8 bytes and 16 tones.
     */
    private void genToneForIVR(String toSendString) {
        final int stringBytesLength = 5+1;
        final int bytesCount = stringBytesLength + 2;
        byte []stringAndCRCBytes = new byte[stringBytesLength];
        byte[] stringBytes = Utils.compressStringForIVR(toSendString);
        byte[] stringBytesCRC = Utils.CRC16(stringBytes);
        for (int i=0; i<stringBytesLength-1; i++) {
            stringAndCRCBytes[i] = stringBytes[i];
        }
        for (int i=0; i<1; i++) {
            stringAndCRCBytes[stringBytesLength-1 + i] = (byte) ((0xff&stringBytesCRC[0])+(0xff&stringBytesCRC[1]));
        }
        try {
            stringAndCRCBytes = Utils.encryptAESForIVR(stringAndCRCBytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] bytesToSend = new byte[bytesCount];
        for (int i=0; i<1; i++) {
            if (mRetailerMode) {
                bytesToSend[i] = 0x44;
            } else {
                bytesToSend[i] = 0x11;
            }
        }
        for (int i=1; i<bytesCount-1; i++) {
            bytesToSend[i] = stringAndCRCBytes[i-1];
        }
        byte[] crc16 = Utils.CRC16(stringAndCRCBytes);
        for (int i=bytesCount-1; i<bytesCount; i++) {
            // Runs once, for the last byte. Adding the sign-extended second CRC byte leaves the
            // same low 8 bits as adding it unsigned, so the result is the two CRC bytes summed mod
            // 256, like the inner checksum.
            bytesToSend[i] = (byte) ((0xff&crc16[i-(bytesCount-1)])+crc16[i-(bytesCount-1)+1]) ;
        }
        int []bitQuads = new int[bytesCount * 2];
        for (int i=0; i<bytesCount*2; i++) {
            byte byteToSend = bytesToSend[i/2];
            int halfByteToSend;
            if (i%2 == 0) {
                halfByteToSend = (byteToSend & 0xf0) >> 4;
            } else {
                halfByteToSend = byteToSend & 0x0f;
            }
            bitQuads[i] = halfByteToSend;
        }

        ArrayList<Integer> usedFreqs = new ArrayList<Integer>();

        int freqsToSend[] = new int[bytesCount * 2];
        for (int i=0; i<bitQuads.length; i++) {
            int bitQuad = bitQuads[i];
            int freeCount = 0;
            for (int f=START_FREQ;f<END_FREQ; f++) {
                if (!usedFreqs.contains(f)) {
                    freeCount++;
                }

                if (freeCount - 1 == bitQuad) {
                    freqsToSend[i] = f;
                    usedFreqs.add(f);

                    if (usedFreqs.size() > 8) {
                        usedFreqs.remove(0);
                    }

                    break;
                }
            }
        }

        getToneCommonForIVR(freqsToSend);

    }

    /**
     * IVR playback rate; at 128 samples per hump a hump lasts 16 ms, and the data band's 12 to 35
     * cycles per hump become 750 to 2187.5 Hz.
     */
    private final int mIVRSampleRate = 8000;
    private int ivrSamplesPerHump = 128;
    /**
     * Silent humps between the intro and the data in the IVR layout, against 32 in the 44100 Hz
     * one.
     */
    private int toneGap = 10;

    /**
     * Same layout as getToneCommon with 128-sample humps and a 10-hump gap. For 16 symbols that is
     * 128·24 + 10·128 + 128·7·16 = 18,688 samples, about 2.34 s at 8000 Hz, with the intro
     * sweeping from 43 to 20 cycles per hump, about 2688 down to 1250 Hz.
     */
    private void getToneCommonForIVR(int[] freqsToSend) {
        final int TONE_L_1 = 7;
        final int INTRO_LENGTH = 24;

        mNumSamples = ivrSamplesPerHump * INTRO_LENGTH + toneGap* ivrSamplesPerHump + ivrSamplesPerHump * TONE_L_1 * freqsToSend.length;
        mGeneratedSnd = new byte[mNumSamples * 2];

        for (int i=0; i<mGeneratedSnd.length; i++) {
            mGeneratedSnd[i] = 0;
        }

        int vol = 32000;


        for (int i=START_FREQ; i<END_FREQ; i++) {
            addFreq(mGeneratedSnd, (i-START_FREQ) * ivrSamplesPerHump + (INTRO_LENGTH-24)/2* ivrSamplesPerHump, ivrSamplesPerHump, 43-(i-START_FREQ), vol);
        }

        int mainOffset = INTRO_LENGTH* ivrSamplesPerHump +toneGap* ivrSamplesPerHump;
        for (int i=0; i<freqsToSend.length; i++) {
            int toneOffset = mainOffset + TONE_L_1* ivrSamplesPerHump *i;
            for (int j=0; j<TONE_L_1; j++) {
                addFreq(mGeneratedSnd, toneOffset + j*ivrSamplesPerHump, ivrSamplesPerHump, freqsToSend[i], vol);
            }
        }
    }

    /**
     * Busy guard first, then the time window, as in playTone; the AudioTrack runs at
     * mIVRSampleRate so the 128-sample humps play at 8000 Hz.
     */
    public void sendStringToIVR(final String toSend) {
        if (mIsPlaying) {
            return;
        }

        //expiry date check
        long currentTime = System.currentTimeMillis();
        if (currentTime>getExpiryDateMilliSec(expiryDay) || currentTime<fromTime) {
            Toast.makeText(mContext,"SDK is expired please contact", Toast.LENGTH_SHORT).show();

        }else {
            mIsPlaying = true;
            if (!isAudioVolumeSet) {
                setDeviceVolume(DEFAULT_AUDIO_VOLUME_FOR_CUSTOMER);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    genToneForIVR(toSend);

                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            mIVRSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            mNumSamples * 2, AudioTrack.MODE_STREAM);
                    mAudioTrack.setNotificationMarkerPosition(mNumSamples);
                    mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack audioTrack) {
                            mAudioTrack.setPlaybackPositionUpdateListener(null);

                            try {
                                mAudioTrack.stop();
                            } catch (IllegalStateException e) {
                                // Ignore if not initialized.
                            }
                            mAudioTrack.release();
                            mIsPlaying = false;
                            if (mOnPlaybackFinishedListener != null) {
                                mOnPlaybackFinishedListener.onPlaybackFinished();
                            }
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack audioTrack) {

                        }
                    });
                    mAudioTrack.play();
                    mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
                }
            });
            thread.start();
        }
    }

    /**
     * Integer percentage of the music stream maximum, rounded down: with a maximum of 15, 50 gives
     * 7 and 16 gives 2. Flags 0 shows no volume UI, and the setting changes the device's music
     * stream volume, not just this player's.
     */
    public void setDeviceVolume(int loudPercentage) {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = maxVolume * loudPercentage / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        isAudioVolumeSet = true;
    }

    /**
     * Releases the current track and clears mIsPlaying without firing onPlaybackFinished; it does
     * not quit the anti-duplication thread, which stopAntiDuplicationPattern does.
     */
    public void stop() {
        if (mIsPlaying) {
            // A send's thread may not have made its track yet: the last one is released, or none is.
            releaseAudioTrack();
            mIsPlaying = false;
        }
    }


    /**
     * Adds expDays whole days to fromTime. The long literals keep the product in 64-bit
     * arithmetic, which matters past about 24 days, where the millisecond count exceeds the int
     * range. For 2 days: 2 × 86,400,000 = 172,800,000 ms.
     */
    private long getExpiryDateMilliSec(int expDays){
        long ems=fromTime;
        ems+=expDays*24l*60l*60l*1000l;
        return(ems);
    }

}
