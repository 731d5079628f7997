/*
 * Holds fixed credential and client identification strings; BASIC_TOKEN configures both REST
 * clients.
 */
package com.almevo.orangemewatch;

public class Constant {
    public static final String BASIC_TOKEN = "Basic YOUR_BASIC_TOKEN";
    public static final String XApiKey = "YOUR_X_API_KEY";
    public static final String UserAgent = "Orange ME Watch";
}
