package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup of actions (copy, view, call ...) shown over a long-pressed view. A tap on an entry
 * closes it and reports the entry.
 */
public class QuickAction extends PopupWindow {

    /** Entries side by side (0) or stacked (1). */
    public static final int HORIZONTAL = 0;

    /**
     * Told which entry was tapped.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final LinearLayout mTrack;
    private final List<ActionItem> mItems = new ArrayList<>();
    private OnActionItemClickListener mListener;
    private View mParentView;

    public QuickAction(Context context, int orientation) {
        super(context);
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mTrack.setBackgroundColor(0xee333333);
        setContentView(mTrack);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Kept for the callers (they pass 4); the popup always appears without a window animation.
     */
    public void setAnimStyle(int animStyle) {
        setAnimationStyle(0);
    }

    public void addActionItem(ActionItem item) {
        final int pos = mItems.size();
        mItems.add(item);
        TextView view = new TextView(mContext);
        view.setText(item.getTitle());
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        final int actionId = item.getActionId();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, actionId);
                }
            }
        });
        mTrack.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    /** The view the actions are about. */
    public void setParentView(View parentView) {
        mParentView = parentView;
    }

    public View getParentView() {
        return mParentView;
    }

    /** Shows the popup centred above the anchor (below it when there is no room above). */
    public void show(View anchor) {
        mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - mTrack.getMeasuredWidth()) / 2;
        int y = location[1] - mTrack.getMeasuredHeight();
        if (y < 0) {
            y = location[1] + anchor.getHeight();
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), y);
    }
}
