/*
 * Holds one extended attribute (id, group dn, value, show mode and category) and passes it between
 * components as a Parcelable, writing and reading the same five strings in the same order. The
 * getters for dn, value, category and show mode never return null and substitute fallback values
 * instead, while toString prints the raw fields.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 扩展属性
 */
public class ExtAttr implements Parcelable {
    private String mId;// 扩展属性ID
    private String mDn;// 扩展属性分组
    private String mValue;// 扩展属性值
    private String mShowMode = "show";// 显示模式，默认 show
    private String mCategory;// 扩展属性类别名称

    public ExtAttr() {

    }

    /**
     * A null show mode written by the sender comes back as null here, replacing the "show"
     * initializer; getShowMode covers that case.
     */
    public ExtAttr(Parcel in) {
        mId = in.readString();
        mDn = in.readString();
        mValue = in.readString();
        mShowMode = in.readString();
        mCategory = in.readString();
    }

    public ExtAttr(String eid, String dn, String value, String showMode, String category) {
        mId = eid;
        mDn = dn;
        mValue = value;
        mShowMode = showMode;
        mCategory = category;
    }
    
    public static final Parcelable.Creator<ExtAttr> CREATOR = new Parcelable.Creator<ExtAttr>() {
        @Override
        public ExtAttr createFromParcel(Parcel in) {
            return new ExtAttr(in);
        }

        @Override
        public ExtAttr[] newArray(int size) {
            return new ExtAttr[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
	
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mDn);
        dest.writeString(mValue);
        dest.writeString(mShowMode);
        dest.writeString(mCategory);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

	/**
     * @return the group
     */
    public String getDn() {
    	if(mDn == null){
    		return "";
    	}
    	else return mDn;
    }
    public void setDn(String dn) {
    	mDn = dn;
    }
    
    /**
     * A null category reads as "normal", while a null dn or value reads as an empty string.
     */
    public String getCategory() {
    	if(mCategory == null){
    		return "normal";
    	}
    	else return mCategory;
    }
    public void setCategory(String category) {
    	mCategory = category;
    }

    /**
     * @return the value
     */
    public String getValue() {
        if(mValue == null){
        	return "";
        }
        else return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getShowMode() {
        if(mShowMode == null){
    		return "show";
    	}
    	else return mShowMode;
    }

    public void setShowMode(String showMode) {
        mShowMode = showMode;
    }
    
    @Override
    public String toString(){
    	// Uses the raw fields, so a null prints as null instead of as the getter fallbacks.
    	return "{id: "+mId+", dn: "+mDn+", mCategory: "+mCategory+", value: "+mValue+", showMode: "+mShowMode+"}";
    }
}
