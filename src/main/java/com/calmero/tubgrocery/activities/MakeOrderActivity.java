/*
 * Lets the buyer enter a name, mobile and message, choose pick-up or delivery, and submit an
 * order. The order comes from the stored cart when the intent carries "totalAmount", or from a
 * buy-it-now list when it carries "orderListData". On creation it sets up the pick-up section from
 * stored user info, prefills saved customer details and fetches delivery fees to show. With
 * pick-up on, the order JSON is posted at once; otherwise it goes to AddrAddActivity under request
 * code 5. A successful post records the order, saves the details and slides in a success panel.
 */
package com.calmero.tubgrocery.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmero.tubgrocery.R;
import com.calmero.tubgrocery.commons.DataUrls;
import com.calmero.tubgrocery.commons.UserDefault;
import com.calmero.tubgrocery.helpers.OkHttpHelper;
import com.calmero.tubgrocery.helpers.RLToast;
import com.calmero.tubgrocery.models.AccountObject;
import com.calmero.tubgrocery.models.CartObject;
import com.calmero.tubgrocery.models.CustomerObject;
import com.calmero.tubgrocery.models.DeliveryObject;
import com.calmero.tubgrocery.models.OrderClientObject;
import com.calmero.tubgrocery.models.OrderObject;
import com.calmero.tubgrocery.models.UserInfoObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderActivity extends AppCompatActivity {

    /**
     * Result code handed back to the calling activity, both after a successful order is closed and
     * when the address screen reports back.
     */
    private final static int REFRESH_SHOPPING_CART_COUNT = 3;
    private EditText buyerName;
    private EditText buyerMobile;
    private EditText message;
    private Switch pickUpSwitch;
    /**
     * Compared against the result code, not the request code, in onActivityResult; the request
     * code used for the address screen is the literal 5.
     */
    private final static int ORDER_REQUEST = 2;
    /**
     * Becomes true only on the buy-it-now branch of the confirm button, and decides in
     * sendOrderRequest whether the stored cart is cleared and in initOrderDataFromBuyItNow which
     * "isBuyItNow" extra is passed on.
     */
    private Boolean isBuyItNow = false;
    /**
     * Assigned when the success panel is inflated in showSuccess and read again by
     * MyAnimationListener once the slide-in ends.
     */
    private RelativeLayout successLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_order);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_header_750, null);
            actionBar.setBackgroundDrawable(drawable);
        }

        buyerName = (EditText) findViewById(R.id.buyer);
        // Returning "" rejects the typed or pasted text and null keeps it as is. The check adds
        // the whole current text to the insertion, so with 14 characters present one more is
        // accepted (15) and the next is refused (16).
        buyerName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                return (source.length() + dest.length() > 15) ? "" : null;
            }
        }});

        buyerMobile = (EditText) findViewById(R.id.buyerMobile);
        // Same 15-character cap as the name field, counted as inserted length plus current length.
        buyerMobile.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                return (source.length() + dest.length() > 15) ? "" : null;
            }
        }});

        message = (EditText) findViewById(R.id.leaveAMsg);
        message.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An insertion equal to a single-space string is dropped. Everything else is
                // limited to 200 characters in total, by the same sum as the other fields.
                if (source.equals(" ")) {
                    return "";
                }
                return (source.length() + dest.length() > 200) ? "" : null;
            }
        }});

        pickUpSwitch = (Switch) findViewById(R.id.pickUpSwitch);

        final TextView deliveryTip = (TextView) findViewById(R.id.deliveryTip);
        final TextView pickUpAddrTitle = (TextView) findViewById(R.id.pickUpAddrTitle);
        final TextView pickUpAddr = (TextView) findViewById(R.id.pickUpAddr);

        Button confirmBtn = (Button) findViewById(R.id.orderConfirmBtn);
        // The mobile number is the only required field. Which order path runs depends on the extra
        // the caller supplied: "totalAmount" is checked first, then "orderListData". With neither
        // extra the click does nothing.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buyerMobile.getText().toString().isEmpty()) {
                    RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.leaveContactNumber));
                } else if (getIntent().getStringExtra("totalAmount") != null) {
                    String totalAmount = getIntent().getStringExtra("totalAmount");
                    initOrderData(buyerName.getText().toString(), buyerMobile.getText().toString(), totalAmount);
                } else if (getIntent().getStringExtra("orderListData") != null) {
                    isBuyItNow = true;
                    initOrderDataFromBuyItNow(buyerName.getText().toString(), buyerMobile.getText().toString());
                }
            }
        });

        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            // When no user info is stored, the delivery tip, pick-up setup and initDeliveryData
            // are all skipped, so no fees are fetched and no saved details are prefilled.
            if (userInfoObject != null) {

                if (userInfoObject.getDeliveryInfo() != null && !userInfoObject.getDeliveryInfo().isEmpty()) {
                    deliveryTip.setText(userInfoObject.getDeliveryInfo());
                } else {
                    // Setting the height to 0 collapses the empty tip instead of leaving a blank
                    // gap in the layout.
                    deliveryTip.setHeight(0);
                }

                // Only the value "Y" enables pick-up. Any other value replaces the whole pick-up
                // section with a notice that pick-up is not available.
                if (userInfoObject.getPickUp().equalsIgnoreCase("Y")) {
                    if (userInfoObject.getPickUpAddr() != null && !userInfoObject.getPickUpAddr().isEmpty()) {
                        pickUpAddr.setText(userInfoObject.getPickUpAddr());
                    } else {
                        pickUpAddrTitle.setHeight(0);
                    }
                } else {
                    RelativeLayout pickUpLayout = (RelativeLayout) findViewById(R.id.pickUpLayout);
                    pickUpLayout.removeAllViews();
                    TextView textView = new TextView(MakeOrderActivity.this);
                    // The replacement notice is laid out below the mobile field with 15dp left and
                    // top margins, converted to pixels by dpToInt.
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    newParams.addRule(RelativeLayout.BELOW, R.id.buyerMobile);
                    newParams.setMargins(dpToInt(15), dpToInt(15), 0, 0);
                    textView.setLayoutParams(newParams);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.black));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    textView.setText(getResources().getString(R.string.pickUpNotAvailable));
                    pickUpLayout.addView(textView);
                }

                initDeliveryData();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 5 is the address screen started by both order paths. When it returns result
        // 2, this screen passes REFRESH_SHOPPING_CART_COUNT to its own caller and closes.
        if (requestCode == 5 && resultCode == ORDER_REQUEST) {

            Intent returnIntent = new Intent();
            setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
            finish();
        }
    }

    /**
     * Fills the form from the saved customer details and then fetches the delivery fee list from
     * the server in the background.
     */
    private void initDeliveryData() throws UnsupportedEncodingException {

        try {
            CustomerObject customerObject = CustomerObject.readCustomerObject(this);
            if (customerObject != null) {
                buyerName.setText(customerObject.getBuyerName());
                buyerMobile.setText(customerObject.getBuyerMobile());
                message.setText(customerObject.getMessage());
                // The switch is turned off only when "N" is stored. A null or any other stored
                // value leaves pick-up on.
                if (customerObject.getPickUp() != null && customerObject.getPickUp().equalsIgnoreCase("N")) {
                    pickUpSwitch.setChecked(false);
                } else {
                    pickUpSwitch.setChecked(true);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //sync delivery data here
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();

        String getDeliveryUrl = DataUrls.getGetDeliveryUrl();
        Request request = new Request.Builder()
                .url(getDeliveryUrl)
                .build();

        // A failed fetch only dismisses the dialog. The fee section then keeps whatever the layout
        // shows by default, and no message is shown.
        OkHttpHelper.enqueue(MakeOrderActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                progressDialog.dismiss();

                // An error answer is left alone, as a failed request is.
                if (!response.isSuccessful()) {
                    response.body().close();
                    return;
                }

                String jsonData = response.body().string();
                // A TypeToken keeps the generic List<DeliveryObject> type, so Gson builds
                // DeliveryObject elements instead of generic maps.
                Type listType = new TypeToken<List<DeliveryObject>>() {
                }.getType();
                final List<DeliveryObject> list = new Gson().fromJson(jsonData, listType);

                // The fetched list is stored before it is shown, so other screens can read the
                // same fees later.
                DeliveryObject.storeDeliveryObjectList(MakeOrderActivity.this, list);

                // The views are updated on the main looper, whatever thread the callback runs on.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayDeliveryPriceList(list);
                    }
                });
            }
        });
    }

    /**
     * Builds the order from the stored cart. It needs stored user info, account and cart list; if
     * any of them is null, nothing is sent and no message is shown.
     */
    private void initOrderData(String buyerName, String buyerMobile, String totalAmount) {

        try {

            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            AccountObject accountObject = AccountObject.readAccountObject(this);
            List<CartObject> cartObjectList = CartObject.readCartObjectList(this);

            if (userInfoObject != null && accountObject != null && cartObjectList != null) {

                String customer_id = accountObject.getCustomer_id();
                String customerEmail = accountObject.getCustomerEmail();
                // The user id comes from DataUrls.getUserId() passed through
                // UserDefault.fromBase64String, and the same value is set on the order and on
                // every line item.
                String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                String userCode = userInfoObject.getUserCode();

                OrderClientObject orderClient = new OrderClientObject();
                orderClient.setBuyerName(buyerName);
                orderClient.setBuyerMobile(buyerMobile);
                orderClient.setAmount(totalAmount);
                orderClient.setCustomer_id(customer_id);
                orderClient.setCustomerEmail(customerEmail);
                orderClient.setUser_id(user_id);
                orderClient.setUserCode(userCode);
                // Recipient fields start blank and the delivery fee at "0". For delivery orders
                // they are left for the address screen to receive inside the serialized order.
                orderClient.setRecipientName("");
                orderClient.setRecipientMobile("");
                orderClient.setRecipientAddr("");
                orderClient.setRecipientPostal("");
                orderClient.setMessage(message.getText().toString());
                orderClient.setDeliveryFee("0");
                orderClient.setIsPickup("Y");
                if (!pickUpSwitch.isChecked()) {
                    orderClient.setIsPickup("N");
                }

                List<OrderObject> orderList = new ArrayList<>();
                for (CartObject cartObject : cartObjectList) {
                    String product_id = cartObject.getProduct_id();
                    String productTitle = cartObject.getTitle();
                    String price = cartObject.getPrice();
                    String qty = cartObject.getQty();
                    String imgUrl = cartObject.getImgUrl();
                    // Missing attribute values become empty strings, so each line item always
                    // carries all three attributes.
                    String attrVal1 = "", attrVal2 = "", attrVal3 = "";
                    if (cartObject.getAttr1Val() != null) {
                        attrVal1 = cartObject.getAttr1Val();
                    }
                    if (cartObject.getAttr2Val() != null) {
                        attrVal2 = cartObject.getAttr2Val();
                    }
                    if (cartObject.getAttr3Val() != null) {
                        attrVal3 = cartObject.getAttr3Val();
                    }

                    String imgPath = cartObject.getImgPath();

                    OrderObject orderObject = new OrderObject();
                    orderObject.setProduct_id(product_id);
                    orderObject.setProductTitle(productTitle);
                    orderObject.setPrice(price);
                    orderObject.setQty(qty);
                    orderObject.setAttrVal1(attrVal1);
                    orderObject.setAttrVal2(attrVal2);
                    orderObject.setAttrVal3(attrVal3);
                    orderObject.setUser_id(user_id);
                    orderObject.setImgPath(imgPath);
                    orderObject.setImgUrl(imgUrl);

                    orderList.add(orderObject);
                }
                // With an empty cart the orders list is left unset on the client object instead of
                // being set to an empty list.
                if (orderList.size() > 0) {
                    orderClient.setOrders(orderList);
                }

                if (pickUpSwitch.isChecked()) {
                    //submit order right away
                    sendOrderRequest(orderClient);
                } else {
                    // start activity to get delivery address
                    String orderClientData = new Gson().toJson(orderClient);
                    Intent intent = new Intent(this, AddrAddActivity.class);
                    intent.putExtra("isFromOrder", "yes");
                    intent.putExtra("orderClientData", orderClientData);
                    intent.putExtra("totalAmount", totalAmount);
                    startActivityForResult(intent, 5);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the order from the buy-it-now list passed as JSON in the "orderListData" extra.
     * Unlike the cart path it does not need a stored cart, only user info and account.
     */
    private void initOrderDataFromBuyItNow(String buyerName, String buyerMobile) {

        String orderListDataStr = getIntent().getStringExtra("orderListData");
        Type listType = new TypeToken<List<OrderObject>>() {
        }.getType();
        // The list is parsed before anything is checked, and entry 0 is read straight away, so the
        // extra must hold at least one order.
        List<OrderObject> orderObjectList = new Gson().fromJson(orderListDataStr, listType);

        OrderObject orderObject = orderObjectList.get(0);
        // The total comes only from the first entry, price times quantity, even though the whole
        // list is sent as the orders. For example, "12.50" and "3" give 37.5, formatted as
        // "37.50", with a point whatever the device's locale, as the server reads it.
        double total = Double.parseDouble(orderObject.getPrice()) * Double.parseDouble(orderObject.getQty());
        String totalAmount = String.format(Locale.US, "%.2f", total);

        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            AccountObject accountObject = AccountObject.readAccountObject(this);

            if (userInfoObject != null && accountObject != null) {

                String customer_id = accountObject.getCustomer_id();
                String customerEmail = accountObject.getCustomerEmail();
                String user_id = UserDefault.fromBase64String(DataUrls.getUserId());
                String userCode = userInfoObject.getUserCode();

                OrderClientObject orderClient = new OrderClientObject();
                orderClient.setBuyerName(buyerName);
                orderClient.setBuyerMobile(buyerMobile);
                orderClient.setAmount(totalAmount);
                orderClient.setCustomer_id(customer_id);
                orderClient.setCustomerEmail(customerEmail);
                orderClient.setUser_id(user_id);
                orderClient.setUserCode(userCode);
                orderClient.setRecipientName("");
                orderClient.setRecipientMobile("");
                orderClient.setRecipientAddr("");
                orderClient.setRecipientPostal("");
                orderClient.setMessage(message.getText().toString());
                orderClient.setDeliveryFee("0");
                orderClient.setIsPickup("Y");
                if (!pickUpSwitch.isChecked()) {
                    orderClient.setIsPickup("N");
                }

                // Here the parsed list is attached as the orders as it is, without copying item by
                // item as the cart path does.
                if (orderObjectList.size() > 0) {
                    orderClient.setOrders(orderObjectList);
                }

                if (pickUpSwitch.isChecked()) {
                    //submit order right away
                    sendOrderRequest(orderClient);
                } else {
                    // start activity to get delivery address
                    String orderClientData = new Gson().toJson(orderClient);
                    // isBuyItNow is always true by the time this path runs, because the confirm
                    // button sets it just before calling this method.
                    String isBuyItNowResult = "no";
                    if (isBuyItNow) {
                        isBuyItNowResult = "yes";
                    }
                    Intent intent = new Intent(this, AddrAddActivity.class);
                    intent.putExtra("isFromOrder", "yes");
                    intent.putExtra("isBuyItNow", isBuyItNowResult);
                    intent.putExtra("orderClientData", orderClientData);
                    intent.putExtra("totalAmount", totalAmount);
                    startActivityForResult(intent, 5);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the order as JSON and, on a parsable answer, records it locally and shows the success
     * panel. The dialog cannot be cancelled, so the screen stays blocked until the request ends.
     */
    private void sendOrderRequest(final OrderClientObject object) throws UnsupportedEncodingException {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.show();

        String jsonData = new Gson().toJson(object);

        // The body is sent with the JSON media type and UTF-8 charset, so the server receives the
        // Gson output as JSON.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonData);

        String createUrl = DataUrls.getPostCreateOrderUrl();
        Request request = new Request.Builder()
                .url(createUrl)
                .post(requestBody)
                .build();

        OkHttpHelper.enqueue(MakeOrderActivity.this, request, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                progressDialog.dismiss();
                RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.networkFailed));
            }

            @Override
            public void onResponse(Response response) throws IOException {

                progressDialog.dismiss();

                // The body is read and parsed whatever the HTTP status is. An error page that is
                // not JSON ends in the JSONException branch below.
                String jsonData = response.body().string();

                try {
                    JSONObject json = new JSONObject(jsonData);
                    // Both order_id and date are read from the answer and passed through
                    // UserDefault.fromBase64String before they are stored on the order. A missing
                    // key throws JSONException.
                    String order_id = UserDefault.fromBase64String(json.getString("order_id"));
                    String date = UserDefault.fromBase64String(json.getString("date"));

                    object.setOrder_id(order_id);
                    object.setDate(date);

                    //store the order object in the list in user default
                    List<OrderClientObject> list = OrderClientObject.readOrderClientObjectList(MakeOrderActivity.this);
                    if (list != null) {
                        // Putting the new order at index 0 keeps the stored history newest first.
                        // When no history is stored yet, a new list is started with this order.
                        list.add(0, object);//insert in the beginning
                    } else {
                        list = new ArrayList<>();
                        list.add(0, object);//insert in the beginning
                    }
                    OrderClientObject.storeOrderClientObjectList(MakeOrderActivity.this, list);

                    //clean the cart object if its buy from shopping cart
                    if (!isBuyItNow) {
                        CartObject.storeCartObjectList(MakeOrderActivity.this, null);
                    }

                    CustomerObject customerObject = CustomerObject.readCustomerObject(MakeOrderActivity.this);
                    if (customerObject == null) {
                        customerObject = new CustomerObject();
                    }
                    // Only non-empty fields are saved, so a blank field keeps the value saved by
                    // an earlier order instead of erasing it.
                    if (!buyerName.getText().toString().isEmpty()) {
                        customerObject.setBuyerName(buyerName.getText().toString());
                    }
                    if (!buyerMobile.getText().toString().isEmpty()) {
                        customerObject.setBuyerMobile(buyerMobile.getText().toString());
                    }
                    if (!message.getText().toString().isEmpty()) {
                        customerObject.setMessage(message.getText().toString());
                    }
                    customerObject.setPickUp("Y");//at this point it is always 'Y'
                    CustomerObject.storeCustomerObject(MakeOrderActivity.this, customerObject);

                    // Reached only when the response parses. On a JSONException the dialog is
                    // already dismissed and the network error is shown instead.
                    showSuccess();

                } catch (JSONException e) {
                    e.printStackTrace();
                    RLToast.showToastWithError(MakeOrderActivity.this, getResources().getString(R.string.networkFailed));
                }
            }
        });
    }

    /**
     * Shows one line per district in two parallel columns, one for the district and one for the
     * fee, so row i of each column belongs to the same district. It also builds a note for
     * districts with a minimum order.
     */
    private void displayDeliveryPriceList(List<DeliveryObject> list) {
        String locationStr = "";
        String priceStr = "";
        String free = getResources().getString(R.string.free);
        // The currency symbol comes from a resource by default and is replaced by the stored user
        // info's symbol when user info exists.
        String currencySymbol = getResources().getString(R.string.currencySymbol);
        String minOrderFeeString = "";

        //get currency symbol
        try {
            UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(this);
            if (userInfoObject != null) {

                currencySymbol = userInfoObject.getDollarSign();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (list != null && list.size() > 0) {
            for (DeliveryObject object : list) {
                locationStr += object.getDistrict() + "\n";
                // For example, district A with fee "0" and district B with fee "30" and symbol "$"
                // give the columns "A\nB\n" and the free text, then "$30", each on its own line.
                if (object.getFee().equals("0")) {
                    priceStr += free + "\n";
                } else {
                    priceStr += currencySymbol + object.getFee() + "\n";
                }

                // A minimum order fee is listed only when it is present, not "0" and not empty.
                // Each district with such a fee adds one entry followed by a blank line.
                if (object.getMinOrderFee() != null && !object.getMinOrderFee().equalsIgnoreCase("0") && !object.getMinOrderFee().isEmpty()) {

                    // The device language picks the text: Chinese for "zh", English for everything
                    // else. The district and amount are the same in both.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                        minOrderFeeString = minOrderFeeString + "*" + object.getDistrict() + " - 单笔消费满" + currencySymbol + (object.getMinOrderFee()) + "免运费\n\n";
                    } else {
                        minOrderFeeString = minOrderFeeString + "*" + object.getDistrict() + " - Free delivery over " + currencySymbol + (object.getMinOrderFee()) + "\n\n";
                    }
                }
            }

            TextView delivery = (TextView) findViewById(R.id.delivery);
            TextView fee = (TextView) findViewById(R.id.deliveryFee);
            TextView minOrderFee = (TextView) findViewById(R.id.minOrderFee);

            delivery.setText(locationStr);
            fee.setText(priceStr);

            // The minimum-fee view is made visible only when at least one district has a minimum.
            // Otherwise it keeps the visibility set in the layout.
            if (minOrderFeeString.length() > 0) {
                minOrderFee.setVisibility(View.VISIBLE);
                minOrderFee.setText(minOrderFeeString);
            }
        } else {
            // With no fee data the title is collapsed to zero height, and the fee views keep their
            // layout defaults.
            TextView deliveryFeeTitle = (TextView) findViewById(R.id.deliveryFeeTitle);
            deliveryFeeTitle.setHeight(0);
        }

    }

    /**
     * Builds the success panel and slides it up over the form. The work is posted to the main
     * looper because the caller runs inside a network callback.
     */
    private void showSuccess() {

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                View view = View.inflate(MakeOrderActivity.this, R.layout.view_order_success, null);
                successLayout = (RelativeLayout) view.findViewById(R.id.orderSuccessLayout);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                successLayout.setLayoutParams(layoutParams);
                successLayout.setBackgroundColor(ContextCompat.getColor(MakeOrderActivity.this, R.color.defaultBackground));

                try {
                    UserInfoObject userInfoObject = UserInfoObject.readUserInfoObject(MakeOrderActivity.this);
                    if (userInfoObject != null) {

                        // Each of the three bank slots is shown only when both its type and its
                        // number are non-empty. Otherwise its layout is emptied so the slot takes
                        // no space.
                        if (userInfoObject.getBankType1() != null && !userInfoObject.getBankType1().isEmpty()
                                && userInfoObject.getBankNumber1() != null && !userInfoObject.getBankNumber1().isEmpty()) {
                            TextView bank1Title = (TextView) view.findViewById(R.id.orderSuccessBank1Title);
                            final TextView bank1 = (TextView) view.findViewById(R.id.orderSuccessBank1);
                            bank1Title.setText(userInfoObject.getBankType1() + ":");
                            bank1.setText(userInfoObject.getBankNumber1());
                            Button bank1Copy = (Button) view.findViewById(R.id.orderSuccessBank1Btn);
                            bank1Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The copy button reads the number back from its text view and
                                    // puts it on the clipboard.
                                    copyToClipboard(bank1.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank1Layout = (RelativeLayout) view.findViewById(R.id.orderSuccessBank1Layout);
                            bank1Layout.removeAllViews();
                        }
                        if (userInfoObject.getBankType2() != null && !userInfoObject.getBankType2().isEmpty()
                                && userInfoObject.getBankNumber2() != null && !userInfoObject.getBankNumber2().isEmpty()) {
                            TextView bank2Title = (TextView) view.findViewById(R.id.orderSuccessBank2Title);
                            final TextView bank2 = (TextView) view.findViewById(R.id.orderSuccessBank2);
                            bank2Title.setText(userInfoObject.getBankType2() + ":");
                            bank2.setText(userInfoObject.getBankNumber2());
                            Button bank2Copy = (Button) view.findViewById(R.id.orderSuccessBank2Btn);
                            bank2Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    copyToClipboard(bank2.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank2Layout = (RelativeLayout) view.findViewById(R.id.orderSuccessBank2Layout);
                            bank2Layout.removeAllViews();
                        }
                        if (userInfoObject.getBankType3() != null && !userInfoObject.getBankType3().isEmpty()
                                && userInfoObject.getBankNumber3() != null && !userInfoObject.getBankNumber3().isEmpty()) {
                            TextView bank3Title = (TextView) view.findViewById(R.id.orderSuccessBank3Title);
                            final TextView bank3 = (TextView) view.findViewById(R.id.orderSuccessBank3);
                            bank3Title.setText(userInfoObject.getBankType3() + ":");
                            bank3.setText(userInfoObject.getBankNumber3());
                            Button bank3Copy = (Button) view.findViewById(R.id.orderSuccessBank3Btn);
                            bank3Copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    copyToClipboard(bank3.getText().toString());
                                }
                            });
                        } else {
                            RelativeLayout bank3Layout = (RelativeLayout) view.findViewById(R.id.orderSuccessBank3Layout);
                            bank3Layout.removeAllViews();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Pixel height divided by density gives the screen height in dp, so it can be
                // added to the toolbar height, which is also in dp.
                int screenHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);//in dp

                int heightOfToolbar = 48;//in dp

                Button closeBtn = (Button) view.findViewById(R.id.orderCloseBtn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Closing returns REFRESH_SHOPPING_CART_COUNT, the same result the address
                        // screen path sends back, and finishes the screen.
                        Intent returnIntent = new Intent();
                        setResult(REFRESH_SHOPPING_CART_COUNT, returnIntent);
                        finish();
                    }
                });

                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.orderParentLayout);
                mainLayout.addView(successLayout);

                // The panel starts one screen plus toolbar height below its final place and moves
                // up to 0. For example, 1920 px at density 3 is 640dp; adding 48dp gives 688dp, so
                // it starts 2064 px lower and rises over 500 ms.
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, dpToInt(screenHeight + heightOfToolbar), 0.0f);
                animation.setDuration(500);
                animation.setFillAfter(false);
                animation.setAnimationListener(new MyAnimationListener());
                successLayout.startAnimation(animation);

            }
        });
    }

    /**
     * Needed only for the end of the animation; the start and repeat callbacks do nothing.
     */
    private class MyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // With fillAfter off, the panel is already drawn at its laid-out place. Clearing the
            // animation and requesting a layout keeps it there and makes it handle touches
            // normally.
            successLayout.clearAnimation();
            successLayout.requestLayout();

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating. For example,
     * 15dp at density 2.75 is 41.25, which becomes 41 px.
     */
    private int dpToInt(float value) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.density * value;
        return (int) fpixels;
    }

    private void copyToClipboard(String str) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is placed as a plain-text clip under a fixed label, replacing what the
        // clipboard held before, and a success toast confirms the copy.
        ClipData clip = ClipData.newPlainText("Copied Text", str);
        clipboard.setPrimaryClip(clip);

        RLToast.showToastWithSuccess(MakeOrderActivity.this, getResources().getString(R.string.copy_account_to_clipboard));
    }
}
