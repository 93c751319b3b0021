/*
 * Binds rows of a public-account cursor into a RecyclerView, reading name, jid, description, icon
 * URL and admins by column name. Tapping the avatar opens the account's card, and tapping the row
 * opens a chat with the account. A flag marks accounts whose admins column contains the signed-in
 * user's bare JID, which is read once in the constructor.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.PublicAccountVcardActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

public class PublicAccountAdapter extends RecyclerViewCursorAdapter<PublicAccountAdapter.ViewHolder> {
    private static final String TAG = PublicAccountAdapter.class.getSimpleName();
    private Context       mContext;
    private ICoreService  mCoreService;
    private String mJid = "";
    public PublicAccountAdapter(Context context,ICoreService coreService) {
        // Starts with no cursor, so no rows appear until the base adapter receives one.
        super(context, null);
        mContext = context;
        mCoreService = coreService;
        // If the remote call fails, mJid stays empty, which hides every admin flag.
        try {
            mJid = mCoreService.getXmppConnection().getBareXmppUser();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        final String jid = cursor.getString(cursor.getColumnIndex("jid"));
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        String avatarUrl  = cursor.getString(cursor.getColumnIndex("icon_small_url"));
        // An empty or null description hides its line. The explicit VISIBLE in the other branch
        // restores the line on a recycled holder.
        if(TextUtils.isEmpty(desc)){
            viewHolder.description.setVisibility(View.GONE);
        }else{
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(desc);
        }
        viewHolder.aview.setCharacterview(false);
        // The default bitmap is set first so a recycled holder does not keep showing the previous
        // account's avatar while the new one loads.
        viewHolder.aview.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultDYQX(mContext));
        viewHolder.aview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.startVcard(mContext, PublicAccountVcardActivity.class, jid);
            }
        });

        // Read at bind time; the cursor has moved on by the time the item is clicked
        final String participantName = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jid travels as an XMPP URI in the intent data, together with the
                // vcard_start_chat flag and chat_type 4.
                Intent intent = new Intent(mContext,ChatActivity.class);
                intent.setData(Contact.makeXmppUri(jid));
                intent.putExtra("vcard_start_chat", true);
                intent.putExtra("chat_type", 4);
                intent.putExtra("participant_name", participantName);
                mContext.startActivity(intent);
            }
        });

        // head_notice is passed to GlideImageLoader as the default drawable for this avatar URL.
        Drawable defAvaterDrawable = mContext.getResources().getDrawable(R.drawable.head_notice);
        GlideImageLoader.loadAvaterImage(mContext, viewHolder.aview, defAvaterDrawable, avatarUrl);
        String admins = cursor.getString(cursor.getColumnIndex("admins"));
        // Substring test on the admins text: the flag shows when the user's JID appears anywhere
        // in it, and never when mJid is empty.
        viewHolder.adminFlag.setVisibility(!TextUtils.isEmpty(mJid) && admins.contains(mJid) ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pub_account_list_item,null);
        return new ViewHolder(itemView);
    }

    /**
     * Looks up the four views once per inflated item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView description;
        public CircleImageView aview;
        public ImageView adminFlag;

        public ViewHolder(View itemView) {
            super(itemView);
            name=(TextView) itemView.findViewById(R.id.name);
            description=(TextView) itemView.findViewById(R.id.description);
            aview = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            adminFlag = (ImageView)itemView.findViewById(R.id.admin_flag);
        }
    }
}
