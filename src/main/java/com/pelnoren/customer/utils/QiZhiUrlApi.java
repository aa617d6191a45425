/*
 * Every endpoint path is kept here as one string constant, so the API code, the tests and the test
 * server all name an endpoint the same way.
 */
package com.pelnoren.customer.utils;

/**
 * The paths of the customer-service API, under ChatBotBaseUrl.getBaseUrl().
 */
public class QiZhiUrlApi {
    /**
     * These must stay static final fields set to literals. CustomerServiceServer uses them as
     * switch case labels, which Java accepts only for compile-time constants, and two fields with
     * the same value would stop that switch from compiling.
     */
    public static final String api_createCustomer = "/customer/createCustomer";
    public static final String api_getChannelByChannelId = "/customer/getChannelByChannelId";
    public static final String api_getChannelConsultTypeById = "/customer/getChannelConsultTypeById";
    public static final String api_getLinkByThirdId = "/customer/getLinkByThirdId";
    public static final String api_getRobotById = "/customer/getRobotById";
    public static final String api_querySetSessionInfo = "/customer/querySetSessionInfo";
    public static final String api_getPersonalSetInfo = "/customer/getPersonalSetInfo";
    public static final String api_getEvaluateByCompanyId = "/customer/getEvaluateByCompanyId";
    public static final String api_getNoticeByChannelId = "/customer/getNoticeByChannelId";
    public static final String api_createRobotSession = "/customer/createRobotSession";
    public static final String api_createArtificialSession = "/customer/createArtificialSession";
    public static final String api_transferArtificial = "/customer/transferArtificial";
    public static final String api_getOnlineSessionByCustomerChannelId = "/customer/getOnlineSessionByCustomerChannelId";
    public static final String api_closeSessionByCustomer = "/customer/closeSessionByCustomer";
    public static final String api_selectQueueNumByCustomer = "/customer/selectQueueNumByCustomer";
    public static final String api_getWelcome = "/customer/getWelcome";
    public static final String api_getHistoryByCustomerChannelId = "/customer/getHistoryByCustomerChannelId";
    public static final String api_queryUnreadMessageByCustomer = "/customer/queryUnreadMessageByCustomer";
    public static final String api_customerEvaluate = "/customer/customerEvaluate";
    public static final String api_saveLeaveMsg = "/customer/saveLeaveMsg";
    public static final String api_refreshRobotTimes = "/customer/refreshRobotTimes";
    /**
     * This is the only path outside /customer. The test server reads requests to it as a multipart
     * form and the requests to every other path as form-encoded bodies.
     */
    public static final String api_upload = "/file/upload";
}
