/*
 * Checked exception holding the non-200 statusCode read from a response body, exposed through
 * getStatusCode.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

public class AlmevoApiException extends Exception {
    private int statusCode;

    AlmevoApiException(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
