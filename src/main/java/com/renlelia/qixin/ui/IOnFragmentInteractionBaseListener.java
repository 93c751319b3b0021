package com.renlelia.qixin.ui;

import android.support.v4.app.Fragment;

/**
 * What every fragment's host activity offers; the fragments' own listener interfaces extend it.
 */
public interface IOnFragmentInteractionBaseListener {

    void onDetachFragment(Fragment fragment);
}
