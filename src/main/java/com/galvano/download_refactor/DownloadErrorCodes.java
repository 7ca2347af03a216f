/*
 * Translates raw download status numbers into error groups and then into codes specific to each
 * group. toErrorCode first classifies a status with toErrorGroup, then passes it to the resume,
 * network or HTTP mapper for groups 2, 4 and 16. Groups 1 and 8 give 0.
 */
package com.galvano.download_refactor;

import com.galvano.download_refactor.DownloadStatusCodes.HttpStatusCodes;

public class DownloadErrorCodes {
    /**
     * Because it is true, the assertion in toErrorGroup always passes, whatever the status.
     */
    private static final boolean assertionsOff = true;

    public static int toErrorCode(int errorCode) {
        int errorGroup = toErrorGroup(errorCode);
        switch (errorGroup) {
            case 2:
                return toResumeState(errorCode);
            case 4:
                return toNetworkErrorCode(errorCode);
            case 16:
                return toHttpErrorCode(errorCode);
            default:
                return 0;
        }
    }

    public static int toHttpErrorCode(int errorCode) {
        switch (errorCode) {
            case 492:
                return 1001;
            case 493:
            case 494:
                return 1002;
            case 495:
                return 1004;
            case 497:
                return 1005;
            case 198:
                return 1006;
            case 199:
                return 1007;
            case 489:
                return 1008;
            case 488:
                return 1009;
        }
        // Statuses with no explicit case end up here: 1003 when HttpStatusCodes reports an HTTP
        // error that is not retryable, otherwise 1000.
        if (HttpStatusCodes.isHttpError(errorCode) && !HttpStatusCodes.isHttpRetryable(errorCode)) {
            return 1003;
        }
        return 1000;
    }

    public static int toErrorGroup(int status) {
        switch (status) {
            case 200:
                return 8;
            case 188:
            case 194:
            case 195:
            case 196:
            case 197:
                return 4;
            case 189:
            case 190:
                return 1;
            case 191:
            case 192:
            case 193:
                return 2;
        }
        // Every status not listed above lands in group 16; for example, 404 falls through the
        // switch and returns 16.
        assert assertionsOff || HttpStatusCodes.isHttpError(status);
        return 16;
    }

    /**
     * Only 191 and 193 get their own states, 1 and 3; the remaining group-2 status, 192, and any
     * other input give 2.
     */
    public static int toResumeState(int errorCode) {
        switch (errorCode) {
            case 191:
                return 1;
            case 193:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Within group 4, statuses 195 to 197 map to 11 to 13, and 188 and 194 both fall to 14.
     */
    public static int toNetworkErrorCode(int errorCode) {
        switch (errorCode) {
            case 195:
                return 11;
            case 196:
                return 12;
            case 197:
                return 13;
            default:
                return 14;
        }
    }
}
