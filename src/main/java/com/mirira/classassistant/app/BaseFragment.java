package com.mirira.classassistant.app;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    protected abstract void initUI();

    protected abstract void initData();

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id, View parent) {
        return (T) parent.findViewById(id);
    }

    /**
     * Shows the host activity's loading dialog, so the host's dismissDialog ends it.
     */
    public void showVideoOrMp3Loading(String msg) {
        ((BaseActivity) getActivity()).showLoading(msg);
    }
}
