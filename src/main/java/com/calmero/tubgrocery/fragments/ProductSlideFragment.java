/*
 * Shows one product picture in a slide. The image path comes from the fragment's arguments,
 * DataUrls turns it into a URL, and Picasso loads it into the image view.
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

public class ProductSlideFragment extends Fragment {

    /**
     * Returns a new fragment whose arguments hold imgUrl under PRODUCT_DETAIL_IMG_URL, the key
     * that onCreateView reads. The fragment it is called on is not changed.
     */
    public ProductSlideFragment newInstance(String imgUrl) {
        ProductSlideFragment fragment = new ProductSlideFragment();
        Bundle args = new Bundle();
        args.putString("PRODUCT_DETAIL_IMG_URL", imgUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_slide, container, false);
        ImageView productDetailImageView = (ImageView) rootView.findViewById(R.id.productDetailImageView);
        // The built URL is trimmed before loading, and the same placeholder is shown while loading
        // and when loading fails.
        Picasso.with(getActivity())
                .load(DataUrls.getProductImgUrl(getArguments().getString("PRODUCT_DETAIL_IMG_URL")).trim())
                .placeholder(R.drawable.placehold_product_detail)
                .error(R.drawable.placehold_product_detail)
                .into(productDetailImageView);
        return rootView;
    }
}
