/*
 * Plain mutable holder for one chat message's metadata: a string type from the TYPE_ constants,
 * participant and account, receiver, direction, two forms of timestamp, and read, error, local and
 * remind flags, keyed by a bid. It has no behaviour beyond getters and setters. Most fields are
 * package-private, so classes in this package can also read or write them directly.
 */
package com.renlelia.qixin.service;

import java.util.Date;

public class BaseMessage
{
    /**
     * Values meant for the type field; setType accepts any string, so nothing enforces that one of
     * these is used.
     */
    public static final String TYPE_TEXT = "Text";

    public static final String TYPE_SYSTEM = "System";

    public static final String TYPE_OFFLINE_FILE = "OfflineFile";

    public static final String TYPE_NEWS = "News";

    public static final String TYPE_NON_TEXT = "NonText";

    public static final String TYPE_VALIDATE = "Validate";

    String type;

    String participant;

    String account;

    boolean isShowTimeStamp;

    boolean isUnread;

    /**
     * timeStamp and mTime are separate fields, and setting one does not update the other.
     */
    Date timeStamp;

    int direction;

    boolean isError;

    boolean isLocal;

    String bid;

    String mReceiver;// 消息接收者

    /**
     * Unlike the other fields this one is private, so same-package code must go through isRemindMe
     * and setRemindMe.
     */
    private boolean isRemindMe = false;

    long mTime;// 时间戳

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    /**
     * The accessors for account are spelled getAccout and setAccout, and callers must use those
     * names.
     */
    public String getAccout() {
        return account;
    }

    public void setAccout(String account) {
        this.account = account;
    }

    public boolean isShowTimeStamp() {
        return isShowTimeStamp;
    }

    public void setShowTimeStamp(boolean isShowTimeStamp) {
        this.isShowTimeStamp = isShowTimeStamp;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String recv) {
        this.mReceiver = recv;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public boolean isRemindMe() {
        return isRemindMe;
    }

    public void setRemindMe(boolean isRemindMe) {
        this.isRemindMe = isRemindMe;
    }

    /**
     * Creates a new message with the given bid.
     * 
     * @param bid
     *            the bid of the message.
     */
    public BaseMessage(String bid) {
        this.bid = bid;
    }

    /**
     * All fields keep Java defaults here: null references, false flags and zero numbers.
     */
    public BaseMessage() {

    }
}
