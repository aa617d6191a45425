/*
 * A lazily created singleton whose only state is its config, which is created along with it.
 */
package com.pelnoren.customer;

import android.content.Context;

/**
 * One manager per process. Its config holds what the app learned from the server, which
 * QiZhiApiImpl.createMessage builds the customer's messages from.
 */
public class ChatBotMsgManager {
    private static ChatBotMsgManager instance;

    private final ChatBotConfig config = new ChatBotConfig();

    private ChatBotMsgManager() {
    }

    /**
     * synchronized, so concurrent first calls still create only one instance and every caller gets
     * the same config.
     */
    public static synchronized ChatBotMsgManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatBotMsgManager();
        }
        return instance;
    }

    public ChatBotConfig getConfig() {
        return config;
    }
}
