/*
 * A single slide for one ad image. newInstance stores the image name in the arguments, and
 * onCreateView passes it through DataUrls.getAdImgUrl to Picasso, which loads it into the layout's
 * image view.
 */
package com.calmero.tubgrocery.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.squareup.picasso.Picasso;

/**
 * Shows one ad image on the home page. The name in the arguments is expanded by
 * DataUrls.getAdImgUrl, and a placeholder is shown while loading and on error.
 */
public class AdSlideFragment extends Fragment {

    /**
     * Returns a new fragment, not this one. The URL travels in the arguments Bundle.
     */
    public AdSlideFragment newInstance(String imgUrl) {
        AdSlideFragment fragment = new AdSlideFragment();
        Bundle args = new Bundle();
        // The same key is read back in onCreateView; the framework restores arguments set here
        // when it recreates the fragment.
        args.putString("AD_IMG_URL", imgUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ad_slide, container, false);
        ImageView adImageView = (ImageView) rootView.findViewById(R.id.adImageView);
        // Needs the arguments from newInstance: a fragment made with the bare constructor has
        // none, and getArguments returns null here. trim removes surrounding whitespace from the
        // built URL before loading.
        Picasso.with(getActivity())
                .load(DataUrls.getAdImgUrl(getArguments().getString("AD_IMG_URL")).trim())
                .placeholder(R.drawable.placehold_product_detail)
                .error(R.drawable.placehold_product_detail)
                .into(adImageView);
        return rootView;
    }
}
