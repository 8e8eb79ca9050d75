/*
 * Builds a FragmentTabHost with four fragment tabs and keeps a count badge on the cart tab's
 * indicator, taken from the cart cached by CartObject. The badge is set at the end of onCreate and
 * again when an activity started with request code 1 returns result 2 or 3; result 2 also switches
 * to the cart tab. onCreate also queues a request for the shop's user info and caches the parsed
 * reply. shoppingCartCount and switchTabToIndex are public, so other code can refresh the badge or
 * change tabs.
 */
package com.calmero.tubgrocery;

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
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.fragments.CartFragment;
import com.calmero.tubgrocery.fragments.HomeFragment;
import com.calmero.tubgrocery.fragments.InfoFragment;
import com.calmero.tubgrocery.fragments.ProductFragment;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.models.CartObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Main screen: four tabs, Home, Product, Cart and Info. The cart tab shows the number of items in
 * the cart.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Result codes this activity acts on when an activity started with request code 1 finishes.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;
    /**
     * The cart is the third tab added, so its index is 2; reordering the addTab calls means
     * changing this. It only happens to equal CHANGE_TAB_TO_CART.
     */
    private static final int CART_TAB_INDEX = 2;

    private FragmentTabHost tabHost;
    /**
     * Must be set before shoppingCartCount runs, which is why that call comes last in onCreate.
     */
    private TextView tabBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        try {
            // This only queues the request; the tabs are built without waiting for the reply. An
            // encoding error is logged and the screen still loads.
            initUserInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before any addTab. Fragment content goes into R.id.realtabcontent.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab("Home", R.string.tab_home, HomeFragment.class);
        addTab("Product", R.string.tab_product, ProductFragment.class);
        View cartIndicator = addTab("Cart", R.string.tab_cart, CartFragment.class);
        // The badge lives only in the cart tab's indicator layout, so it is looked up in that
        // view.
        tabBadge = (TextView)cartIndicator.findViewById(R.id.tabBadge);
        addTab("Info", R.string.tab_info, InfoFragment.class);

        shoppingCartCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the fragments get their own results through super
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is left to the fragments through super.
        if(requestCode == 1){
            if(resultCode == CHANGE_TAB_TO_CART){
                switchTabToIndex(CART_TAB_INDEX);
                shoppingCartCount();
            }else if(resultCode == REFRESH_SHOPPING_CART_COUNT){
                shoppingCartCount();
            }
        }
    }

    // refresh the number of items on the cart tab
    public void shoppingCartCount() {
        // The count stays 0 with no stored cart, an empty cart (read as null) or a decoding error,
        // and each of these hides the badge.
        int count = 0;
        try {
            List<CartObject> list = CartObject.readCartObjectList(this);
            if(list != null){
                count = list.size();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(count > 0){
            // With 3 items in the cart, the badge shows "3".
            tabBadge.setText(String.valueOf(count));
            tabBadge.setVisibility(View.VISIBLE);
        }else{
            tabBadge.setText("");
            // GONE rather than INVISIBLE, so the hidden badge takes no space in the indicator.
            tabBadge.setVisibility(View.GONE);
        }
    }

    public void switchTabToIndex(int index) {
        // Indexes follow the addTab order: 0 Home, 1 Product, 2 Cart, 3 Info.
        tabHost.setCurrentTab(index);
    }

    private View addTab(String tag, int titleId, Class<?> fragmentClass) {
        // Inflated against the tab widget so its layout params resolve, but not attached;
        // tabHost.addTab attaches it.
        View indicator = LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabHost.getTabWidget(), false);
        TextView tabTitle = (TextView)indicator.findViewById(R.id.tabTitle);
        tabTitle.setText(titleId);
        // No arguments bundle is passed, so each tab fragment is created without arguments.
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), fragmentClass, null);
        return indicator;
    }

    // load the shop's user info, which the other screens read from the cache
    private void initUserInfo() throws UnsupportedEncodingException {
        Request request = new Request.Builder().url(DataUrls.getGetUserInfoUrl()).build();
        OkHttpHelper.enqueue(this, request, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is read into a string and then parsed.
                String jsonData = response.body().string();
                UserInfoObject userInfoObject = new Gson().fromJson(jsonData, UserInfoObject.class);
                // Gson returns null for an empty body, so a blank reply keeps the previous cache
                // rather than erasing it.
                if(userInfoObject != null){
                    UserInfoObject.storeUserInfoObject(MainActivity.this, userInfoObject);
                }
            }
        });
    }
}
