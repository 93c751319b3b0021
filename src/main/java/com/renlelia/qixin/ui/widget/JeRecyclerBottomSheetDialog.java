/*
 * Builds a bottom-sheet dialog whose only content is a vertical RecyclerView driven by
 * BottomSheetAdapter. Callers create rows through MenuFactory, since the item constructors are
 * package-private. Each item's type becomes the adapter's view type. onCreateViewHolder builds the
 * matching view in code with fixed ids, and onBindViewHolder fills text rows through those ids.
 * Taps on non-title text rows report the row's current adapter position, which is its index in the
 * item list, separators included.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;

import java.util.List;

/**
 * Menu sliding up from the bottom of the screen. Its rows are menu items made by MenuFactory: text
 * rows (one of them may be a title that cannot be tapped), text rows with an icon and a remark, and
 * separators. A tap reports the row's position in the item list, separators included.
 */
public class JeRecyclerBottomSheetDialog extends BottomSheetDialog {

    /**
     * Created in the constructor and set as the dialog's whole content; setAdapter only swaps its
     * adapter.
     */
    private final RecyclerView mRecyclerView;

    public JeRecyclerBottomSheetDialog(Context context) {
        super(context);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.sheet_bg));
        setContentView(mRecyclerView);
    }

    /**
     * Without this call the list has no adapter and shows no rows.
     */
    public void setAdapter(BottomSheetAdapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * A row of the menu.
     */
    public static class BaseMenuItem {
        /**
         * These values are returned from getItemViewType, so they double as RecyclerView view
         * types; onCreateViewHolder switches on them.
         */
        static final int TYPE_TEXT = 0;
        static final int TYPE_SEPARATE = 1;
        static final int TYPE_WIDE_SEPARATE = 2;
        static final int TYPE_REMARKABLE_TEXT = 3;

        private final int mItemType;

        BaseMenuItem(int itemType) {
            mItemType = itemType;
        }

        int getItemType() {
            return mItemType;
        }
    }

    /**
     * A text row.
     */
    public static class TextMenuItem extends BaseMenuItem {
        private final int mTextResId;
        private final String mText;
        private final int mColorRes;
        /**
         * Titles are drawn at 14sp instead of 17sp and get no click listener.
         */
        private final boolean mIsTitle;

        TextMenuItem(int itemType, int textResId, String text, int colorRes, boolean isTitle) {
            super(itemType);
            mTextResId = textResId;
            mText = text;
            mColorRes = colorRes;
            mIsTitle = isTitle;
        }

        /** The row's string resource, 0 for a row made from a plain string. */
        public int getTextResId() {
            return mTextResId;
        }

        /**
         * A plain string wins over the resource; rows built from a string carry resource id 0, so
         * the resource is read only when mText is null.
         */
        CharSequence getText(Context context) {
            return mText != null ? mText : context.getText(mTextResId);
        }
    }

    /**
     * A text row with an icon on the left and a remark under the text.
     */
    public static class RemarkableTextMenuItem extends TextMenuItem {
        private final int mRemarkTextResId;
        private final int mIconResId;

        /**
         * Always TYPE_REMARKABLE_TEXT, never a title, and text only from a resource; the remark
         * and icon are bound by id in onBindViewHolder.
         */
        RemarkableTextMenuItem(int textResId, int colorRes, int remarkTextResId, int iconResId) {
            super(TYPE_REMARKABLE_TEXT, textResId, null, colorRes, false);
            mRemarkTextResId = remarkTextResId;
            mIconResId = iconResId;
        }
    }

    /**
     * Makes the menu's rows.
     */
    public static class MenuFactory {

        /**
         * Constructors are package-private, so outside code makes rows only through these
         * factories; this overload makes a tappable, non-title row.
         */
        public static BaseMenuItem createTextMenuItem(@StringRes int textRes, @ColorRes int colorRes) {
            return new TextMenuItem(BaseMenuItem.TYPE_TEXT, textRes, null, colorRes, false);
        }

        /** @param isTitle a title row is shown smaller and cannot be tapped */
        public static BaseMenuItem createTextMenuItem(@StringRes int textRes, @ColorRes int colorRes, boolean isTitle) {
            return new TextMenuItem(BaseMenuItem.TYPE_TEXT, textRes, null, colorRes, isTitle);
        }

        /** @param isTitle a title row is shown smaller and cannot be tapped */
        public static BaseMenuItem createTextMenuItem(String text, @ColorRes int colorRes, boolean isTitle) {
            // getText returns this string whenever it is not null.
            return new TextMenuItem(BaseMenuItem.TYPE_TEXT, 0, text, colorRes, isTitle);
        }

        public static BaseMenuItem createRemarkableTextMenuItem(@StringRes int textRes, @ColorRes int colorRes,
                                                                @StringRes int remarkTextRes, @DrawableRes int iconRes) {
            return new RemarkableTextMenuItem(textRes, colorRes, remarkTextRes, iconRes);
        }

        /** A thin line between rows. */
        public static BaseMenuItem createSeparateMenuItem() {
            // Separators carry no text and onBindViewHolder skips them, yet they still occupy
            // positions in the list reported by taps.
            return new BaseMenuItem(BaseMenuItem.TYPE_SEPARATE);
        }

        /** A wide gap, e.g. before the cancel row. */
        public static BaseMenuItem createWideSeparateMenuItem() {
            return new BaseMenuItem(BaseMenuItem.TYPE_WIDE_SEPARATE);
        }
    }

    /**
     * Holder of one row; rows that can be tapped report their position.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Told which row was tapped.
         */
        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter over the menu's items.
     */
    public static class BottomSheetAdapter<T extends BaseMenuItem> extends RecyclerView.Adapter<BaseViewHolder> {
        private final Context mContext;
        private final List<T> mItems;
        private final BaseViewHolder.OnItemClickListener mListener;

        public BottomSheetAdapter(Context context, List<T> items, BaseViewHolder.OnItemClickListener listener) {
            mContext = context;
            mItems = items;
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty menu rather than a crash here.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item type is the view type, so each kind of row gets its own recycled holders
            // and onCreateViewHolder knows what to build.
            return mItems.get(position).getItemType();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Converts dp to pixels, e.g. at density 2.0 the wide gap is 8 * 2 = 16 px and the
            // text row's minimum height 52 * 2 = 104 px.
            float density = mContext.getResources().getDisplayMetrics().density;
            View view;
            switch (viewType) {
                case BaseMenuItem.TYPE_SEPARATE:
                case BaseMenuItem.TYPE_WIDE_SEPARATE:
                    view = new View(mContext);
                    view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.sheet_separator));
                    // The thin line is a fixed 1 px at any density; only the wide gap scales.
                    int height = viewType == BaseMenuItem.TYPE_SEPARATE ? 1 : (int) (8 * density);
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    break;
                case BaseMenuItem.TYPE_REMARKABLE_TEXT: {
                    LinearLayout row = new LinearLayout(mContext);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // 16dp sideways, half that (8dp) above and below; at density 3 that is 48 px
                    // and 24 px.
                    int pad = (int) (16 * density);
                    row.setPadding(pad, pad / 2, pad, pad / 2);
                    ImageView icon = new ImageView(mContext);
                    // These ids are how onBindViewHolder finds the icon, text and remark again, so
                    // they must match there.
                    icon.setId(R.id.sheet_item_icon);
                    row.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
                    LinearLayout texts = new LinearLayout(mContext);
                    texts.setOrientation(LinearLayout.VERTICAL);
                    texts.setPadding(pad, 0, 0, 0);
                    TextView text = new TextView(mContext);
                    text.setId(R.id.sheet_item_text);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    texts.addView(text);
                    TextView remark = new TextView(mContext);
                    remark.setId(R.id.sheet_item_remark);
                    remark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    texts.addView(remark);
                    row.addView(texts);
                    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    view = row;
                    break;
                }
                // TYPE_TEXT, and any type not listed above, gets a single centred TextView
                // carrying the same text id, so binding works for it too.
                default: {
                    TextView text = new TextView(mContext);
                    text.setId(R.id.sheet_item_text);
                    text.setGravity(Gravity.CENTER);
                    text.setMinHeight((int) (52 * density));
                    text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    view = text;
                    break;
                }
            }
            // Runs for every type after the switch: separators get the separator colour, all other
            // rows the row background.
            view.setBackgroundColor(ContextCompat.getColor(mContext, viewType == BaseMenuItem.TYPE_SEPARATE
                    || viewType == BaseMenuItem.TYPE_WIDE_SEPARATE ? R.color.sheet_separator : R.color.sheet_row_bg));
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            BaseMenuItem item = mItems.get(position);
            // Only text rows have content; separators stay as built and get no click listener.
            if (!(item instanceof TextMenuItem)) {
                return;
            }
            TextMenuItem textItem = (TextMenuItem) item;
            TextView text = (TextView) holder.itemView.findViewById(R.id.sheet_item_text);
            text.setText(textItem.getText(mContext));
            // A colour resource of 0 means none was given, so the TextView keeps its current
            // colour.
            if (textItem.mColorRes != 0) {
                text.setTextColor(ContextCompat.getColor(mContext, textItem.mColorRes));
            }
            // Set on every bind because holders are reused between titles and normal rows.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textItem.mIsTitle ? 14 : 17);
            if (item instanceof RemarkableTextMenuItem) {
                RemarkableTextMenuItem remarkable = (RemarkableTextMenuItem) item;
                ((TextView) holder.itemView.findViewById(R.id.sheet_item_remark)).setText(remarkable.mRemarkTextResId);
                ((ImageView) holder.itemView.findViewById(R.id.sheet_item_icon)).setImageResource(remarkable.mIconResId);
            }
            if (textItem.mIsTitle) {
                // A reused holder may still carry another row's listener, so titles clear it and
                // stop being clickable.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at tap time rather than captured at bind, so the reported index
                        // stays right after items move; NO_POSITION means the holder is no longer
                        // tied to a position, and the tap is dropped.
                        int pos = holder.getAdapterPosition();
                        if (mListener != null && pos != RecyclerView.NO_POSITION) {
                            mListener.onItemClick(pos);
                        }
                    }
                });
            }
        }
    }
}
