/*
 * Loads server images into ImageViews through Glide 3, each time turning the image URL into a
 * token-carrying GlideUrl with a thumbnail size query. The avatar, chat and generic loaders build
 * that URL the same way: rewrite the domain through JeApplication.mServerAddr, append the
 * thumbnail parameter, then wrap it with the download token from PrefUtils. An empty URL leaves
 * the model null, so Glide makes no network request and goes straight to the fallback or error
 * state. The circle helpers round the downloaded image, and for Bitmap defaults also the default
 * images, via doGlideBitmapTransformation before delegating to loadImage.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.utils.log.LogWrapper;
import com.renlelia.qixin.threadsupport.utils.Preconditions;
import com.renlelia.qixin.ui.widget.CircleImageView;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class GlideImageLoader {
    private static final String TAG = GlideImageLoader.class.getSimpleName();

    /**
     * Request listener that reports load exceptions to LogWrapper. Both callbacks return false, so
     * Glide still runs its normal handling, such as setting the error drawable or delivering the
     * resource to the target.
     */
    public static class LoggingListener<T, R> implements RequestListener<T, R> {
        private Context mAppContext;

        public LoggingListener(Context context) {
            Preconditions.checkNotNull(context);
            // Keeps the application context rather than the one passed in, so a listener held by a
            // pending request does not keep an Activity alive.
            mAppContext = context.getApplicationContext();
        }

        @Override
        public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
            // The report is bracketed by beginUserSceneTag and endUserSceneTag with tag 3087; keep
            // these three calls in this order so the scene opened here is closed again.
            LogWrapper.beginUserSceneTag(mAppContext, 3087);
            LogWrapper.postCatchedException(e);
            LogWrapper.endUserSceneTag(mAppContext);
            return false;
        }

        @Override
        public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Loads the middle thumbnail as a center-cropped bitmap and uses defAvaterDrawable for the
     * placeholder, error and null-model states alike. Unlike loadImage, the URL is built even when
     * the download token is empty.
     */
    public static void loadAvaterImage(Context context,ImageView iv, Drawable defAvaterDrawable, String imageUrl) {
        if (iv instanceof com.renlelia.qixin.ui.widget.CircleImageView) {
            ((CircleImageView)iv).setCharacterview(false);
        }

        GlideUrl glideUrl = null;
        if(!TextUtils.isEmpty(imageUrl)) {
            String fixedImageUrl = JeApplication.mServerAddr.replaceUrlDomain(imageUrl);
            StringBuilder sb = new StringBuilder(fixedImageUrl);
            sb.append("?thumbnail=middle");
            String token = PrefUtils.getDownloadToken(context);
            glideUrl = new GlideUrlWithToken(sb.toString(), token);
        }

        // When glideUrl is null, Glide shows the fallback drawable without making a request, so an
        // empty imageUrl ends as defAvaterDrawable.
        Glide.with(context).load(glideUrl)
                .asBitmap().centerCrop()
                .placeholder(defAvaterDrawable).error(defAvaterDrawable)
                .fallback(defAvaterDrawable).into(iv);
    }


    /**
     * Chat thumbnails use the small size. The 150 by 150 px override fixes the decode size whatever
     * the view's size, and the view is updated by hand.
     */
    public static void loadChatImage(Context context, final ImageView imageView, String imageUrl) {
        GlideUrl glideUrl = null;
        if(!TextUtils.isEmpty(imageUrl)) {
            String fixedImageUrl = JeApplication.mServerAddr.replaceUrlDomain(imageUrl);
            StringBuilder sb = new StringBuilder(fixedImageUrl);
            sb.append("?thumbnail=small");
            String token = PrefUtils.getDownloadToken(context);
            glideUrl = new GlideUrlWithToken(sb.toString(), token);
        }

        Glide.with(context)
                .load(glideUrl).asBitmap().override(150, 150)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // Does not call super, so the GlideAnimation is never run and the bitmap
                        // appears at once.
                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // Ignores errorDrawable, since none is configured, and shows
                        // default_image. With an empty imageUrl the null model also ends up here.
                        imageView.setImageResource(R.drawable.default_image);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // super shows Glide's placeholder, which is null because none is
                        // configured, and default_image then replaces it. A reused view therefore
                        // never shows its old bitmap while loading.
                        super.onLoadStarted(placeholder);
                        imageView.setImageResource(R.drawable.default_image);
                    }
                });
    }

    /**
     * CropCircleTransformation applies only to the downloaded bitmap, so defaultDrawable is shown
     * unrounded.
     */
    public static void loadCircleImage(Context context, ImageView imageView, Drawable defaultDrawable, String imageUrl) {
        loadImage(context, imageView, defaultDrawable, defaultDrawable, defaultDrawable,
                imageUrl, PrefUtils.getDownloadToken(context), new CropCircleTransformation(context));
    }

    public static void loadCircleImage(Context context, ImageView imageView, Drawable placeholder, Drawable error, Drawable fallback, String imageUrl) {
        loadImage(context, imageView, placeholder, error, fallback,
                imageUrl, PrefUtils.getDownloadToken(context), new CropCircleTransformation(context));
    }

    /**
     * Rounds defaultBitmap with the same transformation used for the download, so the placeholder,
     * error and fallback states share the loaded image's circular shape.
     */
    public static void loadCircleImage(Context context, final ImageView imageView, Bitmap defaultBitmap, String imageUrl) {
        CropCircleTransformation cropCircleTransformation = new CropCircleTransformation(context);
        Bitmap circleDefaultBitmap = doGlideBitmapTransformation(context, defaultBitmap, cropCircleTransformation);
        Drawable defaultDrawable = new BitmapDrawable(context.getResources(), circleDefaultBitmap);

        loadImage(context, imageView, defaultDrawable, defaultDrawable, defaultDrawable,
                imageUrl, PrefUtils.getDownloadToken(context), cropCircleTransformation);
    }

    /**
     * Works like the single-bitmap overload but rounds a separate bitmap for each state. One
     * transformation instance serves all three and is then handed to loadImage.
     */
    public static void loadCircleImage(Context context, final ImageView imageView, Bitmap placeholder, Bitmap error, Bitmap fallback, String imageUrl) {
        CropCircleTransformation cropCircleTransformation = new CropCircleTransformation(context);
        Bitmap circlePlaceholder = doGlideBitmapTransformation(context, placeholder, cropCircleTransformation);
        Bitmap circleError = doGlideBitmapTransformation(context, error, cropCircleTransformation);
        Bitmap circleFallback = doGlideBitmapTransformation(context, fallback, cropCircleTransformation);

        Drawable placeholderDrawable = new BitmapDrawable(context.getResources(), circlePlaceholder);
        Drawable errorDrawable = new BitmapDrawable(context.getResources(), circleError);
        Drawable fallbackDrawable = new BitmapDrawable(context.getResources(), circleFallback);

        loadImage(context, imageView, placeholderDrawable, errorDrawable, fallbackDrawable,
                imageUrl, PrefUtils.getDownloadToken(context), cropCircleTransformation);
    }

    /**
     * Builds the URL only when both imageUrl and token are non-empty. If either is empty, glideUrl
     * stays null and Glide shows fallback without a network request. bitmapTransform changes only
     * the loaded image, never the placeholder, error or fallback drawables.
     */
    public static void loadImage(Context context, ImageView imageView, Drawable placeholder, Drawable error, Drawable fallback, String imageUrl,
                                 String token, Transformation<Bitmap> bitmapTransformation) {
        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(token)) {
            String fixedImageUrl = JeApplication.mServerAddr.replaceUrlDomain(imageUrl);
            StringBuilder sb = new StringBuilder(fixedImageUrl);
            sb.append("?thumbnail=middle");
            glideUrl = new GlideUrlWithToken(sb.toString(), token);
        }

        Glide.with(context).load(glideUrl)
                .bitmapTransform(bitmapTransformation)
                .placeholder(placeholder).error(error)
                .fallback(fallback).into(imageView);
    }

    /**
     * Runs a Glide transformation synchronously, outside any request. It wraps the bitmap in a
     * BitmapResource backed by Glide's shared bitmap pool, transforms it and returns the resulting
     * bitmap. Both sizes are Integer.MIN_VALUE, the value Glide 3 uses for Target.SIZE_ORIGINAL,
     * so no target size is requested.
     */
    public static Bitmap doGlideBitmapTransformation(Context context, Bitmap bitmap, Transformation<Bitmap> transformation) {
        Resource<Bitmap> resourceBitmap = BitmapResource.obtain(bitmap, Glide.get(context).getBitmapPool());
        Resource<Bitmap> transformedResourceBitmap = transformation.transform(resourceBitmap, Integer.MIN_VALUE, Integer.MIN_VALUE);
        return transformedResourceBitmap.get();
    }
}
