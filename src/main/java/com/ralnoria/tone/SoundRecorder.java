/*
 * Listens on the microphone for data sent as a sequence of audio tones, decodes it, and hands the
 * result to a listener. startRecording picks a record mode and an expected sender, sizes a rolling
 * window of per-frame band magnitudes, and starts a thread that reads 256-sample PCM blocks, runs
 * an FFT on each block and on a half-overlapping midpoint block, and passes 32 bin magnitudes to
 * processFreqs. processFreqs shifts and smooths the window, updates per-band peak levels, and
 * calls the decoder for the active mode on every frame. Each decoder turns one frame per tone into
 * a 4-bit value, checks a four-tone preamble for the chosen sender, assembles bytes, verifies a
 * CRC, and on success stops recording and calls back. The mode flags, the window and the peak
 * table are written by startRecording or stopRecording and read by the reader thread.
 */
package com.ralnoria.tone;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.util.ArrayList;

public class SoundRecorder {

    //--------- Constants --------------------------//
    public static final int STRING_RECORD_MODE = 0;
    /**
     * Record modes accepted by startRecording; any value outside
     * STRING_RECORD_MODE..TXN_STRING_RECORD_MODE makes it return without recording.
     * TXN_STRING_RECORD_MODE runs the string decoder but splits the payload into a hex transaction
     * id and digits.
     */
    public static final int BYTES_RECORD_MODE = 1;
    public static final int STATUS_RECORD_MODE = 2;
    public static final int AMOUNT_RECORD_MODE = 3;
    public static final int TXN_STRING_RECORD_MODE = 4;
    //----------------------------------------------//

    private static final int FREQUENCY_LOWEST = 12;
    /**
     * Bins 12..43 of the 256-point FFT are kept, FREQUENCY_COUNT of them; at 44100 Hz each bin is
     * about 172.3 Hz wide, so the kept range is roughly 2.07 to 7.4 kHz. Bands 0..23 of that range
     * carry data; bands 24..31 are only read by isDuplicated.
     */
    private static final int FREQUENCY_HIGHEST = 43;
    private static final int FREQUENCY_COUNT = 32;
    /**
     * Samples per read and per FFT. A block lasts about 5.8 ms, and because a midpoint block is
     * also transformed, one spectrum frame is produced every 128 samples, about 2.9 ms.
     */
    private static final int FFT_BUFFER_LENGTH = 256;

    /**
     * isDuplicated examines this many frames and also reads 11 frames past each one, so it needs
     * at least 550 window entries; only the string window, 560 entries, is that long.
     */
    private static final int DUPLICATION_FRAME_LENGTH = 539;
    /**
     * A band's last detected peak is forgotten once the scan is more than 480 frames past it.
     */
    private static final int DUPLICATION_BOOSTS_DISTANCE = 480;

    /**
     * listenFrom selects which preamble is required: every one of the first four tones must decode
     * to 1 for a customer, 4 for a retailer and 2 for a POS sender. POS payloads also skip
     * decryption.
     */
    public static final int SENDER_CUSTOMER = 4;
    public static final int SENDER_RETAILER = SENDER_CUSTOMER + 1;
    public static final int SENDER_POS = SENDER_CUSTOMER + 2;
    private int listenFrom = SENDER_CUSTOMER;

    /**
     * Start of the allowed time window in epoch milliseconds; startRecording refuses to run before
     * it or after fromTime plus expiryDay days.
     */
    private  long fromTime = 1432356389990L;

    //----------------------------------------
    // Allowed time for playback
    //----------------------------------------
    private int expiryDay = 2; //allowed time frame from 1432356389990L for playback

    /**
     * The long variant is used only by bytes mode; string, status and amount modes use the string
     * variant. Volume is the average scaled band magnitude, clamped to 32767.
     */
    public interface OnDataFoundListener {
        void onDataFound(long data, int senderIdentity, short volume);
        void onDataFound(String data, int senderIdentity, boolean duplicated, short volume);
    }
    /**
     * Written only when a preamble check rejects a frame, with the current listenFrom value; the
     * callbacks pass whatever it holds at that moment.
     */
    private int senderIdentity;
    private OnDataFoundListener mOnDataFoundListener;



    public void setOnDataFoundListener(OnDataFoundListener onDataFoundListener) {
        mOnDataFoundListener = onDataFoundListener;
    }

    /**
     * Decoders drop a message whose average volume is below this. Magnitudes come from a square
     * root and are never negative, so the default -1 accepts everything.
     */
    private short mVolumeThreshold = -1;
    public void setVolumeThreshold(short volumeThreshold) {
        mVolumeThreshold = volumeThreshold;
    }

    private boolean mStringRecording = false;
    /**
     * Frames per half tone; one tone spans mToneLength * 2 = 14 frames, and decoders sample one
     * window entry per tone, so i / 14 is the tone index.
     */
    private int mToneLength;
    /**
     * Tone count of a string message. It stays 40 in every mode, so the peak-table period computed
     * in processFreqs does not depend on the mode.
     */
    private int mDataQuadsCount;
    private boolean mBytesRecording = false;
    private boolean mAmountRecording = false;
    private boolean mStatusRecording = false;
    /**
     * Rolling window of per-frame magnitudes, oldest at index 0. Its length is fixed by the mode:
     * 560 entries (40 tones) for strings, 336 (24 tones) for bytes, 224 (16 tones) for amount and
     * status.
     */
    private ArrayList<double[]> mFreqStream;

    private Context mContext;

    double maxVol = 0;

    /**
     * Frames processed since startRecording; the peak table is only updated after 100 frames, and
     * the count also drives the peak-table rollover.
     */
    private int mFramesCount;

    /**
     * A window entry holds the sum of 11 frames, so dividing by AVERAGE_VOLUME_COUNT gives a
     * per-frame magnitude, which is then further divided by FFT_VOLUME_MULTIPLIER for the reported
     * volume.
     */
    private static final int FFT_VOLUME_MULTIPLIER = 32;
    private static final int AVERAGE_VOLUME_COUNT = 11;


    /**
     * Mutable holder so getStrongestFreq can return both a band index and its magnitude; each
     * decoder reuses one instance for all tones of a pass.
     */
    private static class StrongestFrequencyVolume {
        public double volume;
    }

    /**
     * Picks, among bands 0..23 not in mUsedFreqs, the band loudest relative to its recorded peak
     * in mFreqsMaxArray column 0. mUsedFreqs never holds more than 8 distinct bands, so at least
     * 16 remain and a band is always found.
     */
    private int getStrongestFreq(double[] freqs, StrongestFrequencyVolume volumeOut) {

        int res = -1;
        for (int i = 0; i < 24; i++) {
            if (mUsedFreqs.contains(i))
                continue;
            // Compares freqs[i]/peak[i] with freqs[res]/peak[res] by cross-multiplying, which
            // avoids dividing by a zero peak. Example: band 3 at 50 with peak 100 beats band 7 at
            // 80 with peak 200, since 50*200 = 10000 > 80*100 = 8000. While all peaks are 0, every
            // product is 0 and the first free band wins.
            if ((res == -1) || (freqs[i] * mFreqsMaxArray[res][0] > freqs[res] * mFreqsMaxArray[i][0])) {
                res = i;
                if (volumeOut != null)
                    volumeOut.volume = freqs[i];
            }
        }

        // The stored magnitude is the raw sum from the window entry, so it is scaled here, after
        // the loop, to the reported per-frame level.
        volumeOut.volume /= AVERAGE_VOLUME_COUNT;
        volumeOut.volume /= FFT_VOLUME_MULTIPLIER;

        return res;

    }

    /**
     * Turns the strongest free band into its rank among free bands, then marks it used so the next
     * tone excludes it. Example: with bands 0, 2 and 5 used and band 6 strongest, the free bands
     * up to 6 are 1, 3, 4 and 6, giving 4 - 1 = 3. Because the result depends on earlier tones,
     * every decoder clears mUsedFreqs before its first tone.
     */
    private int getBitQuad(double[] freqs, StrongestFrequencyVolume strongestFrequencyVolume) {

        int freq = getStrongestFreq(freqs, strongestFrequencyVolume); //usedFreqs are not taken.
        int freeCount = 0;
        for (int i = 0; i <= freq; i++) {
            if (mUsedFreqs.contains(i) == false)
                freeCount++;
        }

        useFreq(freq);
        return freeCount - 1;

    }

    /**
     * Keeps the last eight chosen bands; remove(0) is the index overload on ArrayList<Integer>, so
     * it drops the oldest entry, not the value 0.
     */
    private void useFreq(int freq) {

        mUsedFreqs.add(freq);
        if (mUsedFreqs.size() > 8)
            mUsedFreqs.remove(0);

    }

    /**
     * Per-band peak levels for bands 0..23. Column 0 is the reference used by getStrongestFreq;
     * column 1 collects the peak since the last rollover in processFreqs, where it replaces column
     * 0. Both are raised by any louder frame once 100 frames have passed.
     */
    private double[][] mFreqsMaxArray = new double[24][2];
    private ArrayList<Integer> mUsedFreqs = new ArrayList<Integer>();

    /**
     * 4-bit values by tone index; 104 entries exceed the longest message of 40 tones.
     */
    private int[] mBitQuads = new int[104];


    /**
     * 539 rows of 8 upper-band sums, allocated in startRecording only when anti-duplication mode
     * is on.
     */
    private ArrayList<double[]> mDuplicationFrame;

    // index of frame . Collects mostly dominant frequencies. param: number of dominant freq.
    private double getNoiseLevel(int i, int layer) {

        // Selects the layer strongest of the 8 bands in row i by repeated maximum search, then
        // returns the strongest of the remaining bands, so the estimate ignores the loudest ones.
        // Example with layer 4 and row values 9,1,7,3,8,2,6,5: bands 0, 4, 2 and 6 are taken and
        // the result is 5. layer must be below 8 so at least one band is left.
        int[] maxIdx = new int[layer];
        for (int m = 0; m < layer; m++) {
            maxIdx[m] = -1;
        }

        for (int m = 0; m < layer; m++) {
            // 8 is number of freqs
            for (int j = 0; j < 8; j++) {
                boolean doContinue = false;

                // Skips bands already chosen for a higher rank.
                for (int n = 0; n < m; n++) {
                    if (maxIdx[n] == j)
                        doContinue = true;
                }

                if (doContinue)
                    continue;
                if ((maxIdx[m] == -1) || (mDuplicationFrame.get(i)[maxIdx[m]] < mDuplicationFrame.get(i)[j])) {
                    maxIdx[m] = j;
                }
            }

        }
        int maxId = -1;

        for (int j = 0; j < 8; j++) {
            boolean doContinue = false;
            for (int n = 0; n < layer; n++) {
                if (maxIdx[n] == j)
                    doContinue = true;
            }
            if (doContinue)
                continue;
            if ((maxId == -1) || (mDuplicationFrame.get(i)[maxId] < mDuplicationFrame.get(i)[j])) {
                maxId = j;
            }
        }

        return mDuplicationFrame.get(i)[maxId];

    }

    /**
     * Fills each row with the sum of bands 24..31 from window entries i and i + 11, then scans for
     * isolated peaks per band. Returns true when one band shows two peaks between 20 and 480
     * frames apart.
     */
    private boolean isDuplicated() {

        boolean out = false;

        for (int i = 0; i < DUPLICATION_FRAME_LENGTH; i++) {
            for (int j = 0; j < 8; j++) {
                // sum of the upper 8 bands of two frames 11 apart
                mDuplicationFrame.get(i)[j] = mFreqStream.get(i)[24 + j] + mFreqStream.get((i + 11))[24 + j];
            }
        }


        int[] lastBoostIdx = new int[8];
        for (int i = 0; i < 8; i++) {
            lastBoostIdx[i] = -1;
        }

        // Starting at 15 and stopping 15 before the end keeps the neighbour reads at i - 15 and i
        // + 15 inside rows 0..538.
        for (int i = 15; i < DUPLICATION_FRAME_LENGTH - 15; i++) {

            for (int f = 0; f < 8; f++) {
                if (lastBoostIdx[f] != -1) {
                    if (i - lastBoostIdx[f] > DUPLICATION_BOOSTS_DISTANCE) {
                        lastBoostIdx[f] = -1;
                    }
                }
            }

            double noiseLevel = getNoiseLevel(i, 4);

            for (int f = 0; f < 8; f++) {
                double checkedVolume = mDuplicationFrame.get(i)[f];
                // A candidate must be more than 2.5 times the noise level of its row from
                // getNoiseLevel.
                if (checkedVolume / noiseLevel > 2.5) {
                    double left = checkedVolume;
                    double right = checkedVolume;
                    boolean havePeak = true;
                    for (int j = 1; j <= 5; j++) {
                        // Steps outward in 3-frame averages: for j = 1 the left average covers
                        // i-3..i-1 and the right covers i+1..i+3. A peak needs both sides to keep
                        // falling at every step.
                        double newLeft = (mDuplicationFrame.get(i - j * 3)[f] + mDuplicationFrame.get(i - j * 3 + 1)[f] + mDuplicationFrame.get(i - j * 3 + 2)[f]) / 3.0;
                        double newRight = (mDuplicationFrame.get(i + j * 3)[f] + mDuplicationFrame.get(i + j * 3 - 1)[f] + mDuplicationFrame.get(i + j * 3 - 2)[f]) / 3.0;
                        if (newLeft > left)
                            havePeak = false;
                        if (newRight > right)
                            havePeak = false;
                        left = newLeft;
                        right = newRight;

                        // At the outermost step, 13 to 15 frames away, both averages must have
                        // dropped to at most 70% of the peak volume.
                        if (j == 5) {
                            if (left / checkedVolume > 0.7)
                                havePeak = false;
                            if (right / checkedVolume > 0.7)
                                havePeak = false;
                        }

                    }

                    if (havePeak) {
                        // A peak within 20 frames of the band's last one is ignored and does not
                        // move the marker; a later one while the marker is still set flags
                        // duplication.
                        if ((lastBoostIdx[f] == -1) || (i - lastBoostIdx[f] >= 20)) {
                            if (lastBoostIdx[f] != -1)
                                out = true;
                            lastBoostIdx[f] = i;
                        }
                    }
                }
            }

        }

        return out;
    }

    /**
     * Decodes a string message from the 40-tone window: tones 0..3 preamble, tones 4..35 carry 16
     * bytes, tones 36..39 a CRC16 over them. The 16 bytes are decrypted unless the sender is POS,
     * then split into 14 data bytes and a 2-byte inner CRC. Runs on every frame, so a message is
     * found when the window shifts into alignment with it.
     */
    private void processStream() {

        mUsedFreqs.clear();

        StrongestFrequencyVolume sfv = new StrongestFrequencyVolume();
        double averageVolume = 0;

        //split stream to bit quads

        for (int i = 0; i < mFreqStream.size(); i += mToneLength * 2) { //for each tone

            int bitQuad = getBitQuad(mFreqStream.get(i), sfv);
            averageVolume += sfv.volume;

            // Any preamble tone not matching the expected value aborts this attempt; the next
            // frame retries with the window shifted by one.
            if (listenFrom == SENDER_CUSTOMER && (i / (mToneLength * 2)) < 4) {
                if (bitQuad != 1) {
                    senderIdentity= SENDER_CUSTOMER;
                    return;
                }
            }


            if(listenFrom == SENDER_RETAILER && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 4){
                    senderIdentity = SENDER_RETAILER;
                    return;
                }
            }

            if(listenFrom == SENDER_POS && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 2){
                    senderIdentity = SENDER_POS;
                    return;
                }

            }

            mBitQuads[i / (mToneLength * 2)] = bitQuad;
        }

        // Divides by the tone count, 560 / 14 = 40.
        averageVolume /= (mFreqStream.size() / (mToneLength * 2));

        if (mVolumeThreshold > averageVolume)
            return;

        // 40 / 2 - 4 = 16 bytes, two tones per byte after the four preamble tones.
        byte[] out = new byte[((mDataQuadsCount / 2) - 4)];
        for (int i = 0; i < out.length; i++) {
            int high = mBitQuads[4 + i * 2];
            int low = mBitQuads[4 + i * 2 + 1];
            // Example: high nibble 10 and low nibble 3 give 0xA3.
            out[i] = (byte) ((high << 4) | low); //move 4 bits high to left, then or with low.
        }

        byte[] crc16original = new byte[2];
        for (int i = 0; i < 2; i++) {  //read crc from the stream
            // The CRC nibbles follow the payload at tones 4 + 32 = 36 through 39.
            int high = mBitQuads[4 + out.length * 2 + i * 2];
            int low = mBitQuads[4 + out.length * 2 + i * 2 + 1];
            crc16original[i] = (byte) ((high << 4) | low);
        }

        byte[] crc16calculated = Utils.CRC16(out);

        boolean crcMatch = true;
        for (int i = 0; i < 2; i++) {
            if (crc16original[i] != crc16calculated[i]) {
                crcMatch = false; //if crc bytes do not match.
            }
        }

        if (!crcMatch) {
            return;
        }

        try {


            // Any exception from this block is printed and the attempt is dropped.
            if(listenFrom != SENDER_POS) {
                out = Utils.decryptAES(out);
            }

            byte[] data = new byte[14];
            byte[] innerOrigCRC = new byte[2];

            // Reads 16 bytes of the decrypted block; a shorter result raises an index exception
            // that the catch below swallows.
            for (int i = 0; i < data.length; i++) data[i] = out[i];
            for (int i = 0; i < innerOrigCRC.length; i++)
                innerOrigCRC[i] = out[data.length + i]; //CRC insert in the 15th and 16th index

            byte[] innerCalcCRC = Utils.CRC16(data);

            boolean innerCRCmatch = true;
            for (int i = 0; i < innerOrigCRC.length; i++) {
                if (innerOrigCRC[i] != innerCalcCRC[i]) {
                    innerCRCmatch = false;
                }
            }


            boolean duplicated = false;
            // Startup forces anti-duplication off outside string modes, because isDuplicated needs
            // the 560-entry string window.
            if (mAntiDuplicationMode) {
                duplicated = isDuplicated();
            }


            if (innerCRCmatch) { //if crc match,

                String outString = "";
                // For transaction mode, the first 8 bytes become the hex transaction id and the
                // remaining 6 bytes are decompressed into 12 digits, concatenated after the id.
                if (otpEncrypted) {

                    byte[] walletinfo = new byte[8];
                    for (int i = 0; i < walletinfo.length; i++) walletinfo[i] = data[i];

                    byte[] remainingData = new byte[data.length - walletinfo.length];
                    for (int i = walletinfo.length; i < data.length; i++)
                        remainingData[i - walletinfo.length] = data[i];

                    String transid = Utils.getHex(walletinfo);

                    String otp = Utils.decompressDigits(remainingData, 12); // decompress bytes to digits

                    outString = transid + otp;

                } else {
                    outString = Utils.decompressPlainString(data);
                }

                // Releases the microphone before the callback; the reader thread then finds
                // mAudioRecord no longer equal to its captured record and exits.
                stopRecording(); //stop audio recording

                short volume=(short)averageVolume;
                // Averages above 32767 would wrap in the short cast, so they are replaced by
                // 32767.
                if(averageVolume > 0x7FFF) volume=0x7FFF;

                if (mOnDataFoundListener != null) {
                    isRecording = false;
                    otpEncrypted = false;
                    resetRecordMode();
                    mOnDataFoundListener.onDataFound(outString, senderIdentity, duplicated, volume);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decodes a 24-tone message: preamble, 8 bytes at tones 4..19, CRC16 at tones 20..23. Unless
     * the sender is POS, the 8 bytes go through Utils.decryptDES; then 7 data bytes are checked
     * against a 1-byte inner check and packed into a long.
     */
    private void processStreamBytes() {

        mUsedFreqs.clear();

        StrongestFrequencyVolume sfv = new StrongestFrequencyVolume();
        double averageVolume = 0;
        for (int i = 0; i < mFreqStream.size(); i += mToneLength * 2) {

            int bitQuad = getBitQuad(mFreqStream.get(i), sfv);
            averageVolume += sfv.volume;
            if(listenFrom == SENDER_CUSTOMER && (i / (mToneLength * 2)) < 4) {
                if (bitQuad != 1) {
                    senderIdentity = SENDER_CUSTOMER;
                    return;
                }
            }

            if(listenFrom == SENDER_RETAILER && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 4){
                    senderIdentity = SENDER_RETAILER;
                    return;
                }
            }

            if(listenFrom == SENDER_POS && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 2){
                    senderIdentity = SENDER_POS;
                    return;
                }

            }



            mBitQuads[i / (mToneLength * 2)] = bitQuad;
        }
        averageVolume /= (mFreqStream.size() / (mToneLength * 2));
        if (mVolumeThreshold > averageVolume)
            return;

        byte[] out = new byte[8];
        for (int i = 0; i < out.length; i++) {
            int high = mBitQuads[4 + i * 2];
            int low = mBitQuads[4 + i * 2 + 1];
            out[i] = (byte) ((high << 4) | low);
        }

        byte[] crc16original = new byte[2];
        for (int i = 0; i < 2; i++) {
            int high = mBitQuads[20 + i * 2];
            int low = mBitQuads[20 + i * 2 + 1];
            crc16original[i] = (byte) ((high << 4) | low);
        }

        byte[] crc16calculated = Utils.CRC16(out);

        boolean crcMatch = true;
        for (int i = 0; i < 2; i++) {
            if (crc16original[i] != crc16calculated[i]) {
                crcMatch = false;
            }
        }


        if (crcMatch) {
            try {

                if(listenFrom != SENDER_POS){
                    out = Utils.decryptDES(out);
                }

                byte[] data = new byte[7];
                byte[] innerOrigCRC = new byte[1];

                for (int i = 0; i < data.length; i++) data[i] = out[i];
                for (int i = 0; i < innerOrigCRC.length; i++)
                    innerOrigCRC[i] = out[data.length + i];


                byte[] innerCalcCRC = Utils.CRC16(data);

                boolean innerCRCmatch = true;
                // The inner check byte is the low 8 bits of the sum of the two CRC16 bytes; for
                // CRC bytes 0x12 and 0xF0 the sum is 0x102, giving 0x02.
                if (innerOrigCRC[0] != (byte) ((innerCalcCRC[0] & 0xFF) + (innerCalcCRC[1] & 0xFF))) {
                    innerCRCmatch = false;
                }
                if (innerCRCmatch) {

                    stopRecording();

                    long outLong = 0;
                    for (int i = 0; i < 7; i++) {
                        // Big-endian: data[0] lands in bits 48..55, data[6] in bits 0..7. Masking
                        // with 0xFFL stops negative bytes from sign-extending over higher bits.
                        outLong |=  ((data[i] & 0xFFL) << ((6 - i) * 8));
                    }

                    short volume=(short)averageVolume;
                    if(averageVolume > 0x7FFF) volume=0x7FFF;


                    if (mOnDataFoundListener != null) {
                        isRecording = false;
                        resetRecordMode();
                        mOnDataFoundListener.onDataFound(outLong, senderIdentity, volume);
                    }
                }
            }   catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a 16-tone status message: preamble, 4 bytes at tones 4..11, CRC16 at tones 12..15.
     * No decryption or inner check is applied; the result is reported as the string "true" or
     * "false" with duplicated set to false.
     */
    private void processStreamStatus() {

        mUsedFreqs.clear();

        StrongestFrequencyVolume sfv = new StrongestFrequencyVolume();
        double averageVolume = 0;

        for (int i = 0; i < mFreqStream.size(); i += mToneLength * 2) {
            int bitQuad = getBitQuad(mFreqStream.get(i), sfv);
            averageVolume += sfv.volume;
            if(listenFrom == SENDER_CUSTOMER && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 1) {
                    senderIdentity = SENDER_CUSTOMER;
                    return;
                }
            }

            if(listenFrom == SENDER_RETAILER && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 4){
                    senderIdentity = SENDER_RETAILER;
                    return;
                }
            }

            if(listenFrom == SENDER_POS && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 2){
                    senderIdentity = SENDER_POS;
                    return;
                }

            }

            mBitQuads[i / (mToneLength * 2)] = bitQuad;
        }
            averageVolume /= (mFreqStream.size() / (mToneLength * 2));
            if (mVolumeThreshold > averageVolume)
                return;

            byte[] out = new byte[4];
            for (int i = 0; i < out.length; i++) {
                int high = mBitQuads[4 + i * 2];
                int low = mBitQuads[4 + i * 2 + 1];
                out[i] = (byte) ((high << 4) | low);
            }

            byte[] crc16original = new byte[2];
            for (int i = 0; i < 2; i++) {
                int high = mBitQuads[12 + i * 2];
                int low = mBitQuads[12 + i * 2 + 1];
                crc16original[i] = (byte) ((high << 4) | low);
            }

            byte[] crc16calculated = Utils.CRC16(out);

            boolean crcMatch = true;
            for (int i = 0; i < 2; i++) {
                if (crc16original[i] != crc16calculated[i]) {
                    crcMatch = false;
                }
            }


            if (crcMatch) {
                // Only bit 0 of the fourth byte is read; the other payload bits are ignored.
                boolean status = (out[3] & 0b00000001) != 0;

                stopRecording();
                short volume=(short)averageVolume;
                if(averageVolume > 0x7FFF) volume=0x7FFF;

                if (mOnDataFoundListener != null) {
                    isRecording = false;
                    resetRecordMode();
                    mOnDataFoundListener.onDataFound(((status) ? "true" : "false"), senderIdentity, false,volume);
                }
            }

    }

    /**
     * Same 16-tone layout and CRC check as the status decoder; the 4 payload bytes are turned into
     * text by Utils.decompressAmountString with 8 as its second argument, and reported with
     * duplicated set to false.
     */
    private void processStreamAmount(){
        mUsedFreqs.clear();

        StrongestFrequencyVolume sfv = new StrongestFrequencyVolume();
        double averageVolume = 0;

        //split stream to bit quads
        for (int i = 0; i < mFreqStream.size(); i += mToneLength * 2) { //for each tone

            int bitQuad = getBitQuad(mFreqStream.get(i), sfv);
            averageVolume += sfv.volume;

            if (listenFrom == SENDER_CUSTOMER && (i / (mToneLength * 2)) < 4) {
                if (bitQuad != 1) {
                    senderIdentity= SENDER_CUSTOMER;
                    return;
                }
            }


            if(listenFrom == SENDER_RETAILER && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 4){
                    senderIdentity = SENDER_RETAILER;
                    return;
                }
            }

            if(listenFrom == SENDER_POS && (i / (mToneLength * 2)) < 4){
                if(bitQuad != 2){
                    senderIdentity = SENDER_POS;
                    return;
                }

            }

            mBitQuads[i / (mToneLength * 2)] = bitQuad;
        }

        averageVolume /= (mFreqStream.size() / (mToneLength * 2));

        if (mVolumeThreshold > averageVolume)
            return;

        byte[] out = new byte[4];

        for (int i = 0; i < 4 ; i++) {
            int high = mBitQuads[4+i * 2];
            int low = mBitQuads[4+i * 2 + 1];
            out[i] = (byte) ((high << 4) | low);
        }

        byte[] crc16original = new byte[2];
        for (int i = 0; i < 2; i++) {
            int high = mBitQuads[12+i * 2];
            int low = mBitQuads[12+i * 2 + 1];
            crc16original[i] = (byte) ((high << 4) | low);
        }

        byte[] crc16calculated = Utils.CRC16(out);

        //Verify the received CRC
        boolean crcMatch = true;
        for (int i = 0; i < 2; i++) {
            if (crc16original[i] != crc16calculated[i]) {
                crcMatch = false; //if crc bytes do not match.
            }
        }



        if(crcMatch){
            String amount = Utils.decompressAmountString(out, 8);
            stopRecording();

            short volume=(short)averageVolume;
            if(averageVolume > 0x7FFF) volume=0x7FFF;

            if(mOnDataFoundListener != null){
                isRecording = false;
                resetRecordMode();
                mOnDataFoundListener.onDataFound(amount, senderIdentity, false, volume);
            }

        }
    }


    //-------------------------------------------------------------------------
    private final int mSampleRate = 44100;
    /**
     * Non-null only while recording. The reader thread compares it, under the lock, with its own
     * captured instance to decide when to exit.
     */
    private AudioRecord mAudioRecord;
    private FFT mFFT;

    /**
     * Set by startRecording and cleared on stop or success; startRecording returns early while it
     * is true.
     */
    private boolean isRecording = false;

    /**
     * When on, a SoundPlayer plays a pattern during listening and processStream runs isDuplicated.
     */
    private boolean mAntiDuplicationMode;
    private boolean mRetailerMode = false;
    /**
     * Set only by TXN_STRING_RECORD_MODE; selects the transaction-id and digits split in
     * processStream, and is cleared on stop and after a string result.
     */
    private boolean otpEncrypted = false;

    public SoundRecorder(Context context){
        mContext = context;
    }

    /**
     * Returns a new recorder on each call, built on the manager's context.
     */
    static SoundRecorder getInstance(RalnoRiaManager manager) {
        return new SoundRecorder(manager.context);
    }

    /**
     * With every flag false, processFreqs would fall through to processStreamStatus, but it
     * returns early once mAudioRecord is null after a stop.
     */
    private void resetRecordMode() {
        mStringRecording = false;
        mBytesRecording = false;
        mAmountRecording = false;
        mStatusRecording = false;
    }

    /**
     * Flags are cleared outside the lock; stopping, releasing and nulling the record happen inside
     * it, so they never overlap a read the reader thread performs under the same lock. Calling it
     * when not recording only clears flags.
     */
    public void stopRecording() {

        isRecording = false;

        resetRecordMode();

        synchronized (this) {
            if (mAudioRecord == null) {
                return;
            } else {
                mAudioRecord.stop();
                mAudioRecord.release();
                isRecording = false;
                otpEncrypted = false;
                mAudioRecord = null;

                if (mAntiDuplicationMode) {
                    mAntiDuplicationSoundPlayer.stopAntiDuplicationPattern();
                }

            }
        }
    }

    private SoundPlayer mAntiDuplicationSoundPlayer;
    /**
     * Returns without recording when already recording, when the mode or sender is out of range,
     * or when the clock is outside the allowed window (shown as a toast). Otherwise sets mode
     * flags and sender, optionally starts the anti-duplication player, sizes the window, clears
     * the peak table, opens the microphone and starts the reader thread.
     */
    public void startRecording(int recordMode, int from, boolean antiDuplicationMode, int antiDuplicationVolume, int deviceVolume) {

        if(isRecordingOn()) return;

        if(recordMode > TXN_STRING_RECORD_MODE || recordMode < STRING_RECORD_MODE) return;
        if(from > SENDER_POS || from < SENDER_CUSTOMER) return;

        long currentTime = System.currentTimeMillis();

        // Allowed window is fromTime to fromTime + expiryDay days; with 2 days that is 172,800,000
        // ms.
        if(currentTime > getExpiryDateMilliSec(expiryDay) || currentTime < fromTime){
            Toast.makeText(mContext, "SDK is expired please contact", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (recordMode) {
            case STRING_RECORD_MODE:
                mStringRecording = true;
                otpEncrypted = false;
                break;

            case BYTES_RECORD_MODE:
                mBytesRecording = true;
                break;

            case STATUS_RECORD_MODE:
                mStatusRecording = true;
                break;
            case AMOUNT_RECORD_MODE:
                mAmountRecording = true;
                break;
            case TXN_STRING_RECORD_MODE:
                mStringRecording = true;
                otpEncrypted = true;
                break;
        }

        switch (from){
            case SENDER_CUSTOMER:
                listenFrom = SENDER_CUSTOMER;
                break;
            case SENDER_RETAILER:
                listenFrom = SENDER_RETAILER;
                break;
            case SENDER_POS:
                listenFrom = SENDER_POS;
                break;
        }

            isRecording = true;

            // Anti-duplication is forced off outside string modes, because only the string window
            // is long enough for isDuplicated.
            if (mStringRecording == false) {
                antiDuplicationMode = false;
            }

            mAntiDuplicationMode = antiDuplicationMode;
            if (mAntiDuplicationMode) {
                mAntiDuplicationSoundPlayer = new SoundPlayer(mContext);
                mAntiDuplicationSoundPlayer.setDeviceVolume(deviceVolume);
                mAntiDuplicationSoundPlayer.playAntiDuplicationPattern(antiDuplicationVolume);

                mDuplicationFrame = new ArrayList<double[]>();
                for (int i = 0; i < DUPLICATION_FRAME_LENGTH; i++) {
                    mDuplicationFrame.add(new double[8]);
                }
            }

            mFramesCount = 0;
            mFreqStream = new ArrayList<double[]>();
            // 7 frames per half tone makes a tone 14 frames of 128 samples, about 40.6 ms at 44100
            // Hz.
            mToneLength = 7;
            mDataQuadsCount = 40;

            if (mStringRecording) {
                // 7 * 2 * 40 = 560 entries, one string message.
                for (int i = 0; i < mToneLength * 2 * mDataQuadsCount; i++) {
                    mFreqStream.add(new double[FREQUENCY_COUNT]);
                }
            } else if (mBytesRecording) {
                // 7 * 2 * 24 = 336 entries, 24 tones for the bytes layout.
                for (int i = 0; i < mToneLength * 2 * 12 * 2; i++) {
                    mFreqStream.add(new double[FREQUENCY_COUNT]);
                }
            } else if (mAmountRecording) {
                // 7 * 2 * 16 = 224 entries, 16 tones for the amount layout; the status branch
                // below uses the same size.
                for(int i=0;i< mToneLength * 2 * 8 * 2; i++){
                    mFreqStream.add(new double[FREQUENCY_COUNT]);
                }
            }else if(mStatusRecording){
                for(int i=0;i< mToneLength * 2 * 8 * 2; i++){
                    mFreqStream.add(new double[FREQUENCY_COUNT]);
                }
            }

            // Clearing the peaks means that during the first 100 frames getStrongestFreq picks the
            // first free band.
            for (int i = 0; i < 24; i++) {
                mFreqsMaxArray[i][0] = 0.0;
                mFreqsMaxArray[i][1] = 0.0;
            }

            mFFT = new FFT(FFT_BUFFER_LENGTH);

            // Mono 16-bit microphone input at 44100 Hz with a 50000-byte buffer.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 50000);
            // Captured so the thread can tell whether this recording has been stopped or replaced.
            final AudioRecord record = mAudioRecord;


            // Double buffering: buf1 holds the previous block and buf2 the newest. bufMid joins
            // the second half of the previous block with the first half of the new one, so each
            // read yields two spectrum frames, 128 samples apart.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    short[] buf1 = new short[FFT_BUFFER_LENGTH];
                    short[] buf2 = new short[FFT_BUFFER_LENGTH];
                    short[] bufMid = new short[FFT_BUFFER_LENGTH];

                    // The first read primes buf2 so the loop always has a previous block to pair
                    // with.
                    synchronized (SoundRecorder.this) {
                        if (mAudioRecord != record) {
                            return;
                        } else {
                            mAudioRecord.startRecording();
                            mAudioRecord.read(buf2, 0, buf2.length);

                        }

                    }


                    double[] x = new double[FFT_BUFFER_LENGTH];
                    double[] y = new double[FFT_BUFFER_LENGTH];
                    double[] freqs = new double[FREQUENCY_COUNT];

                    while (true) {
                        // Swapping makes the last block buf1 and frees the old buf1 for the next
                        // read.
                        short[] bufTmp = buf1;
                        buf1 = buf2;
                        buf2 = bufTmp;

                        synchronized (SoundRecorder.this) {
                            if (mAudioRecord != record) {
                                return;
                            } else {
                                // Read under the lock so stopRecording cannot release the record
                                // mid-read.
                                mAudioRecord.read(buf2, 0, buf2.length);

                            }
                        }

                        //center buf
                        for (int i = (FFT_BUFFER_LENGTH / 2); i < FFT_BUFFER_LENGTH; i++) {
                            bufMid[i - (FFT_BUFFER_LENGTH / 2)] = buf1[i];
                        }
                        for (int i = 0; i < (FFT_BUFFER_LENGTH / 2); i++) {
                            bufMid[i + (FFT_BUFFER_LENGTH / 2)] = buf2[i];
                        }
                        for (int i = 0; i < FFT_BUFFER_LENGTH; i++) {
                            x[i] = bufMid[i];
                            y[i] = 0;
                        }

                        // Results are read back from x and y as real and imaginary parts.
                        mFFT.fft(x, y);

                        for (int i = 0; i < FREQUENCY_COUNT; i++) {
                            // Magnitude of bins 12..43, stored as bands 0..31.
                            freqs[i] = Math.sqrt(x[i + FREQUENCY_LOWEST] * x[i + FREQUENCY_LOWEST] + y[i + FREQUENCY_LOWEST] * y[i + FREQUENCY_LOWEST]);
                        }

                        // Processing runs outside the lock, so stopRecording can proceed while a
                        // frame is being decoded.
                        processFreqs(freqs);


                        for (int i = 0; i < FFT_BUFFER_LENGTH; i++) {
                            x[i] = buf2[i];
                            y[i] = 0;
                        }

                        mFFT.fft(x, y);

                        for (int i = 0; i < FREQUENCY_COUNT; i++) {
                            freqs[i] = Math.sqrt(x[i + FREQUENCY_LOWEST] * x[i + FREQUENCY_LOWEST] + y[i + FREQUENCY_LOWEST] * y[i + FREQUENCY_LOWEST]);
                        }

                        processFreqs(freqs);
                    }
                }
            });

            thread.start();

    }

    public boolean isRecordingOn(){

        return isRecording;
    }



    /**
     * Days are converted to milliseconds with long arithmetic; 24L keeps the product from
     * overflowing int.
     */
    private long getExpiryDateMilliSec(int days){

        long ems = fromTime + (days * 24L * 60L * 60L * 1000L);

        return ems;
    }

    /**
     * Appends one spectrum frame to the window and runs the active decoder. Called from the reader
     * thread for every frame.
     */
    private void processFreqs(double[] freqs) {

        if (mAudioRecord == null)
            return;

        // Rotates the window by reusing the oldest array as the newest, so no allocation happens
        // per frame.
        double[] newFreqs = mFreqStream.get(0);
        mFreqStream.add(newFreqs);
        mFreqStream.remove(0);

        for (int i = 0; i < FREQUENCY_COUNT; i++) {
            newFreqs[i] = freqs[i];
            // The new frame is added to the 10 entries before it, at positions size-2 down to
            // size-11, so each entry becomes the sum of 11 consecutive frames. Every window size
            // puts its last sampled tone at index size-14, before the partial entries at the end.
            for (int j = 2; j <= mToneLength * 2 - 3; j++) {
                mFreqStream.get(mFreqStream.size() - j)[i] += newFreqs[i];
            }
        }

        mFramesCount++;

        // Only bands 0..23 raise the peak table, and only after the first 100 frames.
        if (mFramesCount > 100) {

            for(int i = 0; i < 24;i++){
                if(freqs[i] > mFreqsMaxArray[i][0]){
                    mFreqsMaxArray[i][0] = freqs[i];
                }

                if(freqs[i] > mFreqsMaxArray[i][1]){
                    mFreqsMaxArray[i][1] = freqs[i];
                }
            }

        }


        // Always 7 * 2 * 40 + 140 = 700 frames, since mDataQuadsCount is 40 in every mode.
        int soundTagLengthFrames = mToneLength * 2 * mDataQuadsCount + 140;

        // Every 700 frames the collected peak becomes the reference and collection restarts at
        // zero, so the reference follows the level of the last period.
        if (mFramesCount % soundTagLengthFrames == 0) {
            for (int i = 0; i < 24; i++) {
                mFreqsMaxArray[i][0] = mFreqsMaxArray[i][1];
                mFreqsMaxArray[i][1] = 0;
            }
        }

        // A decoder scans the whole window on every frame; since the window shifts one frame per
        // call, every alignment of the tone grid is tried.
        if(mStringRecording){
            processStream();
        }else if(mBytesRecording){
            processStreamBytes();
        }else if(mAmountRecording){
            processStreamAmount();
        }else {
            processStreamStatus();
        }

    }

}
