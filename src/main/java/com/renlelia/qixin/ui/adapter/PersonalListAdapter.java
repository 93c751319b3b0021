/*
 * Shows contacts grouped into sections in a pinned-header list and builds a section index from
 * each item's section string. The indexer opens a new section at every change of section value, so
 * each section's items must be contiguous. It records each section name and its item count and
 * hands both arrays to MySectionIndexer. A DataSetObserver registered in the constructor rebuilds
 * the index whenever the adapter notifies a change. Each row shows one LocalContact with a
 * name-based default avatar, a phone number and a call button whose action depends on isNTXUser.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.MySectionIndexer;
import com.renlelia.qixin.ui.widget.PinnedHeaderListView;
import com.renlelia.qixin.ui.widget.SectionListItem;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
                                                                PinnedHeaderListView.PinnedHeaderAdapter {
    private String TAG = "SectionListAdapter";
    private boolean isNTXUser = false;
    /**
     * Rebuilt by updateIndexer and read by the pinned-header callbacks.
     */
    protected SectionIndexer mIndexer = null;
    private int mSectionCounts = 0;

    protected final LayoutInflater mInflater;
    /**
     * Every newly inflated row view is appended here, so the list only grows.
     */
    protected List<View> mReusedListItemViews = new ArrayList<View>();
    /**
     * Maps a section name to the view that shows it; replaceSectionViewsInMaps keeps each view
     * under at most one section.
     */
    private final Map<String, View> mCurrentViewSections = new HashMap<String, View>();
    private List<SectionListItem> mSectionList;
    private String[] mSections;

    /**
     * Item count of each section, in the same order as mSections.
     */
    private int[] mCounts;
    protected Activity mContext;
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private final boolean pauseOnScroll = false;
    private final boolean pauseOnFling  = true;
    private final AbsListView.OnScrollListener externalListener   = null;
    /**
     * Target that onItemClick forwards to; when it is null a row tap does nothing.
     */
    private AdapterView.OnItemClickListener mLinkedListener;

    public PersonalListAdapter(LayoutInflater inflater, List<SectionListItem> sectionList, Activity context,
                               ICoreService coreService, boolean isNTXUser) {

        // The observer field is already set here, because field initializers run before the
        // constructor body. Registering it means any later notifyDataSetChanged re-runs
        // updateIndexer.
        this.registerDataSetObserver(dataSetObserver);

        mSectionList = sectionList;
        mInflater = inflater;
        mContext = context;
        mCoreService = coreService;
        // If fetching the XMPP connection fails, the error is only printed and mXmppConnection
        // stays null.
        try {
            mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        this.isNTXUser = isNTXUser;

        // Builds the index for the initial list, so sectionList must not be null at this point.
        updateIndexer();
    }

    /**
     * Afterwards the list is null, so getCount returns 0. getItem and getView must not be called
     * until setDataSource supplies a new list.
     */
    public void clearList(){
        mSectionList.clear();
        mSectionList = null;
    }



    /**
     * Counts sections by value changes between consecutive items, starting from null, so a leading
     * item whose section is null does not open a section. For the sections A, A, B, A the count is
     * 3, because the second run of A counts again.
     */
    private void updateIndexer() {

        String currentSection = null;
        mSectionCounts = 0;

        for (int i = 0; i < mSectionList.size(); i++) {
            final SectionListItem item = mSectionList.get(i);

            if(!isTheSame(currentSection, item.getSection())) {
                mSectionCounts++;
                currentSection = item.getSection();
            }
        }

        fillSections();
        mIndexer = new MySectionIndexer(mSections, mCounts);
    }

    /**
     * Fills mSections and mCounts in one pass. The running counter includes the current item
     * before the boundary test. The first section therefore takes counter minus one. Each later
     * reset drops the first item of the new section, and the next boundary's extra item makes up
     * for it. The last section adds one back unless it is the only section. Example A, A, B, C, C,
     * C: at i=2 mCounts[0]=2, at i=3 mCounts[1]=1, and at the end mCounts[2]=2+1=3.
     */
    private void fillSections() {
        mSections = new String[mSectionCounts];
        mCounts = new int[mSectionCounts];

        String previousSection = null;
        int newSectionIndex = 0;
        int newSectionCounts = 0;
        for(int i = 0; i < mSectionList.size(); i++){
            newSectionCounts++;
            final String currentSection = mSectionList.get(i).getSection();
            if (!isTheSame(previousSection,  currentSection)) {
                this.mSections[newSectionIndex] = currentSection;
                previousSection = currentSection;
                if(newSectionIndex == 1){
                    this.mCounts[0] = newSectionCounts - 1;
                }else if(newSectionIndex != 0){
                    this.mCounts[newSectionIndex - 1] = newSectionCounts;
                }
                // No reset at i=0, so the first item stays counted in the first section.
                if(i != 0)
                    newSectionCounts = 0;
                newSectionIndex++;
            }
            if(i == mSectionList.size() - 1){
                mCounts[newSectionIndex - 1] = newSectionIndex == 1 ? newSectionCounts : newSectionCounts + 1;
            }
        }


    }

    /**
     * Null-safe comparison in which two nulls count as the same section.
     */
    private boolean isTheSame(String previousSection, String newSection) {
        return previousSection == null ? newSection == null : previousSection.equals(newSection);
    }



    @Override
    public int getCount() {
        // Returns 0 after clearList has set the list to null.
        return (mSectionList == null)? 0: mSectionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSectionList.get(position);
    }



    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected void setSectionText(String section, View sectionView){
        TextView textView = (TextView) sectionView.findViewById(R.id.header);
        textView.setText(section);
    }

    /**
     * The view is removed from whatever section held it before it is put under the new one, which
     * keeps the map one-to-one when header views are reused. values().remove drops only the first
     * matching entry.
     */
    protected void replaceSectionViewsInMaps(String section, View theView) {

        if (mCurrentViewSections.containsValue(theView))
            mCurrentViewSections.values().remove(theView);
        mCurrentViewSections.put(section, theView);
    }



    public class ViewHolder{
        public View view;
        public TextView header;
        public CircleImageView aview;
        public TextView name;
        public TextView mark;
        public RelativeLayout headerParent;
        public int imageId;
        public ImageView qixinImg;
        public ImageView callImg;
        public int status;
        public String jid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // New rows are inflated, recorded in mReusedListItemViews and tagged with a ViewHolder;
        // later binds reuse that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.personal_list_item, null);
            mReusedListItemViews.add(view);
            TextView header = (TextView) view.findViewById(R.id.header);
            TextView name = (TextView) view.findViewById(R.id.nameText);
            CircleImageView aview = (CircleImageView) view.findViewById(R.id.headImage);
            RelativeLayout headerParent = (RelativeLayout)view.findViewById(R.id.header_parent);
            ImageView qixinImg = (ImageView)view.findViewById(R.id.qixinImg);
            ImageView callImg = (ImageView)view.findViewById(R.id.callImg);
            holder.view=view;
            holder.header=header;
            holder.name=name;
            holder.headerParent = headerParent;
            holder.aview = aview;
            holder.mark = (TextView) view.findViewById(R.id.markText);
            holder.qixinImg = qixinImg;
            holder.callImg = callImg;
            holder.aview = aview;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.aview.setVisibility(View.VISIBLE);
        // Each item's payload is cast to LocalContact, so the list must hold only contact items. A
        // null item leaves the row's views untouched except for making the avatar visible.
        SectionListItem currentItem = mSectionList.get(position);
        if(currentItem != null){
            final LocalContact lc = (LocalContact) currentItem.getItem();
            holder.jid = lc.getJid();
            holder.name.setText(lc.getName());
            holder.header.setText(currentItem.getSection());
            holder.aview.setTag(lc);
            holder.mark.setText(lc.getPhoneNum());
            // Each row hides its own header and header parent, so the section text set above stays
            // invisible in the row.
            holder.headerParent.setVisibility(View.GONE);
            holder.header.setVisibility(View.GONE);
            // The qixin badge is shown only for contacts marked as checked.
            holder.qixinImg.setVisibility(lc.isCheck()? View.VISIBLE: View.GONE);
            // A new call listener is attached on every bind so it uses this row's contact. NTX
            // users get the call menu from CallMenuUtils; everyone else gets a direct call to the
            // phone number.
            if (isNTXUser){
                holder.callImg.setOnClickListener(CallMenuUtils.showCallMenuListener(mContext,mCoreService, lc.getPhoneNum(), lc.getJid(), lc.getName()));
            }else {
                holder.callImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneUtils.callPhone(mContext, lc.getPhoneNum());
                    }
                });
            }
        	// The avatar is the default drawable built from the name just displayed, so this step
        	// must run after the name is set.
        	holder.aview.setImageDrawable(DefaultResourceFactorys.getDefaultAvaterDrawable(mContext,
                    holder.name.getText().toString()));
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mLinkedListener != null){
            mLinkedListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // 0: header hidden, 1: header visible, 2: header pushed up by the next section
        if (mIndexer == null || position < 0) {
            return 0;
        }

        int section = mIndexer.getSectionForPosition(position);
        int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
        if (nextSectionPosition != -1
            && position == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }



    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

        final int section = mIndexer.getSectionForPosition(position);

        // An empty index or an out-of-range section returns before the section title is read.
        if (mIndexer.getSections().length == 0
            || section > (mIndexer.getSections().length - 1)) {
            return ;
        }
        final String title = (String) mIndexer.getSections()[section];
    }

    /**
     * Only swaps the reference. The index is rebuilt once notifyDataSetChanged or
     * notifyDataSetInvalidated reaches the registered observer.
     */
    public void setDataSource(List<SectionListItem> list){
        this.mSectionList = list;
    }


    /**
     * Both a change and an invalidation rebuild the section index from the current list.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateIndexer();
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            updateIndexer();
        }
    };



}
