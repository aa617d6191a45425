/*
 * A bean for one chat message as the client passes it around: history and unread lists use this
 * type, and so do the answers of sendImage, sendFile and sendVideo. Every number is boxed, so a
 * field the reply leaves out stays null rather than 0, and callers must check before unboxing. The
 * setters store values as given, so a JSON library can fill the bean by property name.
 */
package com.pelnoren.customer.model;

/**
 * One chat message.
 */
public class SessionMessageRespDto {
    /**
     * The message id is a string; evaluateRobotAnswer takes a message id in the same string form.
     */
    private String messageId;
    /**
     * Same string form as CustomerSessionRespDto's sessionId, so a message can be matched to its
     * session.
     */
    private String sessionId;
    private Long customerId;
    /**
     * Same boxed Long as CustomerResponseDto's customerChannelId, the id most QiZhiApi calls take.
     */
    private Long customerChannelId;
    private Long companyId;
    /**
     * Direction and type are free strings; nothing here restricts them to a fixed set of values.
     */
    private String messageDirection;
    private String messageType;
    /**
     * Boxed, so the status is null when the reply carries none.
     */
    private Integer messageStatus;
    private Long senderId;
    private String senderNickname;
    private String senderAvatar;
    /**
     * The three times are boxed Longs, each of which can be null on its own, and this class does
     * not fix their unit.
     */
    private Long sendTime;
    private Long recallTime;
    private Long readTime;
    /**
     * Has the same name and type as SetRobotRespDto's bindId.
     */
    private Long bindId;
    /**
     * The robot's name and avatar sit on the message itself; the link settings name the avatar
     * field robotAvator, so copying between the two cannot rely on matching names.
     */
    private String robotName;
    private String robotAvatar;
    private String mediaUrl;
    private String messageContent;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getCustomerChannelId() {
        return customerChannelId;
    }

    public void setCustomerChannelId(Long customerChannelId) {
        this.customerChannelId = customerChannelId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(String messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Integer getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderNickname() {
        return senderNickname;
    }

    public void setSenderNickname(String senderNickname) {
        this.senderNickname = senderNickname;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public Long getSendTime() {
        return sendTime;
    }

    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public Long getRecallTime() {
        return recallTime;
    }

    public void setRecallTime(Long recallTime) {
        this.recallTime = recallTime;
    }

    public Long getReadTime() {
        return readTime;
    }

    public void setReadTime(Long readTime) {
        this.readTime = readTime;
    }

    public Long getBindId() {
        return bindId;
    }

    public void setBindId(Long bindId) {
        this.bindId = bindId;
    }

    public String getRobotName() {
        return robotName;
    }

    public void setRobotName(String robotName) {
        this.robotName = robotName;
    }

    public String getRobotAvatar() {
        return robotAvatar;
    }

    public void setRobotAvatar(String robotAvatar) {
        this.robotAvatar = robotAvatar;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }
}
