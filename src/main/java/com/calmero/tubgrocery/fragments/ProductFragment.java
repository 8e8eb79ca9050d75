/*
 * Shows the paged product list in MainActivity: the first page is fetched in onCreate, and later
 * pages are fetched and appended when the list is scrolled to its end. Each request goes through
 * OkHttpHelper, whose callbacks post every view change to the main looper; the shared fields
 * pageNum, maxPageCount and flag_loading tie the two loaders and the scroll listener together. A
 * result with products is stored with ProductClientObject and read back when a first-page request
 * fails. When there is nothing to show, a tip view with a retry button appears. While the view
 * exists, the action bar carries genre and search buttons.
 */
package com.calmero.tubgrocery.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.calmero.tubgrocery.MainActivity;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.activities.GenreListActivity;
import com.calmero.tubgrocery.activities.ProductDetailActivity;
import com.calmero.tubgrocery.activities.ProductSearchActivity;
import com.calmero.tubgrocery.adapters.ProductAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.ProductClientObject;
import com.calmero.tubgrocery.models.ProductObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class ProductFragment extends Fragment {

    /**
     * The field list is the same object that displayProducts hands to the adapter and to the item
     * click listener, so rows that loadMore adds to it appear after notifyDataSetChanged.
     */
    private List<ProductObject> list;
    private ProductAdapter productAdapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button scrollToTop;

    private View footer;
    private View refreshTipView;

    /**
     * Both page values are strings: pageNum goes into DataUrls.getGetProductUrl, maxPageCount
     * comes from getPageCount, and loadMore parses both. Until a response sets maxPageCount, it
     * stays "1", so loadMore asks for no second page before then.
     */
    private String pageNum= "1";
    private String maxPageCount = "1";
    /**
     * True while a request is in flight. onScroll calls loadMore only when it is false, so
     * reaching the end of the list again during a load does not start a second request.
     */
    private boolean flag_loading = false;
    /**
     * Makes each fade of the scroll-to-top button run once each time the threshold is crossed,
     * instead of on every onScroll call.
     */
    private boolean isScrollBtnShow = false;

    private Context context;
    private View view;
    private ActionBar actionBar;
    /**
     * The last first-page result, from the network or read back from the store. onCreateView
     * builds the list from it when the view is made again.
     */
    private ProductClientObject productClientObject;

    /**
     * Starts as the currencySymbol resource and is replaced in onCreate by the user's dollar sign
     * when one is stored and not empty. Every ProductAdapter gets it.
     */
    private String currencySymbol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        currencySymbol = getResources().getString(R.string.currencySymbol);

        try {
            UserInfoObject u = UserInfoObject.readUserInfoObject(context);
            if (u != null && !u.getDollarSign().isEmpty()) {
                currencySymbol = u.getDollarSign();
            }
            // The flag is raised before the request, so onCreateView, which follows, skips the
            // kept result unless this request has already ended, and the scroll listener cannot
            // start loadMore meanwhile.
            flag_loading = true;
            initProducts();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action bar, the list listeners and, when no load is running, the list from the
     * kept result. Otherwise the callbacks of initProducts fill the list later.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_product, container, false);

        // Set ActionBar
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(myDrawable);
            // The custom view replaces the title and is switched off again in onDestroyView.
            final View customerView = LayoutInflater.from(context).inflate(R.layout.view_action_bar_search, null);
            actionBar.setCustomView(customerView);
            actionBar.setDisplayShowCustomEnabled(true);
            Button genreBtn = (Button) customerView.findViewById(R.id.actionBarGenreBtn);
            genreBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ProductFragment.this.context, GenreListActivity.class);
                    // This is started through the activity with request code 1, so the result goes
                    // to the activity's onActivityResult and not to this fragment.
                    getActivity().startActivityForResult(intent, 1);
                }
            });
            Button searchBtn = (Button) customerView.findViewById(R.id.actionBarSearchBtn);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ProductFragment.this.context, ProductSearchActivity.class);
                    getActivity().startActivityForResult(intent, 1);
                }
            });
        }

        listView = (ListView) view.findViewById(R.id.productListView);
        swipeRefreshLayout = (SwipeRefreshLayout)  view.findViewById(R.id.productSwipeRefreshLayout);
        scrollToTop = (Button) view.findViewById(R.id.productScrollToTopBtn);

        // Interact about swipe refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // A pull starts again from page 1, and initProducts builds a new adapter for that
                // page.
                pageNum = "1";
                try {
                    initProducts();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Interact about loading more data when reach the end of listView
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Show scroll-to-top button while scrolling down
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
                        scrollToTop.setAlpha(0);
                        isScrollBtnShow = false;
                    }
                }

                // Only enable SwipeRefreshLayout when scroll to top
                boolean enable = firstVisibleItem == 0;
                // getTop of the first child is negative while that row is partly scrolled off.
                // Without this check, a pull there would start a refresh instead of scrolling the
                // list up.
                if(listView != null && listView.getChildCount() != 0) {
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() >= 0;
                    enable = enable && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);

                // Load more data if flag is false
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if(flag_loading == false) {
                        try {
                            loadMore();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Scroll list view to top
        scrollToTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });

        // Get client cache to initiate view
        if (flag_loading == false) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (productClientObject != null) {
                        List<ProductObject> list = productClientObject.getProducts();
                        if (list != null) {
                            if (list.size() > 0) {
                                displayProducts(context, list);
                            } else {
                                showRefreshTip();
                            }
                        } else {
                            showRefreshTip();
                        }
                    } else {
                        showRefreshTip();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the genre and search bar set in onCreateView, so the action bar does not keep it
        // after this view is gone.
        actionBar.setDisplayShowCustomEnabled(false);
    }

    /**
     * Fetches the page named by pageNum and shows it through a new adapter. The ProgressDialog
     * stays up until a callback dismisses it.
     */
    private void initProducts() throws UnsupportedEncodingException {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();
        Request request = new Request.Builder()
                .url(DataUrls.getGetProductUrl(pageNum))
                .build();

        OkHttpHelper.enqueue(context, request, new Callback() {

            // This runs on the OkHttp thread, so the list is changed only inside a post to the
            // main looper. The last stored result, if any, is shown in place of the failed page.
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
                flag_loading = false;
                RLToast.showToastWithError(context, context.getResources().getString(R.string.networkFailed));
                try {
                    productClientObject = ProductClientObject.readProductClientObject(context);

                    if (productClientObject != null) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // The field list now holds the stored rows, so a later loadMore
                                // appends to them.
                                list = productClientObject.getProducts();
                                displayProducts(context, list);
                            }
                        });
                    } else {
                        showRefreshTip();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            public void onResponse(Response response) throws IOException {
                // An error answer, such as an error page, is handled as a failed request.
                if (!response.isSuccessful()) {
                    response.body().close();
                    onFailure(response.request(), new IOException("Unexpected code " + response));
                    return;
                }
                progressDialog.dismiss();
                // flag_loading is cleared before parsing, so loadMore may run as soon as the list
                // reaches its end.
                flag_loading = false;

                String jsonData = response.body().string();
                productClientObject = new Gson().fromJson(jsonData, ProductClientObject.class);

                if (productClientObject != null) {
                    // maxPageCount is set only here, from a response to initProducts, and loadMore
                    // compares against it.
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
                            list = productClientObject.getProducts();
                            if (list != null) {
                                if (list.size() > 0) {
                                    displayProducts(context, list);
                                    try {
                                        // Only a result with rows is stored, so an empty page does
                                        // not overwrite the copy that onFailure reads.
                                        ProductClientObject.storeProductClientObject(context, productClientObject);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showRefreshTip();
                                }
                            }
                        } else {
                            showRefreshTip();
                        }
                    }
                });
            }
        });
    }

    private void displayProducts(final Context context, final List<ProductObject> list) {
        // A tip left by an earlier failed or empty load would cover the list.
        if (refreshTipView != null) {
            ((FrameLayout) view.findViewById(R.id.productParentLayout)).removeView(refreshTipView);
        }
        // Each call makes a new adapter, so the list view shows the rows of list from the top.
        productAdapter = new ProductAdapter(context, list, currencySymbol);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly because the list has no header, and the loading
                // footer is added as not selectable.
                ProductObject p = list.get(position);
                String jsonString = new Gson().toJson(p);
                Intent intent = new Intent(context, ProductDetailActivity.class);
                // The product travels as JSON under PRODUCT_OBJECT, and ProductDetailActivity is
                // started through the activity with request code 1, like the action bar screens.
                intent.putExtra("PRODUCT_OBJECT", jsonString);
                getActivity().startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * This posts to the main looper itself, so it can be called from an OkHttp callback thread.
     * Each call puts a new tip view in productParentLayout, in place of the one shown before, and
     * stops the pull-to-refresh spinner.
     */
    private void showRefreshTip() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (refreshTipView != null) {
                    ((FrameLayout) view.findViewById(R.id.productParentLayout)).removeView(refreshTipView);
                }
                refreshTipView = View.inflate(context, R.layout.view_refresh_tip, null);
                final FrameLayout layout = (FrameLayout) view.findViewById(R.id.productParentLayout);
                layout.addView(refreshTipView);
                Button refreshBtn = (Button) refreshTipView.findViewById(R.id.refreshBtn);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The tip is removed before reloading. initProducts puts up a new one
                            // if the load fails with nothing stored, or if it returns no rows.
                            if (refreshTipView != null) {
                                layout.removeView(refreshTipView);
                            }
                            initProducts();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void loadMore() throws UnsupportedEncodingException {
        int currentPage = Integer.parseInt(pageNum);
        int maxPage = Integer.parseInt(maxPageCount);
        // With pageNum "2" and maxPageCount "3", currentPage becomes 3 and page 3 is requested. At
        // pageNum "3", the next call makes it 4, which is past 3, so nothing is sent. pageNum is
        // advanced before the check, so it keeps the higher number even when no request follows.
        currentPage++;
        pageNum = String.valueOf(currentPage);
        if (currentPage <= maxPage) {
            flag_loading = true;
            // The footer is added before the adapter is set again, because older ListView versions
            // take footers only before setAdapter. Setting the adapter moves the list to the top,
            // and setSelection puts it back one row past where it was.
            footer = View.inflate(context, R.layout.view_load_footer, null);
            listView.addFooterView(footer, null, false);
            final int position = listView.getFirstVisiblePosition();
            listView.setAdapter(productAdapter);
            listView.setSelection(position + 1);

            Request request = new Request.Builder()
                    .url(DataUrls.getGetProductUrl(pageNum))
                    .build();

            OkHttpHelper.enqueue(context, request, new Callback() {

                public void onFailure(Request request, IOException e) {
                    RLToast.showToastWithError(context, context.getResources().getString(R.string.networkFailed));
                    // The failed page is asked for again on the next scroll to the end. The flag
                    // is cleared by a later message, run after the layout that removing the
                    // footer asks for, as that layout calls onScroll at the end of the list too.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageNum = String.valueOf(Integer.parseInt(pageNum) - 1);
                            listView.removeFooterView(footer);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    flag_loading = false;
                                }
                            });
                        }
                    });
                }

                public void onResponse(Response response) throws IOException {
                    // An error answer, such as an error page, is handled as a failed request.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        onFailure(response.request(), new IOException("Unexpected code " + response));
                        return;
                    }
                    // The flag is cleared on the OkHttp thread as soon as a successful answer
                    // arrives, before its rows are added.
                    flag_loading = false;
                    String jsonData = response.body().string();
                    final ProductClientObject pco = new Gson().fromJson(jsonData, ProductClientObject.class);
                    // A body that parses to null, or a null products list, is handled like a page
                    // with no rows.
                    final List<ProductObject> appendingList = pco != null ? pco.getProducts() : null;
                    if (appendingList != null && appendingList.size() > 0) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // New rows are appended, on the main thread, to the field list
                                // that displayProducts received, and then notifyDataSetChanged
                                // redraws it.
                                list.addAll(appendingList);
                                try {
                                    // The stored object gets the full list built so far, so the
                                    // copy read after a later failure holds every loaded row,
                                    // together with the other fields of pco.
                                    pco.setProducts(list);
                                    ProductClientObject.storeProductClientObject(context, pco);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                productAdapter.notifyDataSetChanged();
                                // After a page with rows, the footer is removed once they have
                                // been announced to the adapter; onFailure removes it too.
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
