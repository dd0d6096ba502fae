/*
 * Pages a ViewPager through courseware pages. Each CourseWarePostilFragment is created from its
 * index alone, and setPrimaryItem records the fragment on screen so getCurrentFragment can return
 * it.
 */
package com.mirira.classassistant.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.mirira.classassistant.activitys.CourseWarePostilFragment;
import com.mirira.classassistant.model.CourseWareInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One CourseWarePostilFragment per courseware page. It keeps its own copy of the pages, so the
 * pager's count changes only through update.
 */
public class CourseWarePostilContentVpStateAdapter extends FragmentStatePagerAdapter {
    private List<CourseWareInfo> mInfos = new ArrayList<>();
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private CourseWarePostilFragment mCurrentFragment;

    public CourseWarePostilContentVpStateAdapter(FragmentManager fm) {
        super(fm);
    }

    public void update(List<CourseWareInfo> infos) {
        mInfos.clear();
        mInfos.addAll(infos);
        notifyDataSetChanged();
    }

    public CourseWarePostilFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment receives only its index, not the CourseWareInfo.
        return CourseWarePostilFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // getItem creates only CourseWarePostilFragment, so the object for the visible page can be
        // cast to it.
        mCurrentFragment = (CourseWarePostilFragment) object;
        super.setPrimaryItem(container, position, object);
    }
}
