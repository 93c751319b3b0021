/*
 * Holds the sender id and name of a news message; the constructor passes the bid to BaseMessage
 * and fixes the type to TYPE_NEWS, so every instance starts as a news message.
 */
package com.renlelia.qixin.service;

/**
 * 图文消息（表 news）的发送者。发送者ID含 "jeapp" 的是应用消息。
 */
public class NewsMessage extends BaseMessage {
    private String mSenderId;
    private String mSenderName;

    public NewsMessage(String bid) {
        super(bid);
        type = TYPE_NEWS;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }
}
