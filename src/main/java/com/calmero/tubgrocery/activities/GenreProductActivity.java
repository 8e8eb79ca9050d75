/*
 * Shows the products of the category named by the "Category" intent extra as a paged list, with
 * pull-to-refresh, load-more at the list end and a scroll-to-top button that fades in.
 * initProductsByGenre fetches a page and stores the response in productClientObject and list,
 * which displayProducts binds to a new ProductAdapter; showTip instead covers the layout with a
 * message when there are no products. Reaching the list end makes loadMore fetch the next page, up
 * to maxPageCount, and append it to that same list, while flag_loading stops the scroll listener
 * from starting a page request while one is marked in progress. Tapping a product opens
 * ProductDetailActivity, and its cart result codes, like the Up button, are passed back to the
 * caller as this activity finishes.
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
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.ProductAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.ProductClientObject;
import com.calmero.tubgrocery.models.ProductObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class GenreProductActivity extends AppCompatActivity {

    /**
     * Result codes received from ProductDetailActivity in onActivityResult and passed back
     * unchanged to this activity's caller.
     */
    private static final int CHANGE_TAB_TO_CART = 2;
    private static final int REFRESH_SHOPPING_CART_COUNT = 3;

    private ListView listView;
    private Button scrollToTop;
    private View footer;
    private ProductAdapter productAdapter;
    private List<ProductObject> list;
    private TextView tip;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String currencySymbol;
    /**
     * Page numbers are kept as decimal strings: pageNum is the page last requested or about to be
     * requested, and maxPageCount is the page count from the last initProductsByGenre response.
     * loadMore parses both with Integer.parseInt, so each must hold an integer.
     */
    private String pageNum = "1";
    private String maxPageCount = "1";
    /**
     * True while a page request is marked in progress; the scroll listener starts no load-more
     * while it is set.
     */
    private boolean flag_loading = false;
    /**
     * Parsed response of the last initProductsByGenre request, read later by Runnables posted to
     * the main looper; loadMore parses into a local object instead.
     */
    private ProductClientObject productClientObject;
    /**
     * Whether the scroll-to-top button is faded in, so each fade animation starts once per change
     * rather than on every onScroll call.
     */
    private boolean isScrollBtnShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_product);

        // 初始化ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 设置ToolBar title
        if (getIntent().getStringExtra("Category") != null) {
            this.setTitle(getIntent().getStringExtra("Category"));
        }
        // 设置返回
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 设置背景
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // 货币符
        currencySymbol = getResources().getString(R.string.currencySymbol);

        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            if (userInfoObject != null && !userInfoObject.getDollarSign().isEmpty()) {
                currencySymbol = userInfoObject.getDollarSign();
            }
            // Set before the first request so no load-more can start before page 1 arrives; both
            // callbacks of initProductsByGenre clear it again.
            flag_loading = true;
            // 根据Category获取商品信息
            if (getIntent().getStringExtra("Category") != null) {
                // The request is queued before listView and swipeRefreshLayout are looked up
                // below. Its results touch them only inside Runnables posted to the main looper,
                // which cannot run until onCreate returns, by which time the views are assigned.
                initProductsByGenre(getIntent().getStringExtra("Category"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        listView = findViewById(R.id.genreProductListView);
        swipeRefreshLayout = findViewById(R.id.genreProductSwipeRefreshLayout);
        scrollToTop = findViewById(R.id.genreProductScrollToTopBtn);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1, and its response replaces list and the
                // adapter through displayProducts, dropping pages added by loadMore.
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
                // Once row index 3 or a later row is at the top, the button fades in to 0.8 alpha
                // over 500 ms; scrolling back above it fades the button out the same way.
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

                // Pull-to-refresh is enabled only when row 0 is visible and its top edge is not
                // above the list's top, so a downward drag in mid-list scrolls the list instead of
                // refreshing. With no child views the top counts as 0.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));

                // The end is reached when the visible rows run up to the item count, e.g. first 14
                // plus 6 visible equals 20 items; an empty list, 0 + 0 = 0, is excluded. The count
                // includes the loading footer while it is attached.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount != 0) {
                    if (!flag_loading) {
                        // 加载更多
                        try {
                            if (getIntent().getStringExtra("Category") != null) {
                                loadMore(getIntent().getStringExtra("Category"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        scrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.smoothScrollToPosition(0);
            }
        });

        // flag_loading is false here only if the try block threw before setting it, or a callback
        // of the first request has already cleared it. The posted Runnable then shows the products
        // in productClientObject, or the tip when it is null or holds no products.
        if (!flag_loading) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (productClientObject != null) {
                        List<ProductObject> productObjectList = productClientObject.getProducts();
                        if (productObjectList != null) {
                            if (productObjectList.size() > 0) {
                                // 展示商品
                                displayProducts(productObjectList);
                            } else {
                                // 显示提示信息
                                showTip();
                            }
                        } else {
                            // 显示提示信息
                            showTip();
                        }
                    } else {
                        // 显示提示信息
                        showTip();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes with REFRESH_SHOPPING_CART_COUNT, the same code onActivityResult
        // forwards from the detail screen. Returning true marks every item as handled, including
        // unmatched ones.
        switch (item.getItemId()) {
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

        // Request code 1 is the one displayProducts uses to open ProductDetailActivity. Either
        // cart result code is forwarded to this activity's caller and closes this screen too; any
        // other result code leaves it open.
        switch (requestCode) {
            case 1:
                if (resultCode == CHANGE_TAB_TO_CART) {// 切换主界面tab到Cart
                    Intent returnIntent = new Intent();
                    setResult(CHANGE_TAB_TO_CART, returnIntent);
                    finish();
                } else if (resultCode == REFRESH_SHOPPING_CART_COUNT) {// 刷新主界面购物车数量
                    Intent returnIntent = new Intent();
                    setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                    finish();
                }
                break;
        }
    }

    // 根据genre加载商品
    private void initProductsByGenre(String genreName) throws UnsupportedEncodingException {
        // Each call shows a new progress dialog, dismissed only by this request's callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();
        // Genre进行Base64编码
        genreName = UserDefault.toBase64String(genreName);
        genreName = genreName.replace("+", "%2B");
        // 构造请求
        Request request = new Request.Builder()
                .url(DataUrls.getGetGenreProductUrl(genreName, pageNum))
                .build();
        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failure clears flag_loading so scrolling can trigger loads again. The list
                // keeps whatever it already showed, and only the refresh spinner is stopped, on
                // the main thread.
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
                // Cleared before parsing, so from here on the scroll listener may start a
                // load-more.
                flag_loading = false;

                String jsonData = response.body().string();
                // 解析
                Gson gson = new Gson();
                // The response goes into the shared field that the posted Runnable reads later;
                // Gson returns null for empty input, which the null checks handle. Its page count
                // becomes maxPageCount, the bound loadMore checks against.
                productClientObject = gson.fromJson(jsonData, ProductClientObject.class);
                if (productClientObject != null) {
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
                            // list now refers to the response's own product list. loadMore later
                            // appends to this same object, so an adapter built from it sees the
                            // added rows.
                            list = productClientObject.getProducts();
                            if (list != null) {
                                if (list.size() > 0) {
                                    // 展示商品
                                    displayProducts(list);
                                } else {
                                    // 显示提示信息
                                    showTip();
                                }
                            } else {
                                // 显示提示信息
                                showTip();
                            }
                        } else {
                            // 显示提示信息
                            showTip();
                        }
                    }
                });
            }
        });
    }

    // 展示商品
    private void displayProducts(final List<ProductObject> list) {
        // A tip left by an earlier empty result would cover the list.
        if (tip != null) {
            ((RelativeLayout) findViewById(R.id.genreProductLayout)).removeView(tip);
            tip = null;
        }
        // 显示商品
        productAdapter = new ProductAdapter(GenreProductActivity.this, list, currencySymbol);
        listView.setAdapter(productAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps directly to an index in list, as the list has no header views and
                // the loading footer is added as not selectable. The product travels as JSON under
                // "PRODUCT_OBJECT" with request code 1, which onActivityResult answers.
                ProductObject productObject = list.get(position);
                String productObjectData = new Gson().toJson(productObject);
                // 跳转到商品详情Activity
                Intent intent = new Intent(GenreProductActivity.this, ProductDetailActivity.class);
                intent.putExtra("PRODUCT_OBJECT", productObjectData);
                startActivityForResult(intent, 1);
            }
        });
    }

    // 显示提示信息
    private void showTip(){
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.genreProductLayout);
        // One tip view at a time fills the layout, centred over the list, until displayProducts
        // removes it.
        if (tip == null) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The tip is full-size, centred, 15sp text in the minor colour, added as the
                    // layout's last child so it sits over the list.
                    tip = new TextView(GenreProductActivity.this);
                    RelativeLayout.LayoutParams tipLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    tip.setLayoutParams(tipLP);
                    tip.setTextColor(ContextCompat.getColor(GenreProductActivity.this, R.color.minorColor));
                    tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tip.setText(getResources().getString(R.string.noGenreProductTip));
                    tip.setGravity(Gravity.CENTER);
                    layout.addView(tip);
                }
            });
        }
    }

    // 加载更多
    private void loadMore(final String genre) throws UnsupportedEncodingException {
        // pageNum advances before the bound is checked. With pageNum "2" and maxPageCount "3",
        // page 3 is requested; the next call makes pageNum "4", above 3, so nothing is sent, and
        // pageNum grows by one on each such call until a refresh resets it to "1".
        int currentPage = Integer.parseInt(pageNum);
        int maxPage = Integer.parseInt(maxPageCount);
        currentPage++;
        pageNum = String.valueOf(currentPage);
        if (currentPage <= maxPage) {
            // Set before the request so the many onScroll calls at the list end start no second
            // request.
            flag_loading = true;
            footer = View.inflate(GenreProductActivity.this, R.layout.view_load_footer, null);
            // The footer is added without data and as not selectable. Setting the same adapter
            // again lets the ListView wrap it with the new footer, which also resets the scroll,
            // so the first visible position is read first and restored afterwards, one row further
            // down.
            listView.addFooterView(footer, null, false);
            int position = listView.getFirstVisiblePosition();
            listView.setAdapter(productAdapter);
            listView.setSelection(position + 1);
            // Genre进行Base64编码
            String base64GenreName = UserDefault.toBase64String(genre).replace("+", "%2B");
            // 构造请求
            Request request = new Request.Builder()
                    .url(DataUrls.getGetGenreProductUrl(base64GenreName, pageNum))
                    .build();
            OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    RLToast.showToastWithError(GenreProductActivity.this, getResources().getString(R.string.networkFailed));
                    // pageNum goes back, so the next scroll to the end asks for the failed page
                    // again. The flag is cleared by a later message, run after the layout that
                    // removing the footer asks for, as that layout calls onScroll at the end of
                    // the list too.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a failed page 3 sets pageNum back to "2", so loadMore's
                            // increment asks for page 3 again.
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
                    // Cleared as soon as a successful answer arrives, before parsing and before
                    // the posted Runnable removes the footer.
                    flag_loading = false;
                    String jsonData = response.body().string();
                    // 解析
                    Gson gson = new Gson();
                    // The page is parsed into a local object, so the stored first response and
                    // maxPageCount stay unchanged. A page with no products, or one Gson parses to
                    // null, leaves the shown list unchanged.
                    ProductClientObject productClientObject = gson.fromJson(jsonData, ProductClientObject.class);
                    final List<ProductObject> productObjectList = productClientObject != null ? productClientObject.getProducts() : null;
                    if (productObjectList != null && productObjectList.size() > 0) {
                        productClientObject.setProducts(list);

                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends, on the main thread, to the list taken from the first
                                // page's response, which the current adapter was built from. Only
                                // notifyDataSetChanged is needed, not a new adapter.
                                list.addAll(productObjectList);
                                productAdapter.notifyDataSetChanged();
                                // After a page with products, the footer is removed here; onFailure
                                // removes it too. removeFooterView needs an adapter to be set.
                                if (listView.getAdapter() != null) {
                                    if (footer != null) {
                                        listView.removeFooterView(footer);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
