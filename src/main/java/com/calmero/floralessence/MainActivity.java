/*
 * Builds the main screen: a FragmentTabHost with four tabs whose indicator views are inflated
 * here, plus a count badge on the cart tab. onCreate styles the action bar and queues a fetch of
 * the shop's user info. It then builds the tabs and fills the badge from the stored cart list.
 * Results that come back with request code 1 either switch to the cart tab or only refresh the
 * badge. CART_TAB_INDEX and the badge lookup both depend on the tabs being added in the order
 * shown.
 */
package com.calmero.floralessence;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.fragments.CartFragment;
import com.calmero.floralessence.fragments.HomeFragment;
import com.calmero.floralessence.fragments.InfoFragment;
import com.calmero.floralessence.fragments.ProductFragment;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.models.CartObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The four tabs: Home, Product, Cart and Info. The tab host keeps each fragment and rebuilds its
 * view whenever its tab is shown again.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Result codes of the screens ProductFragment starts with request code 1.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;
    /**
     * Tabs are indexed in the order addTab is called: home 0, product 1, cart 2, info 3. This
     * value must change if that order does.
     */
    private static final int CART_TAB_INDEX = 2;

    private FragmentTabHost tabHost;
    /**
     * The badge TextView inside the cart tab's indicator. onCreate sets it and shoppingCartCount
     * writes to it, so the count must never run before it is set.
     */
    private TextView cartBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // The request is only queued here; its reply arrives on a background thread, usually after
        // the tabs are built.
        try {
            initUserInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab("home", R.string.tab_home, HomeFragment.class);
        addTab("product", R.string.tab_product, ProductFragment.class);
        View cartTab = addTab("cart", R.string.tab_cart, CartFragment.class);
        addTab("info", R.string.tab_info, InfoFragment.class);
        // The badge lives in the cart indicator that addTab returns, so it can only be looked up
        // once that tab exists.
        cartBadge = (TextView) cartTab.findViewById(R.id.tabBadge);

        shoppingCartCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super hands the results of fragment requests on to CartFragment and InfoFragment.
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes are acted on only for request code 1; every other result is left to super.
        if (requestCode == 1) {
            if (resultCode == CHANGE_TAB_TO_CART) {
                // Switch first, then recount from storage, so the badge matches the stored cart
                // when the cart tab opens.
                switchTabToIndex(CART_TAB_INDEX);
                shoppingCartCount();
            } else if (resultCode == REFRESH_SHOPPING_CART_COUNT) {
                shoppingCartCount();
            }
        }
    }

    /**
     * Shows the number of cart items on the cart tab, and hides the badge when the cart is empty.
     */
    public void shoppingCartCount() {
        List<CartObject> list = null;
        try {
            list = CartObject.readCartObjectList(this);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Any non-null list shows its size, 0 included. Only a null list hides the badge,
        // including one left null by the exception above.
        if (list != null) {
            cartBadge.setText(String.valueOf(list.size()));
            cartBadge.setVisibility(View.VISIBLE);
        } else {
            cartBadge.setVisibility(View.GONE);
        }
    }

    public void switchTabToIndex(int index) {
        tabHost.setCurrentTab(index);
    }

    /**
     * Returns the tab's indicator view (view_tab_indicator), which holds the title and the badge.
     */
    private View addTab(String tag, int titleId, Class<?> fragmentClass) {
        // Inflated against the tab widget to get its layout params but not attached (false);
        // tabHost.addTab attaches it as the indicator.
        View indicator = LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabHost.getTabWidget(), false);
        TextView title = (TextView) indicator.findViewById(R.id.tabTitle);
        title.setText(titleId);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragmentClass, null);
        return indicator;
    }

    /**
     * Fetches the shop's user info (currency, bank accounts, pick-up) and stores it for the other
     * screens. On failure the copy stored earlier stays.
     */
    private void initUserInfo() throws UnsupportedEncodingException {
        Request request = new Request.Builder().url(DataUrls.getGetUserInfoUrl()).build();
        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Runs on a background thread, so this code touches only storage and no views.
                String jsonData = response.body().string();
                UserInfoObject userInfoObject = new Gson().fromJson(jsonData, UserInfoObject.class);
                // A null parse result, as Gson gives for an empty body, leaves the stored copy
                // unchanged.
                if (userInfoObject != null) {
                    UserInfoObject.storeUserInfoObject(MainActivity.this, userInfoObject);
                }
            }
        });
    }
}
