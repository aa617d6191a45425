/*
 * Mutable bean for one customer, filled from the server's reply and then changed by the app before
 * later calls: thirdId and consultId are set on the same object that createRobotSession and
 * transferArtificial receive. All ids are boxed Longs, so a missing id stays null and unboxing it
 * throws.
 */
package com.pelnoren.customer.model;

/**
 * A customer as the server created it, with what the app adds (thirdId, consultId).
 */
public class CustomerResponseDto {
    private Long customerId;
    /**
     * customerChannelId is the id that most QiZhiApi calls take, from unread messages through
     * closing the session.
     */
    private Long customerChannelId;
    private String customerCode;
    private String nickName;
    private Long companyId;
    private String name;
    private String tel;
    private String email;
    /**
     * sourceChannelId is separate from customerChannelId, and nothing in this class links the two.
     */
    private Long sourceChannelId;
    /**
     * The app sets this to the link's third id, the same value it gives to getLinkByThirdId.
     */
    private String thirdId;
    /**
     * This is a string, unlike the Long ids; ChatClientExample sets it just before
     * transferArtificial.
     */
    private String consultId;
    private String avatar;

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

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getSourceChannelId() {
        return sourceChannelId;
    }

    public void setSourceChannelId(Long sourceChannelId) {
        this.sourceChannelId = sourceChannelId;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getConsultId() {
        return consultId;
    }

    public void setConsultId(String consultId) {
        this.consultId = consultId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
