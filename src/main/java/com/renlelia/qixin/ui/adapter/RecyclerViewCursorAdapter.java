package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter over a cursor: one row per cursor row, bound by the subclass through
 * onBindViewHolder(VH, Cursor) with the cursor moved to that row. A row tap or long press goes to
 * the listeners set here, with the row's _id (or its position when the cursor has no _id) as data;
 * a subclass may put its own listeners on the row instead.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String TAG = "RecyclerViewCursorAdapter";

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, Object data);
    }

    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, Object data);
    }

    protected Context mContext;
    private Cursor mCursor;
    private int mRowIdColumn = -1;
    private OnRecyclerViewItemClickListener mOnItemClickListener;
    private OnRecyclerViewItemLongClickListener mOnItemLongClickListener;

    public RecyclerViewCursorAdapter(Context context, Cursor cursor) {
        mContext = context;
        setCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return;
        }
        final Object data = mRowIdColumn >= 0 ? Long.valueOf(mCursor.getLong(mRowIdColumn)) : Integer.valueOf(position);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, data);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null) {
                    mOnItemLongClickListener.onItemLongClick(v, data);
                    return true;
                }
                return false;
            }
        });
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /** Puts in a new cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    /** Puts in a new cursor and hands back the old one, not closed. */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        setCursor(cursor);
        notifyDataSetChanged();
        return old;
    }

    private void setCursor(Cursor cursor) {
        mCursor = cursor;
        mRowIdColumn = cursor == null ? -1 : cursor.getColumnIndex("_id");
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }
}
