package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;

/**
 * A titled list of choices. A tap closes the dialog and reports the entry's index and id: the
 * string resource of the entry when the entries were given as resources, else the index.
 */
public class ContextMenuDialog extends Dialog {

    /**
     * Told which entry was chosen.
     */
    public interface onClickItemListener {
        void clickItem(int index, int itemId);
    }

    private final int[] mItemIds;
    private onClickItemListener mListener;

    /**
     * @param items     string resources of the entries
     * @param styleFlag kept for the callers, which all pass 1; it changes nothing
     */
    public ContextMenuDialog(Context context, String title, int[] items, int styleFlag) {
        this(context, title, texts(context, items), items);
    }

    /**
     * @param styleFlag kept for the callers, which all pass 1; it changes nothing
     */
    public ContextMenuDialog(Context context, String title, String[] items, int styleFlag) {
        this(context, title, items, null);
    }

    private ContextMenuDialog(Context context, String title, String[] texts, int[] itemIds) {
        super(context);
        mItemIds = itemIds;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_context_menu);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ListView list = (ListView) findViewById(R.id.dialog_list);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mListener != null) {
                    mListener.clickItem(position, mItemIds != null ? mItemIds[position] : position);
                }
            }
        });
    }

    private static String[] texts(Context context, int[] items) {
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = context.getString(items[i]);
        }
        return texts;
    }

    public void setOnClickItemListener(onClickItemListener listener) {
        mListener = listener;
    }
}
