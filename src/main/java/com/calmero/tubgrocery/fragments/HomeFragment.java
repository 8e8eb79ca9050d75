/*
 * Shows the home screen's advertisement carousel. onCreate starts the ad request at once and sets
 * flag_loading, so onCreateView skips drawing and leaves it to the network callback. When the view
 * is rebuilt after loading has finished, onCreateView redraws from the ads already held. OkHttp
 * callbacks run off the main thread, so every view change is posted to the main looper. An empty
 * list, a failed request and an unparsable body all end in the refresh tip, whose button removes
 * the tip and runs initAds again.
 */
package com.calmero.tubgrocery.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.AdSlidePagerAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.HomeObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class HomeFragment extends Fragment {
    private View view;
    private Context context;
    /**
     * Null until a response arrives, and null again after any response that gives no list. It is
     * written on the callback thread and read on the UI thread.
     */
    private List<HomeObject> ads;
    private View refreshTipView;
    /**
     * Set true only in onCreate; both callback paths clear it.
     */
    private boolean flag_loading=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        try {
            // Set before initAds, so that onCreateView, which runs after onCreate, knows a
            // response is still on its way.
            flag_loading=true;
            initAds();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // Runs only when no request is pending. For example, returning to this fragment after the
        // ads loaded rebuilds the view, and the posted runnable shows the held list.
        if(!flag_loading){
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(ads!=null){
                        if(ads.size()>0){
                            displayAds(ads);
                        }else{
                            showRefreshTip();
                        }
                    }else{
                        showRefreshTip();
                    }
                }
            });
        }
        return view;
    }

    private void initAds() throws UnsupportedEncodingException {
        // The dialog needs the context assigned in onCreate, so initAds must not run before that
        // assignment.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        final String url=DataUrls.getGetAdUrl();
        Request request=new Request.Builder().url(url).build();
        Callback callback=new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                flag_loading=false;
                showRefreshTip();
                RLToast.showToastWithError(context,context.getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                flag_loading=false;
                // A response body can be read only once, so it is captured here before parsing.
                String jsonData = response.body().string();
                Type listType = new TypeToken<List<HomeObject>>(){}.getType();
                // An error status or a body that is no list of ads leaves ads null: the refresh tip.
                try {
                    ads=response.isSuccessful() ? (List<HomeObject>)new Gson().fromJson(jsonData,listType) : null;
                } catch (JsonSyntaxException e) {
                    ads=null;
                }
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // A view destroyed meanwhile is left; onCreateView shows the ads on the next.
                        if(getView()==null){
                            return;
                        }
                        if(ads!=null){
                            if(ads.size()>0){
                                displayAds(ads);
                            }else{
                                showRefreshTip();
                            }
                        }else{
                            showRefreshTip();
                        }
                    }
                });
            }
        };
        OkHttpHelper.enqueue(context, request, callback);
    }

    /**
     * Receives only non-empty lists on the main thread. Setting a new adapter replaces any earlier
     * one, so a refresh swaps the pages, and getChildFragmentManager nests each page's fragment in
     * this one.
     */
    private void displayAds(final List<HomeObject> list){
        final ViewPager viewPager=(ViewPager)view.findViewById(R.id.homeViewPager);
        final AdSlidePagerAdapter pagerAdapter=new AdSlidePagerAdapter(getChildFragmentManager(), list);
        viewPager.setAdapter(pagerAdapter);

        final CirclePageIndicator circlePageIndicator=(CirclePageIndicator)view.findViewById(R.id.homeIndicator);
        circlePageIndicator.setViewPager(viewPager);

        // hide the page indicator when there is only one ad
        if(list.size()<2){
            circlePageIndicator.setVisibility(View.GONE);
        }else{
            // Two or more ads show the indicator. Callers never pass an empty list, so the hidden
            // branch means exactly one ad.
            circlePageIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call inflates a fresh tip and adds it on top of homeParentLayout. refreshTipView holds
     * only the latest tip.
     */
    private void showRefreshTip(){
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable(){
            @Override
            public void run() {
                refreshTipView=View.inflate(context, R.layout.view_refresh_tip, null);
                final FrameLayout layout=(FrameLayout)view.findViewById(R.id.homeParentLayout);
                layout.addView(refreshTipView);
                Button refreshBtn=(Button)refreshTipView.findViewById(R.id.refreshBtn);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(refreshTipView!=null){
                                // The tip comes off before initAds, so a repeated failure shows
                                // one tip rather than stacking a second on the first.
                                layout.removeView(refreshTipView);
                            }
                            initAds();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
