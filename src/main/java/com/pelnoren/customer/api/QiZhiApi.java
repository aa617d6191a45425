/*
 * Declares the client's customer-service operations as asynchronous calls. Each returns nothing
 * and later delivers its decoded result or its error through the StringResultCallBack it is given.
 * Most ids are boxed Longs and session ids are strings; evaluateRobotAnswer alone takes no
 * callback.
 */
package com.pelnoren.customer.api;

import com.pelnoren.customer.http.StringResultCallBack;
import com.pelnoren.customer.model.ConsultTypeResponseDto;
import com.pelnoren.customer.model.CustomerResponseDto;
import com.pelnoren.customer.model.CustomerSessionRespDto;
import com.pelnoren.customer.model.RouteChannelResponseDto;
import com.pelnoren.customer.model.SessionMessageRespDto;
import com.pelnoren.customer.model.SetEvaluateDto;
import com.pelnoren.customer.model.SetLinkRespDto;
import com.pelnoren.customer.model.SetNotice;
import com.pelnoren.customer.model.SetRobotRespDto;
import com.pelnoren.customer.model.SetSessionRespDto;
import com.pelnoren.customer.model.SetUserRespDto;

import java.util.List;

/**
 * The customer-service calls of the chat client. Each answers through its StringResultCallBack.
 */
public interface QiZhiApi {
    /**
     * The channel id comes before the session id here, the reverse of the order in
     * getHistoryByCustomerChannelId.
     */
    void queryUnreadMessageByCustomer(Long customerChannelId, String sessionId, StringResultCallBack<List<SessionMessageRespDto>> callBack);

    void querySetSessionInfo(Long companyId, StringResultCallBack<SetSessionRespDto> callBack);

    void getPersonalSetInfo(Long customerChannelId, StringResultCallBack<SetUserRespDto> callBack);

    void getEvaluateByCompanyId(Long companyId, StringResultCallBack<SetEvaluateDto> callBack);

    void getLinkByThirdId(String thirdId, StringResultCallBack<SetLinkRespDto> callBack);

    /**
     * grade, tags and remark are all strings; ChatClientExample sends several tags as one
     * comma-separated string.
     */
    void customerEvaluate(String grade, String tags, String remark, String sessionId, StringResultCallBack<Boolean> callBack);

    void closeSessionByCustomer(Long customerChannelId, StringResultCallBack<Boolean> callBack);

    /**
     * createRobotSession, transferArtificial and createArtificialSession take the whole customer
     * object, so fields the app set on it, such as thirdId or consultId, are there for the call to
     * use.
     */
    void createRobotSession(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack);

    void transferArtificial(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack);

    /**
     * messageId and rows are boxed, so either can be null; ChatClientExample passes a null
     * messageId with 20 rows.
     */
    void getHistoryByCustomerChannelId(String sessionId, Long customerChannelId, String messageId, Integer rows, StringResultCallBack<List<SessionMessageRespDto>> callBack);

    /**
     * ChatClientExample passes the same third id here that it set on the customer.
     */
    void getOnlineSessionByCustomerChannelId(Long customerChannelId, String thirdId, StringResultCallBack<CustomerSessionRespDto> callBack);

    /**
     * sendImage, sendFile and sendVideo share one signature: a local path and a media id that may
     * be null, answered with the sent message.
     */
    void sendImage(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack);

    void sendFile(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack);

    void sendVideo(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack);

    void getRobotById(Long robotId, StringResultCallBack<SetRobotRespDto> callBack);

    void getNoticeByChannelId(Long channelId, StringResultCallBack<SetNotice> callBack);

    /**
     * searchFlag is a boxed Integer, and this interface does not define its values.
     */
    void selectQueueNumByCustomer(Integer searchFlag, Long customerChannelId, StringResultCallBack<Boolean> callBack);

    void getWelcome(String sessionId, StringResultCallBack<Boolean> callBack);

    void refreshRobotTimes(Long customerChannelId, Integer continuityTimes, Integer totalTimes, StringResultCallBack<Boolean> callBack);

    /**
     * All eight values are strings, ids included, so callers convert Long ids to text first.
     */
    void saveLeaveMsg(String companyId, String customerChannelId, String customId, String channelId, String content, String contactTel, String contactName, String contactEmail, StringResultCallBack<Boolean> callBack);

    void getChannelByChannelId(Long channelId, StringResultCallBack<RouteChannelResponseDto> callBack);

    void createCustomer(Long companyId, String customerCode, Long channelId, StringResultCallBack<CustomerResponseDto> callBack);

    void getChannelConsultTypeById(Long channelId, StringResultCallBack<List<ConsultTypeResponseDto>> callBack);

    void createArtificialSession(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack);

    /**
     * With no callback, the caller cannot learn whether the server accepted the call, which is why
     * ChatClientExample polls its server.
     */
    void evaluateRobotAnswer(String messageId, String sessionId, String robotId, Boolean useful);

    /**
     * userId is a string; ChatClientExample passes the customer channel id there as text.
     */
    void initRobot(String robotId, String userId, String sessionId, String initData, StringResultCallBack<Boolean> callBack);
}
