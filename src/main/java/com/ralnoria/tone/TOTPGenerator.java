/*
 * Turns a shared key and a time in milliseconds into a one-time code by counting 60-second steps
 * from zero, writing the count as upper-case hex, and passing key, steps, "4" and an HMAC name
 * picked from cryptMode to TOTP.generateTOTP.
 */
package com.ralnoria.tone;

/*
*	OTP generator.
**/

class TOTPGenerator {


    private String seed;
    private String steps = "0";
    private static final long X = 60000;

    private static final long T0 = 0;

    public String getOtp(String key, String cryptMode, long timeMillis) {

        // Example: 900000 ms gives T = 15 and steps "F"; steps changes even when the key check
        // below then throws.
        long T = (timeMillis - T0) / X;
        steps = Long.toHexString(T).toUpperCase();


        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Shared key is missing");
        } else {
            seed = key;
        }


        String currenttotp;


        // null, empty or "SHA1" select HmacSHA1; any other unmatched mode throws.
        if ("SHA256".equals(cryptMode)) {

            //HMAC-SHA256
            currenttotp = TOTP.generateTOTP(seed, steps, "4", "HmacSHA256");


        } else if ("SHA512".equals(cryptMode)) {

            //HMAC-SHA512
            currenttotp = TOTP.generateTOTP(seed, steps, "4", "HmacSHA512");


        } else if ((cryptMode == null) || (cryptMode.equals("SHA1")) || (cryptMode.isEmpty())) {

            //HMAC-SHA1
            currenttotp = TOTP.generateTOTP(seed, steps, "4", "HmacSHA1");


        } else {
            throw new IllegalArgumentException("Unknown crypt mode: " + cryptMode);
        }

        return currenttotp;

    }


    private String hexString(String key) {
        String seedString = "";
        for (int i = 0; i < key.length(); i++) {

            char c = key.charAt(i);

            seedString += String.format("%02x", (int) c);

        }

        return seedString;
    }


}
