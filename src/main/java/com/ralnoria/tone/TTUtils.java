package com.ralnoria.tone;

/**
 * Utilities class for the SDK
 */
public class TTUtils {

    // Enum defining the audio data formats
    public enum TTRecorderDataType {
        /**
         * The enum order fixes each constant's ordinal, so inserting or reordering changes any
         * value that relies on ordinal().
         */
        NONE,
        REC_SONIC_30BYTE_BAND,
        REC_ULTRA14B_BAND,
        REC_MUSICAL_28BYTE,
        REC_MUSICAL_30BYTE,
        REC_ULTRASONIC_MULTI,
        REC_ULTRA6B_BAND,
        REC_IVR_14B,
        REC_MUSICAL_36BYTE
    }


    /**
     * A utility method which returns the error message for an error code
     * @param eCode - Error code
     * @return - Error message, or an empty string for an unknown code
     */
    public static String getErrorMessage(int eCode){
        // Any code without a case below returns this empty string, so callers cannot tell an
        // unknown code from a missing message.
        String errorMessage ="";
        // Codes group by leading digit: 1xx key, 2xx input data, 3xx microphone or recorder, 6xx
        // audio routing; case order carries no meaning.
        switch (eCode) {

            case 301:  errorMessage=  "System denied microphone permission."; break;
            case 601:  errorMessage=  "Please disconnect your headset and retry again."; break;
            case 602:  errorMessage=  "Please disconnect your bluetooth and retry again."; break;
            case 101:  errorMessage=  "SDK expired.";  break;
            case 102:  errorMessage=  "Blank subscription key."; break;
            case 103:  errorMessage=  "Invalid subscription key."; break;
            case 302:  errorMessage=  "Failed to initialise framework recorder.";break;
            case 206:  errorMessage=  "Input data missing."   ; break;
            case 209:  errorMessage=  "Only digits allowed." ; break;
            case 207:  errorMessage=  "Invalid input data.";  break;
            case 210:  errorMessage=  "Max input data length reached." ; break;
            case 211:  errorMessage=  "same channel should not be used to send different data." ; break;
            case 212:  errorMessage=  "data set and channel set are mismatched." ; break;

        }
        return errorMessage;
    }
}
