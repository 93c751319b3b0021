/*
 * Shows an expandable list whose groups are companies and whose children are the apps of each
 * company, read from an encrypted SQLCipher user database. Each group row comes from the adapter's
 * group cursor, which supplies the "name" and "tid" columns. For each expanded group,
 * getChildrenCursor queries the apps of that tenant and may add one synthetic public-account row.
 * bindChildView recognises that row by its sort value of -1. Holders are built in the new*View
 * methods and stored as view tags, and the bind methods read them back from there.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

public class AppListAdapter extends CursorTreeAdapter {
    private static final String TAG = AppListAdapter.class.getSimpleName();

    private static final String PROJECTION[] = new String[]{
            "_id",
            "agentid",
            "name",
            "url",
            "icon",
            "is_new",
            "is_notify",
            "msg_count",
            "(select avatars.avatarid from avatars where avatars.jid=apps.agentid) as avatarid"};

    private Context mContext;
    private ICoreService mCoreService;

    public AppListAdapter(Cursor cursor, Context context, ICoreService coreService) {
        super(cursor, context);
        mContext = context;
        mCoreService = coreService;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        // The group cursor must expose a "tid" column, and CursorTreeAdapter passes it positioned
        // on the group whose children are wanted.
        String tid = cursor.getString(cursor.getColumnIndex("tid"));
        // A null or empty tid is treated as tenant "0", so the query still runs with a concrete
        // value.
        if (TextUtils.isEmpty(tid)) {
            tid = "0";
        }
        // Wrapping tenement_id in commas makes the LIKE match whole list entries: tid 7 gives the
        // pattern %,7,%, which matches ",3,7," but not ",17,". In the union, count(jid) lands in
        // the is_new column, and HAVING drops the row when no account matches. ORDER BY sort
        // applies to the whole union.
        SQLiteDatabase sqLiteDatabase = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();
        // Apps of this tenant plus one public-account group row (sort = -1) when the tenant has public accounts
        String sql = "SELECT apps._id AS _id, agentid, apps.name AS name, apps.url AS url, apps.icon AS icon, is_new, is_notify, msg_count, sort, avatarid FROM apps LEFT JOIN avatars ON agentid = jid WHERE tid = ? AND client_type & ? != 0 UNION SELECT 0, ?, '', '', '', count(jid) AS is_new, 0, '', -1, '' FROM publicAccounts WHERE (',' || tenement_id || ',') LIKE ? GROUP BY 2 HAVING is_new > 0 ORDER BY sort";
        // Arguments follow the placeholders: tid, the client_type bit 1, tid again as the public
        // entry's agentid, then a LIKE pattern matching a tenement_id list that holds tid.
        return sqLiteDatabase.rawQuery(sql, new String[]{tid, String.valueOf(1), tid, "%," + tid + ",%"});
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        CompanyViewHolder holder = new CompanyViewHolder();
        // Inflating with a null parent means the root's layout width and height from the XML are
        // not applied.
        View companyView = LayoutInflater.from(mContext).inflate(R.layout.app_company_item, null);
        holder.name = (TextView) companyView.findViewById(R.id.companyText);
        companyView.setTag(holder);
        return companyView;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // The holder was attached as the tag in newGroupView, so this relies on views coming only
        // from that method.
        CompanyViewHolder holder = (CompanyViewHolder) view.getTag();
        String name = cursor.getString(cursor.getColumnIndex("name"));
        holder.name.setText(name);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        AppViewHolder holder = new AppViewHolder();
        View appView = LayoutInflater.from(mContext).inflate(R.layout.app_item_layout, null);
        holder.icon = (RoundedImageView) appView.findViewById(R.id.app_icon);
        holder.msgCount = (TextView) appView.findViewById(R.id.msg_cnt);
        holder.name = (TextView) appView.findViewById(R.id.app_name);
        holder.isNew = (ImageView) appView.findViewById(R.id.new_msg);
        appView.setTag(holder);
        return appView;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // The sort column exists only in the child cursor built by getChildrenCursor, and -1
        // appears only on the synthetic public-account row.
        if (cursor.getInt(cursor.getColumnIndex("sort")) == -1) {
            //公共组
            AppViewHolder holder = (AppViewHolder) view.getTag();
            String appId = cursor.getString(cursor.getColumnIndex("agentid"));
            holder.name.setText(R.string.top_contact_public);
            holder.msgCount.setVisibility(View.GONE);
            holder.isNew.setVisibility(View.GONE);
            holder.icon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPubAccBmp(mContext));
            // The public entry has no app URL, so "broadcast" is stored instead, and appId holds
            // the tenant's tid from the union row.
            holder.url = "broadcast";
            holder.appId = appId;
        } else {
            AppViewHolder holder = (AppViewHolder) view.getTag();
            String appId = cursor.getString(cursor.getColumnIndex("agentid"));
            String avatarId = cursor.getString(cursor.getColumnIndex("avatarid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String msgCnt = cursor.getString(cursor.getColumnIndex("msg_count"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("icon"));
            int isNotify = cursor.getInt(cursor.getColumnIndex("is_notify"));
            int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
            holder.name.setText(name);
            // The counter view is shown only when is_notify is nonzero. A count that is empty or
            // "0" shows as a blank badge rather than a number.
            if (isNotify != 0) {
                holder.msgCount.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(msgCnt) || msgCnt.equals("0")) {
                    holder.msgCount.setText("");
                } else {
                    holder.msgCount.setText(msgCnt);
                }
            } else {
                holder.msgCount.setVisibility(View.GONE);
            }
            // The new marker follows is_new: any nonzero value shows it.
            holder.isNew.setVisibility(isNew != 0 ? View.VISIBLE : View.GONE);
            // The url and app id go into the holder, so code that reads the view's tag can learn
            // which row it shows.
            holder.url = url;
            holder.appId = appId;
            // The bundled default app icon is passed to GlideImageLoader together with the URL
            // from the icon column.
            Drawable defAvaterDrawable = context.getResources().getDrawable(R.drawable.icon_default_app);
            GlideImageLoader.loadAvaterImage(mContext, holder.icon, defAvaterDrawable, avatarUrl);
        }
    }

    /**
     * Public, so code outside the adapter can cast a child view's tag and read url and appId.
     */
    public class AppViewHolder {
        public String url;
        public String appId;
        public RoundedImageView icon;
        public TextView msgCount;
        public TextView name;
        public ImageView isNew;
    }

    private class CompanyViewHolder {
        public TextView name;
    }
}
