/*
 * Plain holder for four server answers. The setters store the objects as given, so later changes
 * to those objects show through here. ChatBotMsgManager keeps one instance per process, so every
 * reader shares these values. Each field stays null until the app sets it, and nothing here checks
 * that the session belongs to the customer.
 */
package com.pelnoren.customer;

import com.pelnoren.customer.model.CustomerResponseDto;
import com.pelnoren.customer.model.CustomerSessionRespDto;
import com.pelnoren.customer.model.SetLinkRespDto;
import com.pelnoren.customer.model.SetRobotRespDto;

/**
 * The current customer, its robot, link settings and session; the app fills it.
 */
public class ChatBotConfig {
    private CustomerResponseDto customer;
    private SetRobotRespDto robotInfo;
    private SetLinkRespDto setLinkRespDto;
    private CustomerSessionRespDto customerSession;

    public CustomerResponseDto getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerResponseDto customer) {
        this.customer = customer;
    }

    public SetRobotRespDto getRobotInfo() {
        return robotInfo;
    }

    public void setRobotInfo(SetRobotRespDto robotInfo) {
        this.robotInfo = robotInfo;
    }

    public SetLinkRespDto getSetLinkRespDto() {
        return setLinkRespDto;
    }

    public void setSetLinkRespDto(SetLinkRespDto setLinkRespDto) {
        this.setLinkRespDto = setLinkRespDto;
    }

    public CustomerSessionRespDto getCustomerSession() {
        return customerSession;
    }

    public void setCustomerSession(CustomerSessionRespDto customerSession) {
        this.customerSession = customerSession;
    }
}
