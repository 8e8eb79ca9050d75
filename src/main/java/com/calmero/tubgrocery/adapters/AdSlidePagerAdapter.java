/*
 * Supplies the ad-slide pages of a ViewPager: each page is an AdSlideFragment built from the image
 * URL of the HomeObject at the same index in the list.
 */
package com.calmero.tubgrocery.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmero.tubgrocery.fragments.AdSlideFragment;
import com.calmero.tubgrocery.models.HomeObject;

import java.util.List;

public class AdSlidePagerAdapter extends FragmentStatePagerAdapter {

    private List<HomeObject> list;

    public AdSlidePagerAdapter(FragmentManager fm, List<HomeObject> list) {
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
