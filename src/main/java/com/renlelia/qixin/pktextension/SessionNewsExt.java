/*
 * A news item of a rich message: its type and its articles, in the order they were added.
 * getArticles returns the list itself, so changes made through it show here.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * 富消息里的新闻项：{@code <item type="news"><article><title/><desc/><url/><picUrl/></article>*</item>}。
 */
public class SessionNewsExt {

    private String mType;

    private final List<Article> mArticles = new ArrayList<Article>();

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public void addArticle(Article article) {
        mArticles.add(article);
    }
}
