/*
 * Checked exception carrying an integer status code, read back through a public getter.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

public class NotificationApiException extends Exception {
    private int statusCode;

    /**
     * Package-private, so only classes in this package can create it.
     */
    NotificationApiException(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
