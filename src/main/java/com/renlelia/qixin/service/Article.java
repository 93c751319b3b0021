/*
 * Plain data holder for one article of a news message: id, title, description, link URL and
 * picture URL. Each has a getter and a setter. The no-argument constructor leaves every field null
 * until it is set.
 */
package com.renlelia.qixin.service;

/**
 * 图文消息中的一篇文章（表 news）。
 */
public class Article {
    private String mArticleId;
    private String mTitle;
    private String mDesc;
    private String mUrl;
    private String mPicUrl;

    public Article() {
    }

    public String getArticleId() {
        return mArticleId;
    }

    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }
}
