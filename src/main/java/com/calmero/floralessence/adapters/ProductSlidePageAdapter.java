/*
 * Gives the product detail pager one fragment per image name. FragmentStatePagerAdapter keeps only
 * the saved state of pages out of range and calls getItem again when one comes back.
 */
package com.calmero.floralessence.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmero.floralessence.fragments.ProductSlideFragment;

import java.util.List;

/**
 * Pages one ProductSlideFragment per image name of the product detail slider.
 */
public class ProductSlidePageAdapter extends FragmentStatePagerAdapter {

    private List<String> list;

    public ProductSlidePageAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        // newInstance is called on a throwaway fragment; the fragment it returns carries the name.
        return new ProductSlideFragment().newInstance(list.get(position));
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
