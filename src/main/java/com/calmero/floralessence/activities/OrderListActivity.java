/*
 * Shows the signed-in customer's orders in a list, loaded from the server once when the screen is
 * created, and opens a detail screen for a tapped order. onCreate wires the list and the
 * back-to-top button, then calls initOrderData, which fetches the orders over OkHttp. The response
 * is handled on the main thread, where either displayOrderList fills the list or showTip adds a
 * "no orders" text view. The tip field is shared between showTip and the response handler, so that
 * text can be removed once orders arrive.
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
import com.calmero.floralessence.R;
import com.calmero.floralessence.adapters.OrderAdapter;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.commons.UserDefault;
import com.calmero.floralessence.helpers.OkHttpHelper;
import com.calmero.floralessence.models.AccountObject;
import com.calmero.floralessence.models.OrderClientObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class OrderListActivity extends AppCompatActivity {
    private ListView listView;
    private Button scrollToTop;
    /**
     * Tracks whether the back-to-top button is currently faded in, so each fade starts once per
     * threshold crossing rather than on every scroll event.
     */
    private boolean isScrollBtnShow = false;
    /**
     * Starts as the resource default and is replaced by the stored user's sign in onCreate;
     * displayOrderList passes the value in effect when the orders arrive to the adapter.
     */
    private String currencySymbol;
    /**
     * Stays null until showTip first creates the empty-list text view; afterwards it refers to
     * that view, even after the view has been removed from the layout.
     */
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        scrollToTop = (Button)findViewById(R.id.orderListScrollToTopBtn);
        listView = (ListView)findViewById(R.id.orderListListView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button fades in once the fourth row (index 3) is the first one visible. For
                // example, scrolling from first item 2 to 3 fades it in, and scrolling back to 2
                // fades it out.
                if(firstVisibleItem >= 3) {
                    if(!isScrollBtnShow) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.8f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        // Sets the view's own alpha to the animation's end value, so the final
                        // opacity does not depend only on the animation's fill.
                        scrollToTop.setAlpha(0.8f);
                        isScrollBtnShow = true;
                    }
                }else{
                    if(isScrollBtnShow) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.0f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        scrollToTop.startAnimation(alphaAnimation);
                        scrollToTop.setAlpha(0.0f);
                        isScrollBtnShow = false;
                    }
                }
            }
        });

        scrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls back to the first row; the scroll listener then fades the button out as
                // index 3 leaves the top.
                listView.smoothScrollToPosition(0);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        // The resource value stays in use when no stored user info is read.
        currencySymbol = getResources().getString(R.string.currencySymbol);
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(OrderListActivity.this);
            AccountObject accountObject = AccountObject.readAccountObject(this);
            // Orders are requested only when both stored objects are read; otherwise no request is
            // sent and the list stays empty without a tip.
            if(userInfoObject != null && accountObject != null) {
                currencySymbol = userInfoObject.getDollarSign();
                // The customer id is Base64-encoded before it is put into the summary-order URL.
                String customer_id = UserDefault.toBase64String(accountObject.getCustomer_id());
                initOrderData(customer_id);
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
        // Every menu item is reported as handled; only the home (up) item closes the screen.
        return true;
    }

    private void initOrderData(String base64Customer_id) throws UnsupportedEncodingException {
        // The dialog is shown before the request is queued, and each callback dismisses it. A
        // failure only closes the dialog, with no message or tip.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        Request request = new Request.Builder()
                .url(DataUrls.getGetSummaryOrderUrl(base64Customer_id))
                .build();
        OkHttpHelper.enqueue(this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                String jsonData = response.body().string();
                Type type = new TypeToken<List<OrderClientObject>>(){}.getType();
                // An error answer is not parsed, and Gson returns null for an empty body; the null
                // check below treats both like an empty list.
                final List<OrderClientObject> list = response.isSuccessful() ? new Gson().fromJson(jsonData, type) : null;
                // OkHttp runs these callbacks off the main thread, so all view changes are posted
                // to the main looper.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(list != null && list.size() > 0) {
                            // A tip left by an earlier empty result is taken out of the layout
                            // before the list is shown.
                            if (tip != null) {
                                RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.orderListParentLayout);
                                parentLayout.removeView(tip);
                            }
                            displayOrderList(list);
                        }else {
                            showTip();
                        }
                    }
                });
            }
        });
    }

    private void displayOrderList(final List<OrderClientObject> list){
        OrderAdapter orderAdapter = new OrderAdapter(this, list, currencySymbol);
        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header rows are added to the list, so the click position is used directly as
                // an index into the adapter's list.
                OrderClientObject orderClientObject = list.get(position);
                // The tapped order is sent to the detail screen as JSON in the
                // "ORDER_CLIENT_OBJECT" extra.
                String orderClientData = new Gson().toJson(orderClientObject);
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                intent.putExtra("ORDER_CLIENT_OBJECT", orderClientData);
                startActivity(intent);
            }
        });
    }

    private void showTip() {
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.orderListParentLayout);
        // Because of the null check, repeated empty results add the text view only once; it fills
        // the parent layout with its text centred.
        if (tip == null) {
            tip = new TextView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tip.setLayoutParams(params);
            tip.setTextColor(ContextCompat.getColor(this, R.color.minorColor));
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tip.setText(getResources().getString(R.string.order_list_no_order_tip));
            tip.setGravity(Gravity.CENTER);
            parentLayout.addView(tip);
        }
    }

}
