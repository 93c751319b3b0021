/*
 * Static entry points that fetch the shared RequestManagerRetriever and ask it for the
 * RequestManager of an activity; the Fragment overload passes the fragment's host activity to the
 * same lookup.
 */
package com.renlelia.qixin.threadsupport;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renlelia.qixin.threadsupport.core.RequestManager;
import com.renlelia.qixin.threadsupport.core.RequestManagerRetriever;

public class ThreadGlide {
    public static RequestManager with(FragmentActivity activity){
        RequestManagerRetriever retriever = RequestManagerRetriever.getInstance();
        return retriever.get(activity);
    }

    public static RequestManager with(Fragment fragment){
        RequestManagerRetriever retriever = RequestManagerRetriever.getInstance();
        return retriever.get(fragment.getActivity());
    }
}
