/*
 * Carries only the session id string that getWelcome and the history, unread and robot calls take.
 */
package com.pelnoren.customer.model;

/**
 * A chat session of a customer.
 */
public class CustomerSessionRespDto {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
