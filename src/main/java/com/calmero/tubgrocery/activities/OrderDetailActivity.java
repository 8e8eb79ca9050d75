/*
 * Shows one past order taken from the ORDER_CLIENT_OBJECT Intent extra, a JSON string that Gson
 * turns into an OrderClientObject. onCreate sets up the action bar and picks the currency symbol,
 * then displayContent fills the header fields and appends one inflated row per ordered item.
 * getTotal, getAttr, getStatus and getPickUp turn raw order values into display strings. All price
 * text uses the shared currencySymbol field, so it must be set before displayContent runs.
 */
package com.calmero.tubgrocery.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.models.OrderClientObject;
import com.calmero.tubgrocery.models.OrderObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Prefix for every price shown. It starts as the currencySymbol resource and is replaced by
     * the stored user info's dollar sign when a UserInfoObject is read.
     */
    private String currencySymbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // Set ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        currencySymbol = getResources().getString(R.string.currencySymbol);

        try {
            // A null result keeps the resource default.
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(OrderDetailActivity.this);
            if(userInfoObject != null){
                currencySymbol = userInfoObject.getDollarSign();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Without the extra, displayContent never runs and no order data is filled in.
        if(getIntent().getStringExtra("ORDER_CLIENT_OBJECT") != null){
            OrderClientObject orderClientObject = new Gson().fromJson(getIntent().getStringExtra("ORDER_CLIENT_OBJECT"), OrderClientObject.class);
            displayContent(orderClientObject);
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

    private void displayContent(OrderClientObject orderClientObject) {
        TextView order_id = (TextView)findViewById(R.id.orderDetailOrderID);
        TextView status = (TextView)findViewById(R.id.orderDetailStatus);
        TextView date = (TextView)findViewById(R.id.orderDetailDate);

        TextView buyerName = (TextView)findViewById(R.id.orderDetailBuyerName);
        TextView buyerMobile = (TextView)findViewById(R.id.orderDetailBuyerMobile);
        TextView pickUp = (TextView)findViewById(R.id.orderDetailPickUp);
        TextView total = (TextView)findViewById(R.id.orderDetailTotal);
        TextView deliveryFee = (TextView)findViewById(R.id.orderDetailDeliveryFee);

        TextView recipientName = (TextView)findViewById(R.id.orderDetailRecipientName);
        TextView recipientMobile = (TextView)findViewById(R.id.orderDetailRecipientMobile);
        TextView recipientPostal = (TextView)findViewById(R.id.orderDetailRecipientPostal);
        TextView recipientAddr = (TextView)findViewById(R.id.orderDetailRecipientAddr);
        TextView leaveAMsg = (TextView)findViewById(R.id.orderDetailRecipientMsg);

        // The order number is shown as the user code and the order id joined by a hyphen.
        order_id.setText(orderClientObject.getUserCode() + "-" +orderClientObject.getOrder_id());
        status.setText(getStatus(orderClientObject.getStatus()));
        date.setText(orderClientObject.getDate());
        buyerName.setText(orderClientObject.getBuyerName());
        buyerMobile.setText(orderClientObject.getBuyerMobile());
        pickUp.setText(getPickUp(orderClientObject.getIsPickup()));
        total.setText(getTotal(orderClientObject.getAmount(),orderClientObject.getDeliveryFee()));
        // The fee label shows the raw delivery fee string after the symbol, unformatted, while the
        // total above is rounded to two decimals.
        deliveryFee.setText(getResources().getString(R.string.order_detail_include_delivery_fee) + " " +currencySymbol +orderClientObject.getDeliveryFee());
        recipientName.setText(orderClientObject.getRecipientName());
        recipientMobile.setText(orderClientObject.getRecipientMobile());
        recipientPostal.setText(orderClientObject.getRecipientPostal());
        recipientAddr.setText(orderClientObject.getRecipientAddr());
        leaveAMsg.setText(orderClientObject.getMessage());

        LinearLayout layout = (LinearLayout)findViewById(R.id.orderDetailContent);

        // Each item row is wrapped in its own full-width LinearLayout and appended to
        // orderDetailContent in list order; rows are only ever added here.
        for(OrderObject orderObj : orderClientObject.getOrders()){
            LinearLayout itemLayout = new LinearLayout(OrderDetailActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.setLayoutParams(params);

            View itemView = View.inflate(OrderDetailActivity.this, R.layout.view_order_item, null);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.orderItemImage);
            TextView title = (TextView)itemView.findViewById(R.id.orderItemTitle);
            TextView price = (TextView)itemView.findViewById(R.id.orderItemPrice);
            TextView qty = (TextView)itemView.findViewById(R.id.orderItemQty);
            TextView attr = (TextView)itemView.findViewById(R.id.orderItemAttr);
            itemLayout.addView(itemView);

            // The placeholder shows while the image loads and also takes its place if loading
            // fails.
            Picasso.with(OrderDetailActivity.this)
                    .load(DataUrls.getProductImgUrl(orderObj.getImgUrl()))
                    .placeholder(R.drawable.placehold_product)
                    .error(R.drawable.placehold_product)
                    .into(imageView);

            title.setText(orderObj.getProductTitle());
            price.setText(currencySymbol +orderObj.getPrice());
            qty.setText("x"+orderObj.getQty());
            attr.setText(getAttr(orderObj.getAttrVal1(),orderObj.getAttrVal2(),orderObj.getAttrVal3()));

            layout.addView(itemLayout);
        }
    }

    /**
     * Both strings must parse as doubles, or parseDouble throws. An amount of "12.5" and a fee of
     * "3" give 15.5, shown with two decimals as 15.50 after the total label and the symbol.
     */
    private String getTotal(String amount, String deliveryFee) {
        double currentTotal = (Double.parseDouble(amount) + Double.parseDouble(deliveryFee));
        return getResources().getString(R.string.total) + " " + currencySymbol +String.format("%.2f",currentTotal);
    }

    /**
     * Joins the non-null, non-empty values, each followed by a semicolon, with a space before any
     * value in the second or third slot: ("Red", "", "L") gives "Red; L;", ("", "M", null) gives "
     * M;", and all empty gives an empty string.
     */
    private String getAttr(String attrVal1, String attrVal2, String attrVal3) {
        String attr="";
        if(attrVal1 != null && !attrVal1.isEmpty()){
            attr+=attrVal1+";";
        }
        if(attrVal2 != null && !attrVal2.isEmpty()){
            attr+=" "+attrVal2+";";
        }
        if(attrVal3 != null && !attrVal3.isEmpty()){
            attr+=" "+attrVal3+";";
        }

        return attr;
    }

    /**
     * get current status
     */
    private String getStatus(String status){
        // Codes are compared ignoring case, and any code other than P, A or C shows the unknown
        // label; status must not be null.
        if(status.equalsIgnoreCase("P")){
            return getResources().getString(R.string.statusPending);
        }else if(status.equalsIgnoreCase("A")){
            return getResources().getString(R.string.statusApproval);
        }else if(status.equalsIgnoreCase("C")){
            return getResources().getString(R.string.statusCancel);
        }else{
            return getResources().getString(R.string.statusUnknown);
        }
    }

    /**
     * get the pick-up label
     */
    private String getPickUp(String pickup){
        // Y and N map to the yes and no labels, and any other value falls back to the pending
        // label; pickup must not be null.
        if(pickup.equalsIgnoreCase("Y")){
            return getResources().getString(R.string.statusYes);
        }else if(pickup.equalsIgnoreCase("N")){
            return getResources().getString(R.string.statusNo);
        }else{
            return getResources().getString(R.string.statusPending);
        }
    }
}
