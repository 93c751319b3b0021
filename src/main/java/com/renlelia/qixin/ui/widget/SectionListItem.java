package com.renlelia.qixin.ui.widget;

/**
 * A row of a sectioned list: the item and the section (e.g. an initial letter) it belongs to.
 */
public class SectionListItem {

    private final Object mItem;
    private final String mSection;

    public SectionListItem(Object item, String section) {
        mItem = item;
        mSection = section;
    }

    public Object getItem() {
        return mItem;
    }

    public String getSection() {
        return mSection;
    }
}
