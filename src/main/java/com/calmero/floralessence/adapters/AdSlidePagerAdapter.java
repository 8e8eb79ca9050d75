/*
 * Feeds a ViewPager with one slide fragment per HomeObject, built from that object's image URL.
 * The fragment-state base class may destroy pages far from the current one and later rebuild them
 * through getItem when they come back into view.
 */
package com.calmero.floralessence.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmero.floralessence.fragments.AdSlideFragment;
import com.calmero.floralessence.models.HomeObject;

import java.util.List;

public class AdSlidePagerAdapter extends FragmentStatePagerAdapter {

    private List<HomeObject> list;

    public AdSlidePagerAdapter(FragmentManager fm,List<HomeObject> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        HomeObject homeObject = list.get(position);
        return new AdSlideFragment().newInstance(homeObject.getImgUrl());
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
