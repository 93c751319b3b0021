package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Popup showing a grid of entries under the title bar over a dimmed screen; a tap on the dimmed
 * part closes it. The owner is told when it shows and when it goes, to turn its button.
 */
public class RecyclerPopupWindow extends PopupWindow {

    /**
     * Told when the popup shows and when it is dismissed (not after instantDismiss()).
     */
    public interface PlayRotateAnimation {
        void onShow();

        void onDismiss();
    }

    private final FrameLayout mRoot;
    private final RecyclerView mRecyclerView;
    private PlayRotateAnimation mPlayRotateAnimation;
    private boolean mInstant;

    public RecyclerPopupWindow(Context context, int width, int height, boolean focusable) {
        super(width, height);
        setFocusable(focusable);
        mRoot = new FrameLayout(context);
        mRoot.setBackgroundColor(0x66000000);
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setBackgroundColor(Color.WHITE);
        mRoot.addView(mRecyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mRoot);
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mInstant && mPlayRotateAnimation != null) {
                    mPlayRotateAnimation.onDismiss();
                }
                mInstant = false;
            }
        });
    }

    public void setPlayRotateAnimation(PlayRotateAnimation playRotateAnimation) {
        mPlayRotateAnimation = playRotateAnimation;
    }

    /** Lays the adapter's entries out in a grid with the given number of columns. */
    public void showAsGrid(int columns, RecyclerView.Adapter adapter) {
        mRecyclerView.setLayoutManager(new GridLayoutManager(mRoot.getContext(), columns));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        if (mPlayRotateAnimation != null) {
            mPlayRotateAnimation.onShow();
        }
    }

    /** Closes the popup at once, without telling the owner. */
    public void instantDismiss() {
        mInstant = true;
        setAnimationStyle(0);
        dismiss();
    }
}
