/*
 * Carries only the server's msg text; the non-zero code itself is not kept.
 */
package com.pelnoren.customer.http;

/**
 * The server answered with a non-zero code; the message is the server's msg.
 */
public class ApiException extends Exception {
    public ApiException(String msg) {
        super(msg);
    }
}
