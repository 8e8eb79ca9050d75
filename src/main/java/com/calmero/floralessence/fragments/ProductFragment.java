/*
 * Shows a paged product list fetched over HTTP, with pull-to-refresh, endless scrolling that
 * appends the next page, a fading scroll-to-top button and a retry tip when nothing can be shown.
 * onCreate starts the first-page request before any view exists. onCreateView wires the action
 * bar, list and listeners, and renders at once only if that request has already finished. Network
 * callbacks post view work to the main looper and share productClientObject, list, pageNum,
 * maxPageCount and flag_loading with the scroll listener. A non-empty result is stored through
 * ProductClientObject and read back when a first-page load fails, so an earlier list can still be
 * shown.
 */
package com.calmero.floralessence.fragments;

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
import com.calmero.floralessence.MainActivity;
import com.calmero.floralessence.R;
import com.calmero.floralessence.activities.GenreListActivity;
import com.calmero.floralessence.activities.ProductDetailActivity;
import com.calmero.floralessence.activities.ProductSearchActivity;
import com.calmero.floralessence.adapters.ProductAdapter;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.helpers.RLToast;
import com.calmero.floralessence.models.ProductClientObject;
import com.calmero.floralessence.models.ProductObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class ProductFragment extends Fragment {

    private Context context;
    private View view;
    private ListView listView;
    private Button scrollToTop;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProductClientObject productClientObject;
    private ProductAdapter productAdapter;
    /**
     * Page number last asked for, kept as a string for DataUrls.getGetProductUrl. Refresh resets
     * it to "1", loadMore raises it by one, and a failed loadMore lowers it again.
     */
    private String pageNum = "1";
    private String currencySymbol;
    private View refreshTipView;

    //loading
    private View footer;
    /**
     * Page count from the last first-page answer. It stays "1" until one arrives, so loadMore asks
     * for nothing before then: page 2 > 1.
     */
    private String maxPageCount = "1";
    /**
     * Products the adapter shows. loadMore appends each new page to it in place and then notifies
     * the adapter.
     */
    private List<ProductObject> list;
    /**
     * True while a request is in flight. It stops the scroll listener from starting loadMore, and
     * onCreateView reads it to tell whether the first load has finished.
     */
    private boolean flag_loading = false;
    /**
     * Remembers which side of the threshold the button is on, so a fade starts only when
     * firstVisibleItem crosses 3, not on every onScroll call.
     */
    private boolean isScrollBtnShow = false;

    //actionBar
    private ActionBar actionBar;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ProductFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // The resource symbol is the default. A saved user symbol replaces it only when that
        // symbol is non-empty.
        currencySymbol = getResources().getString(R.string.currencySymbol);
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(context);
            if (userInfoObject != null && !userInfoObject.getDollarSign().isEmpty())
                currencySymbol = userInfoObject.getDollarSign();

            // Set before the request starts, so onCreateView leaves rendering to the callback
            // instead of showing the retry tip while the answer is still pending.
            flag_loading = true;
            initProducts();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_product, container, false);

        // The host must be MainActivity; any other activity makes this cast throw.
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(d);

            // Replaces the action bar content with genre and search buttons. onDestroyView hides
            // this custom view again.
            View customerView = LayoutInflater.from(context)
                    .inflate(R.layout.view_action_bar_search, null);
            actionBar.setCustomView(customerView);
            actionBar.setDisplayShowCustomEnabled(true);

            Button genreBtn = (Button) customerView
                    .findViewById(R.id.actionBarGenreBtn);
            genreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, GenreListActivity.class);
                    // Started through the activity with request code 1, so the result reaches the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent, 1);
                }
            });

            Button searchBtn = (Button) customerView
                    .findViewById(R.id.actionBarSearchBtn);

            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ProductSearchActivity.class);
                    getActivity().startActivityForResult(intent, 1);
                }
            });
        }

        listView = (ListView) view.findViewById(R.id.productListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.productSwipeRefreshLayout);
        scrollToTop = (Button) view.findViewById(R.id.productScrollToTopBtn);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(true);
                // Refresh restarts from page 1 and replaces the whole list. pageNum is reset
                // before initProducts builds the URL from it.
                pageNum = "1";
                try {
                    initProducts();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // The button fades in to 0.8 alpha once the fourth row (index 3) is at the top,
                // and fades out when the list scrolls back above that.
                if (firstVisibleItem >= 3) {
                    if (!isScrollBtnShow) {
                        AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.8f);
                        alpha.setDuration(500);
                        alpha.setFillAfter(true);
                        scrollToTop.startAnimation(alpha);
                        scrollToTop.setAlpha(0.8f);
                        isScrollBtnShow = true;
                    }
                } else {
                    if (isScrollBtnShow) {
                        AlphaAnimation alpha = new AlphaAnimation(0.8f, 0.0f);
                        alpha.setDuration(500);
                        alpha.setFillAfter(true);
                        scrollToTop.startAnimation(alpha);
                        scrollToTop.setAlpha(0.0f);
                        isScrollBtnShow = false;
                    }
                }

                // Pull-to-refresh is enabled only when row 0 is fully in view. With
                // firstVisibleItem 0 and a top of -20 it stays off, so a downward swipe scrolls
                // the list instead.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);

                // The end is reached when the last visible row is the last item; for example, 17 +
                // 3 == 20. An empty list (total 0) never triggers a load.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!flag_loading) {
                        try {
                            loadMore();

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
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

        // If the first answer came before the view existed, its result in productClientObject is
        // rendered here. Otherwise the pending callback renders it. Posting runs this after
        // onCreateView has returned the view.
        if (!flag_loading) {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // A null object, a null list and an empty list all lead to the retry tip.
                    if (productClientObject != null) {
                        List<ProductObject> list = productClientObject.getProducts();
                        if (list != null) {
                            if (list.size() > 0)
                                displayProducts(context, list);

                            else
                                showRefreshTip();

                        } else
                            showRefreshTip();

                    } else
                        showRefreshTip();
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the search bar set up in onCreateView, so it does not stay in the activity's
        // action bar after this view is gone.
        actionBar.setDisplayShowCustomEnabled(false);
    }

    /**
     * Requests page pageNum behind a progress dialog. Success replaces productClientObject and
     * maxPageCount, renders the list and stores it. Failure, including a non-2xx answer, shows a
     * toast and falls back to the stored object, or to the retry tip when nothing is stored.
     */
    private void initProducts() throws UnsupportedEncodingException {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        Request request = new Request.Builder()
                .url(DataUrls.getGetProductUrl(pageNum))
                .build();

        OkHttpHelper.enqueue(context, request, new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {

                progressDialog.dismiss();
                // Clearing the flag lets an end-of-list scroll start loadMore again.
                flag_loading = false;

                RLToast.showToastWithError(context, context.getResources().getString(R.string.networkFailed));

                try {
                    // Falls back to the last stored product object, so a list loaded earlier can
                    // still be shown.
                    productClientObject = ProductClientObject.readProductClientObject(context);
                    if (productClientObject != null) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (swipeRefreshLayout != null)
                                    swipeRefreshLayout.setRefreshing(false);

                                list = productClientObject.getProducts();
                                displayProducts(context, list);
                            }
                        });

                    } else
                        showRefreshTip();

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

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

                String jsonData = response.body().string();
                Gson gson = new Gson();
                productClientObject = gson.fromJson(jsonData, ProductClientObject.class);
                // maxPageCount is set only here, from first-page answers. It bounds how far
                // loadMore goes.
                if (productClientObject != null)
                    maxPageCount = productClientObject.getPageCount();

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);

                        if (productClientObject != null) {

                            list = productClientObject.getProducts();
                            if (list != null) {
                                if (list.size() > 0) {
                                    displayProducts(context, list);

                                    // Only non-empty results are stored, so an empty answer never
                                    // replaces the stored list.
                                    try {
                                        ProductClientObject.storeProductClientObject(context, productClientObject);

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                } else
                                    showRefreshTip();
                            }

                        } else
                            showRefreshTip();
                    }
                });
            }
        });
    }

    private void displayProducts(Context context, final List<ProductObject> list) {

        // A tip left by an earlier failed or empty load would cover the list.
        if (refreshTipView != null)
            ((FrameLayout) view.findViewById(R.id.productParentLayout)).removeView(refreshTipView);

        // A new adapter is built on each call, and setting it shows the list from the top.
        productAdapter = new ProductAdapter(context, list, currencySymbol);
        listView.setAdapter(productAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the captured list directly. The loading footer sits after
                // every row and is added as not selectable, so it does not reach this listener.
                ProductObject po = list.get(position);

                Gson gson = new Gson();
                // The product goes to the detail screen as JSON under the "PRODUCT_OBJECT" extra.
                String productObjectData = gson.toJson(po);

                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra("PRODUCT_OBJECT", productObjectData);
                getActivity().startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Each call puts a new tip view over the list, in place of the one shown before, and stops the
     * pull-to-refresh spinner. Its button removes the tip and repeats the request for the current
     * pageNum.
     */
    private void showRefreshTip() {

        // Posted to the main looper because network callbacks call this from their own thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                if (refreshTipView != null)
                    ((FrameLayout) view.findViewById(R.id.productParentLayout)).removeView(refreshTipView);

                // A fresh tip is inflated each time. The old one is removed just above, so at most
                // one tip is on screen.
                refreshTipView = View.inflate(context, R.layout.view_refresh_tip, null);

                final FrameLayout layout = (FrameLayout) view.findViewById(R.id.productParentLayout);
                layout.addView(refreshTipView);

                Button refreshBtn = (Button) refreshTipView.findViewById(R.id.refreshBtn);

                refreshBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            if (refreshTipView != null)
                                layout.removeView(refreshTipView);

                            initProducts();

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Advances pageNum and fetches that page while it does not exceed maxPageCount; for example,
     * pageNum "2" and maxPageCount "5" ask for page 3. With pageNum "5" and maxPageCount "5",
     * pageNum becomes "6" and nothing is requested.
     */
    private void loadMore() throws UnsupportedEncodingException {

        int nowPage = Integer.parseInt(pageNum);
        int maxPage = Integer.parseInt(maxPageCount);

        nowPage++;
        pageNum = String.valueOf(nowPage);

        if (nowPage <= maxPage) {

            // Set before the footer is added, since adding it and resetting the adapter cause more
            // onScroll calls at the end of the list.
            flag_loading = true;

            footer = View.inflate(context, R.layout.view_load_footer, null);

            listView.addFooterView(footer, null, false);
            // Setting the same adapter again makes the list take up the new footer but resets the
            // scroll, so the first visible position is read before it and restored just after.
            int position = listView.getFirstVisiblePosition();
            listView.setAdapter(productAdapter);
            listView.setSelection(position + 1);

            Request request = new Request.Builder()
                    .url(DataUrls.getGetProductUrl(pageNum))
                    .build();

            OkHttpHelper.enqueue(context, request, new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {

                    RLToast.showToastWithError(context, context.getResources().getString(R.string.networkFailed));

                    // The failed page is asked for again on the next scroll to the end. The flag
                    // is cleared by a later message, run after the layout that removing the
                    // footer asks for, as that layout calls onScroll at the end of the list too.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Steps back to the page that failed, so the next end-of-list scroll
                            // asks for it again; for example, a failed "3" becomes "2", and
                            // loadMore asks for "3".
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

                @Override
                public void onResponse(Response response) throws IOException {

                    // An error answer, such as an error page, is handled as a failed request.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        onFailure(response.request(), new IOException("Unexpected code " + response));
                        return;
                    }

                    // Cleared before parsing. The footer is removed later, on the main thread,
                    // only when rows arrive.
                    flag_loading = false;

                    String jsonData = response.body().string();
                    Gson gson = new Gson();
                    final ProductClientObject productClientObject = gson.fromJson(jsonData, ProductClientObject.class);
                    final List<ProductObject> newProducts = productClientObject != null ? productClientObject.getProducts() : null;

                    if (newProducts != null) {
                        if (newProducts.size() > 0) {

                            Handler uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    // Appends, on the main thread, to the list the adapter
                                    // already shows, so notifyDataSetChanged is enough to render
                                    // the new rows.
                                    list.addAll(newProducts);

                                    try {
                                        // The local object holds only the new page. Giving it the
                                        // combined list before storing it means the stored copy
                                        // holds every page loaded so far.
                                        productClientObject.setProducts(list);
                                        ProductClientObject.storeProductClientObject(context, productClientObject);

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    // Rows appended above appear only after this notification.
                                    productAdapter.notifyDataSetChanged();

                                    // The footer goes after a non-empty page, or on failure.
                                    if (listView.getAdapter() != null && footer != null)
                                        listView.removeFooterView(footer);
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
