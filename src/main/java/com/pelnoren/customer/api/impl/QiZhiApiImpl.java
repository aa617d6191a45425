/*
 * Wraps a customer-service chat backend for an Android client, turning each call into an
 * asynchronous HTTP request whose outcome reaches a StringResultCallBack. Most methods post a
 * string map to a QiZhiUrlApi endpoint through HttpRequestUtils.doPost and read the reply as a
 * RestResponse. A code of 0 decodes the data field into a DTO or list, or yields plain true. Any
 * other code becomes an ApiException carrying the server's msg. The three media senders build a
 * local customer message with createMessage, upload the file, then fill in its URL and JSON
 * content. The only instance state is the Context, which createMessage uses to read the shared
 * ChatBotMsgManager configuration, so that configuration must be filled before any media is sent.
 */
package com.pelnoren.customer.api.impl;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnoren.customer.ChatBotMsgManager;
import com.pelnoren.customer.api.QiZhiApi;
import com.pelnoren.customer.http.ApiException;
import com.pelnoren.customer.http.HttpRequestUtils;
import com.pelnoren.customer.http.RestResponse;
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
import com.pelnoren.customer.utils.ChatBotBaseUrl;
import com.pelnoren.customer.utils.FastJsonUtil;
import com.pelnoren.customer.utils.QiZhiUrlApi;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Every public method returns at once and reports later through its callback, except
 * evaluateRobotAnswer, which reports nothing, and createMessage, which builds its result
 * synchronously.
 */
public class QiZhiApiImpl implements QiZhiApi {
    /**
     * Read only by createMessage, which passes it to ChatBotMsgManager.getInstance to reach the
     * current customer, session, robot and link settings.
     */
    private Context context;

    /**
     * Being private, this no-argument constructor keeps code outside the class from making an
     * instance without a Context.
     */
    private QiZhiApiImpl() {
    }

    /**
     * The Context is stored as given and not checked here; a null one would only surface once
     * createMessage asks ChatBotMsgManager for its configuration.
     */
    public QiZhiApiImpl(Context context) {
        this.context = context;
    }

    /**
     * Posts the channel id and session id and returns the decoded message list. The Long is turned
     * into text with + "", so 42 is sent as "42" and a null id as the four letters "null".
     */
    @Override
    public void queryUnreadMessageByCustomer(Long customerChannelId, String sessionId, StringResultCallBack<List<SessionMessageRespDto>> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerChannelId", customerChannelId + "");
        map.put("sessionId", sessionId);
        HttpRequestUtils.doPost(QiZhiUrlApi.api_queryUnreadMessageByCustomer, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                // The msg passed in by HttpRequestUtils is dropped, and the caller always receives
                // a fixed Chinese text meaning "network error". The original exception is still
                // passed along for detail.
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                // The whole body is first read as the RestResponse envelope. Only its data part is
                // decoded again, into the method's own result type, once the code has been
                // checked.
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // The data is decoded as a JSON array of SessionMessageRespDto. The same
                    // decoding is used by getHistoryByCustomerChannelId, so both hand the caller
                    // the same list shape.
                    List<SessionMessageRespDto> result = FastJsonUtil.fastJsonToList(restResponse.getData(), SessionMessageRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    // With a non-zero code, the server's msg becomes both the exception text and
                    // the failure text. A caller can therefore tell a server rejection (an
                    // ApiException) from a transport failure (any other exception from onError).
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Sends only the company id, converted with + "", and decodes data as one SetSessionRespDto
     * object rather than a list.
     */
    @Override
    public void querySetSessionInfo(Long companyId, StringResultCallBack<SetSessionRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("companyId", companyId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_querySetSessionInfo, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // A single object is decoded here. If data holds an array or a different
                    // shape, how it maps onto SetSessionRespDto depends on FastJsonUtil.
                    SetSessionRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetSessionRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * The argument is named customerChannelId, but it goes out under the key "userId". A change to
     * the backend's key must be made here, not in the caller.
     */
    @Override
    public void getPersonalSetInfo(Long customerChannelId, StringResultCallBack<SetUserRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", customerChannelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getPersonalSetInfo, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // The decoded SetUserRespDto is handed over exactly as FastJsonUtil returns
                    // it, with no further checks.
                    SetUserRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetUserRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Fetches the company's evaluation settings by company id and decodes them as one
     * SetEvaluateDto.
     */
    @Override
    public void getEvaluateByCompanyId(Long companyId, StringResultCallBack<SetEvaluateDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("companyId", companyId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getEvaluateByCompanyId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    SetEvaluateDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetEvaluateDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * thirdId is put into the map as it is, without + "", so a null stays null in the map rather
     * than becoming the text "null". Whatever doPost does with a null value is what happens.
     */
    @Override
    public void getLinkByThirdId(String thirdId, StringResultCallBack<SetLinkRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("thirdId", thirdId);
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getLinkByThirdId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // The link settings decoded here are the kind of SetLinkRespDto that
                    // createMessage later reads from the shared configuration for the robot name
                    // and avatar.
                    SetLinkRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetLinkRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * The grade is sent under the key "evaluate", not "grade". Tags, remark and sessionId are
     * passed through untouched, so any formatting of several tags into one string is the caller's
     * job.
     */
    @Override
    public void customerEvaluate(String grade, String tags, String remark, String sessionId, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("evaluate", grade);
        map.put("tags", tags);
        map.put("remark", remark);
        map.put("sessionId", sessionId);
        HttpRequestUtils.doPost(QiZhiUrlApi.api_customerEvaluate, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // On success the callback always gets the constant true and the reply's data
                    // is ignored. This method never calls onSuccess(false); a refusal arrives only
                    // through onFailure.
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Closes the customer's current session, identified only by the channel id. Success is
     * reported as true, with the reply's data unread.
     */
    @Override
    public void closeSessionByCustomer(Long customerChannelId, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerChannelId", customerChannelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_closeSessionByCustomer, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Flattens the customer DTO into form fields for a robot session. Every id and code goes
     * through + "", so null values are sent as the text "null", except tel and email, which are
     * left out when null.
     */
    @Override
    public void createRobotSession(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerId", customerResponseDto.getCustomerId() + "");
        map.put("customerChannelId", customerResponseDto.getCustomerChannelId() + "");
        map.put("customerCode", customerResponseDto.getCustomerCode() + "");
        // A missing nickname is replaced by the Chinese word for "visitor" followed by the
        // customer code. For example, code "A12" with no nickname is sent as that word plus "A12".
        // A present nickname is sent unchanged.
        map.put("nickName", customerResponseDto.getNickName() == null ? "访客" + customerResponseDto.getCustomerCode() : customerResponseDto.getNickName() + "");
        map.put("companyId", customerResponseDto.getCompanyId() + "");
        // Unlike nickName, a null name has no fallback and is sent as the text "null".
        map.put("name", customerResponseDto.getName() + "");
        // Tel and email are sent only when present, so the backend sees the key missing rather
        // than the text "null".
        if (customerResponseDto.getTel() != null) {
            map.put("tel", customerResponseDto.getTel() + "");
        }
        if (customerResponseDto.getEmail() != null) {
            map.put("email", customerResponseDto.getEmail() + "");
        }
        map.put("sourceChannelId", customerResponseDto.getSourceChannelId() + "");
        map.put("thirdId", customerResponseDto.getThirdId() + "");
        // The terminal is always "APP" for these calls. The same constant appears in
        // transferArtificial and createArtificialSession.
        map.put("terminal", "APP");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_createRobotSession, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // The session returned here is the kind of CustomerSessionRespDto whose
                    // sessionId createMessage later copies into each outgoing media message.
                    CustomerSessionRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), CustomerSessionRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Builds the same field set as createRobotSession and adds an optional consultId, then posts
     * to the transfer endpoint. It returns the resulting session.
     */
    @Override
    public void transferArtificial(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerId", customerResponseDto.getCustomerId() + "");
        map.put("customerChannelId", customerResponseDto.getCustomerChannelId() + "");
        map.put("customerCode", customerResponseDto.getCustomerCode() + "");
        map.put("nickName", customerResponseDto.getNickName() == null ? "访客" + customerResponseDto.getCustomerCode() : customerResponseDto.getNickName() + "");
        map.put("companyId", customerResponseDto.getCompanyId() + "");
        map.put("name", customerResponseDto.getName() + "");
        if (customerResponseDto.getTel() != null) {
            map.put("tel", customerResponseDto.getTel() + "");
        }
        if (customerResponseDto.getEmail() != null) {
            map.put("email", customerResponseDto.getEmail() + "");
        }
        map.put("sourceChannelId", customerResponseDto.getSourceChannelId() + "");
        map.put("thirdId", customerResponseDto.getThirdId() + "");
        // consultId is added only when it is neither null nor empty. For example, "5" sends
        // consultId=5, while null or "" leave the key out altogether.
        if (customerResponseDto.getConsultId() != null && !customerResponseDto.getConsultId().equals("")) {
            map.put("consultId", customerResponseDto.getConsultId() + "");
        }
        map.put("terminal", "APP");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_transferArtificial, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    CustomerSessionRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), CustomerSessionRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * sessionId and messageId are sent as given, while the channel id and rows go through + "". So
     * rows 20 is sent as "20", and a null rows as "null".
     */
    @Override
    public void getHistoryByCustomerChannelId(String sessionId, Long customerChannelId, String messageId, Integer rows, StringResultCallBack<List<SessionMessageRespDto>> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId", sessionId);
        map.put("customerChannelId", customerChannelId + "");
        map.put("messageId", messageId);
        map.put("rows", rows + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getHistoryByCustomerChannelId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    // The history comes back as a list in whatever order the server returns; no
                    // sorting is done here.
                    List<SessionMessageRespDto> result = FastJsonUtil.fastJsonToList(restResponse.getData(), SessionMessageRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Looks up the customer's current online session from the channel id and thirdId, and decodes
     * it as one CustomerSessionRespDto.
     */
    @Override
    public void getOnlineSessionByCustomerChannelId(Long customerChannelId, String thirdId, StringResultCallBack<CustomerSessionRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerChannelId", customerChannelId + "");
        map.put("thirdId", thirdId);
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getOnlineSessionByCustomerChannelId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    CustomerSessionRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), CustomerSessionRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * createMessage runs synchronously before the upload starts, so the message id and send time
     * are fixed when this is called, not when the upload ends. The upload call is given 2, where
     * sendFile and sendVideo give 3.
     */
    @Override
    public void sendImage(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack) {
        SessionMessageRespDto sessionMessageRespDto = createMessage("I");
        // This path takes an okhttp3 Callback directly instead of HttpRequestUtils.HttpCallBack,
        // so its failures are handled differently from the doPost methods.
        HttpRequestUtils.fileupload(mediaPath, 2, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure passes the IOException's own message, not the fixed
                // network-error text the doPost methods use.
                callBack.onFailure(e, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The upload reply is read as raw JSON here, not through RestResponse, so its code,
                // data and msg fields are read by name.
                JSONObject json = JSON.parseObject(response.body().string());
                // Success is judged by code 0 in this raw JSON, the same rule the RestResponse
                // path applies.
                if (json.getInteger("code") == 0) {
                    // fastjson's getString gives the JSON text of an object value. So parsing it
                    // again works whether data arrives as a nested object or as an encoded JSON
                    // string.
                    JSONObject data = JSON.parseObject(json.getString("data"));
                    String fullPath = data.getString("fullPath");
                    // The URL is written into the same message object built before the upload. The
                    // callback changes that instance and does not make a new one.
                    sessionMessageRespDto.setMediaUrl(fullPath);
                    // A File is built from the local path only to get its name and length.
                    // File.length gives 0 for a path that does not exist, so the size field would
                    // read 0.
                    File mediaFile = new File(mediaPath);
                    Map<String, Object> mediaMap = new HashMap<>();
                    mediaMap.put("url", fullPath);
                    mediaMap.put("name", mediaFile.getName());
                    // For example, a 2048-byte /sdcard/a.jpg gives name "a.jpg" and size 2048,
                    // while url is the server's fullPath.
                    mediaMap.put("size", mediaFile.length());
                    mediaMap.put("messageId", sessionMessageRespDto.getMessageId());
                    mediaMap.put("messageType", sessionMessageRespDto.getMessageType());
                    // The content is this map as a JSON text, such as
                    // {"url":…,"name":"a.jpg","size":2048,"messageId":…,"messageType":"I"}. The
                    // map is a HashMap, so key order is not fixed.
                    String content = JSON.toJSONString(mediaMap);
                    sessionMessageRespDto.setMessageContent(content);
                    // The callback receives the locally built message, now with URL and content,
                    // not the server's reply.
                    callBack.onSuccess(sessionMessageRespDto);
                } else {
                    // The msg field is read twice, once for the exception and once for the failure
                    // text. Both carry the same value.
                    ApiException apiException = new ApiException(json.getString("msg"));
                    callBack.onFailure(apiException, json.getString("msg"));
                }
            }
        });
    }


    /**
     * Same flow as sendImage, but the message type is "F" and the upload is given 3.
     */
    @Override
    public void sendFile(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack) {
        SessionMessageRespDto sessionMessageRespDto = createMessage("F");
        HttpRequestUtils.fileupload(mediaPath, 3, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(e, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // response.body().string() reads the body once. Any further read of it would need
                // the text kept in a variable, as json holds it here.
                JSONObject json = JSON.parseObject(response.body().string());
                if (json.getInteger("code") == 0) {
                    JSONObject data = JSON.parseObject(json.getString("data"));
                    String fullPath = data.getString("fullPath");
                    sessionMessageRespDto.setMediaUrl(fullPath);
                    File mediaFile = new File(mediaPath);
                    Map<String, Object> mediaMap = new HashMap<>();
                    mediaMap.put("url", fullPath);
                    mediaMap.put("name", mediaFile.getName());
                    mediaMap.put("size", mediaFile.length());
                    mediaMap.put("messageId", sessionMessageRespDto.getMessageId());
                    mediaMap.put("messageType", sessionMessageRespDto.getMessageType());
                    String content = JSON.toJSONString(mediaMap);
                    sessionMessageRespDto.setMessageContent(content);
                    callBack.onSuccess(sessionMessageRespDto);
                } else {
                    ApiException apiException = new ApiException(json.getString("msg"));
                    callBack.onFailure(apiException, json.getString("msg"));
                }
            }
        });
    }

    /**
     * Differs from sendFile only in message type "V". The upload argument 3 and the content map
     * are the same.
     */
    @Override
    public void sendVideo(String mediaPath, String mediaId, StringResultCallBack<SessionMessageRespDto> callBack) {
        SessionMessageRespDto sessionMessageRespDto = createMessage("V");
        HttpRequestUtils.fileupload(mediaPath, 3, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(e, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = JSON.parseObject(response.body().string());
                if (json.getInteger("code") == 0) {
                    // As in sendImage, data is read as text and parsed again before fullPath is
                    // taken from it.
                    JSONObject data = JSON.parseObject(json.getString("data"));
                    String fullPath = data.getString("fullPath");
                    sessionMessageRespDto.setMediaUrl(fullPath);
                    File mediaFile = new File(mediaPath);
                    Map<String, Object> mediaMap = new HashMap<>();
                    mediaMap.put("url", fullPath);
                    mediaMap.put("name", mediaFile.getName());
                    mediaMap.put("size", mediaFile.length());
                    mediaMap.put("messageId", sessionMessageRespDto.getMessageId());
                    mediaMap.put("messageType", sessionMessageRespDto.getMessageType());
                    String content = JSON.toJSONString(mediaMap);
                    sessionMessageRespDto.setMessageContent(content);
                    callBack.onSuccess(sessionMessageRespDto);
                } else {
                    ApiException apiException = new ApiException(json.getString("msg"));
                    callBack.onFailure(apiException, json.getString("msg"));
                }
            }
        });
    }

    //构建客户发出的消息，媒体消息在上传成功后补充地址和内容
    public SessionMessageRespDto createMessage(String messageType) {
        // All four settings come from the one ChatBotMsgManager configuration. Customer, session
        // and link settings are used below without null checks, so they must be set before any
        // media is sent. Robot info alone may be absent.
        CustomerResponseDto customerResponseDto = ChatBotMsgManager.getInstance(context).getConfig().getCustomer();
        SetRobotRespDto setRobotRespDto = ChatBotMsgManager.getInstance(context).getConfig().getRobotInfo();
        SetLinkRespDto setLinkRespDto = ChatBotMsgManager.getInstance(context).getConfig().getSetLinkRespDto();
        CustomerSessionRespDto customerSessionRespDto = ChatBotMsgManager.getInstance(context).getConfig().getCustomerSession();

        SessionMessageRespDto sessionMessageRespDto = new SessionMessageRespDto();
        // A random UUID has 36 characters. Removing its 4 hyphens leaves a 32-character hex id,
        // which later goes into the media content map.
        sessionMessageRespDto.setMessageId(UUID.randomUUID().toString().replaceAll("-", ""));
        // The session id is copied from the stored session, so a message built before a session
        // exists would have no session to copy from.
        sessionMessageRespDto.setSessionId(customerSessionRespDto.getSessionId());
        sessionMessageRespDto.setCustomerId(customerResponseDto.getCustomerId());
        sessionMessageRespDto.setCustomerChannelId(customerResponseDto.getCustomerChannelId());
        sessionMessageRespDto.setCompanyId(customerResponseDto.getCompanyId());
        // Direction "C", status 0 and null recall and read times are fixed starting values for
        // every message built here. Only the message type differs between callers.
        sessionMessageRespDto.setMessageDirection("C");
        sessionMessageRespDto.setMessageType(messageType);
        sessionMessageRespDto.setMessageStatus(0);
        // The sender id is the customer channel id, not the customer id. The sender nickname comes
        // from name, not nickName.
        sessionMessageRespDto.setSenderId(customerResponseDto.getCustomerChannelId());
        sessionMessageRespDto.setSenderNickname(customerResponseDto.getName());
        sessionMessageRespDto.setSenderAvatar(customerResponseDto.getAvatar());
        // Send time is the device clock in milliseconds since the epoch, taken at build time.
        sessionMessageRespDto.setSendTime(new Date().getTime());
        sessionMessageRespDto.setRecallTime(null);
        sessionMessageRespDto.setReadTime(null);
        // bindId is copied only when robot info exists. Without it the field keeps whatever
        // default SessionMessageRespDto gives it.
        if (setRobotRespDto != null) {
            sessionMessageRespDto.setBindId(setRobotRespDto.getBindId());
        }
        // The robot name and avatar come from the link settings, not from the robot info checked
        // just above.
        sessionMessageRespDto.setRobotName(setLinkRespDto.getRobotName());
        sessionMessageRespDto.setRobotAvatar(setLinkRespDto.getRobotAvator());
        return sessionMessageRespDto;
    }

    /**
     * Fetches a robot's settings by id and decodes them as one SetRobotRespDto. That type is also
     * read from the configuration by createMessage.
     */
    @Override
    public void getRobotById(Long robotId, StringResultCallBack<SetRobotRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("robotId", robotId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getRobotById, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    SetRobotRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetRobotRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Fetches the notice configured for a channel, with the id sent through + "", and decodes it
     * as a SetNotice.
     */
    @Override
    public void getNoticeByChannelId(Long channelId, StringResultCallBack<SetNotice> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("channelId", channelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getNoticeByChannelId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    SetNotice result = FastJsonUtil.fastJsonToBean(restResponse.getData(), SetNotice.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Both the Integer flag and the Long id are sent as text. The reply's data is not read, so the
     * caller learns only success or failure, not any count.
     */
    @Override
    public void selectQueueNumByCustomer(Integer searchFlag, Long customerChannelId, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("searchFlag", searchFlag + "");
        map.put("customerChannelId", customerChannelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_selectQueueNumByCustomer, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Unlike other methods that pass sessionId as it is, this one appends "", so a null session id
     * is sent as the text "null".
     */
    @Override
    public void getWelcome(String sessionId, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("sessionId", sessionId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getWelcome, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Both counters go through + "". For example, continuityTimes 3 and totalTimes 10 are sent as
     * "3" and "10".
     */
    @Override
    public void refreshRobotTimes(Long customerChannelId, Integer continuityTimes, Integer totalTimes, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerChannelId", customerChannelId + "");
        map.put("continuityTimes", continuityTimes + "");
        map.put("totalTimes", totalTimes + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_refreshRobotTimes, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Every argument is already a String and is put into the map as it is, so nulls stay null.
     */
    @Override
    public void saveLeaveMsg(String companyId, String customerChannelId, String customId, String channelId, String content, String contactTel, String contactName, String contactEmail, StringResultCallBack<Boolean> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("companyId", companyId);
        map.put("customerChannelId", customerChannelId);
        map.put("customId", customId);
        map.put("channelId", channelId);
        // The message body goes out under the key "context". The contact fields are renamed to
        // "tel" and "email", while contactName keeps its name.
        map.put("context", content);
        map.put("tel", contactTel);
        map.put("contactName", contactName);
        map.put("email", contactEmail);
        HttpRequestUtils.doPost(QiZhiUrlApi.api_saveLeaveMsg, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    callBack.onSuccess(true);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Fetches the channel's routing settings by channel id and decodes them as one
     * RouteChannelResponseDto.
     */
    @Override
    public void getChannelByChannelId(Long channelId, StringResultCallBack<RouteChannelResponseDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("channelId", channelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getChannelByChannelId, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    RouteChannelResponseDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), RouteChannelResponseDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * The company and channel ids go through + "", while customerCode is sent as given. The
     * decoded CustomerResponseDto is what the session-creating methods expect as input.
     */
    @Override
    public void createCustomer(Long companyId, String customerCode, Long channelId, StringResultCallBack<CustomerResponseDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("companyId", companyId + "");
        map.put("customerCode", customerCode);
        map.put("channelId", channelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_createCustomer, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    CustomerResponseDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), CustomerResponseDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * The consult types come back as a list, decoded from a JSON array in data.
     */
    @Override
    public void getChannelConsultTypeById(Long channelId, StringResultCallBack<List<ConsultTypeResponseDto>> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("channelId", channelId + "");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_getChannelConsultTypeById, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    List<ConsultTypeResponseDto> result = FastJsonUtil.fastJsonToList(restResponse.getData(), ConsultTypeResponseDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Builds the same field set as createRobotSession, including the visitor nickname fallback and
     * optional tel and email, but never sends consultId. It posts to the artificial-session
     * endpoint.
     */
    @Override
    public void createArtificialSession(CustomerResponseDto customerResponseDto, StringResultCallBack<CustomerSessionRespDto> callBack) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("customerId", customerResponseDto.getCustomerId() + "");
        map.put("customerChannelId", customerResponseDto.getCustomerChannelId() + "");
        map.put("customerCode", customerResponseDto.getCustomerCode() + "");
        map.put("nickName", customerResponseDto.getNickName() == null ? "访客" + customerResponseDto.getCustomerCode() : customerResponseDto.getNickName() + "");
        map.put("companyId", customerResponseDto.getCompanyId() + "");
        map.put("name", customerResponseDto.getName() + "");
        if (customerResponseDto.getTel() != null) {
            map.put("tel", customerResponseDto.getTel() + "");
        }
        if (customerResponseDto.getEmail() != null) {
            map.put("email", customerResponseDto.getEmail() + "");
        }
        map.put("sourceChannelId", customerResponseDto.getSourceChannelId() + "");
        map.put("thirdId", customerResponseDto.getThirdId() + "");
        map.put("terminal", "APP");
        HttpRequestUtils.doPost(QiZhiUrlApi.api_createArtificialSession, map, new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                RestResponse restResponse = FastJsonUtil.fastJsonToBean(response, RestResponse.class);
                if (restResponse.getCode() == 0) {
                    CustomerSessionRespDto result = FastJsonUtil.fastJsonToBean(restResponse.getData(), CustomerSessionRespDto.class);
                    callBack.onSuccess(result);
                } else {
                    ApiException apiException = new ApiException(restResponse.getMsg());
                    callBack.onFailure(apiException, restResponse.getMsg());
                }
            }
        });
    }

    /**
     * Unlike the others, this posts a JSON body, not a form map, to a path under the robot host
     * from ChatBotBaseUrl. Both handlers are empty, so the caller gets no result or error.
     */
    @Override
    public void evaluateRobotAnswer(String messageId, String sessionId, String robotId, Boolean useful) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("chatId", messageId);
        map.put("channel", sessionId);
        map.put("robotId", robotId);
        // The keys are renamed for the robot service: messageId becomes chatId, sessionId becomes
        // channel and useful becomes isResolved. fastjson leaves out null map values by default,
        // so a null useful drops the key.
        map.put("isResolved", useful);
        HttpRequestUtils.asyPostJson(ChatBotBaseUrl.getRobotApiHost() + "/cloud/service/evaluateRobotAnswer", JSON.toJSONString(map), new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
            }

            @Override
            public void onResponse(String response) {
            }
        });
    }

    /**
     * Posts a JSON body to the robot host to start a robot session. Success comes from the reply's
     * success flag, not from a RestResponse code.
     */
    @Override
    public void initRobot(String robotId, String userId, String sessionId, String initData, StringResultCallBack<Boolean> callBack) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("robotId", robotId);
        map.put("userId", userId);
        map.put("sessionId", sessionId);
        // A given initData string is stored as a string, so it is serialized as a quoted JSON
        // string. A null one is replaced by an empty map, which serializes as {}.
        if (initData != null) {
            map.put("initData", initData);
        } else {
            map.put("initData", new HashMap<String, Object>());
        }
        // robotId is used twice, in the path and in the body. For example, robotId "7" targets
        // robot host + "/api/robot/7/session/init".
        HttpRequestUtils.asyPostJson(ChatBotBaseUrl.getRobotApiHost() + "/api/robot/" + robotId + "/session/init", JSON.toJSONString(map), new HttpRequestUtils.HttpCallBack() {
            @Override
            public void onError(Exception e, String msg) {
                String errorMsg = "网络异常";
                callBack.onFailure(e, errorMsg);
            }

            @Override
            public void onResponse(String response) {
                // The raw reply is printed to standard output before it is parsed.
                System.out.println(response);
                // The reply is parsed as a plain JSON object with no envelope; only its success
                // field is looked at below.
                JSONObject json = JSON.parseObject(response);
                // onSuccess runs only when the body reports success as true; any other body reaches
                // onFailure as an ApiException carrying the body.
                if (Boolean.TRUE.equals(json.getBoolean("success"))) {
                    callBack.onSuccess(true);
                } else {
                    // The whole reply text becomes both the exception message and the failure
                    // text, so the caller sees the full body and not just an error field.
                    ApiException apiException = new ApiException(response);
                    callBack.onFailure(apiException, response);
                }
            }
        });
    }
}
