package com.renlelia.qixin.search;

/**
 * One search result. upshotType: 1 organisation contact, 2 local contact, 4 chat room, 6 message
 * or file in a chat, 7 public account. upshotString is the text shown under the name (for the
 * dial pad, the number to call); sign is the matched text, which may be pinyin or a T9 key that
 * upshotString does not contain. matchValue comes from SearchMatcher: lower is closer.
 */
public class SearchUpshot {
    private final int mUpshotType;
    private final String mUpshotString;
    private final float mMatchValue;
    private final String mName;
    private final String mJid;
    private String mSign;
    private String mAvatarUrl;
    private String mMessageId;
    private String mTimeStamp;

    public SearchUpshot(int upshotType, String upshotString, float matchValue, String name, String jid) {
        mUpshotType = upshotType;
        mUpshotString = upshotString;
        mMatchValue = matchValue;
        mName = name;
        mJid = jid;
        mSign = upshotString;
    }

    public int getUpshotType() {
        return mUpshotType;
    }

    public String getUpshotString() {
        return mUpshotString;
    }

    public float getMatchValue() {
        return mMatchValue;
    }

    public String getName() {
        return mName;
    }

    public String getJid() {
        return mJid;
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String sign) {
        mSign = sign;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "{type: " + mUpshotType + ", name: " + mName + ", jid: " + mJid + ", upshot: " + mUpshotString
                + ", match: " + mMatchValue + "}";
    }
}
