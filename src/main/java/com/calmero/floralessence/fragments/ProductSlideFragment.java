/*
 * Shows one product detail image, loaded with Picasso into productDetailImageView. newInstance
 * puts the image path into the arguments Bundle under "PRODUCT_DETAIL_IMG_URL". onCreateView turns
 * that path into a full URL through DataUrls.getProductImgUrl and trims it. One placeholder
 * drawable is used both while loading and on error.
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

public class ProductSlideFragment extends Fragment {

    public ProductSlideFragment newInstance(String imgUrl) {

        ProductSlideFragment productSlideFragment = new ProductSlideFragment();
        Bundle args = new Bundle();
        args.putString("PRODUCT_DETAIL_IMG_URL", imgUrl);
        productSlideFragment.setArguments(args);

        return productSlideFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_product_slide, container, false);

        ImageView productDetailImageView = (ImageView) rootView.findViewById(R.id.productDetailImageView);

        // Needs arguments set by newInstance; a fragment built without them gets null from
        // getArguments() here.
        Picasso.with(getActivity())
                .load(DataUrls.getProductImgUrl(getArguments().getString("PRODUCT_DETAIL_IMG_URL")).trim())
                .placeholder(R.drawable.placehold_product_detail)
                .error(R.drawable.placehold_product_detail)
                .into(productDetailImageView);

        return rootView;
    }

}
