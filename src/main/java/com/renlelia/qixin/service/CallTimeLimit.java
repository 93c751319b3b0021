/*
 * Carries three remaining-minute allowances, each paired with an enable flag, across process
 * boundaries as a Parcelable. Values are set once in a constructor and are only read afterwards.
 * The Parcel constructor reads exactly what writeToParcel writes. First comes one three-element
 * boolean array in local, national, international order. Then come the three minute counts in that
 * same order, so a new field must be added to both sides at the same position.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务器给的剩余通话时长（分钟）：市话、国内长途、国际，各带是否可用。
 */
public class CallTimeLimit implements Parcelable {
    private boolean mLocalCallEnable;
    private int mLocalCallMin;
    private boolean mNationalCallEnable;
    private int mNationalCallMin;
    private boolean mInternationalCallEnable;
    private int mInternationalCallMin;

    public CallTimeLimit(boolean localEnable, int localMin, boolean nationalEnable, int nationalMin,
            boolean internationalEnable, int internationalMin) {
        mLocalCallEnable = localEnable;
        mLocalCallMin = localMin;
        mNationalCallEnable = nationalEnable;
        mNationalCallMin = nationalMin;
        mInternationalCallEnable = internationalEnable;
        mInternationalCallMin = internationalMin;
    }

    public CallTimeLimit(Parcel in) {
        // readBooleanArray requires the destination length to match the written array, so this
        // must stay 3 to match the array built in writeToParcel.
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        mLocalCallEnable = flags[0];
        mNationalCallEnable = flags[1];
        mInternationalCallEnable = flags[2];
        mLocalCallMin = in.readInt();
        mNationalCallMin = in.readInt();
        mInternationalCallMin = in.readInt();
    }

    /**
     * Android finds this static field by name when unparcelling; it simply delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CallTimeLimit> CREATOR = new Parcelable.Creator<CallTimeLimit>() {
        @Override
        public CallTimeLimit createFromParcel(Parcel in) {
            return new CallTimeLimit(in);
        }

        @Override
        public CallTimeLimit[] newArray(int size) {
            return new CallTimeLimit[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three flags go out first as one array, and the minutes follow; the reading
        // constructor depends on this exact order.
        dest.writeBooleanArray(new boolean[] { mLocalCallEnable, mNationalCallEnable, mInternationalCallEnable });
        dest.writeInt(mLocalCallMin);
        dest.writeInt(mNationalCallMin);
        dest.writeInt(mInternationalCallMin);
    }

    public boolean isLocalCallEnable() {
        return mLocalCallEnable;
    }

    public int getLocalCallMin() {
        return mLocalCallMin;
    }

    public boolean isNationalCallEnable() {
        return mNationalCallEnable;
    }

    public int getNationalCallMin() {
        return mNationalCallMin;
    }

    public boolean isInternationalCallEnable() {
        return mInternationalCallEnable;
    }

    public int getInternationalCallMin() {
        return mInternationalCallMin;
    }

    @Override
    public String toString() {
        // Produces a log form such as {local: true/30, national: false/0, international: false/0}.
        return "{local: " + mLocalCallEnable + "/" + mLocalCallMin + ", national: " + mNationalCallEnable + "/"
                + mNationalCallMin + ", international: " + mInternationalCallEnable + "/" + mInternationalCallMin + "}";
    }
}
