/*
 * Searches products by a typed query and lists the matches. The search button ignores empty text;
 * otherwise it clears any earlier "no results" tip, hides the keyboard and calls initSearchData.
 * That method base64-encodes the query, escapes '+' for the URL and queues the request. Error
 * answers are sent through onFailure, which shows a toast and the tip. A parsed non-empty list is
 * bound through ProductAdapter, and an empty or null one shows the tip. Tapping a result opens
 * ProductDetailActivity with request code 1, and onActivityResult passes result codes 2 and 3 on
 * to this activity's caller and closes it.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.ProductAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.ProductObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class ProductSearchActivity extends AppCompatActivity {

    /**
     * These are result codes that this activity receives from the detail screen and forwards
     * unchanged to its own caller.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;
    /**
     * Starts as the resource default and is replaced only by a non-empty stored dollar sign.
     */
    private String currencySymbol;
    private EditText search;
    private ListView listView;
    /**
     * Holds the tip while it is on screen; it is set to null when the tip is removed so that a
     * later empty search can add one again.
     */
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Making the layout's Toolbar the support action bar is what lets getSupportActionBar
        // below return it for styling.
        setSupportActionBar(toolbar);

        // Top tool bar setup
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        currencySymbol = getResources().getString(R.string.currencySymbol);

        search = (EditText)findViewById(R.id.search);
        listView = (ListView) findViewById(R.id.searchListView);
        Button searchBtn = (Button) findViewById(R.id.searchBtn);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is skipped; a query of spaces alone is still sent.
                if (!search.getText().toString().isEmpty()) {
                    try {
                        //remove tip
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.productSearchBtmLayout);
                        if (tip != null) {
                            layout.removeView(tip);
                            // Clearing the field matters because showTip only builds a new tip
                            // when the field is null.
                            tip = null;
                        }

                        // hide keyboard
                        InputMethodManager imm  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // This hides the soft keyboard for the window of the view that has focus,
                        // which is usually the search box.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        initSearchData(search.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            // An empty stored sign leaves the resource default in place.
            if (userInfoObject != null && !userInfoObject.getDollarSign().isEmpty()) {
                currencySymbol = userInfoObject.getDollarSign();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used by startActivityForResult in displaySearchResult; other
        // request or result codes leave this screen open.
        if (requestCode == 1) {
            // The code is handed to this activity's own caller and this screen closes, so that
            // caller can switch to the cart.
            if (resultCode == CHANGE_TAB_TO_CART) {
                Intent intent = new Intent();
                setResult(CHANGE_TAB_TO_CART, intent);
                finish();
            } else if (resultCode == REFRESH_SHOPPING_CART_COUNT) {
                Intent intent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, intent);
                finish();
            }
        }
    }

    /**
     * Shows a loading dialog and queues the search. The callbacks either bind the results or show
     * the tip, and the dialog is dismissed on every path.
     */
    private void initSearchData(String search) throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        // Base64 output can contain '+', which a query string may read as a space. Replacing it
        // with %2B keeps the encoded text intact, while '/' and '=' are left as they are.
        String base64SearchStr = UserDefault.toBase64String(search).replace("+", "%2B");
        Request request = new Request.Builder().url(DataUrls.getGetSearchUrl(base64SearchStr)).build();

        OkHttpHelper.enqueue(this, request, new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        progressDialog.dismiss();
                        // The tip is shown as well, so a failed search leaves the same empty-state
                        // text as a search with no matches.
                        RLToast.showToastWithError(ProductSearchActivity.this, getResources().getString((R.string.networkFailed)));
                        showTip();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // An error answer, such as an error page, is handled as a failed request.
                        if (!response.isSuccessful()) {
                            // The body is closed because it will not be read, and onFailure then
                            // dismisses the dialog, shows the toast and shows the tip.
                            response.body().close();
                            onFailure(response.request(), new IOException("Unexpected code " + response));
                            return;
                        }
                        progressDialog.dismiss();

                        String jsonData = response.body().string();
                        Type type = new TypeToken<List<ProductObject>>() {
                        }.getType();
                        // Gson returns null for an empty body, and the check below treats that the
                        // same as an empty list.
                        final List<ProductObject> list = new Gson().fromJson(jsonData, type);

                        if (list != null) {
                            if (list.size() > 0) {
                                // Only the binding is posted here, because showTip posts its own
                                // work to the main looper.
                                android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        displaySearchResult(list);
                                    }
                                });

                            } else {
                                showTip();
                            }
                        } else {
                            showTip();
                        }
                    }
                }
        );
    }

    /**
     * Replaces the adapter on each search. The click listener captures the same list, so a
     * position maps directly to a product.
     */
    private void displaySearchResult(final List<ProductObject> list) {
        ProductAdapter productAdapter = new ProductAdapter(this, list, currencySymbol);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductObject productObject = list.get(position);
                String productObjectData = new Gson().toJson(productObject);
                Intent intent = new Intent(ProductSearchActivity.this, ProductDetailActivity.class);
                intent.putExtra("PRODUCT_OBJECT", productObjectData);
                // Request code 1 makes this result come back to onActivityResult above.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Builds the tip inside a runnable posted to the main looper, so it can be called from the
     * network callbacks. Nothing happens when a tip is already shown.
     */
    private void showTip() {
        // The layout is looked up before posting and declared final so the runnable can capture
        // it.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.productSearchBtmLayout);

        if (tip == null) {
            android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tip = new TextView(ProductSearchActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    tip.setLayoutParams(params);
                    tip.setTextColor(ContextCompat.getColor(ProductSearchActivity.this, R.color.minorColor));
                    tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    tip.setText(getResources().getString(R.string.search_no_results));
                    tip.setGravity(Gravity.CENTER);
                    layout.addView(tip);
                }
            });
        }
    }
}
