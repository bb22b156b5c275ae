package com.ralnoria.tone;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password of RFC 6238 (HOTP of RFC 4226 on a time step counter).
 */
class TOTP {

    private TOTP() {
    }

    /**
     * @param key          shared secret, hexadecimal
     * @param time         time step counter, hexadecimal
     * @param returnDigits number of digits to return
     * @param crypto       HmacSHA1, HmacSHA256 or HmacSHA512
     * @return the code, zero-padded to returnDigits digits
     */
    public static String generateTOTP(String key, String time, String returnDigits, String crypto) {
        int codeDigits = Integer.parseInt(returnDigits);
        StringBuilder counter = new StringBuilder(time);
        // Left-pads the counter to 16 hex digits, the 8-byte big-endian counter of RFC 4226. A
        // longer value is left as it is.
        while (counter.length() < 16) {
            counter.insert(0, '0');
        }

        byte[] hash = hmac(crypto, hexToBytes(key), hexToBytes(counter.toString()));

        // Dynamic truncation of RFC 4226
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top byte with 0x7f makes the value a non-negative 31-bit integer.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        // For 4 digits, 520489 % 10000 = 489, which is padded to "0489".
        StringBuilder result = new StringBuilder(Long.toString(binary % (long) Math.pow(10, codeDigits)));
        while (result.length() < codeDigits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static byte[] hmac(String crypto, byte[] key, byte[] text) {
        try {
            // An unknown algorithm name throws a GeneralSecurityException, which is rethrown
            // unchecked.
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(key, "RAW"));
            return mac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // A leading 0x10 byte keeps leading zero bytes, then is dropped.
    private static byte[] hexToBytes(String hex) {
        // For "00ff", 0x1000ff gives bytes 10 00 ff, and 00 ff is kept. With odd-length hex the
        // lead nibble merges into the first kept byte: "abc" gives 0a bc. Non-hex text throws
        // NumberFormatException.
        byte[] withLead = new BigInteger("10" + hex, 16).toByteArray();
        byte[] bytes = new byte[withLead.length - 1];
        System.arraycopy(withLead, 1, bytes, 0, bytes.length);
        return bytes;
    }
}
