package com.galvano.download_refactor;

public class DownloadStatusCodes {

    /**
     * Statuses that come from the server's HTTP answer.
     */
    public static class HttpStatusCodes {
        // 4xx and 5xx answers.
        public static boolean isHttpError(int status) {
            return status >= 400 && status < 600;
        }

        // Server errors may pass when asked again.
        public static boolean isHttpRetryable(int status) {
            return status >= 500 && status < 600;
        }
    }
}
