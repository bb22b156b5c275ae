package com.ralnoria.tag;

/**
 * Holds shared key names; NFC_DATA names the stored tag payload.
 */
public class Constants {
    /**
     * Key to store NFC tag payload.
     */
    public static final String NFC_DATA = "nfc_data";
}
