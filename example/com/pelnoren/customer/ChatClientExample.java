/*
 * Walks one customer through the chat client against the server started here: it creates the
 * customer, reads the channel, link, robot and company settings, opens a robot session, sends an
 * image, moves to a human agent, evaluates, leaves a message and closes. The call helper turns
 * each asynchronous QiZhiApi call into a blocking step, so steps run in order and later steps can
 * use earlier answers. The config of the process-wide ChatBotMsgManager is filled after the robot
 * session opens and before any message is sent.
 */
package com.pelnoren.customer;

import com.alibaba.fastjson.JSON;
import com.pelnoren.customer.api.QiZhiApi;
import com.pelnoren.customer.api.impl.QiZhiApiImpl;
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
import com.pelnoren.customer.server.CustomerServiceServer;
import com.pelnoren.customer.utils.ChatBotBaseUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Plays an app that uses the chat client, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientExample {
    @Test
    public void run() throws Exception {
        CustomerServiceServer server = CustomerServiceServer.start();
        // Both hosts point at the same server and must be set before the first call, because every
        // request path is appended to them.
        ChatBotBaseUrl.setBaseUrl(server.url());
        ChatBotBaseUrl.setRobotApiHost(server.url());
        QiZhiApi api = new QiZhiApiImpl(RuntimeEnvironment.getApplication());
        ChatBotConfig config = ChatBotMsgManager.getInstance(RuntimeEnvironment.getApplication()).getConfig();

        // If createCustomer fails, call returns null and the next line throws
        // NullPointerException, which ends the run.
        CustomerResponseDto customer = call("createCustomer", callBack -> api.createCustomer(1L, "demo-user", 10L, callBack));
        // Copied into a local so the lambdas below can capture it, since Java lambdas capture only
        // effectively final locals.
        Long customerChannelId = customer.getCustomerChannelId();
        // link-1 is the same third id that is later passed to getLinkByThirdId and
        // getOnlineSessionByCustomerChannelId.
        customer.setThirdId("link-1");
        // An explicit type witness is needed where the result is discarded, because nothing else
        // fixes T for call.
        ChatClientExample.<RouteChannelResponseDto>call("getChannelByChannelId", callBack -> api.getChannelByChannelId(10L, callBack));
        ChatClientExample.<List<ConsultTypeResponseDto>>call("getChannelConsultTypeById", callBack -> api.getChannelConsultTypeById(10L, callBack));
        SetLinkRespDto link = call("getLinkByThirdId", callBack -> api.getLinkByThirdId("link-1", callBack));
        SetRobotRespDto robot = call("getRobotById", callBack -> api.getRobotById(100L, callBack));
        ChatClientExample.<SetSessionRespDto>call("querySetSessionInfo", callBack -> api.querySetSessionInfo(1L, callBack));
        ChatClientExample.<SetUserRespDto>call("getPersonalSetInfo", callBack -> api.getPersonalSetInfo(customerChannelId, callBack));
        ChatClientExample.<SetEvaluateDto>call("getEvaluateByCompanyId", callBack -> api.getEvaluateByCompanyId(1L, callBack));
        ChatClientExample.<SetNotice>call("getNoticeByChannelId", callBack -> api.getNoticeByChannelId(10L, callBack));

        CustomerSessionRespDto session = call("createRobotSession", callBack -> api.createRobotSession(customer, callBack));
        // These four values are set only once the robot session exists, so messages that
        // createMessage builds later can read them.
        config.setCustomer(customer);
        config.setSetLinkRespDto(link);
        config.setRobotInfo(robot);
        config.setCustomerSession(session);
        // Held in a local for the same lambda-capture reason as customerChannelId.
        String sessionId = session.getSessionId();
        ChatClientExample.<Boolean>call("getWelcome", callBack -> api.getWelcome(sessionId, callBack));
        ChatClientExample.<List<SessionMessageRespDto>>call("getHistoryByCustomerChannelId",
                callBack -> api.getHistoryByCustomerChannelId(sessionId, customerChannelId, null, 20, callBack));
        ChatClientExample.<List<SessionMessageRespDto>>call("queryUnreadMessageByCustomer",
                callBack -> api.queryUnreadMessageByCustomer(customerChannelId, sessionId, callBack));

        // A temporary file with a few bytes gives sendImage a real path to upload, and the media
        // id passed with it is null.
        File image = File.createTempFile("photo", ".png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ChatClientExample.<SessionMessageRespDto>call("sendImage", callBack -> api.sendImage(image.getPath(), null, callBack));

        // transferArtificial receives the whole customer object, so the consult id must be set on
        // it first.
        customer.setConsultId("2");
        ChatClientExample.<CustomerSessionRespDto>call("transferArtificial", callBack -> api.transferArtificial(customer, callBack));
        ChatClientExample.<Boolean>call("selectQueueNumByCustomer", callBack -> api.selectQueueNumByCustomer(1, customerChannelId, callBack));
        // Takes the id of the human session, which the evaluation below uses instead of the robot
        // session's id.
        String artificialSessionId = ChatClientExample.<CustomerSessionRespDto>call("getOnlineSessionByCustomerChannelId",
                callBack -> api.getOnlineSessionByCustomerChannelId(customerChannelId, "link-1", callBack)).getSessionId();
        ChatClientExample.<Boolean>call("customerEvaluate", callBack -> api.customerEvaluate("5", "快速,耐心", "很满意", artificialSessionId, callBack));
        // customerChannelId + "" turns the Long into text, and a null id would become the text
        // "null".
        ChatClientExample.<Boolean>call("saveLeaveMsg", callBack -> api.saveLeaveMsg("1", customerChannelId + "",
                customer.getCustomerId() + "", "10", "请明天回电", "13800000000", "张三", "zhangsan@example.com", callBack));

        ChatClientExample.<Boolean>call("initRobot", callBack -> api.initRobot("100", customerChannelId + "", sessionId, null, callBack));
        // This call has no callback, so the loop below polls the server: up to 200 checks 50 ms
        // apart, about 10 s in all, stopping once the path has been received.
        api.evaluateRobotAnswer("message-1", sessionId, "100", true);
        ChatClientExample.<Boolean>call("refreshRobotTimes", callBack -> api.refreshRobotTimes(customerChannelId, 1, 3, callBack));
        for (int i = 0; i < 200 && server.lastReceived("/cloud/service/evaluateRobotAnswer") == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("evaluateRobotAnswer -> the server kept " + server.lastReceived("/cloud/service/evaluateRobotAnswer"));

        ChatClientExample.<Boolean>call("closeSessionByCustomer", callBack -> api.closeSessionByCustomer(customerChannelId, callBack));
        // Asking for the online session again after closing shows what the server reports once the
        // session is closed.
        ChatClientExample.<CustomerSessionRespDto>call("getOnlineSessionByCustomerChannelId",
                callBack -> api.getOnlineSessionByCustomerChannelId(customerChannelId, "link-1", callBack));
        // Channel 99 differs from the 10 used earlier, so this prints the answer for an id not
        // used before.
        ChatClientExample.<RouteChannelResponseDto>call("getChannelByChannelId", callBack -> api.getChannelByChannelId(99L, callBack));
        // Stopped last, after every callback has either arrived or timed out.
        server.stop();
    }

    /** Makes the call, waits for its callback and prints what it received. */
    private static <T> T call(String name, Consumer<StringResultCallBack<T>> call) throws Exception {
        // Whichever callback fires first completes the future and later completions are ignored;
        // get waits up to 10 s and throws TimeoutException if neither fires.
        CompletableFuture<T> answer = new CompletableFuture<>();
        call.accept(new StringResultCallBack<T>() {
            @Override
            public void onSuccess(T result) {
                System.out.println(name + " -> onSuccess " + JSON.toJSONString(result));
                answer.complete(result);
            }

            @Override
            public void onFailure(Exception e, String msg) {
                System.out.println(name + " -> onFailure " + e + ", " + msg);
                // A failure completes with null instead of throwing, so the walkthrough continues
                // and only steps that use this result break.
                answer.complete(null);
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }
}
