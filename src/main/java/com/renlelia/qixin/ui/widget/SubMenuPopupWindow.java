package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Drop-down menu of a title bar's "more" button. A tap on an entry closes the menu and runs it.
 */
public class SubMenuPopupWindow extends PopupWindow {

    /**
     * The action of one entry.
     */
    public interface SubMenuClickListener {
        void onClick();
    }

    private final Context mContext;
    private final LinearLayout mMenuLayout;

    public SubMenuPopupWindow(Context context) {
        super(context);
        mContext = context;
        mMenuLayout = new LinearLayout(context);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        mMenuLayout.setBackgroundColor(Color.WHITE);
        setContentView(mMenuLayout);
        setWidth((int) (160 * context.getResources().getDisplayMetrics().density));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * @param icon     shown left of the title; may be null
     * @param title    text of the entry
     * @param listener run when the entry is tapped
     */
    public void addSubMenuItem(Drawable icon, String title, final SubMenuClickListener listener) {
        TextView item = new TextView(mContext);
        item.setText(title);
        item.setTextColor(Color.BLACK);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (14 * mContext.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            item.setCompoundDrawables(icon, null, null, null);
            item.setCompoundDrawablePadding(pad / 2);
        }
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        mMenuLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
