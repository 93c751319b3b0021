/*
 * Holds one submenu entry: a name, either a drawable resource ID or an icon string with a URL, and
 * an optional click callback that onClick calls with the item itself.
 */
package com.renlelia.qixin.service;

public class SubMenuItem {

    public interface OnClickListener {
        void onClick(SubMenuItem item);
    }

    private String mName = "";
    /**
     * Stays -1 unless the resource constructor or setter supplies an ID.
     */
    private int mIconResId = -1;
    private String mIcon = "";
    private String mUrl = "";
    private OnClickListener mListener = null;

    public SubMenuItem(String name) {
        mName = name;
    }

    public SubMenuItem(String name, int iconResId) {
        mName = name;
        mIconResId = iconResId;
    }

    public SubMenuItem(String name, String icon, String url) {
        mName = name;
        mIcon = icon;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when no listener is set, so an item can be clicked before one is attached.
     */
    public void onClick() {
        if (mListener != null) {
            mListener.onClick(this);
        }
    }

    @Override
    public String toString() {
        // Leaves out mIconResId, so items that differ only in resource ID print the same.
        return "SubMenuItem{" +
                ", mName='" + mName + '\'' +
                ", mIcon='" + mIcon + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }
}
