/*
 * Maps an engine error code, a negative int, to the SDK's own error code through one switch, so
 * several engine codes can share one SDK code. Any code not listed, including zero and positive
 * values, falls to the default and becomes -1. The method keeps no state.
 */
package com.opera.sdk;

/**
 * Helper class that converts between Opera and SDK error codes.
 */
/* package */ abstract class ErrorCodeConversionHelper {
    /**
     * Converts actual (Opera) error code to the one defined by the SDK.
     * @param operaErrorCode Actual error code (negative value).
     * @return Error code used by the SDK.
     */
    /* package */ static int toSdkErrorCode(int operaErrorCode) {
        int sdkErrorCode;
        // Each group of case labels falls through to one assignment; for example, -341 and -338
        // both land with -343 and give -4.
        switch (operaErrorCode) {
            case -343:
            case -341:
            case -338:
                sdkErrorCode = -4;
                break;

            case -339:
                sdkErrorCode = -3;
                break;

            case -331:
            case -1:
                sdkErrorCode = -7;
                break;

            case -323:
            case -130:
            case -127:
            case -115:
                sdkErrorCode = -5;
                break;

            case -310:
                sdkErrorCode = -9;
                break;

            case -302:
            case -301:
                sdkErrorCode = -10;
                break;

            case -300:
                sdkErrorCode = -12;
                break;

            case -137:
            case -109:
            case -108:
            case -106:
            case -105:
                sdkErrorCode = -2;
                break;

            case -135:
            case -134:
            case -129:
            case -128:
            case -126:
            case -125:
            case -123:
            case -117:
            case -116:
            case -114:
            case -113:
            case -112:
            case -111:
            case -110:
            case -107:
                sdkErrorCode = -11;
                break;

            case -119:
            case -13:
            case -12:
                sdkErrorCode = -15;
                break;

            case -118:
            case -7:
                sdkErrorCode = -8;
                break;

            case -104:
            case -103:
            case -102:
            case -101:
            case -100:
            case -15:
                sdkErrorCode = -6;
                break;

            // -14 maps to itself, while -8 gives -13 and -13 gives -15, so engine and SDK values
            // that look alike need not match.
            case -14:
                sdkErrorCode = -14;
                break;

            case -8:
                sdkErrorCode = -13;
                break;

            // Unlisted inputs such as -2 or 5 return -1; the engine code -1 itself is listed above
            // and gives -7.
            default:
                sdkErrorCode = -1;
                break;
        }
        return sdkErrorCode;
    }
}
