/*
 * Lets the user search products by a typed query and shows the matches in a list. A tap on a match
 * opens the product detail screen. The button handler clears any earlier "no results" tip, hides
 * the keyboard and calls initSearchData. That method sends the Base64-encoded query over OkHttp
 * and either shows the results through displaySearchResult or adds a tip through showTip. Result
 * codes returned from the detail screen are passed back to this screen's caller, and this screen
 * then closes.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.calmero.floralessence.R;
import com.calmero.floralessence.adapters.ProductAdapter;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.ProductObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class ProductSearchActivity extends AppCompatActivity {
    /**
     * This result code and REFRESH_SHOPPING_CART_COUNT are the ones onActivityResult accepts from
     * the detail screen and returns to this screen's caller.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    private EditText search;
    private ListView listView;
    private String currencySymbol;
    /**
     * Holds the "no results" text view while it is shown. The search button removes the view and
     * resets the field to null so that showTip can add a new one.
     */
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        currencySymbol = getResources().getString(R.string.currencySymbol);
        search = (EditText)findViewById(R.id.search);
        listView = (ListView)findViewById(R.id.searchListView);

        Button searchBtn = (Button)findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query does nothing: the tip and keyboard stay, and no request is sent.
                if (!search.getText().toString().isEmpty()) {
                    try {
                        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.productSearchBtmLayout);
                        if(tip != null) {
                            relativeLayout.removeView(tip);
                            tip = null;
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard through the window token of the currently
                        // focused view before searching.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        initSearchData(search.getText().toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(ProductSearchActivity.this);
            // Unlike the order list, an empty stored sign keeps the resource default.
            if(userInfoObject != null && !userInfoObject.getDollarSign().isEmpty()) {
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
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one used when displaySearchResult opens a product's detail screen.
        if (requestCode == 1) {
            if(resultCode == CHANGE_TAB_TO_CART){
                Intent returnIntent = new Intent();
                // The code is relayed with an empty intent and this screen closes. Result codes
                // other than these two leave the search screen open.
                setResult(CHANGE_TAB_TO_CART, returnIntent);
                finish();
            }else if (resultCode == REFRESH_SHOPPING_CART_COUNT){
                Intent returnIntent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
            }
        }
    }

    private void initSearchData(String search) throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();
        // Base64 output can contain '+', which a URL query may read as a space; percent-encoding
        // it as %2B keeps the encoded query intact on the server side.
        String base64SearchStr = UserDefault.toBase64String(search).replace("+", "%2B");
        Request request = new Request.Builder()
                .url(DataUrls.getGetSearchUrl(base64SearchStr))
                .build();

        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                // On a network failure or an error answer, an error toast and the tip are shown.
                RLToast.showToastWithError(ProductSearchActivity.this, getResources().getString(R.string.networkFailed));
                showTip();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error answer, such as an error page, is handled as a failed request.
                if (!response.isSuccessful()) {
                    // Closes the unread body of the error response, then routes it through
                    // onFailure. That way the dialog dismissal, error toast and tip all come from
                    // one place.
                    response.body().close();
                    onFailure(response.request(), new IOException("Unexpected code " + response));
                    return;
                }
                progressDialog.dismiss();
                String jsonData = response.body().string();
                Type type = new TypeToken<List<ProductObject>>(){}.getType();
                // Gson gives null for an empty body; both null and an empty list lead to the tip.
                final List<ProductObject> list = new Gson().fromJson(jsonData, type);
                if (list != null) {
                    if(list.size() > 0) {
                        // The list is filled on the main thread, since this callback runs on an
                        // OkHttp thread.
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                displaySearchResult(list);
                            }
                        });
                    }else{
                        // A new search with no matches leaves the previous adapter's rows in the
                        // list, with the tip added in the same bottom layout.
                        showTip();
                    }
                }else{
                    showTip();
                }
            }
        });
    }

    private void displaySearchResult(final List<ProductObject> list){
        ProductAdapter productAdapter = new ProductAdapter(ProductSearchActivity.this, list, currencySymbol);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductObject productObject = list.get(position);
                String productObjectData = new Gson().toJson(productObject);
                Intent intent = new Intent(ProductSearchActivity.this, ProductDetailActivity.class);
                intent.putExtra("PRODUCT_OBJECT", productObjectData);
                // Started for a result so that onActivityResult can pass the detail screen's
                // cart-related result codes back to this screen's caller.
                startActivityForResult(intent, 1);
            }
        });
    }

    private void showTip() {
        final RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.productSearchBtmLayout);
        // The null check runs on the calling thread, which may be a network thread. The text view
        // itself is created and added on the main thread through the posted runnable.
        if(tip == null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tip = new TextView(ProductSearchActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    tip.setLayoutParams(params);
                    tip.setTextColor(ContextCompat.getColor(ProductSearchActivity.this, R.color.minorColor));
                    tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tip.setText(getResources().getString(R.string.search_no_results));
                    tip.setGravity(Gravity.CENTER);
                    relativeLayout.addView(tip);
                }
            });
        }
    }

}
