/*
 * Pages full-screen images from a list of NonTextImage in a ViewPager. With more than one image
 * the page count is Integer.MAX_VALUE and each position maps back by modulo, so paging wraps
 * around the list. Each page loads either the local file of a sent image or a token-carrying
 * middle-thumbnail URL of a received one through Glide, while the target callbacks toggle a
 * progress bar and a retry text. A tap on any page toggles the host activity's info bar, and
 * destroyItem clears the page's image and Glide's memory before removing the view.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.util.Util;
import com.renlelia.qixin.BuildConfig;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NonTextImage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.ui.widget.PhotoView;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowserAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * Starts empty so a null list passed to the constructor gives zero pages.
     */
    private List<NonTextImage> mImages = new ArrayList<NonTextImage>();
    private ICoreService mCoreService;
    private final static String TAG = ImageBrowserAdapter.class.getSimpleName();
    /**
     * One flag for the whole adapter, so a tap on any page flips the same shown or hidden state.
     */
    private boolean hideBar;
    public ImageBrowserAdapter(Context context, List<NonTextImage> images, ICoreService coreService) {
        mContext = context;
        if (images != null) {
            mImages = images;
        }
        mCoreService = coreService;
    }

    @Override
    public int getCount() {
        // One image gives a count of 1 and no wrapping; three images give Integer.MAX_VALUE, and
        // position 7 shows image 7 % 3 = 1. An empty list gives 0, so instantiateItem never
        // divides by zero.
        return mImages.size() > 1? Integer.MAX_VALUE: mImages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_broswer_item, container, false);
        final NonTextImage image = mImages.get(position % mImages.size());
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final TextView retryText = (TextView) view.findViewById(R.id.retry_large_image);

        Object model;
        // Sent images load from their local path; received ones load from the server URL.
        if (image.isSend()) {
            final File localFile = new File(image.getPath());
            model = localFile;
        } else {
            String url = image.getUrl();
            if(BuildConfig.DEBUG) Log.i(TAG, "image.getUrl() = " + url);
            GlideUrl glideUrl = null;
            if (!TextUtils.isEmpty(url)) {
                // The host is rewritten to the current server address before the middle-thumbnail
                // query is appended.
                url = JeApplication.mServerAddr.replaceUrlDomain(url);
                StringBuilder sb = new StringBuilder(url);
                sb.append("?thumbnail=middle");
                // The request carries the download token read from PrefUtils along with the URL.
                glideUrl = new GlideUrlWithToken(sb.toString(), PrefUtils.getDownloadToken(mContext));
            }
            // An empty URL leaves the model null, and Glide then shows the fallback drawable set
            // below.
            model = glideUrl;
            if(BuildConfig.DEBUG) Log.i(TAG, "position = " + position % mImages.size() + ", glideUrl = " + glideUrl);
        }

        // Glide's memory cache and bitmap pool are emptied before every page load and, with
        // skipMemoryCache(true), each image is decoded from the disk cache or the source instead
        // of memory.
        Glide.get(mContext).clearMemory();
        Glide.get(mContext).getBitmapPool().clearMemory();

        Glide.with(mContext).load(model)
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.ic_full_image_failed).fallback(R.drawable.ic_full_image_failed).skipMemoryCache(true)
                .into(new GlideDrawableImageViewTarget(photoView){
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        retryText.setVisibility(View.GONE);
                        retryText.setText(mContext.getResources().getString(R.string.retry_large_image));
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        retryText.setVisibility(View.GONE);
                        retryText.setText(mContext.getResources().getString(R.string.retry_large_image));
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        retryText.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        if (resource instanceof GlideBitmapDrawable) {
                            GlideBitmapDrawable bmpDrawable = (GlideBitmapDrawable) resource;
                            Log.i(TAG, "fianl bitmap width and height : " + String.valueOf(bmpDrawable.getIntrinsicWidth()) + " x " + String.valueOf(bmpDrawable.getIntrinsicHeight()));
                            Log.i(TAG, "fianl bitmap occupy Memory in MB : " + String.valueOf((double) Util.getBitmapByteSize(bmpDrawable.getBitmap())/1024/1024));
                        } else if (resource instanceof GifDrawable) {
                            GifDrawable gifDrawable = (GifDrawable) resource;
                            Log.i(TAG, "fianl gif width and height and frameCount : " + String.valueOf(gifDrawable.getIntrinsicWidth()) + " x " + String.valueOf(gifDrawable.getIntrinsicHeight()) + " x " + String.valueOf(gifDrawable.getFrameCount()));
                            Log.i(TAG, "fianl gif occupy Memory in MB : " + String.valueOf((double) Util.getBitmapByteSize(gifDrawable.getFirstFrame()) * gifDrawable.getFrameCount()/1024/1024));
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        JeLog.w(TAG, "Glide load image exception " + Log.getStackTraceString(e));
                        retryText.setVisibility(View.VISIBLE);
                        retryText.setText(mContext.getResources().getString(R.string.image_error));
                        progress.setVisibility(View.GONE);
                    }
                });

        // The context must be an ImagePagerBrowserActivity, since the tap casts it to call
        // hideInfo or showInfo.
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                hideBar = !hideBar;
                if(hideBar){
                    ((ImagePagerBrowserActivity)mContext).hideInfo();
                }else{
                    ((ImagePagerBrowserActivity)mContext).showInfo();
                }
            }
        });

        ((ViewPager)container).addView(view);
        // The page view itself is the key object, which isViewFromObject compares by identity.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The drawable is dropped and Glide.clear releases any request still tied to this view
        // before it leaves the container.
        Log.i(TAG, "destroyItem() position = " + position % mImages.size());
        View view = (View)object;
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        photoView.setImageDrawable(null);

        Log.i(TAG, "destroyItem() photoView " +photoView);

        Glide.clear(photoView);

        container.removeView(view);
        Glide.get(mContext).clearMemory();
        Glide.get(mContext).getBitmapPool().clearMemory();
    }
}
