/*
 * Binds offline file rows from a cursor and keeps the selection state for edit mode. bindView
 * fills in the name and an info line of size, sender and friendly time. It shows a refuse link for
 * rows with direction 0 and status STATUS_WAITING, and wires the check box to mFileOids, the list
 * of checked oids that survives row reuse. Each toggle tells the hosting FileManagementActivity
 * whether forward and delete should be enabled; the host reads the selection with getFileOids and
 * empties it with clearOfflineFileOids. Both row callbacks act only when the context is a
 * FileManagementActivity.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.service.OfflineTransferManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The files exchanged with one peer (offlineFiles rows): name, size, sender and time. In edit mode
 * each row has a check box; the checked rows' oids are kept here, and the host's forward and delete
 * buttons are enabled while any is checked. A received file still waiting on the server can be
 * refused from its row (the host's refuseofflineFile).
 */
public class FileManagementAdapter extends CursorAdapter {
    private static final String TAG = FileManagementAdapter.class.getSimpleName();

    private Context mContext;
    private String[] mProjection;
    private String mParticipant;
    private ICoreService mCoreService;
    private boolean mCheckBoxVisiable = false;
    /**
     * Checked oids in tap order, each held once; bindView reads this list to restore each row's
     * check after reuse.
     */
    private List<String> mFileOids = new ArrayList<String>();

    public FileManagementAdapter(Context context, Cursor cursor, String[] projection, String participant, ICoreService coreService) {
        super(context, cursor, 0);
        mContext = context;
        mProjection = projection;
        mParticipant = participant;
        mCoreService = coreService;
    }

    /**
     * Does not redraw; rows pick the setting up on their next bind.
     */
    public void setCheckBoxVisiable(boolean visiable) {
        mCheckBoxVisiable = visiable;
    }

    /** The oids of the checked files. */
    public List<String> getFileOids() {
        // Returns a copy, so the caller can change it without touching the selection.
        return new ArrayList<String>(mFileOids);
    }

    public void clearOfflineFileOids() {
        // Empties the selection without redrawing rows or calling the host's enable methods.
        mFileOids.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.file_management_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.check = (CheckBox) view.findViewById(R.id.file_item_check);
        holder.name = (TextView) view.findViewById(R.id.file_item_name);
        holder.info = (TextView) view.findViewById(R.id.file_item_info);
        holder.refuse = (TextView) view.findViewById(R.id.file_item_refuse);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Columns are looked up by name on every bind; the cursor must have oid, filename,
        // filesize, senderName, timestamp, direction and status.
        final String oid = cursor.getString(cursor.getColumnIndex("oid"));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("filename")));

        // Gives size, two spaces, sender, two spaces, time; an empty sender or timestamp is left
        // out together with its separator.
        StringBuilder info = new StringBuilder(FileManageUtil.convertSize(cursor.getLong(cursor.getColumnIndex("filesize"))));
        String sender = cursor.getString(cursor.getColumnIndex("senderName"));
        if (!TextUtils.isEmpty(sender)) {
            info.append("  ").append(sender);
        }
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        if (!TextUtils.isEmpty(timestamp)) {
            info.append("  ").append(DateUtils.getFriendlyFormatTimeByDate(timestamp)
                    .replace("yesterday", context.getString(R.string.yesterday_text)));
        }
        holder.info.setText(info.toString());

        boolean pending = cursor.getInt(cursor.getColumnIndex("direction")) == 0
                && cursor.getInt(cursor.getColumnIndex("status")) == OfflineTransferManager.STATUS_WAITING;
        holder.refuse.setVisibility(pending ? View.VISIBLE : View.GONE);
        // A new listener on each bind captures this row's oid, so a reused view refuses the file
        // it now shows.
        holder.refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof FileManagementActivity) {
                    ((FileManagementActivity) mContext).refuseofflineFile(
                            OfflineFileHelper.getHelperInstance(mContext).getOfflineFileById(oid));
                }
            }
        });

        holder.check.setVisibility(mCheckBoxVisiable ? View.VISIBLE : View.GONE);
        // The checked-change listener is cleared before setChecked so that restoring state runs no
        // leftover listener; the selection changes only in the click listener below, which
        // setChecked does not fire.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(mFileOids.contains(oid));
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    // The guard keeps an oid from being added twice; unchecking removes it.
                    if (!mFileOids.contains(oid)) {
                        mFileOids.add(oid);
                    }
                } else {
                    mFileOids.remove(oid);
                }
                if (mContext instanceof FileManagementActivity) {
                    // For example, unchecking the last checked file disables both forward and
                    // delete.
                    boolean any = !mFileOids.isEmpty();
                    ((FileManagementActivity) mContext).setFileOperatorEnable(any);
                    ((FileManagementActivity) mContext).setDeleteBtnEnable(any);
                }
            }
        });
    }

    private static class ViewHolder {
        CheckBox check;
        TextView name;
        TextView info;
        TextView refuse;
    }
}
