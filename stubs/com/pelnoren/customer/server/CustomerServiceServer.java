// Stands in for the customer-service server and its robot API host, which can't be had here: a
// small working replacement on the JDK's HttpServer, on 127.0.0.1 and a free port, with its data in memory.
package com.pelnoren.customer.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnoren.customer.utils.QiZhiUrlApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each form endpoint of QiZhiUrlApi answers {"code":0,"msg":"ok","data":…}, or a non-zero code
 * with a msg that says what is wrong. Everything a request sends is kept, by path.
 */
public class CustomerServiceServer {
    /** One company with one channel, one link and one robot. */
    private static final JSONObject SEED = JSON.parseObject("{"
            + "\"company\":{\"companyId\":1,\"companyName\":\"示例公司\","
            + "\"session\":{\"companyId\":1,\"queueTimeout\":300,\"sessionTimeout\":1800},"
            + "\"evaluate\":{\"companyId\":1,\"grades\":[\"1\",\"2\",\"3\",\"4\",\"5\"],\"tags\":[\"快速\",\"耐心\",\"专业\"]}},"
            + "\"channel\":{\"channelId\":10,\"companyId\":1,\"channelName\":\"App\","
            + "\"notice\":{\"channelId\":10,\"content\":\"客服时间 9:00-18:00\"},"
            + "\"consultTypes\":[{\"consultId\":\"1\",\"consultName\":\"售前\"},{\"consultId\":\"2\",\"consultName\":\"售后\"}]},"
            + "\"link\":{\"thirdId\":\"link-1\",\"channelId\":10,\"robotId\":100,\"robotName\":\"小智\",\"robotAvator\":\"/files/robot.png\"},"
            + "\"robot\":{\"robotId\":100,\"bindId\":200,\"robotName\":\"小智\",\"welcome\":\"您好，请问有什么可以帮您？\"}}");
    private static final Pattern ROBOT_INIT = Pattern.compile("/api/robot/([^/]+)/session/init");

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, List<Object>> received = new ConcurrentHashMap<>();
    private final List<JSONObject> customers = new ArrayList<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private CustomerServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static CustomerServiceServer start() throws IOException {
        CustomerServiceServer replacement = new CustomerServiceServer();
        replacement.server.start();
        return replacement;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the last request to the path sent: its form as a map, or its JSON text. */
    public Object lastReceived(String path) {
        List<Object> all = received.get(path);
        return all == null ? null : all.get(all.size() - 1);
    }

    private static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/files/") && files.containsKey(path)) {
            reply(exchange, files.get(path));
            return;
        }
        String answer;
        Matcher robotInit = ROBOT_INIT.matcher(path);
        if (robotInit.matches() || path.equals("/cloud/service/evaluateRobotAnswer")) {
            keep(path, new String(body, StandardCharsets.UTF_8));
            boolean known = !robotInit.matches() || robotInit.group(1).equals(SEED.getJSONObject("robot").getString("robotId"));
            answer = "{\"success\":" + known + "}";
        } else {
            Map<String, String> form = path.equals(QiZhiUrlApi.api_upload)
                    ? multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body)
                    : form(new String(body, StandardCharsets.UTF_8));
            keep(path, form);
            Map<String, Object> rest = new JSONObject(true);
            try {
                Object data = answer(path, form);
                rest.put("code", 0);
                rest.put("msg", "ok");
                rest.put("data", data);
            } catch (Refusal refusal) {
                rest.put("code", 1);
                rest.put("msg", refusal.getMessage());
            }
            answer = JSON.toJSONString(rest);
        }
        reply(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void keep(String path, Object sent) {
        received.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(sent);
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case QiZhiUrlApi.api_createCustomer:
                return createCustomer(p);
            case QiZhiUrlApi.api_getChannelByChannelId:
                return channel(p, "channelId");
            case QiZhiUrlApi.api_getChannelConsultTypeById:
                return channel(p, "channelId").get("consultTypes");
            case QiZhiUrlApi.api_getNoticeByChannelId:
                return channel(p, "channelId").get("notice");
            case QiZhiUrlApi.api_getLinkByThirdId:
                return seeded("link", "thirdId", required(p, "thirdId"));
            case QiZhiUrlApi.api_getRobotById:
                return seeded("robot", "robotId", required(p, "robotId"));
            case QiZhiUrlApi.api_querySetSessionInfo:
                return company(p, "companyId").get("session");
            case QiZhiUrlApi.api_getEvaluateByCompanyId:
                return company(p, "companyId").get("evaluate");
            case QiZhiUrlApi.api_getPersonalSetInfo:
                JSONObject user = customer(p, "userId");
                return new JSONObject(true).fluentPut("userId", user.get("customerChannelId"))
                        .fluentPut("companyId", user.get("companyId")).fluentPut("customerCode", user.get("customerCode"));
            case QiZhiUrlApi.api_createRobotSession:
                return openSession(p, "ROBOT");
            case QiZhiUrlApi.api_createArtificialSession:
            case QiZhiUrlApi.api_transferArtificial:
                return openSession(p, "ARTIFICIAL");
            case QiZhiUrlApi.api_getOnlineSessionByCustomerChannelId:
                return onlineSession(customer(p, "customerChannelId"));
            case QiZhiUrlApi.api_closeSessionByCustomer:
                onlineSession(customer(p, "customerChannelId")).put("status", "CLOSED");
                return null;
            case QiZhiUrlApi.api_selectQueueNumByCustomer:
                return queueNumber(customer(p, "customerChannelId"));
            case QiZhiUrlApi.api_getWelcome:
                return welcome(session(required(p, "sessionId")));
            case QiZhiUrlApi.api_getHistoryByCustomerChannelId:
                return history(customer(p, "customerChannelId"), p.get("messageId"), number(p, "rows"));
            case QiZhiUrlApi.api_queryUnreadMessageByCustomer:
                return unread(customer(p, "customerChannelId"));
            case QiZhiUrlApi.api_customerEvaluate:
                session(required(p, "sessionId"));
                required(p, "evaluate");
                return null;
            case QiZhiUrlApi.api_saveLeaveMsg:
                company(p, "companyId");
                customer(p, "customerChannelId");
                required(p, "context");
                return null;
            case QiZhiUrlApi.api_refreshRobotTimes:
                customer(p, "customerChannelId");
                number(p, "continuityTimes");
                number(p, "totalTimes");
                return null;
            case QiZhiUrlApi.api_upload:
                return upload(p);
            default:
                throw new Refusal("no endpoint " + path);
        }
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty() || value.equals("null")) {
            throw new Refusal(key + " is missing");
        }
        return value;
    }

    private static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(required(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal(key + " is not a number");
        }
    }

    private static JSONObject seeded(String kind, String key, String value) {
        JSONObject record = SEED.getJSONObject(kind);
        if (!record.getString(key).equals(value)) {
            throw new Refusal("unknown " + kind + " " + value);
        }
        return record;
    }

    private static JSONObject company(Map<String, String> p, String key) {
        return seeded("company", "companyId", String.valueOf(number(p, key)));
    }

    private static JSONObject channel(Map<String, String> p, String key) {
        return seeded("channel", "channelId", String.valueOf(number(p, key)));
    }

    private JSONObject customer(Map<String, String> p, String key) {
        long customerChannelId = number(p, key);
        for (JSONObject customer : customers) {
            if (customer.getLongValue("customerChannelId") == customerChannelId) {
                return customer;
            }
        }
        throw new Refusal("unknown customer " + customerChannelId);
    }

    private JSONObject session(String sessionId) {
        for (JSONObject session : sessions) {
            if (session.getString("sessionId").equals(sessionId)) {
                return session;
            }
        }
        throw new Refusal("unknown session " + sessionId);
    }

    private JSONObject onlineSession(JSONObject customer) {
        for (JSONObject session : sessions) {
            if (session.get("customerChannelId").equals(customer.get("customerChannelId")) && session.getString("status").equals("OPEN")) {
                return session;
            }
        }
        throw new Refusal("customer " + customer.get("customerChannelId") + " has no open session");
    }

    private JSONObject createCustomer(Map<String, String> p) {
        JSONObject company = company(p, "companyId");
        JSONObject channel = channel(p, "channelId");
        String customerCode = required(p, "customerCode");
        if (!channel.get("companyId").equals(company.get("companyId"))) {
            throw new Refusal("channel " + channel.get("channelId") + " is not of company " + company.get("companyId"));
        }
        for (JSONObject customer : customers) {
            if (customer.getString("customerCode").equals(customerCode) && customer.get("sourceChannelId").equals(channel.get("channelId"))) {
                return customer;
            }
        }
        JSONObject customer = new JSONObject(true).fluentPut("customerId", ids.incrementAndGet())
                .fluentPut("customerChannelId", ids.incrementAndGet()).fluentPut("companyId", company.get("companyId"))
                .fluentPut("customerCode", customerCode).fluentPut("sourceChannelId", channel.get("channelId"));
        customers.add(customer);
        return customer;
    }

    /** Closes the customer's open session, if any, and opens a new one of the given type. */
    private JSONObject openSession(Map<String, String> p, String sessionType) {
        JSONObject customer = customer(p, "customerChannelId");
        for (JSONObject session : sessions) {
            if (session.get("customerChannelId").equals(customer.get("customerChannelId"))) {
                session.put("status", "CLOSED");
            }
        }
        JSONObject session = new JSONObject(true).fluentPut("sessionId", UUID.randomUUID().toString().replace("-", ""))
                .fluentPut("customerChannelId", customer.get("customerChannelId")).fluentPut("companyId", customer.get("companyId"))
                .fluentPut("nickName", required(p, "nickName")).fluentPut("sessionType", sessionType)
                .fluentPut("consultId", p.get("consultId")).fluentPut("status", "OPEN");
        sessions.add(session);
        return session;
    }

    /** The customer's place among the open artificial sessions, in the order they were opened; 0 when not queued. */
    private int queueNumber(JSONObject customer) {
        int place = 0;
        for (JSONObject session : sessions) {
            if (session.getString("status").equals("OPEN") && session.getString("sessionType").equals("ARTIFICIAL")) {
                place++;
                if (session.get("customerChannelId").equals(customer.get("customerChannelId"))) {
                    return place;
                }
            }
        }
        return 0;
    }

    private JSONObject welcome(JSONObject session) {
        JSONObject robot = SEED.getJSONObject("robot");
        JSONObject message = new JSONObject(true).fluentPut("messageId", UUID.randomUUID().toString().replace("-", ""))
                .fluentPut("sessionId", session.get("sessionId")).fluentPut("customerChannelId", session.get("customerChannelId"))
                .fluentPut("companyId", session.get("companyId")).fluentPut("messageDirection", "R").fluentPut("messageType", "T")
                .fluentPut("messageStatus", 0).fluentPut("senderNickname", robot.get("robotName")).fluentPut("bindId", robot.get("bindId"))
                .fluentPut("sendTime", System.currentTimeMillis()).fluentPut("messageContent", robot.get("welcome"));
        messages.add(message);
        return message;
    }

    /** The customer's last rows messages, or the last rows before messageId when one is given. */
    private List<JSONObject> history(JSONObject customer, String messageId, long rows) {
        List<JSONObject> mine = new ArrayList<>();
        int end = -1;
        for (JSONObject message : messages) {
            if (message.get("customerChannelId").equals(customer.get("customerChannelId"))) {
                if (message.getString("messageId").equals(messageId)) {
                    end = mine.size();
                }
                mine.add(message);
            }
        }
        if (messageId == null) {
            end = mine.size();
        } else if (end < 0) {
            throw new Refusal("unknown message " + messageId);
        }
        return mine.subList((int) Math.max(0, end - rows), end);
    }

    /** The messages to the customer that it has not read, now marked read. */
    private List<JSONObject> unread(JSONObject customer) {
        List<JSONObject> unread = new ArrayList<>();
        for (JSONObject message : messages) {
            if (message.get("customerChannelId").equals(customer.get("customerChannelId"))
                    && !"C".equals(message.get("messageDirection")) && message.get("readTime") == null) {
                message.put("readTime", System.currentTimeMillis());
                unread.add(message);
            }
        }
        return unread;
    }

    private JSONObject upload(Map<String, String> p) {
        String path = "/files/" + ids.incrementAndGet() + "/" + required(p, "filename");
        files.put(path, required(p, "file").getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject(true).fluentPut("fullPath", url() + path).fluentPut("type", number(p, "type"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart form. A file part's bytes stay one char each; its name goes under filename. */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> form = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = new String(part.substring(0, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String value = part.substring(headersEnd + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                form.put(name.group(1), value);
            }
            if (filename.find()) {
                form.put("filename", filename.group(1));
            }
        }
        return form;
    }
}
