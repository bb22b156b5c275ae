/*
 * Collects static byte helpers: a 16-bit CRC over a byte array, AES and DES encryption and
 * decryption with the fixed class keys and IVs or with caller keys, and packing of short strings
 * into fixed-size byte arrays. Each packer fills its code tables on first use, then pushes one
 * code per character in from the right, 4 bits each for digits and amounts and 6 bits for text;
 * the matching unpacker shifts the array left to read codes back in the same order. The code maps
 * are shared static state, and unpackers shift the array they are given, leaving it changed.
 */
package com.ralnoria.tone;

import android.text.TextUtils;

import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class that helps with crypto, compression, etc.
 */
class Utils {
    /**
     * Text codes: '\0' is 0, 'a'-'z' 1-26, 'A'-'Z' 27-52, '0'-'9' 53-62 and space 63, so every
     * code fits 6 bits; the reverse map holds the same pairs swapped.
     */
    public static Map<Character, Byte> sCharsToCodes;
    public static Map<Byte, Character> sCodesToChars;
    /**
     * Digit codes: '\0' is 0, '0'-'9' 1-10, 'A'-'D' 11-14 and space 15, filling all 16 values of 4
     * bits.
     */
    public static Map<Character, Byte> sDigitToCodes;
    public static Map<Byte, Character> sCodesToDigit;

    /**
     * Amount codes: '0'-'9' 1-10, '.' 11 and space 12; codes 0, 13, 14 and 15 map to no character.
     */
    public static Map<Character, Byte> sADigitToCodes;
    public static Map<Byte, Character> sCodesToADigit;

    /**
     * 16 bytes, so every AES helper here runs AES-128 with this key.
     */
    public static final byte[] SECRET_KEY_AES = {
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00
    };


    public static final byte[] SECRET_KEY_DES = {
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00
    };


    /**
     * One 16-byte AES block, used as the IV for both the CBC and the CFB8 helpers.
     */
    public static final byte[] IV_AES = {
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,

            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00
    };

    /**
     * Used by every CBC DES overload, also those that take their own key; the ECB overloads need
     * no IV.
     */
    public static final byte[] IV_DES = {
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00
    };


    /**
     * Computes a 16-bit CRC starting from 0x6363 and returns it low byte first. Example: {0x00}
     * gives bt 0x63, then 0x53, and CRC 0x51FE, returned as {0xFE, 0x51}.
     */
    public static byte[] CRC16(byte[] passed) {
        int wCrc = 0x6363;

        int counter = 0;
        // The loop body runs before the length test, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        do {
            byte bt = passed[counter];
            counter++;
            bt = (byte) ((bt & 0xff) ^ (wCrc & 0xff));

            bt = (byte) ((bt & 0xff) ^ (bt << 4 & 0xff));

            // Each term stays below 0x10000, so wCrc stays a 16-bit value between bytes.
            wCrc = (wCrc >> 8 & 0xffffff) ^ ((bt & 0xff) << 8) ^ ((bt & 0xff) << 3) ^ ((bt & 0xff) >> 4 & 0xfffffff);


        } while (counter < passed.length);


        byte[] CRC16 = new byte[2];
        CRC16[0] = (byte) (wCrc & 0xff);
        CRC16[1] = (byte) (wCrc >> 8 & 0xff);


        return CRC16;


    }


    /**
     * Encrypts data with AES encryption algorithm in CBC mode.
     *
     * @param decrypted data to encrypt.
     * @return encrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] encryptAES(byte[] decrypted) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY_AES, "AES");
        // NoPadding makes doFinal throw IllegalBlockSizeException unless the input length is a
        // multiple of 16; the output is as long as the input.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV_AES));
        return cipher.doFinal(decrypted);

    }

    /**
     * Encrypts data with AES encryption algorithm in CFB8 mode.
     *
     * @param decrypted data to encrypt.
     * @return encrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] encryptAESForIVR(byte[] decrypted) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY_AES, "AES");
        // CFB8 works one byte at a time, so any input length is accepted and the output has the
        // same length.
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV_AES));
        return cipher.doFinal(decrypted);

    }


    /**
     * Decrypts data with AES encryption algorithm in CBC mode.
     *
     * @param encrypted - data to decrypt.
     * @return decrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] decryptAES(byte[] encrypted)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY_AES, "AES");
        // Input must also be a multiple of 16 bytes; no padding is removed, so the result is as
        // long as the input.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV_AES));
        return cipher.doFinal(encrypted);
    }

    /**
     * Encrypts data with DES encryption algorithm in CBC mode.
     *
     * @param decrypted data to encrypt.
     * @return encrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] encryptDES(byte[] decrypted) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY_DES, "DES");
        // Input must be a multiple of 8 bytes, the DES block size, since nothing pads it.
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV_DES));
        return cipher.doFinal(decrypted);
    }

    /**
     * Encrypts data with DES encryption algorithm in CBC mode.
     *
     * @param decrypted data to encrypt.
     * @param secretKey key to encrypt with.
     * @return encrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] encryptDES(byte[] decrypted, byte[] secretKey) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV_DES));
        return cipher.doFinal(decrypted);
    }

    /**
     * Encrypts data with DES encryption algorithm in ECB mode.
     *
     * @param decrypted data to encrypt.
     * @param secret    key to encrypt with (as string).
     * @return encrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] encryptDES(byte[] decrypted, String secret) throws Exception {
        // Derives the key from the SHA-1 digest of the secret's bytes in the platform default
        // charset, keeping its first 8 bytes; decryptDES with a String must be given the same
        // secret.
        MessageDigest sha = MessageDigest.getInstance("SHA");
        sha.update(secret.getBytes());
        Key genkey;
        genkey = new SecretKeySpec(sha.digest(), 0, 8, "DES");

        // PKCS5 padding always adds 1 to 8 bytes, so 5 input bytes give 8 output bytes and 8 give
        // 16.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, genkey);
        return cipher.doFinal(decrypted);
    }

    /**
     * Decrypts data with DES encryption algorithm in CBC mode.
     *
     * @param encrypted - data to decrypt.
     * @return decrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] decryptDES(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(SECRET_KEY_DES, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV_DES));
        return cipher.doFinal(encrypted);
    }

    /**
     * Decrypts data with DES encryption algorithm in CBC mode.
     *
     * @param encrypted data to decrypt.
     * @param secretKey key to decrypt with.
     * @return decrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] decryptDES(byte[] encrypted, byte[] secretKey) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV_DES));
        return cipher.doFinal(encrypted);
    }

    /**
     * Decrypts data with DES encryption algorithm in ECB mode.
     *
     * @param encrypted - data to decrypt.
     * @param secret    key to decrypt with (as string).
     * @return decrypted data.
     * @throws Exception in case of any crypto errors.
     */
    public static byte[] decryptDES(byte[] encrypted, String secret)
            throws Exception {
        Key genkey;
        MessageDigest sha = MessageDigest.getInstance("SHA");
        sha.update(secret.getBytes());
        genkey = new SecretKeySpec(sha.digest(), 0, 8, "DES");

        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, genkey);

        return cipher.doFinal(encrypted);
    }

    /**
     * Builds the 6-bit text tables once; only sCharsToCodes is checked, so the guard relies on
     * both maps being assigned together here.
     */
    private static void initializeCharCodeMapping() {
        if (sCharsToCodes != null) {
            return;
        }

        sCharsToCodes = new HashMap<Character, Byte>();
        sCodesToChars = new HashMap<Byte, Character>();

        // Codes are handed out in loop order, so reordering these loops changes every packed
        // value.
        byte counter = 0;

        sCharsToCodes.put('\0', counter);

        for (char ch = 'a'; ch <= 'z'; ch++) {
            counter++;
            sCharsToCodes.put(ch, counter);
        }

        for (char ch = 'A'; ch <= 'Z'; ch++) {
            counter++;
            sCharsToCodes.put(ch, counter);
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            counter++;
            sCharsToCodes.put(ch, counter);
        }
        counter++;
        sCharsToCodes.put(' ', counter);

        // Every code is distinct, so the reverse map gets one entry per character.
        for (Character key : sCharsToCodes.keySet()) {
            byte value = sCharsToCodes.get(key);
            sCodesToChars.put(value, key);
        }

    }

    /**
     * Builds the 4-bit digit tables once, following the same pattern as the text tables.
     */
    private static void initializeDigitCodeMapping() {
        if (sDigitToCodes != null) {
            return;
        }

        sDigitToCodes = new HashMap<Character, Byte>();
        sCodesToDigit = new HashMap<Byte, Character>();

        byte counter = 0;
        sDigitToCodes.put('\0', counter);
        for (char ch = '0'; ch <= '9'; ch++) {
            counter++;
            sDigitToCodes.put(ch, counter);
        }

        for (char ch = 'A'; ch <= 'D'; ch++) {
            counter++;
            sDigitToCodes.put(ch, counter);
        }

        counter++;
        sDigitToCodes.put(' ', counter);

        for (Character key : sDigitToCodes.keySet()) {
            byte value = sDigitToCodes.get(key);
            sCodesToDigit.put(value, key);
        }

    }

    /**
     * Counting starts at 1 here, so code 0 stays unmapped and ends decompressAmountString.
     */
    private static void initializeAmountCodeMapping() {
        if (sADigitToCodes != null) {
            return;
        }

        sADigitToCodes = new HashMap<Character, Byte>();
        sCodesToADigit = new HashMap<Byte, Character>();

        byte counter = 0;
        for (char ch = '0'; ch <= '9'; ch++) {
            counter++;
            sADigitToCodes.put(ch, counter);
        }
        counter++;
        sADigitToCodes.put('.', counter);
        counter++;
        sADigitToCodes.put(' ', counter);

        for (Character key : sADigitToCodes.keySet()) {
            byte value = sADigitToCodes.get(key);
            sCodesToADigit.put(value, key);
        }

    }

    /**
     * Shifts the whole array left by 4 bits, returns the nibble pushed out of bytes[0] and puts
     * rightDigit in the low nibble of the last byte. rightDigit must be 0-15 or it spills into the
     * high nibble. Example: {0x12, 0x34} with 5 returns 1 and leaves {0x23, 0x45}.
     */
    private static byte switchDigitLeft(byte[] bytes, byte rightDigit) {
        int mask = 0xf0; //1111 0000
        byte returnDigit = (byte) ((bytes[0] & mask) >> 4 & 0xff);

        for (int i = 0; i < bytes.length; i++) {
            if (i + 1 < bytes.length) {
                // Runs left to right so bytes[i + 1] is read before it is shifted itself.
                bytes[i] = (byte) ((bytes[i] << 4) | ((bytes[i + 1] & mask) >> 4 & 0xff));
            } else {
                bytes[i] = (byte) ((bytes[i] << 4) | rightDigit);
            }
        }

        return returnDigit;
    }

    /**
     * Same as switchDigitLeft but moves 6 bits: returns the top 6 bits of bytes[0], carries the
     * top 6 bits of each next byte down, and needs rightDigit in 0-63.
     */
    private static byte switchLeft(byte[] bytes, byte rightDigit) {
        int mask = 0xfC; // 1111 1100
        byte returnDigit = (byte) ((bytes[0] & mask) >> 2 & 0xff);

        for (int i = 0; i < bytes.length; i++) {
            if (i + 1 < bytes.length) {
                bytes[i] = (byte) ((bytes[i] << 6) | ((bytes[i + 1] & mask) >> 2 & 0xff));
            } else {
                bytes[i] = (byte) ((bytes[i] << 6) | rightDigit);
            }
        }

        return returnDigit;
    }

    /**
     * Packs length * 2 characters, two per byte, first character in the high nibble of bytes[0].
     * Missing and unmapped characters become the space code 15, and extra characters are dropped.
     * Example: "12" with length 2 pushes 2, 3, 15, 15 and gives {0x23, 0xFF}.
     */
    public static byte[] compressDigits(String str, int length) {
        initializeDigitCodeMapping();
        byte[] bytes = new byte[length];
        byte[] tmpBytes = new byte[length];

        for (int i = 0; i < length * 2; i++) {
            Character ch;
            if (i < str.length()) {
                ch = str.charAt(i);
            } else {
                ch = ' ';
            }

            Byte code = sDigitToCodes.get(ch);
            if (code == null) {
                code = sDigitToCodes.get(' ');
            }

            byte rightDigit = code;
            switchDigitLeft(tmpBytes, rightDigit);
        }

        for (int i = 0; i < bytes.length; i++) {
            if (i < tmpBytes.length) {
                bytes[i] = tmpBytes[i];
            } else {
                bytes[i] = 0;
            }
        }

        return bytes;
    }

    /**
     * Packs exactly 10 characters into 5 bytes; unlike compressDigits, missing characters pad with
     * '\0' (code 0), while unmapped ones still become 15. Example: "12" gives {0x23, 0x00, 0x00,
     * 0x00, 0x00}.
     */
    public static byte[] compressStringForIVR(String str) {
        initializeDigitCodeMapping();
        byte[] bytes = new byte[5];

        for (int i = 0; i < 10; i++) {
            Character ch;
            if (i < str.length()) {
                ch = str.charAt(i);
            } else {
                ch = '\0';
            }

            Byte code = sDigitToCodes.get(ch);
            if (code == null) {
                code = sDigitToCodes.get(' ');
            }

            byte rightDigit = code;
            switchDigitLeft(bytes, rightDigit);
        }

        return bytes;
    }

    /**
     * Reads up to maxLength 4-bit codes from the front of compressedData and stops at the space
     * code 15, so padding from compressDigits ends the string. Example: {0x23, 0xFF} with
     * maxLength 4 gives "12".
     */
    public static String decompressDigits(byte[] compressedData, int maxLength) {
        initializeDigitCodeMapping();

        StringBuilder strBuf = new StringBuilder();

        for (int i = 0; i < maxLength; i++) {
            // Passing 0 refills from the right with zeros, so the caller's array ends up shifted.
            byte code = switchDigitLeft(compressedData, (byte) 0);

            Character ch = sCodesToDigit.get(code);
            if ((ch == null) || (ch == ' ')) {
                break;
            }

            strBuf.append(ch);
        }

        return strBuf.toString();
    }

    /**
     * Same layout as compressDigits with the amount table; '\0' padding is not in that table, so
     * missing and unmapped characters both become code 12. Example: "1.5" with length 2 pushes 2,
     * 11, 6, 12 and gives {0x2B, 0x6C}.
     */
    public static byte[] compressAmountString(String str, int length) {
        initializeAmountCodeMapping();
        byte[] bytes = new byte[length];
        byte[] tmpBytes = new byte[length];

        for (int i = 0; i < length * 2; i++) {
            Character ch;
            if (i < str.length()) {
                ch = str.charAt(i);
            } else {
                ch = '\0';
            }

            Byte code = sADigitToCodes.get(ch);
            if (code == null) {
                code = sADigitToCodes.get(' ');
            }

            byte rightDigit = code;
            switchDigitLeft(tmpBytes, rightDigit);
        }

        for (int i = 0; i < bytes.length; i++) {
            if (i < tmpBytes.length) {
                bytes[i] = tmpBytes[i];
            } else {
                bytes[i] = 0;
            }
        }

        return bytes;
    }

    /**
     * Stops at the space code 12 or at any code without a character (0, 13-15), whichever comes
     * first within maxLength.
     */
    public static String decompressAmountString(byte[] compressedData, int maxLength) {
        initializeAmountCodeMapping();

        StringBuilder strBuf = new StringBuilder();

        for (int i = 0; i < maxLength; i++) {
            byte code = switchDigitLeft(compressedData, (byte) 0);

            Character ch = sCodesToADigit.get(code);
            if ((ch == null) || (ch == ' ')) {
                break;
            }

            strBuf.append(ch);
        }

        return strBuf.toString();
    }

    /**
     * Packs 8 characters at 6 bits each into 48 bits, the 6 bytes of tmpBytes; the result keeps
     * those in bytes 0-5 and leaves bytes 6 and 7 zero. Missing characters pad with code 0,
     * unmapped ones become space 63.
     */
    public static byte[] compressString(String str) {
        initializeCharCodeMapping();
        byte[] bytes = new byte[8];
        byte[] tmpBytes = new byte[6];

        for (int i = 0; i < 8; i++) {
            Character ch;
            if (i < str.length()) {
                ch = str.charAt(i);
            } else {
                ch = '\0';
            }

            Byte code = sCharsToCodes.get(ch);
            if (code == null) {
                code = sCharsToCodes.get(' ');
            }

            byte rightDigit = code;
            switchLeft(tmpBytes, rightDigit);
        }

        for (int i = 0; i < bytes.length; i++) {
            if (i < tmpBytes.length) {
                bytes[i] = tmpBytes[i];
            } else {
                bytes[i] = 0;
            }
        }

        return bytes;
    }

    /**
     * Reads 8 codes of 6 bits from the front and stops at code 0; spaces (63) are kept, so
     * trailing spaces survive a round trip.
     */
    public static String decompressString(byte[] compressedData) {
        initializeCharCodeMapping();

        StringBuilder strBuf = new StringBuilder();

        int maxCharactersCount = 8;
        for (int i = 0; i < maxCharactersCount; i++) {
            byte code = switchLeft(compressedData, (byte) 0);

            Character ch = sCodesToChars.get(code);
            if ((ch == null) || (ch == '\0')) {
                break;
            }

            strBuf.append(ch);
        }

        return strBuf.toString();
    }

    /**
     * 20 characters of 6 bits fill exactly 120 bits, the 15 bytes of the result, with the same
     * padding rules as compressString.
     */
    public static byte[] compressPlainString(String str) {
        initializeCharCodeMapping();
        byte[] bytes = new byte[15];

        for (int i = 0; i < 20; i++) {
            Character ch;
            if (i < str.length()) {
                ch = str.charAt(i);
            } else {
                ch = '\0';
            }

            Byte code = sCharsToCodes.get(ch);
            if (code == null) {
                code = sCharsToCodes.get(' ');
            }

            byte rightDigit = code;
            switchLeft(bytes, rightDigit);
        }

        return bytes;
    }

    /**
     * Reads the 20 codes written by compressPlainString, stopping early at code 0.
     */
    public static String decompressPlainString(byte[] compressedData) {
        initializeCharCodeMapping();

        StringBuilder strBuf = new StringBuilder();

        int maxCharactersCount = 20;
        for (int i = 0; i < maxCharactersCount; i++) {
            byte code = switchLeft(compressedData, (byte) 0);

            Character ch = sCodesToChars.get(code);
            if ((ch == null) || (ch == '\0')) {
                break;
            }

            strBuf.append(ch);
        }

        return strBuf.toString();
    }

    /**
     * Indexed by a nibble value 0-15 to give its upper-case hex digit.
     */
    final static String HEXES = "0123456789ABCDEF";

    /**
     * Emits two upper-case digits per byte, high nibble first; null gives null and an empty array
     * gives "". Example: {0x0A, 0xFF} gives "0AFF".
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Null and empty strings return false. Character.isDigit accepts any Unicode decimal digit,
     * not only '0'-'9', so a true result does not promise the digit tables above hold every
     * character.
     */
    public static boolean isDigits(final String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        for (int charCounter = 0; charCounter < str.length(); charCounter++) {
            if (!Character.isDigit(str.charAt(charCounter))) {
                return false;
            }
        }

        return true;
    }

}
