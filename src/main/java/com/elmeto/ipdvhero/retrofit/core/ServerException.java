package com.elmeto.ipdvhero.retrofit.core;

/**
 * A reply that arrived but carried a non-zero code; ExceptionEngine turns it into the user's
 * message.
 */
public class ServerException extends RuntimeException {
    private final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
