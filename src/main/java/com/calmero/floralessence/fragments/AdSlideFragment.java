/*
 * Shows one ad image in a pager page. The factory stores the image name in the arguments, and
 * onCreateView turns it into a URL through DataUrls and loads it with Picasso into the layout's
 * ImageView.
 */
package com.calmero.floralessence.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.squareup.picasso.Picasso;

public class AdSlideFragment extends Fragment {

    /**
     * The image name is kept in the arguments, so a fragment the pager recreates still has it.
     */
    public AdSlideFragment newInstance(String imgUrl) {

        // Works on any instance: it builds and returns a new fragment and leaves this one
        // unchanged.
        AdSlideFragment adSlideFragment = new AdSlideFragment();
        Bundle args = new Bundle();
        args.putString("AD_IMG_URL", imgUrl);
        adSlideFragment.setArguments(args);

        return adSlideFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ad_slide, container, false);

        ImageView adImageView = (ImageView) rootView.findViewById(R.id.adImageView);

        // The full URL is trimmed before loading. The same drawable stands in while the image
        // loads and when the load fails.
        Picasso.with(getActivity())
                .load(DataUrls.getAdImgUrl(getArguments().getString("AD_IMG_URL")).trim())
                .placeholder(R.drawable.placehold_product_detail)
                .error(R.drawable.placehold_product_detail)
                .into(adImageView);

        return rootView;
    }

}
