/*
 * Runs QiZhiApiImpl against a CustomerServiceServer that each test starts on its own local port,
 * with both the base URL and the robot API host pointed at it. Every call hands its result to an
 * Answer, and the test blocks on that Answer before the next step, so steps run strictly in order.
 * Within a test the steps depend on each other: a customer is created first, then usually a robot
 * session, and later calls pass the ids these return. sentTo and lastReceived read back what the
 * server was sent, so the tests check the requests as well as the replies.
 */
package com.pelnoren.customer.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnoren.customer.ChatBotConfig;
import com.pelnoren.customer.ChatBotMsgManager;
import com.pelnoren.customer.api.QiZhiApi;
import com.pelnoren.customer.http.ApiException;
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
import com.pelnoren.customer.utils.QiZhiUrlApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QiZhiApiImplTest {
    private CustomerServiceServer server;
    private QiZhiApi api;

    /** What a callback received; waits for it. */
    static class Answer<T> implements StringResultCallBack<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private T result;
        private Exception error;
        private String msg;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onFailure(Exception e, String msg) {
            this.error = e;
            this.msg = msg;
            done.countDown();
        }

        T result() throws InterruptedException {
            // Waits at most 10 seconds. An unexpected failure is reported with the callback's msg
            // as the assertion message, so the server's reason shows up in the test output.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            assertNull(msg, error);
            return result;
        }

        /**
         * The reverse of result: this passes only when onFailure was called.
         */
        Exception failure() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            assertNotNull(error);
            return error;
        }
    }

    @Before
    public void setUp() throws IOException {
        server = CustomerServiceServer.start();
        // The port changes with every server, so both static URL settings are set again for each
        // test.
        ChatBotBaseUrl.setBaseUrl(server.url());
        ChatBotBaseUrl.setRobotApiHost(server.url());
        api = new QiZhiApiImpl(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers the code on company 1 and channel 10, the only ones the server knows. For a code
     * already registered on that channel, the server returns the existing customer.
     */
    private CustomerResponseDto customer(String customerCode) throws InterruptedException {
        Answer<CustomerResponseDto> customer = new Answer<>();
        api.createCustomer(1L, customerCode, 10L, customer);
        return customer.result();
    }

    private CustomerSessionRespDto robotSession(CustomerResponseDto customer) throws InterruptedException {
        Answer<CustomerSessionRespDto> session = new Answer<>();
        api.createRobotSession(customer, session);
        return session.result();
    }

    /**
     * A call whose endpoint returns no data answers Boolean true on success; this asserts that
     * value.
     */
    private void succeeds(Answer<Boolean> answer) throws InterruptedException {
        assertTrue(answer.result());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> sentTo(String path) {
        return (Map<String, String>) server.lastReceived(path);
    }

    @Test
    public void customerAndSettings() throws Exception {
        CustomerResponseDto customer = customer("u-1");
        assertNotNull(customer.getCustomerId());
        assertEquals(Long.valueOf(1), customer.getCompanyId());
        assertEquals(Long.valueOf(10), customer.getSourceChannelId());
        assertEquals("u-1", customer.getCustomerCode());
        // The same code yields the same customerChannelId, because the server hands back the
        // customer it already has.
        assertEquals(customer.getCustomerChannelId(), customer("u-1").getCustomerChannelId());

        Answer<SetLinkRespDto> link = new Answer<>();
        api.getLinkByThirdId("link-1", link);
        // link-1, robot 100 with bind id 200, and the two consult types of channel 10 are the
        // server's seeded values.
        assertEquals("小智", link.result().getRobotName());
        Answer<SetRobotRespDto> robot = new Answer<>();
        api.getRobotById(100L, robot);
        assertEquals(Long.valueOf(200), robot.result().getBindId());
        Answer<List<ConsultTypeResponseDto>> consultTypes = new Answer<>();
        api.getChannelConsultTypeById(10L, consultTypes);
        assertEquals(2, consultTypes.result().size());

        Answer<RouteChannelResponseDto> channel = new Answer<>();
        api.getChannelByChannelId(10L, channel);
        Answer<SetSessionRespDto> sessionSettings = new Answer<>();
        api.querySetSessionInfo(1L, sessionSettings);
        Answer<SetUserRespDto> personal = new Answer<>();
        api.getPersonalSetInfo(customer.getCustomerChannelId(), personal);
        Answer<SetEvaluateDto> evaluate = new Answer<>();
        api.getEvaluateByCompanyId(1L, evaluate);
        Answer<SetNotice> notice = new Answer<>();
        api.getNoticeByChannelId(10L, notice);
        // These lookups are all started before any is awaited, and each only needs to come back
        // non-null.
        for (Answer<?> lookup : List.of(channel, sessionSettings, personal, evaluate, notice)) {
            assertNotNull(lookup.result());
        }
    }

    @Test
    public void sessionsOpenTransferAndClose() throws Exception {
        CustomerResponseDto customer = customer("u-2");
        String robotSessionId = robotSession(customer).getSessionId();
        Answer<CustomerSessionRespDto> online = new Answer<>();
        api.getOnlineSessionByCustomerChannelId(customer.getCustomerChannelId(), "link-1", online);
        assertEquals(robotSessionId, online.result().getSessionId());

        customer.setConsultId("2");
        Answer<CustomerSessionRespDto> transferred = new Answer<>();
        // The transfer closes the robot session and opens an artificial one with a new id, and it
        // sends consultId 2.
        api.transferArtificial(customer, transferred);
        String artificialSessionId = transferred.result().getSessionId();
        assertFalse(artificialSessionId.equals(robotSessionId));
        assertEquals("2", sentTo(QiZhiUrlApi.api_transferArtificial).get("consultId"));
        Answer<CustomerSessionRespDto> artificial = new Answer<>();
        api.createArtificialSession(customer, artificial);
        assertNotNull(artificial.result().getSessionId());
        Answer<Boolean> queue = new Answer<>();
        // Only success is checked here, not the queue place.
        api.selectQueueNumByCustomer(1, customer.getCustomerChannelId(), queue);
        succeeds(queue);

        Answer<Boolean> closed = new Answer<>();
        api.closeSessionByCustomer(customer.getCustomerChannelId(), closed);
        succeeds(closed);
        Answer<CustomerSessionRespDto> none = new Answer<>();
        api.getOnlineSessionByCustomerChannelId(customer.getCustomerChannelId(), "link-1", none);
        // With the only open session closed, the server answers a non-zero code, which reaches
        // onFailure as an ApiException.
        assertTrue(none.failure() instanceof ApiException);
    }

    @Test
    public void welcomeHistoryAndUnread() throws Exception {
        CustomerResponseDto customer = customer("u-3");
        String sessionId = robotSession(customer).getSessionId();
        Answer<Boolean> welcome = new Answer<>();
        // The server stores the welcome as one robot message in this session, so the history below
        // holds exactly that message.
        api.getWelcome(sessionId, welcome);
        succeeds(welcome);

        Answer<List<SessionMessageRespDto>> history = new Answer<>();
        // A null messageId asks for the newest rows, up to 10. Passing that message's id asks for
        // the messages before it, and here there are none.
        api.getHistoryByCustomerChannelId(sessionId, customer.getCustomerChannelId(), null, 10, history);
        List<SessionMessageRespDto> messages = history.result();
        assertEquals(1, messages.size());
        assertEquals(sessionId, messages.get(0).getSessionId());
        Answer<List<SessionMessageRespDto>> before = new Answer<>();
        api.getHistoryByCustomerChannelId(sessionId, customer.getCustomerChannelId(), messages.get(0).getMessageId(), 10, before);
        assertTrue(before.result().isEmpty());

        Answer<List<SessionMessageRespDto>> unread = new Answer<>();
        // The first query returns the welcome and the server marks it read, so the same query a
        // second time comes back empty.
        api.queryUnreadMessageByCustomer(customer.getCustomerChannelId(), sessionId, unread);
        assertEquals(messages.get(0).getMessageId(), unread.result().get(0).getMessageId());
        Answer<List<SessionMessageRespDto>> readNow = new Answer<>();
        api.queryUnreadMessageByCustomer(customer.getCustomerChannelId(), sessionId, readNow);
        assertTrue(readNow.result().isEmpty());
    }

    @Test
    public void mediaIsUploadedAndBecomesTheCustomersMessage() throws Exception {
        CustomerResponseDto customer = customer("u-4");
        customer.setName("张三");
        // The message that sendImage returns is checked against the customer, session and link set
        // in the shared ChatBotConfig, so these are set first.
        ChatBotConfig config = ChatBotMsgManager.getInstance(RuntimeEnvironment.getApplication()).getConfig();
        config.setCustomer(customer);
        config.setCustomerSession(robotSession(customer));
        SetLinkRespDto link = new SetLinkRespDto();
        link.setRobotName("小智");
        config.setSetLinkRespDto(link);
        config.setRobotInfo(null);
        File image = File.createTempFile("photo", ".png");
        // The file is seven bytes long, so the content's size below must be 7.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2});

        Answer<SessionMessageRespDto> sent = new Answer<>();
        api.sendImage(image.getPath(), null, sent);
        SessionMessageRespDto message = sent.result();
        assertEquals("I", message.getMessageType());
        assertEquals("C", message.getMessageDirection());
        assertEquals(config.getCustomerSession().getSessionId(), message.getSessionId());
        assertEquals(customer.getCustomerChannelId(), message.getSenderId());
        // The media URL is the fullPath that the upload answered with, and it starts with this
        // server's URL.
        assertTrue(message.getMediaUrl().startsWith(server.url()));
        JSONObject content = JSON.parseObject(message.getMessageContent());
        assertEquals(message.getMediaUrl(), content.getString("url"));
        assertEquals(image.getName(), content.getString("name"));
        assertEquals(7, content.getIntValue("size"));
        // Images go up with type 2.
        assertEquals("2", sentTo(QiZhiUrlApi.api_upload).get("type"));

        Answer<SessionMessageRespDto> file = new Answer<>();
        api.sendFile(image.getPath(), null, file);
        // The same file sent as a file or as a video gives message types F and V.
        assertEquals("F", file.result().getMessageType());
        Answer<SessionMessageRespDto> video = new Answer<>();
        api.sendVideo(image.getPath(), null, video);
        assertEquals("V", video.result().getMessageType());

        // An empty file gives an empty file part, which the server refuses with file is missing.
        // The refusal arrives as an ApiException that carries the server's msg.
        String empty = File.createTempFile("empty", ".png").getPath();
        Answer<SessionMessageRespDto> refusedImage = new Answer<>();
        api.sendImage(empty, null, refusedImage);
        assertEquals("file is missing", refusedImage.failure().getMessage());
        Answer<SessionMessageRespDto> refusedFile = new Answer<>();
        api.sendFile(empty, null, refusedFile);
        assertTrue(refusedFile.failure() instanceof ApiException);
        Answer<SessionMessageRespDto> refusedVideo = new Answer<>();
        api.sendVideo(empty, null, refusedVideo);
        assertTrue(refusedVideo.failure() instanceof ApiException);
    }

    @Test
    public void evaluationAndLeaveMessageAreKept() throws Exception {
        CustomerResponseDto customer = customer("u-5");
        String sessionId = robotSession(customer).getSessionId();
        Answer<Boolean> evaluated = new Answer<>();
        api.customerEvaluate("5", "快速", "很好", sessionId, evaluated);
        succeeds(evaluated);
        assertEquals("5", sentTo(QiZhiUrlApi.api_customerEvaluate).get("evaluate"));

        Answer<Boolean> left = new Answer<>();
        api.saveLeaveMsg("1", customer.getCustomerChannelId() + "", customer.getCustomerId() + "", "10", "请回电",
                "13800000000", "张三", null, left);
        succeeds(left);
        Map<String, String> leaveMsg = sentTo(QiZhiUrlApi.api_saveLeaveMsg);
        assertEquals("请回电", leaveMsg.get("context"));
        assertEquals("13800000000", leaveMsg.get("tel"));
        assertFalse(leaveMsg.containsKey("email"));
    }

    @Test
    public void robotInitEvaluateAndTimes() throws Exception {
        CustomerResponseDto customer = customer("u-6");
        String sessionId = robotSession(customer).getSessionId();
        Answer<Boolean> init = new Answer<>();
        // initRobot posts JSON to the robot host's /api/robot/100/session/init. With null as its
        // fourth argument, initData is sent as {}.
        api.initRobot("100", customer.getCustomerChannelId() + "", sessionId, null, init);
        succeeds(init);
        assertEquals("{}", JSON.parseObject((String) server.lastReceived("/api/robot/100/session/init")).getString("initData"));
        Answer<Boolean> unknownRobot = new Answer<>();
        // The server does not know robot 101 and answers success false, which reaches onFailure as
        // an ApiException.
        api.initRobot("101", customer.getCustomerChannelId() + "", sessionId, null, unknownRobot);
        assertTrue(unknownRobot.failure() instanceof ApiException);

        // evaluateRobotAnswer takes no callback, so the loop below polls for its request instead
        // of waiting on an Answer.
        api.evaluateRobotAnswer("m-1", sessionId, "100", true);
        Answer<Boolean> times = new Answer<>();
        api.refreshRobotTimes(customer.getCustomerChannelId(), 2, 5, times);
        succeeds(times);
        // The counts go into the form as text: 2 and 5.
        assertEquals("2", sentTo(QiZhiUrlApi.api_refreshRobotTimes).get("continuityTimes"));
        assertEquals("5", sentTo(QiZhiUrlApi.api_refreshRobotTimes).get("totalTimes"));
        // Polls every 50 ms, up to 200 times (about 10 seconds), until the request has arrived.
        for (int i = 0; i < 200 && server.lastReceived("/cloud/service/evaluateRobotAnswer") == null; i++) {
            Thread.sleep(50);
        }
        JSONObject evaluation = JSON.parseObject((String) server.lastReceived("/cloud/service/evaluateRobotAnswer"));
        assertEquals("m-1", evaluation.getString("chatId"));
        // The session id goes out as channel and the message id as chatId.
        assertEquals(sessionId, evaluation.getString("channel"));
        assertTrue(evaluation.getBoolean("isResolved"));
    }

    @Test
    public void aNonZeroCodeIsAnApiExceptionWithTheServersMsg() throws Exception {
        Answer<RouteChannelResponseDto> channel = new Answer<>();
        // Channel 999 is not seeded, so the server answers code 1 with msg unknown channel 999.
        // Both the exception's message and msg carry that text.
        api.getChannelByChannelId(999L, channel);
        Exception failure = channel.failure();
        assertTrue(failure instanceof ApiException);
        assertEquals("unknown channel 999", failure.getMessage());
        assertEquals("unknown channel 999", channel.msg);
    }

    @Test
    public void aServerThatIsGoneIsANetworkError() throws Exception {
        // The customer is created while the server still runs. The config values that sendImage
        // reads are set before the server stops.
        ChatBotMsgManager.getInstance(RuntimeEnvironment.getApplication()).getConfig().setCustomer(customer("u-7"));
        ChatBotMsgManager.getInstance(RuntimeEnvironment.getApplication()).getConfig().setCustomerSession(new CustomerSessionRespDto());
        ChatBotMsgManager.getInstance(RuntimeEnvironment.getApplication()).getConfig().setSetLinkRespDto(new SetLinkRespDto());
        server.stop();

        Answer<SetNotice> notice = new Answer<>();
        api.getNoticeByChannelId(10L, notice);
        // A refused connection reaches onFailure as an IOException with the fixed msg checked
        // here.
        assertTrue(notice.failure() instanceof IOException);
        assertEquals("网络异常", notice.msg);

        Answer<SessionMessageRespDto> upload = new Answer<>();
        api.sendImage(File.createTempFile("photo", ".png").getPath(), null, upload);
        Exception failure = upload.failure();
        // For the upload, msg is the exception's own message, not that fixed text.
        assertEquals(failure.getMessage(), upload.msg);
        assertFalse("网络异常".equals(upload.msg));
    }

    @Test
    public void whatTheCallsSend() throws Exception {
        CustomerResponseDto customer = customer("u-8");
        robotSession(customer);
        // The session's nickname is the customer code with a fixed prefix.
        assertEquals("访客u-8", sentTo(QiZhiUrlApi.api_createRobotSession).get("nickName"));

        customer.setConsultId("");
        Answer<CustomerSessionRespDto> transferred = new Answer<>();
        api.transferArtificial(customer, transferred);
        transferred.result();
        // An empty consultId is left out of the transfer form.
        assertFalse(sentTo(QiZhiUrlApi.api_transferArtificial).containsKey("consultId"));
    }
}
