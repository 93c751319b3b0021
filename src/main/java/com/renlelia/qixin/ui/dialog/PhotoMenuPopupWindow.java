/*
 * Builds a popup menu with four entries that all share one click handler. A tap first runs the
 * itemsOnClick given to the constructor, which the owner uses to close the menu. The handler then
 * dispatches to the matching PhotoMenuClickListener method by comparing the tapped view with the
 * stored entry views. The popup is 160 dp wide and closes on outside touches.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renlelia.qixin.R;

/**
 * Menu of the web page's "more" button: save picture, share, copy link, open in browser. A tap
 * runs the owner's click listener (which closes the menu) and then the matching
 * PhotoMenuClickListener method. The owner hides the entries it does not want.
 */
public class PhotoMenuPopupWindow extends PopupWindow {

    /**
     * The menu's actions.
     */
    public interface PhotoMenuClickListener {
        void onSave();

        void onShare();

        void onCopy();

        void onOpen();
    }

    /**
     * Public so the owner can hide this entry; the share entry is private and cannot be reached
     * from outside.
     */
    public View mPhotoSave;
    private View mPhotoShare;
    public View mCopyLink;
    public View mOpenInBorswer;
    private PhotoMenuClickListener mPhotoMenuClickListener;

    public PhotoMenuPopupWindow(Activity context, final View.OnClickListener itemsOnClick) {
        super(context);
        View menuView = LayoutInflater.from(context).inflate(R.layout.popup_photo_menu, null);
        mPhotoSave = menuView.findViewById(R.id.photo_menu_save);
        mPhotoShare = menuView.findViewById(R.id.photo_menu_share);
        mCopyLink = menuView.findViewById(R.id.photo_menu_copy_link);
        mOpenInBorswer = menuView.findViewById(R.id.photo_menu_open_in_browser);
        View.OnClickListener onItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner's listener runs before the menu action, and it runs even when no
                // PhotoMenuClickListener is set.
                if (itemsOnClick != null) {
                    itemsOnClick.onClick(v);
                }
                if (mPhotoMenuClickListener == null) {
                    return;
                }
                // Dispatch compares view identity, so only these four views lead to a callback.
                if (v == mPhotoSave) {
                    mPhotoMenuClickListener.onSave();
                } else if (v == mPhotoShare) {
                    mPhotoMenuClickListener.onShare();
                } else if (v == mCopyLink) {
                    mPhotoMenuClickListener.onCopy();
                } else if (v == mOpenInBorswer) {
                    mPhotoMenuClickListener.onOpen();
                }
            }
        };
        mPhotoSave.setOnClickListener(onItem);
        mPhotoShare.setOnClickListener(onItem);
        mCopyLink.setOnClickListener(onItem);
        mOpenInBorswer.setOnClickListener(onItem);
        setContentView(menuView);
        // Converts 160 dp to pixels; for example, a density of 2.0 gives 320 px.
        setWidth((int) (160 * context.getResources().getDisplayMetrics().density));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is set because PopupWindow needs one on older platform levels to close on
        // outside touches and the back key.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setPhotoMenuClickListener(PhotoMenuClickListener listener) {
        mPhotoMenuClickListener = listener;
    }
}
