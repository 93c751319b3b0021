package com.renlelia.qixin.utils;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Picture address on the company's file server; the download token goes in the "token" request
 * header, so pictures stay cached under their address when the token changes.
 */
public class GlideUrlWithToken extends GlideUrl {

    public GlideUrlWithToken(String url, String token) {
        super(url, headers(token));
    }

    private static Headers headers(String token) {
        if (TextUtils.isEmpty(token)) {
            return Headers.DEFAULT;
        }
        return new LazyHeaders.Builder().addHeader("token", token).build();
    }
}
