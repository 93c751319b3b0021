/*
 * Shows contacts from a MultipleContactDataSource, which has setters for three groups: tenement
 * contacts, friend contacts and one public account contact. The change methods replace one group
 * and redraw the whole list; positions, count and ids all come from the data source. Each row
 * shows a name, an avatar loaded through Glide, and a new-item marker for a TenementContactMan
 * whose hasNewer is true. A click goes to the listener when one was given; otherwise friend and
 * public account entries open their card screens, and tenement entries do nothing.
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
import com.renlelia.qixin.model.datasource.impl.MultipleContactDataSource;
import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

/**
 * The contacts tab: the companies, the customer service account and the recent contacts of the
 * data source, each with avatar and name (a company with news gets a red dot). A tap goes to the
 * given listener with the row's entry, or with none given, a contact opens its card and the
 * customer service account its card (AXinVcardActivity).
 */
public class MultipleContactRecylerAdapter<T extends BaseContactMan> extends RecyclerView.Adapter<MultipleContactRecylerAdapter.ViewHolder> {
    private static final String TAG = MultipleContactRecylerAdapter.class.getSimpleName();

    /**
     * Used for image loading and for starting the card activities.
     */
    private Context mContext;
    private MultipleContactDataSource mDataSource;
    /**
     * May be null, in which case clicks fall back to the built-in card navigation; when set, it
     * gets every click and the built-in navigation never runs.
     */
    private RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener mOnItemClickListener;

    public MultipleContactRecylerAdapter(Context context, MultipleContactDataSource dataSource,
            RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener listener) {
        mContext = context;
        mDataSource = dataSource;
        mOnItemClickListener = listener;
    }

    /**
     * Each change method notifies a full data set change, so every row rebinds.
     */
    public void changeTenementContactData(List<TenementContactMan> data) {
        mDataSource.setTenementContacts(data);
        notifyDataSetChanged();
    }

    public void changeFriendContactData(List<FriendContactMan> data) {
        mDataSource.setFriendContacts(data);
        notifyDataSetChanged();
    }

    public void changePublicAccountContactData(PublicAccountContactMan data) {
        mDataSource.setPublicAccountContact(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_contact_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // item is final so the click listener set here keeps the entry bound at this position; a
        // rebind after a change attaches a new listener.
        final BaseContactMan item = mDataSource.getItem(position);
        holder.name.setText(item.getName());
        // Every row that isn't a TenementContactMan with hasNewer hides the marker, which also
        // clears it on reused views.
        holder.newTip.setVisibility(item instanceof TenementContactMan && ((TenementContactMan) item).hasNewer()
                ? View.VISIBLE : View.GONE);
        GlideImageLoader.loadCircleImage(mContext, holder.avatar, item.getDefAvatar(), item.getAvatarUrl());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, item);
                } else if (item instanceof FriendContactMan) {
                    Utils.startVcard(mContext, OfficeVcardActivity.class, ((FriendContactMan) item).getJid());
                } else if (item instanceof PublicAccountContactMan) {
                    Utils.startVcard(mContext, AXinVcardActivity.class, ((PublicAccountContactMan) item).getJid());
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's own getId, taken from the data source at this position.
        return mDataSource.getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return mDataSource.getCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        View newTip;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.contact_item_avatar);
            name = (TextView) itemView.findViewById(R.id.contact_item_name);
            newTip = itemView.findViewById(R.id.contact_item_new);
        }
    }
}
