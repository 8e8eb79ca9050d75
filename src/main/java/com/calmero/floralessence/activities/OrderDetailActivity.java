/*
 * Shows one order from a Gson-serialized OrderClientObject passed in the "ORDER_CLIENT_OBJECT"
 * string extra. onCreate first resolves a currency symbol, starting from a resource default and
 * replacing it with the stored user info's dollar sign when that info exists, and then
 * displayContent fills the fixed text views. For each ordered item, displayContent inflates a row
 * and loads its image with Picasso. Small helpers map the status and pickup codes to strings, sum
 * and format the total, and join the item attributes. Without the extra, the layout is shown
 * unfilled.
 */
package com.calmero.floralessence.activities;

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
import com.calmero.floralessence.R;
import com.calmero.floralessence.commons.DataUrls;
import com.calmero.floralessence.models.OrderClientObject;
import com.calmero.floralessence.models.OrderObject;
import com.calmero.floralessence.models.UserInfoObject;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Set in onCreate before displayContent runs, and prefixed to every price shown.
     */
    private String currencySymbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(),  R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        currencySymbol = getResources().getString(R.string.currencySymbol);
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            // A null user info keeps the resource default symbol.
            if(userInfoObject != null)
                currencySymbol = userInfoObject.getDollarSign();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        if(getIntent().getStringExtra("ORDER_CLIENT_OBJECT") != null) {
            OrderClientObject orderClientObject = new Gson().fromJson(getIntent().getStringExtra("ORDER_CLIENT_OBJECT"), OrderClientObject.class);
            displayContent(orderClientObject);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    private void displayContent(OrderClientObject orderClientObject) {
        TextView order_id = (TextView) findViewById(R.id.orderDetailOrderID);
        TextView status = (TextView) findViewById(R.id.orderDetailStatus);
        TextView date = (TextView) findViewById(R.id.orderDetailDate);
        TextView buyerName = (TextView) findViewById(R.id.orderDetailBuyerName);
        TextView buyerMobile = (TextView) findViewById(R.id.orderDetailBuyerMobile);
        TextView pickUp = (TextView) findViewById(R.id.orderDetailPickUp);
        TextView total = (TextView) findViewById(R.id.orderDetailTotal);
        TextView deliveryFee = (TextView) findViewById(R.id.orderDetailDeliveryFee);
        TextView recipientName = (TextView) findViewById(R.id.orderDetailRecipientName);
        TextView recipientMobile = (TextView) findViewById(R.id.orderDetailRecipientMobile);
        TextView recipientPostal = (TextView) findViewById(R.id.orderDetailRecipientPostal);
        TextView recipientAddr = (TextView) findViewById(R.id.orderDetailRecipientAddr);
        TextView leaveAMsg = (TextView) findViewById(R.id.orderDetailRecipientMsg);

        // The order number is shown as the user code, a hyphen, then the order id.
        order_id.setText(orderClientObject.getUserCode() + "-" + orderClientObject.getOrder_id());
        status.setText(getStatus(orderClientObject.getStatus()));
        date.setText(orderClientObject.getDate());
        buyerName.setText(orderClientObject.getBuyerName());
        buyerMobile.setText(orderClientObject.getBuyerMobile());
        pickUp.setText(getPickUp(orderClientObject.getIsPickup()));
        total.setText(getTotal(orderClientObject.getAmount(), orderClientObject.getDeliveryFee()));
        // The delivery fee is shown as the raw string from the order, unlike the total, which is
        // reformatted to two decimals.
        deliveryFee.setText(getResources().getString(R.string.order_detail_include_delivery_fee) + " " + currencySymbol + orderClientObject.getDeliveryFee());
        recipientName.setText(orderClientObject.getRecipientName());
        recipientMobile.setText(orderClientObject.getRecipientMobile());
        recipientPostal.setText(orderClientObject.getRecipientPostal());
        recipientAddr.setText(orderClientObject.getRecipientAddr());
        leaveAMsg.setText(orderClientObject.getMessage());

        LinearLayout layout = (LinearLayout) findViewById(R.id.orderDetailContent);
        // Each item view is wrapped in its own full-width LinearLayout, and the wrapper is
        // appended to orderDetailContent in list order.
        for(OrderObject orderObj : orderClientObject.getOrders()) {
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            View v = View.inflate(this, R.layout.view_order_item, null);
            final ImageView imageView = (ImageView) v.findViewById(R.id.orderItemImage);
            TextView title = (TextView) v.findViewById(R.id.orderItemTitle);
            TextView price = (TextView) v.findViewById(R.id.orderItemPrice);
            TextView qty = (TextView) v.findViewById(R.id.orderItemQty);
            TextView attr = (TextView) v.findViewById(R.id.orderItemAttr);

            linearLayout.addView(v);

            // The same placeholder drawable is used while loading and when loading fails.
            Picasso.with(this).load(DataUrls.getProductImgUrl(orderObj.getImgUrl())).placeholder(R.drawable.placehold_product).error(R.drawable.placehold_product).into(imageView);
            title.setText(orderObj.getProductTitle());
            price.setText(currencySymbol + orderObj.getPrice());
            // Quantity is shown with an "x" prefix, for example "x3".
            qty.setText("x" + orderObj.getQty());
            attr.setText(getAttr(orderObj.getAttrVal1(), orderObj.getAttrVal2(), orderObj.getAttrVal3()));

            layout.addView(linearLayout);
        }
    }

    private String getTotal(String amount, String deliveryFee) {
        // Both strings are parsed as doubles and summed. For example, "12.5" and "3" give 15.5,
        // which is formatted as "15.50". A null or non-numeric value throws, and the format
        // follows the default locale's decimal separator.
        double currentTotal = Double.parseDouble(amount) + Double.parseDouble(deliveryFee);

        return getResources().getString(R.string.total) + " " + currencySymbol + String.format("%.2f", currentTotal);
    }

    /**
     * Each non-empty value is followed by ";", and the second and third values are preceded by a
     * space. For example, ("Red", null, "L") gives "Red; L;", and (null, "Blue", null) gives "
     * Blue;" with a leading space.
     */
    private String getAttr(String attr1, String attr2, String attr3) {
        String attr = "";

        if(attr1 != null && !attr1.isEmpty())
            attr = attr1 + ";";

        if(attr2 != null && !attr2.isEmpty())
            attr = attr + " " + attr2 + ";";

        if(attr3 != null && !attr3.isEmpty())
            attr = attr + " " + attr3 + ";";

        return attr;
    }

    private String getStatus(String status) {
        // Compares the code case-insensitively against P, A and C. Any other code maps to the
        // unknown text, and a null code throws.
        if(status.equalsIgnoreCase("P"))
            return getResources().getString(R.string.statusPending);
        else if(status.equalsIgnoreCase("A"))
            return getResources().getString(R.string.statusApproval);
        else if(status.equalsIgnoreCase("C"))
            return getResources().getString(R.string.statusCancel);
        else
            return getResources().getString(R.string.statusUnknown);
    }

    private String getPickUp(String pickUp) {
        // "Y" and "N" map to yes and no. Any other value falls back to the pending status text,
        // and null throws.
        if(pickUp.equalsIgnoreCase("Y"))
            return getResources().getString(R.string.statusYes);
        else if (pickUp.equalsIgnoreCase("N"))
            return getResources().getString(R.string.statusNo);
        else
            return getResources().getString(R.string.statusPending);
    }
}
