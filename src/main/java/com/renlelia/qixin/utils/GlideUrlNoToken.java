package com.renlelia.qixin.utils;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * Picture address that carries the download token as its "token" query parameter. The token is
 * left out of the cache key, so the picture stays cached when the token changes.
 */
public class GlideUrlNoToken extends GlideUrl {

    private final String mCacheKey;

    public GlideUrlNoToken(String url) {
        super(url);
        mCacheKey = url.replaceAll("([?&])token=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }
}
