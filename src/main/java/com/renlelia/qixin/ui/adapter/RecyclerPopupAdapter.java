/*
 * Lists popup menu entries from a list of SubMenuItem objects, one row each. A row shows the
 * item's name and an icon. A tap calls onClick on that row's item, so each item carries its own
 * action. The adapter holds no other state.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.SubMenuItem;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the main screen's "+" popup: icon (a resource, else the item's icon URL) and name;
 * a tap runs the item's own click listener.
 */
public class RecyclerPopupAdapter extends RecyclerView.Adapter<RecyclerPopupAdapter.ViewHolder> {
    private static final String TAG = RecyclerPopupAdapter.class.getSimpleName();

    private Context mContext;
    private List<SubMenuItem> mSubMenuItems;

    public RecyclerPopupAdapter(ArrayList<SubMenuItem> subMenuItems, Context context) {
        mContext = context;
        // A null list becomes an empty one, so getItemCount and get never see null. A non-null
        // list is kept by reference, not copied.
        mSubMenuItems = subMenuItems == null ? new ArrayList<SubMenuItem>() : subMenuItems;
    }

    public void setSubMenuItems(List<SubMenuItem> subMenuItems) {
        // No notify call is made here, so rows already bound keep their old content until the
        // RecyclerView is told of the change or binds them again.
        mSubMenuItems = subMenuItems == null ? new ArrayList<SubMenuItem>() : subMenuItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_popup_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SubMenuItem item = mSubMenuItems.get(position);
        holder.name.setText(item.getName());
        // An icon resource id of -1 means there is no resource. The icon is then loaded from the
        // item's icon string, with the default app drawable shown in its place meanwhile.
        if (item.getIconResId() != -1) {
            holder.icon.setImageResource(item.getIconResId());
        } else {
            GlideImageLoader.loadAvaterImage(mContext, holder.icon,
                    mContext.getResources().getDrawable(R.drawable.icon_default_app), item.getIcon());
        }
        // The listener is set again on every bind because holders are recycled. Each new listener
        // captures the item of the current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSubMenuItems.size();
    }

    /**
     * Looks up the icon and name views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.popup_item_icon);
            name = (TextView) itemView.findViewById(R.id.popup_item_name);
        }
    }
}
