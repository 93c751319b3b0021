/*
 * A text message built on BaseMessage that can travel in a Parcel. Both constructors set type to
 * TYPE_TEXT. The parcel holds the bid, participant, account, time, direction and three flags of
 * the base message, then body, send state, sender id and sender name. The constructor and
 * writeToParcel must keep that order in step.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 文本消息（表 messages，另在 basemessages 记一行）。bid 即报文ID。
 */
public class TextMessage extends BaseMessage implements Parcelable {
    private String mBody;
    private int mSendState;
    private String mSenderId;
    private String mSenderName;

    public TextMessage(String packetId) {
        super(packetId);
        type = TYPE_TEXT;
    }

    public TextMessage(Parcel in) {
        // The first string is the bid, handed to the BaseMessage constructor.
        super(in.readString());
        type = TYPE_TEXT;
        participant = in.readString();
        account = in.readString();
        long time = in.readLong();
        // writeToParcel writes -1 for a null timestamp, and any negative time read back becomes
        // null.
        timeStamp = time < 0 ? null : new Date(time);
        direction = in.readInt();
        // Must be the same length as the three-flag array that writeToParcel writes.
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        isError = flags[0];
        isLocal = flags[1];
        isUnread = flags[2];
        mBody = in.readString();
        mSendState = in.readInt();
        mSenderId = in.readString();
        mSenderName = in.readString();
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            return new TextMessage(in);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bid);
        dest.writeString(participant);
        dest.writeString(account);
        dest.writeLong(timeStamp == null ? -1 : timeStamp.getTime());
        dest.writeInt(direction);
        dest.writeBooleanArray(new boolean[] { isError, isLocal, isUnread });
        dest.writeString(mBody);
        dest.writeInt(mSendState);
        dest.writeString(mSenderId);
        dest.writeString(mSenderName);
    }

    /**
     * The packet id is the bid; there is no separate field for it.
     */
    public String getPacketId() {
        return bid;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public int getSendState() {
        return mSendState;
    }

    public void setSendState(int sendState) {
        mSendState = sendState;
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
