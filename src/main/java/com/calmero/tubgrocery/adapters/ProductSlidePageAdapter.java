/*
 * Pages through a list of image names with one fragment per position: the page count is the list
 * size, and getItem builds each page from the name at its position.
 */
package com.calmero.tubgrocery.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmero.tubgrocery.fragments.ProductSlideFragment;

import java.util.List;

public class ProductSlidePageAdapter extends FragmentStatePagerAdapter {

    private List<String> list;

    public ProductSlidePageAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        // Kept by reference, not copied, so getCount and getItem follow whatever the list holds.
        this.list = list;
    }

    /**
     * Each page is a new fragment that carries only the image name at that position.
     */
    @Override
    public Fragment getItem(int position) {
        return new ProductSlideFragment().newInstance(list.get(position));
    }

    @Override
    public int getCount() {
        return list.size();
    }

}
