/*
 * Lists the orders of the account stored on the device. onCreate sets up a scroll-to-top button
 * that fades in once the list is scrolled down far enough and fades out near the top. It then
 * reads the stored user and account records and, only when both exist, takes the currency symbol
 * from the user record and requests the order summary using the base64-encoded customer id. The
 * response is parsed in the network callback, and only the view changes are posted to the main
 * looper. A non-empty list is bound through OrderAdapter, and anything else adds a centered "no
 * orders" text. Tapping a row passes that order as JSON to OrderDetailActivity.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.adapters.OrderAdapter;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.models.AccountObject;
import com.calmero.tubgrocery.models.OrderClientObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class OrderListActivity extends AppCompatActivity {

    /**
     * Starts as the resource default and is replaced by the user's dollar sign when the stored
     * records exist; it is handed to the adapter.
     */
    private String currencySymbol;
    /**
     * Stays null until showTip first creates it; once created it is reused rather than built
     * again.
     */
    private TextView tip;
    private ListView listView;
    private Button scrollToTop;
    /**
     * onScroll fires repeatedly while scrolling, so this flag makes each fade run only when the
     * state actually changes.
     */
    private boolean isScrollBtnShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        scrollToTop = (Button) findViewById(R.id.orderListScrollToTopBtn);

        listView = (ListView) findViewById(R.id.orderListListView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button counts as shown from the fourth row on. At firstVisibleItem 3 it
                // fades in; scrolling back so that row 2 is first fades it out.
                if (firstVisibleItem >= 3) {
                    if (!isScrollBtnShow) {
                        // Fades from fully clear to 0.8 over 500 ms; setFillAfter keeps the end
                        // value once the animation stops.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 0.8f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        scrollToTop.setAlpha(0.8f);
                        isScrollBtnShow = true;
                    }
                } else {
                    if (isScrollBtnShow) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        scrollToTop.setAlpha(0.f);
                        isScrollBtnShow = false;
                    }
                }
            }
        });

        scrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling back up passes the threshold, so onScroll fades the button out again.
                listView.smoothScrollToPosition(0);
            }
        });

        // Top tool bar setup
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the header styling
        // is skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            // The up arrow shows as android.R.id.home, which onOptionsItemSelected turns into
            // finish().
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // This is the fallback symbol used when the stored records are missing.
        currencySymbol = getResources().getString(R.string.currencySymbol);
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            AccountObject accountObject = AccountObject.readAccountObject(this);
            // If either record is missing, no request is made, so the list stays empty and no tip
            // is shown.
            if (userInfoObject != null && accountObject != null) {
                currencySymbol = userInfoObject.getDollarSign();
                // The id is base64-encoded before DataUrls puts it into the summary URL.
                String customer_id = UserDefault.toBase64String(accountObject.getCustomer_id());
                initOrderData(customer_id);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true is returned for every item, so the menu event is always consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void initOrderData(String base64Customer_id) throws UnsupportedEncodingException {
        // The dialog is shown before the request is queued and is dismissed in both callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        Request request = new Request.Builder().url(DataUrls.getGetSummaryOrderUrl(base64Customer_id)).build();

        OkHttpHelper.enqueue(this, request, new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // On a network failure only the dialog is closed; no tip or message is
                        // shown.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        progressDialog.dismiss();

                        String jsonData = response.body().string();
                        // The anonymous TypeToken subclass keeps the generic
                        // List<OrderClientObject> type so Gson can build the list.
                        Type type = new TypeToken<List<OrderClientObject>>() {
                        }.getType();
                        // Gson returns null for an empty body, and an error answer is not parsed.
                        // The null check below treats both the same as an empty list.
                        final List<OrderClientObject> list = response.isSuccessful() ? new Gson().fromJson(jsonData, type) : null;

                        // The list is already built at this point; only the view changes go
                        // through the main looper.
                        android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (list != null && list.size() > 0) {
                                    // This removes a tip left over from an earlier empty answer so
                                    // it does not cover the list.
                                    if (tip != null) {
                                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.orderListParentLayout);
                                        layout.removeView(tip);
                                    }

                                    displayOrderList(list);

                                } else {
                                    showTip();
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Binds the orders to the list view and sets up row taps. The listener captures the same list
     * the adapter shows, so a row position is also an index into it.
     */
    private void displayOrderList(final List<OrderClientObject> list) {

        OrderAdapter orderAdapter = new OrderAdapter(this, list, currencySymbol);
        this.listView.setAdapter(orderAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderClientObject orderClientObject = list.get(position);
                // The whole order is serialized, so the detail screen receives it as a JSON string
                // under the key below.
                String orderClientData = new Gson().toJson(orderClientObject);
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                intent.putExtra("ORDER_CLIENT_OBJECT", orderClientData);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on the main thread from the posted runnable. It adds a tip that fills the parent
     * layout, and does nothing while a tip already exists.
     */
    private void showTip() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.orderListParentLayout);

        if (tip == null) {
            tip = new TextView(this);
            // MATCH_PARENT in both directions, together with CENTER gravity, puts the text in the
            // middle of the layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tip.setLayoutParams(params);
            tip.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            tip.setText(getResources().getString(R.string.order_list_no_order_tip));
            tip.setGravity(Gravity.CENTER);
            layout.addView(tip);
        }
    }
}
