/*
 * A HashMap from jid to card version that can pass between processes as a Parcelable.
 * writeToParcel and CREATOR use the same layout: first the entry count, then each key followed by
 * its value. Any change to one side must be made on the other too.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * jid 到名片版本的表，向服务器请求名片时用：只有版本比它新的名片才会下发。
 */
public class JeMap extends HashMap<String, String> implements Parcelable {

    public JeMap() {
    }

    public JeMap(String jid, String version) {
        put(jid, version);
    }

    public static final Parcelable.Creator<JeMap> CREATOR = new Parcelable.Creator<JeMap>() {
        @Override
        public JeMap createFromParcel(Parcel in) {
            JeMap map = new JeMap();
            // Reads exactly n key and value pairs in the order writeToParcel wrote them; duplicate
            // keys would collapse into one entry.
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                map.put(in.readString(), in.readString());
            }
            return map;
        }

        @Override
        public JeMap[] newArray(int size) {
            return new JeMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (Entry<String, String> e : entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }
}
