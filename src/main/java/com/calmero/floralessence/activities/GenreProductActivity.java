/*
 * Shows a paged list of products for the category named by the "Category" intent extra, loaded as
 * JSON from the server with OkHttp and parsed with Gson. The first page comes from
 * initProductsByGenre, which fills the shared list field and shows it through displayProducts, or
 * a centered tip when there is nothing. Reaching the end of the list calls loadMore, which fetches
 * the next page and appends it to that same list, while flag_loading keeps a second request from
 * starting. Network callbacks run off the main thread and post every view change to the main
 * looper.
 */
package com.calmero.floralessence.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.floralessence.R;
import com.calmero.floralessence.adapters.ProductAdapter;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.ProductClientObject;
import com.calmero.floralessence.models.ProductObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Screen launched for a result: the product detail screen's result codes are passed back to the
 * caller before this screen closes.
 */
public class GenreProductActivity extends AppCompatActivity {

    /**
     * Result codes shared with the caller and with the product detail screen, and forwarded to the
     * caller unchanged.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;
    /**
     * Last page asked for, kept as a string because it goes straight into the request URL; a
     * pull-to-refresh resets it to "1".
     */
    private String pageNum = "1";
    /**
     * Page count taken from the last first-page response; loadMore parses it to stop paging past
     * the end.
     */
    private String maxPageCount = "1";
    /**
     * True while a request is running, so onScroll does not start another loadMore at the list's
     * end.
     */
    private boolean flag_loading = false;
    private String currencySymbol;
    /**
     * Whether the scroll-to-top button is faded in, so each onScroll event does not restart the
     * fade animation.
     */
    private boolean isScrollBtnShow = false;

    private View footer;
    private TextView tip;
    private Button scrollToTop;

    /**
     * Product list from the first page; the adapter and the item click listener hold this same
     * instance, and loadMore appends to it.
     */
    private List<ProductObject> list;
    private ProductAdapter productAdapter;
    /**
     * Written on the network thread by initProductsByGenre and read on the main thread when the
     * result is shown.
     */
    private ProductClientObject productClientObject;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_product);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without the extra the default title stays and no products are requested.
        if (getIntent().getStringExtra("Category")!= null) {
            setTitle(getIntent().getStringExtra("Category"));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // The resource symbol is the fallback; a non-empty symbol from the stored user info
        // replaces it.
        currencySymbol = getResources().getString(R.string.currencySymbol);
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(GenreProductActivity.this);
            if (userInfoObject != null && !userInfoObject.getDollarSign().isEmpty()) {
                currencySymbol = userInfoObject.getDollarSign();
            }

            // Set before the first request so scroll events fired while the list is still empty
            // cannot start loadMore.
            flag_loading = true;
            if (getIntent().getStringExtra("Category") != null) {
                initProductsByGenre(getIntent().getStringExtra("Category"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The first load's results are shown from a message posted to the main looper, which runs
        // only after onCreate returns, so these views are found by then.
        listView = (ListView) findViewById(R.id.genreProductListView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.genreProductSwipeRefreshLayout);
        scrollToTop = (Button) findViewById(R.id.genreProductScrollToTopBtn);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 1; displayProducts then replaces the adapter,
                // so earlier appended pages are dropped.
                swipeRefreshLayout.setRefreshing(true);
                pageNum = "1";
                try {
                    if (getIntent().getStringExtra("Category") != null) {
                        initProductsByGenre(getIntent().getStringExtra("Category"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button fades in once at least three rows are scrolled off the top and fades
                // out below that; setFillAfter keeps the final alpha after the animation ends.
                if (firstVisibleItem >= 3) {
                    if (!isScrollBtnShow) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0.8f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        scrollToTop.setAlpha(0.8f);
                        isScrollBtnShow = true;
                    }
                } else {
                    if (isScrollBtnShow) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        scrollToTop.setAlpha(0f);
                        isScrollBtnShow = false;
                    }
                }

                // Pull-to-refresh is allowed only when the list is at its very top: for example,
                // with item 0 first but its top at -20 pixels, the gesture scrolls the list
                // instead of refreshing.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // True when the last row is on screen: with first 7, visible 3 and total 10, 7 + 3
                // equals 10. The total counts a footer row, and an empty list never triggers
                // loadMore.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && !flag_loading) {
                    try {
                        if (getIntent().getStringExtra("Category") != null) {
                            loadMore(getIntent().getStringExtra("Category"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        scrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });


        // Shows whatever productClientObject already holds, or the tip, when no load is marked as
        // running at this point.
        if (flag_loading == false) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (productClientObject != null) {
                        List<ProductObject> products = productClientObject.getProducts();
                        if (products != null) {
                            if (products.size() > 0) {
                                displayProducts(products);
                            } else {
                                showTip();
                            }
                        } else {
                            showTip();
                        }
                    } else {
                        showTip();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Going back through the action bar always asks the caller to refresh its cart count;
            // true is returned for every item.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the product detail screen started from displayProducts; its two known
        // result codes are passed to the caller and this screen closes, and other results are
        // ignored.
        if (requestCode == 1) {
            if (resultCode == CHANGE_TAB_TO_CART) {
                Intent returnIntent = new Intent();
                setResult(CHANGE_TAB_TO_CART, returnIntent);
                finish();
            } else if (resultCode == REFRESH_SHOPPING_CART_COUNT) {
                Intent returnIntent = new Intent();
                setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                finish();
            }
        }
    }

    private void initProductsByGenre(String genre) throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        // The genre is Base64-encoded for the URL, and '+' is escaped as %2B so form-style
        // decoding does not turn it into a space.
        String base64Genre = UserDefault.toBase64String(genre).replace("+", "%2B");
        Request request = new Request.Builder().url(DataUrls.getGetGenreProductUrl(base64Genre, pageNum)).build();
        OkHttpHelper.enqueue(GenreProductActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Clearing flag_loading here lets a later scroll to the end try loading again.
                progressDialog.dismiss();
                flag_loading = false;
                RLToast.showToastWithError(GenreProductActivity.this, getResources().getString(R.string.networkFailed));
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // An error answer, such as an error page, is handled as a failed request.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(response.request(), new IOException("Unexpected code " + response));
                    return;
                }
                progressDialog.dismiss();
                flag_loading = false;
                // The body is read fully on the network thread; only the view work below is posted
                // to the main thread.
                String jsonData = response.body().string();

                Gson gson = new Gson();
                productClientObject = gson.fromJson(jsonData, ProductClientObject.class);
                if (productClientObject != null) {
                    // Taken from every first-page response, so a refresh also updates the page
                    // limit loadMore checks.
                    maxPageCount = productClientObject.getPageCount();
                }

                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (productClientObject != null) {
                            // The list field is replaced here on the main thread, so loadMore
                            // appends to the list the adapter now shows.
                            list = productClientObject.getProducts();
                            if (list != null) {
                                if (list.size() > 0) {
                                    displayProducts(list);
                                } else {
                                    showTip();
                                }
                            } else {
                                showTip();
                            }
                        } else {
                            showTip();
                        }
                    }
                });
            }
        });
    }

    private void displayProducts(final List<ProductObject> list) {
        // A tip left by an earlier empty result would cover the list.
        if (tip != null) {
            ((RelativeLayout) findViewById(R.id.genreProductLayout)).removeView(tip);
            tip = null;
        }
        // A new adapter is made on each call, which also resets the scroll position to the top.
        productAdapter = new ProductAdapter(this, list, currencySymbol);
        listView.setAdapter(productAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match list indices because the list has no header and the loading
                // footer is added as not selectable.
                ProductObject productObject = list.get(position);
                //start product detail view
                String productObjectData = new Gson().toJson(productObject);
                Intent intent = new Intent(GenreProductActivity.this, ProductDetailActivity.class);
                intent.putExtra("PRODUCT_OBJECT", productObjectData);
                // Request code 1 is what onActivityResult checks to forward the detail screen's
                // result.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Adds a full-size text view over the list layout saying that the category has no products.
     */
    private void showTip() {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.genreProductLayout);
        // Only one tip view is shown at a time, so repeated empty results do not stack labels on
        // the layout. displayProducts removes it.
        if (tip == null) {
            // The view is built in a posted message because showTip is also reached from the
            // network thread, and views must be changed on the main thread.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tip = new TextView(GenreProductActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    tip.setLayoutParams(params);
                    tip.setTextColor(ContextCompat.getColor(GenreProductActivity.this, R.color.minorColor));
                    tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tip.setText(getResources().getString(R.string.noGenreProductTip));
                    tip.setGravity(Gravity.CENTER);
                    layout.addView(tip);
                }
            });
        }
    }

    private void loadMore(String genre) throws UnsupportedEncodingException {
        // The page number is advanced before the limit check, so on each further scroll past the
        // last page it keeps rising without a request; for example, with pageNum "3" and
        // maxPageCount "3", the next scroll sets "4" and 4 > 3 skips loading.
        int currentPage = Integer.parseInt(pageNum);
        int maxPage = Integer.parseInt(maxPageCount);
        currentPage++;
        pageNum = String.valueOf(currentPage);

        if (currentPage <= maxPage) {
            flag_loading = true;
            // The footer is added before setAdapter is called again, since older ListView versions
            // show a footer only if it was added before the adapter was set.
            footer = View.inflate(GenreProductActivity.this, R.layout.view_load_footer, null);
            listView.addFooterView(footer, null, false);
            // Setting the adapter again moves the list to the top, so the first visible position
            // is saved and restored just after to keep the user near the rows they were viewing.
            int position = listView.getFirstVisiblePosition();
            listView.setAdapter(productAdapter);

            listView.setSelection(position + 1);
            String base64Genre = UserDefault.toBase64String(genre).replace("+", "%2B");
            Request request = new Request.Builder().url(DataUrls.getGetGenreProductUrl(base64Genre, pageNum)).build();
            OkHttpHelper.enqueue(GenreProductActivity.this, request, new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    RLToast.showToastWithError(GenreProductActivity.this, getResources().getString(R.string.networkFailed));
                    // The failed page is asked for again on the next scroll to the end. The flag
                    // is cleared by a later message, run after the layout that removing the
                    // footer asks for, as that layout calls onScroll at the end of the list too.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageNum = String.valueOf(Integer.parseInt(pageNum) - 1);
                            listView.removeFooterView(footer);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    flag_loading = false;
                                }
                            });
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // An error answer, such as an error page, is handled as a failed request.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        onFailure(response.request(), new IOException("Unexpected code " + response));
                        return;
                    }
                    // Cleared as soon as any successful answer arrives, before the new rows are
                    // shown.
                    flag_loading = false;
                    String responseJson = response.body().string();

                    Gson gson = new Gson();
                    ProductClientObject productClientObject = gson.fromJson(responseJson, ProductClientObject.class);
                    // A body that parses to null or holds no products appends nothing, and the
                    // footer is left in place.
                    final List<ProductObject> products = productClientObject != null ? productClientObject.getProducts() : null;
                    if (products != null && products.size() > 0) {
                        productClientObject.setProducts(list);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is the same instance given to the adapter and captured
                                // by the item click listener in displayProducts. Appending to it,
                                // on the main thread, lets notifyDataSetChanged show the new rows,
                                // and keeps click positions pointing at the right products.
                                list.addAll(products);
                                productAdapter.notifyDataSetChanged();
                                if (listView.getAdapter() != null && footer != null) {
                                    listView.removeFooterView(footer);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
