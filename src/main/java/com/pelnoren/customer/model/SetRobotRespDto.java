/*
 * Carries only bindId, a boxed Long that stays null if it is never set.
 */
package com.pelnoren.customer.model;

/**
 * A robot's settings.
 */
public class SetRobotRespDto {
    private Long bindId;

    public Long getBindId() {
        return bindId;
    }

    public void setBindId(Long bindId) {
        this.bindId = bindId;
    }
}
