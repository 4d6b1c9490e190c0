// Stand-in for Google Mobile Ads: an ad error.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The error message.
     */
    public String getMessage() {
        return message;
    }
}
