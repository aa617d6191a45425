/*
 * The fields are static, so one pair of values serves the whole process and any later setter call
 * redirects every following request. Both start as null, and HttpRequestUtils appends paths to
 * baseUrl without checking it.
 */
package com.pelnoren.customer.utils;

/**
 * Where the client sends its calls. The app sets both before its first call: the base URL of the
 * customer-service API, under which every QiZhiUrlApi path lies, and the robot API host.
 */
public class ChatBotBaseUrl {
    private static String baseUrl;
    private static String robotApiHost;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        ChatBotBaseUrl.baseUrl = baseUrl;
    }

    public static String getRobotApiHost() {
        return robotApiHost;
    }

    public static void setRobotApiHost(String robotApiHost) {
        ChatBotBaseUrl.robotApiHost = robotApiHost;
    }
}
