/*
 * Loads the native library and accepts a key only if it is non-null and 64 characters long after
 * trimming, recording at construction whether the native check reports it expired. The manager
 * then passes itself to the SoundPlayer and SoundRecorder factories, and forwards expiry-date and
 * build-info queries to native code.
 */
package com.ralnoria.tone;

import android.content.Context;

import java.security.InvalidKeyException;
import java.util.Date;

public class RalnoRiaManager {

    protected Context context = null;
    protected String key = null;
    protected boolean keyExpired = false;

    private static native long getExpiryDate(String key);
    private static native int getExpiryNative(String key);
    private static native String getBuildInfo();
    public RalnoRiaManager(Context context, String key) throws Exception {
        try {
            // Loading must come before the expiry check below, which calls a native method.
            System.loadLibrary("ralnoria-lib");
            // Trimming only affects the length test; the stored key keeps any surrounding spaces.
            if (key != null && !key.isEmpty() && key.trim().length() == 64) {
                keyExpired = this.isKeyExpired(key);
                this.context = context;
                this.key = key;
            } else {
                throw new InvalidKeyException("Key : " + key + " is not valid Key.");
            }
        }catch (Exception e){
            throw e;
        }
    }

    public SoundPlayer getSoundPlayerInstance(){
        return SoundPlayer.getInstance(this);
    }

    public SoundRecorder getSoundRecorderInstance(){
        return SoundRecorder.getInstance(this);
    }

    // Checks whether the key is expired; the native check returns 1 for a valid key
    public boolean isKeyExpired(String key) throws InvalidKeyException {
        if(key != null && !key.isEmpty() && key.trim().length()==64) {
            int result = getExpiryNative(key);
            // Any result other than 1, such as 0 or -1, counts as expired.
            if (result == 1) return false;
            else return true;
        }else{
            throw new InvalidKeyException("Key : " +key+" is not valid Key.");
        }
    }

    public Date getKeyExpiryDate(String key) throws InvalidKeyException {
        if(key != null && !key.isEmpty() && key.trim().length()==64) {
            long jresult = getExpiryDate(key);
            // Date treats the native value as milliseconds since the epoch.
            Date   result = new Date(jresult);
            return result;
        }else{
            throw new InvalidKeyException("Key : " +key+" is not valid Key.");
        }
    }

    public String getRalnoRiaLibBuildInfo() { return getBuildInfo(); }
}
