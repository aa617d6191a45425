/*
 * Holds the robot name and avatar from a link's settings; ChatClientExample stores it in
 * ChatBotConfig, which later message building reads.
 */
package com.pelnoren.customer.model;

/**
 * The settings of a link, found by its thirdId.
 */
public class SetLinkRespDto {
    private String robotName;
    private String robotAvator;

    public String getRobotName() {
        return robotName;
    }

    public void setRobotName(String robotName) {
        this.robotName = robotName;
    }

    public String getRobotAvator() {
        return robotAvator;
    }

    public void setRobotAvator(String robotAvator) {
        this.robotAvator = robotAvator;
    }
}
