package com.obrovio.e2player.library.wizard.model;

import android.os.Bundle;

/**
 * The wizard page's data (the keys AutomaticConnectionInfoFragment writes) and title.
 * notifyDataChanged runs the host's callback.
 */
public class AutomaticConnectionInfoPage {

    private Bundle mData = new Bundle();
    private String mTitle;
    private Runnable mOnDataChanged;

    public AutomaticConnectionInfoPage(String title, Runnable onDataChanged) {
        mTitle = title;
        mOnDataChanged = onDataChanged;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public void notifyDataChanged() {
        if (mOnDataChanged != null) {
            mOnDataChanged.run();
        }
    }
}
