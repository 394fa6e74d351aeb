package com.obtario.measy.client;

/**
 * Thrown by MeasyClient when a call cannot run: names the method, an error code and a message.
 */
public class MeasyException extends Exception {

    private final String method;
    private final String code;

    public MeasyException(String method, String code, String message) {
        super(message);
        this.method = method;
        this.code = code;
    }
}
